// Stand-in for the maker's SIP/messaging engine: a stream of events (the call history, or one conversation per peer).
package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.support.Listeners;

import java.util.HashMap;
import java.util.Map;

/**
 * A conversation's key is "msg:" + the peer's uri; that peer is its one party. Other streams (the
 * call history) have none.
 */
public class EventStream {
    public final String key;
    private Timestamp mLastSeen = new Timestamp(0);
    private final Map<String, Object> mAttributes = new HashMap<>();

    /** Engine side: use load(key). */
    public EventStream(String key) {
        this.key = key;
    }

    /** The stream of that key in the store, created when there is none. */
    public static EventStream load(String key) {
        return Instance.Events.stream(key);
    }

    public StreamParty getStreamParty(int index) {
        if (index >= getStreamPartyCount()) {
            throw new IndexOutOfBoundsException("party " + index);
        }
        return new RemoteUser(key.substring(4)).toStreamParty();
    }

    public int getStreamPartyCount() {
        return key.startsWith("msg:") ? 1 : 0;
    }

    /** Events newer than this are unread. */
    public Timestamp getLastSeenTimestamp() {
        return mLastSeen;
    }

    public void setLastSeenNow() {
        mLastSeen = Timestamp.now();
    }

    /** A stream setting ("notify", "vibrate", "notification" sound uri), or null when unset. */
    public Object getAttribute(String name) {
        return mAttributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        mAttributes.put(name, value);
    }

    /** Publishes the changes made to the stream. */
    public void save() {
        Listeners.eventsChanged(new long[0], key);
    }
}
