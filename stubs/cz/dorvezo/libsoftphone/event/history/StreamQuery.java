// Stand-in for the maker's SIP/messaging engine: a query for event streams in the store.
package cz.dorvezo.libsoftphone.event.history;

public class StreamQuery {
    /** Streams with these keys are left out; null = none left out. */
    public String[] withoutStreamKeys;

    /** The key of the stream every call is written into. */
    public static String legacyCallHistoryStreamKey() {
        return "history";
    }
}
