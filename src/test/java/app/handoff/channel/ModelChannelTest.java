package app.handoff.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.hwddmp.sessionservice.Session;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.tlv.TlvItem;
import channel.BidirectionalChannel;
import protocol.MessageRegistry;
import protocol.Transfer;

@RunWith(RobolectricTestRunner.class)
public class ModelChannelTest {
    /** A message sent through a session channel with its registry comes back with the same fields. */
    @Test
    public void messageSentOverTheChannelDecodesToTheSameFields() {
        List<byte[]> sent = new ArrayList<>();
        Session peerSession = new Session("phone", "pc", "peer-1", true, 1L) {
            @Override
            public int sendBytes(byte[] data) {
                sent.add(data);
                return 0;
            }
        };
        BidirectionalChannel channel = new BidirectionalChannel(null, null, true, null);
        channel.attachSession(peerSession);
        channel.attachSession(new Session("phone", "pc", "peer-1", true, 2L));
        ModelChannel modelChannel = new ModelChannel(channel, MessageRegistry.INSTANCE);
        List<TlvItem> received = new ArrayList<>();
        modelChannel.setReceiver(received::add);

        Transfer out = new Transfer();
        out.id = 7;
        out.name = "report.pdf";
        out.state = 2;
        out.owner = "";
        out.startedAt = 1_700_000_000_000L;
        out.progress = 55;
        out.retries = 1;
        out.deadline = -1L;
        assertEquals(0, modelChannel.send(out));
        channel.receive(sent.get(0));

        assertEquals(1, received.size());
        assertTrue(received.get(0) instanceof Transfer);
        Transfer in = (Transfer) received.get(0);
        assertEquals(7, in.id);
        assertEquals("report.pdf", in.name);
        assertEquals(2, in.state);
        assertEquals("", in.owner);
        assertEquals(1_700_000_000_000L, in.startedAt);
        assertEquals(55, in.progress);
        assertEquals(1, in.retries);
        assertEquals(-1L, in.deadline);
    }
}
