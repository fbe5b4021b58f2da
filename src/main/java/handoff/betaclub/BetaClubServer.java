/*
 * Receives decoded packets from a `ModelChannel` and turns tag-257 `FourFieldIntMessage` packets
 * into a broadcast to a fixed receiver component. The broadcast carries this app's package name
 * and the message's `description` as `faultCode`, and is limited to holders of the UPLOAD_LOG
 * permission. `BetaClubManager` builds the server, registers it as the channel's receiver and
 * sends through `channel` while holding the server's lock. `close()` detaches and clears `channel`
 * under that same lock.
 */
package handoff.betaclub;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import protocol.FourFieldIntMessage;

import util.LogUtils;

import app.handoff.channel.ModelChannel;

import app.tlv.TlvItem;

public final class BetaClubServer implements app.handoff.channel.ModelChannel.Receiver {
   public final Context context;
   /**
    * Null after `close()`; senders check it while holding this object's lock.
    */
   public ModelChannel channel;

   public BetaClubServer(Context context, ModelChannel channel) {
      this.context = context;
      this.channel = channel;
   }

   public final void close() {
      LogUtils.checkModuleLoggable("handoff-betaClub-server");
      synchronized(this) {
         // The null check makes repeated `close()` calls harmless, as the manager may close the
         // same server from several listeners.
         if (this.channel != null) {
            this.channel.detach();
            this.channel = null;
         }

      }
   }

   @Override
   public final void onDataReceived(TlvItem data) {
      int tag = data.getTag();
      switch(tag) {
      case 257:
         LogUtils.checkModuleLoggable("handoff-betaClub-server");
         // A tag-257 item of any other class is ignored without a broadcast.
         if (data instanceof FourFieldIntMessage) {
            FourFieldIntMessage msg = (FourFieldIntMessage)data;
            Intent intent = new Intent();
            intent.setAction("com.huawei.betaclub.action.UPLOAD_PAD_LOG");
            intent.setComponent(new ComponentName("com.huawei.betaclub", "com.huawei.beta.feedback.receiver.UploadLogReceiver"));
            intent.putExtra("packageName", this.context.getPackageName());
            intent.putExtra("faultCode", msg.description);
            LogUtils.checkModuleLoggable("handoff-betaClub-server");
            this.context.sendBroadcast(intent, "com.huawei.betaclub.permission.UPLOAD_LOG");
         }
         break;
      default:
         LogUtils.checkModuleLoggable("handoff-betaClub-server");
      }

   }
}
