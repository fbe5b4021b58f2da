package com.huawei.pcassistant.collaboration.devicecollaboration.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.android.airsharing.api.ConnectionStatusEvent;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.client.PlayerClient;
import com.huawei.android.airsharing.client.PlayerService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.handoff9.ProjectionManager;
import app.veldalin.VeldaLinManager2;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProjectionServiceTest {
    private static final String SERVICE = "com.huawei.pcassistant.IProjectionService";

    private static Parcel call(IBinder binder, int code, Object arg) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(SERVICE);
        if (arg instanceof Integer) {
            data.writeInt((Integer) arg);
        } else if (arg instanceof IBinder) {
            data.writeStrongBinder((IBinder) arg);
        }
        binder.transact(code, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }

    @Test
    public void clientHearsPairResultsAndHasNoConnectedDeviceOrAudioSwitchWithoutATv() throws Exception {
        // the binder is process-wide and would otherwise answer for an earlier test's service
        ProjectionService.sBinder = null;
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), ProjectionService.class.getName());
        ProjectionService service = Robolectric.buildService(ProjectionService.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        List<String> heard = new ArrayList<>();
        Binder client = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.huawei.pcassistant.IProjectionDeviceCallback");
                heard.add(data.readString() + "|" + data.readString());
                reply.writeNoException();
                return true;
            }
        };

        assertEquals(0, call(binder, 3, client).readInt());
        assertEquals("", call(binder, 4, 42).readString());
        // no TV connected: audio cannot go to the TV, and on the phone there is nothing to stop
        assertEquals(-1, call(binder, 5, 1).readInt());
        assertEquals(0, call(binder, 5, 0).readInt());

        ProjectionDevice tv = new ProjectionDevice("Living room", "tv-9", 3, "model", "extra");
        service.projectionManager.reportConnectionStatusEvent(7, new ConnectionStatusEvent(7, 0, tv, "none"));
        assertEquals(1, heard.size());
        String[] parts = heard.get(0).split("\\|");
        assertEquals("tv-9", new JSONObject(parts[0]).getString("DeviceId"));
        assertTrue(parts[1], parts[1].contains("ExceptionReason:none"));
    }

    /** Starts the service with the cast service installed and answering the binding; returns the client's binder. */
    private static IBinder bindWithCastService(PlayerService castService) {
        Application app = RuntimeEnvironment.getApplication();
        // singletons outlive a test's Application under Robolectric
        ProjectionManager.instance = null;
        VeldaLinManager2.instance = null;
        PlayerClient.getInstance().deInit();
        PackageInfo castPackage = new PackageInfo();
        castPackage.packageName = "com.huawei.android.airsharing";
        shadowOf(app.getPackageManager()).installPackage(castPackage);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.huawei.android.airsharing.client.IAidlHwPlayerManager").setPackage("com.huawei.android.airsharing"),
                new ComponentName("com.huawei.android.airsharing", "PlayerService"), castService);
        Intent intent = new Intent().setClassName(app, ProjectionService.class.getName());
        return Robolectric.buildService(ProjectionService.class, intent).create().get().onBind(intent);
    }

    /** The client asks to connect (1) or disconnect (2) the living-room TV; returns the reply. */
    private static int tv(IBinder binder, int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(SERVICE);
        data.writeString("{\"DeviceId\":\"TV-0001\",\"DeviceName\":\"Living room\",\"DeviceType\":1,\"DeviceSubType\":\"1\"}");
        data.writeString("");
        binder.transact(code, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        return reply.readInt();
    }

    @Test
    public void connectReachesTheTvThroughTheCastServiceOnceItSubscribes() throws Exception {
        PlayerService castService = new PlayerService();
        IBinder binder = bindWithCastService(castService);

        assertEquals(0, tv(binder, 1));
        // the device profile service comes up; the connect retries, binds the cast service and, once subscribed, connects
        ProjectionManager.instance.profileServiceCallback.onConnect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("TV-0001", castService.connectInfo.a.d);
    }

    @Test
    public void aConnectCancelledWhileWaitingForTheProfileServiceNeverReachesTheTv() throws Exception {
        PlayerService castService = new PlayerService();
        IBinder binder = bindWithCastService(castService);

        assertEquals(0, tv(binder, 1));
        assertEquals(0, tv(binder, 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ProjectionManager.instance.profileServiceCallback.onConnect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertNull(castService.connectInfo);
    }
}
