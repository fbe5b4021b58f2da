/*
 * Handles a closed session on the manager's session thread, where the manager's listener posts it
 * with the peer id and channel id captured at close time. It logs the close with the manager's
 * name and type, resolves the peer's channel through getSession, closes that channel and then
 * tells its callback. A null peer id is logged and nothing else happens.
 */
package app.session;

import app.handoff2.TextHelper;

import android.util.Log;

import handoff4.PadCommonUtils;

import java.util.Objects;

import channel.ChannelBase;

import util.LogUtils;

public final class SessionCloseTask implements Runnable {
   public final SessionChannelManager.SessionListener listener;
   public final String peerDeviceId;
   public final long channelId;

   public SessionCloseTask(SessionChannelManager.SessionListener listener, String peerDeviceId, long channelId) {
      this.listener = listener;
      this.peerDeviceId = peerDeviceId;
      this.channelId = channelId;
   }

   @Override
   public final void run() {
      SessionChannelManager.SessionListener sessionListener = this.listener;
      String peerDeviceId = this.peerDeviceId;
      long channelId = this.channelId;
      // The manager is reached through the listener's outer field, because this task is a
      // top-level class.
      SessionChannelManager manager = sessionListener.outer;
      Objects.requireNonNull(manager);
      if (peerDeviceId == null) {
         Log.e("Handoff-SessionChannelManager", "handleSessionClose, peerDeviceId is null");
      } else {
         LogUtils.logInfo(
            "Handoff-SessionChannelManager",
            TextHelper.startBuilder("handleSessionClose, peerDevId:")
               .append(PadCommonUtils.getPartNetworkId(peerDeviceId))
               .append(" channelId:")
               .append(channelId)
               .append(" sessionName:")
               .append(manager.sessionName)
               .append(" sessionType:")
               .append(manager.sessionType)
               .toString()
         );
         // getSession can return the empty-key channel when the peer has none of its own, and in
         // that case that channel is the one closed.
         ChannelBase channel = manager.getSession(peerDeviceId);
         if (channel != null) {
            // The channel is closed before onClosed runs, so the callback sees it already closed;
            // a null callback is skipped.
            channel.closeChannel();
            ChannelBase.ChannelCallback callback = channel.callback;
            if (callback != null) {
               callback.onClosed();
            }
         }
      }
   }
}
