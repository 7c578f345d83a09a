// Stand-in for the maker's util library: view helpers (layout direction).
package cz.dorvezo.util;

import android.support.v4.view.ViewCompat;
import android.view.View;

public class ViewUtil {

    public static class API {

        public static boolean isRtl(View view) {
            return view != null && ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
        }
    }
}
