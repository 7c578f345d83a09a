// Stand-in for the maker's SIP/messaging engine: which events a store change touched.
package cz.dorvezo.libsoftphone.event.history;

public class ChangedEvents {
    public final long[] eventIds;

    public ChangedEvents(long[] eventIds) {
        this.eventIds = eventIds;
    }
}
