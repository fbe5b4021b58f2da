/*
 * Relays system Wi-Fi events for one HandoffWifiAccepter; resetP2pConnection unregisters it
 * through gcListener. A Wi-Fi state change goes to the connection handler as message 16, with the
 * state in arg1 and the accepter in obj. A new interface name goes straight to the accepter on the
 * calling thread.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.os.Handler;
import android.util.Log;

import app.handoff2.TextHelper;
import handoff7.SysStateManager;
import handoff10.HandoffWifiAccepter;

public final class WifiEventListener implements SysStateManager.WifiEventCallback {
   public final HandoffSinkP2pConnManager connManager;
   public final HandoffWifiAccepter accepter;

   public WifiEventListener(HandoffSinkP2pConnManager connManager, HandoffWifiAccepter accepter) {
      this.connManager = connManager;
      this.accepter = accepter;
   }

   @Override
   public final void onWifiState(int state) {
      TextHelper.logDebugStringInt("onWifiStateChange: state ", state, "HandoffSinkP2pConnManager");
      Handler handler = this.connManager.handler;
      if (handler != null) {
         // The accepter travels in obj, so the message carries the one bound at construction even
         // if the manager's p2pAccepter changes later.
         handler.sendMessage(handler.obtainMessage(16, state, 0, this.accepter));
      } else {
         Log.e("HandoffSinkP2pConnManager", "onWifiStateChange: null mConnHandler");
      }
   }

   @Override
   public final void onInterfaceCreated(String interfaceName) {
      // With a null accepter the event is only logged.
      HandoffWifiAccepter accepter = this.accepter;
      if (accepter != null) {
         // There is no handler hop here, so this runs on whichever thread delivers the event.
         accepter.onGcInterfaceCreated(interfaceName);
      } else {
         Log.e("HandoffSinkP2pConnManager", "onGCInterfaceCreated: null accepter");
      }
   }
}
