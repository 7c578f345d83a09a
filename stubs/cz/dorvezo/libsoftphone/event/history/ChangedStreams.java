// Stand-in for the maker's SIP/messaging engine: which streams a store change touched.
package cz.dorvezo.libsoftphone.event.history;

public class ChangedStreams {
    public final String[] streamKeys;

    public ChangedStreams(String[] streamKeys) {
        this.streamKeys = streamKeys;
    }
}
