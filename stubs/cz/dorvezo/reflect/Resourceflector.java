// Stand-in for the maker's reflect library: looks up app resources by name.
package cz.dorvezo.reflect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;

public class Resourceflector {

    /** The app drawable of that name, or null when there is none. */
    public static Drawable getDrawable(String name) {
        Context context = AndroidUtil.getContext();
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? null : ContextCompat.getDrawable(context, id);
    }
}
