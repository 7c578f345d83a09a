// Stand-in for the maker's theme library: resolves "@name" theme references to the app's drawable and string resources.
package cz.dorvezo.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;

public class Theme {

    /** The app drawable named by "@name", or null when there is none. */
    public static Drawable getDrawable(String ref) {
        Context context = AndroidUtil.getContext();
        int id = getId(context, ref, "drawable");
        return id == 0 ? null : ContextCompat.getDrawable(context, id);
    }

    /** The app string named by "@name", or the name itself when there is none. */
    public static String getString(String ref) {
        Context context = AndroidUtil.getContext();
        int id = getId(context, ref, "string");
        return id == 0 ? stripAt(ref) : context.getString(id);
    }

    private static int getId(Context context, String ref, String type) {
        return context.getResources().getIdentifier(stripAt(ref), type, context.getPackageName());
    }

    private static String stripAt(String ref) {
        return ref.startsWith("@") ? ref.substring(1) : ref;
    }
}
