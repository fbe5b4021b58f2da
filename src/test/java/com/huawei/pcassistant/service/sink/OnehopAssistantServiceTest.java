package com.huawei.pcassistant.service.sink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.huawei.pcassistant.adapter.sinkadapter.ui.BluetoothDialogActivity;
import com.huawei.pcassistant.service.CloseRangeListenerService;

import handoff.dragdrop.DragDropService;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import veltelio.IOnehopCallback2;

@RunWith(RobolectricTestRunner.class)
public class OnehopAssistantServiceTest {
    private static final String START_LISTENER = "com.huawei.onehopassistantsdk.ACTION_START_LISTENER";

    @After
    public void clearSession() {
        OnehopAssistantService.sCurrentSession = null;
    }

    @Test
    public void startListenerAsksForBluetoothThenStartsTheSinkConnect() {
        Application app = RuntimeEnvironment.getApplication();
        // bound with the connect request's random, as the Garnetor device state manager binds it
        Intent intent = new Intent(START_LISTENER).setClass(app, OnehopAssistantService.class)
                .putExtra("garneTorRandom", "5f3a9c");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ServiceController<OnehopAssistantService> controller =
                Robolectric.buildService(OnehopAssistantService.class, intent).create().bind();

        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothDialogActivity.class.getName(), dialog.getComponent().getClassName());

        // "Turn on" asks the service to open Bluetooth; the service turns it on and starts the connect.
        Robolectric.buildActivity(BluetoothDialogActivity.class, dialog).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        Intent connect = shadowOf(app).getNextStartedService();
        assertEquals(CloseRangeListenerService.class.getName(), connect.getComponent().getClassName());
        assertEquals("com.huawei.pcassistant.ACTION_SINK_CONNECT_DEVICE", connect.getAction());
        assertEquals("000051", connect.getStringExtra("model_id"));
        assertEquals("5f3a9c", connect.getStringExtra("garneTorRandom"));

        // The system's Bluetooth-on broadcast then finds the connect started and starts no second one.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void registerCallbackNeedsTheSdkPermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, OnehopAssistantService.class);
        IBinder binder = Robolectric.buildService(OnehopAssistantService.class, intent).create().get().onBind(intent);
        IOnehopCallback2.CallbackStub callback = new TestCallback();

        register(binder, callback);
        assertNull(OnehopAssistantService.sCurrentSession);

        shadowOf(app).grantPermissions("com.huawei.pcassistant.permisssion.ONEHOP_ASSISTANT_SERVICE");
        register(binder, callback);
        assertSame(callback, OnehopAssistantService.sCurrentSession);
    }

    @Test
    public void destroyOnAPhoneEndsTheBasicModeTheSdkStarted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("com.huawei.pcassistant.permisssion.ONEHOP_ASSISTANT_SERVICE");
        Intent intent = new Intent(app, OnehopAssistantService.class);
        ServiceController<OnehopAssistantService> controller =
                Robolectric.buildService(OnehopAssistantService.class, intent).create();
        // The SDK client on the phone starts basic mode (message 55) with the PC's address.
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.huawei.onehopassistantsdk.IOnehopAssistantInterface");
        data.writeInt(55);
        data.writeString("{\"ip\":\"192.168.3.7\"}");
        controller.get().onBind(intent).transact(3, data, Parcel.obtain(), 0);
        assertNotNull(DragDropService.Holder.instance.basicBusiness);

        controller.destroy();
        assertNull(DragDropService.Holder.instance.basicBusiness);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent exit = sent.get(sent.size() - 1);
        assertEquals("com.huawei.associateassistant.action.BASICMODE_ENTER", exit.getAction());
        assertFalse(exit.getBooleanExtra("isEnter", true));
    }

    @Test
    public void startWithAJsonNullBodyIsIgnored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("com.huawei.pcassistant.permisssion.ONEHOP_ASSISTANT_SERVICE");
        Intent intent = new Intent(app, OnehopAssistantService.class);
        IBinder binder = Robolectric.buildService(OnehopAssistantService.class, intent).create().get().onBind(intent);
        // The SDK client's start (message 231) comes with the body "null".
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.huawei.onehopassistantsdk.IOnehopAssistantInterface");
        data.writeInt(231);
        data.writeString("null");
        binder.transact(3, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
    }

    private static void register(IBinder binder, IBinder callback) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.huawei.onehopassistantsdk.IOnehopAssistantInterface");
        data.writeStrongBinder(callback);
        binder.transact(1, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
    }

    private static final class TestCallback extends IOnehopCallback2.CallbackStub {
        TestCallback() {
            attachInterface(this, "com.huawei.onehopassistantsdk.IOnehopAssistantCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onCommand(int i, String payload) {
        }

        @Override
        public void onDataReceived(byte[] bytes, int offset, int length) {
        }

        @Override
        public void onDragPreview(Bitmap bitmap) {
        }

        @Override
        public void onFileDragged(int dragHashCode, String dropPackageName, Uri uri, Bitmap bitmap, ClipData clipData) {
        }
    }
}
