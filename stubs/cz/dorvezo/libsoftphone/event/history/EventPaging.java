// Stand-in for the maker's SIP/messaging engine: which slice of a newest-first result to return.
package cz.dorvezo.libsoftphone.event.history;

public class EventPaging {
    /** Number of events skipped. */
    public int offset;
    /** At most this many events; 0 = all. */
    public int limit;
}
