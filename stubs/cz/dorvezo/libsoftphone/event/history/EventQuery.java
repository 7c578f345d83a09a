// Stand-in for the maker's SIP/messaging engine: a query for events of any kind in the store.
package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.libsoftphone.event.Event;

public class EventQuery {
    /** Only events of this stream; null = all streams. */
    public String streamKey;
    /** 1 incoming, 2 outgoing, 3 or 0 both. */
    public int directionMask;
    /** Only events of this class; null = all. */
    public Class<? extends Event> eventType;
}
