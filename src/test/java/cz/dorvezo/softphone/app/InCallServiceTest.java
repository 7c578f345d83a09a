/*
 * Drives the app's InCallService the way Telecom does, through its binder. On first use, call()
 * creates and binds the service and installs an adapter that records disconnect requests in
 * mDisconnected. It then adds or updates a ParcelableCall and returns the matching Call. handedOn
 * counts how often a Call appears in the library's list of handed-on calls. Depending on
 * gsmOverrideDialAction and call state, the tests check which calls reach that list and which are
 * disconnected with a toast.
 */
package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.ParcelableCall;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/** Telecom binds the service, gives it its adapter, then adds and updates calls through the binder. */
@RunWith(RobolectricTestRunner.class)
public class InCallServiceTest {
	/**
	 * Call IDs passed to the adapter's disconnectCall, in the order they arrive.
	 */
	private final List<String> mDisconnected = new ArrayList<>();
	private InCallService mService;
	private IInCallService mBinder;

	private Call call(String id, int state, boolean add) throws Exception {
		// Only the first call in a test builds and binds the service. Later calls reuse mService
		// and mBinder, so all calls of a test share one service.
		if (mBinder == null) {
			Intent intent = new Intent(android.telecom.InCallService.SERVICE_INTERFACE);
			mService = Robolectric.buildService(InCallService.class, intent).create().get();
			// Robolectric's shadow sets a Phone without the service's listener; Telecom's adapter makes the real one.
			ReflectionHelpers.setField(mService, "mPhone", null);
			mBinder = IInCallService.Stub.asInterface(mService.onBind(intent));
			// IInCallAdapter.Default does nothing for every other request. Only disconnects are
			// recorded.
			mBinder.setInCallAdapter(new IInCallAdapter.Default() {
				@Override
				public void disconnectCall(String callId) {
					mDisconnected.add(callId);
				}
			});
		}
		ParcelableCall parcel = new ParcelableCall.ParcelableCallBuilder().setId(id).setState(state)
				.setChildCallIds(Collections.emptyList()).setConferenceableCallIds(Collections.emptyList())
				.createParcelableCall();
		// addCall is for a call's first appearance. updateCall changes the state of an ID already
		// added.
		if (add) {
			mBinder.addCall(parcel);
		} else {
			mBinder.updateCall(parcel);
		}
		// The service handles binder calls on the main looper, so it is idled before getCalls is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		for (Call call : mService.getCalls()) {
			if (call.getDetails().getTelecomCallId().equals(id)) {
				return call;
			}
		}
		// An ID the service does not list fails the test.
		throw new AssertionError(id);
	}

	private static int handedOn(Call call) {
		// frequency, rather than contains, lets a call handed on twice count as 2, which the
		// handled-once test checks.
		return Collections.frequency(cz.dorvezo.libsoftphone.telecom.InCallService.getHandedOnCalls(), call);
	}

	@Test
	public void outgoingCallWhileVideoOverridesGsmIsDisconnectedWithToast() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Checks that the manifest declares the service for Telecom's interface and guards it with
		// BIND_INCALL_SERVICE.
		ServiceInfo declared = app.getPackageManager().resolveService(new Intent(android.telecom.InCallService.SERVICE_INTERFACE)
				.setPackage(app.getPackageName()), 0).serviceInfo;
		assertEquals(InCallService.class.getName(), declared.name);
		assertEquals(Manifest.permission.BIND_INCALL_SERVICE, declared.permission);
		// With "VIDEO_CALL" set, a dialing outgoing call is expected to be disconnected with a
		// toast and not handed on.
		SoftphoneGuiContext.instance().gsmOverrideDialAction.set("VIDEO_CALL");

		Call call = call("out", Call.STATE_DIALING, true);

		assertEquals(Collections.singletonList("out"), mDisconnected);
		assertEquals("Call cancelled: Video call is set to replace GSM calls", ShadowToast.getTextOfLatestToast());
		assertEquals(0, handedOn(call));
	}

	@Test
	public void otherCallsGoToTheBase() throws Exception {
		// Calls with no override, with "GSM_CALL" while connecting, and with "VOIP_CALL" once
		// active are each handed on exactly once.
		Call noOverride = call("plain", Call.STATE_DIALING, true);
		SoftphoneGuiContext.instance().gsmOverrideDialAction.set("GSM_CALL");
		Call gsm = call("gsm", Call.STATE_CONNECTING, true);
		SoftphoneGuiContext.instance().gsmOverrideDialAction.set("VOIP_CALL");
		Call active = call("active", Call.STATE_ACTIVE, true);

		assertEquals(1, handedOn(noOverride));
		assertEquals(1, handedOn(gsm));
		assertEquals(1, handedOn(active));
		assertTrue(mDisconnected.isEmpty());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void callNotYetActiveIsHandledOnceWhenItBecomesActive() throws Exception {
		SoftphoneGuiContext.instance().gsmOverrideDialAction.set("VOIP_CALL");
		// A ringing call, and a call still choosing its phone account, are not handed on yet.
		Call incoming = call("in", Call.STATE_RINGING, true);
		Call outgoing = call("out", Call.STATE_SELECT_PHONE_ACCOUNT, true);
		assertEquals(0, handedOn(incoming));

		// Going active, holding, then active again hands the call on only once.
		call("in", Call.STATE_ACTIVE, false);
		call("in", Call.STATE_HOLDING, false);
		call("in", Call.STATE_ACTIVE, false);
		assertEquals(1, handedOn(incoming));

		assertTrue(mDisconnected.isEmpty());
		// Under "VOIP_CALL", an outgoing call that reaches DIALING through an update is
		// disconnected rather than handed on.
		call("out", Call.STATE_DIALING, false);
		assertEquals(Collections.singletonList("out"), mDisconnected);
		assertEquals(0, handedOn(outgoing));
	}
}
