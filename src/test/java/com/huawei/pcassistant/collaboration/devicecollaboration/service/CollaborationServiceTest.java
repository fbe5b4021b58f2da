package com.huawei.pcassistant.collaboration.devicecollaboration.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.pcassistant.collaboration.devicecollaboration.model.CollaborationDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CollaborationServiceTest {
    private static final String MANAGER = "com.huawei.pcassistant.IDeviceCollaborationManager";

    /** A client in another process: decodes what the service sends to its callback. */
    private static final class Client extends Binder {
        final List<String> events = new ArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface("com.huawei.pcassistant.IDeviceCollaborationCallback");
            int index = code - IBinder.FIRST_CALL_TRANSACTION;
            if (index == 3) {
                events.add("status:" + data.readString() + "=" + data.readInt());
            } else {
                String product = index == 2 ? data.readString() + ":" : "";
                data.readInt();
                CollaborationDevice device = CollaborationDevice.CREATOR.createFromParcel(data);
                events.add(new String[] {"online", "offline", "updated"}[index] + ":" + product + device.deviceId);
            }
            reply.writeNoException();
            if (index != 3) {
                reply.writeInt(0);
            }
            return true;
        }
    }

    private static int call(IBinder binder, int code, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(MANAGER);
        for (Object arg : args) {
            if (arg instanceof String) {
                data.writeString((String) arg);
            } else if (arg instanceof IBinder) {
                data.writeStrongBinder((IBinder) arg);
            } else if (arg instanceof CollaborationDevice) {
                data.writeInt(1);
                ((CollaborationDevice) arg).writeToParcel(data, 0);
            }
        }
        binder.transact(code, data, reply, 0);
        reply.readException();
        int result = reply.readInt();
        data.recycle();
        reply.recycle();
        return result;
    }

    private ServiceController<CollaborationService> controller;

    private CollaborationService start(Intent intent) {
        controller = Robolectric.buildService(CollaborationService.class, intent).create();
        return controller.get();
    }

    @After
    public void stopService() {
        controller.destroy();
    }

    private static DMSDPDevice tv(String id) {
        DMSDPDevice device = new DMSDPDevice(id, 3);
        device.c = "TV";
        return device;
    }

    @Test
    public void clientDiscoversWithNoDeviceAndHearsDeviceEvents() throws Exception {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), CollaborationService.class.getName());
        CollaborationService service = start(intent);
        IBinder binder = service.onBind(intent);
        Client client = new Client();

        assertEquals(0, call(binder, 6, "com.peer.app", client));
        // discovery runs on the DMSDP adapter; the TV answers through the listener it was handed
        assertEquals(0, call(binder, 1));
        assertTrue(client.events.isEmpty());

        service.collaborationManager.mDmsdpAdapter.deviceAdapter.discoverListener.onDeviceFound(tv("tv-1"));
        service.collaborationManager.mDmsdpAdapter.deviceAdapter.discoverListener.onDeviceLost(tv("tv-1"));
        assertEquals(List.of("online:tv-1", "offline:tv-1"), client.events);
    }

    @Test
    public void pinEventsReachTheClientAndAPinForAnUnknownDeviceIsRefused() throws Exception {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), CollaborationService.class.getName());
        CollaborationService service = start(intent);
        IBinder binder = service.onBind(intent);
        Client client = new Client();
        call(binder, 6, "com.peer.app", client);
        CollaborationDevice unknown = new CollaborationDevice();
        unknown.deviceId = "nobody";

        assertEquals(-1, call(binder, 9, unknown, "123456"));

        Map<String, Object> ask = new HashMap<>();
        ask.put("STATUS", 0);
        Map<String, Object> again = new HashMap<>();
        again.put("STATUS", 1);
        service.collaborationManager.mCollaboration.onDeviceChanged(tv("tv-2"), 123, ask);
        service.collaborationManager.mCollaboration.onDeviceChanged(tv("tv-2"), 123, again);
        service.collaborationManager.mCollaboration.onDeviceChanged(tv("tv-2"), 109, new HashMap<>());
        service.collaborationManager.mCollaboration.onDeviceChanged(tv("tv-2"), 108, new HashMap<>());
        assertEquals(List.of("updated:AUTH_PIN_INPUT:tv-2", "updated:AUTH_PIN_INPUT_AGAIN:tv-2",
                "updated:AUTH_PIN_SUCCESS:tv-2", "updated:AUTH_PIN_FAILED:tv-2"), client.events);
    }

    @Test
    public void switchStatusesMapToPhoneOrTv() throws Exception {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), CollaborationService.class.getName());
        CollaborationService service = start(intent);
        Client client = new Client();
        call(service.onBind(intent), 6, "com.peer.app", client);

        service.deviceCallback.onCameraSwitched("switchCameraToPhone");
        service.deviceCallback.onCameraSwitched("switchCameraToTV");
        service.deviceCallback.onAudioSwitched("switchAudioToPhone");
        service.deviceCallback.onAudioSwitched("switchAudioToTV");
        assertEquals(List.of("status:switchCamera=0", "status:switchCamera=1", "status:switchAudio=0",
                "status:switchAudio=1"), client.events);
    }

    @Test
    public void disconnectClearsTheRequestedDeviceOnlyWhenItIsThatDevice() throws Exception {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), CollaborationService.class.getName());
        CollaborationService service = start(intent);
        IBinder binder = service.onBind(intent);
        Client client = new Client();
        call(binder, 6, "com.peer.app", client);
        CollaborationDevice wanted = new CollaborationDevice();
        wanted.deviceId = "tv-3";
        // no DMSDP adapter: the connect fails, but the requested device is kept
        assertEquals(-1, call(binder, 3, wanted));

        service.collaborationManager.mCollaboration.onDeviceChanged(tv("tv-4"), 102, new HashMap<>());
        assertEquals("tv-3", service.connectedDevice.deviceId);
        service.collaborationManager.mCollaboration.onDeviceChanged(tv("tv-3"), 102, new HashMap<>());
        assertNull(service.connectedDevice);
        assertEquals(List.of("updated:DISCONNECT:tv-4", "updated:DISCONNECT:tv-3"), client.events);
    }

    @Test
    public void aDiscoveredDeviceIsConnectedOnTheDmsdpAdapter() throws Exception {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), CollaborationService.class.getName());
        CollaborationService service = start(intent);
        IBinder binder = service.onBind(intent);
        Client client = new Client();
        call(binder, 6, "com.peer.app", client);
        call(binder, 1);
        service.collaborationManager.mDmsdpAdapter.deviceAdapter.discoverListener.onDeviceFound(tv("tv-1"));
        CollaborationDevice wanted = new CollaborationDevice();
        wanted.deviceId = "tv-1";

        assertEquals(0, call(binder, 3, wanted));
        assertTrue(service.collaborationManager.mDmsdpAdapter.deviceAdapter.connectedDevices.containsKey("tv-1"));
        assertEquals(List.of("online:tv-1", "updated:CONNECTING:tv-1"), client.events);
    }
}
