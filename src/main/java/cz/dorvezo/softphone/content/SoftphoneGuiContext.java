package cz.dorvezo.softphone.content;

import android.content.Context;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.softphone.quickdial.QuickDialStorage;
import cz.dorvezo.softphone.wizard.EulaFragmentBase;

/**
 * The app's persistent settings and the objects shared by its screens.
 */
public class SoftphoneGuiContext extends GuiContext {

    /** Incoming calls ring with a full-screen activity on the incoming call channel. */
    public final Bool incomingCallAsNotification = new Bool("incomingCallAsNotification", false);
    /** Missed calls not yet seen in the call history. */
    public final Int missedCount = new Int("missedCount", 0);
    public final Bool showAccountTitleInHistory = new Bool("showAccountTitleInHistory", false);
    public final Bool recordingDisabled = new Bool("recordingDisabled", false);
    /** Set when the first-run wizard has finished. */
    public final Bool wizardDone = new Bool("wizardDone", false);
    /** The wizard offers to make the app the default dialer. */
    public final Bool askToBecomeDefaultDialer = new Bool("askToBecomeDefaultDialer", false);
    public final Bool addressBookEnabled = new Bool("addressBookEnabled", true);
    /** Name of the DialAction that replaces GSM calls, or null for none. */
    public final Str gsmOverrideDialAction = new Str("gsmOverrideDialAction", null);

    private final QuickDialStorage mQuickDialStorage = new QuickDialStorage();

    public SoftphoneGuiContext(Context context) {
        super(context);
    }

    public static SoftphoneGuiContext instance() {
        return (SoftphoneGuiContext) GuiContext.instance();
    }

    public QuickDialStorage getQuickDialStorage() {
        return mQuickDialStorage;
    }

    public EulaFragmentBase createEulaFragment() {
        return new EulaFragmentBase();
    }
}
