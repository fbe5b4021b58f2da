package app.handoff11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import app.handoff.channel.ModelChannel;
import app.handoff.message.ExtendedDetailedMessage;
import app.tlv.TlvItem;
import handoff2.HandoffCreatorRegistry;
import protocol.IntMessage;
import protocol.RecordMessage;
import protocol.SessionState;
import state.RetryState;
import stream.ByteChannel;

@RunWith(RobolectricTestRunner.class)
public class ShareScreenMessageHandlerTest {
    /** The byte link to the PC: keeps what the phone sends, hands the PC's bytes to the sink. */
    private static final class PcLink implements ByteChannel {
        final List<byte[]> sent = new ArrayList<>();
        DataSink sink;

        @Override
        public boolean connect(ByteChannel byteChannel) {
            return false;
        }

        @Override
        public int read(byte[] bytes) {
            sent.add(bytes);
            return 0;
        }

        @Override
        public void setPaused(boolean isPaused) {
        }

        @Override
        public boolean addSink(DataSink dataSink) {
            sink = dataSink;
            return true;
        }

        @Override
        public void removeSink(DataSink dataSink) {
            sink = null;
        }

        void fromPc(TlvItem item) {
            byte[] bytes = HandoffCreatorRegistry.INSTANCE.encode(item);
            sink.write(bytes, bytes.length, 0);
        }

        TlvItem lastSent() {
            byte[] bytes = sent.get(sent.size() - 1);
            return HandoffCreatorRegistry.INSTANCE.decode(bytes, bytes.length, 0);
        }
    }

    private PcLink link;

    @Before
    public void startServer() {
        link = new PcLink();
        new ShareScreenMessageHandler(new ModelChannel(link, HandoffCreatorRegistry.INSTANCE)).start();
    }

    private static RecordMessage appChosen(int code, int flags) {
        RecordMessage request = new RecordMessage();
        request.id = code;
        request.name = "com.example.app";
        request.count = 1;
        request.flags = flags;
        return request;
    }

    @Test
    public void startRequestFromPcIsAcknowledgedAndSetsDualDisplay() {
        SourceShareScreenManager.getInstance().isDualDisplayAvailable = false;

        link.fromPc(appChosen(0, 1));

        assertEquals(1, link.sent.size());
        assertEquals(0, ((IntMessage) link.lastSent()).value);
        assertTrue(SourceShareScreenManager.getInstance().isDualDisplayAvailable);
    }

    @Test
    public void stopAndInvalidCodesAreNotAcknowledgedButStillSetTheDualDisplayFlag() {
        SourceShareScreenManager.getInstance().isDualDisplayAvailable = true;
        link.fromPc(appChosen(-1, 0));
        assertFalse(SourceShareScreenManager.getInstance().isDualDisplayAvailable);
        link.fromPc(appChosen(7, 1));
        assertTrue(SourceShareScreenManager.getInstance().isDualDisplayAvailable);
        assertTrue(link.sent.isEmpty());
    }

    @Test
    public void sinkScreenLockStateIsStored() {
        SessionState state = new SessionState();
        state.flag = 2;
        link.fromPc(state);
        assertEquals(2, RetryState.RetryStateHolder.INSTANCE.priority);
    }

    @Test
    public void bulkSetupToAPortNobodyListensOnFailsTheBulkChannel() throws Exception {
        SourceShareScreenManager manager = SourceShareScreenManager.getInstance();
        manager.bulkServer = new ShareScreenMessageHandler(new ModelChannel(new PcLink(), HandoffCreatorRegistry.INSTANCE));
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        ExtendedDetailedMessage response = new ExtendedDetailedMessage();
        response.code = 1;
        response.name = InetAddress.getLoopbackAddress().getHostAddress();
        response.flags = port;

        link.fromPc(response);

        long deadline = System.currentTimeMillis() + 10000;
        while (manager.bulkServer != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertNull(manager.bulkServer);
    }
}
