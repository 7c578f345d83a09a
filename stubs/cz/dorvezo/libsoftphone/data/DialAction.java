// Stand-in for the maker's SIP/messaging engine: the ways a number can be dialled.
package cz.dorvezo.libsoftphone.data;

public enum DialAction {
    VOIP_CALL("VoIP call"),
    VIDEO_CALL("Video call"),
    GSM_CALL("GSM call");

    private final String mText;

    DialAction(String text) {
        mText = text;
    }

    @Override
    public String toString() {
        return mText;
    }
}
