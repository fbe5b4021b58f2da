/*
 * Tests how HandoffInCallService passes telephony calls to the shared HandoffInCallServiceManager
 * singleton. Calls are built by reflection with their state written directly, and state changes
 * are fired through Call's own hidden method. The manager's handler runs on a paused looper, so
 * the messages the service sends stay queued and the tests read them back with hasMessages.
 * Because the manager outlives each test, tearDown puts its support flag, handler and pending
 * calls back.
 */
package com.huawei.pcassistant.adapter.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.InCallAdapter;
import android.telecom.InCallService;
import android.telecom.Phone;

import handoff.incall.HandoffInCallServiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class HandoffInCallServiceTest {
    @After
    public void tearDown() {
        HandoffInCallServiceManager manager = HandoffInCallServiceManager.getInstance();
        // Leaves the manager unsupported and without a handler, which is the state the
        // refused-bind test relies on.
        manager.inCallSupported = false;
        manager.handler = null;
        manager.pendingCalls.clear();
    }

    private static Call newCall(int state) {
        // Uses Call's hidden constructor with no phone and no adapter, with "tc-1" as the call's
        // telecom id.
        Call call = ReflectionHelpers.callConstructor(Call.class,
                ClassParameter.from(Phone.class, null),
                ClassParameter.from(String.class, "tc-1"),
                ClassParameter.from(InCallAdapter.class, null),
                ClassParameter.from(String.class, "com.android.dialer"),
                ClassParameter.from(int.class, 35));
        // Writes the state field directly, so the call starts in the given state without any
        // state-change callback.
        ReflectionHelpers.setField(call, "mState", state);
        return call;
    }

    private static HandoffInCallService create() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(InCallService.SERVICE_INTERFACE).setClass(app, HandoffInCallService.class);
        // Only create() runs; binding and call events are driven by each test.
        return Robolectric.buildService(HandoffInCallService.class, intent).create().get();
    }

    @Test
    public void callStateIsHandedOnDuringCollaboration() {
        HandoffInCallServiceManager manager = HandoffInCallServiceManager.getInstance();
        manager.inCallSupported = true;
        HandlerThread thread = new HandlerThread("incall-test");
        thread.start();
        // Pausing keeps sent messages in the queue instead of running them, so hasMessages can
        // still see them afterwards.
        shadowOf(thread.getLooper()).pause();
        manager.handler = manager.new InCallHandler(thread.getLooper());

        HandoffInCallService service = create();
        // With in-call support on, binding with the in-call action yields a binder.
        assertNotNull(service.onBind(new Intent(InCallService.SERVICE_INTERFACE)));

        Call call = newCall(Call.STATE_RINGING);
        service.onCallAdded(call);
        assertEquals(1, manager.pendingCalls.size());
        // The first call added is tracked as HandoffCall_0, which differs from its telecom id
        // "tc-1".
        assertEquals("HandoffCall_0", manager.pendingCalls.get(0).callId);
        // Message 51 is queued when a ringing call is added.
        assertTrue(manager.handler.hasMessages(51));

        ReflectionHelpers.callInstanceMethod(call, "fireStateChanged", ClassParameter.from(int.class, Call.STATE_ACTIVE));
        // Idling the main looper delivers whatever the state change posted there before the checks
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Call.STATE_ACTIVE, manager.pendingCalls.get(0).callState);
        // An active state updates the pending call and queues message 52.
        assertTrue(manager.handler.hasMessages(52));

        ReflectionHelpers.callInstanceMethod(call, "fireStateChanged",
                ClassParameter.from(int.class, Call.STATE_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // A disconnect queues message 53 and removes the call from the pending list.
        assertTrue(manager.handler.hasMessages(53));
        assertTrue(manager.pendingCalls.isEmpty());
        // Quits the extra thread so it does not outlive the test.
        thread.quit();
    }

    @Test
    public void bindOutsideCollaborationIsRefusedAndDisablesTheService() {
        HandoffInCallService service = create();
        // Here inCallSupported keeps its reset value false, so both a foreign action and the
        // in-call action get no binder.
        assertNull(service.onBind(new Intent("some.other.ACTION")));
        assertNull(service.onBind(new Intent(InCallService.SERVICE_INTERFACE)));
        Application app = RuntimeEnvironment.getApplication();
        // A refused bind also switches the service component to disabled in the package manager.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, HandoffInCallService.class)));
    }

    @Test
    public void callActiveBeforeCollaborationIsOnlySentWhenRelayIsSupported() {
        HandoffInCallServiceManager manager = HandoffInCallServiceManager.getInstance();
        manager.inCallSupported = true;
        // With relay unsupported, a call that is already active when it is added must be ignored.
        manager.relaySupported = false;
        HandlerThread thread = new HandlerThread("incall-test2");
        thread.start();
        shadowOf(thread.getLooper()).pause();
        manager.handler = manager.new InCallHandler(thread.getLooper());
        HandoffInCallService service = create();
        service.onCallAdded(newCall(Call.STATE_ACTIVE));
        // Neither the added-call message 51 nor a pending entry appears.
        assertFalse(manager.handler.hasMessages(51));
        assertTrue(manager.pendingCalls.isEmpty());
        thread.quit();
    }
}
