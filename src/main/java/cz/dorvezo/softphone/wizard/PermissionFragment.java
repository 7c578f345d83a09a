package cz.dorvezo.softphone.wizard;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;

/**
 * A {@link WizardFragment} that handles permission request.
 */
public abstract class PermissionFragment extends WizardFragment {

    /**
     * The permission request code.
     */
    private int mRequestCode;

    /**
     * The Android permissions that this {@link PermissionFragment} will request.
     */
    private String[] mPermissions;

    public int getRequestCode() {
        return mRequestCode;
    }

    public String[] getPermissions() {
        return mPermissions;
    }

    /**
     * The permissions array is stored as given. An empty array makes shouldBeShown always false.
     */
    PermissionFragment(int requestCode, @NonNull String... permissions) {
        mRequestCode = requestCode;
        mPermissions = permissions;
    }

    /**
     * @return <code>true</code> if any of the {@link #getPermissions() required permissions} has
     * not been granted yet, <code>false</code> otherwise
     */
    @Override
    public boolean shouldBeShown() {
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(AndroidUtil.getApplicationContext(), permission)
                    != PackageManager.PERMISSION_GRANTED)
                return true;
        }
        return false;
    }

    @Override
    protected boolean onAgree() {
        // If everything is already granted, agreeing advances without asking the system again.
        if (!shouldBeShown())
            return true;
        ActivityCompat.requestPermissions(getActivity(), getPermissions(), getRequestCode());
        // False because the activity advances later, from onRequestPermissionsResult, once the
        // user has answered the system prompt.
        return false;
    }
}
