package com.huawei.pcassistant.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;

import com.huawei.pcassistant.adapter.connectnotify.dialog.OnehopAlertDialog;
import com.huawei.pcassistant.continuity.ui.showview.BaseConnectDevicesActivity;
import com.huawei.pcassistant.continuity.ui.showview.DialogViewManager;

import app.device.HandoffUtils;
import app.handoff.connect.ConnectNotifyStateMachine;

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
