// Stand-in for the maker's app library: base Application that sets up the shared context and starts the app once.
package cz.dorvezo.app;

import java.util.HashSet;
import java.util.Set;

import cz.dorvezo.ali.AndroidUtil;

public class Application extends android.app.Application {

    /** Objects holding caches that are dropped when the application starts anew. */
    public static final Set<Object> onFlushCache = new HashSet<>();

    private static Application sInstance;

    private boolean mStarted;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        AndroidUtil.setContext(this);
        onFlushCache.clear();
        Activity.sLive.clear();
        start();
    }

    public static Application instance() {
        return sInstance;
    }

    /** Runs {@link #onStart()} of the application instance unless it already ran. */
    public static synchronized void start() {
        Application app = sInstance;
        if (app != null && !app.mStarted) {
            app.mStarted = true;
            app.onStart();
        }
    }

    protected void onStart() {
    }
}
