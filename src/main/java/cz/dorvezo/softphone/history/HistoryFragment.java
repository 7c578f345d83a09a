/*
 * Shows the call history as a list of groups of call events. The events are fetched page by page
 * from the legacy call-history stream and narrowed by a filter and a search string. loadStreams
 * builds a query from mFilter and mQueryString and fetches EVENTS_PER_REQUEST events from offset
 * mPage. It merges consecutive events into HistoryGroup entries that it appends to mEventList, the
 * list handed to the adapter. Changes to the filter, the search text or the stored events clear
 * that list and reset mPage before reloading. The list view calls loadStreams again to append
 * later pages.
 */
package cz.dorvezo.softphone.history;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.EditModeFragment;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.RecordingPlayer;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.HomeActionBarAdapter;
import cz.dorvezo.util.DateTimeUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

/**
 *
 * A fragment that fills the home page tab
 *
 */
public class HistoryFragment extends EditModeFragment implements Listeners.OnEventsChanged,
        Listeners.OnContactsChanged, HistoryListView.LoadStreamsListener
{
    /**
     * Page size passed as the paging limit on every fetch in loadStreams.
     */
    public static final int EVENTS_PER_REQUEST = 50;
    public static final int STREAMS_PER_REQUEST = 15;

    /**
     * Both options-menu items go into this group; onOptionsItemSelected dispatches on the two item
     * ids below.
     */
    public static final int MENU_GROUP_CLEAR = Menu.CATEGORY_SECONDARY;
    public static final int MENU_EDIT = Menu.FIRST; // same order as menu items
    public static final int MENU_CLEAR_HISTORY = Menu.FIRST + 1;
    private static final Log LOG = new Log(HistoryFragment.class);
    /**
     * Number of events already fetched, used directly as the paging offset rather than as a page
     * index: after two full fetches it holds 100.
     */
    private int mPage;

    private HistoryAdapter mHistoryAdapter;
    private HistoryListView mListView;
    private TextView mEmptyView;
    @Nullable
    private TextView mFilterTextView;
    private DateTimeUtils mDateTimeUtils = new DateTimeUtils();
    /**
     * Created in onCreate and passed to HistoryAdapter in onActivityCreated; loadStreams appends
     * to it and then notifies the adapter.
     */
    private ArrayList<HistoryGroup> mEventList;
    /**
     * Compared in updateQueryString so that setting the same search text again does not trigger a
     * reload.
     */
    private String mQueryString = "";

    private final int CONTEXT_MENU_ITEM_DELETE_STREAM = 0, CONTEXT_MENU_ITEM_EDIT_CONTACT = 1;

    public static final int FILTER_ALL = 0;
    public static final int FILTER_MISSED = 1;
    public static final int FILTER_RECORDED = 2;

    @IntDef({FILTER_ALL, FILTER_MISSED, FILTER_RECORDED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Filter {
    }

    /**
     * Chooses which restrictions loadStreams adds to the query; changed only through setFilter.
     */
    @Filter
    private int mFilter = FILTER_ALL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onActivityCreated, which gives it to the adapter.
        mEventList = new ArrayList<>();
        // Paired with unregisterReceiver in onDestroy; a date change redraws the rows without
        // fetching.
        getActivity().registerReceiver(mDateChangeReceiver,new IntentFilter(Intent.ACTION_DATE_CHANGED));
        // Subscribes to onEventsChanged and onContactsChanged; unregistered in onDestroy.
        Listeners.register(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(MENU_GROUP_CLEAR,MENU_EDIT, Menu.NONE, getString(R.string.edit_mode));
        menu.add(MENU_GROUP_CLEAR,MENU_CLEAR_HISTORY, Menu.NONE, getString(R.string.menu_clear_history));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for unknown ids so other handlers can process them.
        switch (item.getItemId()) {
            case MENU_CLEAR_HISTORY:
                clearCallHistory();
                return true;
            case MENU_EDIT:
                toggleEditMode();
                return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        mListView = view.findViewById(R.id.list);
        mEmptyView = view.findViewById(R.id.empty);
        mListView.setLoadStreamsListener(this);
        setHasOptionsMenu(true);

        // Without this host interface mFilterTextView stays null, which is why onSelected and
        // onDeselected null-check it.
        if (!(getActivity() instanceof HomeActionBarAdapter.HomeActionBarActivity)) {
            LOG.fail("Host Activity does not implement HomeActionBarActivity interface");
            return view;
        }

        mFilterTextView = getHomeActionBarAdapter().getHistoryFilterTextView();
        // The description embeds the current label so accessibility services announce the active
        // filter; it is rebuilt after each selection below.
        mFilterTextView.setContentDescription(AndroidUtil.getString(R.string.histroy_filter_tb, mFilterTextView.getText()));
        mFilterTextView.setOnClickListener(anchor -> {
            // The filter cannot be changed while items are being selected for deletion.
            if (isEditMode())
                return;

            PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
            popupMenu.getMenuInflater().inflate(R.menu.history_filter_menu, popupMenu.getMenu());

            // With recording disabled the Recorded item is removed, so FILTER_RECORDED cannot be
            // chosen from this menu.
            if (SoftphoneGuiContext.instance().recordingDisabled.get())
                popupMenu.getMenu().removeItem(R.id.recorded_calls);

            popupMenu.setOnMenuItemClickListener(item -> {
                // The chosen title becomes the toolbar label; setFilter then reloads from offset
                // zero.
                mFilterTextView.setText(item.getTitle());

                if (item.getItemId() == R.id.all_calls)
                    setFilter(FILTER_ALL);
                else if (item.getItemId() == R.id.missed_calls)
                    setFilter(FILTER_MISSED);
                else if (item.getItemId() == R.id.recorded_calls)
                    setFilter(FILTER_RECORDED);

                mFilterTextView.setContentDescription(AndroidUtil.getString(R.string.histroy_filter_tb, mFilterTextView.getText()));

                return true;
            });

            popupMenu.show();
        });

        return view;
    }

    private void displayAccountDisabledDialog(@Nullable AccountXml account, @NonNull String performedAction, @NonNull DialActionSet dialActionSet) {

        AccountXml defaultAccount = Instance.Registration.getDefaultAccount();
        if (defaultAccount == null) {
            Utils.displayNoAccountToast();
            return;
        }

        String oldAccountName = defaultAccount.getString("title");
        AlertDialog.Builder messageBuilder = new AlertDialog.Builder(getActivity());
        if (account == null) {
            messageBuilder.setMessage(AndroidUtil.getString(R.string.call_back_account_unavailable, oldAccountName));
        } else {
            messageBuilder.setMessage(AndroidUtil.getString(R.string.call_back_account_disabled, oldAccountName, account.getString("title")));
        }
        messageBuilder.setCancelable(false)
                .setPositiveButton(AndroidUtil.getString(R.string.ok), (dialog, which)
                        -> Utils.performCallAction(performedAction, dialActionSet, "History", null))
                .setNegativeButton(AndroidUtil.getString(R.string.cancel), null)
                .create().show();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts fetching from the first event each time the activity is created.
        mPage = 0;
        mHistoryAdapter = new HistoryAdapter(getActivity(), getActivity().getLayoutInflater(), mEventList);
        mListView.setAdapter(mHistoryAdapter);
        // The first page is loaded only here, once the adapter exists, because loadStreams shows
        // the empty view while the adapter is null.
        loadStreams();
    }

    @Override
    public void onDestroy() {
        Listeners.unregister(this);
        Application.onFlushCache.remove(mHistoryAdapter);
        getActivity().unregisterReceiver(mDateChangeReceiver);
        super.onDestroy();
    }

    @Override
    public void loadStreams() {
        // Scoped to the call-history stream; remoteUserPattern carries the search text.
        CallEventQuery callEventQuery = new CallEventQuery();
        callEventQuery.streamKey = StreamQuery.legacyCallHistoryStreamKey();
        callEventQuery.remoteUserPattern = mQueryString;

        // FILTER_ALL matches no case and leaves the query's default result mask and recording
        // setting.
        switch (mFilter) {
            case FILTER_MISSED:
                callEventQuery.resultMask = CallEvent.Result.MISSED;
                callEventQuery.withRecording = null;
                break;
            case FILTER_RECORDED:
                callEventQuery.withRecording = true;
                break;
        }

        EventPaging paging = new EventPaging();

        // Offset counts events, not pages: if the first fetch returned 50 events, the next one
        // starts at the 51st.
        paging.offset = mPage;
        paging.limit = EVENTS_PER_REQUEST;

        EventFetchResult result = Instance.Events.fetch(callEventQuery, paging);

        // Both trackers restart on every call, so the first event of a new page always opens a new
        // group even if it matches the last group of the previous page.
        String previousEventPeerUri = null;
        Event previousEvent = null;
        for (Event event : result.events) {
            // Events without a remote user get an empty URI, so such neighbours can still share a
            // group when direction and day match.
            String eventPeerUri = "";
            if (event.getRemoteUserCount() > 0)
                eventPeerUri = event.getRemoteUser(0).getTransportUri();

            // consecutive events with the same peer, direction and day share a group
            if (previousEventPeerUri == null ||
                    !previousEventPeerUri.equalsIgnoreCase(eventPeerUri) ||
                    event.getDirection() != previousEvent.getDirection() ||
                    !DateTimeUtils.isSameDay(previousEvent.getTimestamp().toDate(), event.getTimestamp().toDate())) {

                // Because the null check comes first, previousEvent is never read on the first
                // iteration.
                mEventList.add(new HistoryGroup());
                previousEventPeerUri = eventPeerUri;
            }

            // Appends to the newest group; the cast assumes the call-history query yields call
            // events.
            mEventList.get(mEventList.size() - 1).add((CallEvent) event);
            previousEvent = event;
        }

        // Tells the list view that this fetch is done, so it can ask for the next page.
        mListView.finishLoading();

        if (mHistoryAdapter != null) {
            mHistoryAdapter.notifyDataSetChanged();

            // The size includes groups from earlier pages, so an empty later page keeps the list
            // visible.
            if (mEventList.size() > 0) {
                mListView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
                // Advances by the count actually returned: a short page of 23 after 50 moves the
                // offset to 73. The offset is not advanced when the adapter is missing or the list
                // is empty.
                mPage += result.events.length;
                return;
            }
        }

        mListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEventsChanged(@NonNull ChangedEvents events, @NonNull ChangedStreams streams) {
        // Any change, whatever its contents, discards loaded groups and refetches from the start.
        reloadEvents();
    }

    private void reloadEvents() {
        mPage = 0;
        mEventList.clear();
        // Before the views and adapter exist the list is only cleared; onActivityCreated performs
        // the first load.
        if (mListView != null && mHistoryAdapter != null) {
            loadStreams();
        }
    }

    @Override
    protected void onSelected() {
        super.onSelected();
        if (mFilterTextView != null)
            mFilterTextView.setVisibility(View.VISIBLE);
        // Opening the tab counts as seeing the missed calls, so the notification and the counter
        // are both cleared.
        SoftphoneApplication.instance().cancelMissedCallNotification();
        SoftphoneGuiContext.instance().missedCount.set(0);
    }

    @Override
    protected void onDeselected() {
        super.onDeselected();
        if (mFilterTextView != null)
            mFilterTextView.setVisibility(View.GONE);
        // Leaving the tab records the stream as seen now and stops any recording playback.
        setStreamLastSeenTimestamp();
        RecordingPlayer.getInstance().stopRecording();
    }

    public void setStreamLastSeenTimestamp() {
        // Loads the stream record, updates its last-seen time and writes it back; without save the
        // change is not stored.
        EventStream customStream = EventStream.load(StreamQuery.legacyCallHistoryStreamKey());
        customStream.setLastSeenNow();
        customStream.save();
    }

    public void setFilter(@Filter int filter) {
        // Earlier offsets refer to the old result set, so the list and offset are reset before the
        // new query runs.
        mFilter = filter;
        mEventList.clear();
        mPage = 0;
        loadStreams();
    }

    @Override
    public void onContactsChanged(@NonNull ContactSource source) {
        notifyDataSetChanged();
    }

    private BroadcastReceiver mDateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only redraws existing rows; no events are fetched again.
            mHistoryAdapter.notifyDataSetChanged();
        }
    };

    private void notifyDataSetChanged() {
        if (mHistoryAdapter != null) {
            mHistoryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void deleteSelectedItems() {
        // getEventsToDelete yields positions in mEventList; each selected group's event ids are
        // collected and removed in one call per group.
        for (Integer item : mHistoryAdapter.getEventsToDelete()) {
            HistoryGroup group = mEventList.get(item);
            long[] eventIds = new long[group.size()];
            for (int i = 0; i < group.size(); i++) {
                eventIds[i] = group.get(i).getEventId();
            }
            Instance.Events.remove(eventIds);
        }
    }

    private void deleteAllItems() {
        // Only the stream key is set, so every call-history event is removed regardless of the
        // current filter or search text.
        CallEventQuery callEventQuery = new CallEventQuery();
        callEventQuery.streamKey = StreamQuery.legacyCallHistoryStreamKey();
        Instance.Events.remove(callEventQuery);
    }

    public void clearCallHistory() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.delete_all)
                .setPositiveButton(R.string.ok, (visibleDialog, which) -> {
                    deleteAllItems();
                    exitEditMode();
                    visibleDialog.dismiss();
                })
                .setNegativeButton(R.string.cancel, (visibleDialog, which) -> visibleDialog.dismiss())
                .create().show();
    }

    @Override
    protected RemoteUser getEventForId(Integer itemId) {
        // A group is represented by its first event's remote user; events were grouped by that
        // user's transport URI.
        return mEventList.get(itemId).get(0).getRemoteUser();
    }

    @Override
    protected EditModeAdapter getAdapter() {
        return mHistoryAdapter;
    }

    @Override
    public void updateQueryString(String queryString) {
        // Skips the reload when the text has not changed.
        if (mQueryString.equals(queryString)) {
            return;
        }
        mQueryString = queryString;
        reloadEvents();
    }

    @Override
    protected int getEditModeType() {
        return 3;
    }

    @Override
    protected int getSoftInputMode() {
        // The window resizes for the soft keyboard instead of panning.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }
}
