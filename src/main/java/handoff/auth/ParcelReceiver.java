/*
 * Base for receivers bound to one ModelChannel. start registers the object as the channel's
 * receiver, and stop detaches and drops the channel under this object's lock. stopIfSameChannel
 * stops only when the model channel holds the given byte channel.
 */
package handoff.auth;

import android.content.Context;

import app.handoff.channel.ModelChannel;
import app.handoff11.AppLogger;

import stream.ByteChannel;
import stream.ControlChannel;

public abstract class ParcelReceiver implements ModelChannel.Receiver {
    public Context context;

    public ModelChannel channel;

    public ParcelReceiver(Context context, ModelChannel modelChannel) {
        this.channel = modelChannel;
        this.context = context;
    }

    public final void start() {
        ModelChannel modelChannel = this.channel;
        if (modelChannel == null) {
            AppLogger.error("handoff parcel reciver", "start error of mModelChannel null");
            return;
        }
        modelChannel.setReceiver(this);
        AppLogger.info("handoff parcel reciver", "start");
    }

    /**
     * Only the first call finds a channel to detach; later calls do nothing.
     */
    public void stop() {
        synchronized (this) {
            if (this.channel != null) {
                AppLogger.info("handoff parcel reciver", "stop " + this);
                this.channel.detach();
                this.channel = null;
            }
        }
    }

    public final void stopIfSameChannel(ControlChannel ctrlChannel) {
        if (canHandle(ctrlChannel)) {
            stop();
        } else {
            AppLogger.info("handoff parcel reciver", "data channel is not same. don't stop.");
        }
    }

    /**
     * Returns false once stop has cleared the channel, so a repeated stopIfSameChannel only logs.
     */
    public final boolean canHandle(ByteChannel ch) {
        ModelChannel modelChannel = channel;
        return modelChannel != null && modelChannel.hasChannel(ch);
    }
}
