package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.history.HistoryFragment;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.widget.HomeActionBarAdapter;
import cz.dorvezo.softphone.wizard.WelcomeWizardActivity;

import static cz.dorvezo.softphone.message.MessageDetailActivity.EXTRA_SHOW_KEYBOARD;
import static cz.dorvezo.softphone.message.MessageDetailActivity.EXTRA_STREAM_KEY;

/**
 * The launcher screen. Runs the first-run wizard until it is done, then shows the call history.
 */
public class HomeActivity extends SoftphoneActivity implements HomeActionBarAdapter.HomeActionBarActivity {

	public static final String ACTION_MESSAGE = "cz.dorvezo.softphone.MESSAGE";

	private static final int REQUEST_WIZARD = 1;
	private static final String STATE_WIZARD_RUNNING = "wizardRunning";
	private static final String TAG_HISTORY = "history";

	private HomeActionBarAdapter mHomeActionBarAdapter;
	/** The history page; typed as the base class, whose onSelected/onDeselected this package may call. */
	private EditModeFragment mHistoryFragment;
	private boolean mWizardRunning;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		if (SoftphoneGuiContext.instance().wizardDone.get()) {
			showHome();
			// A recreated screen already handled its intent.
			if (pSavedInstanceState == null)
				handleIntent(getIntent());
			return;
		}
		// After a recreation the wizard started before is still running, and its result comes here.
		mWizardRunning = pSavedInstanceState != null && pSavedInstanceState.getBoolean(STATE_WIZARD_RUNNING);
		if (!mWizardRunning) {
			mWizardRunning = true;
			startActivityForResult(new Intent(this, WelcomeWizardActivity.class), REQUEST_WIZARD);
		}
	}

	@Override
	protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
		super.onActivityResult(pRequestCode, pResultCode, pData);
		if (pRequestCode != REQUEST_WIZARD)
			return;
		mWizardRunning = false;
		if (pResultCode == RESULT_OK) {
			showHome();
			// A result normally arrives before onResume, which selects the page. Already resumed,
			// the page is selected here.
			if (getState() == Instance.State.Active)
				mHistoryFragment.onSelected();
			handleIntent(getIntent());
		} else {
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle pOutState) {
		super.onSaveInstanceState(pOutState);
		pOutState.putBoolean(STATE_WIZARD_RUNNING, mWizardRunning);
	}

	@Override
	protected void onNewIntent(Intent pIntent) {
		super.onNewIntent(pIntent);
		setIntent(pIntent);
		if (mHistoryFragment != null)
			handleIntent(pIntent);
	}

	/**
	 * Shows the home page: the toolbar with the history filter and search, and the call history.
	 */
	private void showHome() {
		setContentView(R.layout.home_activity);
		Toolbar toolbar = findViewById(R.id.home_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		// Created before the fragment's view, which takes the filter text from it.
		mHomeActionBarAdapter = new HomeActionBarAdapter(toolbar, query -> mHistoryFragment.updateQueryString(query));

		mHistoryFragment = (EditModeFragment) getSupportFragmentManager().findFragmentByTag(TAG_HISTORY);
		if (mHistoryFragment == null) {
			mHistoryFragment = new HistoryFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.home_container, mHistoryFragment, TAG_HISTORY)
					.commitNow();
		}
	}

	/**
	 * A missed-call intent only needs the home page, which shows the history. A message intent
	 * opens its conversation.
	 */
	private void handleIntent(Intent pIntent) {
		if (ACTION_MESSAGE.equals(pIntent.getAction()) && pIntent.hasExtra(EXTRA_STREAM_KEY)) {
			Intent messageIntent = new Intent(this, MessageDetailActivity.class)
					.putExtra(EXTRA_STREAM_KEY, pIntent.getStringExtra(EXTRA_STREAM_KEY));
			if (pIntent.hasExtra(EXTRA_SHOW_KEYBOARD))
				messageIntent.putExtra(EXTRA_SHOW_KEYBOARD, true);
			startActivity(messageIntent);
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		if (mHistoryFragment != null)
			mHistoryFragment.onSelected();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mHistoryFragment != null)
			mHistoryFragment.onDeselected();
	}

	@Override
	public HomeActionBarAdapter getHomeActionBarAdapter() {
		return mHomeActionBarAdapter;
	}
}
