// Stand-in for the maker's SIP/messaging engine: asks Android for a set of permissions and answers each one.
package cz.dorvezo.libsoftphone.permission;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Permission {

    public enum Status { Granted, Denied }

    public interface OnResult {
        void onPermission(String permission, Status status);
    }

    /** Request codes of this class: FIRST_REQUEST_CODE + 0..0xFFF (the wizard's own are 1-3 and 54408). */
    private static final int FIRST_REQUEST_CODE = 0x6000;
    private static int sLastRequest;
    /** Asked permissions, by request code, not yet answered. */
    private static final Map<Integer, Pending> sPending = new HashMap<>();

    private static class Pending {
        final String[] permissions;
        final OnResult onResult;

        Pending(String[] permissions, OnResult onResult) {
            this.permissions = permissions;
            this.onResult = onResult;
        }
    }

    private final String[] mPermissions;

    private Permission(String[] permissions) {
        mPermissions = permissions;
    }

    public static Permission fromStrings(String... permissions) {
        return new Permission(permissions);
    }

    public String[] getPermissionStrings() {
        return mPermissions.clone();
    }

    /** Granted permissions answer at once; the others are asked through the last activity and answered when Android does. */
    public void request(OnResult onResult) {
        List<String> ask = new ArrayList<>();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(AndroidUtil.getContext(), permission) == PackageManager.PERMISSION_GRANTED) {
                onResult.onPermission(permission, Status.Granted);
            } else {
                ask.add(permission);
            }
        }
        if (ask.isEmpty()) {
            return;
        }
        String[] asked = ask.toArray(new String[0]);
        sLastRequest = (sLastRequest + 1) & 0xFFF;
        int requestCode = FIRST_REQUEST_CODE + sLastRequest;
        sPending.put(requestCode, new Pending(asked, onResult));
        ActivityCompat.requestPermissions(Activity.getLast(), asked, requestCode);
    }

    /** Android's answer (from cz.dorvezo.app.Activity); a permission missing from it counts as denied. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Pending pending = sPending.remove(requestCode);
        if (pending == null) {
            return;
        }
        List<String> answered = Arrays.asList(permissions);
        for (String permission : pending.permissions) {
            int index = answered.indexOf(permission);
            boolean granted = index >= 0 && index < grantResults.length
                    && grantResults[index] == PackageManager.PERMISSION_GRANTED;
            pending.onResult.onPermission(permission, granted ? Status.Granted : Status.Denied);
        }
    }
}
