/*
 * Receives stream bytes from an AbstractStreamChannel and reposts each accepted chunk as message 1
 * to its listener's handler, with arg1 the total byte count and arg2 the extra length. The
 * constructor registers it as a sink, so data can arrive before a listener is set; such data are
 * copied and then dropped.
 */
package handoff.stream;

import android.os.Message;
import android.util.Log;

import stream.ByteChannel;
import stream.ByteChannel.DataSink;

import app.handoff14.HandoffChannel;

import app.handoff2.TextHelper;

public final class HandoffDataReceiver implements DataSink {
    public static final String TAG = TextHelper.appendSimpleName(HandoffDataReceiver.class, TextHelper.startBuilder("Handof - "));
    public ByteChannel transport;
    public Listener listener;

    public HandoffDataReceiver(ByteChannel byteChannel) {
        transport = byteChannel;
        ((AbstractStreamChannel) transport).addSink(this);
    }

    @Override
    public final synchronized void write(byte[] buffer, int length, int extraLength) {
        if (buffer == null) {
            Log.e(TAG, "buffer is null");
        } else if (buffer.length < extraLength + length) {
            StringBuilder sb = new StringBuilder();
            sb.append("incomplete buffer! buffer.length=");
            sb.append(buffer.length);
            sb.append(",expected length is:");
            sb.append(extraLength);
            sb.append("+");
            sb.append(length);
            Log.e(TAG, sb.toString());
        } else {
            // The handler gets its own copy, independent of later reuse of the caller's buffer.
            byte[] dataBytes = new byte[(extraLength + length)];
            System.arraycopy(buffer, 0, dataBytes, 0, dataBytes.length);
            Listener currentListener = listener;
            if (currentListener != null) {
                // The listener must be a HandoffChannel, or this cast throws.
                HandoffChannel streamListener = (HandoffChannel) currentListener;
                if (streamListener.handler != null) {
                    Message msg = streamListener.handler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = extraLength + length;
                    msg.arg2 = extraLength;
                    msg.obj = dataBytes;
                    streamListener.handler.sendMessage(msg);
                } else {
                    Log.e(HandoffChannel.TAG, "sendMessageToHandler: obtainMessage get null");
                }
            }
        }
    }

    /**
     * Has no methods; write() casts any listener to HandoffChannel, so only that type works here.
     */
    public interface Listener {
    }
}
