/*
 * Tracks the Wi-Fi channels of the source, the sink and the current P2P link, and decides whether
 * the P2P link should move. Channel updates arrive as messages 20 and 21 on RecoveryHandler.
 * Unless a recovery is running, each update restarts a 30-second timer whose task calls
 * needChannelSwitch and reports the verdict to the assistant service handler and, through
 * sendChannelChangedNotify, to the peer. Message 22 then enters recovery state 1 and asks the peer
 * to drop P2P, and messages 23 to 25 rebuild the group or relay the peer's answer. recoveryState
 * and the timer pair are guarded by the static lock, while the channel fields are written on the
 * handler thread and read from the Timer thread.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.huawei.android.net.wifi.WifiManagerCommonEx;
import com.huawei.pcassistant.service.sink.OnehopAssistantService;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;

import app.handoff11.AppLogger;
import app.projection.device.OneHopDeviceStatus;
import handoff.protocol.P2pDisconnectRequest;
import common.Container;
import handoff.garnetor.AllConnectAdapter;
import singletons.SingletonHolder;
import protocol.Bounds;
import util.CommUtils;
import util.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

public final class HandoffSinkRecoveryManager
{
    /**
     * Created on the first getInstance call; that method is synchronized on the class, so
     * concurrent first calls share one object.
     */
    public static HandoffSinkRecoveryManager sharedInstance;

    /**
     * Static, so it serializes access to recoveryState, timer and timerTask across threads.
     */
    public static final Object lock = new Object();

    /**
     * -1 means not yet reported. Message 20 sets it, and needChannelSwitch skips its band test
     * while it is -1.
     */
    public int sourceWifiChannel = -1;

    /**
     * Set by message 21, which may carry -1 itself; that value also triggers the
     * cancel-notification message.
     */
    public int sinkWifiChannel = -1;

    /**
     * Read by needChannelSwitch and sent as Bounds.right. While it is -1, the 5 GHz branch of
     * needChannelSwitch cannot return true.
     */
    public int p2pConnectedChannel = -1;

    /**
     * Target of sendRecoveryMessage; while it is null, those messages are silently dropped.
     */
    public RecoveryHandler recoveryHandler;

    public HandoffWifiConnClient btConnClient;

    /**
     * Receives switch verdicts, ACK and NACK strings and channel notices; each send to it in this
     * class is skipped while it is null.
     */
    public OnehopAssistantService.ServiceHandler assistantHandler;

    /**
     * Set to 1 by message 22. While it is 1, channel updates stop scheduling judgments and message
     * 23 starts a new group owner.
     */
    public int recoveryState = 0;

    /**
     * Each channel update cancels and restarts the delay, so the judgment runs 30 s after the most
     * recent update rather than after the first.
     */
    public static final Long channelSwitchDelayMs = 30000L;

    public Timer timer;

    public TimerTask timerTask;

    /**
     * get instance
     *
     * @return instance
     */
    public static synchronized HandoffSinkRecoveryManager getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new HandoffSinkRecoveryManager();
        }
        return sharedInstance;
    }

    public final boolean isRecovering() {
        synchronized (lock) {
            return recoveryState == 1;
        }
    }

    /**
     * Returns true only when the P2P link sits on a channel that neither known end uses. The 2.4
     * GHz path needs at least one known end in 2.4 GHz. The 5 GHz path needs both ends known, in 5
     * GHz and mapped to a frequency in the device's 5 GHz list.
     */
    public final boolean needChannelSwitch() {
        LogUtils.logInfo(
                "HandoffSinkRecoveryManager",

                new StringBuilder().append("sinkChannel:").append(sinkWifiChannel)
                        .append(", mSourceWifiP2pChannel:").append(sourceWifiChannel)
                        .append(", mP2pConnectedChannel:").append(p2pConnectedChannel).toString());

        int[] channelList = WifiManagerCommonEx.getChannelListFor5G();

        // Example, if CommUtils rates 1 and 6 as 2.4 GHz: P2P on 6, sink on 1 and source -1 give
        // true, since 1 and -1 both differ from 6. With the sink on 6 the result is false, because
        // the link already shares the sink's channel.
        if (CommUtils.isWifi24GhzChannel(p2pConnectedChannel)) {
            boolean is24Ghz = ((sinkWifiChannel != -1) &&
                    CommUtils.isWifi24GhzChannel(sinkWifiChannel)) || (
                    (sourceWifiChannel != -1) && CommUtils.isWifi24GhzChannel(sourceWifiChannel));
            if (is24Ghz && sinkWifiChannel != p2pConnectedChannel &&
                    sourceWifiChannel != p2pConnectedChannel) {
                return true;
            }
        } else {
            // Example: source 36, sink 149 and P2P 44, with 36 and 149 both in the 5 GHz list,
            // give true. A null from channelToFrequencyString for either end makes the result
            // false.
            if ((sourceWifiChannel != -1) && CommUtils.isWifi5GhzChannel(sourceWifiChannel) &&
                    null !=
                            CommUtils.channelToFrequencyString(sourceWifiChannel, channelList))
             {
                if ((sinkWifiChannel != -1) && CommUtils.isWifi5GhzChannel(sinkWifiChannel) && null !=
                        CommUtils.channelToFrequencyString(sinkWifiChannel, channelList))
                 {
                    if (p2pConnectedChannel != -1 &&
                            sinkWifiChannel != p2pConnectedChannel &&
                            sourceWifiChannel != p2pConnectedChannel) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns early, leaving any timer already pending untouched, when the peer lacks the
     * capability or when the feature check passes on a non-Hisi chip.
     */
    public final void scheduleChannelJudge() {
        Container capItem = SingletonHolder.getInstance().delegate;
        boolean isSupport =
                capItem != null && capItem.hasCapability(1, 16384L,
                        OneHopDeviceStatus.getRunningDeviceType());

        if (!isSupport) {
            Log.w("HandoffSinkRecoveryManager",
                    "source not support channel switch.");
            return;
        }

        if (AppLogger.isFeatureEnabled(1, 16777216L,
                OneHopDeviceStatus.getRunningDeviceType()) && !CommUtils.isHisiConnectivityChip()) {
            LogUtils.logInfo("HandoffSinkRecoveryManager",
                    "support dbac opt, no need channel switch.");
            return;
        }
        synchronized (lock) {
            LogUtils.logInfo("HandoffSinkRecoveryManager", "wifi channel change, judge wifi is need change");
            // Cancelling first keeps at most one pending judgment. A new Timer is created because
            // a cancelled java.util.Timer cannot schedule again.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, not on the RecoveryHandler looper, and
                    // re-reads the channel fields at that moment.
                    if (needChannelSwitch()) {
                        LogUtils.logInfo("HandoffSinkRecoveryManager", "wifi channel, judge need change channel.");
                        // When assistantHandler is null, the peer notify is skipped along with the
                        // service message, so the peer hears nothing either.
                        if (assistantHandler != null) {
                            assistantHandler.obtainMessage(
                                    OnehopSdkServiceMessage.MSG_FLAG_SWITCH_CHANNEL.getMsgCode())
                                    .sendToTarget();
                            sendChannelChangedNotify(HandoffSinkRecoveryManager.this, 1);
                        }
                    } else {
                        LogUtils.logInfo("HandoffSinkRecoveryManager", "judgeWifiChange no need change.");
                        if (assistantHandler != null) {
                            assistantHandler.sendMessage(assistantHandler.obtainMessage(
                                    OnehopSdkServiceMessage.MSG_FLAG_SWITCH_CHANNEL_RESPONSE.getMsgCode(),
                                    "SWITCH_NACK"));
                            sendChannelChangedNotify(HandoffSinkRecoveryManager.this, 0);
                        }
                    }
                }
            };
            timer.schedule(timerTask, channelSwitchDelayMs);
        }
    }

    /**
     * Boxes arg into Message.obj as an Integer, because messages 20 and 21 ignore any obj that is
     * not an Integer.
     */
    public final void sendRecoveryMessage(int msgCode, int arg) {
        if (recoveryHandler != null) {
            recoveryHandler.sendMessage(recoveryHandler.obtainMessage(msgCode, Integer.valueOf(arg)));
        }
    }

    public final void notifyRecoveryFail() {
        if (assistantHandler != null) {
            assistantHandler.sendEmptyMessage(OnehopSdkServiceMessage.MSG_FLAG_WIFI_P2P_RECOVERY_FAIL
                    .getMsgCode());
        }
    }

    /**
     * Written under the same lock that isRecovering reads.
     */
    public final void setRecoveryState(int state) {
        synchronized (lock) {
            recoveryState = state;
        }
    }

    /**
     * Packs the verdict and the three channels into a Bounds, with top as the verdict (1 switch, 0
     * none), left as the sink, bottom as the source and right as the P2P channel, then sends it on
     * the client's channel. Example: a NACK with sink 1, source -1 and P2P 6 sends top 0, left 1,
     * bottom -1, right 6.
     */
    public static void sendChannelChangedNotify(HandoffSinkRecoveryManager manager, int eventType) {
        Bounds bounds = new Bounds();
        bounds.top = eventType;
        bounds.left = manager.sinkWifiChannel;
        bounds.bottom = manager.sourceWifiChannel;
        bounds.right = manager.p2pConnectedChannel;

        HandoffWifiConnClient wifiConnector = manager.btConnClient;
        if (wifiConnector != null) {
            if (wifiConnector.channel != null) {
                LogUtils.logInfo("handoff BtConnClient",
                        new StringBuilder().append("sendChannelChangedNotify, isChannelChanged: ").append(bounds.top).toString());
                wifiConnector.channel.send(bounds);
            } else {
                Log.w("handoff BtConnClient", "cannot send channelChangedNotify. changeChannelNotification: " + bounds
                        + " modelChannel: " + wifiConnector.channel);
            }
        } else {
            Log.e("HandoffSinkRecoveryManager", "mBtConnectorClient null");
        }
    }

    public static final class RecoveryThread extends HandlerThread {
        public static RecoveryThread instance;

        public RecoveryThread() {
            super("HandoffRecoveryThread");
        }
    }

    /**
     * An inner class, so it writes the enclosing manager's fields directly, and its looper
     * processes channel updates one at a time in arrival order.
     */
    public final class RecoveryHandler extends Handler {

        public RecoveryHandler(Looper looper) {
            super(looper, null);
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtils.logInfo("HandoffSinkRecoveryManager",
                    new StringBuilder().append("handleMessage msg.what = ").append(msg.what).toString());

            // Codes: 20 source channel, 21 sink channel, 22 switch confirm, 23 P2P disconnected,
            // 24 disconnect response, 25 reconnect.
            int msgCode = msg.what;
            if (msgCode == 20) {
                if (msg.obj instanceof Integer) {
                    LogUtils.logInfo("HandoffSinkRecoveryManager", "MSG_SOURCE_WIFI_CHANNEL_CAHNGE_NOTIFY.");
                    int channel = ((Integer) msg.obj).intValue();
                    sourceWifiChannel = channel;
                    LogUtils.logInfo("HandoffSinkRecoveryManager",
                            new StringBuilder().append("notifyOfSourceWifiChannelChange wifiChannel : ").append(sourceWifiChannel).toString());
                    // During a recovery, the source channel is still recorded but no judgment is
                    // scheduled.
                    if (!isRecovering()) {
                        scheduleChannelJudge();
                    }
                }
            } else if (msgCode == 21) {
                if (msg.obj instanceof Integer) {
                    LogUtils.logInfo("HandoffSinkRecoveryManager", "MSG_SINK_WIFI_CHANNEL_CAHNGE_NOTIFY.");
                    int channel = ((Integer) msg.obj).intValue();
                    sinkWifiChannel = channel;
                    LogUtils.logInfo("HandoffSinkRecoveryManager",
                            new StringBuilder().append("notifyOfSinkWifiChannelChange wifiChannel : ").append(sinkWifiChannel).toString());
                    // Example, if CommUtils rates 6 as 2.4 GHz and 36 as 5 GHz: on a Hisi chip,
                    // sink channel 6 takes this path, while 36 or -1 skips it and instead cancels
                    // the notification below.
                    boolean b = CommUtils.isHisiConnectivityChip() &&
                            CommUtils.isWifi24GhzChannel(channel);

                    if (b) {
                        LogUtils.logInfo("HandoffSinkRecoveryManager", "sink connect 4G wifi");
                        // Outside Type-C, or on Type-C with USB connected, the assistant gets the
                        // 2.4G notice. Type-C without USB shows the invalid-channel tip dialog
                        // instead.
                        if (!AllConnectAdapter.AdapterHolder.instance.isTypeC() ||
                                HandoffSinkConnManager.getInstance().usbConnected) {
                            if (assistantHandler != null) {
                                assistantHandler.obtainMessage(
                                        OnehopSdkServiceMessage.MESSAGE_NOTICE_SINK_CHANNEL_2_4G
                                                .getMsgCode()).sendToTarget();
                            }
                        } else {
                            PcPadConnManager.getInstance().sendServiceMessage(OnehopSdkServiceMessage
                                    .MESSAGE_SHOW_WIFI_CHANNEL_INVALID_TIP_DIALOG, null);
                        }

                    }

                    if (channel == -1 ||
                            CommUtils.isWifi5GhzChannel(channel)) {
                        if (assistantHandler != null) {
                            assistantHandler.obtainMessage(
                                    OnehopSdkServiceMessage
                                            .MESSAGE_NOTIFY_AA_CANCEL_CONNECT_5G_WIFI_NOTIFICATION
                                            .getMsgCode(), 0, 0).sendToTarget();
                        }
                    }

                    if (!isRecovering()) {
                        scheduleChannelJudge();
                    }
                }
            } else if (msgCode == 22) {
                LogUtils.logInfo("HandoffSinkRecoveryManager", "MSG_SWITCH_CHANNAL_CONFIRM");
                // The switch condition is checked again at confirm time rather than reusing the
                // timer's verdict; a false result or a missing client answers SWITCH_NACK.
                if (needChannelSwitch() &&
                        (btConnClient != null)) {
                    LogUtils.logInfo("HandoffSinkRecoveryManager", "switch channel request.");
                    // State goes to 1 before the request is sent, so later channel updates stop
                    // scheduling judgments and message 23 will start a group owner.
                    setRecoveryState(1);

                    HandoffWifiConnClient client = btConnClient;
                    if (client.channel != null) {
                        LogUtils.logInfo("handoff BtConnClient", "sendWifiP2pDisconnectReq");
                        P2pDisconnectRequest request = new P2pDisconnectRequest();
                        client.channel.send(request);
                    }

                    Handler handler = HandoffSinkP2pConnManager.getHandler();
                    if (handler != null) {
                        // Message 4 is queued on the P2P connection handler 10 s later, whether or
                        // not the request could be sent.
                        handler.sendEmptyMessageDelayed(4, 10000L);
                    }

                } else if (assistantHandler != null) {
                    assistantHandler
                            .sendMessage(assistantHandler.obtainMessage(OnehopSdkServiceMessage.MSG_FLAG_SWITCH_CHANNEL_RESPONSE
                                    .getMsgCode(), "SWITCH_NACK"));
                }
            } else if (msgCode == 23) {
                LogUtils.logInfo("HandoffSinkRecoveryManager", "WIFI_P2P_DISCONNECTED");
                // Acts only during a recovery; an ordinary P2P disconnect does nothing here.
                if (isRecovering() && btConnClient != null) {
                    btConnClient.startGroupOwner();
                }
            } else if (msgCode == 24) {
                LogUtils.logInfo("HandoffSinkRecoveryManager", "MSG_WIFI_P2P_DISCONNECT_RESPONSE");
                // Reached from BtMessageDispatcher when the peer's disconnect response carries
                // code 0.
                if (assistantHandler != null) {
                    assistantHandler
                            .sendMessage(assistantHandler.obtainMessage(OnehopSdkServiceMessage.MSG_FLAG_SWITCH_CHANNEL_RESPONSE
                                    .getMsgCode(), "SWITCH_ACK"));
                }
            } else if (msgCode == 25) {
                LogUtils.logInfo("HandoffSinkRecoveryManager", "MSG_RECONNECT_WIFI");
                if (btConnClient != null) {
                    btConnClient.removeGroup(true);
                }
            } else {
                // Unknown codes are logged and then passed to the base Handler.
                Log.e("HandoffSinkRecoveryManager", "handle unknow message id. id=" + msg.what);
                super.handleMessage(msg);
            }
        }
    }
}
