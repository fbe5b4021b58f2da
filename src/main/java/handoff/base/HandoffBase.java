/*
 * Base for handoff handlers that talk over a ModelChannel. start registers the object as the
 * channel's receiver, sendResponse forwards TLV items to the channel, dispatch reports whether a
 * ByteChannel belongs to it, and stop detaches and drops the channel. Each of these methods is
 * synchronized on the instance, so stop cannot clear the field while another of them is using it.
 */
package handoff.base;

import app.handoff2.TextHelper;

import android.util.Log;

import app.handoff.channel.ModelChannel;

import app.tlv.TlvItem;

import stream.ByteChannel;

import util.LogUtils;

public abstract class HandoffBase implements ModelChannel.Receiver {
    public ModelChannel channel;
    
    public HandoffBase(ModelChannel channel) {
        this.channel = channel;
    }
    
    /**
     * The tag is "Handoff-" plus the runtime subclass's simple name, so each subclass logs under
     * its own tag.
     */
    public final String logTag() {
        return TextHelper.startBuilder("Handoff-").append(getClass().getSimpleName()).toString();
    }
    
    public final synchronized void sendResponse(TlvItem tlv) {
        LogUtils.logInfo(logTag(), "sendResponseMessage : mParcelableId = " + tlv.getTag());
        ModelChannel ch = this.channel;
        if (ch != null) {
          ch.send(tlv);
        } else {
          Log.e(logTag(), "mModelChannel is null !");
        }
    }
    
    public final synchronized void start() {
        LogUtils.logInfo(logTag(), "start...");
        ModelChannel ch = this.channel;
        if (ch != null) {
          ch.setReceiver(HandoffBase.this);
        }
    }

    public final synchronized void stop() {
        LogUtils.logInfo(logTag(), "stop...");
        ModelChannel ch = this.channel;
        if (ch != null) {
          // After stop the field is null, so sendResponse only logs an error, dispatch returns
          // false and start does nothing.
          ch.detach();
          this.channel = null;
        }
    }
    
    public final synchronized boolean dispatch(ByteChannel bc) {
        ModelChannel ch = this.channel;
        return ch != null && ch.hasChannel(bc);
    }
}
