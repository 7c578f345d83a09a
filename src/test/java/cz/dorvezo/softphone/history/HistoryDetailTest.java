/*
 * Drives the call-history detail screen: opening it from the home list, what its header row shows,
 * and how edit mode deletes calls and recordings. The header is checked for unknown numbers,
 * contacts, quick-dial entries and several accounts. Each test makes calls through the library's
 * simulated network, packs them into a HistoryGroup and starts HistoryDetailActivity with it. It
 * then reads the RecyclerView, where row 0 is the header and later rows are the calls, newest
 * first. The static helpers run the main looper before reading views, so work posted to the main
 * thread has finished before any assertion.
 */
package cz.dorvezo.softphone.history;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.DetailActivity;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.graphics.drawable.ContactDrawable;

@RunWith(RobolectricTestRunner.class)
public class HistoryDetailTest {
	static final String NUM = "+420603123456";

	@Test
	public void historyRowOpensDetailOfItsCallsAndNumberRowCallsBack() {
		Instance.Registration.addAccount("1", "Work");
		SoftphoneGuiContext.instance().wizardDone.set(true);
		// missed is created first, so it ends up below the answered call in the newest-first list.
		CallEvent missed = missed("1", NUM);
		CallEvent answered = Network.incomingCall("1", NUM, false);
		Instance.Calls.answer(answered, false);
		Network.remoteEnds(answered);

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		// Item 0 is the group holding both calls to NUM. The click only records the intent it
		// starts, and that intent is then used to build the detail activity.
		shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(0);
		Activity a = Robolectric.buildActivity(HistoryDetailActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

		View h = row(a, 0);
		assertEquals("+420 603 123 456", text(h, R.id.number));
		assertEquals("Incoming number", text(h, R.id.contact_name));
		assertTrue(((ImageView) h.findViewById(R.id.contact_avatar)).getDrawable() instanceof ContactDrawable);
		assertEquals(GONE, h.findViewById(R.id.account_info).getVisibility());
		// The header plus the two calls.
		assertEquals(3, ((RecyclerView) a.findViewById(R.id.info_listview)).getChildCount());
		View r1 = row(a, 1), r2 = row(a, 2);
		// Both calls fall on the same day, so only the first call row carries the date header.
		assertEquals(VISIBLE, r1.findViewById(R.id.date_header).getVisibility());
		assertEquals(GONE, r2.findViewById(R.id.date_header).getVisibility());
		assertEquals("0:00", text(r1, R.id.duration));
		assertEquals("Answered", text(r1, R.id.call_result));
		assertEquals("Missed", text(r2, R.id.call_result));
		// The time is compared with the same 12-hour pattern rather than a fixed string, so the
		// result does not depend on when the test runs.
		assertEquals(android.text.format.DateFormat.format("hh:mm a", missed.getTimestamp().toDate()), text(r2, R.id.time));

		// A click places a softphone call back to NUM. The long click below hands the number to
		// the system dialer instead.
		h.findViewById(R.id.info_number_row).performClick();
		CallEvent call = Instance.Calls.current();
		assertEquals(2, call.getDirection());
		assertEquals(NUM, call.getRemoteUser().getTransportUri());
		h.findViewById(R.id.info_number_row).performLongClick();
		Intent gsm = shadowOf(a.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, gsm.getAction());
		assertEquals(NUM, gsm.getData().getSchemeSpecificPart());
	}

	@Test
	public void headerShowsContactOrAddItemAndAccounts() {
		Instance.Registration.addAccount("1", "Work");
		Instance.Registration.addAccount("2", "Home");
		Instance.Contacts.put("Alice", NUM, "Mobile", null);
		// Two accounts are registered here, before showAccountTitleInHistory is set below. A known
		// contact shows its name and label and gets no add-contact menu item.
		DetailActivity a = open(missed("1", NUM));
		View h = row(a, 0);
		assertEquals("Alice", text(h, R.id.contact_name));
		assertEquals("Mobile", text(h, R.id.contact_label));
		assertNull(a.getToolbar().getMenu().findItem(DetailActivity.MENU_ADD));

		QuickDialItem item = SoftphoneGuiContext.instance().getQuickDialStorage().add("Desk", "+420222333444", null);
		// Passing the quick-dial id with the call makes the header show the quick-dial name
		// instead of the number.
		CallEvent quick = Instance.Calls.place(item.getUri(), false, item.getId());
		Instance.Calls.hangup(quick);
		assertEquals("Desk", text(row(open(quick), 0), R.id.contact_name));

		SoftphoneGuiContext.instance().showAccountTitleInHistory.set(true);
		String other = "+420777000111";
		CallEvent out = Instance.Calls.place(other, false);
		Instance.Calls.hangup(out);
		a = open(out);
		h = row(a, 0);
		// No contact or quick-dial entry matches this number, so the header falls back to the
		// direction text. The insert intent below prefills that same text as the name.
		assertEquals("Dialed number", text(h, R.id.contact_name));
		assertEquals("Account", text(h, R.id.account_header));
		assertEquals("Work", text(h, R.id.account_label));
		a.getToolbar().getMenu().performIdentifierAction(DetailActivity.MENU_ADD, 0);
		Intent insert = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("Dialed number", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));

		CallEvent work = missed("1", other);
		// The group holds calls on accounts 2 and 1, and the label joins their names as "Home,
		// Work".
		assertEquals("Home, Work", text(row(open(missed("2", other), work), 0), R.id.account_label));
		SoftphoneGuiContext.instance().addressBookEnabled.set(false);
		// Turning the address book off removes the add item, even for an unknown number.
		assertNull(open(work).getToolbar().getMenu().findItem(DetailActivity.MENU_ADD));
	}

	@Test
	public void editDeletesSelectedCallsAndRecordings() throws Exception {
		Instance.Registration.addAccount("1", "Work");
		// Both are missed calls from NUM. newer is listed first, so row 1 is newer and row 2 is
		// older.
		CallEvent older = missed("1", NUM), newer = missed("1", NUM);
		File file = File.createTempFile("rec", ".wav");
		Network.recording(older, file);
		DetailActivity a = open(newer, older);
		Menu m = a.getToolbar().getMenu();
		// Menu id 0 turns edit mode on and id 1 deletes. With nothing selected, delete only shows
		// a toast and opens no confirmation dialog.
		m.performIdentifierAction(0, 0);
		int toasts = ShadowToast.shownToastCount();
		m.performIdentifierAction(1, 0);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("Select the calls to delete", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// This selects newer.
		row(a, 1).performClick();
		deleteConfirmed(m);
		assertNull(Instance.Events.get(newer.getEventId()));
		// The header plus older.
		assertEquals(2, ((RecyclerView) a.findViewById(R.id.info_listview)).getChildCount());

		ViewGroup controls = row(a, 1).findViewById(R.id.recording_playback_controls);
		assertEquals(VISIBLE, controls.getVisibility());
		// The third child of the playback controls opens a popup. Its first item deletes the
		// recording file and clears the call's recording.
		controls.getChildAt(2).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
		assertFalse(file.exists() || older.hasRecording());
		assertEquals(GONE, row(a, 1).findViewById(R.id.recording_playback_controls).getVisibility());

		m.performIdentifierAction(0, 0);
		// Back while editing leaves edit mode and drops the delete item, instead of closing the
		// screen.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		assertNull(m.findItem(1));
		m.performIdentifierAction(0, 0);
		row(a, 1).performClick();
		deleteConfirmed(m);
		assertNull(Instance.Events.get(older.getEventId()));
		// Deleting the group's last call finishes the screen.
		assertTrue(a.isFinishing());
		// A missing group and an empty group both make the activity finish during create.
		for (HistoryGroup group : new HistoryGroup[]{null, new HistoryGroup()}) {
			assertTrue(Robolectric.buildActivity(HistoryDetailActivity.class, intent(group)).create().get().isFinishing());
		}
	}

	/**
	 * Presses delete, confirms in the dialog, then runs the looper so the deletion and the list
	 * refresh complete.
	 */
	static void deleteConfirmed(Menu m) {
		m.performIdentifierAction(1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * An incoming call on the given account that the remote side ends unanswered.
	 */
	static CallEvent missed(String account, String uri) {
		CallEvent call = Network.incomingCall(account, uri, false);
		Network.remoteEnds(call);
		return call;
	}

	static DetailActivity open(CallEvent... calls) {
		HistoryGroup group = new HistoryGroup();
		// Calls go into the group in the order given.
		java.util.Collections.addAll(group, calls);
		return Robolectric.buildActivity(HistoryDetailActivity.class, intent(group)).setup().get();
	}

	static Intent intent(HistoryGroup group) {
		// The cast picks the Parcelable overload of putExtra.
		return new Intent().putExtra(HistoryDetailActivity.EXTRA_HISTORY_GROUP, (android.os.Parcelable) group);
	}

	static View row(Activity a, int i) {
		// Runs pending main-thread work first so the RecyclerView has bound its rows. Index 0 is
		// the header.
		idle();
		return ((RecyclerView) a.findViewById(R.id.info_listview)).getChildAt(i);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
