/*
 * Robolectric tests that drive VelteLioService's binder the way a remote client would. A client
 * callback is registered through a hand-built transaction, and a message from the peer is then
 * expected to reach that callback as a "type:text" string. bind() creates the service and keeps it
 * in a static field so that register() can idle the service's handler after each transaction. The
 * permission check is covered by registering once with the permission granted to the test
 * application and once without it. VelteLioService.callback is static, so it is cleared after
 * every test.
 */
package com.huawei.pcassistant.adapter.veltelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import app.handoff.message.TypedIntStringMessage260;
import veltelio.VelteLioCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VelteLioServiceTest {
    /**
     * Only the first test grants this to the test application; the second leaves it ungranted so
     * the registration is refused.
     */
    private static final String PERMISSION = "com.huawei.pcassistant.permisssion.MAGIC_WINDOW_SERVICE";

    /** The magic window client's callback binder, as the client process would hand it over. */
    static final class ClientCallback extends Binder implements VelteLioCallback {
        /**
         * Each string the service delivers, recorded as "type:content" in arrival order.
         */
        final List<String> strings = new ArrayList<>();

        ClientCallback() {
            // Attaching itself under the callback descriptor makes queryLocalInterface return this
            // object, so the service ends up holding this very instance, which assertSame checks.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onReceiveString(int msgType, String content) {
            // For example, type 7 with "window-layout" is recorded as "7:window-layout".
            strings.add(msgType + ":" + content);
        }

        @Override
        public void onReceiveFiles(int msgType, List<Uri> uris) {
        }
    }

    @After
    public void tearDown() {
        // The callback lives in a static field, so without this a callback registered in one test
        // would still be set in the next.
        VelteLioService.callback = null;
    }

    /**
     * Set by bind() so that register() and the tests can reach the service's handler.
     */
    private static VelteLioService service;

    private static IBinder bind() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, VelteLioService.class);
        service = Robolectric.buildService(VelteLioService.class, intent).create().get();
        // Returns the binder a client would get back when binding with this intent.
        return service.onBind(intent);
    }

    private static void register(IBinder binder, ClientCallback callback) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token must match the interface the service's binder checks, and it must be followed
        // by the callback binder.
        data.writeInterfaceToken("com.huawei.onehopassistantsdk.IOnehopVelteLioInterface");
        data.writeStrongBinder(callback);
        binder.transact(1, data, reply, 0);
        // This rethrows any exception the service wrote into the reply; a refused caller gets no
        // exception here, only an unset callback.
        reply.readException();
        // Idling the service handler's looper runs any work the transaction posted there, so the
        // static callback can be checked right after.
        shadowOf(service.handler.getLooper()).idle();
    }

    @Test
    public void registeredCallbackGetsTheStringThePeerSends() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        IBinder binder = bind();
        ClientCallback callback = new ClientCallback();
        register(binder, callback);
        assertSame(callback, VelteLioService.callback);

        TypedIntStringMessage260 fromPeer = new TypedIntStringMessage260();
        fromPeer.extraInt = 7;
        fromPeer.text = "window-layout";
        // A sink handler with no further wiring is enough to push the peer message into the source
        // side.
        new SinkMessageHandler(null).onDataReceived(fromPeer);
        // The source manager's looper is idled before the service's, matching the order in which
        // the message is expected to travel to the callback.
        shadowOf(VelteLioSourceManager.getInstance().handler.getLooper()).idle();
        shadowOf(service.handler.getLooper()).idle();

        // The type 7 and the text "window-layout" arrive joined as one recorded string.
        assertEquals(List.of("7:window-layout"), callback.strings);
    }

    @Test
    public void callerWithoutThePermissionIsRefused() throws Exception {
        IBinder binder = bind();
        // Binding itself still succeeds without the permission.
        assertNotNull(binder);
        register(binder, new ClientCallback());
        // Registration without the permission leaves no callback set.
        assertNull(VelteLioService.callback);
    }
}
