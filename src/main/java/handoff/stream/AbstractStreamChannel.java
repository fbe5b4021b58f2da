/*
 * Wraps another ByteChannel, adding per-frame AES-CBC encryption and fanning incoming stream
 * packets out to registered sinks. Bytes passed to read() are copied by the subclass, encrypted
 * when their header matches, and handed to the wrapped channel. Bytes arriving through write(), as
 * a sink of the wrapped channel, are decrypted when their header matches and forwarded to every
 * sink when isStreamPacket accepts their first three bytes. addSink and removeSink attach this
 * wrapper to the wrapped channel with the first sink and detach it with the last. Encryption uses
 * the hex session key held in HandoffSecurity.
 */
package handoff.stream;

import android.util.Log;

import app.handoff.channel.HandoffChannel;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import handoff11.HicomApi;

import java.util.List;

import stream.ByteChannel;
import stream.ByteChannel.DataSink;

import app.handoff2.TextHelper;

import util.CryptoException;
import util.HandoffSecurity;
import util.LogUtils;

public abstract class AbstractStreamChannel implements ByteChannel, DataSink {
    public static final String TAG = TextHelper.appendSimpleName(AbstractStreamChannel.class, TextHelper.startBuilder("Handof-"));
    public ByteChannel channel;
    /**
     * Synchronized list; size checks and the delivery loop also lock on it so sinks cannot change
     * mid-count.
     */
    public final List<DataSink> callbacks = TextHelper.synchronizedArrayList();

    public abstract byte[] copyBytes(byte[] data);

    /**
     * Receives only the first three payload bytes, which write() copies out.
     */
    public abstract boolean isStreamPacket(byte[] data);

    public AbstractStreamChannel(ByteChannel byteChannel) {
        channel = byteChannel;
    }

    @Override
    public final int read(byte[] data) {
        byte[] frameBytes = copyBytes(data);
        if (isEncrypted(frameBytes)) {
            try {
                frameBytes = encodeFrame(frameBytes);
            } catch (EncryptException e) {
                // On encryption failure the wrapped channel is not called and -30 is returned in
                // place of its result.
                return -30;
            }
        }
        return channel.read(frameBytes);
    }

    @Override
    public final void write(byte[] data, int length, int extraLength) {
        int count;
        // The count only drives the warning below; processing goes on even with no sinks.
        synchronized (callbacks) {
            count = callbacks.size();
        }
        if (count <= 0) {
            Log.w(TAG, "onDataRead cbCount is 0");
        }
        // Unencrypted data keep their given length as the Frame's count.
        Frame frame = new Frame(data, length);
        if (isEncrypted(data)) {
            try {
                frame = decodeFrame(data, length);
            } catch (FrameException e) {
                // Frames that fail to decrypt are dropped without reaching any sink.
                return;
            }
        }
        byte[] payload = frame.payload;
        int offset = frame.offset;
        synchronized (callbacks) {
            int size = callbacks.size();
            // Payloads shorter than the 3-byte prefix cannot be classified, so they are only
            // logged.
            if (payload == null || payload.length < 3) {
                LogUtils.logInfo(TAG, "Can't be processed by stream-channel.");
            } else {
                byte[] dataPrefix = new byte[3];
                System.arraycopy(payload, 0, dataPrefix, 0, dataPrefix.length);
                if (isStreamPacket(dataPrefix)) {
                    for (int index = 0; index < size; index++) {
                        DataSink dataSink = callbacks.get(index);
                        if (dataSink != null) {
                            // frame.offset is passed as the sink's length with 0 extra, so sinks
                            // get the count of valid bytes, e.g. 37 for a 32-byte plaintext plus
                            // 5-byte header.
                            dataSink.write(payload, offset, 0);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final boolean connect(ByteChannel byteChannel) {
        // A null wrapped channel yields false without throwing.
        if (channel == null || !channel.connect(byteChannel)) {
            return false;
        }
        return true;
    }

    @Override
    public final void setPaused(boolean paused) {
        channel.setPaused(paused);
    }

    @Override
    public final boolean addSink(DataSink dataSink) {
        int size;
        synchronized (callbacks) {
            callbacks.add(dataSink);
            size = callbacks.size();
        }
        // Only the first sink registers this wrapper with the wrapped channel; later sinks just
        // join the list.
        if (size == 1) {
            channel.addSink(this);
        }
        return true;
    }

    @Override
    public final void removeSink(DataSink dataSink) {
        int size;
        synchronized (callbacks) {
            callbacks.remove(dataSink);
            size = callbacks.size();
        }
        // When the last sink leaves, the wrapper detaches so the wrapped channel stops delivering
        // here.
        if (size == 0) {
            channel.removeSink(this);
        }
    }

    // Keeps the 5-byte header, then appends a random 16-byte IV and the AES-CBC encrypted body.
    public final byte[] encodeFrame(byte[] src) throws EncryptException {
        byte[] encryptData;
        // Works in hex, two characters per byte, so the first 10 characters are the 5-byte header.
        String sourceHex = HandoffSecurity.toHex(src, src.length);
        String framePrefix = null;
        try {
            framePrefix = sourceHex.substring(0, 10);
        } catch (StringIndexOutOfBoundsException e) {
            Log.e(TAG, "write: error");
        }
        // A fresh IV is generated for every frame and sent in clear after the header.
        byte[] iv = HandoffSecurity.generateRandomBytes(16);
        String nonce16Hex = HandoffSecurity.toHex(iv, iv.length);
        byte[] dataBytes = new byte[(src.length - 5)];
        System.arraycopy(src, 5, dataBytes, 0, src.length - 5);
        try {
            // The hex session key is converted to bytes on every call, so a key change applies
            // from the next frame.
            encryptData = HandoffSecurity.aesCbcEncrypt(dataBytes, HandoffSecurity.hexToBytes(HandoffSecurity.sessionKey, HandoffSecurity.sessionKey.length()), iv);
        } catch (CryptoException e) {
            Log.e(TAG, "write AES_CBC_Encrypt Exception  error ");
            throw new EncryptException();
        }
        // A null result is treated the same as a thrown CryptoException.
        if (encryptData == null) {
            Log.e(TAG, "write AES_CBC_Encrypt  error");
            throw new EncryptException();
        }
        // Output length is 5 header bytes plus 16 IV bytes plus the ciphertext length.
        String result = SinkLogHelper.newBuilderWith(framePrefix, nonce16Hex).append(HandoffSecurity.toHex(encryptData, encryptData.length)).toString();
        return HandoffSecurity.hexToBytes(result, result.length());
    }

    // Frames on a plain transport channel whose header matches the ack frame carry an encrypted body.
    public final boolean isEncrypted(byte[] data) {
        // Only a wrapped HandoffChannel is examined; any other channel makes every frame pass
        // unencrypted.
        if (channel instanceof HandoffChannel) {
            HandoffChannel handoffChannel = (HandoffChannel) channel;
            if (!handoffChannel.needEncrypt) {
                byte[] ackFrame = HicomApi.getAckFrame();
                // The & 255 compares bytes unsigned, so 0x82 (-126 as a byte) matches 130. Data
                // shorter than 5 bytes is not treated as encrypted.
                if (data.length >= 5 && data[1] == ackFrame[1] && data[2] == ackFrame[2]
                        && (data[3] & 255) == 1
                        && ((data[4] & 255) == 2 || (data[4] & 255) == 130)) {
                    return true;
                }
            }
        } else {
            Log.e(TAG, "mChannel not instanceof TransportChannel");
        }
        return false;
    }

    // Hex layout: 5-byte header, 16-byte IV, then the AES-CBC encrypted body.
    public final Frame decodeFrame(byte[] data, int length) throws FrameException {
        String sourceHex = HandoffSecurity.toHex(data, length);
        String header;
        byte[] aesCbcDecrypt;
        try {
            // Hex 0–10 is the header, 10–42 the 32-character IV (16 bytes), the rest the
            // ciphertext; data under 21 bytes fail here and become a FrameException.
            header = sourceHex.substring(0, 10);
            String nonce16Hex = sourceHex.substring(10, 42);
            String dataStr = sourceHex.substring(42);
            aesCbcDecrypt = HandoffSecurity.aesCbcDecrypt(HandoffSecurity.hexToBytes(dataStr, dataStr.length()), HandoffSecurity.hexToBytes(HandoffSecurity.sessionKey, HandoffSecurity.sessionKey.length()), HandoffSecurity.hexToBytes(nonce16Hex, nonce16Hex.length()));
        } catch (CryptoException | IndexOutOfBoundsException e) {
            Log.w(TAG, "onDataRead AES_CBC_Decrypt Exception error .");
            throw new FrameException();
        }
        if (aesCbcDecrypt == null) {
            Log.w(TAG, "onDataRead AES_CBC_Decrypt error");
            throw new FrameException();
        }
        // Rebuilds the frame as the original header followed by the plaintext, dropping the IV.
        String result = TextHelper.startBuilder(header).append(HandoffSecurity.toHex(aesCbcDecrypt, aesCbcDecrypt.length)).toString();
        byte[] out = HandoffSecurity.hexToBytes(result, result.length());
        // Count is plaintext plus 5 header bytes: a 32-byte plaintext gives 37.
        return new Frame(out, aesCbcDecrypt.length + 5);
    }

    /**
     * In every use shown, offset carries the number of valid bytes in payload: the raw length from
     * write() or plaintext plus header from decodeFrame().
     */
    public static final class Frame {
        public int offset;
        public byte[] payload;

        public Frame(byte[] payload, int offset) {
            this.offset = offset;
            this.payload = payload;
        }
    }
}
