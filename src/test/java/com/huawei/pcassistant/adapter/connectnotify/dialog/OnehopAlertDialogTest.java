package com.huawei.pcassistant.adapter.connectnotify.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.huawei.hwddmp.client.DeviceManager;
import com.huawei.hwddmp.deviceinfo.NodeBasicInfo;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.service.CloseRangeListenerService;
import com.huawei.pcassistant.service.MainService;

import app.device.HandoffUtils;
import app.handoff.connect.ConnectNotifyStateMachine;
import app.handoff12.HandoffConnMgr;
import handoff.auth2.DeviceListenerManager;
import util.WifiP2pHandoffManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class OnehopAlertDialogTest {
    private static OnehopAlertDialog launch(int showId, String deviceType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnehopAlertDialog.class);
        intent.putExtra("DIALOG_SHOW_ID", showId);
        intent.putExtra("DEVICE_TYPE", deviceType);
        intent.putExtra("TYPE_NAME", "MatePad");
        intent.putExtra("EXTRA_CONNECT_REASON", "CONNECT_REASON_PIN_VERIFY_FAIL");
        return Robolectric.buildActivity(OnehopAlertDialog.class, intent).setup().get();
    }

    @Test
    public void padFailureDialogShowsTheReason() {
        OnehopAlertDialog activity = launch(3, "PAD");
        assertTrue(activity.dialog.isShowing());
        TextView content = activity.dialog.findViewById(R.id.subtitle_of_pc);
        assertEquals(activity.getString(R.string.verification_failed_tips), content.getText().toString());
        TextView title = activity.dialog.findViewById(R.id.title_of_pc);
        assertEquals("MatePad", title.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelIdAndNonPadDeviceClose() {
        assertTrue(launch(0, "PAD").isFinishing());
        OnehopAlertDialog notPad = launch(3, "PC");
        assertTrue(notPad.isFinishing());
        assertEquals(null, notPad.dialog);
    }

    /**
     * A pad the listener service finds (DEVICE_UPDATE) shows the detect dialog; Connect passes the
     * account check (the phone is signed in) and, the pad being online on the device network, the
     * connect request goes back to the listener service, which makes the pad its pairing target.
     */
    @Test
    public void padFoundByDeviceUpdateConnectsPastTheAccountCheckToThePadLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSystemProperties.override("hw_mc.multiscreen.collaboration.value", "2");
        // Singletons outlive a test's Application under Robolectric: the Wi-Fi P2P one is made again.
        WifiP2pHandoffManager.instance = null;
        // The system binds the app's own MainService, as on the phone.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                Robolectric.buildService(MainService.class).create().get().onBind(new Intent()));
        ServiceController<CloseRangeListenerService> controller =
                Robolectric.buildService(CloseRangeListenerService.class).create();
        String padMac = "12:34:56:78:9A:BC";
        // the pad is on the device network: the device monitor service comes up and reports it online
        DeviceManager network = DeviceListenerManager.InstanceHolder.mInstance.deviceManager;
        network.udidByNodeId.put("pad-node", "pad-udid");
        network.deviceIdByMac.put(padMac, "pad-udid");
        network.connectionListener.onServiceConnected();
        NodeBasicInfo pad = new NodeBasicInfo("pad-node", "MatePad");
        network.deviceListeners.forEach(listener -> listener.onDeviceOnline(pad));
        ConnectNotifyStateMachine machine = ConnectNotifyStateMachine.getInstance();
        try {
            controller.withIntent(new Intent("com.huawei.iconnect.action.DEVICE_UPDATE")
                    .setClass(app, CloseRangeListenerService.class).putExtra("DEVICE_MODULE_ID", "000051")
                    .putExtra("DETECT_TYPE", 1).putExtra("BT_MAC", HandoffUtils.encrypt(padMac))).startCommand(0, 1);
            shadowOf(machine.smHandler.getLooper()).idle();
            OnehopAlertDialog detect =
                    Robolectric.buildActivity(OnehopAlertDialog.class, shadowOf(app).getNextStartedActivity()).setup().get();
            shadowOf(app).clearStartedServices();

            detect.dialog.findViewById(R.id.click_pc_button).performClick();
            Intent connect = null;
            for (long end = System.currentTimeMillis() + 30000; connect == null && System.currentTimeMillis() < end; ) {
                shadowOf(machine.smHandler.getLooper()).idle();
                shadowOf(Looper.getMainLooper()).idle();
                connect = shadowOf(app).getNextStartedService();
                Thread.sleep(10);
            }
            assertNotNull(connect);
            assertEquals("com.huawei.iconnect.ACTION_CONNECT_DEVICE", connect.getAction());
            assertEquals(CloseRangeListenerService.class.getName(), connect.getComponent().getClassName());
            controller.withIntent(connect).startCommand(0, 2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(padMac, controller.get().lastPairedDevice.brMac);
            assertEquals(padMac, controller.get().mainService.mUsbPairAddr);
        } finally {
            HandoffConnMgr.getInstance().mConnHandler.removeCallbacksAndMessages(null);
            network.deviceListeners.forEach(listener -> listener.onDeviceOffline(pad));
            machine.sendMessage(4);
            shadowOf(machine.smHandler.getLooper()).idle();
        }
    }
}
