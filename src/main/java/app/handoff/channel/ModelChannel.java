/*
 * Decodes bytes arriving from a ByteChannel into TlvItem objects with a TlvCodec and hands them to
 * a Receiver. While no receiver is set, it buffers up to 50 items. The constructor registers the
 * instance as a sink on the channel, and detach removes it. send encodes an item and pushes the
 * bytes out through the channel's read method. write and setReceiver are both synchronized, so
 * while setReceiver flushes the queue in FIFO order, incoming data waits and cannot overtake
 * buffered items.
 */
package app.handoff.channel;

import android.util.Log;

import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import stream.ByteChannel;
import stream.ByteChannel.DataSink;
import util.LogUtils;

import java.util.concurrent.ArrayBlockingQueue;

public final class ModelChannel implements DataSink {
    private static final int MAX_DATA_COUNT = 50;

    public String logTag = "Handoff-ModelCh_";

    public TlvCodec cmdSet;

    public ByteChannel channel;

    public ArrayBlockingQueue queue;

    public Receiver receiver;

    public interface Receiver {
        void onDataReceived(TlvItem item);
    }

    public ModelChannel(ByteChannel channel, TlvCodec cmdSet) {
        logTag += Integer.toHexString(hashCode());
        LogUtils.logInfo(logTag, "-new: " + this
            + " channel " + channel + " cmdset " + cmdSet);
        this.channel = channel;
        this.cmdSet = cmdSet;
        this.queue = new ArrayBlockingQueue<>(MAX_DATA_COUNT);

        // add callback
        this.channel.addSink(this);
    }

    public int send(TlvItem model) {
        // Returns whatever the underlying channel's read returns for the encoded bytes.
        return this.channel.read(this.cmdSet.encode(model));
    }

    public void detach() {
        channel.removeSink(this);
    }

    @Override
    public synchronized void write(byte[] buf, int offset, int count) {
        // A null result from the codec means the bytes could not be decoded, and the data is
        // dropped.
        TlvItem data = cmdSet.decode(buf, offset, count);

        if (data == null) {
            Log.w(logTag, "onDataRead analyse data failed: model is null");
            return;
        }

        if (this.receiver != null) {
            receiver.onDataReceived(data);
        } else if (queue.size() < MAX_DATA_COUNT) {
            queue.add(data);
        } else {
            Log.w(logTag, "onDataRead: queue is full, drop data " + queue.size());
        }
    }

    public synchronized void setReceiver(Receiver receiver) {
        this.receiver = receiver;

        // A non-null receiver first gets every buffered item, oldest first. Setting null throws
        // the buffer away, so items cached before that are lost.
        if (receiver != null) {
            while (queue.size() > 0) {
                TlvItem data = (TlvItem) queue.poll();
                if (data != null) {
                    receiver.onDataReceived(data);
                }
            }
        } else {
            Log.w(logTag, "setReceiver: mReceiver is null, clear cached data!!");
            queue.clear();
        }
    }

    public boolean hasChannel(ByteChannel ch) {
        return channel != null && this.channel.connect(ch);
    }

    public void setPaused(boolean flag) {
        this.channel.setPaused(flag);
    }
}
