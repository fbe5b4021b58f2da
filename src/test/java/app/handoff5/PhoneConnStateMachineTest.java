package app.handoff5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.huawei.pcassistant.collaboration.notify.dialog.ConnectAlertDialog;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import statemachine.CurrentState;

@RunWith(RobolectricTestRunner.class)
public class PhoneConnStateMachineTest {
    private Application app;
    private PhoneConnStateMachine machine;
    private Looper looper;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PhoneConnStateMachine.instance = null;
        // process-wide singletons outlive each test's framework state; start them afresh
        util.WifiP2pHandoffManager.instance = null;
        machine = PhoneConnStateMachine.getInstance();
        looper = machine.smHandler.getLooper();
        shadowOf(looper).idle();
    }

    /**
     * A PC detected by USB, handed in as handleDeviceIntent does after parsing the detect intent (the intent's
     * BT_MAC cannot be decrypted off the phone: its key material is a hidden resource). The next message the
     * machine takes (7, the user unlocking) runs the transition.
     */
    private void detect() {
        RemoteDeviceInfo device = new RemoteDeviceInfo();
        device.detectType = 4;
        device.randomKey = new byte[] {1, 2, 3, 4};
        device.deviceAddress = "AA:BB:CC:DD:EE:FF";
        device.moduleId = "000001";
        device.subModelId = "00";
        device.deviceName = "Desk PC";
        machine.currentDevice = device;
        machine.handleAnotherDetect();
        machine.sendMessage(7);
    }

    private String state() {
        shadowOf(looper).idle();
        return ((CurrentState) machine.getCurrentState().get()).getName();
    }

    /** Last ConnectAlertDialog started, with the dialog id it was asked to show. */
    private int lastDialogId() {
        // the most recent start comes first; the older ones are dropped
        Intent last = shadowOf(app).getNextStartedActivity();
        shadowOf(app).clearNextStartedActivities();
        assertNotNull(last);
        assertEquals(ConnectAlertDialog.class.getName(), last.getComponent().getClassName());
        return last.getIntExtra("DIALOG_SHOW_ID", -1);
    }

    /** Connecting to a PC that never answers times out into the failure state and shows the failure dialog. */
    @Test
    public void connectWithNoPeerEndsInDisconnectedStateWithFailureDialog() {
        detect();
        assertEquals("FindNearbyState", state());
        assertEquals(1, lastDialogId());

        machine.smHandler.sendEmptyMessage(12);
        assertEquals("ConnectingState", state());
        assertEquals(2, lastDialogId());

        shadowOf(looper).idleFor(Duration.ofSeconds(66));
        assertEquals("DisconnectedState", state());
        assertEquals(3, lastDialogId());
    }

    @Test
    public void pinRetryStaysInPinInputAndOverLimitFails() {
        detect();
        machine.smHandler.sendEmptyMessage(12);
        machine.sendMessage(20);
        assertEquals("PinInputState", state());
        assertEquals("AUTH_PIN_INPUT", machine.currentDevice.label);
        assertEquals(7, lastDialogId());

        machine.sendMessage(24);
        assertEquals("PinInputState", state());
        assertEquals("AUTH_PIN_INPUT_AGAIN", machine.currentDevice.label);
        assertEquals(7, lastDialogId());

        machine.sendMessage(22);
        assertEquals("DisconnectedState", state());
        assertEquals("AUTH_PIN_OVER_LIMIT", machine.currentDevice.label);
        assertEquals(3, lastDialogId());
    }

    @Test
    public void peerRefusalStatusCarriesItsReasonIntoTheFailureState() {
        detect();
        machine.smHandler.sendEmptyMessage(12);
        assertEquals("ConnectingState", state());

        PhoneConnStateMachine.notifyDeviceStatus(5, "VERSION_NOT_MATCH");
        assertEquals("DisconnectedState", state());
        assertEquals("VERSION_NOT_MATCH", machine.currentDevice.label);
    }
}
