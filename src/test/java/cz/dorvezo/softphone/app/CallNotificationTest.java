/*
 * Drives the phone library through Network and Instance, then reads the posted notifications from
 * Robolectric's NotificationManager shadow and taps their actions by sending the actions'
 * PendingIntents. shown, text and labels read a notification by ID, extra and action titles. fire
 * sends an action and idles the main looper so its receiver has run before the asserts. The tests
 * cover ringing, answering and hanging up, video and full-screen ringing, the missed-call summary
 * as it grows, hang-up-all for several outgoing calls, the status notification's Exit action, and
 * the call screen opened from a notification.
 */
package cz.dorvezo.softphone.app;

import static cz.dorvezo.softphone.app.NotificationHandler.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallNotificationTest {

	@Before
	public void setUp() {
		// Every simulated incoming call below names account "1", so that account is registered
		// before each test.
		Instance.Registration.addAccount("1", "Work");
	}

	@Test
	public void answerFromRingingNotificationThenHangUp() throws Exception {
		// A saved caller with a photo: its notification icon is decoded from that photo.
		File photo = File.createTempFile("alice", ".png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A 600x400 PNG written to a temp file gives the contact a real photo to decode.
			Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The saved contact matches the peer of sip:alice@h. Its name "Alice" is therefore the
		// title, while the unsaved Bob later shows as "bob".
		Instance.Contacts.put("Alice", "alice", null, photo.getPath());
		CallEvent call = Network.incomingCall("1", "sip:alice@h", false);
		Notification ringing = shown(ID_CALL_INCOMING);
		assertEquals("Alice", text(ringing, Notification.EXTRA_TITLE));
		assertNotNull(ringing.getLargeIcon());
		// labels keeps the action order, so index 0 passed to fire is Answer.
		assertEquals("[Answer, Dismiss]", labels(ringing));

		fire(ringing, 0);
		assertEquals(Call.State.Established, Instance.Calls.getState(call));
		// Answering removes the ringing notification and posts the in-progress one under its own
		// ID.
		assertNull(shown(ID_CALL_INCOMING));
		Notification progress = shown(ID_CALL_IN_PROGRESS);
		assertEquals("Call in progress", text(progress, Notification.EXTRA_TEXT));
		assertEquals("[Hang up]", labels(progress));

		// Hang up ends only this call: one that began ringing meanwhile rings on, still announced.
		CallEvent bob = Network.incomingCall("1", "sip:bob@h", false);
		// On the in-progress notification, with only this call established, action 0 is "Hang up".
		fire(progress, 0);
		assertNull(shown(ID_CALL_IN_PROGRESS));
		assertEquals(Call.State.IncomingRinging, Instance.Calls.getState(bob));
		assertEquals("bob", text(shown(ID_CALL_INCOMING), Notification.EXTRA_TITLE));
		// The history holds only the ended call, so its length is 1. Bob's call is still ringing
		// and is not listed yet.
		Event[] history = Instance.Events.fetch(new CallEventQuery(), new EventPaging()).events;
		assertEquals(1, history.length);
		assertEquals(call.getEventId(), history[0].getEventId());
		assertEquals(CallEvent.Result.ANSWERED, ((CallEvent) history[0]).getResult());
	}

	@Test
	public void ringingOffersVideoAndFullScreenOnlyWhenAsked() throws Exception {
		// The last argument makes this a video call, which puts a "Video" action before "Audio
		// only".
		CallEvent video = Network.incomingCall("1", "sip:alice@h", true);
		Notification n = shown(ID_CALL_INCOMING);
		assertEquals("[Video, Audio only, Dismiss]", labels(n));
		// With incomingCallAsNotification left unset, there is no full-screen intent and the
		// channel is "call".
		assertNull(n.fullScreenIntent);
		assertEquals("call", n.getChannelId());
		// Index 2 is Dismiss. The rejected call counts as no missed call, so no missed-call
		// notification appears.
		fire(n, 2);
		assertEquals(Call.State.IncomingRejected, Instance.Calls.getState(video));
		assertNull(shown(ID_CALL_INCOMING));
		assertNull(shown(ID_MISSED_CALL));

		// With the setting on, ringing uses the "call_incoming" channel and carries a full-screen
		// intent.
		SoftphoneGuiContext.instance().incomingCallAsNotification.set(true);
		CallEvent call = Network.incomingCall("1", "sip:bob@h", false);
		n = shown(ID_CALL_INCOMING);
		assertEquals("call_incoming", n.getChannelId());
		// getSavedIntent recovers the Intent wrapped in the PendingIntent, so its target and
		// extras can be checked.
		Intent full = shadowOf(n.fullScreenIntent).getSavedIntent();
		assertEquals(CallActivity.class.getName(), full.getComponent().getClassName());
		assertEquals(call.getEventId(), full.getLongExtra("eventId", 0));
	}

	@Test
	public void missedCallsNotificationGrowsFromNameToLinesToCount() {
		// miss lets a call ring and then be ended by the remote side, which counts as one missed
		// call.
		miss("sip:alice@h");
		Notification n = shown(ID_MISSED_CALL);
		assertEquals("1 missed call", text(n, Notification.EXTRA_TITLE));
		assertEquals("alice", text(n, Notification.EXTRA_TEXT));

		// Traced through the asserts: one miss shows the peer as text. At five misses, the lines
		// list every peer newest first, so "e" is at index 0. At six, both text and lines are
		// dropped and only the count remains.
		for (String peer : new String[]{"b", "c", "d", "e"})
			miss("sip:" + peer + "@h");
		n = shown(ID_MISSED_CALL);
		assertEquals("5 missed calls", text(n, Notification.EXTRA_TITLE));
		CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertEquals("e", lines[0].toString());
		assertEquals(5, lines.length);

		miss("sip:f@h");
		n = shown(ID_MISSED_CALL);
		assertEquals("6 missed calls", text(n, Notification.EXTRA_TITLE));
		assertNull(text(n, Notification.EXTRA_TEXT));
		assertNull(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
		assertEquals(6, n.number);
		// The context's missedCount holds the same total as the notification's number.
		assertEquals(6, SoftphoneGuiContext.instance().missedCount.get());
	}

	@Test
	public void outgoingCallsHangUpAllAndSurvivingCallRenotified() throws Exception {
		CallEvent bob = Instance.Calls.place("sip:bob@h", false);
		Notification n = shown(ID_CALL_IN_PROGRESS);
		assertEquals("Outgoing call", text(n, Notification.EXTRA_TEXT));
		assertEquals("[Hang up]", labels(n));
		// Only an established call's notification stays put: it can't be swiped and a tap keeps it.
		assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
		Network.remoteAnswers(bob);

		CallEvent carol = Instance.Calls.place("sip:carol@h", false);
		// With two calls not yet ended, the one action is "Hang up all".
		assertEquals("[Hang up all]", labels(shown(ID_CALL_IN_PROGRESS)));
		// When Carol's call ends, the notification is rebuilt for the surviving established call
		// to Bob.
		Network.remoteEnds(carol);
		n = shown(ID_CALL_IN_PROGRESS);
		assertEquals("bob", text(n, Notification.EXTRA_TITLE));
		assertEquals("Call in progress", text(n, Notification.EXTRA_TEXT));
		assertEquals("[Hang up]", labels(n));
		// Masking both flags leaves only FLAG_ONGOING_EVENT, so the notification is ongoing and is
		// not cancelled by a tap.
		assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL));

		Instance.Calls.place("sip:dave@h", false);
		// With Bob's and Dave's calls both active, action 0 is "Hang up all", and it leaves no
		// call that has not ended.
		fire(shown(ID_CALL_IN_PROGRESS), 0);
		assertEquals(0, Instance.Calls.getNonTerminalCount());
		assertNull(shown(ID_CALL_IN_PROGRESS));
	}

	@Test
	public void exitActionOnStatusNotificationEndsCallsAndClosesScreens() throws Exception {
		SoftphoneGuiContext.instance().wizardDone.set(true);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Instance.Calls.place("sip:bob@h", false);
		// The status notification, under SoftphoneApplication.ID_STATUS, offers Exit as its only
		// action.
		Notification status = shown(SoftphoneApplication.ID_STATUS);
		assertEquals("[Exit]", labels(status));
		fire(status, 0);
		assertEquals(0, Instance.Calls.getNonTerminalCount());
		// Exit clears every notification, its own included, and finishes the HomeActivity that is
		// open.
		assertTrue(shadowOf(nm()).getAllNotifications().isEmpty());
		assertTrue(home.isFinishing());
	}

	@Test
	public void callActivityFromRingingNotification() throws Exception {
		SoftphoneGuiContext.instance().incomingCallAsNotification.set(true);
		CallEvent call = Network.incomingCall("1", "sip:alice@h", false);
		// The full-screen intent's saved Intent builds CallActivity for the ringing call.
		CallActivity screen = open(shown(ID_CALL_INCOMING).fullScreenIntent);
		assertEquals("alice", shows(screen, R.id.call_peer));
		assertEquals("Incoming call", shows(screen, R.id.call_state));
		screen.findViewById(R.id.call_answer).performClick();
		assertEquals(Call.State.Established, Instance.Calls.getState(call));
		assertEquals("In call", shows(screen, R.id.call_state));
		// Once the call is answered, the screen hides its answer button and shows "In call".
		assertEquals(View.GONE, screen.findViewById(R.id.call_answer).getVisibility());
		screen.findViewById(R.id.call_hangup).performClick();
		assertEquals(Call.State.Terminated, Instance.Calls.getState(call));
		assertTrue(screen.isFinishing());

		CallEvent other = Network.incomingCall("1", "sip:bob@h", false);
		// A tap on the notification body, through contentIntent, also opens the call screen.
		screen = open(shown(ID_CALL_INCOMING).contentIntent);
		assertEquals("bob", shows(screen, R.id.call_peer));
		// A remote end finishes the screen without any tap.
		Network.remoteEnds(other);
		assertTrue(screen.isFinishing());
	}

	private CallActivity open(android.app.PendingIntent p) {
		return Robolectric.buildActivity(CallActivity.class, shadowOf(p).getSavedIntent()).setup().get();
	}

	private static String shows(CallActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void miss(String uri) {
		Network.remoteEnds(Network.incomingCall("1", uri, false));
	}

	private static NotificationManager nm() {
		// "notification" is the value of Context.NOTIFICATION_SERVICE.
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService("notification");
	}

	private static Notification shown(int id) {
		// Returns null when nothing is posted under that ID, which the assertNull checks rely on.
		return shadowOf(nm()).getNotification(id);
	}

	private static String text(Notification n, String key) {
		CharSequence s = n.extras.getCharSequence(key);
		return s == null ? null : s.toString();
	}

	private static String labels(Notification n) {
		List<String> out = new ArrayList<>();
		for (Notification.Action a : n.actions)
			out.add(a.title.toString());
		return out.toString();
	}

	/** Taps the action as Android does: its PendingIntent's broadcast goes to the receiver. */
	private static void fire(Notification n, int action) throws Exception {
		// send() delivers the broadcast. Idling runs the receiver on the main looper before the
		// caller asserts.
		n.actions[action].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
