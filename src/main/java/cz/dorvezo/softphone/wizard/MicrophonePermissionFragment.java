/*
 * Wizard page requesting audio recording permission; it is shown while the permission is missing,
 * and agreeing triggers the system request under the microphone request code.
 */
package cz.dorvezo.softphone.wizard;

import android.Manifest;
import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * {@link WizardFragment} that asks for the {@link Manifest.permission#RECORD_AUDIO} permission.
 */
public class MicrophonePermissionFragment extends PermissionFragment {

    public MicrophonePermissionFragment() {
        // The request code lets the wizard activity match the permission result to this page.
        super(WelcomeWizardActivity.REQUEST_CODE_MICROPHONE, Manifest.permission.RECORD_AUDIO);
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_TITLE, R.string.wizard_microphone_title);
        arguments.putString(
                KEY_TEXT,
                AndroidUtil.getString(R.string.form_permissions_microphone_description));
        arguments.putInt(KEY_IMAGE, R.drawable.form_permissions_microphone);
        setArguments(arguments);
    }
}
