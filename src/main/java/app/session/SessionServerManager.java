/*
 * Keeps one SessionChannelManager per session name in a static map and is the entry point for
 * setting up channels. createServerSession and createClientSession validate the config, get or
 * create the manager for its hotspotAddress, registering a session server the first time, and add
 * the peer's channel to it. removeManager and clearAll tear managers down through deInit, which
 * stops their threads and removes the session server.
 */
package app.session;

import app.handoff2.TextHelper;

import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hwddmp.sessionservice.SessionService;

import handoff4.ChannelConfig;
import handoff4.PadCommonUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import channel.ChannelBase;

import handoff.auth2.HandoffDeviceAuthManager;
import util.LogUtils;

public final class SessionServerManager {
   /**
    * Keyed by session name. An entry is added only after createSessionServer returned 0.
    */
   public static Map<String, SessionChannelManager> managers = Collections.synchronizedMap(new HashMap<>());

   /**
    * Returns true once the channel is added, and false when the input is invalid or the manager
    * could not be created.
    */
   public static synchronized boolean createSession(ChannelConfig config, boolean isClient, ChannelBase.ChannelCallback callback) {
      // validateConnectInfo returns true when something is missing, so true here means reject.
      if (validateConnectInfo(config, callback)) {
         return false;
      } else {
         String sessionName = config.hotspotAddress;
         String peerDeviceId = PadCommonUtils.getPartNetworkId(config.address);
         List<Integer> types = HandoffDeviceAuthManager.resultCodes;
         LogUtils.logInfo("Handoff-SessionServerManager", "createSession, sessionName:" + sessionName + " peerDeviceId:" + peerDeviceId + " localDeviceId:" + PadCommonUtils.getPartNetworkId(HandoffDeviceAuthManager.Holder.INSTANCE.getLocalDeviceId().orElse("")) + " channelOpenType:" + config.channelType + " isClient:" + isClient + " sessionType:" + config.version);
         SessionChannelManager manager = getOrCreateManager(config.hotspotAddress, config.version).orElse(null);
         if (manager != null) {
            // The peer id is config.address, the channel config is a copy of the ports, and the
            // udid comes from label. The channel is stored under config.address.
            SessionChannelManager.ChannelInfo info = new SessionChannelManager.ChannelInfo(config.address, config.ports.clone(), config.label);
            manager.addChannel(config.address, info, callback, config.channelType, isClient);
            return true;
         } else {
            Log.e("Handoff-SessionServerManager", "sessionChannelManager is null");
            return false;
         }
      }
   }

   /**
    * Reuses the manager for sessionName if one exists. On failure nothing is stored, so the next
    * call tries to create the server again.
    */
   public static synchronized Optional<SessionChannelManager> getOrCreateManager(String sessionName, int sessionType) {
      SessionChannelManager manager = managers.get(sessionName);
      if (manager == null) {
         manager = new SessionChannelManager(sessionName, sessionType);
         LogUtils.logInfo("Handoff-SessionChannelManager", "start createSessionServer");
         int result = SessionService.createSessionServer("com.huawei.pcassistant", manager.sessionName, manager.sessionListener);
         boolean success;
         if (result == 0) {
            success = true;
         } else {
            success = false;
         }

         LogUtils.logInfo("Handoff-SessionChannelManager", "createSessionServer ret = " + result);
         if (!success) {
            return Optional.empty();
         }

         managers.put(sessionName, manager);
      }

      // The latest caller's sessionType always overwrites the old value, and it applies to later
      // opens of every channel on this manager.
      manager.sessionType = sessionType;
      return Optional.of(manager);
   }

   /**
    * Neither synchronized nor removing the map entry; removeManager and clearAll remove entries
    * after calling it.
    */
   public static void deInit(String sessionName) {
      LogUtils.logInfo("Handoff-SessionServerManager", "deInitSessionChannelManager start.");
      SessionChannelManager manager = managers.get(sessionName);
      if (manager != null) {
         LogUtils.logInfo("Handoff-SessionChannelManager", "SessionChannelManager.deInit start.");
         if (manager.sessionThread != null) {
            manager.sessionThread.quitSafely();
            manager.sessionThread = null;
         }

         // Both handlers are nulled before the post below, so post runs removeSessionServer inline
         // on the calling thread after both threads were asked to quit.
         manager.sessionHandler = null;
         if (manager.timeoutThread != null) {
            manager.timeoutThread.quitSafely();
            manager.timeoutThread = null;
         }

         manager.timeoutHandler = null;
         LogUtils.logInfo("Handoff-SessionChannelManager", TextHelper.startBuilder("removeSessionServer:").append(manager.sessionName).toString());
         manager.post(() -> SessionService.removeSessionServer("com.huawei.pcassistant", manager.sessionName));
         LogUtils.logInfo("Handoff-SessionChannelManager", "SessionChannelManager.deInit end.");
      }

      LogUtils.logInfo("Handoff-SessionServerManager", "deInitSessionChannelManager end.");
   }

   /**
    * Returns true when the config is null, its address is null, its hotspotAddress is empty, or
    * the callback is null; otherwise returns false.
    */
   public static boolean validateConnectInfo(ChannelConfig connectInfo, ChannelBase.ChannelCallback callback) {
      if (connectInfo == null) {
         Log.e("Handoff-SessionServerManager", "connectInfo is null");
         return true;
      } else if (connectInfo.address == null) {
         Log.e("Handoff-SessionServerManager", "deviceId is null");
         return true;
      } else if (TextUtils.isEmpty(connectInfo.hotspotAddress)) {
         Log.e("Handoff-SessionServerManager", "sessionName is null or empty");
         return true;
      } else if (callback == null) {
         Log.e("Handoff-SessionServerManager", "callback is null");
         return true;
      } else {
         return false;
      }
   }

   /**
    * deInit leaves the map untouched, so the key set does not change while it is iterated; the map
    * is cleared afterwards.
    */
   public static synchronized void clearAll() {
      Iterator<String> iterator = managers.keySet().iterator();

      while(iterator.hasNext()) {
         String sessionName = iterator.next();
         deInit(sessionName);
      }

      managers.clear();
   }

   /**
    * A null name is ignored apart from logging.
    */
   public static synchronized void removeManager(String sessionName) {
      LogUtils.logInfo("Handoff-SessionServerManager", "removeSessionChannelManager start.");
      if (sessionName != null) {
         deInit(sessionName);
         managers.remove(sessionName);
      }

      LogUtils.logInfo("Handoff-SessionServerManager", "removeSessionChannelManager end.");
   }

   public static synchronized boolean createServerSession(ChannelConfig config, ChannelBase.ChannelCallback callback) {
      return createSession(config, false, callback);
   }

   public static synchronized boolean createClientSession(ChannelConfig config, ChannelBase.ChannelCallback callback) {
      return createSession(config, true, callback);
   }
}
