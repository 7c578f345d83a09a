// Stand-in for the maker's SIP/messaging engine: the engine's telecom in-call service; it keeps the calls Android hands on to it.
package cz.dorvezo.libsoftphone.telecom;

import android.telecom.Call;

import java.util.ArrayList;
import java.util.List;

public class InCallService extends android.telecom.InCallService {
    private static final List<Call> sCalls = new ArrayList<>();

    /**
     * Active means a call the user is actually making or in: STATE_ACTIVE, or an outgoing call
     * being set up (STATE_DIALING, STATE_CONNECTING). Ringing, held and ended calls are not.
     */
    protected static boolean isCallStateActive(int state) {
        return state == Call.STATE_ACTIVE || state == Call.STATE_DIALING || state == Call.STATE_CONNECTING;
    }

    /** The calls handed on to the engine that Android has not removed yet. */
    public static List<Call> getHandedOnCalls() {
        return new ArrayList<>(sCalls);
    }

    @Override
    public void onCallAdded(Call call) {
        super.onCallAdded(call);
        sCalls.add(call);
    }

    @Override
    public void onCallRemoved(Call call) {
        super.onCallRemoved(call);
        sCalls.remove(call);
    }
}
