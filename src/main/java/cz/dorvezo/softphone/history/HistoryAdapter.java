/*
 * Fills each history list row from a HistoryGroup of call events, and reuses inflated rows through
 * a RowHolder stored as the view's tag. getView takes the kind of call and the time from the
 * group's first event and the name and number from the group's stream party, and it scans every
 * event for a recording. On each bind the peer name is looked up again in the engine's contacts.
 * The constructor adds the adapter to Application.onFlushCache, and the selection highlight
 * follows the edit mode state inherited from EditModeAdapter.
 */
package cz.dorvezo.softphone.history;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.app.EditModeFragment;

import java.util.ArrayList;

/**
 * One row per HistoryGroup: the peer, the kind of call, how many calls and when the newest was.
 */
public class HistoryAdapter extends EditModeFragment.EditModeAdapter {
    /**
     * Missed rows show both the type and the name in this colour instead of the layout's own
     * colours.
     */
    private static final int COLOR_MISSED = 0xFFD32F2F;
    /**
     * The background of a row that is selected while edit mode is on.
     */
    static final int COLOR_SELECTED = 0xFFCCCCCC;

    private Activity mActivity;
    private LayoutInflater mInflater;
    /**
     * Each group must hold at least one event, because getItemId and getView read its element 0.
     */
    private ArrayList<HistoryGroup> mGroups;

    public HistoryAdapter(Activity activity, LayoutInflater inflater, ArrayList<HistoryGroup> groups) {
        mActivity = activity;
        mInflater = inflater;
        mGroups = groups;
        Application.onFlushCache.add(this);
    }

    @Override
    public int getCount() {
        return mGroups.size();
    }

    @Override
    public HistoryGroup getItem(int position) {
        return mGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the event id of the group's first event, so it stays the same across
        // redraws as long as that event stays first.
        return mGroups.get(position).get(0).getEventId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        // Recycled rows already carry their RowHolder in the tag, so findViewById runs only once
        // for each inflated row.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.history_row, parent, false);
            holder = new RowHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (RowHolder) convertView.getTag();
        }

        HistoryGroup group = getItem(position);
        // Events are fetched newest first, so the first one is the newest call of the group.
        CallEvent newest = group.get(0);
        StreamParty party = group.getStreamParty();
        String number = party.currentTransportUri;

        holder.name.setText(getPeerName(party));
        // An empty transport uri shows as an empty number and is not parsed.
        holder.number.setText(TextUtils.isEmpty(number) ? "" : new ResolvedPeerAddress(number).getHumanReadable());

        // The result is a bit set, and missed is checked before direction. For example, an
        // incoming call whose result has the MISSED bit shows hist_row_missed in COLOR_MISSED.
        boolean missed = (newest.getResult() & CallEvent.Result.MISSED) != 0;
        int type;
        if (missed) {
            type = R.string.hist_row_missed;
        }
        else if (newest.getDirection() == 1) {
            type = R.string.hist_row_incoming;
        }
        else {
            type = R.string.hist_row_outgoing;
        }
        holder.type.setText(type);
        // Both colours are set on every bind, because a recycled row may still carry the missed
        // colour from the group it showed before.
        holder.type.setTextColor(missed ? COLOR_MISSED : holder.defaultTypeColor);
        holder.name.setTextColor(missed ? COLOR_MISSED : holder.defaultNameColor);

        // A group with a single call hides the count, while a group of 3 calls fills
        // hist_row_count with 3.
        if (group.size() > 1) {
            holder.count.setText(mActivity.getString(R.string.hist_row_count, group.size()));
            holder.count.setVisibility(View.VISIBLE);
        }
        else {
            holder.count.setVisibility(View.GONE);
        }

        holder.time.setText(formatTime(newest.getTimestamp().value));

        boolean recorded = false;
        // One recorded event anywhere in the group is enough to show the recording icon.
        for (CallEvent event : group) {
            if (event.hasRecording()) {
                recorded = true;
                break;
            }
        }
        holder.recording.setVisibility(recorded ? View.VISIBLE : View.GONE);

        // The background is set on every bind, so a recycled row never keeps the highlight of a
        // previous position.
        convertView.setBackgroundColor(isEditMode() && isSelected(position) ? COLOR_SELECTED : Color.TRANSPARENT);
        return convertView;
    }

    /**
     * The saved contact's current name first, so renamed contacts show on the next redraw, then
     * the name the call carried, then the number.
     */
    private String getPeerName(StreamParty party) {
        if (party.contactId != null) {
            Json.Dict contact = Instance.Contacts.get(party.contactId);
            if (contact != null && !TextUtils.isEmpty(contact.getString("displayName"))) {
                return contact.getString("displayName");
            }
        }
        if (!TextUtils.isEmpty(party.displayName)) {
            return party.displayName;
        }
        return party.currentTransportUri;
    }

    /**
     * Today's calls show the time, older ones the date.
     */
    private String formatTime(long time) {
        int flags = DateUtils.isToday(time) ? DateUtils.FORMAT_SHOW_TIME
                : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        return DateUtils.formatDateTime(mActivity, time, flags);
    }

    private static class RowHolder {
        final TextView name;
        final TextView number;
        final TextView type;
        final TextView count;
        final TextView time;
        final View recording;
        final int defaultNameColor;
        final int defaultTypeColor;

        RowHolder(View row) {
            name = (TextView) row.findViewById(R.id.hist_row_name);
            number = (TextView) row.findViewById(R.id.hist_row_number);
            type = (TextView) row.findViewById(R.id.hist_row_type);
            count = (TextView) row.findViewById(R.id.hist_row_count);
            time = (TextView) row.findViewById(R.id.hist_row_time);
            recording = row.findViewById(R.id.hist_row_recording);
            // These are the layout's colours, read before any bind changes them, so rows that are
            // not missed can be restored to them.
            defaultNameColor = name.getCurrentTextColor();
            defaultTypeColor = type.getCurrentTextColor();
        }
    }
}
