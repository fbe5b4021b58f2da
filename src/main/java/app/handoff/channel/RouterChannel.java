/*
 * Wraps an underlying ByteChannel so outgoing data is prefixed with a service id and incoming data
 * is delivered only when it starts with that id. read builds the outbound frame and passes it to
 * the wrapped channel's read; write is the DataSink callback the wrapped channel invokes, and it
 * fans matching frames out to the registered sinks. When the wrapped channel is a HandoffChannel
 * whose needEncrypt flag is false and the frame passes isValidHeader, everything after the first
 * five bytes is AES-CBC encrypted on the way out and decrypted on the way in with that channel's
 * session key. addSink and removeSink keep this object registered on the wrapped channel only
 * while at least one sink is listed.
 */
package app.handoff.channel;

import android.util.Log;

import app.handoff2.TextHelper;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import handoff11.HicomApi;
import stream.ByteChannel;
import stream.ByteChannel.DataSink;
import util.CryptoException;
import util.HandoffSecurity;
import util.HexUtils;
import util.LogUtils;

import java.util.List;

public final class RouterChannel implements ByteChannel, DataSink {
    /**
     * Sinks that receive inbound frames; write, addSink and removeSink all lock on this list
     * itself, so dispatch and sink changes do not interleave.
     */
    public final List<DataSink> callbacks = TextHelper.synchronizedArrayList();

    /**
     * Prefix prepended to every outbound frame and required at the start of every inbound one;
     * write drops all input while it is null.
     */
    public byte[] serviceId;

    public ByteChannel channel;

    /**
     * The constructor appends this instance's hex hash code, so each router logs under its own
     * tag.
     */
    public String logTag = "Handof-RouterCh_";

    public RouterChannel(byte[] serviceId, ByteChannel channel) {
        logTag += Integer.toHexString(hashCode());
        this.serviceId = serviceId;
        this.channel = channel;
        LogUtils.logInfo(logTag, "-new: " + this
            + " channel " + channel + " svcId " + HexUtils.bytesToHexAll(serviceId));
    }

    /**
     * Outbound path: copies serviceId then buf into a new array (a 2-byte id and 4-byte buf give 6
     * bytes), may encrypt it, and returns whatever the wrapped channel's read returns for the
     * result.
     */
    @Override
    public int read(byte[] buf) {
        byte[] priVaildData = new byte[buf.length + serviceId.length];
        System.arraycopy(serviceId, 0, priVaildData, 0, serviceId.length);
        System.arraycopy(buf, 0, priVaildData, serviceId.length, buf.length);
        byte[] cipherText;
        byte[] iv;
        if (channel instanceof HandoffChannel) {
            // The header test runs on the combined array, so the service id supplies its leading
            // bytes.
            if (!((HandoffChannel) channel).needEncrypt && (isValidHeader(priVaildData))) {
                String message = HandoffSecurity.toHex(priVaildData, priVaildData.length);
                String header = null;
                try {
                    // Ten hex characters are the first five bytes, which stay unencrypted as the
                    // frame header.
                    header = message.substring(0, 10);
                } catch (StringIndexOutOfBoundsException ex) {
                    Log.e(logTag, TextHelper.startBuilder("write: e:").append(ex.getMessage()).toString());
                }
                // A fresh 16-byte IV per frame; it is sent in clear right after the header so
                // write can read it back.
                iv = HandoffSecurity.generateRandomBytes(16);
                // Everything after the five header bytes is encrypted, e.g. a 21-byte frame gives
                // a 16-byte plaintext.
                byte[] plainText = new byte[priVaildData.length - 5];
                try {
                    System.arraycopy(priVaildData, 5, plainText, 0, plainText.length);

                    // Encrypt
                    cipherText = HandoffSecurity.aesCbcEncrypt(plainText,
                        ((HandoffChannel) channel).getSessionKey(), iv);
                } catch (IndexOutOfBoundsException | ArrayStoreException | NullPointerException | CryptoException ex) {
                    Log.e(logTag,
                        TextHelper.startBuilder("write AES_CBC_Encrypt Exception  error ")
                            .append(ex.getLocalizedMessage()).toString());
                    // Any failure while building or encrypting the plaintext returns -30, and
                    // nothing reaches the wrapped channel.
                    return -30;
                }
                if (cipherText == null) {
                    Log.e(logTag, "write AES_CBC_Encrypt  error");
                    return -30;
                }

                // Reassembles the frame as hex: header, IV, then ciphertext, so 5 + 16 +
                // ciphertext-length bytes are sent.
                String fullText = SinkLogHelper.newBuilderWith(header,
                    HandoffSecurity.toHex(iv, iv.length))
                    .append(HandoffSecurity.toHex(cipherText, cipherText.length)).toString();

                priVaildData = HandoffSecurity.hexToBytes(fullText, fullText.length());
            }
        } else {
            Log.e(logTag, "mChannel not instanceof TransportChannel");
        }

        // Also reached for unencrypted frames, including when the wrapped channel is not a
        // HandoffChannel.
        return this.channel.read(priVaildData);
    }

    /**
     * Inbound path, called by the wrapped channel once addSink has registered this router as its
     * sink. For encrypted frames offset is handed to toHex where read passes a length, and is
     * replaced by the decrypted frame's length afterwards.
     */
    @Override
    public void write(byte[] buf, int offset, int count) {
        byte[] cipherText;
        byte[] realyData = buf;
        if (serviceId == null) {
            Log.w(logTag, "onDataRead mServiceId is null");
            return;
        }
        if (channel instanceof HandoffChannel) {
            if (!((HandoffChannel) channel).needEncrypt && (isValidHeader(buf))) {
                // Decrypt
                String tmpBuff = HandoffSecurity.toHex(buf, offset);
                String header;
                // Splits the hex by the layout read produces: characters 0–9 header, 10–41 the
                // 16-byte IV, the rest ciphertext; a frame too short for this throws
                // IndexOutOfBoundsException and is dropped.
                try {
                    header = tmpBuff.substring(0, 10);
                    String ivstr = tmpBuff.substring(10, 32 + 10);
                    String cipherStr = tmpBuff.substring(10 + 32);
                    byte[] sessionKey = ((HandoffChannel) channel).getSessionKey();
                    cipherText = HandoffSecurity.aesCbcDecrypt(
                        HandoffSecurity.hexToBytes(cipherStr, cipherStr.length()), sessionKey,
                        HandoffSecurity.hexToBytes(ivstr, ivstr.length()));
                } catch (CryptoException | IndexOutOfBoundsException ex) {
                    Log.w(logTag, TextHelper
                        .startBuilder("onDataRead AES_CBC_Decrypt Exception error .")
                        .append(ex.getLocalizedMessage()).toString());
                    // A failed decryption drops the frame; no sink is called.
                    return;
                }
                if (cipherText == null) {
                    Log.w(logTag, "onDataRead AES_CBC_Decrypt error");
                    return;
                }

                String allText = TextHelper.startBuilder(header)
                    .append(HandoffSecurity.toHex(cipherText, cipherText.length)).toString();

                realyData = HandoffSecurity.hexToBytes(allText, allText.length());
                // The rebuilt frame is header plus plaintext, and offset becomes its length, e.g.
                // 16 plaintext bytes give 21.
                offset = cipherText.length + 5;
            }
        } else {
            Log.e(logTag, "mChannel not instanceof TransportChannel");
        }

        // Only frames beginning with this router's service id reach the sinks; others are ignored
        // without logging.
        if (isServiceIdMatch(realyData, serviceId)) {
            synchronized (callbacks) {
                DataSink[] sinks = this.callbacks.toArray(new DataSink[0]);
                int sinkCount = sinks.length;

                if (sinkCount == 0) {
                    Log.w(logTag, "onDataRead cbCount is 0");
                }

                // The sinks are copied on entry. A sink that removes itself inside write re-enters
                // the same monitor and shrinks the list, but the copy still holds every sink, so
                // none that follow it is skipped.
                for (int i = 0; i < sinkCount; i += 1) {
                    try {
                        DataSink cb = sinks[i];
                        if (cb != null) {
                            // Each sink receives the same array with start offset minus the id
                            // length and a count equal to the id length; an
                            // IndexOutOfBoundsException from one sink is logged and the loop
                            // continues with the next.
                            cb.write(realyData, offset - serviceId.length, serviceId.length);
                        }
                    } catch (IndexOutOfBoundsException ex) {
                        Log.e(logTag,
                            "onDataRead: exception: mListReadCB.get i = " + i
                                + " cbCount " + sinkCount);
                    }
                }
            }
        }
    }

    /**
     * Registers this router on the wrapped channel only when the list goes from empty to one
     * entry; the count is read under the lock but the channel call is made outside it. Returns
     * true in every case.
     */
    @Override
    public boolean addSink(DataSink callback) {
        int count;
        synchronized (callbacks) {
            callbacks.add(callback);
            count = callbacks.size();
        }

        // if is the first callback, register on the underlying channel
        if (count == 1) {
            this.channel.addSink(this);
        }

        return true;
    }

    /**
     * Unregisters from the wrapped channel whenever the list is empty afterwards, which includes
     * removing an unlisted sink from an already empty list.
     */
    @Override
    public void removeSink(DataSink callback) {
        int count;
        synchronized (callbacks) {
            callbacks.remove(callback);
            count = callbacks.size();
        }

        // if no callback, remove this from the underlying channel
        if (count == 0) {
            this.channel.removeSink(this);
        }
    }

    /**
     * Prefix test: true when data starts with every byte of serviceid. Id {1,2} matches {1,2,9}
     * but not {1} (too short) or {1,3}; null data gives false and an empty id matches any non-null
     * data.
     */
    public boolean isServiceIdMatch(byte[] data, byte[] serviceid) {
        if (data == null) {
            return false;
        }

        boolean match = true;
        for (int i = 0; i < serviceid.length; i++) {
            if (data.length <= i) {
                match = false;
                break;
            }

            if (data[i] != serviceid[i]) {
                match = false;
            }

            if (!match) {
                break;
            }
        }

        return match;
    }

    /**
     * Check if the message is a valid header.
     *
     * @return true if message is a valid header.
     */
    public boolean isValidHeader(byte[] message) {
        // Needs at least five message bytes and an ack frame of at least three; byte 0 is never
        // compared.
        final byte[] validHead = HicomApi.getAckFrame();
        if (message == null || message.length < 5 || validHead == null || validHead.length < 3) {
            return false;
        }
        // Bytes 1 and 2 must equal the ack frame's, byte 3 must be 1 and byte 4 must be 2 or 130;
        // masking with 0xff makes 130 reachable since Java bytes are signed.
        return (message[1] == validHead[1]) && (message[2] == validHead[2])
            && ((message[3] & 0xff) == 1)
            && ((((message[4] & 0xff) == 2) || ((message[4]
            & 0xff) == 130)));
    }

    /**
     * Gives false when there is no wrapped channel instead of throwing.
     */
    @Override
    public boolean connect(ByteChannel ch) {
        return (this.channel != null) && this.channel.connect(ch);
    }

    @Override
    public void setPaused(boolean flag) {
        channel.setPaused(flag);
    }
}
