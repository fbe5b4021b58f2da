/*
 * Turns the accepter's P2P connection result into manager actions. On success it cancels messages
 * 11 and 15 and posts message 12; on failure it reports error -19 without a self disconnect and
 * then closes the link unforced.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.os.Handler;
import android.util.Log;

import handoff10.HandoffWifiAccepter;

public final class SysWifiP2pListener implements HandoffWifiAccepter.ConnectionInfoCallback {
   public final HandoffSinkP2pConnManager connManager;

   public SysWifiP2pListener(HandoffSinkP2pConnManager connManager) {
      this.connManager = connManager;
   }

   @Override
   public final void onResult(boolean connected) {
      // Cancelling 15 also drops the delayed message 15 that a non-forced handleWifiClose posts.
      if (connected) {
         Handler handler = this.connManager.handler;
         if (handler != null) {
            handler.removeMessages(11);
            this.connManager.handler.removeMessages(15);
            this.connManager.handler.sendEmptyMessage(12);
         } else {
            String message = "onSysWifiP2pConnected: null mConnHandler " + connected;
            Log.e("HandoffSinkP2pConnManager", message);
         }
      } else {
         // onConnectFailed runs even without a handler, so the peer still gets the answer and the
         // Wi-Fi lock is released; only the close below needs the handler.
         this.connManager.onConnectFailed(-19, false);
         Handler handler = this.connManager.handler;
         if (handler != null) {
            handler.removeMessages(11);
            // Unforced, so while a close is already under way this call is ignored unless
            // sysWifiP2pState is 5.
            this.connManager.handleWifiClose(false);
         } else {
            Log.e("HandoffSinkP2pConnManager", "onSysWifiP2pConnected: null mConnHandler " + connected);
         }
      }
   }
}
