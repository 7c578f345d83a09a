package cz.dorvezo.softphone.message;

import android.text.TextUtils;

import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

/**
 * Texts shown for events: who the remote party is and a message line.
 */
public class MessageUtil {

    /**
     * The first remote user's display name, else the number in human-readable form, else the raw
     * transport uri.
     */
    public static String getEventAddress(Event event) {
        RemoteUser user = event.getRemoteUser(0);
        if (!TextUtils.isEmpty(user.getDisplayName())) {
            return user.getDisplayName();
        }
        String uri = user.getTransportUri();
        String humanReadable = uri == null ? null : new ResolvedPeerAddress(uri).getHumanReadable();
        return TextUtils.isEmpty(humanReadable) ? uri : humanReadable;
    }

    /**
     * "Sender: text" when the sender is shown, else just the text.
     */
    public static String getMessage(MessageEvent event, boolean showSender) {
        return showSender ? getEventAddress(event) + ": " + event.getContent() : event.getContent();
    }
}
