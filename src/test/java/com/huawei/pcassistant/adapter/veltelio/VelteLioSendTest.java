/*
 * Sends a string into VelteLioService through its binder and checks that it leaves the sink
 * manager as one encoded message. The sink manager's channel is swapped for a SinkMessageHandler
 * over a ModelChannel whose byte link is the PeerLink fake, so whatever is written gets captured.
 * Decoding the captured bytes with the same MessageFactoryB must give back the int and the text
 * that were sent.
 */
package com.huawei.pcassistant.adapter.veltelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import app.handoff.channel.ModelChannel;
import app.handoff.message.MessageFactoryB;
import app.handoff.message.TypedIntStringMessage260;
import handoff.sink2.HandoffSinkManager;
import stream.ByteChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VelteLioSendTest {
    /** The link to the peer: keeps the bytes the sink manager writes to it. */
    static final class PeerLink implements ByteChannel {
        /**
         * Holds each array as passed, not a copy, in the order received.
         */
        final List<byte[]> sent = new ArrayList<>();

        @Override
        public boolean connect(ByteChannel byteChannel) {
            return true;
        }

        /**
         * Each call records its array and reports all of its bytes as taken.
         */
        @Override
        public int read(byte[] bytes) {
            sent.add(bytes);
            return bytes.length;
        }

        @Override
        public void setPaused(boolean isPaused) {
        }

        @Override
        public boolean addSink(DataSink dataSink) {
            return true;
        }

        @Override
        public void removeSink(DataSink dataSink) {
        }
    }

    @Test
    public void stringSentThroughTheBinderReachesThePeerAsTypedMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the app the custom permission named here before the service is bound.
        shadowOf(app).grantPermissions("com.huawei.pcassistant.permisssion.MAGIC_WINDOW_SERVICE");
        Intent intent = new Intent(app, VelteLioService.class);
        IBinder binder = Robolectric.buildService(VelteLioService.class, intent).create().get().onBind(intent);
        PeerLink link = new PeerLink();
        HandoffSinkManager sink = HandoffSinkManager.getInstance();
        // Replaces the singleton's channel so writes land in the fake link; the test sets it back
        // to null at the end.
        sink.velteLioChannel = new SinkMessageHandler(new ModelChannel(link, MessageFactoryB.getInstance()));

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The parcel holds the interface token, then the int, then the string, in the order the
        // binder reads them for transaction code 3.
        data.writeInterfaceToken("com.huawei.onehopassistantsdk.IOnehopVelteLioInterface");
        data.writeInt(9);
        data.writeString("open-window");
        binder.transact(3, data, reply, 0);
        // Rethrows any exception the service wrote into the reply, so a failed call fails the test
        // here.
        reply.readException();
        // Idles the sink manager's handler looper so any send queued there has run before the link
        // is inspected.
        shadowOf(sink.handler.getLooper()).idle();

        assertEquals(1, link.sent.size());
        byte[] bytes = link.sent.get(0);
        // Decodes from offset 0 over the full length, and the result must be a
        // TypedIntStringMessage260 carrying 9 and the sent text.
        Object decoded = MessageFactoryB.getInstance().decode(bytes, bytes.length, 0);
        assertTrue(decoded instanceof TypedIntStringMessage260);
        assertEquals(9, ((TypedIntStringMessage260) decoded).extraInt);
        assertEquals("open-window", ((TypedIntStringMessage260) decoded).text);
        sink.velteLioChannel = null;
    }
}
