// Stand-in for the maker's content library: the GUI's persistent settings (SharedPreferences "settings") and its single instance.
package cz.dorvezo.content;

import android.content.Context;
import android.content.SharedPreferences;

public class GuiContext {

    private static GuiContext sInstance;

    private final SharedPreferences mPrefs;

    public final Bool eulaAgreed = new Bool("eulaAgreed", false);
    private final Bool mEulaProcessed = new Bool("eulaProcessed", false);

    protected GuiContext(Context context) {
        mPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        sInstance = this;
    }

    /** The most recently constructed instance. */
    public static GuiContext instance() {
        return sInstance;
    }

    /** Records that the EULA has been handled. */
    public void eulaProcessed() {
        mEulaProcessed.set(true);
    }

    public class Bool {
        private final String mKey;
        private final boolean mDefault;

        public Bool(String key, boolean def) {
            mKey = key;
            mDefault = def;
        }

        public boolean get() {
            return mPrefs.getBoolean(mKey, mDefault);
        }

        public void set(boolean value) {
            mPrefs.edit().putBoolean(mKey, value).apply();
        }
    }

    public class Int {
        private final String mKey;
        private final int mDefault;

        public Int(String key, int def) {
            mKey = key;
            mDefault = def;
        }

        public int get() {
            return mPrefs.getInt(mKey, mDefault);
        }

        public void set(int value) {
            mPrefs.edit().putInt(mKey, value).apply();
        }
    }

    public class Str {
        private final String mKey;
        private final String mDefault;

        public Str(String key, String def) {
            mKey = key;
            mDefault = def;
        }

        public String get() {
            return mPrefs.getString(mKey, mDefault);
        }

        public void set(String value) {
            mPrefs.edit().putString(mKey, value).apply();
        }
    }
}
