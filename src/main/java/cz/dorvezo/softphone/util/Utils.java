package cz.dorvezo.softphone.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.TooltipCompat;
import android.view.View;
import android.widget.ImageButton;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;

public class Utils {

	private static final Log LOG = new Log(Utils.class);


	/**
	 * Calls the uri the way the dial action set says: a GSM call through Android's dialer, a VoIP
	 * or video call through the engine's default account.
	 *
	 * @param pSource where the call was started from, for the log
	 */
	public static void performCallAction(String pUri, DialActionSet pSet, String pSource, Bundle pExtra) {
		DialAction action = pSet.getAction();
		switch (action) {
			case GSM_CALL:
				Context context = AndroidUtil.getContext();
				// Without the permission to call, Android's dialer opens with the number filled in.
				boolean canCall = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
						== PackageManager.PERMISSION_GRANTED;
				Intent intent = new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL,
						Uri.fromParts("tel", pUri, null));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				break;
			case VOIP_CALL:
			case VIDEO_CALL:
				if (Instance.Registration.getDefaultAccount() == null) {
					displayNoAccountToast();
					return;
				}
				Instance.Calls.place(pUri, action == DialAction.VIDEO_CALL);
				break;
			default:
				LOG.error("Dial action %s from %s is not supported", action, pSource);
				break;
		}
	}


	/**
	 * Gives the toolbar's navigation button its content description as a tooltip.
	 */
	public static void setupTooltipForCloseIcon(Toolbar pToolbar) {
		for (int i = 0; i < pToolbar.getChildCount(); ++i) {
			View child = pToolbar.getChildAt(i);
			if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == pToolbar.getNavigationIcon()) {
				TooltipCompat.setTooltipText(child, child.getContentDescription());
				return;
			}
		}
	}


	/**
	 * Android's screen for a new contact, with the name filled in.
	 */
	public static Intent getIntentToInsertContact(String pName) {
		Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, pName);
		return intent;
	}


	/**
	 * Account titles are worth showing only when there is more than one account.
	 */
	public static boolean showAccountTitle() {
		return Instance.Registration.getAccountCount() > 1;
	}


	public static void displayNoAccountToast() {
		AndroidUtil.toast(false, R.string.hist_no_account);
	}
}
