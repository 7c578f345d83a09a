/*
 * Covers the notifications the app posts. These are the message notification with its
 * mark-as-read, reply and open actions, the rules that suppress message notifications, and the
 * status, voicemail, push and call-on-hold notifications. setUp registers account 1 and marks the
 * wizard done. Each test then triggers events through the library's simulated network and reads
 * the posted notifications by id from the shadow NotificationManager. Action and tap intents are
 * replayed from their saved PendingIntent intents, and the main looper is idled so the app handles
 * them before the assertions.
 */
package cz.dorvezo.softphone.message;

import static cz.dorvezo.softphone.app.NotificationHandler.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MessageNotificationTest {
	/**
	 * A and B are two peers, and KEY is the message stream for A.
	 */
	private static final String A = "+420601123456", B = "+420602123456", KEY = "msg:" + A;
	private final Context mCtx = RuntimeEnvironment.getApplication();
	private ShadowNotificationManager mNm;

	@Before
	public void setUp() {
		Instance.Registration.addAccount("1", "Work");
		SoftphoneGuiContext.instance().wizardDone.set(true);
		mNm = shadowOf((NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private Notification n(int id) {
		return mNm.getNotification(id);
	}

	/**
	 * Returns the content of the first outgoing event in A's stream. The assertions expect it to
	 * be the latest text sent.
	 */
	private String sent() {
		EventQuery q = new EventQuery();
		q.streamKey = KEY;
		q.directionMask = 2;
		return ((MessageEvent) Instance.Events.fetch(q).events[0]).getContent();
	}

	@Test
	public void replyMarkReadAndOpenConversation() {
		Network.incomingMessage("1", A, "Hello");
		Network.incomingMessage("1", A, "Are you there?");
		Notification n = n(ID_MESSAGE);
		assertEquals("+420 601 123 456", n.extras.getString(Notification.EXTRA_TITLE));
		// The newest message is listed first.
		assertArrayEquals(new CharSequence[]{"Are you there?", "Hello"}, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
		assertEquals("Mark as read", n.actions[0].title);
		assertEquals("Reply", n.actions[1].title);

		Intent reply = shadowOf(n.actions[1].actionIntent).getSavedIntent();
		Bundle typed = new Bundle();
		// The reply receiver reads the typed text under this key. It is filled in here the way the
		// system fills an inline reply.
		typed.putCharSequence("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT", "On my way");
		RemoteInput.addResultsToIntent(n.actions[1].getRemoteInputs(), reply, typed);
		mCtx.sendBroadcast(reply);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("On my way", sent());
		// Sending a reply cancels the message notification.
		assertNull(n(ID_MESSAGE));

		MessageEvent call = Network.incomingMessage("1", A, "Call me");
		n = n(ID_MESSAGE);
		// After the reply, earlier messages are no longer listed, only the new one.
		assertArrayEquals(new CharSequence[]{"Call me"}, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
		mCtx.sendBroadcast(shadowOf(n.actions[0].actionIntent).getSavedIntent());
		shadowOf(Looper.getMainLooper()).idle();
		// Mark as read moves the stream's last-seen time to at least the new message and cancels
		// the notification.
		assertTrue(EventStream.load(KEY).getLastSeenTimestamp().value >= call.getTimestamp().value);
		assertNull(n(ID_MESSAGE));

		MessageEvent last = Network.incomingMessage("1", A, "Last");
		Intent tap = shadowOf(n(ID_MESSAGE).contentIntent).getSavedIntent();
		assertEquals(HomeActivity.ACTION_MESSAGE, tap.getAction());
		// The tap opens HomeActivity with the message action, and HomeActivity then starts the
		// conversation.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
		Intent open = shadowOf(home).getNextStartedActivity();
		MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, open).setup().get();
		assertEquals(KEY, detail.getEventStream().key);
		ListView list = detail.findViewById(R.id.message_list);
		// The five items are Hello, Are you there?, On my way, Call me and Last.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Me: On my way", list.getAdapter().getItem(2));
		// Opening the conversation marks it read and cancels the notification.
		assertTrue(EventStream.load(KEY).getLastSeenTimestamp().value >= last.getTimestamp().value);
		assertNull(n(ID_MESSAGE));
		((EditText) detail.findViewById(R.id.message_text)).setText("Thanks");
		detail.findViewById(R.id.message_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Thanks", sent());
		assertEquals(6, list.getAdapter().getCount());
	}

	@Test
	public void replyBelowNOpensConversationWithKeyboard() {
		// Android 6 shows no inline reply field.
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is lowered only while the message is handled, so the notification is built for
		// that level. The finally block restores it for the rest of the run.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
		try {
			Network.incomingMessage("1", A, "Hello");
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		Notification.Action reply = n(ID_MESSAGE).actions[1];
		assertEquals("Reply", reply.title);
		// Without inline input, Reply opens the conversation with the keyboard shown.
		assertNull(reply.getRemoteInputs());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(reply.actionIntent).getSavedIntent()).setup().get();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(KEY, open.getStringExtra(MessageDetailActivity.EXTRA_STREAM_KEY));
		assertTrue(open.getBooleanExtra(MessageDetailActivity.EXTRA_SHOW_KEYBOARD, false));
	}

	@Test
	public void severalConversationsAndSuppression() {
		// Do-not-disturb on the account suppresses the notification.
		Instance.Registration.setDnd("1", true);
		MessageEvent ev = Network.incomingMessage("1", A, "Hi");
		assertNull(n(ID_MESSAGE));
		Instance.Registration.setDnd("1", false);
		// A message marked as read elsewhere and delivered straight to the app posts nothing.
		ev.transients.put("readElsewhere", true);
		SoftphoneApplication.instance().onMessageReceived(ev);
		assertNull(n(ID_MESSAGE));
		// Setting the stream attribute "notify" to false mutes that conversation.
		EventStream.load(KEY).setAttribute("notify", false);
		Network.incomingMessage("1", A, "Muted");
		assertNull(n(ID_MESSAGE));
		EventStream.load(KEY).setAttribute("notify", true);

		Network.incomingMessage("1", B, "Yo");
		Notification n = n(ID_MESSAGE);
		// The count of 3 is Hi and Muted from A, whose notifications were suppressed, plus Yo from
		// B.
		assertEquals("3 messages in 2 conversations", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(2, n.actions.length);
		// With two conversations, the second action is View instead of Reply.
		assertEquals("View", n.actions[1].title);

		Robolectric.buildActivity(MessageDetailActivity.class, new Intent().putExtra("streamKey", KEY)).setup();
		Network.incomingMessage("1", A, "Seen live");
		// With A's conversation open, a new message from A goes to a separate autohide
		// notification, which is gone 1.5 seconds later.
		assertNotNull(n(ID_MESSAGE_AUTOHIDE));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertNull(n(ID_MESSAGE_AUTOHIDE));
	}

	@Test
	public void otherNotifications() {
		Notification status = n(SoftphoneApplication.ID_STATUS);
		assertEquals("Exit", status.actions[0].title);
		// The voicemail channel exists before any voicemail arrives.
		assertNotNull(mCtx.getSystemService(NotificationManager.class).getNotificationChannel("voicemail"));

		Network.voicemail("1", new Voicemail.Record(2, 5));
		assertEquals("Work: 2 new, 5 old voicemails", n(ID_VOICEMAIL).extras.getString(Notification.EXTRA_TEXT));
		// A null record clears the voicemail notification.
		Network.voicemail("1", null);
		assertNull(n(ID_VOICEMAIL));

		Network.pushText("Server news");
		assertEquals("Server news", n(ID_PUSH).extras.getString(Notification.EXTRA_TEXT));

		Network.remoteAnswers(Instance.Calls.place(B, false));
		// A GSM call that starts during an answered softphone call posts the on-hold notice.
		Network.gsmCallStarted();
		assertEquals(mCtx.getString(R.string.on_hold_automatically), n(ID_CALL_PUT_ON_HOLD).extras.getString(Notification.EXTRA_TEXT));
	}
}
