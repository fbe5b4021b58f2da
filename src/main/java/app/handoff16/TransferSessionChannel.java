/*
 * Adapts a session Channel to the drag command protocol: start registers this object as the
 * channel's data sink, write parses incoming packets and forwards the command to transportInput,
 * and send frames outgoing commands and passes them to the channel. stop unregisters the sink and
 * clears both references, after which send does nothing.
 */
package app.handoff16;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.handoff2.TextHelper;
import app.metrics.ChannelDataListener;
import channel.Channel;
import stream.ByteChannel;
import util.LogUtils;

/**
 * Session based channel that exchanges drag command packets with the PC.
 */
public final class TransferSessionChannel implements ByteChannel.DataSink, ChannelDataListener {
    private static final String TAG = "Handoff-TransferSessionChannel";

    public Channel channel;

    public TransportInput transportInput;

    public TransferSessionChannel(Channel channel) {
        this.channel = channel;
    }

    public void start() {
        LogUtils.logInfo(TAG, "start...");
        if (channel != null) {
            channel.addSink(this);
        }
    }

    public void stop() {
        LogUtils.logInfo(TAG, "stop...");
        if (channel != null) {
            channel.removeSink(this);
            channel = null;
        }
        if (transportInput != null) {
            transportInput = null;
        }
    }

    @Override
    public void send(final short cmdCode, final byte[] message) {
        TextHelper.logDebugStringInt("send cmdcode to pc type :", cmdCode, TAG);
        // The outgoing frame is 21 header bytes plus the message, in the same layout
        // ClientReadLoop reads; a 10-byte message gives a 31-byte array whose first int is 27, the
        // bytes after the length field.
        ByteBuffer buffer = ByteBuffer.allocate((message == null ? 0 : message.length) + 21);
        buffer.putInt((message == null ? 0 : message.length) + 17);
        buffer.put((byte) 4);
        buffer.putInt(0);
        // Matches the flag value ClientReadLoop requires before dispatching.
        buffer.putShort((short) 170);
        buffer.putShort(cmdCode);

        buffer.putInt(0);
        if (message != null) {
            buffer.putInt(message.length);
            buffer.put(message);
        } else {
            buffer.putInt(0);
        }
        if (channel != null) {
            channel.read(buffer.array());
        }
    }

    @Override
    public void write(byte[] input, int offset, int len) {
        LogUtils.logInfo(TAG, TextHelper.startBuilder("parseSessionBytes input=").append(Arrays.toString(input)).toString());
        // Incoming frames carry an 11-byte prefix (length 4, pdu type 1, request id 4, command 2)
        // with no flag field; shorter input is logged and dropped.
        if (input.length < 11) {
            Log.e(TAG, TextHelper.startBuilder("input.length=").append(input.length).append(" is too short").toString());
        } else {
            int totalLen;
            short cmdType;
            ByteBuffer buffer = ByteBuffer.wrap(input);
            totalLen = buffer.getInt();
            byte pduType = buffer.get();
            int requestId = buffer.getInt();
            cmdType = buffer.getShort();
            LogUtils.logInfo(TAG, TextHelper.buildFiveParts("totalLen: ", totalLen, ", pduType: ", pduType, ", requestId: ").append(requestId)
                    .toString());
            // Everything after the prefix is forwarded; offset and len are not used, so the whole
            // array is parsed.
            byte[] commonMsg = Arrays.copyOfRange(input, buffer.position(), input.length);
            this.transportInput.receiveCommandMsgFromPc(cmdType, commonMsg);
        }
    }
}
