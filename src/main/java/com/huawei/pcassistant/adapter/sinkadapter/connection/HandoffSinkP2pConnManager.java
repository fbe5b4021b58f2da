/*
 * Keeps this sink's Wi-Fi P2P link with a peer as one lazily built singleton whose work runs on a
 * single handler thread. init must run first: it creates ConnHandler, the Wi-Fi lock helper and
 * the system P2P state listener. Most methods then post numbered messages that ConnHandler routes
 * through its id-to-consumer map. The volatile enabled, connected, setup and disconnecting flags,
 * plus connectionMode, apLocalIp and mPendingP2pConnectReq, are shared by these methods and the
 * message consumers, and handleWifiClose and onConnectFailed reset them. Peer signalling goes
 * through btConnector's channel, success fans out to registered P2pConnectCallback objects, and an
 * incoming Wi-Fi TCP channel becomes PcPadConnManager's paused bulk channel.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.content.Context;
import handoff8.HwWifiConnector;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import handoff.garnetor.AllConnectAdapter;
import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import handoff.protocol.ConnWifiP2pSetupRequest;
import handoff.protocol.ConnWifiP2pSetupResponse;
import handoff.protocol.HandoffSetupCommand;
import util.CommUtils;
import util.HandoffRadioUtil;
import util.LogUtils;
import util.WifiLockManager;
import app.handoff.dfx.NcDfxReporter;
import app.handoff2.TextHelper;
import channel.Channel;
import app.ble.MessageListener;
import protocol.BinaryPayloadMessage;
import stream.ControlChannel;
import handoff7.SysStateManager;
import app.handoff.dfx.HandoffBdReport;
import handoff10.HandoffWifiAccepter;
import handoff10.WifiChannel;

import com.huawei.android.net.wifi.WifiManagerEx;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.service.sink.OnehopAssistantService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * getInstance creates the shared instance, but no field that needs a context is set until init
 * runs.
 */
public final class HandoffSinkP2pConnManager {
   public static volatile HandoffSinkP2pConnManager instance = null;
   public Context context;
   public ConnHandler handler;
   public boolean is24G = false;
   public int lastErrorCode = -1;
   public int retryCount = 0;
   public WifiLockManager wifiP2pHelper = null;
   public HandoffWifiAccepter p2pAccepter = null;
   public WifiEventListener gcListener = null;
   /**
    * Starts at 5, the value handleWifiClose treats as already disconnected, which turns a
    * non-forced close into a forced one.
    */
   public volatile int sysWifiP2pState = 5;
   public volatile boolean mIsWifiP2pEnabled = false;
   public volatile boolean mIsWifiP2pConnected = false;
   public volatile boolean mIsWifiP2pSetupInProgress = false;
   public volatile boolean mIsWifiP2pDisconnecting = false;
   /**
    * A forced handleWifiClose posts this request again as message 10, unless a message 10 is
    * already queued, and then clears it.
    */
   public ConnWifiP2pSetupRequest mPendingP2pConnectReq = null;
   public String localIp;
   public String apLocalIp = null;
   public String peerAddress = null;
   public HandoffWifiConnClient btConnector;
   public int connectAttempts;
   /**
    * handleWifiClose sets this back to 0. getWifiP2pLocalIp reads 1 as the owner host of
    * btConnector and 2 as apLocalIp.
    */
   public int connectionMode = 0;
   /**
    * The list is synchronized, yet iteration and check-then-act sequences still lock on the list
    * itself, as the register, unregister and success methods do.
    */
   public final List<HandoffSinkP2pConnManager.P2pConnectCallback> p2pConnectCallbacks = TextHelper.synchronizedArrayList();
   public OnehopAssistantService.ServiceHandler serviceHandler;
   public HandoffSinkP2pConnManager.ReceiverConnectedListener connectListener = new HandoffSinkP2pConnManager.ReceiverConnectedListener();
   public ServerSocket bulkCmdServerSocket = null;
   public Socket bulkCmdSocket = null;
   /**
    * Called by SysStateManager and only posts to the handler: state 2 becomes message 20 and state
    * 1 becomes message 23. Any other state, or either state arriving before init has created the
    * handler, ends at the error log.
    */
   public SysStateManager.P2pStateCallback wifiP2pStateListener = (state) -> {
      TextHelper.logDebugStringInt("onWifiP2pStateChange:", state, "HandoffSinkP2pConnManager");
      if (state == 2) {
         if (this.handler != null) {
            this.handler.sendEmptyMessage(20);
            return;
         }
      }

      if (state == 1) {
         if (this.handler != null) {
            this.handler.sendEmptyMessage(23);
            return;
         }
      }

      Log.e("HandoffSinkP2pConnManager", "wifi p2p state change not need process");
   };

   /**
    * Double-checked locking: the volatile field makes the instance built inside the lock visible
    * to threads that take the fast path and skip the lock.
    */
   public static HandoffSinkP2pConnManager getInstance() {
      if (instance == null) {
         Log.w("HandoffSinkP2pConnManager", "getInstance: instance is null");
         synchronized (HandoffSinkP2pConnManager.class) {
            if (instance == null) {
               Log.w("HandoffSinkP2pConnManager", "instance is null");
               instance = new HandoffSinkP2pConnManager();
            }
         }
      }

      return instance;
   }

   /**
    * Tears down in order: stop the accepter, disable the P2P state so sendServiceMessage stops
    * forwarding, force-close a live link, release the Wi-Fi lock and drop the gc listener.
    * wifiP2pHelper comes from init, so init must have run first.
    */
   public final void resetP2pConnection() {
      HandoffWifiAccepter accepter = this.p2pAccepter;
      if (accepter != null) {
         accepter.stopAccepter();
         // Only on a Hisi chip in the TypeC case, and only when HandoffSinkConnManager does not
         // ask to keep it, is the P2P scan period turned back off with
         // extendWifiScanPeriodForP2p(false, 0).
         if (CommUtils.isHisiConnectivityChip() && AllConnectAdapter.AdapterHolder.instance.isTypeC() && !HandoffSinkConnManager.getInstance().keepWifiScanPeriod) {
            LogUtils.logInfo("HandoffSinkP2pConnManager", "resetWifiScan");
            WifiManagerEx.extendWifiScanPeriodForP2p(this.context, false, 0);
         }

         this.p2pAccepter = null;
      }

      this.setWifiP2pState(false);
      // The close is forced, so no 5 s timeout is left armed and any pending setup request is
      // posted again.
      if (this.mIsWifiP2pConnected) {
         this.handleWifiClose(true);
      }

      this.wifiP2pHelper.releaseLock();
      // Nulling the listener after removing it makes a second reset skip this step.
      if (this.gcListener != null) {
         SysStateManager.getInstance().removeWifiCallback(this.gcListener);
         this.gcListener = null;
      }
   }

   /**
    * The field is nulled after closing, so repeated calls only log.
    */
   public final void closeBulkCmdChannel() {
      LogUtils.logInfo("HandoffSinkP2pConnManager", "closeWifiBulkCmdChannel...");
      if (this.bulkCmdServerSocket != null) {
         LogUtils.logInfo("HandoffSinkP2pConnManager", "closeWifiBulkCmdServerSocket...");
         CollaborationUtils.closeServerSocket(this.bulkCmdServerSocket);
         this.bulkCmdServerSocket = null;
      }
   }

   /**
    * Reports a failed setup to the peer with responseCode as the result, then cleans up. With
    * disconnectSelf set, the local link is also closed through a non-forced handleWifiClose.
    * Message 11 is cancelled and the Wi-Fi lock released in every case.
    */
   public final void onConnectFailed(int responseCode, boolean disconnectSelf) {
      String message = "failConnectWifi: responseCode " + responseCode + " disconnectSelf " + disconnectSelf;
      Log.w("HandoffSinkP2pConnManager", message);
      NcDfxReporter.lastErrorCode = responseCode;
      this.mIsWifiP2pSetupInProgress = false;
      Handler connHandler = this.handler;
      if (connHandler != null) {
         connHandler.removeMessages(11);
      }

      HandoffWifiConnClient client = this.btConnector;
      if (client != null) {
         ConnWifiP2pSetupResponse response = new ConnWifiP2pSetupResponse();
         response.result = responseCode;
         client.sendWifiP2pSetupResponse(response);
      }

      if (disconnectSelf) {
         LogUtils.logInfo("HandoffSinkP2pConnManager", "failConnectWifi: WIFI_DISCONNECT");
         this.handleWifiClose(false);
      }

      this.wifiP2pHelper.releaseLock();
      LogUtils.logInfo("HandoffSinkP2pConnManager", "end failConnectWifi");
      // The DFX event names the scenario pad-pc when the adapter is TypeC and pad-phone otherwise.
      // The reason is 1 followed by the parsed fail reason of responseCode.
      NcDfxReporter.handleNcDfxConnectFailEvent(AllConnectAdapter.AdapterHolder.instance.isTypeC() ? "pad-pc" : "pad-phone", "P2P", TextHelper.startBuilder("1").append(NcDfxReporter.parseP2pConnFailReason(responseCode)).toString());
   }

   /**
    * Syratec support overrides connectionMode. Mode 1 reads the link info of btConnector, and mode
    * 2 returns apLocalIp. Any other mode, or mode 1 with no client, yields empty.
    */
   public final Optional<String> getWifiP2pLocalIp() {
      // Checked before connectionMode, so a syratec connection returns localIp even in mode 0.
      if (HandoffSinkConnManager.getInstance().syratecConnected) {
         LogUtils.logInfo("HandoffSinkP2pConnManager", "getWifiP2pLocalIp, support syratec");
         return Optional.ofNullable(this.localIp);
      }

      int mode = this.connectionMode;
      if (mode == 1) {
         HandoffWifiConnClient client = this.btConnector;
         if (client != null) {
            // In mode 1 this sink is the group owner, so its local P2P address is the owner host.
            HwWifiConnector connector = client.connector;
            return connector != null ? connector.getGroupOwnerHost() : Optional.empty();
         }
      } else {
         if (mode == 2) {
            return Optional.ofNullable(this.apLocalIp);
         }

         // Mode 0, the value handleWifiClose restores, ends up here.
         Log.w("HandoffSinkP2pConnManager", "p2p not connected.");
      }

      LogUtils.logInfo("HandoffSinkP2pConnManager", "local ip null");
      return Optional.empty();
   }

   /**
    * Clears the link state along two paths. A non-forced call while a close is already pending
    * returns early; otherwise the first call arms message 15 for 5 s and marks disconnecting. A
    * forced call also cancels messages 15 and 13, ends disconnecting, and posts any pending setup
    * request again.
    */
   public final void handleWifiClose(boolean force) {
      LogUtils.logInfo("HandoffSinkP2pConnManager", TextHelper.startBuilder("handleWifiClose: mIsWifiP2pConnected ").append(this.mIsWifiP2pConnected).append(" mIsWifiP2pSetupInProgress ").append(this.mIsWifiP2pSetupInProgress).append(" mIsWifiP2pDisconnecting ").append(this.mIsWifiP2pDisconnecting).append(" closeCode:").append(-1).toString());
      // With sysWifiP2pState at 5 there is no link to wait for, so the close is treated as forced.
      if (!force && this.sysWifiP2pState == 5) {
         Log.w("HandoffSinkP2pConnManager", "handleWifiClose: mSysWifiP2pState == DISCONNECTED");
         force = true;
      }

      // Example: a first call with force true posts message 15 and sets disconnecting. The force
      // branch then removes message 15 and clears the flag again, so no timeout stays pending.
      if (!this.mIsWifiP2pDisconnecting) {
         this.handler.sendEmptyMessageDelayed(15, 5000L);
         this.mIsWifiP2pDisconnecting = true;
      } else if (!force) {
         Log.w("HandoffSinkP2pConnManager", "handleWifiClose: mIsWifiP2pDisconnecting already in progress... - ignore");
         return;
      }

      this.mIsWifiP2pSetupInProgress = false;
      this.mIsWifiP2pConnected = false;
      this.apLocalIp = null;
      this.connectionMode = 0;
      Handler connHandler = this.handler;
      if (connHandler != null) {
         connHandler.removeMessages(11);
         if (force) {
            this.handler.removeMessages(15);
            this.handler.removeMessages(13);
         }
      }

      if (force) {
         this.mIsWifiP2pDisconnecting = false;
         if (this.mPendingP2pConnectReq != null) {
            Handler pendingHandler = this.handler;
            // hasMessages(10) avoids queuing a second setup request. The pending request is
            // dropped in either case.
            if (pendingHandler != null && !pendingHandler.hasMessages(10)) {
               pendingHandler.sendMessage(pendingHandler.obtainMessage(10, 0, 0, this.mPendingP2pConnectReq));
            } else {
               Log.w("HandoffSinkP2pConnManager", "handleWifiClose: ignore mPendingP2pConnectReq");
            }

            this.mPendingP2pConnectReq = null;
         }
      }
   }

   /**
    * Tells the peer over btConnector's channel with a HandoffSetupCommand whose ctrlCode is 2.
    * Nothing is sent when the channel is null.
    */
   public final void notifyRemoteWifiDisconnected() {
      TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("notifyRemoteWifiDisconnected: mIsWifiP2pConnected ").append(this.mIsWifiP2pConnected).append(" mIsWifiP2pSetupInProgress "), this.mIsWifiP2pSetupInProgress, "HandoffSinkP2pConnManager");
      HandoffWifiConnClient client = this.btConnector;
      if (client != null) {
         LogUtils.logInfo("handoff HandoffWifiConnClient", "sendWifiP2pSetupCommand: ctrlCode 2 channel is " + client.channel);
         ModelChannel channel = client.channel;
         if (channel != null) {
            HandoffSetupCommand command = new HandoffSetupCommand();
            command.ctrlCode = 2;
            channel.send(command);
         }
      } else {
         Log.w("HandoffSinkP2pConnManager", "notifyRemoteWifiDisconnected: null mBluetoothAccepterServer");
      }
   }

   /**
    * Sends the current Wi-Fi channel, read by CommUtils and carried in the pages field of a
    * BinaryPayloadMessage, to the peer. It is skipped when there is no btConnector or no channel.
    */
   public final void notifyWifiConnectionInfo() {
      LogUtils.logInfo("HandoffSinkP2pConnManager", "notifyWifiConnectionInfo... ");
      if (this.btConnector != null) {
         BinaryPayloadMessage notification = new BinaryPayloadMessage();
         notification.pages = CommUtils.getWifiChannel(this.context);
         TextHelper.logDebugBuilderInt(TextHelper.startBuilder("notification.WIFI_CHANNEL = "), notification.pages, "HandoffSinkP2pConnManager");
         HandoffWifiConnClient client = this.btConnector;
         TextHelper.logDebugBuilderInt(new StringBuilder().append("sendWifiConnectionInfoNotify...wifi channel="), notification.pages, "handoff HandoffWifiConnClient");
         ModelChannel channel = client.channel;
         if (channel != null) {
            channel.send(notification);
         }
      }
   }

   /**
    * Forwards what to the service handler only while P2P is enabled through setWifiP2pState and
    * PcPadConnManager is not closed; otherwise the message is dropped.
    */
   public final void sendServiceMessage(int what) {
      if (this.mIsWifiP2pEnabled && !PcPadConnManager.getInstance().isClosed()) {
         Handler service = this.serviceHandler;
         if (service != null) {
            service.sendMessage(service.obtainMessage(what));
         }
      }
   }

   /**
    * Callbacks run on the caller's thread while the list lock is held, and null entries are
    * skipped.
    */
   public final void onP2pConnectSuccess(ConnWifiP2pSetupResponse response) {
      LogUtils.logInfo("HandoffSinkP2pConnManager", "onP2pConnectSuccess");
      synchronized (this.p2pConnectCallbacks) {
         for (HandoffSinkP2pConnManager.P2pConnectCallback callback : this.p2pConnectCallbacks) {
            if (callback != null) {
               callback.onConnectSuccess(response);
            }
         }
      }
   }

   public final void registerP2pConnectCallback(HandoffSinkP2pConnManager.P2pConnectCallback callback) {
      LogUtils.logInfo("HandoffSinkP2pConnManager", "registerP2pConnectCallback: " + callback);
      synchronized (this.p2pConnectCallbacks) {
         // The contains check keeps each callback registered once, so registering it again does
         // not cause a second notification.
         if (!this.p2pConnectCallbacks.contains(callback)) {
            this.p2pConnectCallbacks.add(callback);
         }
      }
   }

   /**
    * Synchronized on the manager as well as volatile; only the enabled flag changes here.
    */
   public final synchronized void setWifiP2pState(boolean enabled) {
      LogUtils.logInfo("HandoffSinkP2pConnManager", "wifiP2pState set to " + enabled);
      this.mIsWifiP2pEnabled = enabled;
   }

   /**
    * Resets connectAttempts and the connection report's P2P state, then re-arms message 4 for 10 s so only one is
    * pending. The timer is armed even when btConnector is null.
    */
   public final void startWifiP2pConnect() {
      LogUtils.logInfo("HandoffSinkP2pConnManager", "startWifiP2pConnect...");
      this.connectAttempts = 0;
      HandoffWifiConnClient client = this.btConnector;
      if (client == null) {
         Log.e("HandoffSinkP2pConnManager", "mBtConnectorClient is null!");
      } else {
         client.startGroupOwner();
      }

      HandoffBdReport.getConnectionEntry().p2pState = 0;
      this.handler.removeMessages(4);
      this.handler.sendEmptyMessageDelayed(4, 10000L);
   }

   public final void unregisterP2pConnectCallback(HandoffSinkP2pConnManager.P2pConnectCallback callback) {
      LogUtils.logInfo("HandoffSinkP2pConnManager", "unregisterP2pConnectCallback: " + callback);
      synchronized (this.p2pConnectCallbacks) {
         if (this.p2pConnectCallbacks.contains(callback)) {
            this.p2pConnectCallbacks.remove(callback);
         }
      }
   }

   /**
    * Creates the P2P handler on its own thread and the Wi-Fi lock helper, and listens for system
    * P2P state changes. Later calls only refresh the context.
    */
   public final synchronized void init(Context appContext) {
      if (appContext != null) {
         this.context = appContext;
      }
      // The handler doubles as the initialised marker, so a second call cannot start another
      // thread or add the listener twice.
      if (this.handler != null) {
         return;
      }
      LogUtils.logInfo("HandoffSinkP2pConnManager", "init");
      HandlerThread thread = new HandlerThread("HandoffSinkP2pConnThread");
      thread.start();
      this.handler = new ConnHandler(thread.getLooper());
      // Shared lock helper whose lock onConnectFailed and resetP2pConnection release.
      this.wifiP2pHelper = WifiLockManager.getInstance(this.context);
      // Registered after the handler exists, because the listener posts into it.
      SysStateManager.getInstance().p2pStateCallbacks.add(this.wifiP2pStateListener);
   }

   /**
    * Goes through getInstance, so it may create the singleton, and it returns null until init has
    * run.
    */
   public static Handler getHandler() {
      return getInstance().handler;
   }

   /**
    * Runs when the PC's Wi-Fi TCP connection arrives. A WifiChannel is wrapped in a HandoffChannel
    * that starts paused, installed as PcPadConnManager's bulk channel and announced to its
    * listeners, and HandoffSinkConnManager is switched to bulk channel mode. Any other channel
    * type is ignored.
    */
   public static final class ReceiverConnectedListener implements MessageListener {
      @Override
      public final void onMessage(ControlChannel channel) {
         LogUtils.logInfo("HandoffSinkP2pConnManager", "onReceiverConnected: receive pc's wifi tcp connecttion.");
         if (!(channel instanceof WifiChannel)) {
            Log.e("HandoffSinkP2pConnManager", "onReceiverConnected channel not instanceof HwWifiChannel!");
            return;
         }

         WifiChannel wifiChannel = (WifiChannel) channel;
         HandoffChannel bulkChannel = new HandoffChannel(wifiChannel);
         bulkChannel.setPaused(true);
         PcPadConnManager.getInstance().mBulkChannel = bulkChannel;
         PcPadConnManager.getInstance().notifyListeners(bulkChannel);
         HandoffSinkConnManager.getInstance().bulkChannelMode = true;
      }
   }

   /**
    * Results of the P2P accepter, handled on the connection handler: the local IP as message 14
    * and a Wi-Fi config as message 18 (cfgType in arg1, the bytes in obj).
    */
   public final class DataCallback implements HandoffWifiAccepter.WifiAccepterListener {
      @Override
      public final void onNotifyWifiCfg(int cfgType, byte[] message) {
         Handler connHandler = HandoffSinkP2pConnManager.this.handler;
         if (connHandler != null) {
            connHandler.sendMessage(connHandler.obtainMessage(18, cfgType, 0, message));
         }
      }

      @Override
      public final void onIpAvailable(String ip) {
         Handler connHandler = HandoffSinkP2pConnManager.this.handler;
         if (connHandler != null) {
            connHandler.sendMessage(connHandler.obtainMessage(14, ip));
         }
      }
   }

   /**
    * Runs every message on the HandlerThread created by init, so consumers see one message at a
    * time in queue order.
    */
   public final class ConnHandler extends Handler {
      public static final int DEFAULT_FLAG = 0;

      public final HandoffSinkP2pConnManager manager = HandoffSinkP2pConnManager.this;

      /**
       * The message-id table while it is filled; each HandoffSinkP2pMessageHandler keeps it to
       * reach this handler.
       */
      public class Callback extends HashMap<Integer, Consumer<Message>> {
         public final ConnHandler connHandler = ConnHandler.this;
      }

      // Message id -> consumer that handles it
      public Map<Integer, Consumer<Message>> handlers = Collections.unmodifiableMap(new Callback() {
         {
            // The map is filled once in the initializer of a Callback subclass, then wrapped
            // read-only so no id can be added or replaced later. Id 18, the Wi-Fi config message
            // of the accepter callbacks, is put with MessageConsumer index 1. The keys returned by
            // the AuthCallbacks.putSecondRequest chains get MessageConsumer index 0 and a
            // HandoffSinkP2pMessageHandler.
            Integer peerCfgKey = AuthCallbacks.putSecondRequest(this, 21,
                  AuthCallbacks.putSecondRequest(this, 20,
                  AuthCallbacks.putSecondRequest(this, 19,
                  AuthCallbacks.putSecondRequest(this, 18,
                  AuthCallbacks.putSecondRequest(this, 17, AuthCallbacks.putSecondRequest(this, 16, AuthCallbacks.putSecondRequest(this, 11, AuthCallbacks.putSecondRequest(this, 0, 5, 2), 1), 4), 21), 3), 6), 7),
                  17);
            HandoffSinkP2pConnManager manager = HandoffSinkP2pConnManager.this;
            this.put(peerCfgKey, new MessageConsumer(manager, 0));
            Integer selfCfgKey = 18;
            HandoffSinkP2pConnManager selfCfgManager = HandoffSinkP2pConnManager.this;
            this.put(selfCfgKey, new MessageConsumer(selfCfgManager, 1));
            this.put(AuthCallbacks.putSecondRequest(this, 14,
                  AuthCallbacks.putSecondRequest(this, 13,
                  AuthCallbacks.putSecondRequest(this, 12,
                  AuthCallbacks.putSecondRequest(this, 10,
                  AuthCallbacks.putSecondRequest(this, 9,
                  AuthCallbacks.putSecondRequest(this, 8,
                  AuthCallbacks.putSecondRequest(this, 7,
                  AuthCallbacks.putSecondRequest(this, 6,
                  AuthCallbacks.putSecondRequest(this, 5, AuthCallbacks.putSecondRequest(this, 4, AuthCallbacks.putSecondRequest(this, 3, AuthCallbacks.putSecondRequest(this, 2, AuthCallbacks.putSecondRequest(this, 1, 19, 20), 23), 8), 9),
                  10), 16), 12), 13), 14), 24), 11), 15), 22), new HandoffSinkP2pMessageHandler(this, 15));
         }
      });

      public ConnHandler(Looper looper) {
         super(looper, null);
      }

      @Override
      public final void handleMessage(Message message) {
         if (message == null) {
            Log.e("HandoffSinkP2pConnManager", "handleMessage ERROR! msg is null");
            return;
         }

         TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage msg.what = "), message.what, "HandoffSinkP2pConnManager");
         // Looks up by message.what. An id with no consumer is logged and passed to Handler's
         // default handleMessage, which does nothing.
         Consumer<Message> consumer = this.handlers.get(message.what);
         if (consumer != null) {
            consumer.accept(message);
         } else {
            Log.e("HandoffSinkP2pConnManager", TextHelper.startBuilder("handle unknow message id. id=").append(message.what).toString());
            super.handleMessage(message);
         }
      }
   }

   /**
    * Implementations are added with registerP2pConnectCallback. onConnectSuccess receives the
    * response passed to onP2pConnectSuccess.
    */
   public interface P2pConnectCallback {
      void onConnectSuccess(ConnWifiP2pSetupResponse response);

      void onConnectFail();

      void onDisconnect();

      void onError();
   }

   /**
    * Handler for a dynamic proxy of a network-info listener, where only onNetworkInfoAvailable
    * does work. Object methods such as toString or equals run on this handler itself, so the proxy
    * behaves like an ordinary object, and any other interface method returns null.
    */
   public final class NetworkInfoListener implements InvocationHandler {
      @Override
      public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
         LogUtils.logInfo("HandoffSinkP2pConnManager", TextHelper.startBuilder("NetworkInfoListener invoke : method name = ").append(method.getName()).toString());
         if (!"onNetworkInfoAvailable".equals(method.getName())) {
            Log.e("HandoffSinkP2pConnManager", "onNetworkInfoAvailable is not reached");
            return method.getDeclaringClass() == Object.class ? method.invoke(this, args) : null;
         }

         if (args.length == 0) {
            Log.e("HandoffSinkP2pConnManager", "objects is empty");
            return null;
         }

         Object arg = args[0];
         // A NetworkInfo argument picks one of three paths. Anything else, null included, retries
         // the same way as when Wi-Fi is off.
         if (arg instanceof NetworkInfo) {
            NetworkInfo info = (NetworkInfo) arg;
            // Wi-Fi off: message 21 retries in 5 s. Wi-Fi on, already connected and with a client:
            // the client keeps the link and message 3 follows in 2 s. Otherwise message 3 is
            // posted at once.
            if (!HandoffRadioUtil.isWifiEnabled(HandoffSinkP2pConnManager.this.context)) {
               LogUtils.logInfo("HandoffSinkP2pConnManager", "p2p network not ready");
               HandoffSinkP2pConnManager.this.handler.sendEmptyMessageDelayed(21, 5000L);
            } else if (info.isConnected() && HandoffSinkP2pConnManager.this.btConnector != null) {
               LogUtils.logInfo("HandoffSinkP2pConnManager", "p2p already connected, seize");
               HandoffSinkP2pConnManager.this.btConnector.maintainP2pConnection(true);
               HandoffSinkP2pConnManager.this.handler.sendEmptyMessageDelayed(3, 2000L);
            } else {
               LogUtils.logInfo("HandoffSinkP2pConnManager", "p2p not connected");
               HandoffSinkP2pConnManager.this.handler.sendEmptyMessage(3);
            }
         } else {
            LogUtils.logInfo("HandoffSinkP2pConnManager", "p2p network not ready, info == null");
            HandoffSinkP2pConnManager.this.handler.sendEmptyMessageDelayed(21, 5000L);
         }

         return null;
      }
   }

   /**
    * Posts the same messages as DataCallback, 14 for an IP and 18 for a config, but reads the
    * handler without a null check, so init must have run first.
    */
   public final class AccepterCallback implements HandoffWifiAccepter.WifiAccepterListener {
      @Override
      public final void onIpAvailable(String ip) {
         Handler connHandler = HandoffSinkP2pConnManager.this.handler;
         connHandler.sendMessage(connHandler.obtainMessage(14, ip));
      }

      @Override
      public final void onNotifyWifiCfg(int cfgType, byte[] cfg) {
         Handler connHandler = HandoffSinkP2pConnManager.this.handler;
         connHandler.sendMessage(connHandler.obtainMessage(18, cfgType, 0, cfg));
      }
   }
}
