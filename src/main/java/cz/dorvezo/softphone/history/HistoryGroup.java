package cz.dorvezo.softphone.history;

import android.os.Parcel;
import android.os.Parcelable;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.StreamParty;

import java.util.ArrayList;

/**
 * Consecutive call events with the same peer, direction and day, newest first. It is parcelled as
 * the event ids and read back from the event store, so events removed meanwhile are left out.
 */
public class HistoryGroup extends ArrayList<CallEvent> implements Parcelable {

    /**
     * The peer of the group, taken from the first event.
     */
    public StreamParty getStreamParty() {
        return get(0).getRemoteUser().toStreamParty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        long[] ids = new long[size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = get(i).getEventId();
        }
        dest.writeLongArray(ids);
    }

    public static final Creator<HistoryGroup> CREATOR = new Creator<HistoryGroup>() {
        @Override
        public HistoryGroup createFromParcel(Parcel source) {
            HistoryGroup group = new HistoryGroup();
            long[] ids = source.createLongArray();
            for (long id : ids) {
                Event event = Instance.Events.get(id);
                if (event instanceof CallEvent) {
                    group.add((CallEvent) event);
                }
            }
            return group;
        }

        @Override
        public HistoryGroup[] newArray(int size) {
            return new HistoryGroup[size];
        }
    };
}
