// Stand-in for the maker's app library: base activity that tracks the live activities and their lifecycle state.
package cz.dorvezo.app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.permission.Permission;

public class Activity extends AppCompatActivity {

    /** Live activities, the most recently created or resumed last. Cleared when the Application is created. */
    static final List<Activity> sLive = new ArrayList<>();

    private Instance.State mState;

    /** The most recently created or resumed activity that is still alive, or null. */
    public static Activity getLast() {
        return sLive.isEmpty() ? null : sLive.get(sLive.size() - 1);
    }

    /** The most recent live activity of that class (or a subclass), or null. */
    public static <T extends Activity> T getLast(Class<T> cls) {
        for (int i = sLive.size() - 1; i >= 0; i--) {
            Activity activity = sLive.get(i);
            if (cls.isInstance(activity)) {
                return cls.cast(activity);
            }
        }
        return null;
    }

    public Instance.State getState() {
        return mState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mState = Instance.State.Created;
        moveToLast();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mState = Instance.State.Started;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mState = Instance.State.Active;
        moveToLast();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mState = Instance.State.Paused;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mState = Instance.State.Stopped;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mState = Instance.State.Destroyed;
        sLive.remove(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void moveToLast() {
        sLive.remove(this);
        sLive.add(this);
    }
}
