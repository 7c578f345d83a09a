// Stand-in for the maker's SIP/messaging engine: the events an event query found, newest first.
package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.libsoftphone.event.Event;

public class EventFetchResult {
    public final Event[] events;

    public EventFetchResult(Event[] events) {
        this.events = events;
    }
}
