// Stand-in for the maker's ali library: static access to the application context, its resources and services, and the main-thread handler.
package cz.dorvezo.ali;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;
import android.widget.Toast;

public class AndroidUtil {

    /** Handler of the main looper; re-created in {@link #setContext(Context)} so it follows the current main looper. */
    public static Handler handler = new Handler(Looper.getMainLooper());

    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
        handler = new Handler(Looper.getMainLooper());
    }

    public static Context getContext() {
        return sContext;
    }

    public static Context getApplicationContext() {
        return sContext;
    }

    public static Resources getResources() {
        return sContext.getResources();
    }

    public static int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public static float getDimension(int res) {
        return getResources().getDimension(res);
    }

    /**
     * A {@code plurals} resource takes its quantity from the first argument; the arguments are
     * the format arguments in both cases.
     */
    public static String getString(int res, Object... args) {
        Resources resources = getResources();
        if ("plurals".equals(resources.getResourceTypeName(res))) {
            return resources.getQuantityString(res, ((Number) args[0]).intValue(), args);
        }
        return args.length == 0 ? resources.getString(res) : resources.getString(res, args);
    }

    public static Object getSystemService(String name) {
        return sContext.getSystemService(name);
    }

    /** The bitmap of a bitmap drawable resource. */
    public static Bitmap getBitmap(int res) {
        return ((BitmapDrawable) getDrawable(res)).getBitmap();
    }

    public static Drawable getDrawable(int res) {
        return ContextCompat.getDrawable(sContext, res);
    }

    public static int getColor(int res) {
        return ContextCompat.getColor(sContext, res);
    }

    public static WindowManager getWindowManager() {
        return (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    public static void toast(boolean longDuration, int res) {
        toast(longDuration, getString(res));
    }

    public static void toast(boolean longDuration, String text) {
        Toast.makeText(sContext, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
