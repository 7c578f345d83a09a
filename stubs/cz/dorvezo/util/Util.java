// Stand-in for the maker's util library: the EULA text of the app and a shortcut to the app's system settings.
package cz.dorvezo.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.theme.Theme;

public class Util {

    /** The EULA as HTML, from the app string resource "eula_text". */
    public static String getEulaFromTheme() {
        return Theme.getString("@eula_text");
    }

    /** Opens Android's details screen of this app. */
    public static void showAppSettings() {
        Context context = AndroidUtil.getContext();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
