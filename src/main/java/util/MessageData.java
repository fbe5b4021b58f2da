/*
 * Wraps one message: its raw bytes, a tag, and a Bundle of extra byte arrays keyed by even-length
 * hex positions. length is fixed at construction as one less than the array length, and
 * getTrimmedData copies that many bytes, so the final byte is left out.
 */
package util;

import android.os.Bundle;

import java.nio.charset.StandardCharsets;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

/**
 * 发送和接收的数据集合类
 *
 */
public final class MessageData {
    /**
     * 附加字符串数据对应的位置
     */
    private static final int EXTRA_POS = 5;

    /**
     * 数据字节数组
     */
    public byte[] data;

    /**
     * 数据长度（不含最后一个字节）
     */
    public int length;

    /**
     * 报文tag
     */
    public String tag;

    /**
     * 额外数据
     */
    public Bundle extras;

    /**
     * 构造函数，用于创建报文对象
     *
     * @param data   报文数据
     * @param tag    报文tag
     * @param extras 额外数据
     */
    public MessageData(byte[] data, String tag, Bundle extras) {
        this.data = data;
        // A null array throws here, and an empty one gives -1, which makes getTrimmedData throw
        // when it allocates.
        this.length = data.length - 1;
        this.tag = tag;
        this.extras = extras;
    }

    /**
     * 获取报文中附加数据（解码为utf-8的string）
     *
     * @return string
     */
    public String getDecodedString() {
        // Position 5 maps to the key "05"; an absent or empty entry gives "".
        byte[] bytes = getExtraBytes(EXTRA_POS);
        if (bytes.length == 0) {
            return "";
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 获取去掉最后一个字节的报文字节数组
     *
     * @return 报文字节数组
     */
    public byte[] getTrimmedData() {
        byte[] trimmedData = new byte[length];
        System.arraycopy(this.data, 0, trimmedData, 0, length);
        return trimmedData;
    }

    /**
     * 通过position获取对应的字节数组
     *
     * @param position 指定的postion
     * @return 对应的postion数组
     */
    public byte[] getExtraBytes(final int position) {
        // Keys are hex padded to an even length: 5 gives "05", 255 gives "ff" and 256 gives
        // "0100". A missing key returns an empty array, and a present one is returned as a copy.
        String pos = Integer.toHexString(position);
        if (pos.length() % 2 != 0) {
            pos = SinkLogHelper.concatStrings("0", pos);
        }
        byte[] bytes = extras.getByteArray(pos);
        if (bytes == null) {
            return new byte[0];
        } else {
            return bytes.clone();
        }
    }

    /**
     * 获取报文数据
     *
     * @return 报文数据字节数组
     */
    public byte[] getData() {
        return data.clone();
    }
}
