package cz.dorvezo.softphone.app;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/**
 * The application: starts the engine, keeps the settings and the one {@link NotificationHandler},
 * and turns engine events into notifications.
 */
public class SoftphoneApplication extends cz.dorvezo.app.Application implements
		Listeners.OnCallStateChanged,
		Listeners.OnMessageReceived,
		Listeners.OnVoicemail,
		Listeners.OnPushText,
		Listeners.OnCallsPutOnHold {

	/** The status notification shown while the app runs. */
	public static final int ID_STATUS = 1;

	private NotificationHandler mNotificationHandler;

	public static SoftphoneApplication instance() {
		return (SoftphoneApplication) cz.dorvezo.app.Application.instance();
	}

	@Override
	protected void onStart() {
		Instance.start(this);
		new SoftphoneGuiContext(this);
		mNotificationHandler = new NotificationHandler();
		Listeners.register(this);
		showStatusNotification();
	}

	public NotificationHandler getNotificationHandler() {
		return mNotificationHandler;
	}

	public void cancelMissedCallNotification() {
		mNotificationHandler.cancelNotification(NotificationHandler.ID_MISSED_CALL);
	}

	/**
	 * Ends the calls, removes the notifications and closes the app's screens.
	 */
	public void exit() {
		Instance.Calls.hangupAll();
		mNotificationHandler.cancelAllNotifications();
		// The app's screens share one task affinity, so finishing the affinity of the most recent
		// screen closes the screens below it as well.
		cz.dorvezo.app.Activity activity = cz.dorvezo.app.Activity.getLast();
		if (activity != null)
			activity.finishAffinity();
	}

	private void showStatusNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			createStatusChannel(manager);
		manager.notify(ID_STATUS, NotificationHandler.createStatusNotification(
				this,
				getString(R.string.status_ready),
				R.drawable.icon_notification,
				NotificationCompat.PRIORITY_DEFAULT,
				true));
	}

	/**
	 * NotificationHandler keeps the status channel but does not create it.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void createStatusChannel(NotificationManager pManager) {
		NotificationChannel channel = new NotificationChannel(Instance.Notifications.CHANNEL_ID,
				getString(R.string.channel_status), NotificationManager.IMPORTANCE_LOW);
		channel.setShowBadge(false);
		pManager.createNotificationChannel(channel);
	}

	@Override
	public void onCallStateChanged(@NonNull CallEvent pEvent, @NonNull Call.State pState) {
		// The count is raised first, so the missed-call notification built next includes this call.
		if (pState == Call.State.IncomingMissed) {
			SoftphoneGuiContext missed = SoftphoneGuiContext.instance();
			missed.missedCount.set(missed.missedCount.get() + 1);
		}
		mNotificationHandler.doNotification(pEvent, pState);
	}

	@Override
	public void onMessageReceived(@NonNull MessageEvent pEvent) {
		mNotificationHandler.doNotification(pEvent, null);
	}

	@Override
	public void onVoicemail(@NonNull AccountXml pAccount, @Nullable Voicemail.Record pRecord) {
		mNotificationHandler.showVoicemailNotification(pAccount, pRecord);
	}

	@Override
	public void onPushText(String pText) {
		mNotificationHandler.showPushNotification(pText);
	}

	@Override
	public void onCallsPutOnHold() {
		mNotificationHandler.showCallOnHoldNotification();
	}
}
