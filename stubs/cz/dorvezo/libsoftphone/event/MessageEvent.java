// Stand-in for the maker's SIP/messaging engine: a text message in a conversation stream.
package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.libsoftphone.account.AccountXml;

public class MessageEvent extends Event {
    private final String mContent;

    /** Engine side. */
    public MessageEvent(String streamKey, int direction, RemoteUser remoteUser, AccountXml account, String content) {
        super(streamKey, direction, remoteUser, account);
        mContent = content;
    }

    public String getContent() {
        return mContent;
    }
}
