/*
 * Builds one call screen from the engine. On creation it picks the call: by the event-id extra
 * when present, otherwise the engine's current call. It finishes at once when there is no call or
 * its state is terminal. Otherwise it sets the peer address, wires the answer and hang-up buttons,
 * registers as a call-state listener and shows the current state. After that, events for other
 * calls are ignored, a terminal state closes the screen, and any other state is shown. The
 * listener is removed in onDestroy.
 */
package cz.dorvezo.softphone.call;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.message.MessageUtil;

/**
 * Shows one live call, the one of the "eventId" extra or else the current one, with its state,
 * answer while it rings and hang up. Closes when the call ends or when there is no such call.
 */
public class CallActivity extends SoftphoneActivity implements Listeners.OnCallStateChanged {
    public static final String EXTRA_EVENT_ID = "eventId";

    /**
     * Fixed for the life of the screen; incoming events are matched against its event id.
     */
    private CallEvent mCall;
    private TextView mStateView;
    private Button mAnswerButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started as the full-screen intent of an incoming call, it shows over the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // The 0 default is never read, because the extra is checked first; without the extra, the
        // engine's current call is taken.
        mCall = getIntent().hasExtra(EXTRA_EVENT_ID) ?
                Instance.Calls.get(getIntent().getLongExtra(EXTRA_EVENT_ID, 0)) :
                Instance.Calls.current();
        // A call that ended before the screen opened leaves nothing to show, so the screen closes
        // before any view is set.
        if (mCall == null || Instance.Calls.getState(mCall).isTerminal()) {
            finish();
            return;
        }

        setContentView(R.layout.call_activity);
        ((TextView) findViewById(R.id.call_peer)).setText(MessageUtil.getEventAddress(mCall));
        mStateView = (TextView) findViewById(R.id.call_state);
        mAnswerButton = (Button) findViewById(R.id.call_answer);
        // Answers as a voice call only; showState keeps this button visible only while the call
        // rings.
        mAnswerButton.setOnClickListener(v -> Instance.Calls.answer(mCall, false));
        findViewById(R.id.call_hangup).setOnClickListener(v -> {
            // While an incoming call still rings, the same button declines it instead of hanging
            // up.
            if (Instance.Calls.getState(mCall) == Call.State.IncomingRinging) {
                Instance.Calls.decline(mCall);
            } else {
                Instance.Calls.hangup(mCall);
            }
        });

        // Registered only after the views exist, because onCallStateChanged ends in showState,
        // which writes to them.
        Listeners.register(this);
        showState(Instance.Calls.getState(mCall));
    }

    @Override
    protected void onDestroy() {
        Listeners.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State state) {
        // Events for any other call, such as a second incoming one, are skipped.
        if (event.getEventId() != mCall.getEventId()) {
            return;
        }
        // A terminal state closes the screen rather than showing the ended text.
        if (state.isTerminal()) {
            finish();
        } else {
            showState(state);
        }
    }

    private void showState(Call.State state) {
        int text;
        switch (state) {
            case Trying:
                text = R.string.screens_call_state_trying;
                break;
            case Ringing:
                text = R.string.screens_call_state_ringing;
                break;
            case IncomingRinging:
                text = R.string.screens_call_state_incoming;
                break;
            case Established:
                text = R.string.screens_call_state_established;
                break;
            // Any state not listed above shows the ended text.
            default:
                text = R.string.screens_call_state_ended;
                break;
        }
        mStateView.setText(text);
        // Example: once an incoming call turns Established, the answer button disappears.
        mAnswerButton.setVisibility(state == Call.State.IncomingRinging ? View.VISIBLE : View.GONE);
    }
}
