package app.tlv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.CommUtils;

public final class TlvUtil {
    /**
     * The top-level call passes deep 0, so containers may nest six levels below it; deeper input
     * throws.
     */
    private static final int MAX_DEEP_INDEX = 6;

    /**
     * Parses one level of records within bytes[start, start + length); a record running past that
     * range throws TlvException. A length of zero or less yields an empty list.
     */
    public static List<TlvNode> parseNodes(byte[] bytes, int start, int length, int deep) throws TlvException {
        if(deep > MAX_DEEP_INDEX)
            throw new TlvException("greater than MAX_DEEP_INDEX");
        ArrayList<TlvNode> list = new ArrayList();
        int endPosition = length + start;
        if(start < 0 || (length > 0 && length > bytes.length - start))
            throw new TlvException("invalid start or length");
        int position = start;
        while (position < endPosition) {
            int tag = bytes[position] & 0xFF;
            int valuePosition = position + 1;
            if(valuePosition >= endPosition)
                throw new TlvException("invalid position2 or endPosition");
            int valueLength = 0;
            byte b;
            // length is stored in base-128 digits; a set high bit means another digit follows
            do {
                if(valuePosition >= endPosition)
                    throw new TlvException("invalid position2 or endPosition");
                b = bytes[valuePosition];
                valuePosition++;
                if(valueLength > (Integer.MAX_VALUE >> 7))
                    throw new TlvException("invalid lengthVal");
                // Bytes 0x81 0x48 give 1 * 128 + 72 = 200.
                valueLength = valueLength * 128 + (b & Byte.MAX_VALUE);
            } while (((b >>> 7) & 0x1) == 1);
            int nextLengthPosition = valuePosition + valueLength;
            // The sum can overflow int to a negative value. These checks reject that, as well as
            // lengths running past the end.
            if(nextLengthPosition < 1 || nextLengthPosition > endPosition)
                throw new TlvException("invalid lengthVal or endPosition");
            if(valueLength < 0)
                throw new TlvException("invalid lengthVal");
            if(valueLength == 0) {
                TlvNode node = new TlvNode(tag, valueLength, null, null);
                list.add(node);
            } else if(((tag >>> 7) & 0x1) == 1) {
                // tags with the high bit set hold nested nodes
                List<TlvNode> nodes = parseNodes(bytes, valuePosition, valueLength, deep + 1);
                TlvNode node = new TlvNode(tag, valueLength, null, nodes);
                list.add(node);
            } else {
                byte[] value = new byte[valueLength];
                System.arraycopy(bytes, valuePosition, value, 0, valueLength);
                TlvNode node = new TlvNode(tag, valueLength, value, null);
                list.add(node);
            }
            position = nextLengthPosition;
        }
        return list;
    }

    // Encodes a length as big-endian base-128 digits; every byte but the last has the high bit set.
    public static byte[] encodeLength(int len) {
        // Five 7-bit digits cover 35 bits, enough for any non-negative int.
        byte[] buff = new byte[5];
        int position = 5;
        do {
            // Index 4 is filled first and holds the last digit, so only it lacks the continuation
            // bit; 0 encodes as a single 0x00, 200 as 0x81 0x48.
            int digit = len % 128 + ((--position != 4) ? 128 : 0);
            buff[position] = CommUtils.intToByte(digit);
            len /= 128;
        } while (len > 0);
        return Arrays.copyOfRange(buff, position, buff.length);
    }
}
