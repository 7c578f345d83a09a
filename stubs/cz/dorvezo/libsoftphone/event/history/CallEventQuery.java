// Stand-in for the maker's SIP/messaging engine: a query for call events in the store.
package cz.dorvezo.libsoftphone.event.history;

public class CallEventQuery {
    /** Only events of this stream; null = all streams. */
    public String streamKey;
    /** Case-insensitive part of the peer's number/uri or display name; null or "" = all. */
    public String remoteUserPattern;
    /** Only events whose result has one of these bits (CallEvent.Result); 0 = all. */
    public int resultMask;
    /** true: only recorded calls, false: only calls without a recording, null: all. */
    public Boolean withRecording;
}
