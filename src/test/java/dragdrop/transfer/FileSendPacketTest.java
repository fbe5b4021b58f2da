/*
 * Checks the byte layout from FileSendPacket.toBytes by reading it back field by field with a
 * ByteBuffer, and checks that an empty name produces an empty array.
 */
package dragdrop.transfer;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileSendPacketTest {
    @Test
    public void packetLaysOutHeaderNameAndContentAndRefusesAnEmptyName() {
        byte[] content = {9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
        byte[] bytes = new FileSendPacket("ab", 3, 1, 77L, content).toBytes();
        // The 38 bytes are made up as follows: two 4-byte ints, an 8-byte long, a 4-byte name
        // length, 4 name bytes, a 4-byte content length and 10 content bytes, which is
        // 4+4+8+4+4+4+10.
        assertEquals(38, bytes.length);
        // ByteBuffer reads big-endian by default, so the numeric fields are big-endian while the
        // name text is UTF-16LE.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        assertEquals(3, buffer.getInt());
        assertEquals(1, buffer.getInt());
        assertEquals(77L, buffer.getLong());
        // The name length counts bytes, not characters: the two UTF-16 characters of "ab" give 4.
        assertEquals(4, buffer.getInt());
        byte[] name = new byte[4];
        buffer.get(name);
        assertEquals("ab", new String(name, StandardCharsets.UTF_16LE));
        assertEquals(10, buffer.getInt());
        assertEquals(9, buffer.get());

        assertEquals(0, new FileSendPacket("", 3, 1, 77L, content).toBytes().length);
    }
}
