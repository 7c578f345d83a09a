/*
 * Turns the actions of the app's notifications into engine calls. Each action string is matched to
 * one step: answering as voice or video, declining or hanging up the call named by the event-id
 * extra, exiting the app, marking conversations read, or sending a typed reply. Call actions look
 * the call up by its event id and do nothing when it is not found. A reply is sent through the
 * engine and then marks its conversation read, which also removes the message notification.
 * Actions that match no case are ignored.
 */
package cz.dorvezo.softphone.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventStream;

import java.util.Collections;
import java.util.List;

/**
 * Carries out the actions of the app's notifications.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

	public static final String ACTION_ANSWER = "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL";
	public static final String ACTION_ANSWER_VIDEO = "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL_VIDEO";
	public static final String ACTION_DECLINE = "cz.dorvezo.gui.ACTION_DECLINE_INCOMING_CALL";
	public static final String ACTION_HANG_UP = "cz.dorvezo.gui.ACTION_HANG_UP_ONGOING_CALL";
	public static final String ACTION_EXIT = "cz.dorvezo.gui.ACTION_EXIT_APP_REQUEST";
	public static final String ACTION_MARK_AS_READ = "cz.dorvezo.gui.ACTION_MESSAGE_MARK_AS_READ";
	public static final String ACTION_REPLY = "cz.dorvezo.gui.ACTION_MESSAGE_REPLY";

	/**
	 * The extras hold the call's event id, the conversation key or keys, and the RemoteInput key
	 * under which the typed reply arrives.
	 */
	public static final String EXTRA_EVENT_ID = "eventId";
	public static final String EXTRA_STREAM_KEY = "streamKey";
	public static final String EXTRA_REPLY_TEXT = "cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT";

	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		switch (pIntent.getAction()) {
			case ACTION_ANSWER:
				answer(pIntent, false);
				break;
			case ACTION_ANSWER_VIDEO:
				answer(pIntent, true);
				break;
			case ACTION_DECLINE: {
				CallEvent call = getCall(pIntent);
				if (call != null)
					Instance.Calls.decline(call);
				break;
			}
			case ACTION_HANG_UP:
				hangUp(pIntent);
				break;
			case ACTION_EXIT:
				SoftphoneApplication.instance().exit();
				break;
			case ACTION_MARK_AS_READ:
				// Mark-as-read carries a list of stream keys, while a reply carries a single key.
				markRead(pIntent.getStringArrayListExtra(EXTRA_STREAM_KEY));
				break;
			case ACTION_REPLY:
				reply(pIntent);
				break;
		}
	}

	private CallEvent getCall(Intent pIntent) {
		// -1 is used when the extra is missing. Every caller null-checks the result before acting
		// on it.
		return Instance.Calls.get(pIntent.getLongExtra(EXTRA_EVENT_ID, -1));
	}

	private void answer(Intent pIntent, boolean pVideo) {
		CallEvent call = getCall(pIntent);
		if (call != null)
			Instance.Calls.answer(call, pVideo);
	}

	/**
	 * The hang-up action reads "Hang up all" while several conferences exist, and then ends every
	 * call.
	 */
	private void hangUp(Intent pIntent) {
		if (Instance.Calls.Conferences.count() > 1) {
			Instance.Calls.hangupAll();
			return;
		}
		// With one conference or none, only the call named by the notification is ended.
		CallEvent call = getCall(pIntent);
		if (call != null)
			Instance.Calls.hangup(call);
	}

	private void reply(Intent pIntent) {
		Bundle results = RemoteInput.getResultsFromIntent(pIntent);
		String streamKey = pIntent.getStringExtra(EXTRA_STREAM_KEY);
		// Without typed text (no RemoteInput result) there is nothing to send.
		if (results == null)
			return;
		CharSequence text = results.getCharSequence(EXTRA_REPLY_TEXT);
		// An empty reply is dropped as well, so nothing blank is sent.
		if (text == null || text.length() == 0)
			return;
		Instance.Messages.send(streamKey, text.toString());
		// Replying counts as reading the conversation, so its notification goes away too.
		markRead(Collections.singletonList(streamKey));
	}

	/**
	 * Marks the conversations seen and removes the message notification.
	 */
	private void markRead(List<String> pStreamKeys) {
		for (String streamKey : pStreamKeys) {
			// Each stream is loaded, stamped as seen now and saved back, one at a time.
			EventStream stream = EventStream.load(streamKey);
			stream.setLastSeenNow();
			stream.save();
		}
		// The message notification is cancelled once, after every key has been handled.
		SoftphoneApplication.instance().getNotificationHandler().cancelNotification(NotificationHandler.ID_MESSAGE);
	}
}
