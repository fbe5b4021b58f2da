/*
 * Checks that HandoffFileTransportService's send-file transaction queues work on
 * HandoffFileTransport's handler only after the caller holds the transport permission. The test
 * puts in a handler on the main looper and sends transaction 1 twice, checking for message 0 each
 * time. It then restores the original handler.
 */
package com.huawei.pcassistant.service.handofffiletransport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.handoff2.HandoffFileTransport;

@RunWith(RobolectricTestRunner.class)
public class HandoffFileTransportServiceTest {
    /**
     * Sends transaction 1 with "5" and a file path as the two strings after the interface token.
     */
    private static void sendFile(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.huawei.pcassistant.aidl.FileShareInterface");
        data.writeString("5");
        data.writeString("/sdcard/a.txt");
        binder.transact(1, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
    }

    @Test
    public void sendFileIsQueuedOnlyForAPermittedCaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, HandoffFileTransportService.class);
        IBinder binder = Robolectric.buildService(HandoffFileTransportService.class, intent).create().get().onBind(intent);
        HandoffFileTransport transport = HandoffFileTransport.getInstance();
        // The shared handler is saved so that the finally block can put it back on the singleton.
        HandoffFileTransport.FileTransportHandler old = transport.handler;
        // Creating an inner class instance needs the outer transport object, hence transport.new.
        transport.handler = transport.new FileTransportHandler(Looper.getMainLooper());
        try {
            sendFile(binder);
            // Without the permission, no message 0 may be queued.
            assertFalse(transport.handler.hasMessages(0));

            shadowOf(app).grantPermissions("com.huawei.pcassistant.permission.HANDOFF_FILETRANSPORT_SERVICE");
            sendFile(binder);
            assertTrue(transport.handler.hasMessages(0));
        } finally {
            // Removes any queued message before the old handler is restored, so nothing from this
            // test stays pending.
            transport.handler.removeMessages(0);
            transport.handler = old;
        }
    }
}
