package cz.dorvezo.softphone.wizard;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * {@link WizardFragment} that asks Android to make the app the default dialer.
 */
public class DialerPermissionFragment extends WizardFragment {

    /**
     * WelcomeWizardActivity.onActivityResult handles the answer under this code.
     */
    static final int REQUEST_CODE_DEFAULT_DIALER = 54408;

    public DialerPermissionFragment() {
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_TITLE, R.string.wizard_dialer_title);
        arguments.putString(
                KEY_TEXT,
                AndroidUtil.getString(R.string.wizard_dialer_text, AndroidUtil.getString(R.string.app_name)));
        arguments.putInt(KEY_IMAGE, R.drawable.form_permissions_phone);
        setArguments(arguments);
    }

    /**
     * @return <code>true</code> while the app is not the default dialer
     */
    @Override
    protected boolean shouldBeShown() {
        Context context = AndroidUtil.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = context.getSystemService(RoleManager.class);
            return !roleManager.isRoleHeld(RoleManager.ROLE_DIALER);
        }
        // There is no default dialer to become before M.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        return !context.getPackageName().equals(telecomManager.getDefaultDialerPackage());
    }

    @Override
    protected boolean onAgree() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = getActivity().getSystemService(RoleManager.class);
            intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
        } else {
            intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                    .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                            getActivity().getPackageName());
        }
        // Started from the activity, not the fragment, so the request code reaches
        // WelcomeWizardActivity.onActivityResult unchanged. The wizard advances from there.
        getActivity().startActivityForResult(intent, REQUEST_CODE_DEFAULT_DIALER);
        return false;
    }
}
