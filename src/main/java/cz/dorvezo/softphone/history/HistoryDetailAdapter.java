/*
 * Binds each call event of a history group to a row showing an optional date header, the time, the
 * duration, the result and, when present, recording playback controls. It also tracks which events
 * the user has picked for deletion. The selection is a set of event ids, so it survives rows being
 * recycled and rebound; tapping a row toggles it only while edit mode is on. deleteSelectedItems
 * removes the picked events from the event store and from the shared group, finishes the detail
 * screen if nothing is left, and then ends edit mode.
 */
package cz.dorvezo.softphone.history;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.DetailActivityAdapter;
import cz.dorvezo.softphone.widget.PlaybackControlsView;
import cz.dorvezo.util.DateTimeUtils;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashSet;

import lombok.NonNull;

public class HistoryDetailAdapter extends DetailActivityAdapter<HistoryDetailAdapter.HistoryDetailHolder> {
    private String mTimeFormat;
    private HistoryGroup mHistoryGroup;
    private boolean mEditMode;
    /**
     * Holds event ids rather than row positions, so a selection still matches the right event
     * after rows are rebound.
     */
    private HashSet<Long> mEventIdsToDelete = new HashSet<>();
    private int mHeaderColor;

    public HistoryDetailAdapter(@NonNull Context context, @NonNull HistoryGroup historyGroup, int headerColor) {
        super(context);
        mHistoryGroup = historyGroup;
        // The time pattern is chosen once here, so a later change of the 12/24-hour setting shows
        // only in a new adapter.
        mTimeFormat = DateFormat.is24HourFormat(AndroidUtil.getApplicationContext()) ? "kk:mm" : "hh:mm a";
        mHeaderColor = headerColor;
    }

    @Override
    protected int getEntriesCount() {
        return mHistoryGroup.size();
    }

    @Override
    public HistoryDetailHolder onCreateEntryViewHolder(ViewGroup parent) {
        View itemView = mInflater.inflate(R.layout.history_detail_child, parent, false);
        return new HistoryDetailHolder(itemView);
    }

    @Override
    public void onBindEntryViewHolder(HistoryDetailHolder holder,  int position) {
        CallEvent event = mHistoryGroup.get(position);
        holder.eventId = event.getEventId();
        // Recycled holders may carry another row's highlight, so the selection colour is set again
        // on every bind.
        handleHolderSelected(holder, mEventIdsToDelete.contains(holder.eventId));

        Date current = event.getTimestamp().toDate();
        Date previous = null;
        if (position != 0) {
            previous = mHistoryGroup.get(position - 1).getTimestamp().toDate();
        }
        // A date header appears on the first row and wherever the day differs from the row above.
        // For two calls on the same day, only the first row shows it.
        if (previous == null || !DateTimeUtils.isSameDay(current, previous)) {
            long currentCall = current.getTime();
            String dateHeader = DateUtils.formatDateTime(AndroidUtil.getApplicationContext(),
                    currentCall, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_SHOW_YEAR);
            holder.dateView.setText(dateHeader);
            holder.dateView.setVisibility(View.VISIBLE);
        }
        else {
            holder.dateView.setVisibility(View.GONE);
        }

        CharSequence time = DateFormat.format(mTimeFormat, event.getTimestamp().toDate());
        holder.timeView.setText(time);

        holder.duration.setText(DateTimeUtils.formatDuration(event.getDuration(),
                DateTimeUtils.FormatType.Number));

        holder.resultView.setText(CallEvent.Result.toString(event.getResult()));

        if (event.hasRecording()) {
            holder.recordingPlayBackControls.setRecording(event.getRecording());
            holder.recordingPlayBackControls.setPlayerProgress();
            holder.recordingPlayBackControls.setVisibility(View.VISIBLE);
            holder.recordingPlayBackControls.setControlsColor(mHeaderColor);
            // Deleting the recording from the controls' menu removes it from the event and rebinds
            // all rows, so this row's controls then hide.
            holder.recordingPlayBackControls.setOnMenuListener(() -> {
                event.removeRecording();
                notifyDataSetChanged();
            });
        }

        else {
            // Hiding is needed because a recycled holder may still show controls from an earlier
            // row.
            holder.recordingPlayBackControls.setVisibility(View.GONE);
        }
    }

    public void deleteSelectedItems() {
        // Copies the selected ids into an array for the event store; an empty selection still
        // makes the call, with a zero-length array.
        long[] ids = new long[mEventIdsToDelete.size()];
        int counter = 0;
        for (long id : mEventIdsToDelete) {
            ids[counter] = id;
            ++counter;
        }
        Instance.Events.remove(ids);

        // Indices are gathered in ascending order, so polling from the end of the deque removes
        // them from highest to lowest.
        ArrayDeque<Integer> toRemove = new ArrayDeque<>();
        for (int i = 0; i < mHistoryGroup.size(); ++i) {
            long eventId = mHistoryGroup.get(i).getEventId();
            if (mEventIdsToDelete.contains(eventId)) {
                toRemove.add(i);
            }
        }

        // remove from the highest index down so the remaining indices stay valid
        Integer current;
        while ((current = toRemove.pollLast()) != null) {
            mHistoryGroup.remove(current.intValue());
        }

        // When nothing is left, the screen is finished only if the most recent activity is a
        // history detail screen that is still active.
        if(mHistoryGroup.isEmpty()) {
            Activity lastActivity = Activity.getLast();
            if(lastActivity instanceof HistoryDetailActivity &&
                    lastActivity.getState() == Instance.State.Active) {
                lastActivity.finish();
            }
        }

        // Clears the selection; the activity's own endEditMode then restores its toolbar and
        // rebinds the list.
        endEditMode();
    }

    public void startEditMode() {
        if (mEditMode) {
            return;
        }

        // Entering edit mode shows a hint toast and starts with an empty selection; calling it
        // again while already editing does nothing.
        AndroidUtil.toast(true, AndroidUtil.getString(R.string.select_items_to_delete));

        mEditMode = true;
        mEventIdsToDelete.clear();
    }

    /**
     * Unlike startEditMode it has no guard, so it always clears the selection.
     */
    public void endEditMode() {
        mEditMode = false;
        mEventIdsToDelete.clear();
    }

    public int getDeleteCount() {
        return mEventIdsToDelete.size();
    }

    private void handleHolderClick(HistoryDetailHolder holder) {
        if (!mEditMode) {
            return;
        }

        long eventId = holder.eventId;
        // Set.remove returns true only when the id was selected, so one call both tests and clears
        // it; otherwise the id is added and the row highlighted.
        if (mEventIdsToDelete.remove(eventId)) {
            handleHolderSelected(holder, false);
        }

        else {
            mEventIdsToDelete.add(eventId);
            handleHolderSelected(holder, true);
        }
    }

    private void handleHolderSelected(HistoryDetailHolder holder, boolean isSelected) {
        holder.itemView.findViewById(R.id.info_row)
                .setBackgroundColor(isSelected ? HistoryAdapter.COLOR_SELECTED
                        : Color.TRANSPARENT);
    }

    class HistoryDetailHolder extends RecyclerView.ViewHolder {
        TextView dateView;
        TextView timeView;
        TextView duration;
        TextView resultView;
        PlaybackControlsView recordingPlayBackControls;
        /**
         * Set on each bind, so the click handler always acts on the event currently shown in this
         * row.
         */
        long eventId;

        public HistoryDetailHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.date_header);
            timeView = (TextView) itemView.findViewById(R.id.time);
            duration = (TextView) itemView.findViewById(R.id.duration);
            resultView = (TextView) itemView.findViewById(R.id.call_result);
            recordingPlayBackControls = (PlaybackControlsView) itemView.findViewById(R.id.recording_playback_controls);

            // The listener is attached once per holder and reads eventId only when clicked, so it
            // follows rebinding.
            itemView.setOnClickListener(view -> handleHolderClick(HistoryDetailHolder.this));
        }
    }
}
