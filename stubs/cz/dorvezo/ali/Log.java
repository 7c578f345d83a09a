// Stand-in for the maker's ali library: a per-class logger writing to android.util.Log.
package cz.dorvezo.ali;

import java.util.Locale;

public class Log {

    private final String mTag;

    public Log(Class<?> cls) {
        mTag = cls.getSimpleName();
    }

    /** A state the code should never reach. */
    public void fail(String message) {
        android.util.Log.e(mTag, message);
    }

    public void error(String format, Object... args) {
        android.util.Log.e(mTag, String.format(Locale.ROOT, format, args));
    }
}
