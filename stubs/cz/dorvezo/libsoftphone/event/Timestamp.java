// Stand-in for the maker's SIP/messaging engine: a point in time of an event (ms since the epoch).
package cz.dorvezo.libsoftphone.event;

import java.util.Date;

public class Timestamp {
    /** The last value handed to an event: event times strictly increase. */
    private static long sLast;

    public final long value;

    public Timestamp(long value) {
        this.value = value;
    }

    public Date toDate() {
        return new Date(value);
    }

    /** The current time, later than any event time handed out before. */
    static synchronized Timestamp next() {
        sLast = Math.max(sLast + 1, System.currentTimeMillis());
        return new Timestamp(sLast);
    }

    /** The current time, not earlier than any event time handed out so far; later events are later than it. */
    static synchronized Timestamp now() {
        sLast = Math.max(sLast, System.currentTimeMillis());
        return new Timestamp(sLast);
    }
}
