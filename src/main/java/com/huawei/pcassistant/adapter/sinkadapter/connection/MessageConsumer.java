/*
 * Handles Wi-Fi config messages from the ConnHandler table and chooses its work by the type fixed
 * at construction. Type 0 passes the bytes in obj, with the config type in arg1, to
 * WifiP2pHandoffManager.setPeerCfgInfo. Any other type forwards the bytes to
 * btConnector.notifyWifiConnectionInfo when a feature check for the running device type passes.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.os.Message;
import android.util.Log;

import util.LogUtils;
import util.WifiP2pHandoffManager;
import app.projection.device.OneHopDeviceStatus;
import app.handoff11.AppLogger;
import app.handoff2.TextHelper;

import java.util.function.Consumer;

/**
 * Raw Consumer, so accept takes Object and casts it to Message; any other argument throws
 * ClassCastException.
 */
public final class MessageConsumer implements Consumer {
   public final int type;
   public final HandoffSinkP2pConnManager manager;

   public MessageConsumer(HandoffSinkP2pConnManager manager, int type) {
      this.type = type;
      this.manager = manager;
   }

   @Override
   public final void accept(Object value) {
      switch (this.type) {
         case 0: {
            // Peer wifi config notice
            HandoffSinkP2pConnManager connManager = this.manager;
            Message message = (Message) value;
            TextHelper.logDebugBuilderInt(new StringBuilder().append("handlePeerWifCfgNotice, cfgType:"), message.arg1, "HandoffSinkP2pConnManager");
            Object obj = message.obj;
            // An obj that is not a byte array is ignored without a log.
            if (obj instanceof byte[]) {
               byte[] cfg = (byte[]) obj;
               // A -1 result is only logged; no retry or error message follows.
               if (WifiP2pHandoffManager.setPeerCfgInfo(connManager.context, message.arg1, cfg) == -1) {
                  Log.e("HandoffSinkP2pConnManager", "setPeerWifiCfgInfo fail");
               }
            }
            return;
         }
         // Covers type 1, the only other type created in the handler table, and any other value.
         default: {
            // Local wifi config change
            HandoffSinkP2pConnManager connManager = this.manager;
            Message message = (Message) value;
            // When the feature check fails, or btConnector is null, the message is dropped without
            // a log.
            if (AppLogger.isFeatureEnabled(1, 16777216L, OneHopDeviceStatus.getRunningDeviceType())) {
               LogUtils.logInfo("HandoffSinkP2pConnManager", "handleSelfWificfgChange");
               HandoffWifiConnClient client = connManager.btConnector;
               if (client != null) {
                  Object obj = message.obj;
                  if (obj instanceof byte[]) {
                     // The 2 passed with the bytes is fixed for this path.
                     client.notifyWifiConnectionInfo(2, (byte[]) obj);
                  }
               }
            }
            return;
         }
      }
   }
}
