/*
 * Forwards beta-program feedback requests from an intent to the connected peer device and
 * broadcasts local device state. handleIntent checks that the user is a beta user and that the
 * action matches, then copies four extras into a Message for BetaClubHandler. The handler turns
 * them into a FourFieldIntMessage and sends it either through modelChannel or through the current
 * BetaClubServer's channel. Both listener objects create the server and the handler when a command
 * channel becomes ready, and close the server on disconnect, so betaServer and handler are state
 * shared between connection callbacks and the handler thread.
 */
package handoff.betaclub;

import app.handoff2.TextHelper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import protocol.FourFieldIntMessage;

import app.handoff12.HandoffConnMgr;
import app.handoff12.HandoffThread;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff.service.ServiceCallback;

import handoff4.PadCommonUtils;

import util.CommUtils;
import util.EmuiUtils;
import util.LogUtils;

import com.huawei.pcassistant.adapter.sinkadapter.connection.CmdChannelReceiver;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;

import handoff11.HicomApi;

public final class BetaClubManager {
   /**
    * Volatile so the double-checked locking in getInstance never hands another thread a partly
    * constructed instance.
    */
   public static volatile BetaClubManager instance;
   /**
    * Replaced on every channel-ready event and nulled on disconnect, while the handler thread
    * reads it, so readers copy it to a local first.
    */
   public BetaClubServer betaServer;
   /**
    * Stays null until the first channel-ready event, and handleIntent drops requests while it is
    * null.
    */
   public BetaClubHandler handler;
   public Context context;
   /**
    * Read only by the phone-side branch of handleMessage, where a null value means the request is
    * logged and dropped.
    */
   public ServiceCallback modelChannel;
   public HandoffConnMgr.ConnListener channelListener = new HandoffConnMgr.ConnListener() {
      @Override
      public final void onCmdChannelDisconnected(HandoffChannel channel) {
         // Clearing the field after close makes later syncs log "mHandoffBetaServer is null"
         // instead of using the closed server.
         if (BetaClubManager.this.betaServer != null) {
            BetaClubManager.this.betaServer.close();
            BetaClubManager.this.betaServer = null;
         }

      }

      @Override
      public final void onCmdChannelReady(HandoffChannel channel) {
         LogUtils.logInfo("handoff-BetaClubManager", "onBuildBusinessChannel");
         BetaClubManager.buildBusinessChannel(BetaClubManager.this, channel);
         // Created after buildBusinessChannel returns, so this handler's first request already
         // finds betaServer set.
         BetaClubManager.this.handler = BetaClubManager.this.new BetaClubHandler(HandoffThread.ensureLooper());
      }

      @Override
      public final void onPairAddrChanged(String addr) {
      }
   };
   /**
    * Behaves the same as channelListener, but for the CmdChannelReceiver interface.
    */
   public CmdChannelReceiver connectionListener = new CmdChannelReceiver() {
      @Override
      public final void onCmdChannelDisconnected(HandoffChannel ch) {
         if (BetaClubManager.this.betaServer != null) {
            BetaClubManager.this.betaServer.close();
            BetaClubManager.this.betaServer = null;
         }

      }

      @Override
      public final void onCmdChannelStateChanged(HandoffChannel ch, String state) {
         LogUtils.logInfo("handoff-BetaClubManager", "onBuildBusinessChannel");
         // The state argument is ignored, so every state change rebuilds the server and replaces
         // the handler.
         BetaClubManager.buildBusinessChannel(BetaClubManager.this, ch);
         BetaClubManager.this.handler = BetaClubManager.this.new BetaClubHandler(HandoffThread.ensureLooper());
      }

      @Override
      public final void onBusinessChannelConnected() {
         // Only logs, and builds no server here.
         LogUtils.logInfo("handoff-BetaClubManager", "onHandoffConnected");
      }
   };

   /**
    * Static and takes the manager explicitly; any existing server is closed first, so at most one
    * server is held at a time.
    */
   public static void buildBusinessChannel(BetaClubManager manager, HandoffChannel cmdChannel) {
      if (manager.betaServer != null) {
         manager.betaServer.close();
         Log.w("handoff-BetaClubManager", "onBuildBusinessChannel mHandoffBetaClubReceiver is " + manager.betaServer);
         manager.betaServer = null;
      }

      ModelChannel channel = HandoffConnMgr.buildChannelTransport(cmdChannel, BetaClubRegistry.getInstance(), HicomApi.getSendFrame());
      BetaClubServer server = new BetaClubServer(manager.context, channel);
      manager.betaServer = server;
      // Registering the receiver under the server's monitor uses the same lock handleMessage holds
      // while sending on server.channel.
      synchronized(server) {
         LogUtils.checkModuleLoggable("handoff-betaClub-server");
         server.channel.setReceiver(server);
      }
   }

   /**
    * The unsynchronized check is the fast path, and the recheck under the class lock stops two
    * racing threads from each creating an instance.
    */
   public static BetaClubManager getInstance() {
      if (instance == null) {
         synchronized(BetaClubManager.class) {
            if (instance == null) {
               instance = new BetaClubManager();
            }
         }
      }

      return instance;
   }

   /**
    * Each failed check logs and returns without sending. Missing int extras default to -1, so an
    * intent with businessType 2 and no logId yields a bundle with businessType 2 and logId -1.
    */
   public final void handleIntent(Intent intent) {
      if (EmuiUtils.isBetaUser()) {
         LogUtils.checkModuleLoggable("handoff-BetaClubManager");
         LogUtils.logInfo("handoff-BetaClubManager", "betaClub");
         if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
               if (action.equals("com.huawei.betaclub.action.BETACLUB")) {
                  LogUtils.logInfo("handoff-BetaClubManager", "parseIntent");
                  int businessType = CollaborationUtils.readIntExtra(intent, "businessType", -1);
                  String quesNo = CollaborationUtils.readStringExtra(intent, "quesNo");
                  String faultCode = CollaborationUtils.readStringExtra(intent, "faultCode");
                  int logId = CollaborationUtils.readIntExtra(intent, "logId", -1);
                  LogUtils.logInfo("handoff-BetaClubManager", "businessType:" + businessType + ";quesNo:" + quesNo + ";faultCode:" + faultCode + ";logId:" + logId);
                  // With no handler yet (no channel ready), the request is dropped with no log.
                  if (this.handler != null) {
                     Message msg = this.handler.obtainMessage();
                     // Code 1 is the only code handleMessage acts on.
                     msg.what = 1;
                     Bundle bundle = new Bundle();
                     bundle.putInt("businessType", businessType);
                     bundle.putString("quesNo", quesNo);
                     bundle.putString("faultCode", faultCode);
                     bundle.putInt("logId", logId);
                     msg.setData(bundle);
                     // Sending moves to the handler's looper thread, off the caller's thread.
                     this.handler.sendMessage(msg);
                  }
               } else {
                  TextHelper.logErrorStrings("unknow action :", action, "handoff-BetaClubManager");
               }
            } else {
               Log.e("handoff-BetaClubManager", "betaClub action is null!");
            }
         } else {
            Log.e("handoff-BetaClubManager", "betaClub intent is null!");
         }
      } else {
         Log.e("handoff-BetaClubManager", "current user don't beta!");
      }

   }

   /**
    * Requires a non-null broadcastIntent whenever context is non-null. With state false and a null
    * oldIntent, the broadcast carries deviceType -1 and deviceState false. With state true, no
    * deviceType extra is added.
    */
   public final void sendDeviceStateBroadcast(Context context, Intent oldIntent, Intent broadcastIntent, boolean state) {
      if (context == null) {
         Log.e("handoff-BetaClubManager", "sendBroadcastToBetaClub,context is null");
      } else {
         int devType = -1;
         if (!state) {
            if (oldIntent == null) {
               LogUtils.logInfo("handoff-BetaClubManager", "intent is null");
            } else if ("com.huawei.betaclub.action.BETACLUB".equals(oldIntent.getAction())) {
               devType = CollaborationUtils.readIntExtra(oldIntent, "deviceType", -1);
            }

            broadcastIntent.putExtra("deviceType", devType);
         }

         broadcastIntent.putExtra("deviceState", state);
         // Only receivers holding this permission get the broadcast.
         context.sendBroadcast(broadcastIntent, "com.huawei.betaclub.permission.DEVICE_INFO");
      }
   }

   /**
    * handleMessage runs on the looper passed in, not on the thread that called handleIntent.
    */
   public final class BetaClubHandler extends Handler {
      public BetaClubHandler(Looper looper) {
         super(looper, (Handler.Callback)null);
      }

      @Override
      public final void handleMessage(Message msg) {
         switch(msg.what) {
         case 1:
            Bundle bundle = msg.getData();
            if (bundle != null) {
               // Bundle.getInt would give 0 for an absent key, but handleIntent always puts all
               // four keys.
               int businessType = bundle.getInt("businessType");
               String quesNo = bundle.getString("quesNo");
               String faultCode = bundle.getString("faultCode");
               int logId = bundle.getInt("logId");
               boolean isRemotePad = PadCommonUtils.isRemotePad();
               boolean isLocalPhone = "PHONE".equals(CommUtils.getDeviceType());
               LogUtils.logInfo("handoff-BetaClubManager", "betaClubSync : isRemotePad : " + isRemotePad + " isLocalPhone : " + isLocalPhone);
               // Only a local phone whose peer is not a pad uses modelChannel. A local PHONE with
               // a remote pad has isRemotePad true and takes the server branch, as does any
               // non-phone device.
               if (!isRemotePad && isLocalPhone) {
                  LogUtils.logInfo("handoff-BetaClubManager", "phone-pc collabration");
                  if (BetaClubManager.this.modelChannel == null) {
                     Log.e("handoff-BetaClubManager", "sendBetaClubSync: mModelChannel is null");
                  } else {
                     LogUtils.logInfo("handoff-BetaClubManager", "sendBetaClubSync");
                     FourFieldIntMessage syncMsg = new FourFieldIntMessage();
                     syncMsg.mode = businessType;
                     syncMsg.label = quesNo;
                     syncMsg.description = faultCode;
                     syncMsg.flags = logId;
                     // Hands the packet to the callback's onPacket, whereas the other branch calls
                     // send on the channel.
                     BetaClubManager.this.modelChannel.onPacket(syncMsg);
                  }
               } else {
                  // Reads the field once, so a concurrent disconnect that nulls betaServer cannot
                  // cause a null dereference partway through this branch.
                  BetaClubServer server = BetaClubManager.this.betaServer;
                  if (server == null) {
                     Log.e("handoff-BetaClubManager", "mHandoffBetaServer is null !");
                  } else {
                     // Same monitor that buildBusinessChannel holds while registering the receiver
                     // on this channel.
                     synchronized(server) {
                        if (server.channel == null) {
                           Log.e("handoff-betaClub-server", "sendBetaClubSync: mModelChannel is null");
                        } else {
                           LogUtils.logInfo("handoff-betaClub-server", "sendBetaClubSync");
                           FourFieldIntMessage syncMsg = new FourFieldIntMessage();
                           syncMsg.mode = businessType;
                           syncMsg.label = quesNo;
                           syncMsg.description = faultCode;
                           syncMsg.flags = logId;
                           server.channel.send(syncMsg);
                        }
                     }
                  }
               }
            }

            // Runs for every code-1 message, even when the bundle was null and nothing was sent.
            LogUtils.checkModuleLoggable("handoff-BetaClubManager");
            break;
         default:
            // Any code other than 1 is logged with its value and ignored.
            String msgError = TextHelper.concatStringInt("unknow msgId : ", msg.what);
            Log.e("handoff-BetaClubManager", msgError);
         }

      }
   }
}
