// Stand-in for the maker's SIP/messaging engine: the dial action bound to a gesture (tap, double tap, long press).
package cz.dorvezo.libsoftphone.data;

public class DialActionSet {
    private final DialAction[] mActions;

    private DialActionSet(DialAction... actions) {
        mActions = actions;
    }

    public static DialActionSet dialActionSetForSingleTap() {
        return new DialActionSet(DialAction.VOIP_CALL);
    }

    public static DialActionSet dialActionSetForDoubleTap() {
        return new DialActionSet(DialAction.VIDEO_CALL);
    }

    public static DialActionSet dialActionSetForLongPress() {
        return new DialActionSet(DialAction.GSM_CALL);
    }

    /** The first action of the set. */
    public DialAction getAction() {
        return mActions[0];
    }
}
