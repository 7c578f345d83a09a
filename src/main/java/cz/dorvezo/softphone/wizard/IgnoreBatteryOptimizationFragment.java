/*
 * Wizard page asking the system to exempt the app from battery optimizations. It is offered only
 * on API 23 and newer while the app is not yet exempt. Agreeing opens the system request screen,
 * if any activity can handle it, behind a loading dialog, and the wizard advances from
 * onActivityResult instead of from the button press.
 */
package cz.dorvezo.softphone.wizard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * @see WizardFragment
 */
public class IgnoreBatteryOptimizationFragment extends WizardFragment {
    /** Loading wheel that blocks the screen until we come back from system battery settings */
    private ProgressDialog dialog;

    public IgnoreBatteryOptimizationFragment () {
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_TITLE, R.string.wizard_battery_optimization_title);
        arguments.putString(
                KEY_TEXT,
                AndroidUtil.getString(R.string.wizard_ignore_battery_optimizations, AndroidUtil.getString(R.string.app_name)));
        arguments.putInt(KEY_IMAGE, R.drawable.form_battery_optimization);
        setArguments(arguments);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Created here, once the activity exists, because the dialog needs an activity context.
        dialog = new ProgressDialog(getActivity());
    }

    @Override
    protected boolean shouldBeShown() {
        PowerManager pm = (PowerManager) AndroidUtil.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            // The version test comes first so isIgnoringBatteryOptimizations, added in API 23, is
            // never called on older devices.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !pm.isIgnoringBatteryOptimizations(AndroidUtil.getApplicationContext().getPackageName());
        }


    @Override
    protected boolean onAgree() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(new Uri.Builder()
                        .scheme("package")
                        .opaquePart(getActivity().getPackageName())
                        .build());
            if(intent.resolveActivity(getActivity().getPackageManager()) != null) {
                dialog.setTitle(getString(R.string.loading_next_screen));
                dialog.setMessage(getString(R.string.please_wait));
                dialog.show();
                startActivityForResult(intent, 101);
            }
        }
        // Always false: the wizard advances only when the settings screen returns a result.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result, accepted or not, moves the wizard to its next page.
        super.onActivityResult(requestCode, resultCode, data);
        ((WelcomeWizardActivity)getActivity()).next();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes a loading dialog still on screen when the fragment stops.
        if (dialog.isShowing()) dialog.dismiss();
    }
}
