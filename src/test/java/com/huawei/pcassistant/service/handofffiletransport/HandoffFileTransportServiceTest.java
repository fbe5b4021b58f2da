package com.huawei.pcassistant.service.handofffiletransport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.handoff.service.ServiceCallback;
import app.handoff2.FileTransportManager;
import app.handoff6.OneHopNfcShareManager;

@RunWith(RobolectricTestRunner.class)
public class HandoffFileTransportServiceTest {
    private static void call(IBinder binder, int code) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.huawei.pcassistant.aidl.FileShareInterface");
        data.writeString("5");
        data.writeString("/sdcard/a.txt");
        binder.transact(code, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        shadowOf(FileTransportManager.getInstance().handler.getLooper()).idle();
    }

    @Test
    public void aPermittedCallersFileAsksTheConnectedPcForItsServerAndStopAllCancelsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A connected PC: its share manager starts the file transports and carries the commands to it.
        List<int[]> toPc = new ArrayList<>();
        new OneHopNfcShareManager(app, new ServiceCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onProgress(int connType, int busiType, int ctrlCode) {
                toPc.add(new int[] {connType, busiType, ctrlCode});
            }
        });
        Intent intent = new Intent(app, HandoffFileTransportService.class);
        IBinder binder = Robolectric.buildService(HandoffFileTransportService.class, intent).create().get().onBind(intent);
        FileTransportManager manager = FileTransportManager.getInstance();

        call(binder, 1);
        assertTrue(toPc.isEmpty());
        assertFalse(manager.hasPendingRequest());

        shadowOf(app).grantPermissions("com.huawei.pcassistant.permission.HANDOFF_FILETRANSPORT_SERVICE");
        call(binder, 1);
        // The command to start the PC's file server (control code 1) for business 3.
        assertArrayEquals(new int[] {0, 3, 1}, toPc.get(0));
        assertEquals("/sdcard/a.txt", FileTransportManager.uploadQueue.peek()[0].path);

        call(binder, 2);
        assertFalse(manager.hasPendingRequest());
        manager.handler.removeCallbacksAndMessages(null);
    }
}
