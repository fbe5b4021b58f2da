package com.huawei.pcassistant.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;

import com.huawei.pcassistant.adapter.connectnotify.dialog.OnehopAlertDialog;
import com.huawei.dmsdpsdk2.hiplay.HiPlayAdapter;
import com.huawei.pcassistant.continuity.selrario.ui.ConnectDevicesActivity;
import com.huawei.pcassistant.continuity.selrario.ui.SelraRioViewManager;
import com.huawei.pcassistant.continuity.ui.showview.BaseConnectDevicesActivity;
import com.huawei.pcassistant.continuity.ui.showview.DialogViewManager;

import app.device.HandoffUtils;
import app.handoff.connect.ConnectNotifyStateMachine;
import bluetooth.selrario.BluetoothAudioConnectManager;
import handoff.selrario.AdapterGetCallback;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class CloseRangeListenerServiceTest {
    private static final String DESCRIPTOR = "com.huawei.pcassistant.IOnehopServiceInterface";

    private static IBinder bind() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, CloseRangeListenerService.class);
        return Robolectric.buildService(CloseRangeListenerService.class, intent).create().get().onBind(intent);
    }

    private static String version(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        binder.transact(1, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        return reply.readString();
    }

    private static long supported(IBinder binder, long asked) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeLong(asked);
        binder.transact(4, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        return reply.readLong();
    }

    @Test
    public void tvQrCodeShowsTheConnectDialogOnlyWhenComplete() {
        Application app = RuntimeEnvironment.getApplication();
        // singletons outlive a test's Application under Robolectric: point the dialog manager at this one
        DialogViewManager.getInstance().mContext = app;
        String qr = "https://pc.example/onehop?modeltype=00000B&devid=TV01&devname=LivingRoom";
        Intent incomplete = new Intent(Intent.ACTION_VIEW, Uri.parse(qr)).setClass(app, CloseRangeListenerService.class);
        ServiceController<CloseRangeListenerService> controller =
                Robolectric.buildService(CloseRangeListenerService.class, incomplete).create().startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedActivity());

        Intent complete = new Intent(Intent.ACTION_VIEW, Uri.parse(qr + "&pin=123456"))
                .setClass(app, CloseRangeListenerService.class);
        controller.withIntent(complete).startCommand(0, 2);

        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(BaseConnectDevicesActivity.class.getName(), dialog.getComponent().getClassName());
        // the dialog screen lays itself out as the TV and shows it
        BaseConnectDevicesActivity activity = Robolectric.buildActivity(BaseConnectDevicesActivity.class, dialog).setup().get();
        assertTrue(activity.mAlertDialog.isShowing());
    }

    /** A tapped NDEF tag carrying one "app/hwonehop" record; its tag service answers with defaults. */
    private static Tag onehopTag() {
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", new NdefMessage(NdefRecord.createMime("app/hwonehop", new byte[] {0, 0, 0})));
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false
                        : method.getReturnType() == int.class ? 0 : null);
        return new Tag(new byte[] {1, 2, 3, 4}, new int[] {6 /* NDEF */}, new Bundle[] {ndef}, 0, 0L, service);
    }

    /** A speaker (type 00002E) tag with the given business flag, its safe token and Bluetooth address. */
    private static Intent speakerTag(Application app, byte flag) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        return new Intent("android.nfc.action.NDEF_DISCOVERED").setClass(app, CloseRangeListenerService.class)
                .putExtra("android.nfc.extra.TAG", onehopTag())
                .putExtra("DeviceInfo", new byte[] {0, 0, 0x2E, 1})
                .putExtra("MacAddress", new byte[] {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC})
                .putExtra("TLVList", new byte[] {17, 1, flag, 2, 5, 't', 'o', 'k', 'e', 'n'})
                .putExtra("headsetname", "Kitchen Speaker");
    }

    private static ServiceController<CloseRangeListenerService> tapSpeakerTag(Application app, byte flag) {
        return Robolectric.buildService(CloseRangeListenerService.class, speakerTag(app, flag)).create().startCommand(0, 1);
    }

    @Test
    public void wifiSpeakerTagWithTokenOpensTheConnectScreenAndStartsTheAudioCast() {
        Application app = RuntimeEnvironment.getApplication();
        HiPlayAdapter.pendingCallback = null;
        // flag bit 0: the speaker takes audio over Wi-Fi
        tapSpeakerTag(app, (byte) 1);
        SelraRioViewManager manager = SelraRioViewManager.InstanceHolder.instance;
        try {
            shadowOf(manager.handler.getLooper()).idle();

            Intent screen = shadowOf(app).getNextStartedActivity();
            assertEquals(ConnectDevicesActivity.class.getName(), screen.getComponent().getClassName());
            ConnectDevicesActivity activity = Robolectric.buildActivity(ConnectDevicesActivity.class, screen).setup().get();
            assertNotNull(activity.actionCallback);
            // the cast asked the HiPlay service for its adapter
            assertTrue(HiPlayAdapter.pendingCallback instanceof AdapterGetCallback);
        } finally {
            manager.deInit();
        }
    }

    @Test
    public void bluetoothSpeakerTagStartsTheAudioConnect() {
        tapSpeakerTag(RuntimeEnvironment.getApplication(), (byte) 0);
        BluetoothAudioConnectManager manager = BluetoothAudioConnectManager.getInstance();
        try {
            assertTrue(manager.isShowConnectView("12:34:56:78:9A:BC"));
        } finally {
            manager.handler.removeCallbacksAndMessages(null);
            manager.isConnecting = false;
            SelraRioViewManager.InstanceHolder.instance.deInit();
        }
    }

    @Test
    public void wifiSpeakerTagDuringABluetoothSpeakerConnectLeavesThatConnectGoing() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<CloseRangeListenerService> service = tapSpeakerTag(app, (byte) 0);
        BluetoothAudioConnectManager manager = BluetoothAudioConnectManager.getInstance();
        try {
            // the view manager refuses the Wi-Fi start while the Bluetooth connect runs
            service.withIntent(speakerTag(app, (byte) 1)).startCommand(0, 2);
            shadowOf(SelraRioViewManager.InstanceHolder.instance.handler.getLooper()).idle();
            assertTrue(manager.isShowConnectView("12:34:56:78:9A:BC"));
            // nor does it open the Wi-Fi connect screen
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            manager.handler.removeCallbacksAndMessages(null);
            manager.isConnecting = false;
            SelraRioViewManager.InstanceHolder.instance.deInit();
        }
    }

    @Test
    public void padDetectDropsAnAddressThatDoesNotDecryptAndShowsTheDialogForOneThatDoes() {
        Application app = RuntimeEnvironment.getApplication();
        // a phone with pad collaboration on
        ShadowSystemProperties.override("hw_mc.multiscreen.collaboration.value", "2");
        ServiceController<CloseRangeListenerService> controller =
                Robolectric.buildService(CloseRangeListenerService.class).create();
        Intent detect = new Intent("com.huawei.iconnect.action.DEVICE_UPDATE")
                .setClass(app, CloseRangeListenerService.class)
                .putExtra("DEVICE_MODULE_ID", "000051").putExtra("DETECT_TYPE", 1);
        ConnectNotifyStateMachine machine = ConnectNotifyStateMachine.getInstance();

        controller.withIntent(new Intent(detect).putExtra("BT_MAC", "00112233445566778899AABBCCDDEEFF0011")).startCommand(0, 1);
        shadowOf(machine.smHandler.getLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        controller.withIntent(new Intent(detect).putExtra("BT_MAC", HandoffUtils.encrypt("12:34:56:78:9A:BC"))).startCommand(0, 2);
        shadowOf(machine.smHandler.getLooper()).idle();
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(OnehopAlertDialog.class.getName(), dialog.getComponent().getClassName());
        assertEquals(1, dialog.getIntExtra("DIALOG_SHOW_ID", -1));
        assertEquals("12:34:56:78:9A:BC", machine.deviceInfo.deviceAddress);
    }

    @Test
    public void boundServiceAnswersVersionAndSupportedServices() throws Exception {
        IBinder binder = bind();

        assertEquals("2.0.0", version(binder));
        assertEquals(0x1eL, supported(binder, 0xffL));
    }

    @Test
    public void untrustedCallerGetsNoVersionAndNoServices() throws Exception {
        IBinder binder = bind();
        ShadowBinder.setCallingUid(Process.myUid() + 4321);
        try {
            assertEquals("", version(binder));
            assertEquals(0L, supported(binder, 0xffL));
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
    }
}
