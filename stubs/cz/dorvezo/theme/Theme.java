// Stand-in for the maker's theme library: resolves "@name" theme references to the app's drawable and string resources.
package cz.dorvezo.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.reflect.Resourceflector;

public class Theme {

    /** The app drawable named by "@name", or null when there is none. */
    public static Drawable getDrawable(String ref) {
        return Resourceflector.getDrawable(ref.substring(1));
    }

    /** The app string named by "@name". */
    public static String getString(String ref) {
        Context context = AndroidUtil.getContext();
        return context.getString(context.getResources().getIdentifier(ref.substring(1), "string", context.getPackageName()));
    }
}
