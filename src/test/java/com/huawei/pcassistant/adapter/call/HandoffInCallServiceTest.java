package com.huawei.pcassistant.adapter.call;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.InCallAdapter;
import android.telecom.InCallService;
import android.telecom.Phone;

import app.handoff.channel.HandoffChannel;
import app.handoff.message.CallInfo;
import app.handoff10.HandoffCallManager;
import app.handoff12.HandoffConnMgr;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import com.huawei.pcassistant.service.MainService;
import handoff.incall.HandoffInCallServiceManager;
import handoff10.BluetoothChannel;
import handoff11.HicomApi;

import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
        manager.inCallSupported = false;
        manager.handler = null;
        manager.pendingCalls.clear();
    }

    public static Call newCall(int state) {
        Call call = ReflectionHelpers.callConstructor(Call.class,
                ClassParameter.from(Phone.class, null),
                ClassParameter.from(String.class, "tc-1"),
                ClassParameter.from(InCallAdapter.class, null),
                ClassParameter.from(String.class, "com.android.dialer"),
                ClassParameter.from(int.class, 35));
        ReflectionHelpers.setField(call, "mState", state);
        return call;
    }

    private static HandoffInCallService create() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(InCallService.SERVICE_INTERFACE).setClass(app, HandoffInCallService.class);
        return Robolectric.buildService(HandoffInCallService.class, intent).create().get();
    }

    @Test
    public void callStateIsHandedOnDuringCollaboration() {
        HandoffInCallServiceManager manager = HandoffInCallServiceManager.getInstance();
        manager.inCallSupported = true;
        HandlerThread thread = new HandlerThread("incall-test");
        thread.start();
        shadowOf(thread.getLooper()).pause();
        manager.handler = manager.new InCallHandler(thread.getLooper());

        HandoffInCallService service = create();
        assertNotNull(service.onBind(new Intent(InCallService.SERVICE_INTERFACE)));

        Call call = newCall(Call.STATE_RINGING);
        service.onCallAdded(call);
        assertEquals(1, manager.pendingCalls.size());
        assertEquals("HandoffCall_0", manager.pendingCalls.get(0).callId);
        assertTrue(manager.handler.hasMessages(51));

        ReflectionHelpers.callInstanceMethod(call, "fireStateChanged", ClassParameter.from(int.class, Call.STATE_ACTIVE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Call.STATE_ACTIVE, manager.pendingCalls.get(0).callState);
        assertTrue(manager.handler.hasMessages(52));

        ReflectionHelpers.callInstanceMethod(call, "fireStateChanged",
                ClassParameter.from(int.class, Call.STATE_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.handler.hasMessages(53));
        assertTrue(manager.pendingCalls.isEmpty());
        thread.quit();
    }

    @Test
    public void bindOutsideCollaborationIsRefusedAndDisablesTheService() {
        HandoffInCallService service = create();
        assertNull(service.onBind(new Intent("some.other.ACTION")));
        assertNull(service.onBind(new Intent(InCallService.SERVICE_INTERFACE)));
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, HandoffInCallService.class)));
    }

    @Test
    public void callActiveBeforeCollaborationIsOnlySentWhenRelayIsSupported() {
        HandoffInCallServiceManager manager = HandoffInCallServiceManager.getInstance();
        manager.inCallSupported = true;
        manager.relaySupported = false;
        HandlerThread thread = new HandlerThread("incall-test2");
        thread.start();
        shadowOf(thread.getLooper()).pause();
        manager.handler = manager.new InCallHandler(thread.getLooper());
        HandoffInCallService service = create();
        service.onCallAdded(newCall(Call.STATE_ACTIVE));
        assertFalse(manager.handler.hasMessages(51));
        assertTrue(manager.pendingCalls.isEmpty());
        thread.quit();
    }

    @Test
    public void commandChannelReadyEnablesTheServiceAndACallStateReachesThePc() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(MainService.class).create();
        // the PC's command channel over Bluetooth is up
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        BluetoothChannel btChannel = new BluetoothChannel(socket);
        btChannel.startTransfer();
        HandoffConnMgr.getInstance().onCmdChannelConnected(1, new HandoffChannel(btChannel));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, HandoffInCallService.class)));
        // the call manager (contact lookup, the PC's answer/end-call requests) has its call channel
        assertNotNull(HandoffCallManager.getInstance().handoffServer);

        // telecom binds the service and a call comes in
        HandoffInCallService service = create();
        assertNotNull(service.onBind(new Intent(InCallService.SERVICE_INTERFACE)));
        service.onCallAdded(newCall(Call.STATE_RINGING));
        HandoffInCallServiceManager manager = HandoffInCallServiceManager.getInstance();
        CountDownLatch handled = new CountDownLatch(1);
        manager.handler.post(handled::countDown);
        assertTrue(handled.await(30, TimeUnit.SECONDS));

        InputStream pc = shadowOf(socket).getOutputStreamSink();
        byte[] packet = new byte[pc.available()];
        assertEquals(packet.length, pc.read(packet));
        // one CMTP packet: 0x5A, length, frame type, then the frame and a CRC
        byte[] frame = Arrays.copyOfRange(packet, 6, packet.length - 2);
        assertArrayEquals(HicomApi.getDisconnectFrame(), Arrays.copyOf(frame, 3));
        TlvCodec pcCodec = new TlvCodec() {
            @Override
            public TlvItem.Creator<?> findCreator(int type) {
                return type == 0x2301 ? CallInfo.CREATOR : null;
            }
        };
        CallInfo callInfo = (CallInfo) pcCodec.decode(frame, frame.length - 3, 3);
        assertEquals("HandoffCall_0", callInfo.callId);
        assertEquals(Call.STATE_RINGING, callInfo.callState);
    }
}
