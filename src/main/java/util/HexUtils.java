/*
 * Converts between bytes and hexadecimal text: one byte, space-separated or compact arrays,
 * six-byte MAC strings, and hex strings back to byte arrays. Each byte is masked with 0xFF so
 * negative bytes print as two unsigned digits. Invalid input returns null instead of throwing.
 * bytesToHexAll delegates to bytesToHex with the full array length.
 */
package util;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

import app.handoff2.TextHelper;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

/**
 * 字节与字符转换工具类
 */
public final class HexUtils {
    public static final String TAG;

    static {
        // Built once in the static initializer from the "Handoff - " prefix and this class, then
        // used as the log tag.
        TAG = TextHelper.appendSimpleName(HexUtils.class, TextHelper.startBuilder("Handoff - "));
    }

    /**
     * 字节码转十六进制字符串。例如： 10->0a
     *
     * @param byteValue 字节码
     * @return 字节对应的十六进制字符串
     */
    public static String byteToHex(final byte byteValue) {
        // The mask turns byte -1 into 255 ("ff"), and 10 gives "a", which is padded to "0a".
        // Output stays lowercase here, unlike the array variants.
        String hex = Integer.toHexString(byteValue & 0xFF);
        if (hex.length() == 1) {
            hex = SinkLogHelper.concatStrings("0", hex);
        }
        return hex;
    }

    /**
     * 字节数组转十六进制字符串数组。例如： {10,11}->0A 0B
     *
     * @param bytes  待转换的字节数组
     * @param length 数组长度
     * @return 字节数组十六进制字符串
     */
    public static String bytesToHex(final byte[] bytes, final int length) {
        if (bytes == null) {
            return null;
        }

        // A length larger than the array is clamped, so {10,11} with length 5 gives "0A 0B". A
        // zero or negative length gives "".
        int realLen = length;
        if (realLen > bytes.length) {
            realLen = bytes.length;
        }

        StringBuilder ret = new StringBuilder("");
        for (int i = 0; i < realLen; ++i) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                ret.append("0");
                ret.append(hex);
                ret.append(" ");
            } else {
                ret.append(hex);
                ret.append(" ");
            }
        }
        // Each byte adds a trailing space, and trim drops the final one.
        return ret.toString().toUpperCase(Locale.ENGLISH).trim();
    }

    /**
     * 字节数组转十六进制字符串数组。例如： {10,11}->0A0B
     *
     * @param bytes  待转换的字节数组
     * @param length 数组长度
     * @return 字节数组十六进制字符串
     */
    public static String bytesToHexCompact(final byte[] bytes, final int length) {
        if (bytes == null) {
            return null;
        }
        // Unlike bytesToHex, an oversized length returns null instead of being clamped. For
        // example, {10,11} with length 2 gives "0A0B".
        if (length > bytes.length) {
            return null;
        }

        StringBuilder ret = new StringBuilder("");
        for (int i = 0; i < length; ++i) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                ret.append("0");
                ret.append(hex);
            } else {
                ret.append(hex);
            }
        }
        return ret.toString().toUpperCase(Locale.ENGLISH).trim();
    }

    /**
     * 字节数组转 MAC 地址。例如：{10,11,....} -> 0A:0B:....
     *
     * @param bytes 字节数组
     * @return MAC 地址
     */
    public static String macToString(byte[] bytes) {
        if ((bytes == null) || (bytes.length != 6)) {
            return null;
        }

        String ret = null;
        try {
            // For a Byte argument, %02X prints a negative value as unsigned, so -1 prints as "FF".
            // Exactly six bytes are required, and any other length returns null before formatting.
            ret = String.format(Locale.ENGLISH, "%02X:%02X:%02X:%02X:%02X:%02X", bytes[0], bytes[1],
                    bytes[2], bytes[3], bytes[4], bytes[5]);
        } catch (IllegalFormatException exception) {
            Log.e(TAG, "byteToMacString error ");
        }
        return ret;
    }

    /**
     * 十六进制字符串转字节数组。例如： 0A0B->{10,11}
     *
     * @param str 十六进制字符串
     * @return 转换后的字节数组
     */
    public static byte[] hexToBytes(String str) {
        if (str == null) {
            return null;
        }

        // Spaces are removed first, so "0A 0B" and "0A0B" both give {10,11}. Integer division
        // ignores an odd trailing digit, so "0A0" gives {10}.
        String newStr = str.replace(" ", "");
        int length = newStr.length() / 2;
        byte[] hexChars = new byte[length];
        int num = 2;

        for (int i = 0; i < length; i++) {
            try {
                int pos = i * num;
                String high = newStr.substring(pos, pos + 1);
                String low = newStr.substring(pos + 1, pos + num);
                // Each pair is parsed as base 16. A non-hex pair such as "ZZ" makes the whole
                // method return null rather than a partial array.
                int value = Integer.parseInt(high + low, 16);
                hexChars[i] = CommUtils.intToByte(value);
            } catch (NumberFormatException exception) {
                Log.e(TAG, "hexToBytes: NumberFormatException occur " + exception);
                return null;
            } catch (StringIndexOutOfBoundsException exception) {
                Log.e(TAG, "hexToBytes: StringIndexOutOfBoundsException occur " + exception);
                return null;
            }
        }
        return hexChars;
    }

    /**
     * 字节数组转字符串。
     *
     * @param src 字节数组
     * @return 对应的字符串
     */
    public static String bytesToHexAll(byte[] src) {
        if (src == null) {
            return null;
        }
        // A null array returns null here, before length is read.
        return bytesToHex(src, src.length);
    }
}
