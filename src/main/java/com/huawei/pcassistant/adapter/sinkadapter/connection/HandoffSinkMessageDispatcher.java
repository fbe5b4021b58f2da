/*
 * Handles one kind of sink-side connection message per instance: the id fixed at construction
 * picks a branch in accept, and that branch treats its argument as an android Message. The
 * branches cover the connection lifecycle, including failures, security-verification results,
 * trust-circle authentication, Bluetooth command-channel setup, Garnetor connect and disconnect
 * requests, timeouts and Bluetooth state changes. Every branch works on the HandoffSinkConnManager
 * reached through scope.connHandler.manager, and many also change shared singletons such as
 * PcPadConnManager, PhonePadSinkConnManager and GarnetorSinkManager. Several branches post further
 * numbered messages back to the manager's connHandler, which ties them together in time. Case 11
 * queues 24 with a 2000 ms delay and case 12 removes it, and the default case defers pair success
 * as 16 while case 8 may run it early.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import protocol.MessageRegistryBeta;
import protocol.Note;
import protocol.ThreeIntMessage;
import protocol.ThreeStringMessage;
import protocol.TwoIntMessage;

import app.handoff.message.StartBusinessRequest;

import com.huawei.android.view.WindowManagerEx;
import com.huawei.android.widget.ToastEx;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.adapter.sinkadapter.OnehopAssistantUtil;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager.ConnHandler.ConnHandlerScope;
import com.huawei.pcassistant.adapter.util.bdreport.BdReportUtil;
import com.huawei.pcassistant.adapter.util.bdreport.PcPadConnectReportEntry;
import com.huawei.pcassistant.common.util.radar.DataMaskUtil;
import com.huawei.pcassistant.service.sink.OnehopAssistantService;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;

import handoff8.HandoffActionConsumer;
import handoff.auth.ParcelReceiver;
import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff11.AppLogger;
import app.continuity.SinkContinuityManager;
import app.handoff15.HandoffManager;
import app.device.HandoffUtils;
import app.handoff.dfx.NcDfxReporter;
import handoff4.CollaborationFeatureMask;
import app.handoff17.HandoffSinkAdapter;
import handoff11.HicomApi;
import handoff.garnetor.AllConnectAdapter;
import handoff.garnetor.GarnetorDeviceStateManager;
import handoff.garnetor.GarnetorSinkManager;
import handoff.protocol.ConnWifiP2pSetupResponse;
import handoff.protocol.DeviceInfoMessage;
import handoff.protocol.MessageFactory;
import app.handoff12.HandoffConnMgr;
import handoff.pin.HandoffConnServer;
import app.handoff8.HandoffEmptyNotify;
import handoff.deviceprofile.DeviceProfileAdapter;
import handoff.security.HiChainManager;
import app.handoff18.SinkConnector;
import app.handoff18.SinkHandoffConnector;
import state.ConnectionText;
import app.projection.device.OneHopDeviceStatus;
import stream.ControlChannel;
import app.handoff2.TextHelper;
import handoff10.BluetoothChannel;
import handoff10.UsbAccepter;
import handoff.garnetor.BusinessStateListener;
import handoff10.HandoffBtConnector;
import handoff.trustcircle2.TrustCircleManager2;
import handoff.trustcircle.TrustCirclePadAdapter;
import util.CommUtils;
import util.HandoffSecurity;
import util.LogUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the raw Consumer type, so accept receives a plain Object. Every branch casts it to
 * Message, so passing anything else throws ClassCastException before any work is done.
 */
public final class HandoffSinkMessageDispatcher implements Consumer {
  /**
   * Selects the branch run by accept and is never reassigned, so one instance always handles the
   * same message kind. Ids 0 to 27 have their own cases, and any other value falls to the default
   * branch, which treats the message as a security pair result.
   */
  public final int msgId;
  /**
   * The only route to the connection handler and its manager. Every branch reads or changes that
   * manager's state through it.
   */
  public final ConnHandlerScope scope;

  public HandoffSinkMessageDispatcher(ConnHandlerScope scope, int msgId) {
    this.msgId = msgId;
    this.scope = scope;
  }

  @Override
  public final void accept(Object obj) {
    switch (msgId) {
      // Connect failure. While a Wi-Fi P2P recovery is running, the failure counts against the
      // recovery alone. The recovery is told it failed, reset to state 0 and reported, and the
      // regular fail handling below is skipped.
      case 0: {
        Message msg = (Message) obj;
        HandoffSinkConnManager.ConnHandler connHandler = scope.connHandler;
        Log.e("handoff Sink BtConnMgr", "fail msg, going to close all...");

        if (HandoffSinkRecoveryManager.getInstance().isRecovering()) {
          HandoffSinkRecoveryManager.getInstance().notifyRecoveryFail();
          HandoffSinkRecoveryManager.getInstance().setRecoveryState(0);
          DftReporter.InstanceHolder.INSTANCE.reportConnectFail("wifiP2PRecoveryFailed");
        } else {
          HandoffSinkConnManager manager = connHandler.manager;
          // The reason stays empty when msg is null or msg.obj is not a String. The same string
          // then goes to the manager, the DFT reporter and the phone-pad manager, so all three
          // record the same cause.
          String s = "";
          if (msg != null) {
            Object payload = msg.obj;
            if (payload instanceof String) {
              s = (String)payload;
            }
          }
          manager.handleConnectFail(s);
          DftReporter.InstanceHolder.INSTANCE.reportConnectFail(s);
          PhonePadSinkConnManager.SingletonHolder.instance.reportConnectFailure(s);
        }
        return;
      }

      // Security verification succeeded. The stage is set to SECURITY_VERIFIED before anything
      // else, so checks such as isSecurityVerified in other branches already see it. The work then
      // splits on whether the link runs over USB.
      case 1: {
        Message msg = (Message) obj;
        HandoffSinkConnManager manager = scope.connHandler.manager;
        LogUtils.logInfo("handoff Sink BtConnMgr", "handle message MSG_STS_VERIFY_SUCCESS");
        manager.connectionStage = HandoffSinkConnManager.ConnectionStage.SECURITY_VERIFIED;
        if (manager.usbConnected) {
          HandoffConnServer negotiationServer = manager.negotiationConnServer;
          LogUtils.logInfo("handoff-PcPadConnManager", "sendUsbBulkCmdServerNotify...");
          if (negotiationServer != null) {
            UsbAccepter bulkServer = UsbConnectionManager.InstanceHolder.INSTANCE.bulkServer;
            // When no bulk server exists, port 0 is sent in y. Nothing is sent at all when
            // negotiationConnServer is null, but the rest of the USB path still runs.
            int bulkPort = bulkServer == null ? 0 : bulkServer.port;
            TwoIntMessage twoIntMessage = new TwoIntMessage();
            twoIntMessage.x = 0;
            twoIntMessage.y = bulkPort;
            negotiationServer.sendParcelable(twoIntMessage);
          } else {
            Log.e("handoff-PcPadConnManager", "sendUsbBulkCmdServerNotify negotiationConnServer is null!");
          }
          // Before the success result is reported, pending message 18 is removed and
          // onUsbConnectResult receives 0. After that, the security-verified notice and the
          // handshake go out over cmdChannel.
          manager.connHandler.removeMessages(18);
          manager.onUsbConnectResult(0);
          PcPadConnManager.getInstance().sendSecurityVerified();
          PcPadConnManager.getInstance().sendHandshake(manager.cmdChannel);
          // The assignment inside the call makes cmdTransChannel the same object as cmdChannel,
          // and that channel is then announced as connected.
          manager.onCmdChannelConnected(manager.cmdTransChannel = manager.cmdChannel);
          AppLogger.logConnectSuccess(GarnetorSinkManager.ManagerHolder.instance.brMac);
          BdReportUtil.markEnd(PcPadConnectReportEntry.ConsumeTimeEnum.AUTH_CONSUME_TIME);
        } else {
          {
            // On the Bluetooth path, pending message 6 is dropped. Continuity hears about the
            // channel only when cmdTransChannel exists, but secVerified is set to true either way.
            Handler handler = manager.connHandler;
            if (handler != null) {
              handler.removeMessages(6);
            }

            if (manager.cmdTransChannel != null) {
              SinkContinuityManager.getInstance().onChannelBuilt(manager.cmdTransChannel);
            }
            manager.secVerified = true;

            // Type-C (pad-PC) path. When a trust choice is pending and the device-profile package
            // is missing, the user is not asked: the UI is told and "confirm" is sent at once,
            // trusting the device once. With the package present, the UI waits for the user's
            // choice. Without a pending choice, the command channel is set up directly.
            if (AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
              BdReportUtil.markEnd(PcPadConnectReportEntry.ConsumeTimeEnum.AUTH_CONSUME_TIME);

              if (manager.needTrustChoice.get()) {
                if (!DeviceProfileAdapter.isProfilePackageInstalled(manager.context)) {
                  Log.e("handoff Sink BtConnMgr", "device profile package is not exist,trust once");
                  PcPadConnManager.getInstance().sendServiceMessage(OnehopSdkServiceMessage.MSG_PROFILE_NOT_EXIST, null);
                  manager.sendTrustChoice("confirm");
                } else {
                  PcPadConnManager.getInstance().sendServiceMessage(OnehopSdkServiceMessage.MSG_WAIT_FOR_TRUST_CHOICE, null);
                }
              } else {
                manager.setupCmdChannel();
              }
            } else {
              // Pad-phone path. The result of getInstance is discarded and the handler is read
              // through the static getHandler. When that handler is null, message 19 is skipped,
              // but the P2P connect is still started.
              AppLogger.logConnectSuccess(manager.remoteMac);

              HandoffSinkP2pConnManager.getInstance();
              Handler p2pHandler = HandoffSinkP2pConnManager.getHandler();

              if (p2pHandler != null) {
                p2pHandler.sendEmptyMessage(19);
              }

              NcDfxReporter.handleNcDfxSubProcessEvent("pad-phone", "P2P", "begin");
              GarnetorSinkManager garnetorSinkManager = GarnetorSinkManager.ManagerHolder.instance;
              String peerUdid = garnetorSinkManager.deviceId;
              // The peer id stored for the device info comes from garnetorSinkManager.deviceId
              // before startP2pConnect runs.
              garnetorSinkManager.setDeviceInfo("00E", peerUdid);
              PhonePadSinkConnManager.SingletonHolder.instance.startP2pConnect();
              manager.onCmdChannelConnected(manager.cmdTransChannel);
            }
          }
        }
        return;
      }

      // Starts trust-circle device authentication on cmdChannel. authResult becomes 1 when the
      // trust-circle manager or its authManager is missing; otherwise it is whatever authDevice
      // returns. Only -1 sends message 15 with FALSE, so a result of 1 is logged and nothing else
      // happens.
      case 2: {
        Message msg = (Message) obj;
        HandoffSinkConnManager manager = scope.connHandler.manager;
        LogUtils.logInfo("handoff Sink BtConnMgr", "onTrustCircleRequest");
        NcDfxReporter.handleNcDfxSubProcessEvent("pad-phone", "AUTH", "begin");
        TrustCirclePadAdapter.getInstance().initAdapter(manager.context,
                                    manager.cmdChannel);
        TrustCirclePadAdapter trustcirclepadadapter = TrustCirclePadAdapter.getInstance();

        int authResult;
        if (trustcirclepadadapter.mTrustCircleManager != null) {
          LogUtils.logInfo("Handoff-TrustCirclePadAdapter", "authDevice");
          TrustCircleManager2 trustCircleManager = trustcirclepadadapter.mTrustCircleManager;
          // sessionReady is cleared before each new authentication request is built.
          trustCircleManager.sessionReady = false;
          JSONObject object = new JSONObject();
          // A JSONException while filling the object is only logged, and whatever fields were
          // already put are still sent as the request string.
          try {
            object.put("servicePkgName", "com.huawei.pcassistant");
            object.put("deviceId", CommUtils.getHarmonyUdidOptional());
            object.put("authForm", 1);
          } catch (JSONException e1) {
            Log.w("Handoff-TrustCircleManager", "build json object failed");
          }
          if (trustCircleManager.authManager != null) {
            int nextInt;
            // The request id comes from a strong SecureRandom and falls back to a fixed value when
            // none is available. It is stored on trustCircleManager before authDevice is called
            // and is passed to that call together with the JSON string.
            try {
              nextInt = SecureRandom.getInstanceStrong().nextInt();
            } catch (NoSuchAlgorithmException e1) {
              Log.e("Handoff-TrustCircleManager", "getRandomInt : Exception");
              nextInt = 1582178072;
            }
            long requestId = trustCircleManager.requestId = nextInt;
            authResult = trustCircleManager.authManager.authDevice(trustCircleManager.new AuthCallback(),
                                                                 requestId, object.toString());
          } else {
            authResult = 1;
          }
        } else {
          authResult = 1;
        }
        TextHelper.logDebugStringInt("authDevice rel:", authResult, "handoff Sink BtConnMgr");

        if (authResult == -1) {
          LogUtils.logInfo("handoff Sink BtConnMgr", "send MSG_TRUST_CIRCLE_RESULT fail.");
          manager.sendSinkConnMessage(15, Boolean.FALSE);
        }
        return;
      }

      // Trust-circle authentication result. msg.obj must be a Boolean, because a null or other
      // type throws on the cast. When secConnectorClient is null, the branch stops after logging,
      // including on the phone-pad path, which does not otherwise use that client.
      case 3: {
        Message msg = (Message) obj;
        boolean booleanValue = ((Boolean) msg.obj).booleanValue();
        HandoffSinkConnManager manager = scope.connHandler.manager;

        if (manager.secConnectorClient == null) {
          Log.e("handoff Sink BtConnMgr", "mSecConnClient is null");
        } else if (AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
          NcDfxReporter.handleNcDfxSubProcessEvent("pad-pc", "AUTH", "end");
          HandoffSecConnectorClient secClient = manager.secConnectorClient;

          // Type-C path. On success, message 4 is posted to the static connection handler. On
          // failure, nothing is done if already paired. Pair channel 20 closes the connection with
          // reason 7006 and reports an auth failure, and any other channel opens the PIN activity
          // instead.
          if (secClient.pairNotification == null) {
            Log.e("handoff SecConnectorClient",
                  "mPairNotification is null.");
          } else if (booleanValue) {
            Handler handler = HandoffSinkConnManager.getConnHandler();
            if (handler != null) {
              handler.sendEmptyMessage(4);
            }
          } else {
            LogUtils.logInfo("handoff SecConnectorClient", "trustcircle auth failed");

            if (secClient.paired) {
              LogUtils.logInfo("handoff SecConnectorClient", "has paired, no need handle.");
            } else if (secClient.pairNotification.channel == 20) {
              HandoffSinkConnManager.getInstance().closeWithReason(7006);
              BdReportUtil.reportResult(FailInfo.FailType.PC_FAIL_TYPE_AUTH.getId(), 1);
            } else {
              HandoffSinkConnManager.getInstance().startPinActivity();
            }
          }
        } else {
          // The phone-pad path acts only when the sink connection is a SinkHandoffConnector. The
          // channel is -1 when no pair event has arrived yet, which always fails the channel == 4
          // test below.
          SinkConnector sinkConnection = PhonePadSinkConnManager.SingletonHolder.instance.sinkConnection;
          if (sinkConnection instanceof SinkHandoffConnector) {
            SinkHandoffConnector connector = (SinkHandoffConnector)sinkConnection;
            LogUtils.logInfo("Handoff-PhonePadSinkHandoffConnect", "onAuthDeviceComplete result:" + booleanValue);

            PinConnManager pinconnmanager = PinConnManager.InstanceHolder.instance;
            DeviceInfoMessage pairEvent = connector.gotEvent;
            int channel = pairEvent != null ? pairEvent.channel : -1;

            // PIN verification is required only when feature bit 31 (2147483648) is set, the pair
            // channel is 4, and the device is neither trust-circle authenticated nor Garnetor
            // trusted. All four conditions must hold.
            if (AppLogger.isFeatureEnabled(1, 2147483648L,
                            OneHopDeviceStatus.getFeatureValue()) &&
                            channel == 4 &&
                    !TrustCirclePadAdapter.getInstance().isAuthDevice() &&
                    !GarnetorSinkManager.ManagerHolder.instance.isTrusted()) {
              pinconnmanager.padNeedPinVerify = true;
            } else {
              pinconnmanager.padNeedPinVerify = false;
            }

            LogUtils.logInfo("HandoffSinkPinConnManager",
                          TextHelper.startBuilder("setIsPadNeedPinVerify:").append(pinconnmanager.padNeedPinVerify).toString());

            // PIN path: a pair response carrying the hex text of 8 fresh random bytes is sent, and
            // timeout 35 is started with 45000 ms (45 s) for the PIN step. A null gotEvent skips
            // this path even when PIN verification is required.
            if (pinconnmanager.isPadNeedPinVerify() && connector.gotEvent != null) {
              byte[] randomBytes = HandoffSecurity.generateRandomBytes(8);
              connector.sendMessage(connector.buildPairResponse(0, HandoffSecurity.toHex(randomBytes, randomBytes.length), 0));
              connector.startTimeout(35, 45000L);
            } else {
              NcDfxReporter.handleNcDfxSubProcessEvent("pad-phone", "AUTH", "end");

              // Without a pair event, the auth result -1 is sent and no pair result is sent.
              DeviceInfoMessage pairNotification = connector.gotEvent;
              if (pairNotification == null) {
                Log.e("Handoff-PhonePadSinkHandoffConnect", "onAuthDeviceComplete mPhonePairNotification null.");
                connector.notifyAuthResult(-1);
              } else {
                // connectType is derived from the pair channel before either notify call uses
                // gotEvent.
                connector.connectType = HandoffUtils.toConnectType(pairNotification.channel);

                // The delay flag is true only when authentication failed on a channel other than
                // 1. Example: channel 4 with failed auth gives mode 1. Channel 1 with failed auth
                // gives mode 0, and unless business continuation is active, notifyAuthResult(0) is
                // sent first.
                boolean needDelayBeforeConnection = false;

                if (connector.gotEvent.channel != 1) {
                  needDelayBeforeConnection = !booleanValue;
                }

                GarnetorSinkManager garnetorSinkManager = GarnetorSinkManager.ManagerHolder.instance;
                // With feature bit 25 (33554432), the mode is 0 when auth succeeded or the device
                // is Garnetor trusted, and 2 otherwise. The delay flag is not used in this branch.
                if (AppLogger.isFeatureEnabled(1, 33554432L,
                                OneHopDeviceStatus.getFeatureValue())) {
                  connector.notifyActivePairResult(connector.gotEvent, booleanValue || garnetorSinkManager.isTrusted() ? 0 : 2, booleanValue);
                } else {
                  if (!booleanValue && connector.gotEvent.channel == 1 && !SinkContinuityManager.getInstance().businessContinue) {
                    connector.notifyAuthResult(0);
                  }

                  connector.notifyActivePairResult(connector.gotEvent, needDelayBeforeConnection ? 1 : 0, booleanValue);
                }
              }
            }
          }
        }
        return;
      }

      // Reports USB connect result -105 through the manager.
      case 4: {
        Message msg = (Message) obj;
        scope.connHandler.manager.onUsbConnectResult(-105);
        return;
      }

      // Authorization response: authType from arg1 goes into minor and authResult from arg2 into
      // major. The message is not sent when the client's channel is null, but the Garnetor
      // notification below can still run.
      case 5: {
        Message msg = (Message) obj;
        ParcelReceiver secconnclient = scope.connHandler.manager.secConnectorClient;
        if (secconnclient != null) {
          int authType = msg.arg1;
          int authResult = msg.arg2;
          LogUtils.logInfo("handoff SecConnectorClient",
                     "send authorization response. authType:" + authType + ", authResult:" + authResult);
          ThreeIntMessage threeIntMessage = new ThreeIntMessage();
          threeIntMessage.minor = authType;
          threeIntMessage.major = authResult;
          ModelChannel channel = secconnclient.channel;

          if (channel != null) {
            channel.send(threeIntMessage);
          }

          // Only authType 9 with result 1, together with feature 128 being supported, reports
          // Garnetor connect result 0.
          if (authType == 9 && authResult == 1 && CollaborationFeatureMask.isFeatureSupported(128L)) {
            GarnetorDeviceStateManager.getInstance().notifyConnectResult(0);
          }
        }
        return;
      }

      // Security pairing success is handled with the local UDID as the id.
      case 6: {
        Message msg = (Message) obj;
        HandoffSinkConnManager manager = scope.connHandler.manager;
        HandoffSinkConnManager.handleSecPairSuccess(manager, util.CommUtils.getUdid());
        return;
      }

      // The Bluetooth command channel to the phone is connected. success stays false on every path
      // that logs an error and stops, and only success == true reaches the continuity notice and
      // onSecVerifyStarted at the end.
      case 7: {
        Message msg = (Message) obj;
        HandoffSinkConnManager.ConnHandler connHandler = scope.connHandler;
        boolean success = false;

        Object payload = msg.obj;
        if (payload instanceof BluetoothChannel) {
          BluetoothChannel bluetoothchannel = (BluetoothChannel)payload;
          HandoffSinkConnManager manager = connHandler.manager;
          if (bluetoothchannel == null) {
            Log.e("handoff Sink BtConnMgr", "handleConnectToPhoneSuccess channel null");
          } else {
            LogUtils.logInfo("handoff Sink BtConnMgr", "handleConnectToPhoneSuccess. channel: " + bluetoothchannel);
            PhonePadSinkConnManager.SingletonHolder.instance.onBtChannelConnected();

            // Any existing cmdBtChannel is closed before it is replaced, so the manager holds one
            // Bluetooth command channel at a time. Pending message 27 is then removed.
            ControlChannel oldBtChannel = manager.cmdBtChannel;
            if (oldBtChannel != null) {
              oldBtChannel.close();
              manager.cmdBtChannel = null;
            }

            manager.cmdBtChannel = bluetoothchannel;
            Handler handler = manager.connHandler;
            if (handler != null) {
              handler.removeMessages(27);
            }

            bluetoothchannel.listener = new SinkConnectionEventListener(manager, 3);

            // A previous security client is stopped and cleared before a new one is built on the
            // new channel.
            if (manager.secAccepterClient != null) {
              LogUtils.logInfo("handoff Sink BtConnMgr", "Sec connect client already connect.");
              manager.secAccepterClient.stop();
              manager.secAccepterClient = null;
            }

            // Both clients share one HandoffChannel. The security client decodes with
            // MessageRegistryBeta and the connect frame, and the Wi-Fi client uses MessageFactory
            // and the ack frame.
            HandoffChannel handoffChannel = new HandoffChannel(bluetoothchannel);
            manager.cmdTransChannel = handoffChannel;
            {
              ModelChannel modelChannel = HandoffConnMgr.buildChannelTransport(handoffChannel, MessageRegistryBeta.INSTANCE,
                                                            HicomApi.getConnectFrame());
              manager.secAccepterClient = new SecAccepterClient(manager.context, modelChannel);

              manager.secAccepterClient.start();

              modelChannel = HandoffConnMgr.buildChannelTransport(handoffChannel,
                                               MessageFactory.INSTANCE, HicomApi.getAckFrame());
              manager.wifiConnClient = new HandoffWifiConnClient(manager.context, modelChannel);
            }
            manager.wifiConnClient.start();

            // The P2P manager gets the Wi-Fi client and the P2P callback before the channel is
            // announced. Transfer on the Bluetooth channel starts only after the listener and both
            // clients are attached.
            HandoffSinkP2pConnManager p2pconnmanager = manager.p2pConnManager;
            p2pconnmanager.btConnector = manager.wifiConnClient;
            p2pconnmanager.registerP2pConnectCallback(manager.p2pCallback);
            manager.onCmdChannelConnected(manager.cmdTransChannel);

            bluetoothchannel.startTransfer();
            // Verification takes one of three routes. A device already authenticated by the trust
            // circle sends a ready notice and posts message 4 with no exchange. With feature
            // 131072, a HiChain STS request is started. Otherwise, a DH public key is sent.
            if (TrustCirclePadAdapter.getInstance().isAuthDevice()) {
              LogUtils.logInfo("handoff Sink BtConnMgr", "trustCircle ok, no need verify.");
              ParcelReceiver secaccepterclient = manager.secAccepterClient;
              {
                LogUtils.logInfo("handoff SecAccepterClient",
                           "sendPadSecChannelReady");
                HandoffEmptyNotify emptyNotify = new HandoffEmptyNotify();
                ModelChannel channel = secaccepterclient.channel;

                if (channel != null) {
                  channel.send(emptyNotify);
                }
              }

              Handler readyHandler = manager.connHandler;
              if (readyHandler != null) {
                readyHandler.sendEmptyMessage(4);
              }
              success = true;
            } else if (AppLogger.isFeatureEnabled(1, 131072L, OneHopDeviceStatus.getFeatureValue())) {
              if (!HandoffSinkAdapter.getInstance().isConnected()) {
                Log.e("handoff Sink BtConnMgr", "Hichain not connected");
              } else {
                HandoffSinkAdapter.getInstance().initHichainPairing(manager.remoteDeviceId, "STS_SESSION", false);
                {
                  HiChainManager hiChainManager = HandoffSinkAdapter.getInstance().hiChainManager;
                  if (hiChainManager == null) {
                    Log.e("Handoff-HiChainSinkAdapter", "mHichainManager is null");
                  } else {
                    hiChainManager.startStsClientRequest(32);
                  }
                }
                success = true;
              }
            } else {
              SecAccepterClient secAccepterClient = manager.secAccepterClient;
              if (secAccepterClient == null) {
                Log.e("handoff Sink BtConnMgr", "start verify error. SecConnectClient is null");
              } else {
                LogUtils.logInfo("handoff SecAccepterClient",
                              TextHelper.startBuilder("start verify. send generate STS session key. channel is ")
                              .append(secAccepterClient.channel).toString());
                // keyRequest carries the local public key hex in first, followed by the same two
                // parameter strings that were given to buildDhParams.
                ThreeStringMessage keyRequest = new ThreeStringMessage();
                LogUtils.logInfo("handoff SecAccepterClient",
                              TextHelper.startBuilder("send generate STS session key requeBst. channel is ")
                              .append(secAccepterClient.channel).toString());
                try {
                  KeyPairGenerator instance = KeyPairGenerator.getInstance("DH");
                  instance.initialize(HandoffSecurity.buildDhParams("A17B8A72221E567D902DF3F0039B67F22B59B0568EDB57C8138E568CD3540F46C6B0F1FF5737DC4E551FD02995D24486061486625E61AB7B0FABC7B6B57A037FA44BE8EF558400286A3EEF6DF90EEE43B59853ACC08F5DFD6EE259E2C07F05DC6762D5CA4701BAC95B4C3DC89C5FCFEE4A524BE661263F0A059850F3B1230F2973BEF7AABA0FAC48C1F408C009FF5ABF74D014436946197D976FE9363AADF1371CD61C083BAD2964E524B4D2DD78DE5A14F1C3C5142C5B1CE80B6AD69B7BAFBC11480A9AB2D7A9BB426EA04AE6BB0C4E1FB6BFCB13B1C2DB4209C27E0E5D4CCC9E8725DC2E8C4D8365265D861EB6C07764DC390C08F05F03AF7152CB56F707AB",
                      "02"));
                  // setPcPublicKey must run before pcPublicKeyHex is read on the next line. The
                  // key pair is also kept on secAccepterClient.
                  HandoffSecurity.setPcPublicKey(secAccepterClient.keyPair = instance.generateKeyPair());
                  keyRequest.first = HandoffSecurity.pcPublicKeyHex;
                  keyRequest.second = "A17B8A72221E567D902DF3F0039B67F22B59B0568EDB57C8138E568CD3540F46C6B0F1FF5737DC4E551FD02995D24486061486625E61AB7B0FABC7B6B57A037FA44BE8EF558400286A3EEF6DF90EEE43B59853ACC08F5DFD6EE259E2C07F05DC6762D5CA4701BAC95B4C3DC89C5FCFEE4A524BE661263F0A059850F3B1230F2973BEF7AABA0FAC48C1F408C009FF5ABF74D014436946197D976FE9363AADF1371CD61C083BAD2964E524B4D2DD78DE5A14F1C3C5142C5B1CE80B6AD69B7BAFBC11480A9AB2D7A9BB426EA04AE6BB0C4E1FB6BFCB13B1C2DB4209C27E0E5D4CCC9E8725DC2E8C4D8365265D861EB6C07764DC390C08F05F03AF7152CB56F707AB";
                  keyRequest.third = "02";
                } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e1) {
                  Log.e("handoff SecAccepterClient", "generateDHComputerKey error");
                }
                LogUtils.logInfo("handoff SecAccepterClient", "Encrypt and Decrypt.... ");
                ModelChannel secChannel = secAccepterClient.channel;
                if (secChannel != null) {
                  secChannel.send(keyRequest);
                }
                LogUtils.logInfo("handoff SecAccepterClient",
                              TextHelper.startBuilder("send generate STS session key request end. channel is ")
                              .append(secAccepterClient.channel).toString());
                success = true;
              }
            }
          }

          // Continuity hears about the new channel only when business continuation is active and a
          // transport channel exists.
          if (success) {
            if (SinkContinuityManager.getInstance().businessContinue
                && connHandler.manager.cmdTransChannel != null) {
              SinkContinuityManager.getInstance().onChannelBuilt(connHandler.manager.cmdTransChannel);
            }

            connHandler.manager.onSecVerifyStarted();
          }
        }
        return;
      }

      // Disconnect. On Type-C, a queued connectCompleteTask decides between the "disconnect for
      // next connection" and "disconnect done" notices. Both PcPadConnManager flags are cleared,
      // and a drop before the CONNECTED stage is reported with code "05" before everything is
      // closed.
      case 8: {
        Message msg = (Message) obj;
        HandoffSinkConnManager.ConnHandler connHandler = scope.connHandler;
        if (AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
          HandoffSinkConnManager manager = connHandler.manager;
          if (manager.connectCompleteTask != null) {
            PcPadConnManager.getInstance().sendServiceMessage(OnehopSdkServiceMessage.MESSAGE_DISCONNECT_FOR_NEXT_CONNECTION, null);
          } else {
            PcPadConnManager.getInstance().sendServiceMessage(OnehopSdkServiceMessage.MESSAGE_DISCONNECT_DONE, null);
          }

          PcPadConnManager pcPadConnManager = PcPadConnManager.getInstance();
          pcPadConnManager.cmdChannelOpenFinish.set(false);
          pcPadConnManager.garnetorConnectedFlag.set(false);

          if (manager.connectionStage !=
               HandoffSinkConnManager.ConnectionStage.CONNECTED) {
            NcDfxReporter.handleNcDfxConnectFailEvent("pad-pc", "BR", "05");
          }
          manager.closeAllConnections();
        } else {
          // Pad-phone path: a pending connect request turns into a "userCancel" failure and its
          // flag is cleared first, so the failure is sent only once.
          PhonePadSinkConnManager phonePadManager = PhonePadSinkConnManager.SingletonHolder.instance;

          {
            HandoffSinkConnManager.ConnHandler connHandler_pair = HandoffSinkConnManager.getConnHandler();
            if (connHandler_pair == null) {
              Log.e("Handoff-PhonePadSinkConnManager", "btConnMgrHandler is null");
            } else if (phonePadManager.connectRequested.get()) {
              phonePadManager.connectRequested.set(false);
              connHandler_pair.sendFailMessage("userCancel");
            }
          }
          // A pairing success deferred as message 16 by the default branch is run at once here
          // instead of waiting out its delay.
          Handler handler = connHandler.manager.connHandler;
          if (handler != null && handler.hasMessages(16)) {
            connHandler.manager.connHandler.removeMessages(16);
            LogUtils.logInfo("handoff Sink BtConnMgr", "continue sec pair success");
            HandoffSinkConnManager.handleSecPairSuccess(connHandler.manager,
                                                        util.CommUtils.getUdid());
          }

          // Pair channels are closed only when the payload is a ControlChannel.
          Object payload = msg.obj;
          if (payload instanceof ControlChannel) {
            connHandler.manager.closeAllPairChannels((ControlChannel)payload);
          }
        }
        return;
      }

      case 9: {
        Message msg = (Message) obj;
        // Sets up the command channel on the manager.
        scope.connHandler.manager.setupCmdChannel();
        return;
      }

      case 10: {
        Message msg = (Message) obj;
        // Asks the manager to reconnect.
        scope.connHandler.manager.reconnect();
        return;
      }

      // Garnetor connect request. The branch stops with a log when there is no Bluetooth address
      // or no handler. When the device is already CONNECTED to a different address, a conflict
      // toast is shown instead of connecting.
      case 11: {
        Message msg = (Message) obj;
        HandoffSinkConnManager manager = scope.connHandler.manager;
        String btAddress = GarnetorDeviceStateManager.getInstance().getGarnetorBtAddress();
        if (btAddress == null) {
          Log.e("handoff Sink BtConnMgr", "cannot get garnetor bt address");
        } else if (manager.connHandler == null) {
          Log.e("handoff Sink BtConnMgr", "mConnHandler is null");
        } else if (manager.connectionStage ==
                    HandoffSinkConnManager.ConnectionStage.CONNECTED &&
                    !btAddress.equals(GarnetorSinkManager.ManagerHolder.instance.brMac)) {
          {
            Context context = manager.context;
            if (context == null) {
              Log.e("Handoff-PAD-CommonUtils", "context is null");
            } else {
              try {
                Toast toast = Toast.makeText(context, R.string.toast_business_conflict_warning, Toast.LENGTH_LONG);

                // The toast's window params are wrapped so that flag 128 can be added before show.
                // A missing string resource is only logged.
                WindowManager.LayoutParams windowparams = ToastEx.getWindowParams(toast);
                WindowManagerEx.LayoutParamsEx layoutParamsEx = new WindowManagerEx.LayoutParamsEx(windowparams);
                layoutParamsEx.addHwFlags(128);
                toast.show();
              } catch (Resources.NotFoundException e3) {
                Log.e("Handoff-PAD-CommonUtils", "NotFoundException occurred");
              }
            }
          }
        } else {
          // Only the first matching waiting state is handled, and any match posts message 24 with
          // a 2000 ms delay and skips the connect below.
          boolean delayConnect = false;
          // If a waiting UI (phone-pad connecting view or USB confirm dialog) or an unpaired USB
          // connect is in progress, it is dismissed and the Garnetor connect is retried via message
          // 24 after 2000 ms. Case 12 cancels that retry.
          if (manager.connectionStage ==
               HandoffSinkConnManager.ConnectionStage.DISCOVER &&
              OnehopAssistantService.isSessionActive() &&
              manager.serviceHandler != null) {
            LogUtils.logInfo("handoff Sink BtConnMgr", "exit phone pad waiting connecting view");
            manager.serviceHandler.obtainMessage(OnehopSdkServiceMessage.MESSAGE_USER_CANCEL.getMsgCode(),
                OnehopAssistantUtil.UserCancelType.SINK_GARNETOR_CANCEL.name()).sendToTarget();
            manager.connHandler.sendEmptyMessageDelayed(24, 2000L);
            delayConnect = true;
          } else if (PcPadConnManager.getInstance().waitingUsbConfirm.get()) {
            LogUtils.logInfo("handoff Sink BtConnMgr", "usb is waiting confirm connect");
            PcPadConnManager pcPadConnManager = PcPadConnManager.getInstance();
            pcPadConnManager.sendServiceMessage(OnehopSdkServiceMessage.MESSAGE_NOTIFY_AA_DIALOG_DISMISS, null);

            manager.connHandler.sendEmptyMessageDelayed(24, 2000L);
            PcPadConnManager.getInstance().waitingUsbConfirm.set(false);
            delayConnect = true;
          } else if (manager.connectionStage ==
                      HandoffSinkConnManager.ConnectionStage.USB_PHYSICAL_CONNECTING ||
                      (manager.connectionStage ==
                        HandoffSinkConnManager.ConnectionStage.PHYSICAL_CONNECTED
                       && manager.usbConnected)) {
            LogUtils.logInfo("handoff Sink BtConnMgr", "usb is connecting, but not paired");
            PcPadConnManager pcPadConnManager = PcPadConnManager.getInstance();
            pcPadConnManager.sendServiceMessage(OnehopSdkServiceMessage.MESSAGE_NOTIFY_AA_USB_CONNECT_RESULT,
                               6);
            manager.connHandler.sendEmptyMessageDelayed(24, 2000L);
            delayConnect = true;
          }

          // Example without delay: already past physical connect to the same address, without
          // feature 128, fails with 7020. A stage not yet security verified, or a different
          // address, starts a fresh Bluetooth connect. Security verified to the same address sends
          // a business start request instead.
          if (delayConnect) {
            LogUtils.logInfo("handoff Sink BtConnMgr", "delay connectPcByGarnetor");
          } else {
            // The Bluetooth address is stored as the device name before any of the outcomes below.
            GarnetorDeviceStateManager.getInstance().deviceName = btAddress;
            if (!HandoffSinkConnManager.ConnectionStage.isAfterPhysicalConnect(
                  manager.connectionStage) ||
                !btAddress.equals(GarnetorSinkManager.ManagerHolder.instance.brMac) ||
                CollaborationFeatureMask.isFeatureSupported(128L)) {
              if (!HandoffSinkConnManager.ConnectionStage.isSecurityVerified(
                    manager.connectionStage) ||
                  !btAddress.equals(GarnetorSinkManager.ManagerHolder.instance.brMac)) {
                BdReportUtil.markStart(PcPadConnectReportEntry.ConsumeTimeEnum.PAD_GARNETOR_PHYSICAL_CONNECTION);
                ConnectionText.ConnectionTextHolder.INSTANCE.clear();
                // prepareConnect and the radar fields run before the connector is built, so the
                // record started here covers the whole attempt.
                manager.prepareConnect();

                RadarTableManager radartablemanager = RadarTableManager.InstanceHolder.INSTANCE;
                // Only the masked MAC address is stored in the radar table.
                radartablemanager.putField("peerBtMac", DataMaskUtil.maskMacAddress(btAddress));
                radartablemanager.putField("peerDevType", "00C");
                radartablemanager.startRecord();
                radartablemanager.setScene(2);

                // Message 23 is posted with a 30000 ms (30 s) delay before connect is called, so
                // the guard is in place even if connect reports back quickly.
                manager.asyncBtConnector = new HandoffBtConnector("0000FE37-0000-1000-8000-00805F9B34FB");
                Handler handler = manager.connHandler;
                if (handler != null) {
                  handler.sendEmptyMessageDelayed(23, 30000L);
                }
                manager.asyncBtConnector.connect(btAddress, new SinkConnectionEventListener(manager, 6));
              } else {
                // Timing is reset before this start mark, because no new physical connection is
                // made on this path.
                BdReportUtil.resetTimeInfo();
                BdReportUtil.markStart(PcPadConnectReportEntry.ConsumeTimeEnum.PAD_GARNETOR_PHYSICAL_CONNECTION);
                HandoffBootstrapManager bootstrapmanager = HandoffBootstrapManager.getInstance();
                {
                  LogUtils.logInfo(HandoffBootstrapManager.TAG, "send pc business start request");
                  StartBusinessRequest startbusinessrequest = new StartBusinessRequest();
                  startbusinessrequest.cmdCode = 0;
                  bootstrapmanager.sendParcelable(startbusinessrequest);
                }
              }
            } else {
              GarnetorDeviceStateManager.getInstance().notifyConnectFailure(7020);
            }
          }
        }
        return;
      }

      case 12: {
        Message msg = (Message) obj;
        HandoffSinkConnManager manager = scope.connHandler.manager;
        Handler handler = manager.connHandler;

        if (handler != null) {
          // Drops the delayed Garnetor retry (message 24) queued by case 11.
          handler.removeMessages(24);
        }

        // A disconnect is deferred while Garnetor is connected and the command channel has not
        // finished opening. Otherwise it is sent now and any deferred flag is cleared.
        if (OnehopAssistantService.isSessionActive()) {
          PcPadConnManager pcPadConnManager = PcPadConnManager.getInstance();

          AtomicBoolean openFinish = pcPadConnManager.cmdChannelOpenFinish;
          LogUtils.logInfo("handoff-PcPadConnManager", "isCmdChannelOpenFinish:" + openFinish);
          if (!HandoffSinkConnManager.getInstance().garnetorReady.get() ||
              openFinish.get()) {
            PcPadConnManager.getInstance().sendServiceMessage(OnehopSdkServiceMessage.MESSAGE_GARNETOR_DISCONNECT_PC, null);
            pcPadConnManager.garnetorConnectedFlag.set(false);
          } else {
            pcPadConnManager.garnetorConnectedFlag.set(true);
          }
        } else {
          // Without an active session, the manager closes with reason 0.
          manager.closeWithReason(0);
        }

        // Timing info is reset on every path through this branch.
        BdReportUtil.resetTimeInfo();
        return;
      }

      case 13: {
        Message msg = (Message) obj;
        // Closes the connection with reason 7020.
        scope.connHandler.manager.closeWithReason(7020);
        return;
      }

      case 14: {
        Message msg = (Message) obj;
        HandoffSinkConnManager manager = scope.connHandler.manager;
        // A business start is handled only after security verification. In any earlier stage, all
        // connections are closed.
        if (!HandoffSinkConnManager.ConnectionStage.isSecurityVerified(manager.connectionStage)) {
          LogUtils.logInfo("handoff Sink BtConnMgr", "channel not Security Verified");
          manager.closeAllConnections();
        } else {
          PcPadConnManager.getInstance().handleBusinessStart();
        }
        return;
      }

      case 15: {
        Message msg = (Message) obj;
        // Delegates disconnect handling to the manager.
        scope.connHandler.manager.handleDisconnect();
        return;
      }

      // Business channel connected; this needs a String payload. The listener is notified first,
      // then each receiver of the phone-pad manager, then each receiver of this manager. Each list
      // is walked under its own lock and null entries are skipped.
      case 16: {
        Message msg = (Message) obj;

        HandoffSinkConnManager.ConnHandler connHandler = scope.connHandler;
        Object payload = msg.obj;
        if (payload instanceof String) {
          HandoffSinkConnManager manager = connHandler.manager;
          String str = (String)payload;

          LogUtils.logInfo("handoff Sink BtConnMgr", "onBusinessChannelConnected");
          manager.garnetorConnectionListener.ifPresent(BusinessStateListener::onBusinessConnected);

          PhonePadSinkConnManager phonePadManager = PhonePadSinkConnManager.SingletonHolder.instance;
          synchronized (phonePadManager.cmdChannelReceivers) {
            for (CmdChannelReceiver s : phonePadManager.cmdChannelReceivers) {
              if (s != null) {
                s.onBusinessChannelConnected();
              }
            }
          }

          synchronized (manager.cmdChannelReceivers) {
            for (CmdChannelReceiver s : manager.cmdChannelReceivers) {
              if (s != null) {
                s.onBusinessChannelConnected();
              }
            }
          }

          // In Garnetor mode the recovery manager gets the current connector client for later
          // reconnects.
          if (AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
            HandoffSinkRecoveryManager.getInstance().btConnClient = manager.wifiConnClient;
          }
        }
        return;
      }

      case 17: {
        Message msg = (Message) obj;
        HandoffSinkConnManager manager = scope.connHandler.manager;
        // Closes pair channels using the manager's current pairBtChannel.
        manager.closeAllPairChannels(manager.pairBtChannel);
        return;
      }

      case 18: {
        Message msg = (Message) obj;
        // Timeouts 18 and 19 go through the static notifyConnectFail with a fixed reason.
        HandoffSinkConnManager.notifyConnectFail(scope.connHandler.manager,
                                                  "waitAaStartTimeout");
        return;
      }

      case 19: {
        Message msg = (Message) obj;
        HandoffSinkConnManager.notifyConnectFail(scope.connHandler.manager,
                                                  "pakeTimeout");
        return;
      }

      case 20: {
        Message msg = (Message) obj;
        // The PIN-input timeout calls handleConnectFail directly, with no extra reporting.
        scope.connHandler.manager.handleConnectFail("pinInputTimeout");
        return;
      }

      // Like the failure path in case 0, but with no recovery check and no DFT or phone-pad
      // reporting. The reason is empty unless msg.obj is a String.
      case 21: {
        Message msg = (Message) obj;
        HandoffSinkConnManager manager = scope.connHandler.manager;

        String s = "";
        if (msg != null) {
          Object payload = msg.obj;
          if (payload instanceof String) {
            s = (String)payload;
          }
        }

        manager.handleConnectFail(s);
        return;
      }

      case 22: {
        Message msg = (Message) obj;
        HandoffSinkConnManager.ConnHandler connHandler = scope.connHandler;
        Object payload = msg.obj;
        // The P2P setup response is processed only when it has the expected type and the manager
        // has a context.
        if (payload instanceof ConnWifiP2pSetupResponse) {
          ConnWifiP2pSetupResponse connwifip2psetupresponse = (ConnWifiP2pSetupResponse)payload;
          HandoffSinkConnManager manager = connHandler.manager;
          if (manager.context == null) {
            Log.e("handoff Sink BtConnMgr", "context is null");
          } else {
            manager.processP2pConnectSuccessMsg(connwifip2psetupresponse);
          }
        }
        return;
      }

      case 23: {
        Message msg = (Message) obj;
        // Cases 23 and 24 pass a fixed timeout reason to onFailMessage.
        HandoffSinkConnManager.ConnHandler.onFailMessage(scope.connHandler, "trustCircleAuthTimeout");
        return;
      }

      case 24: {
        Message msg = (Message) obj;
        HandoffSinkConnManager.ConnHandler.onFailMessage(scope.connHandler, "btAuthTimeout");
        return;
      }

      case 25: {
        Message msg = (Message) obj;

        HandoffSinkConnManager.ConnHandler connHandler = scope.connHandler;
        Object payload = msg.obj;
        // A pair channel is handed on only when the payload is a BluetoothChannel.
        if (payload instanceof BluetoothChannel) {
          connHandler.manager.onPairChannelConnected((BluetoothChannel)payload);
        }
        return;
      }

      // Command channels are closed only for a ControlChannel payload. The disconnect notice to
      // the phone-pad handler is sent whatever the payload, whenever that handler exists.
      case 26: {
        Message msg = (Message) obj;
        HandoffSinkConnManager.ConnHandler connHandler = scope.connHandler;
        Object payload = msg.obj;
        if (payload instanceof ControlChannel) {
          connHandler.manager.closeAllCmdChannels((ControlChannel)payload);
        }

        PhonePadSinkConnManager phonePadManager = PhonePadSinkConnManager.SingletonHolder.instance;
        {
          Handler handler = phonePadManager.handler;
          if (handler != null) {
            handler.sendMessage(handler.obtainMessage(OnehopSdkServiceMessage.MSG_NOTIFY_AA_DISCONNECT.getMsgCode(), null));
          }
        }
        return;
      }

      // Bluetooth events arrive as arg1 with a String in obj. A non-String obj drops the event,
      // including the state changes below.
      case 27: {
        Message msg = (Message) obj;
        HandoffSinkConnManager.ConnHandler connHandler = scope.connHandler;

        Object payload = msg.obj;
        if (payload instanceof String) {
          String s = (String)payload;
          HandoffSinkConnManager manager = connHandler.manager;
          int event = msg.arg1;

          // Event 1001 is a device name change. On Type-C, the name is sent as a Note through the
          // negotiation server; otherwise, the Wi-Fi client sends it. A missing target is only
          // logged.
          if (event == 1001) {
            LogUtils.logInfo("handoff Sink BtConnMgr", "dev name change it");

            if (s == null) {
              Log.e("handoff Sink BtConnMgr", "onSysBluetoothNameChange devName is null");
            } else if (AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
              HandoffConnServer server = manager.negotiationConnServer;
              if (server != null) {
                Note note = new Note();
                note.text = s;
                server.sendParcelable(note);
              } else {
                Log.e("handoff Sink BtConnMgr", "onSysBluetoothNameChange mNegotiationConnServer is null");
              }
            } else {
              HandoffWifiConnClient wificonnectorclient = manager.wifiConnClient;
              if (wificonnectorclient != null) {
                wificonnectorclient.sendPadNameInfo(s);
              } else {
                Log.e("handoff Sink BtConnMgr", "onSysBluetoothNameChange mBtConnectorClient is null");
              }
            }
          } else {
            // The codes 10 to 13 match the Android BluetoothAdapter states OFF, TURNING_ON, ON and
            // TURNING_OFF. Only ON and TURNING_OFF cause any action.
            switch (event) {
              case 10:
                LogUtils.logInfo("handoff Sink BtConnMgr", "bluetooth is turned off.");
                break;

              case 11:
                LogUtils.logInfo("handoff Sink BtConnMgr", "bluetooth is turning on");
                break;

              case 12:
                LogUtils.logInfo("handoff Sink BtConnMgr", "bluetooth is turned on.");
                manager.onBluetoothOn();
                break;

              case 13:
                {
                  LogUtils.logInfo("handoff Sink BtConnMgr", "bluetooth is turning off.");

                  boolean keepConnection = false;
                  // The connection is kept when Bluetooth turns off if USB, a live Garnetor
                  // Bluetooth link, or a phone-pad business connection still carries it. Bluetooth
                  // resources are released in every case.
                  if (manager.usbConnected ||
                       (AllConnectAdapter.AdapterHolder.instance.isTypeC() &&
                        manager.cmdBtChannel != null &&
                        manager.garnetorReady.get()) ||
                       manager.businessChannelOpen) {
                    keepConnection = true;
                  }

                  if (!keepConnection) {
                    manager.closeAllConnections();
                  }

                  manager.releaseBtResources();
                }
                break;

              default:
                {
                  Log.w("handoff Sink BtConnMgr", TextHelper.concatStringInt("bluetooth: unknow state.", event));
                }
                break;
            }
          }
        }
        return;
      }

      // Security pair result for any other id. Example: arg1 0 off Type-C counts as success with
      // the peer id from msg.obj, which must be a String or null. While pairBtChannel exists,
      // success is deferred by posting 16 after 1000 ms. arg1 0 on Type-C, or any other value
      // except -268435443, reports secAuthenFail, and -268435443 is ignored.
      default: {
        Message msg = (Message) obj;
        HandoffSinkConnManager.ConnHandler connHandler = scope.connHandler;
        if (msg.arg1 == 0 && !AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
          HandoffSinkConnManager manager = connHandler.manager;

          if (manager.pairBtChannel != null) {
            manager.connHandler.sendEmptyMessageDelayed(16, 1000L);
          } else {
            HandoffSinkConnManager.handleSecPairSuccess(manager, (String)msg.obj);
          }
        } else if (msg.arg1 != -268435443) {
          HandoffSinkConnManager.notifyConnectFail(connHandler.manager,
                                                    "secAuthenFail");
        }
        return;
      }
    }
  }

}
