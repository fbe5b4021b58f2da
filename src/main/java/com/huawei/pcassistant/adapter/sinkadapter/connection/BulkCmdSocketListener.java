/*
 * Waits for one peer connection on the manager's bulk command server socket and turns it into the
 * paused bulk HandoffChannel that PcPadConnManager hands to its listeners. Run it only after
 * bulkCmdServerSocket has been opened; with a null socket it logs and returns. The disconnect
 * callback on the WifiChannel undoes the setup: it releases device state, clears bulkChannelMode,
 * closes the server socket, tells the service and resets report timing.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.util.Log;

import com.huawei.pcassistant.adapter.util.bdreport.BdReportUtil;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;

import app.handoff.channel.HandoffChannel;
import util.LogUtils;
import stream.ControlChannel;
import handoff10.WifiChannel;

import java.io.IOException;
import java.net.ServerSocket;

public final class BulkCmdSocketListener implements Runnable {
   public final HandoffSinkP2pConnManager connManager;

   public BulkCmdSocketListener(HandoffSinkP2pConnManager connManager) {
      this.connManager = connManager;
   }

   @Override
   public final void run() {
      LogUtils.logInfo("HandoffSinkP2pConnManager", "listenWifiBulkCmdSocket run...");
      HandoffSinkP2pConnManager manager = this.connManager;
      ServerSocket serverSocket = manager.bulkCmdServerSocket;
      if (serverSocket == null) {
         Log.e("HandoffSinkP2pConnManager", "listenWifiBulkCmdSocket mBulkChannelServerSocket is null, return!");
         return;
      }

      try {
         // accept blocks this thread until a peer connects or the server socket is closed; a close
         // during the wait ends in the IOException branch.
         manager.bulkCmdSocket = serverSocket.accept();
         WifiChannel wifiChannel = new WifiChannel(this.connManager.bulkCmdSocket);
         // The callback reads the manager through the outer listener, so teardown acts on the same
         // manager whose socket was accepted.
         wifiChannel.stateCallback = new ControlChannel.Listener() {
            @Override
            public final void onEvent(ControlChannel channel) {
               LogUtils.logInfo("HandoffSinkP2pConnManager", "channel onDisconnected");
               if (channel instanceof WifiChannel) {
                  ((WifiChannel) channel).stateCallback = null;
               }

               HandoffSinkConnManager.getInstance().releaseDeviceState();
               HandoffSinkConnManager.getInstance().bulkChannelMode = false;
               BulkCmdSocketListener.this.connManager.closeBulkCmdChannel();
               BulkCmdSocketListener.this.connManager.sendServiceMessage(OnehopSdkServiceMessage.MESSAGE_BULK_CHANNEL_SOCKET_DISCONNECTED.getMsgCode());
               BdReportUtil.resetTimeInfo();
            }
         };
         HandoffChannel bulkChannel = new HandoffChannel(wifiChannel);
         // The channel is created paused and published to listeners before bulkChannelMode is set
         // to true.
         bulkChannel.setPaused(true);
         PcPadConnManager.getInstance().mBulkChannel = bulkChannel;
         PcPadConnManager.getInstance().notifyListeners(bulkChannel);
         HandoffSinkConnManager.getInstance().bulkChannelMode = true;
      } catch (IOException e) {
         Log.e("HandoffSinkP2pConnManager", "socket accept fail.");
      }
   }
}
