// Stand-in for the maker's util library: view helpers (layout direction).
package cz.dorvezo.util;

import android.content.pm.ApplicationInfo;
import android.support.v4.view.ViewCompat;
import android.view.View;

public class ViewUtil {

    public static class API {

        /**
         * A view not laid out yet has no resolved direction: it is answered from the
         * configuration, which the view takes when the app supports RTL.
         */
        public static boolean isRtl(View view) {
            if (view == null) {
                return false;
            }
            if (!ViewCompat.isLayoutDirectionResolved(view)) {
                return (view.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_SUPPORTS_RTL) != 0
                        && view.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            }
            return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
        }
    }
}
