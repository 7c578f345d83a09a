// Stand-in for the maker's util library: the EULA text of the app and a shortcut to the app's system settings.
package cz.dorvezo.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;

import cz.dorvezo.ali.AndroidUtil;

public class Util {

    /** The EULA as HTML, from the app string resource "eula_text". */
    public static String getEulaFromTheme() {
        Context context = AndroidUtil.getContext();
        int id = context.getResources().getIdentifier("eula_text", "string", context.getPackageName());
        CharSequence text = context.getResources().getText(id);
        // A string with inline markup comes back styled; plain (or CDATA) text is already the HTML.
        return text instanceof Spanned ? Html.toHtml((Spanned) text) : text.toString();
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
