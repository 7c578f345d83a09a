/*
 * Builds one fixed call history through the library's simulated network and checks the queries
 * made against it. It covers the missed-call notification text, filtering by result, recording and
 * peer pattern, paging, and removal by stream key. calls() runs before each test, so every test
 * starts from the same three calls. The fetch helpers send every query through the legacy
 * call-history stream, whatever key the caller set.
 */
package cz.dorvezo.softphone.history;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.softphone.app.NotificationHandler;

/** The call-event queries the history list and the missed-call notification make. */
@RunWith(RobolectricTestRunner.class)
public class CallQueryTest {
	/**
	 * Set by calls() in order of creation, mAnn first and mBob last, so newest-first results read
	 * mBob, mRecorded, mAnn.
	 */
	private CallEvent mAnn, mRecorded, mBob;

	@Before
	public void calls() {
		Instance.Registration.addAccount("1", "Work");
		Instance.Contacts.put("Ann Smith", "111", null, null);
		Instance.Contacts.put("Bob", "333", null, null);
		// The remote side ends this call before it is answered, as it does for mBob. Ann's and
		// Bob's numbers match the contacts above, so the notification shows their names.
		mAnn = Network.incomingCall("1", "sip:111@example.org", false);
		Network.remoteEnds(mAnn);
		mRecorded = Instance.Calls.place("sip:222@example.org", false);
		Network.remoteAnswers(mRecorded);
		Instance.Calls.hangup(mRecorded);
		// The recording is attached to a call that has already ended, and the withRecording query
		// below still returns it.
		Network.recording(mRecorded, new File("rec.wav"));
		mBob = Network.incomingCall("1", "sip:333@example.org", false);
		Network.remoteEnds(mBob);
	}

	private static Event[] fetch(CallEventQuery query, int offset, int limit) {
		// This overwrites any key the caller set, so every query made here reads the call-history
		// stream.
		query.streamKey = StreamQuery.legacyCallHistoryStreamKey();
		EventPaging paging = new EventPaging();
		paging.offset = offset;
		paging.limit = limit;
		return Instance.Events.fetch(query, paging).events;
	}

	private static Event[] fetchPattern(String pattern) {
		CallEventQuery query = new CallEventQuery();
		query.remoteUserPattern = pattern;
		return fetch(query, 0, 50);
	}

	@Test
	public void missedCallNotificationListsOnlyMissedCallsNewestFirst() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification missed = shadowOf(manager).getNotification(NotificationHandler.ID_MISSED_CALL);

		assertArrayEquals(new CharSequence[]{"Bob", "Ann Smith"},
				missed.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
	}

	@Test
	public void historyFiltersByResultRecordingAndPeer() {
		CallEventQuery missed = new CallEventQuery();
		// The assertion expects this mask to keep only the two calls the remote side ended
		// unanswered.
		missed.resultMask = 2;
		assertArrayEquals(new Event[]{mBob, mAnn}, fetch(missed, 0, 50));

		CallEventQuery recorded = new CallEventQuery();
		recorded.withRecording = true;
		assertArrayEquals(new Event[]{mRecorded}, fetch(recorded, 0, 50));

		assertArrayEquals(new Event[]{mRecorded}, fetchPattern("22"));
		// This matches Ann by contact name, ignoring case and across the space, while "22" above
		// matches the dialed number.
		assertArrayEquals(new Event[]{mAnn}, fetchPattern("aNN s"));
		// An empty pattern filters nothing out.
		assertArrayEquals(new Event[]{mBob, mRecorded, mAnn}, fetchPattern(""));
	}

	@Test
	public void pagesNewestFirstAndRemovesOnlyInsideTheStream() {
		assertArrayEquals(new Event[]{mBob, mRecorded}, fetch(new CallEventQuery(), 0, 2));
		// Offset 2 skips mBob and mRecorded, leaving mAnn. Offset 4 is past the end and gives an
		// empty array rather than failing.
		assertArrayEquals(new Event[]{mAnn}, fetch(new CallEventQuery(), 2, 2));
		assertEquals(0, fetch(new CallEventQuery(), 4, 2).length);

		Network.incomingMessage("1", "sip:111@example.org", "hi");
		CallEventQuery other = new CallEventQuery();
		other.streamKey = "msg:sip:111@example.org";
		Instance.Events.remove(other);
		// A limit of 0 returns all three calls, so zero is not read as "none". Removing the
		// message stream left the calls untouched.
		assertEquals(3, fetch(new CallEventQuery(), 0, 0).length);

		CallEventQuery all = new CallEventQuery();
		all.streamKey = StreamQuery.legacyCallHistoryStreamKey();
		// Only a removal keyed to the call-history stream clears the calls.
		Instance.Events.remove(all);
		assertEquals(0, fetch(new CallEventQuery(), 0, 0).length);
	}
}
