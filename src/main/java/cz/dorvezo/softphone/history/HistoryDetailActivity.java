/*
 * Shows the detail screen for one group of call-history events passed in the launching intent, and
 * lets the user select events in it and delete them. The group is checked before the base activity
 * is set up. loadDetailInfo then picks what the header shows: a stored contact, a quick-dial item,
 * or a contact built from the peer's address. initializeHeader fills in the account, label, number
 * and flag views. Edit mode is a flag kept both here and in the HistoryDetailAdapter, which shares
 * the same group object. Starting edit mode swaps the toolbar to a close icon and a lone delete
 * item; the close icon, back press or a finished delete end it and restore the normal menu.
 */
package cz.dorvezo.softphone.history;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.reflect.Resourceflector;
import cz.dorvezo.softphone.app.DetailActivity;
import cz.dorvezo.softphone.app.DetailActivityAdapter;
import cz.dorvezo.softphone.contact.Contact;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.util.GestureDetector;

import java.util.ArrayList;
import java.util.Locale;

public class HistoryDetailActivity extends DetailActivity {
    public static final String EXTRA_HISTORY_GROUP = "history_group";
    private static final Log LOG = new Log(HistoryDetailActivity.class);
    /**
     * The same instance is handed to the adapter, so rows the adapter deletes disappear from this
     * group too.
     */
    private HistoryGroup mHistoryGroup;
    /**
     * Kept in step with the adapter's own edit flag; it decides how the menu and back press
     * behave.
     */
    private boolean mEditMode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Both checks run before super.onCreate, so a missing or empty group finishes the activity
        // without any base setup; loadDetailInfo later relies on get(0) existing.
        mHistoryGroup = getIntent().getParcelableExtra(EXTRA_HISTORY_GROUP);
        if (mHistoryGroup == null) {
            LOG.fail("No history group in extras.");
            finish();
            return;
        }

        // An empty group (its events were removed meanwhile) finishes the same way.
        if (mHistoryGroup.size() == 0) {
            LOG.fail("Empty history group.");
            finish();
            return;
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * Does nothing if already editing. Otherwise it puts the adapter into edit mode and swaps the
     * navigation icon for a close icon that ends edit mode.
     */
    private void startEditMode() {
        if (mEditMode) {
            return;
        }

        mEditMode = true;
        getHistoryAdapter().startEditMode();
        getToolbar().setNavigationIcon(R.drawable.ic_close_search);
        getToolbar().setNavigationOnClickListener(view -> {
            endEditMode();
        });

        // The whole menu, including the edit item, is replaced by one always-shown delete item;
        // endEditMode brings the normal items back through initializeMenu.
        getToolbar().getMenu().clear();
        MenuItem item = getToolbar().getMenu().add(Menu.NONE, MENU_DELETE, Menu.NONE, "");
        item.setIcon(R.drawable.ic_delete_white);
        item.setTitle(R.string.delete);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void endEditMode() {
        if (!mEditMode) {
            return;
        }

        mEditMode = false;
        getHistoryAdapter().endEditMode();
        // The adapter has already cleared its selection, so rebinding every row repaints each
        // highlighted row as transparent.
        getAdapter().notifyDataSetChanged();
        // Restores the navigation icon and the menu that startEditMode replaced.
        setupNavigationIcon();
        initializeMenu();
    }

    private void onDeleteClicked() {
        // With nothing selected it only shows a toast; otherwise it asks for confirmation first.
        if (getHistoryAdapter().getDeleteCount() == 0) {
            AndroidUtil.toast(true, getString(R.string.select_items_to_delete));
        }

        else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.delete_selected_items)
                    .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                        // The adapter ends its own edit mode and may finish this activity if the
                        // group is now empty; the following endEditMode still restores the toolbar
                        // and list.
                        getHistoryAdapter().deleteSelectedItems();
                        endEditMode();
                        dialogInterface.dismiss();
                    })
                    .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    })
                    .create()
                    .show();
        }
    }

    @Override
    protected DetailInfo loadDetailInfo() {
        // A contact id takes priority over a quick-dial id. Because of the else-if, a contact id
        // that fails to resolve does not fall back to the quick-dial record; both failures go on
        // to the fallback below.
        StreamParty streamParty = mHistoryGroup.getStreamParty();
        if (streamParty.contactId != null) {
            Json.Dict contactDict = Instance.Contacts.get(streamParty.contactId);
            if (contactDict != null) {
                Contact contact = new Contact(contactDict);
                return new ContactDetailInfo(contact);
            } else {
                LOG.error("Could not find contact %s", streamParty.contactId);
            }
        }
        else if (streamParty.quickDialRecordId != null) {
            String recordId = streamParty.quickDialRecordId;
            QuickDialItem quickDialItem = SoftphoneGuiContext.instance().getQuickDialStorage()
                    .getItem(recordId);
            if (quickDialItem != null) {
                return new QuickdialDetailInfo(quickDialItem);
            } else {
                LOG.error("Could not find QuickDial item %s", streamParty.quickDialRecordId);
            }
        }

        // The fallback name is the party's display name; without one, the first event's direction
        // picks a generic label, and any other direction leaves the name null.
        String displayName = streamParty.displayName;
        if (displayName == null) {
            // 1 = incoming call, 2 = outgoing call
            if (mHistoryGroup.get(0).getDirection() == 1) {
                displayName = getString(R.string.incoming_number);
            }
            else if (mHistoryGroup.get(0).getDirection() == 2) {
                displayName = getString(R.string.dialed_number);
            }
        }
        // The contact id is passed even here, so an id that failed to resolve above still reaches
        // Contact.create.
        return new ContactDetailInfo(Contact.create(streamParty.contactId, displayName, streamParty.currentTransportUri));
    }

    @Override
    protected DetailActivityAdapter createAdapter() {
        // The same group and the base header colour are shared, so the recording controls match
        // the header.
        return new HistoryDetailAdapter(this, mHistoryGroup, getHeaderColor());
    }

    @Override
    protected void initializeMenu() {
        super.initializeMenu();
        // Added after the base items; endEditMode calls this method again to put the edit item
        // back after startEditMode cleared the menu.
        getToolbar().getMenu().add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.edit);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == MENU_EDIT) {
            if (mEditMode) {
                endEditMode();
            }
            else {
                startEditMode();
            }
        }
        else if (item.getItemId() == MENU_DELETE) {
            onDeleteClicked();
        }
        // Every click is still passed to the base class, whose result is returned.
        return super.onMenuItemClick(item);
    }

    private HistoryDetailAdapter getHistoryAdapter() {
        // The cast holds because createAdapter always builds a HistoryDetailAdapter.
        return (HistoryDetailAdapter) getAdapter();
    }

    @Override
    protected void initializeHeader(ViewGroup root) {
        super.initializeHeader(root);

        View accountView = root.findViewById(R.id.account_info);
        setAccountInfo(accountView);

        View infoNumberRow = root.findViewById(R.id.info_number_row);
        infoNumberRow.setVisibility(View.VISIBLE);
        // Single tap, double tap and long press on the number row each call the header contact's
        // first phone, using the dial action set for that gesture; the long press returns true to
        // consume the event.
        GestureDetector detector = new GestureDetector("History detail", new GestureDetector.GestureListener() {
            @Override
            public void onClick(View view) { performCallAction(getContact().getFirstPhone(),
                    DialActionSet.dialActionSetForSingleTap()); }

            @Override
            public void onDoubleClick(View view) { performCallAction(getContact().getFirstPhone(),
                    DialActionSet.dialActionSetForDoubleTap()); }

            @Override
            public boolean onLongClick(View view) {
                performCallAction(getContact().getFirstPhone(),
                        DialActionSet.dialActionSetForLongPress());
                return true;
            }});
        detector.setToView(infoNumberRow);

        TextView contactLabelView = (TextView) root.findViewById(R.id.contact_label);
        // The label view is shown only for a non-empty label; otherwise it keeps its layout
        // visibility.
        String label = mHistoryGroup.getStreamParty().contactLabel;
        if (!TextUtils.isEmpty(label)) {
            contactLabelView.setText(label);
            contactLabelView.setVisibility(View.VISIBLE);
        }

        String number = mHistoryGroup.getStreamParty().currentTransportUri;
        // The raw transport URI is resolved both for its readable form and for the country code
        // used to find a flag.
        ResolvedPeerAddress resolvedPeerAddress = new ResolvedPeerAddress(number);
        TextView numberView = (TextView) root.findViewById(R.id.number);
        String humanReadable = resolvedPeerAddress.getHumanReadable();
        numberView.setText(humanReadable);

        String olympicCode = resolvedPeerAddress.getCountryOlympicCode();
        // Builds a resource name such as "flag_xyz" from a code "XYZ". Locale.ROOT keeps the
        // lowercasing independent of the device language. A null drawable leaves the flag view
        // untouched.
        Drawable flag = Resourceflector.getDrawable(String.format(Locale.ROOT, "flag_%s",
                olympicCode.toLowerCase(Locale.ROOT)));
        ImageView flagView = (ImageView) root.findViewById(R.id.flag);
        if (flag != null) {
            flagView.setImageDrawable(flag);
            flagView.setVisibility(View.VISIBLE);
        }

        View quickdial = root.findViewById(R.id.quick_actions);
        // The quick-action row is always hidden on this screen.
        quickdial.setVisibility(View.GONE);
    }

    /**
     * Hidden when the setting is off or no event carries an account name. The header uses the
     * singular string for exactly one account and the plural otherwise; accounts "A" and "B" are
     * shown as "A, B".
     */
    protected void setAccountInfo(View accountView) {
        if (!SoftphoneGuiContext.instance().showAccountTitleInHistory.get()) {
            accountView.setVisibility(View.GONE);
            return;
        }

        ArrayList<String> accounts = getEventAccounts();
        if (accounts.size() != 0) {
            accountView.setVisibility(View.VISIBLE);
            TextView accountHeaderLabel = (TextView) accountView.findViewById(R.id.account_header);
            TextView accountLabel = (TextView) accountView.findViewById(R.id.account_label);

            accountHeaderLabel.setText(getString(accounts.size() == 1 ? R.string.account
                    : R.string.accounts));

            final String separator = ", ";
            String accountLabelText = TextUtils.join(separator, accounts);
            accountLabel.setText(accountLabelText);
        }
        else {
            accountView.setVisibility(View.GONE);
        }
    }

    /**
     * Collects account names in first-seen order, skipping nulls and repeats; events with accounts
     * A, null, B, A give [A, B].
     */
    protected ArrayList<String> getEventAccounts() {
        ArrayList<String> accounts = new ArrayList<>();
        for (CallEvent event : mHistoryGroup) {
            String account = event.getAccountName();
            if (account != null && !accounts.contains(account)) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    @Override
    public void onBackPressed() {
        // The first back press only leaves edit mode; the next one leaves the screen.
        if (mEditMode) {
            endEditMode();
            return;
        }

        super.onBackPressed();
    }
}
