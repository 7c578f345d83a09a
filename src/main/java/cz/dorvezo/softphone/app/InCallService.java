/*
 * Telecom in-call service that hands calls to the library's handling once they are active, and
 * cancels an outgoing phone call when another dial action overrides GSM calls. A call that is not
 * yet active gets a shared callback, which waits for an active state, processes the call once and
 * unregisters.
 */
package cz.dorvezo.softphone.app;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.telecom.Call;
import android.widget.Toast;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;

@RequiresApi (Build.VERSION_CODES.M)
public class InCallService extends cz.dorvezo.libsoftphone.telecom.InCallService {

	@Override
	public void onCreate() {
		// Only makes sure the Application is started; the superclass onCreate is not called.
		Application.start();
	}

	@Override
	public void onCallAdded(Call pCall) {
		// isCallStateActive comes from the superclass and decides whether the call can be handled
		// now or must wait.
		if (isCallStateActive(pCall.getState())) {
			processActiveCall(pCall);
		} else {
			pCall.registerCallback(mCallCallback);
		}
	}

	private void processActiveCall(Call pCall) {
		// A null dial action or GSM_CALL lets the call go through.
		DialAction dialAction = OutgoingCallReceiver.getApplicableDialAction();

		// Only calls in the connecting or dialing state count as outgoing and can be cancelled
		// here.
		if (isOutgoing(pCall) && dialAction != null && !DialAction.GSM_CALL.equals(dialAction)) {
			// Outgoing telecom call while another dial action overrides GSM calls. Cancel the call in that case.
			pCall.disconnect();

			Toast.makeText(this, getString(R.string.overriding_gsm_call, dialAction), Toast.LENGTH_LONG).show();
			return;
		}

		// The superclass sees only calls that were not cancelled.
		super.onCallAdded(pCall);
	}


	private boolean isOutgoing(Call pCall) {
		final int state = pCall.getState();
		return state == Call.STATE_CONNECTING || state == Call.STATE_DIALING;
	}


	// One callback instance serves every waiting call; it unregisters itself from a call when that
	// call becomes active or is destroyed.
	private Call.Callback mCallCallback = new Call.Callback() {
		@Override
		public void onStateChanged(Call pCall, int pState) {
			super.onStateChanged(pCall, pState);

			if (isCallStateActive(pState)) {
				processActiveCall(pCall);

				// Unregistering after processing ensures each call is handled only once.
				pCall.unregisterCallback(this);
			}

		}

		@Override
		public void onCallDestroyed(Call pCall) {
			pCall.unregisterCallback(this);

			super.onCallDestroyed(pCall);
		}
	};
}
