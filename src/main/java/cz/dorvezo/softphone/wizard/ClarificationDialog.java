package cz.dorvezo.softphone.wizard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import cz.dorvezo.gui.softphone.R;

/**
 * Tells the user why a permission (or the default dialer role) asked for by the wizard is needed
 * after it was refused. The choice goes to the host activity, which implements {@link Listener}.
 */
public class ClarificationDialog extends DialogFragment {

    private static final String ARG_PERMISSION_DENIED = "permissionDenied";
    private static final String ARG_REQUEST_CODE = "requestCode";

    /**
     * Choices offered by the dialog.
     */
    public interface Listener {
        /** Leave the page without the permission. */
        void onClarificationContinue();

        /** Open the app's system settings, where the permission can still be granted. */
        void onClarificationSettings();

        /** Stay on the page so the user can ask again. */
        void onClarificationRetry();
    }

    /**
     * @param permissionDenied whether Android will no longer ask for the permission, so only the
     *                         settings can grant it
     * @param requestCode      the request that was refused; it picks the explanation
     */
    public static ClarificationDialog newInstance(boolean permissionDenied, int requestCode) {
        ClarificationDialog dialog = new ClarificationDialog();
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARG_PERMISSION_DENIED, permissionDenied);
        arguments.putInt(ARG_REQUEST_CODE, requestCode);
        dialog.setArguments(arguments);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean permissionDenied = getArguments().getBoolean(ARG_PERMISSION_DENIED);
        int requestCode = getArguments().getInt(ARG_REQUEST_CODE);
        Listener listener = (Listener) getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.clarification_title)
                .setMessage(getExplanation(requestCode))
                .setNegativeButton(R.string.clarification_continue,
                        (dialog, which) -> listener.onClarificationContinue());
        if (permissionDenied) {
            builder.setPositiveButton(R.string.clarification_settings,
                    (dialog, which) -> listener.onClarificationSettings());
        } else {
            builder.setPositiveButton(R.string.clarification_retry,
                    (dialog, which) -> listener.onClarificationRetry());
        }
        return builder.create();
    }

    private int getExplanation(int requestCode) {
        switch (requestCode) {
            case WelcomeWizardActivity.REQUEST_CODE_MICROPHONE:
                return R.string.clarification_microphone;
            case WelcomeWizardActivity.REQUEST_CODE_PHONE:
                return R.string.clarification_phone;
            case WelcomeWizardActivity.REQUEST_CODE_CONTACTS:
                return R.string.clarification_contacts;
            default:
                return R.string.clarification_dialer;
        }
    }
}
