// Stand-in for the maker's SIP/messaging engine: one entry (call or message) of an event stream.
package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.libsoftphone.account.AccountXml;

import java.util.HashMap;
import java.util.Map;

public class Event {
    private static long sLastId;

    /** Values the network side attaches and nothing stores (e.g. "readElsewhere"). */
    public final Map<String, Object> transients = new HashMap<>();

    private final long mId;
    private final Timestamp mTimestamp;
    private final String mStreamKey;
    private final int mDirection;
    private final RemoteUser mRemoteUser;
    private final String mAccountId;
    private final String mAccountName;

    /** Engine side: a new event with a new id and time; the account may be null. */
    protected Event(String streamKey, int direction, RemoteUser remoteUser, AccountXml account) {
        synchronized (Event.class) {
            mId = ++sLastId;
        }
        mTimestamp = Timestamp.next();
        mStreamKey = streamKey;
        mDirection = direction;
        mRemoteUser = remoteUser;
        mAccountId = account == null ? null : account.getId();
        mAccountName = account == null ? null : account.getString("title");
    }

    public long getEventId() {
        return mId;
    }

    public Timestamp getTimestamp() {
        return mTimestamp;
    }

    /** 1 incoming, 2 outgoing. */
    public int getDirection() {
        return mDirection;
    }

    public RemoteUser getRemoteUser(int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException("remote user " + index);
        }
        return mRemoteUser;
    }

    public int getRemoteUserCount() {
        return 1;
    }

    /** The title of the account the event went through. */
    public String getAccountName() {
        return mAccountName;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public String getStreamKey() {
        return mStreamKey;
    }

    public EventStream getStream() {
        return EventStream.load(mStreamKey);
    }
}
