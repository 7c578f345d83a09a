// Stand-in for the maker's SIP/messaging engine: the simulated remote side - what the SIP server and peers would do to the engine.
package cz.dorvezo.libsoftphone;

import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.support.Listeners;

import java.io.File;

public class Network {

    /** A peer calls that account: a ringing incoming call. */
    public static CallEvent incomingCall(String accountId, String fromUri, boolean video) {
        CallEvent event = new CallEvent(StreamQuery.legacyCallHistoryStreamKey(), 1, new RemoteUser(fromUri),
                Instance.Registration.getAccount(accountId));
        return Instance.Calls.begin(event, video, Call.State.IncomingRinging);
    }

    /** The called peer answers an outgoing call. */
    public static void remoteAnswers(CallEvent event) {
        if (Instance.Calls.getState(event) == Call.State.Trying) {
            Instance.Calls.setState(event, Call.State.Established);
        }
    }

    /** The peer ends a live call: a still ringing incoming call is missed. */
    public static void remoteEnds(CallEvent event) {
        Call.State state = Instance.Calls.getState(event);
        if (state != null && !state.isTerminal()) {
            Instance.Calls.setState(event, state == Call.State.IncomingRinging ? Call.State.IncomingMissed : Call.State.Terminated);
        }
    }

    /** A peer sends a text to that account: stored in the peer's conversation ("msg:" + uri), then received. */
    public static MessageEvent incomingMessage(String accountId, String fromUri, String text) {
        MessageEvent event = new MessageEvent("msg:" + fromUri, 1, new RemoteUser(fromUri),
                Instance.Registration.getAccount(accountId), text);
        Instance.Events.add(event);
        Listeners.fire(Listeners.OnMessageReceived.class, l -> l.onMessageReceived(event));
        return event;
    }

    /** The voicemail box of that account reports its counts; null = nothing to report. */
    public static void voicemail(String accountId, Voicemail.Record record) {
        AccountXml account = Instance.Registration.getAccount(accountId);
        Listeners.fire(Listeners.OnVoicemail.class, l -> l.onVoicemail(account, record));
    }

    /** A push message with a text for the user. */
    public static void pushText(String text) {
        Listeners.fire(Listeners.OnPushText.class, l -> l.onPushText(text));
    }

    /** A GSM call starts: established calls not yet on hold are put on hold. */
    public static void gsmCallStarted() {
        boolean held = false;
        for (Instance.Calls.Live call : Instance.Calls.sCalls.values()) {
            if (call.state == Call.State.Established && !call.held) {
                call.held = true;
                held = true;
            }
        }
        if (held) {
            Listeners.fire(Listeners.OnCallsPutOnHold.class, Listeners.OnCallsPutOnHold::onCallsPutOnHold);
        }
    }

    /** The call was recorded into that file: its history event carries it. */
    public static void recording(CallEvent event, File file) {
        event.setRecording(file);
        Listeners.eventsChanged(new long[]{event.getEventId()}, event.getStreamKey());
    }
}
