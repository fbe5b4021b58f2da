/*
 * Bridges the hmdfs model channel and DistributedFileManager's handler. Outbound TLV items go out
 * through sendData, and inbound items are routed by tag into handler messages 1, 2 or 3. Every
 * method locks this object, and DistributedFileManager locks it too when it swaps or inspects
 * modelChannel.
 */
package handoff.distributedfile;

import android.os.Handler;
import android.util.Log;

import app.handoff.channel.ModelChannel;
import app.tlv.TlvItem;

import util.LogUtils;

public final class DistributedFileChannelManager implements ModelChannel.Receiver {
    public ModelChannel modelChannel;
    public Handler handler;

    public final synchronized void sendData(TlvItem tlvItem) {
        ModelChannel modelChannel = this.modelChannel;
        // With no channel attached (before the first build, or after stop) the item is only logged
        // and dropped.
        if (modelChannel == null) {
            Log.e("handoff-hmdfs-DistributedFileChannelManager", "data or mModelChannel is null");
        } else {
            modelChannel.send(tlvItem);
        }
    }

    public final synchronized void stop() {
        LogUtils.logInfo("handoff-hmdfs-DistributedFileChannelManager", "stop...");
        ModelChannel modelChannel = this.modelChannel;
        if (modelChannel != null) {
            modelChannel.detach();
            this.modelChannel = null;
        }
    }

    @Override
    public final synchronized void onDataReceived(TlvItem tlvItem) {
        int tag = tlvItem.getTag();
        LogUtils.logInfo("handoff-hmdfs-DistributedFileChannelManager", "parcelableId: " + tag);
        if (tag == 1793) {
            // handler is dereferenced without a check, so it must be set before any data arrives.
            Handler handler = this.handler;
            handler.sendMessage(handler.obtainMessage(1, tlvItem));
        } else if (tag == 2049) {
            Handler handler = this.handler;
            handler.sendMessage(handler.obtainMessage(2, tlvItem));
        } else if (tag != 2305) {
            Log.w("handoff-hmdfs-DistributedFileChannelManager", "unknown parcelable id: " + tag);
        } else {
            Handler handler = this.handler;
            handler.sendMessage(handler.obtainMessage(3, tlvItem));
        }
    }
}
