package cz.dorvezo.softphone.wizard;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * First-run wizard of paged WizardFragments. Next calls the current page's onAgree and advances on
 * true. Leaving the last page sets wizardDone and returns RESULT_OK.
 */
public class WelcomeWizardActivity extends SoftphoneActivity
        implements ViewPager.OnPageChangeListener, ClarificationDialog.Listener {

    /**
     * These codes must stay distinct; they are the only ones onRequestPermissionsResult handles.
     */
    public static final int REQUEST_CODE_PHONE = 1;
    public static final int REQUEST_CODE_CONTACTS = 2;
    public static final int REQUEST_CODE_MICROPHONE = 3;
    private static final String STATE_POSITION = "position";
    private static final Log LOG = new Log(WelcomeWizardActivity.class);
    private Button mButtonNext;
    private EulaFragmentBase mEulaFragment;
    private PagerAdapter mPagerAdapter;
    private ArrayList<WizardFragment> mFragments = new ArrayList<>();
    private cz.dorvezo.softphone.widget.ViewPager mViewPager;
    /**
     * Stays -1 until onCreate picks a page.
     */
    private int mCurrentPosition = -1;
    private MicrophonePermissionFragment mMicrophoneFragment;
    private PhonePermissionFragment mPhoneFragment;
    private ContactsPermissionFragment mContactsFragment;
    private DialerPermissionFragment mDialerFragment;
    private IgnoreBatteryOptimizationFragment mIgnoreBatteryOptimizationFragment;
    boolean mIsStateSaved = false;
    boolean mIsShowDialogPending = false;
    boolean mIsProhibited = false;
    int mRequestCode ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any existing account skips the wizard entirely.
        if (Instance.Registration.getAccountCount() > 0) {
            finishWizard();
            return;
        }
        setContentView(R.layout.wizard_activity);
        mViewPager = (cz.dorvezo.softphone.widget.ViewPager) findViewById(R.id.pager);
        // Swiping is off, so the only way forward is the next button, which runs onAgree.
        mViewPager.setSwipingEnabled(false);

        mButtonNext = (Button) findViewById(R.id.next);
        mButtonNext.setOnClickListener(v -> onNextPressed());

        initFragments();

        // Every page's condition is already met, so there is nothing to show.
        if (mFragments.isEmpty()) {
            finishWizard();
            return;
        }

        // A fresh start begins at the first page. After recreation the saved page is restored,
        // counted from the end: the rebuilt list lacks the pages granted before it.
        if (savedInstanceState == null)
            mCurrentPosition = 0;
        else
            mCurrentPosition = Math.max(0, mFragments.size() - savedInstanceState.getInt(STATE_POSITION, mFragments.size()));

        updateButtons();

        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        // The pager's own state saving is off; the position comes from STATE_POSITION instead.
        mViewPager.setSaveEnabled(false);
        mViewPager.addOnPageChangeListener(this);
        mViewPager.getAdapter().notifyDataSetChanged();
        mViewPager.setCurrentItem(mPagerAdapter.getRtlPosition(mCurrentPosition));
        // Marks the initial page as shown so that refreshFragmentsList keeps it.
        mFragments.get(mCurrentPosition).setWasShown(true);
        // Every page stays alive offscreen, so none is destroyed and rebuilt while moving between
        // pages.
        mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drops pages whose condition was met while away, for example permissions granted in
        // system settings, unless they were already shown.
        refreshFragmentsList();
    }

    /**
     * Prepares all required fragments.
     */
    private void initFragments() {
        mFragments.clear();
        /*
         * Add EULA fragment if EULA is not agreed.
         */
        if (!GuiContext.instance().eulaAgreed.get()) {
            mEulaFragment = SoftphoneGuiContext.instance().createEulaFragment();
            if (mEulaFragment != null)
                addFragment(mEulaFragment);
            else {
                // With no EULA fragment available, the EULA counts as agreed.
                GuiContext.instance().eulaAgreed.set(true);
                GuiContext.instance().eulaProcessed();
            }
        }

        // Existing fragment instances are reused, so their wasShown flags carry over.
        if (mMicrophoneFragment == null) {
            mMicrophoneFragment = new MicrophonePermissionFragment();
        }
        addFragment(mMicrophoneFragment);

        if (mPhoneFragment == null) {
            mPhoneFragment = new PhonePermissionFragment();
        }
        addFragment(mPhoneFragment);

        if (mContactsFragment == null) {
            mContactsFragment = new ContactsPermissionFragment();
        }
        addFragment(mContactsFragment);

        /*
         * Add the dialer fragment if we're asking to become the default dialer.
         */
        if (SoftphoneGuiContext.instance().askToBecomeDefaultDialer.get()) {
            if (mDialerFragment == null) {
                mDialerFragment = new DialerPermissionFragment();
            }
            addFragment(mDialerFragment);
        }

        if (mIgnoreBatteryOptimizationFragment == null)
        mIgnoreBatteryOptimizationFragment = new IgnoreBatteryOptimizationFragment();

        if (mIgnoreBatteryOptimizationFragment.shouldBeShown()) {
            addFragment(mIgnoreBatteryOptimizationFragment);
        }
    }

    /**
     * Goes through the list of {@link WizardFragment WizardFragments} and removes those that should
     * no longer be shown.
     */
    private void refreshFragmentsList() {
        final ArrayList<WizardFragment> fragmentsToRemove = new ArrayList<>();
        // Find fragments to remove.
        for (WizardFragment wizardFragment : mFragments) {
            // Uses showFragment, so a page already marked as shown is never removed.
            if (!wizardFragment.showFragment())
                fragmentsToRemove.add(wizardFragment);
        }
        // Remove the fragments.
        if (!fragmentsToRemove.isEmpty()) {
            for (WizardFragment wizardFragment : fragmentsToRemove) {
                mPagerAdapter.removeFragment(wizardFragment);
            }
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds a {@link WizardFragment} to {@link #mFragments} based on it's {@link
     * WizardFragment#showFragment()} value.
     *
     * @param wizardFragment The {@link WizardFragment} to be added.
     * @return <code>true</code> if the wizard was added, <code>false</code> otherwise.
     */
    private boolean addFragment(@NonNull WizardFragment wizardFragment) {
        if (!wizardFragment.showFragment()) {
            return false;
        }
        mFragments.add(wizardFragment);
        return true;
    }

    private void updateButtons() {
        if (mFragments.get(mCurrentPosition) instanceof EulaFragmentBase) {
            mButtonNext.setText(R.string.wizard_agree);
        } else {
            mButtonNext.setText(R.string.wizard_next);
        }
    }

    /**
     * Notifies that Wizard is done.
     */
    private void finishWizard() {
        SoftphoneGuiContext.instance().wizardDone.set(true);
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back on the first page does nothing, so the wizard cannot be dismissed with back.
        if (mCurrentPosition > 0)
            mViewPager.setCurrentItem(mPagerAdapter.getRtlPosition(mCurrentPosition - 1));
    }

    private void onNextPressed() {
        if (mFragments.get(mCurrentPosition).onAgree())
            next();
    }


    public void next() {
        // On the last page, next ends the wizard instead of paging.
        if (mCurrentPosition >= mFragments.size() - 1) {
            finishWizard();
        } else {
            mViewPager.setCurrentItem(mPagerAdapter.getRtlPosition(mCurrentPosition + 1));
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CODE_PHONE &&  requestCode != REQUEST_CODE_CONTACTS && requestCode != REQUEST_CODE_MICROPHONE)
            return;
        if (permissions.length <= 0)
            return;
        // Defaults to the first permission and is replaced by the first non-granted one. The loop
        // stops at the shorter array, so an empty grantResults counts as granted.
        String failedPermission = permissions[0];
        boolean granted = true;
        for (int grantResultIndex = 0 ;
             grantResultIndex < grantResults.length && grantResultIndex < permissions.length ;
             grantResultIndex++) {
            if (grantResults[grantResultIndex] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                failedPermission = permissions[grantResultIndex];
                break;
            }
        }
        if (granted) {
            if (requestCode == REQUEST_CODE_CONTACTS)
                Instance.Contacts.sync(ContactSource.ADDRESS_BOOK);
            // Advances only if the current page needs nothing more. A page with several
            // permissions stays until all are granted.
            if (!mFragments.get(mCurrentPosition).shouldBeShown())
                next();
        } else {
            // A denial with no rationale on M or later is treated as final, so the dialog is shown
            // with permissionDenied true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !shouldShowRequestPermissionRationale(failedPermission)) {
                showClarificationDialog(true, requestCode);
            } else
                showClarificationDialog(false, requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the request to become the default dialer
        if (requestCode == DialerPermissionFragment.REQUEST_CODE_DEFAULT_DIALER)
            if (resultCode == Activity.RESULT_OK)
                next();
            else {
                // Declined, but the dialer page is no longer needed anyway, so move on.
                if (mDialerFragment.shouldBeShown())
                    showClarificationDialog(false, requestCode);
                else
                    next();
            }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pages from the current one to the end, which a rebuilt list still holds.
        outState.putInt(STATE_POSITION, mFragments.size() - mCurrentPosition);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // mCurrentPosition follows the pager, as an index of mFragments; onSaveInstanceState saves
        // the pages from it to the end.
        mCurrentPosition = mPagerAdapter.getRtlPosition(position);
        updateButtons();
        mFragments.get(mCurrentPosition).setWasShown(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Shows the user with a notice about the state of a permission request.
     * @param permissionDenied Whether the permission was denied and the system will no longer ask for it.
     * @param requestCode The request code associated with the permission request.
     */

    public void showClarificationDialog(boolean permissionDenied, int requestCode) {
        // Showing a DialogFragment after state is saved throws IllegalStateException, so the
        // request is deferred until onResumeFragments. Only the latest pending request is kept.
        if (mIsStateSaved) {
            mIsShowDialogPending = true;
            mIsProhibited = permissionDenied;
            mRequestCode = requestCode;
        }  else {
            ClarificationDialog.newInstance(permissionDenied, requestCode)
                    .show(getSupportFragmentManager(), "clarification");
        }
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        mIsStateSaved = false;
        if (mIsShowDialogPending) {
            mIsShowDialogPending = false;
            showClarificationDialog( mIsProhibited, mRequestCode);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set already in onPause, before state saving, so every dialog request from this point is
        // deferred.
        mIsStateSaved = true;
    }

    @Override
    public void onClarificationContinue() {
        next();
    }

    @Override
    public void onClarificationSettings() {
        // On return from settings, onResume refreshes the page list.
        Util.showAppSettings();
    }

    @Override
    public void onClarificationRetry() {
    }

    public class PagerAdapter extends FragmentStatePagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Pages are reversed in RTL layouts. With 4 pages, pager position 0 maps to mFragments
            // index 3.
            return mFragments.get(getRtlPosition(position));
        }

        /**
         * The {@link #mFragments} is a dynamic size list that addFragment() and
         * removeFragment() can modify during runtime, so the pager asks for the current
         * position of each item here. Items no longer in the list are reported as
         * {@link #POSITION_NONE} and their pages get removed.
         *
         * @param obj Given item whose page is to be updated.
         * @return The new position for the related item {@link WizardFragment}.
         */
        @Override
        public int getItemPosition(@NonNull Object obj) {
            int index = mFragments.indexOf(obj);
            return index < 0 ? POSITION_NONE : getRtlPosition(index);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @NonNull
        public Tab getTab(int position) {
            Tab tab = Tab.forPosition(position);
            if (tab == null) {
                throw new IndexOutOfBoundsException(
                        String.format(
                                Locale.ROOT,
                                "Wrong tab #%d of %d",
                                position,
                                mFragments.size()));
            }
            return tab;
        }

        public void removeFragment(@NonNull WizardFragment wizardFragment) {
            mFragments.remove(wizardFragment);
            notifyDataSetChanged();
        }

        public void addFragment(@NonNull WizardFragment wizardFragment) {
            addFragment(mFragments.size(), wizardFragment);
        }

        public void addFragment(int index, @NonNull WizardFragment wizardFragment) {
            // A duplicate add is ignored, but the pager is still notified.
            if (!mFragments.contains(wizardFragment)) {
                mFragments.add(index, wizardFragment);
            }
            notifyDataSetChanged();
        }

        /**
         * Get the actual position of a tab according the layout direction (RTL/LTR).
         *
         * @param position Current position in the list of {@link #mFragments}.
         * @return Actual position of the tab.
         */
        private int getRtlPosition(int position) {
            if (ViewUtil.API.isRtl(getContentView()))
                return mFragments.size() - 1 - position;
            return position;
        }
    }
}
