package cz.dorvezo.softphone.content.receiver;

import android.support.annotation.Nullable;

import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/**
 * Decides which dial action replaces the phone's own (GSM) outgoing calls.
 */
public class OutgoingCallReceiver {

    /**
     * @return the dial action named by the gsmOverrideDialAction setting, or null when unset
     */
    @Nullable
    public static DialAction getApplicableDialAction() {
        String name = SoftphoneGuiContext.instance().gsmOverrideDialAction.get();
        if (name == null)
            return null;
        return DialAction.valueOf(name);
    }
}
