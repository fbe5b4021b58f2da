/*
 * Manages the peer channels carried by one named session server. Callers register a channel per
 * peer device key with addChannel, and client channels then drive openSession on a dedicated
 * handler thread. Session service callbacks arrive on sessionListener and are reposted through
 * post onto that same thread, where getSession finds the peer's channel and hands it bytes, the
 * opened session, closure or finished file transfers. A second thread holds a 29-second timeout
 * per client connect: failed opens are retried every second only while that timeout is pending.
 * sessionMap is the shared state, read and written from the caller, both threads and the service
 * callbacks.
 */
package app.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;


import com.huawei.hwddmp.servicebus.SessionAttribute;
import com.huawei.hwddmp.sessionservice.IFileReceiveListener;
import com.huawei.hwddmp.sessionservice.IFileSendListener;
import com.huawei.hwddmp.sessionservice.ISessionListener;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;
import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import app.handoff2.TextHelper;
import app.handoff3.DispatchRunnable;
import app.crash.HandlerConsumer;
import channel.BidirectionalChannel;
import channel.ChannelBase;
import channel.DefaultChannel;
import channel.ReadChannel;
import channel.WriteChannel;
import dragdrop.transfer.DragFileManager;
import handoff.auth2.DeviceListenerManager;
import handoff.callbacks.CallbackDispatcher;
import handoff4.PadCommonUtils;
import util.CommUtils;
import util.LogUtils;

public final class SessionChannelManager {
   public String sessionName;
   /**
    * Passed to SessionAttribute when opening, and compared with 4 in onSessionOpened to decide
    * whether file listeners are needed; SessionServerManager overwrites it each time the manager
    * is reused.
    */
   public int sessionType;
   /**
    * Taken from elapsedRealtime when a client channel is added; openSession subtracts it to log
    * the connect time on success.
    */
   public long startTime;
   public HandlerThread sessionThread;
   public SessionChannelManager.SessionMessageHandler sessionHandler;
   public HandlerThread timeoutThread;
   public SessionChannelManager.SessionTimeoutHandler timeoutHandler;
   /**
    * Last service error code from a failed openSession; it is written only on failure, so a later
    * success leaves the old value.
    */
   public int errorCode = 0;
   /**
    * Keyed by peer device id. openSession may move an entry to a new key when the peer's network
    * id changes, and getSession falls back to the entry under the empty key.
    */
   public Map<String, ChannelBase> sessionMap = Collections.synchronizedMap(new HashMap<>());
   public SessionChannelManager.SessionListener sessionListener = new SessionChannelManager.SessionListener() {
      public final boolean onDataAvailable(Session session, int count) {
         return false;
      }

      public final void onBytesReceived(Session session, byte[] bytes) {
         // Null payloads are logged and dropped, so channels never receive null.
         if (bytes == null) {
            Log.e("Handoff-SessionChannelManager", "onBytesReceived bytes is null");
         } else {
            String peerDeviceId = session.getPeerDeviceId();
            // The peer id is read on the callback thread, while the lookup and receive run on the
            // session thread, so they are ordered with every other posted channel operation.
            SessionChannelManager.this.post(() -> Optional.ofNullable(SessionChannelManager.this.getSession(peerDeviceId))
               .ifPresent(channel -> channel.receive(bytes)));
         }
      }

      public final void onMessageReceived(Session session, byte[] bytes) {
      }

      public final void onSessionClosed(Session session) {
         String peerDeviceId = session.getPeerDeviceId();
         long channelId = session.getChannelId();
         // Peer id and channel id are captured now and handed to SessionCloseTask, which runs
         // later on the session thread.
         SessionChannelManager.this.post(new SessionCloseTask(this, peerDeviceId, channelId));
      }

      public final int onSessionOpened(Session session) {
         // For session type 4 only, a file listener must be set before the session is accepted.
         // The client side gets a SendFileListener; the server side gets a ReceiveFileListener
         // that writes into a freshly created cache directory.
         if (SessionChannelManager.this.sessionType == 4) {
            boolean fileListenerSet = false;
            if (session == null) {
               Log.e("Handoff-SessionChannelManager", "setFileListener, session is null");
            } else {
               if (!session.isServerSide()) {
                  fileListenerSet = session.setFileSendListener(SessionChannelManager.this.new SendFileListener());
               } else {
                  String recvDir = DragFileManager.createCacheDir();
                  if (!TextUtils.isEmpty(recvDir)) {
                     fileListenerSet = session.setFileReceiveListener(SessionChannelManager.this.new ReceiveFileListener(), recvDir);
                  } else {
                     Log.e("Handoff-SessionChannelManager", "setFileListener, recvDir is empty");
                  }
               }
            }

            // Reached with false when the session is null, the cache directory is empty, or the
            // set call itself returned false; the callback then returns -1 instead of 0.
            if (!fileListenerSet) {
               Log.e("Handoff-SessionChannelManager", "onSessionOpened, set file listener fail");
               return -1;
            }
         }

         // Attaching is asynchronous: 0 is returned before the channel has seen the session, and
         // if no channel matches the peer, nothing is attached.
         SessionChannelManager.this.post(() -> Optional.ofNullable(SessionChannelManager.this.getSession(session.getPeerDeviceId()))
            .ifPresent(channel -> channel.attachSession(session)));
         return 0;
      }
   };

   public SessionChannelManager(String sessionName, int sessionType) {
      this.sessionName = sessionName;
      this.sessionType = sessionType;
      // Both looper threads start at construction; SessionServerManager.deInit quits them and
      // nulls the handlers.
      this.sessionThread = new HandlerThread("SessionChannelManagerThread");
      this.sessionThread.start();
      this.sessionHandler = new SessionChannelManager.SessionMessageHandler(this.sessionThread.getLooper());
      this.timeoutThread = new HandlerThread("SessionTimeoutThread");
      this.timeoutThread.start();
      this.timeoutHandler = new SessionChannelManager.SessionTimeoutHandler(this.timeoutThread.getLooper());
   }

   /**
    * Returns the channel for the exact peer id, else the one stored under the empty key, else
    * null; every caller wraps the result in Optional.
    */
   public final ChannelBase getSession(String peerDeviceId) {
      ChannelBase base = this.sessionMap.get(peerDeviceId);
      if (base == null) {
         ChannelBase fallback = this.sessionMap.get("");
         return fallback;
      } else {
         return base;
      }
   }

   /**
    * Runs on the session thread from message 1, both for the first attempt queued by addChannel
    * and for each retry queued below.
    */
   public final void openSession(SessionChannelManager.ChannelInfo channelInfo) {
      SessionAttribute attribute = new SessionAttribute(this.sessionType);
      attribute.setAttribute(1, channelInfo.channelConfig.clone().clone());
      LogUtils.logInfo("Handoff-SessionChannelManager", "start openSession, sessionName:" + this.sessionName + ", sessionType:" + this.sessionType + ", peerDeviceId:" + PadCommonUtils.getPartNetworkId(channelInfo.peerDeviceId));
      DeviceListenerManager deviceAuthManger = DeviceListenerManager.InstanceHolder.mInstance;
      CommUtils.logRemoteDeviceId(deviceAuthManger.queryNodeInfoByBrMac(channelInfo.peerDeviceId).orElse(null), 1);
      String nodrId = this.sessionName;
      // The manager's session name is used as both the local and the peer session name; a null
      // result marks a failed open.
      if (SessionService.openSession(nodrId, nodrId, channelInfo.peerDeviceId, "", attribute) == null) {
         this.errorCode = SessionService.getErrorCode();
         // Retries happen only while the timeout message is still pending. addChannel queues it
         // 29000 ms ahead and retries are 1000 ms apart, so a peer that never answers is tried at
         // most about thirty times before the timeout fires and rescheduling stops.
         if (this.timeoutHandler != null && this.timeoutHandler.hasMessages(1)) {
            Log.e("Handoff-SessionChannelManager", TextHelper.startBuilder("open session fail, reconnect, errorCode:").append(this.errorCode).toString());
            String networkId;
            // The peer's current network id is looked up from the udid through the node cache; if
            // that fails, the stored id is kept.
            if (TextUtils.isEmpty(channelInfo.udid)) {
               Log.e("Handoff-SessionChannelManager", "get udid fail");
               networkId = channelInfo.peerDeviceId;
            } else {
               networkId = deviceAuthManger.getNodeIdFromCache(channelInfo.udid).orElse(null);
               if (TextUtils.isEmpty(networkId)) {
                  Log.e("Handoff-SessionChannelManager", "get networkId by udid fail");
                  networkId = channelInfo.peerDeviceId;
               }
            }

            String peerDeviceId = channelInfo.peerDeviceId;
            // The channel is moved to the new key so that callbacks reported under the new network
            // id find it through getSession.
            if (!TextUtils.equals(peerDeviceId, networkId)) {
               LogUtils.logInfo("Handoff-SessionChannelManager", "networkId change, need update callback map");
               ChannelBase base = this.sessionMap.get(peerDeviceId);
               this.sessionMap.put(networkId, base);
               this.sessionMap.remove(peerDeviceId);
            }

            // The same ChannelInfo object is held by the pending timeout message, so both the
            // retry and the timeout use the updated id.
            channelInfo.peerDeviceId = networkId;
            if (this.sessionHandler != null) {
               SessionChannelManager.SessionMessageHandler handler = this.sessionHandler;
               Message msg = handler.obtainMessage(1, channelInfo);
               handler = this.sessionHandler;
               handler.sendMessageDelayed(msg, 1000L);
            }
         }
      } else {
         LogUtils.logInfo(
            "Handoff-SessionChannelManager",
            TextHelper.startBuilder("open session success. consume time:").append(SystemClock.elapsedRealtime() - this.startTime).toString()
         );
      }
   }

   /**
    * Work normally runs on the session thread. Once deInit has nulled sessionHandler, the runnable
    * runs inline on the calling thread.
    */
   public final void post(Runnable runnable) {
      if (this.sessionHandler != null) {
         this.sessionHandler.post(runnable);
      } else {
         Log.w("Handoff-SessionChannelManager", "mSessionConnHandler is null");
         runnable.run();
      }
   }

   /**
    * The channel class is chosen by type: a single channel becomes a WriteChannel for a client and
    * a ReadChannel for a server. Any channel already stored under key is replaced.
    */
   public final void addChannel(String key, ChannelInfo info, ChannelBase.ChannelCallback callback, ChannelType type, boolean isClient) {
      ChannelBase baseChannel;
      switch(type) {
         case SINGLE_CHANNEL:
            if (isClient) {
               baseChannel = new WriteChannel(callback);
               isClient = true;
            } else {
               baseChannel = new ReadChannel(callback);
               isClient = false;
            }
            break;
         case BIDIRECTIONAL_CHANNEL:
            baseChannel = new BidirectionalChannel(callback, info, isClient, new CallbackDispatcher(this, 8));
            break;
         default:
            baseChannel = new DefaultChannel(callback);
      }

      this.sessionMap.put(key, baseChannel);
      // A missing udid is filled in from the node id so that openSession can later resolve a
      // changed network id from it.
      if (TextUtils.isEmpty(info.udid)) {
         String udid = DeviceListenerManager.InstanceHolder.mInstance.getUdidByNodeId(info.peerDeviceId).orElse(null);
         if (TextUtils.isEmpty(udid)) {
            Log.e("Handoff-SessionChannelManager", "get udid by networkId fail");
         } else {
            info.udid = udid;
         }
      }

      StringBuilder builder = TextHelper.startBuilder("setPeerUdid:");
      SinkLogHelper.appendAndLogEncoded(info.udid, builder, "Handoff-SessionChannelManager");
      // Only the client side starts a connect. removeMessages(1) clears every pending timeout in
      // this manager, not just this peer's; a new 29 s timeout is then armed and an immediate open
      // is sent. The server side waits for onSessionOpened.
      if (isClient) {
         this.startTime = SystemClock.elapsedRealtime();
         if (this.timeoutHandler != null) {
            this.timeoutHandler.removeMessages(1);
            SessionChannelManager.SessionTimeoutHandler timeoutHandler = this.timeoutHandler;
            Message message = timeoutHandler.obtainMessage(1, info);
            timeoutHandler = this.timeoutHandler;
            timeoutHandler.sendMessageDelayed(message, 29000L);
         }

         if (this.sessionHandler != null) {
            SessionChannelManager.SessionMessageHandler sessionHandler = this.sessionHandler;
            Message message = sessionHandler.obtainMessage(1, info);
            this.sessionHandler.sendMessage(message);
         }
      }

   }

   /**
    * Passes the received file names to the peer channel's callback onNames, on the session thread.
    */
   public final class ReceiveFileListener implements IFileReceiveListener {
      public final void onReceiveFileFinished(Session session, String[] files) {
         SessionChannelManager.this.post(() -> Optional.ofNullable(SessionChannelManager.this.getSession(session.getPeerDeviceId()))
            .map(channel -> channel.callback).ifPresent(callback -> callback.onNames(files)));
      }
   }

   /**
    * Send-completion events are wrapped in a DispatchRunnable with this listener, the session, the
    * event and the file name, and run on the session thread.
    */
   public final class SendFileListener implements IFileSendListener {
      public final SessionChannelManager channelManager = SessionChannelManager.this;

      public final void onSendFileFinished(Session session, int event, String name) {
         SessionChannelManager.this.post(new DispatchRunnable(this, session, event, name));
      }
   }

   /**
    * Handles only what == 1 carrying a ChannelInfo, turning each such message into one openSession
    * attempt.
    */
   public final class SessionMessageHandler extends Handler {
      public SessionMessageHandler(Looper looper) {
         super(looper);
      }

      @Override
      public final void handleMessage(Message msg) {
         if (msg == null) {
            Log.e("Handoff-SessionChannelManager", "handleMessage ERROR! msg is null");
         } else {
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage. msg: "), msg.what, "Handoff-SessionChannelManager");
            if (msg.what != 1) {
               Log.w("Handoff-SessionChannelManager", "invalid msg");
            } else {
               Object msgObj = msg.obj;
               if (msgObj instanceof SessionChannelManager.ChannelInfo) {
                  SessionChannelManager.this.openSession((SessionChannelManager.ChannelInfo)msgObj);
               } else {
                  Log.e("Handoff-SessionChannelManager", "msg is null.");
               }
            }
         }
      }
   }

   /**
    * When a connect timeout fires, it looks up the channel under the possibly updated peerDeviceId
    * and, if one is present, passes it to a HandlerConsumer built with this manager. After that
    * the message is no longer pending, so openSession stops scheduling retries.
    */
   public final class SessionTimeoutHandler extends Handler {
      public SessionTimeoutHandler(Looper looper) {
         super(looper);
      }

      @Override
      public final void handleMessage(Message msg) {
         if (msg == null) {
            Log.e("Handoff-SessionChannelManager", "handleMessage ERROR! msg is null");
         } else {
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage, msg:"), msg.what, "Handoff-SessionChannelManager");
            if (msg.what != 1) {
               Log.w("Handoff-SessionChannelManager", "invalid msg");
            } else {
               SessionChannelManager manager = SessionChannelManager.this;
               Objects.requireNonNull(manager);
               Object obj = msg.obj;
               if (obj instanceof SessionChannelManager.ChannelInfo) {
                  SessionChannelManager.ChannelInfo channelInfo = (SessionChannelManager.ChannelInfo) obj;
                  Optional.ofNullable(manager.sessionMap.get(channelInfo.peerDeviceId))
                          .ifPresent(new HandlerConsumer(manager, 8));
               }
            }
         }
      }
   }

   /**
    * The constructor copies channelConfig. peerDeviceId and udid stay mutable: addChannel fills
    * udid and openSession rewrites peerDeviceId.
    */
   public static final class ChannelInfo {
      public String peerDeviceId;
      public int[] channelConfig;
      public String udid;

      public ChannelInfo(String peerId, int[] channelConfig, String udid) {
         this.peerDeviceId = peerId;
         this.channelConfig = channelConfig.clone();
         this.udid = udid;
      }
   }

   public abstract class SessionListener implements ISessionListener {
      // Owning manager, read by tasks the listener posts
      public final SessionChannelManager outer = SessionChannelManager.this;
   }
}
