package app.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkP2pConnManager;

import handoff.protocol.ConnectionConfigMessage;
import protocol.BytesMessage;
import protocol.FileBatch;
import protocol.FileInfo;
import protocol.MessageRegistry;
import protocol.MessageRegistryBeta;

@RunWith(RobolectricTestRunner.class)
public class TlvCodecTest {
    @Test
    public void bytesToIntReadsOneToFourBytesBigEndianAndRefusesOtherLengths() {
        TlvParcel parcel = new TlvParcel();
        assertEquals(258, parcel.bytesToInt(new byte[] {0x01, 0x02}, 0, 2));
        assertEquals(255, parcel.bytesToInt(new byte[] {(byte) 0xFF}, 0, 1));
        assertEquals(0x010203, parcel.bytesToInt(new byte[] {0x09, 0x01, 0x02, 0x03}, 1, 3));
        assertEquals(Integer.MIN_VALUE, parcel.bytesToInt(new byte[] {(byte) 0x80, 0, 0, 0}, 0, 4));
        assertEquals(-1, parcel.bytesToInt(new byte[] {1, 2, 3, 4, 5}, 0, 5));
        assertEquals(-1, parcel.bytesToInt(new byte[] {1, 2}, 0, 0));
        assertEquals(-1, parcel.bytesToInt(new byte[] {1, 2}, 1, 2));
    }

    @Test
    public void parseNodesReadsBase128LengthsAndRejectsShortBuffers() throws TlvException {
        assertArrayEquals(new byte[] {(byte) 0x81, 0x48}, TlvUtil.encodeLength(200));
        assertArrayEquals(new byte[] {0}, TlvUtil.encodeLength(0));
        byte[] record = new byte[3 + 200];
        record[0] = 5;
        record[1] = (byte) 0x81;
        record[2] = 0x48;
        List<TlvNode> nodes = TlvUtil.parseNodes(record, 0, record.length, 0);
        assertEquals(1, nodes.size());
        assertEquals(5, nodes.get(0).tag);
        assertEquals(200, nodes.get(0).value.length);

        assertTrue(TlvUtil.parseNodes(new byte[0], 0, 0, 0).isEmpty());
        for (byte[] bad : Arrays.asList(new byte[] {5}, new byte[] {5, 3, 'a'}, new byte[] {5, (byte) 0x81})) {
            try {
                TlvUtil.parseNodes(bad, 0, bad.length, 0);
                fail("accepted " + Arrays.toString(bad));
            } catch (TlvException expected) {
                // a record must fit in the buffer
            }
        }
    }

    @Test
    public void decodeGivesNullForMalformedShortOrUnknownBuffers() {
        MessageRegistry registry = MessageRegistry.INSTANCE;
        // type 258 then a field claiming 5 bytes where only 1 follows
        byte[] malformed = {0x01, 0x02, 0x01, 0x05, 'a'};
        assertNull(registry.decode(malformed, malformed.length, 0));
        assertNull(registry.decode(new byte[] {0x01}, 1, 0));
        assertNull(registry.decode(null, 0, 0));
        byte[] unknownType = {0x7F, 0x7E, 0x01, 0x01, 'a'};
        assertNull(registry.decode(unknownType, unknownType.length, 0));
    }

    @Test
    public void bytesMessageBodyRoundTrips() {
        BytesMessage message = new BytesMessage();
        message.code = 7;
        message.body = new byte[] {1, 2, 3};
        byte[] bytes = MessageRegistry.INSTANCE.encode(message);
        BytesMessage back = (BytesMessage) MessageRegistry.INSTANCE.decode(bytes, bytes.length, 0);
        assertNotNull(back);
        assertEquals(7, back.code);
        assertArrayEquals(new byte[] {1, 2, 3}, back.body);
    }

    @Test
    public void parcelableListsRoundTripWithEmptyAndFilledLists() {
        FileBatch batch = new FileBatch();
        batch.kind = 3;
        batch.name = "";
        batch.files = new ArrayList<>();
        batch.files.add(new FileInfo(1, null, "a.txt", 10L, new byte[] {1, 2}, 5L, "/sdcard/a.txt", "text/plain", null, "me", 0, 4L));
        batch.files.add(new FileInfo(2, null, "b.jpg", 20L, null, 6L, null, null, null, null, 1, 7L));
        byte[] bytes = MessageRegistry.INSTANCE.encode(batch);
        FileBatch back = (FileBatch) MessageRegistry.INSTANCE.decode(bytes, bytes.length, 0);
        assertNotNull(back);
        assertEquals(3, back.kind);
        assertEquals("", back.name);
        assertEquals(2, back.files.size());
        FileInfo first = (FileInfo) back.files.get(0);
        assertEquals("a.txt", first.name);
        assertEquals(10L, first.size);
        assertArrayEquals(new byte[] {1, 2}, first.digest);
        assertEquals("/sdcard/a.txt", first.path);
        FileInfo second = (FileInfo) back.files.get(1);
        assertEquals(2, second.type);
        assertEquals("b.jpg", second.name);
        assertNull(second.path);
        assertEquals(1, second.status);

        batch.files.clear();
        batch.name = null;
        bytes = MessageRegistry.INSTANCE.encode(batch);
        back = (FileBatch) MessageRegistry.INSTANCE.decode(bytes, bytes.length, 0);
        assertTrue(back.files.isEmpty());
        assertNull(back.name);
    }

    @Test
    public void connectionConfigShortFormSentWithinTenZeroSubnetReadsBackItsMaxFrame() {
        HandoffSinkConnManager sink = HandoffSinkConnManager.getInstance();
        HandoffSinkP2pConnManager p2p = HandoffSinkP2pConnManager.getInstance();
        HandoffSinkP2pConnManager earlierP2p = sink.p2pConnManager;
        String earlierIp = p2p.localIp;
        int earlierMode = p2p.connectionMode;
        try {
            // A P2P group client at 10.0.3.7 has its remote address, the gateway 10.0.3.1, in the
            // short form's subnet.
            sink.p2pConnManager = p2p;
            p2p.localIp = "10.0.3.7";
            p2p.connectionMode = 2;
            ConnectionConfigMessage config = new ConnectionConfigMessage();
            config.sinkType = 0;
            config.maxFrame = 3;
            config.token = "udid";
            byte[] bytes = MessageRegistryBeta.INSTANCE.encode(config);
            ConnectionConfigMessage back =
                (ConnectionConfigMessage) MessageRegistryBeta.INSTANCE.decode(bytes, bytes.length, 0);
            assertNotNull(back);
            assertEquals(3, back.maxFrame);
            assertNull(back.payload);
            assertEquals(-1, back.fallbackMode);
            assertEquals("udid", back.token);
        } finally {
            p2p.localIp = earlierIp;
            p2p.connectionMode = earlierMode;
            sink.p2pConnManager = earlierP2p;
        }
    }
}
