/*
 * Drives the first-run wizard under Robolectric. Each test sets shared settings, granted
 * permissions or the battery-optimization state, opens the wizard and checks which page it shows.
 * The helpers act as the user and the system would: page reads the visible title after running
 * queued main-thread work, next clicks the button and returns its caption, and answer replies to
 * the last permission request. The launcher test also hands the wizard's result back to the home
 * screen and checks that a contact from a fake address book is imported.
 */
package cz.dorvezo.softphone.wizard;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.database.*;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.v4.app.*;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class WelcomeWizardTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SoftphoneGuiContext gui = SoftphoneGuiContext.instance();

	/**
	 * Builds the activity named by the launcher entry's targetActivity, so that entry is expected
	 * to be an activity-alias; the intent keeps the alias name as its component.
	 */
	private Activity launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ActivityInfo entry = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo;
		intent.setClassName(app, entry.name);
		return Robolectric.buildActivity(Class.forName(entry.targetActivity).asSubclass(Activity.class), intent).setup().get();
	}

	private static WelcomeWizardActivity wizard() {
		return Robolectric.setupActivity(WelcomeWizardActivity.class);
	}

	/** The shown page's title, as the user reads it. */
	private static CharSequence page(WelcomeWizardActivity w) {
		// Queued main-thread work runs first, so a page change started by a click or a permission
		// answer has taken effect before the title is read.
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = w.findViewById(R.id.pager);
		View view = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
		return ((TextView) view.findViewById(R.id.title)).getText();
	}

	private static String next(WelcomeWizardActivity w) {
		TextView button = w.findViewById(R.id.next);
		// The caption is read before the click because the click can move to another page and
		// change it.
		String text = button.getText().toString();
		button.performClick();
		return text;
	}

	/** Android answers the last permission request. */
	private static void answer(WelcomeWizardActivity w, boolean grant) {
		PermissionsRequest request = shadowOf(w).getLastRequestedPermission();
		// Granting in the shadow application too makes the permission show as held for later
		// checks, as after a real grant.
		if (grant)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		// 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED; the one result
		// answers the whole request. The looper then runs the wizard's reaction.
		w.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant ? 0 : -1});
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launcherRunsWizardThenHome() throws Exception {
		// With battery optimization already ignored, the wizard has no battery page to show in
		// this test.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		// The columns are the ContactsContract names for contact id, name, number (data1), type
		// (data2), label (data3) and photo uri; type 2 is Phone.TYPE_MOBILE.
		MatrixCursor book = new MatrixCursor(new String[]{"contact_id", "display_name", "data1", "data2", "data3", "photo_uri"});
		book.addRow(new Object[]{"7", "Ann", "+420 600 100 200", 2, null, null});
		// Android's address book with one contact.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return book; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});

		Activity home = launch();
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(WelcomeWizardActivity.class.getName(), started.intent.getComponent().getClassName());
		// The wizard is built from the very intent home started, so its result can be delivered
		// back to home below.
		WelcomeWizardActivity w = Robolectric.buildActivity(WelcomeWizardActivity.class, started.intent).setup().get();
		assertTrue(shadowOf((WebView) w.findViewById(R.id.eula_web_web)).getLastLoadData().data.contains("licence agreement"));
		assertEquals("Agree", next(w));
		assertTrue(gui.eulaAgreed.get());
		assertEquals("Microphone", page(w));
		next(w);
		answer(w, true);
		assertEquals("Phone", page(w));
		next(w);
		answer(w, true);
		assertEquals("Contacts", page(w));
		// Nothing is imported before the contacts permission is granted. The book stores the
		// number with spaces, and the lookup passes it without them.
		assertNull(Instance.Contacts.find("+420600100200"));
		assertEquals("Next", next(w));
		answer(w, true);
		assertEquals("Ann", Instance.Contacts.get(Instance.Contacts.find("+420600100200")).getString("displayName"));

		assertTrue(w.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
		assertTrue(gui.wizardDone.get());
		// Robolectric does not pass the finished wizard's result to home by itself, so it is
		// delivered by hand.
		shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.findViewById(R.id.empty).isShown());
		// Started intents are one queue for the app: a second launch starts nothing.
		shadowOf(home).clearNextStartedActivities();
		assertTrue(launch().findViewById(R.id.empty).isShown());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void denialExplainsAndBackReturns() {
		gui.eulaAgreed.set(true);
		WelcomeWizardActivity w = wizard();
		assertEquals("Microphone", page(w));
		// In the first round the system offers a rationale, the positive button reads Retry and is
		// pressed. In the second round there is no rationale, the positive reads Settings, and the
		// negative is pressed instead.
		for (boolean rationale : new boolean[]{true, false}) {
			shadowOf(w.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, rationale);
			next(w);
			answer(w, false);
			AlertDialog dialog = (AlertDialog) ((DialogFragment) w.getSupportFragmentManager().findFragmentByTag("clarification")).getDialog();
			assertEquals(rationale ? "Retry" : "Settings", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			(rationale ? dialog.getButton(AlertDialog.BUTTON_POSITIVE) : dialog.getButton(AlertDialog.BUTTON_NEGATIVE)).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// After the second refusal the wizard still moves on to Phone, and back returns to the
		// skipped microphone page.
		assertEquals("Phone", page(w));
		w.onBackPressed();
		assertEquals("Microphone", page(w));
	}

	@Test
	public void recreationAfterGrantsKeepsThePage() {
		gui.eulaAgreed.set(true);
		ActivityController<WelcomeWizardActivity> screen = Robolectric.buildActivity(WelcomeWizardActivity.class).setup();
		for (String title : new String[]{"Microphone", "Phone"}) {
			assertEquals(title, page(screen.get()));
			next(screen.get());
			answer(screen.get(), true);
		}
		// Android builds the screen anew (a rotation): the pages granted are gone from it.
		screen.recreate();
		// The recreated wizard opens on the first page whose permission is still missing and asks
		// only for contacts.
		assertEquals("Contacts", page(screen.get()));
		next(screen.get());
		assertArrayEquals(new String[]{READ_CONTACTS}, shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void pagesFollowSettingsAndAccount() {
		gui.eulaAgreed.set(true);
		gui.addressBookEnabled.set(false);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO, CALL_PHONE);
		// With the address book off and the microphone and phone already held, battery
		// optimization is the first page left.
		assertEquals("Battery optimization", page(wizard()));
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		// With nothing left to ask, the wizard finishes at once with RESULT_OK. The second round
		// also clears eulaAgreed, so with an account present the licence page is skipped too.
		for (boolean account : new boolean[]{false, true}) {
			// The flag is cleared each round, so the assert below sees it set by this run.
			gui.wizardDone.set(false);
			if (account) {
				gui.eulaAgreed.set(false);
				Instance.Registration.addAccount("1", "Work");
			}
			WelcomeWizardActivity w = wizard();
			assertTrue(w.isFinishing() && gui.wizardDone.get());
			assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
		}
	}
}
