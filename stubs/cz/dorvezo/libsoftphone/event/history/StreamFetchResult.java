// Stand-in for the maker's SIP/messaging engine: the streams a stream query found, most recently active first.
package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.libsoftphone.event.EventStream;

public class StreamFetchResult {
    public final EventStream[] streams;

    public StreamFetchResult(EventStream[] streams) {
        this.streams = streams;
    }
}
