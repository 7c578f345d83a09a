/*
 * Exercises the history list on the home screen. It covers grouping of calls into rows, the
 * missed-call counter and notification, the filter popup and search, paging, edit-mode deletion
 * and clearing all history. Calls go through the library's simulated network, before or after
 * HomeActivity is built. The main looper is idled after each change so the list reloads before
 * rows() reads it. rows() flattens the visible rows into one string of name, kind and count, so
 * each assertion compares the whole list at once.
 */
package cz.dorvezo.softphone.history;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.softphone.app.EditModeFragment;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.NotificationHandler;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
// Tall enough for four history rows on screen.
@Config(qualifiers = "h800dp")
public class HistoryFragmentTest {

	/**
	 * An outgoing call that the remote side answers and the softphone then hangs up.
	 */
	private static CallEvent call(String uri) {
		CallEvent call = Instance.Calls.place(uri, false);
		Network.remoteAnswers(call);
		Instance.Calls.hangup(call);
		return call;
	}

	/**
	 * An incoming call on account 1 that the remote side ends unanswered.
	 */
	private static void missed(String uri) {
		Network.remoteEnds(Network.incomingCall("1", uri, false));
	}

	private static HomeActivity home() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	/** The rows on screen: name, kind and count of each. */
	private static String rows(HomeActivity home) {
		HistoryListView list = home.findViewById(R.id.list);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			for (int id : new int[]{R.id.hist_row_name, R.id.hist_row_type, R.id.hist_row_count}) {
				TextView text = row.findViewById(id);
				// Hidden fields add nothing, so a row without a count reads as "name kind |".
				rows.append(text.getVisibility() == View.VISIBLE ? text.getText() + " " : "");
			}
			rows.append("|");
		}
		return rows.toString();
	}

	@Test
	public void listsGroupedCallsClearsMissedAndOpensGroup() {
		Instance.Registration.addAccount("1", "Work");
		SoftphoneGuiContext.instance().wizardDone.set(true);
		call("111");
		// Kept to check that the opened group starts with the newer of the two calls to 111.
		CallEvent last = call("111");
		missed("222");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(NotificationHandler.ID_MISSED_CALL));

		HomeActivity home = home();
		// The two 111 calls share one row with count 2, and the newer missed call sits above them.
		assertEquals("222 Missed call |111 Outgoing call (2) |", rows(home));
		// Showing the list resets the missed counter and cancels the missed-call notification.
		assertEquals(0, SoftphoneGuiContext.instance().missedCount.get());
		assertNull(shadowOf(nm).getNotification(NotificationHandler.ID_MISSED_CALL));

		call("333");
		shadowOf(Looper.getMainLooper()).idle();
		// A call made while the list is shown appears at the top once the looper runs.
		assertEquals("333 Outgoing call |222 Missed call |111 Outgoing call (2) |", rows(home));

		HistoryListView list = home.findViewById(R.id.list);
		// Position 2 is the 111 row. The click starts the detail screen with that row's group.
		list.performItemClick(list.getChildAt(2), 2, 0);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(HistoryDetailActivity.class.getName(), started.getComponent().getClassName());
		HistoryGroup group = started.getParcelableExtra(HistoryDetailActivity.EXTRA_HISTORY_GROUP);
		assertEquals(2, group.size());
		assertEquals(last.getEventId(), group.get(0).getEventId());
	}

	@Test
	public void groupsByPeerDirectionAndDayAndNarrowsByFilterAndSearch() {
		Instance.Registration.addAccount("1", "Work");
		SoftphoneGuiContext.instance().wizardDone.set(true);
		TimeZone zone = TimeZone.getDefault();
		try {
			long t = call("111").getTimestamp().value, day = 86400000L;
			// An offset that puts that call in the last millisecond of a day: the next calls are a day later.
			TimeZone.setDefault(new SimpleTimeZone((int) Math.floorMod(day - 1 - t, day), "UTC"));
			call("111");
			missed("111");
			Network.recording(call("222"), new File("rec.wav"));
			HomeActivity home = home();
			// The two outgoing 111 calls land in separate rows because their days differ. The
			// missed 111 call gets its own row because its direction differs.
			assertEquals("222 Outgoing call |111 Missed call |111 Outgoing call |111 Outgoing call |", rows(home));

			TextView filter = home.findViewById(R.id.home_history_filter);
			// Each pass opens the filter popup and picks one item. The list then shows only the
			// missed call, then only the recorded call.
			for (int item : new int[]{R.id.missed_calls, R.id.recorded_calls}) {
				filter.performClick();
				PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(item == R.id.missed_calls ? "111 Missed call |" : "222 Outgoing call |", rows(home));
			}
			assertEquals("Recorded calls", filter.getText());
			((SearchView) home.findViewById(R.id.home_search)).setQuery("11", false);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.VISIBLE, home.findViewById(R.id.empty).getVisibility());
			assertEquals(View.GONE, home.findViewById(R.id.list).getVisibility());

			SoftphoneGuiContext.instance().recordingDisabled.set(true);
			filter.performClick();
			PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
			// With recording disabled the popup has no recorded-calls item. Choosing all calls
			// keeps the search, so only the 111 rows remain.
			assertNull(popup.getMenu().findItem(R.id.recorded_calls));
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.all_calls));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("111 Missed call |111 Outgoing call |111 Outgoing call |", rows(home));
		} finally {
			// Restores the default zone even when an assertion fails, so later tests run with the
			// original zone.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void pagesFiftyEventsThenDeletesSelectedGroupsAndClearsAll() {
		Instance.Registration.addAccount("1", "Work");
		SoftphoneGuiContext.instance().wizardDone.set(true);
		// Calls alternate between 111 and 222, so no two neighbours group and each call is its own
		// row.
		CallEvent[] calls = new CallEvent[51];
		for (int i = 0; i < calls.length; i++) {
			calls[i] = call(i % 2 == 0 ? "111" : "222");
		}
		HomeActivity home = home();
		HistoryListView list = home.findViewById(R.id.list);
		// The first load shows 50 rows, and scrolling to the last of them loads the 51st.
		assertEquals(50, list.getCount());
		list.setSelection(49);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(51, list.getCount());

		Menu menu = ((Toolbar) home.findViewById(R.id.home_toolbar)).getMenu();
		// In edit mode, item clicks select rows 0 and 1, the two newest calls, instead of opening
		// them. So no activity is started.
		menu.performIdentifierAction(HistoryFragment.MENU_EDIT, 0);
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 0);
		menu.performIdentifierAction(EditModeFragment.MENU_DELETE_SELECTED, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(home).getNextStartedActivity());
		// Only the two selected calls go, though removing the 222 call joins the 111 calls around it.
		assertNull(Instance.Events.get(calls[50].getEventId()));
		assertNull(Instance.Events.get(calls[49].getEventId()));
		// 49 of the 51 calls remain.
		assertEquals(49, Instance.Events.fetch(new CallEventQuery(), new EventPaging()).events.length);
		// The list is reloaded.
		assertEquals(calls[48].getEventId(), ((HistoryGroup) list.getItemAtPosition(0)).get(0).getEventId());

		// Clear history asks for confirmation. The positive button removes every call and shows
		// the empty view.
		menu.performIdentifierAction(HistoryFragment.MENU_CLEAR_HISTORY, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, Instance.Events.fetch(new CallEventQuery(), new EventPaging()).events.length);
		assertEquals(View.VISIBLE, home.findViewById(R.id.empty).getVisibility());
	}
}
