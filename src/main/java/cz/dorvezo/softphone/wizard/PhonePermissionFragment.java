/*
 * Wizard page requesting the call-placing permission, shown while it is not granted, with its text
 * resolved at construction.
 */
package cz.dorvezo.softphone.wizard;

import android.Manifest;
import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * {@link WizardFragment} that asks for the {@link Manifest.permission#CALL_PHONE} permission.
 */
public class PhonePermissionFragment extends PermissionFragment {

    public PhonePermissionFragment() {
        // The phone request code routes the result back to the wizard activity, which advances
        // once the permission holds.
        super(WelcomeWizardActivity.REQUEST_CODE_PHONE, Manifest.permission.CALL_PHONE);
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_TITLE, R.string.wizard_phone_title);
        arguments.putString(
                KEY_TEXT,
                AndroidUtil.getString(R.string.form_permissions_phone_description));
        arguments.putInt(KEY_IMAGE, R.drawable.form_permissions_phone);
        setArguments(arguments);
    }
}
