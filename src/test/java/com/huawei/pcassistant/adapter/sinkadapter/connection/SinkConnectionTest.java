package com.huawei.pcassistant.adapter.sinkadapter.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import handoff7.ScreenStatusManager;
import statemachine.IState;
import util.PowerKitUtil;

@RunWith(RobolectricTestRunner.class)
public class SinkConnectionTest {
    @Test
    public void sinkConnectionHandlerCreatesAndStartsWhatTheManagerOwns() {
        Application app = RuntimeEnvironment.getApplication();
        new SinkConnectionHandler(app);
        HandoffSinkConnManager manager = HandoffSinkConnManager.getInstance();
        assertNotNull(manager.connHandler);
        assertTrue(manager.connHandler.getLooper().getThread().isAlive());
        assertNotNull(manager.p2pConnManager);
        assertSame(manager.connHandler, manager.bleAdvertisorControl.handler);
        assertTrue(ConflictManageStateMachine.InstanceHolder.instance.listeners.stream()
                .anyMatch(l -> l instanceof ConnectionActions));
    }

    private static String state(ConflictManageStateMachine machine) {
        shadowOf(machine.smHandler.getLooper()).idle();
        return machine.getCurrentState().map(IState::getName).orElse("none");
    }

    @Test
    public void disconnectRequestWaitsUntilPreemptionIsEnabledOrTimesOut() {
        List<String> events = new ArrayList<>();
        ConflictManageStateMachine.StateListener listener = new ConflictManageStateMachine.StateListener() {
            @Override
            public void onPreemptionTimeout() {
                events.add("timeout");
            }

            @Override
            public void onPreemptionAllowed() {
                events.add("allowed");
            }
        };
        ConflictManageStateMachine machine = new ConflictManageStateMachine();
        machine.addListener(listener);
        machine.addListener(listener);
        assertEquals("DisconnectedState", state(machine));

        machine.sendMessage(0);
        machine.sendMessage(2);
        assertEquals("WaitEnablePreemptionState", state(machine));
        machine.sendMessage(1);
        assertEquals("DisconnectedState", state(machine));
        assertEquals(List.of("allowed"), events);

        machine.sendMessage(0);
        machine.sendMessage(2);
        state(machine);
        shadowOf(machine.smHandler.getLooper()).idleFor(Duration.ofMillis(4001));
        assertEquals("DisconnectedState", state(machine));
        assertEquals(List.of("allowed", "timeout"), events);

        machine.sendMessage(1);
        machine.sendMessage(2);
        assertEquals("DisconnectedState", state(machine));
        assertEquals(List.of("allowed", "timeout", "allowed"), events);
    }

    /** The next alarm goes off; its listener runs on the main looper. */
    private static void fireNext(ShadowAlarmManager alarms) {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void powerListenerMovesToTheConnectionMadeAfterThePowerServiceDrops() {
        // The PowerKitUtil singleton outlives a test's Application: start and end with none.
        PowerKitUtil.instance = null;
        PowerKitUtil power = PowerKitUtil.getInstance();
        ShadowAlarmManager alarms = shadowOf(power.alarmManager);
        HandoffSinkConnManager.getInstance().refreshPowerKit();
        fireNext(alarms);
        assertTrue(power.powerKit.listeners.contains(power.powerEventListener));

        power.new ServiceListener().onServiceDisconnected();
        fireNext(alarms);
        fireNext(alarms);
        assertTrue(power.powerKit.listeners.contains(power.powerEventListener));
        power.stopPowerKit();
        PowerKitUtil.instance = null;
    }

    private static HwIconnectBleAdvertisorControl initedAdvertisorControl() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(true);
        HwIconnectBleAdvertisorControl control = new HwIconnectBleAdvertisorControl();
        control.handler = new Handler(Looper.getMainLooper());
        assertTrue(control.init(app));
        return control;
    }

    @Test
    public void startingAgainWithARegisteredCallbackReportsAlreadyStartedAndKeepsIt() throws Exception {
        HwIconnectBleAdvertisorControl control = initedAdvertisorControl();
        List<Integer> failures = new ArrayList<>();
        AdvertiseCallback callback = new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                failures.add(errorCode);
            }
        };
        Optional<AdvertiseData> data = Optional.of(new AdvertiseData.Builder().build());
        AdvertiseSettings settings = control.createAdvertiseSettings(0);
        control.startLegacyAdvertising(data, data, settings, callback);
        assertTrue(control.getLegacyAdvertisers().get().containsKey(callback));

        control.startLegacyAdvertising(data, data, settings, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(3), failures);
        assertTrue(control.getLegacyAdvertisers().get().containsKey(callback));
        ScreenStatusManager.getInstance().removeListener(control.stateListener);
    }

    @Test
    public void screenEventsDoNotRestartAdvertisingThatWasStopped() {
        HwIconnectBleAdvertisorControl control = initedAdvertisorControl();
        control.stopAdvertising(false);
        control.stateListener.onScreenOff();
        control.stateListener.onScreenOn();
        control.stateListener.onUserPresent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HwIconnectBleAdvertisorControl.BleState.STOP_STATE, control.bleState);
        ScreenStatusManager.getInstance().removeListener(control.stateListener);
    }
}
