/*
 * Receives TLV messages for one session and routes each by tag, mostly by posting Android Messages
 * to the handler that owns the target state. The session id and extra value fixed at construction
 * are stamped into message arguments, so PcLogic can tell which session a parcel came from. Tag
 * 514 with a Record payload, 4353, 8449 and 9985 get special handling. Tags 1794, 2306 and 2433 go
 * to the session's hotspot server, and every other tag is forwarded to PcLogic as MSG_PARCEL.
 */
package handoff5;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.handoff.clip.HandoffClipChannelTransferManager;
import handoff9.HandoffSinkZenleNexManager;
import app.handoff.clip.HandoffClipChannelManager;
import handoff9.TripleSessionCallback;
import app.handoff.message.TripleDeviceConnectStatusMessage;
import app.handoff5.PhoneConnStateMachine;
import app.handoff6.OneHopNfcShareManager;
import app.handoff2.FileTransportManager;
import app.handoff2.TextHelper;
import app.session.SessionServerManager;
import handoff4.ChannelConfig;
import devicelimit.ConnectionManager;
import handoff.protocol.RemoteServerStatus;
import protocol.CounterMessage;
import protocol.HotspotRequest;
import protocol.Post;
import protocol.Record;
import app.tlv.TlvItem;
import util.LogUtils;
import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.common.util.radar.RadarTableManager;
import com.huawei.pcassistant.contentshare.hotspot.HotspotServer;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

public final class ParcelReceiver implements ConnectionManager.ModelMessageCallback {
    public final PcLogic pcLogic;
    /**
     * The session this receiver serves; used as arg1 of posted messages and as the key into
     * PcLogic's per-session maps.
     */
    public final int sessionId;
    /**
     * Only passed on, as arg2 of the second-stage record message.
     */
    public final int extra;

    public ParcelReceiver(PcLogic pcLogic, int sessionId, int extra) {
        this.pcLogic = pcLogic;
        this.sessionId = sessionId;
        this.extra = extra;
    }

    @Override
    public final void onModelMessage(TlvItem message) {
        // Payload types are checked with instanceof in most branches, so an unexpected payload is
        // usually dropped. For 514 it is instead forwarded as a plain MSG_PARCEL by the generic
        // branch.
        int tag = message.getTag();
        TextHelper.logDebugStringInt("prepareSecondStageVersionInteraction reception parcelId : ", tag, "handoff-PcLogic");
        if (tag == 514 && (message instanceof Record)) {
            PcLogic pcLogic = this.pcLogic;
            // PcLogic's own sessionId is replaced with the state machine's pendingStatus, and the
            // radar updates use that value, while the posted message carries this receiver's
            // sessionId in arg1.
            pcLogic.sessionId = PhoneConnStateMachine.getInstance().pendingStatus;
            RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
            radarTableManager.setField(pcLogic.sessionId, "bizStage", 6);
            radarTableManager.reportStartStage(pcLogic.sessionId, 100);
            Message msg = this.pcLogic.handler.obtainMessage(PcLogic.MSG_SECOND_STAGE_RECORD, message);
            msg.arg1 = this.sessionId;
            msg.arg2 = this.extra;
            this.pcLogic.handler.sendMessage(msg);
        } else if (tag == 4353) {
            PcLogic pcLogic = this.pcLogic;
            int i = this.sessionId;
            if (message instanceof RemoteServerStatus) {
                RemoteServerStatus status = (RemoteServerStatus) message;
                int port = status.port;
                int secondPort = status.secondPort;
                int sid = status.sid;
                // Port picks the target: 6 goes to the clipboard channel, 3 and 10 reach the NFC
                // share manager, and any other port is ignored. For example port 3 skips the inner
                // block entirely, while port 10 passes both checks and also reaches the NFC code.
                if (port != 3) {
                    if (port == 6) {
                        // Both per-session managers are looked up by the receiver's session id and
                        // may be absent; a missing one is logged and the status dropped.
                        HandoffClipChannelManager handoffClipChannelManager = (HandoffClipChannelManager) pcLogic.channelRecords.get(i);
                        if (handoffClipChannelManager == null) {
                            Log.e("handoff-PcLogic", "null clipboardManager, check if it is thread issue");
                            return;
                        }
                        HandoffClipChannelTransferManager channel = handoffClipChannelManager.channel;
                        Message msg = channel.syraTecHandler.obtainMessage(1);
                        msg.arg1 = secondPort;
                        msg.arg2 = sid;
                        channel.syraTecHandler.sendMessage(msg);
                        return;
                    }
                    if (port != 10) {
                        return;
                    }
                }
                OneHopNfcShareManager oneHopNfcShareManager = (OneHopNfcShareManager) pcLogic.nfcShareManagers.get(i);
                if (oneHopNfcShareManager == null) {
                    Log.e("handoff-PcLogic", "null nfc share manager, check if it is thread issue");
                    return;
                }
                LogUtils.checkModuleLoggable("handoff-OneHopNFCShareManager");
                // While sharing is active only the pending file request is resumed; an idle
                // manager first connects its transport and cancels any queued message 13 before
                // posting message 9 with the ports.
                if (oneHopNfcShareManager.mSharingActive) {
                    FileTransportManager fileTransportManager = FileTransportManager.getInstance();
                    LogUtils.logInfo("HandoffFileTransportNew", "sendAndRecFile by syratec after pc server info");
                    if (fileTransportManager.handler == null) {
                        Log.e("HandoffFileTransportNew", "mFileTransportHandler is null");
                    } else {
                        fileTransportManager.handlePendingRequest();
                    }
                } else {
                    oneHopNfcShareManager.mTransport.onConnect();
                    FileTransportManager fileTransportManager = FileTransportManager.getInstance();
                    LogUtils.logInfo("HandoffFileTransportNew", "onRemoteServerStarted.");
                    Handler handler = fileTransportManager.handler;
                    if (handler == null) {
                        Log.e("HandoffFileTransportNew", "mFileTransportHandler is null");
                    } else {
                        handler.removeMessages(13);
                        Message msg = fileTransportManager.handler.obtainMessage(9);
                        msg.arg1 = secondPort;
                        msg.arg2 = sid;
                        fileTransportManager.handler.sendMessage(msg);
                    }
                }
            }
        } else if (tag != 2306 && tag != 2433 && tag != 1794) {
            // This notify is acted on only for SyraTec sessions; otherwise it is ignored.
            if (tag == 8449) { // PC_CONNECT_WIFI_AP_INFO_NOTIFY
                // The status is looked up per message by this receiver's session id, so a notify
                // for an unconnected session is dropped.
                if (this.pcLogic.connectionManager.getSessionStatus(this.sessionId).connected) {
                    Log.i("handoff-PcLogic", "[SyraTec] receive PC_CONNECT_WIFI_AP_INFO_NOTIFY");
                    this.pcLogic.sendWifiConnectionInfo(this.sessionId);
                }
            } else if (tag == 9985) {
                if (message instanceof TripleDeviceConnectStatusMessage) {
                    TripleDeviceConnectStatusMessage tripleDeviceConnectStatusMessage = (TripleDeviceConnectStatusMessage) message;
                    HandoffSinkZenleNexManager handoffChannelManager = HandoffSinkZenleNexManager.getInstance();
                    int deviceStatus = tripleDeviceConnectStatusMessage.status;
                    String deviceName = tripleDeviceConnectStatusMessage.deviceName;
                    if (TextUtils.isEmpty(deviceName)) {
                        Log.e("HandoffZenleNexManager", "updateTripleDeviceClipStatus peerDeviceId is null");
                        return;
                    }
                    SinkLogHelper.appendAndLogEncoded(deviceName, TextHelper.buildStringIntString("updateTripleDeviceClipStatus deviceStatus: ", deviceStatus, ",peerDeviceId:"),
                            "HandoffZenleNexManager");
                    // Status 1 opens a server session for the triple-device session name, passing
                    // the peer name to both the config and the callback. Status 0 closes and
                    // clears any open session, so a repeated 0 does nothing. Other values only
                    // warn.
                    if (deviceStatus == 1) {
                        SessionServerManager.createServerSession(new ChannelConfig(deviceName, "com.huawei.pcassistant.triple-devices-phone-pad-session",
                                ChannelType.DEFAULT_CHANNEL, new int[]{3}), new TripleSessionCallback(handoffChannelManager, deviceName));
                    } else if (deviceStatus == 0) {
                        if (handoffChannelManager.tripleSession != null) {
                            LogUtils.logInfo("HandoffZenleNexManager", "closeTripleSessionChannel.");
                            handoffChannelManager.tripleSession.close();
                            handoffChannelManager.tripleSession = null;
                        }
                    } else {
                        TextHelper.logWarnStringInt("meaningless deviceStatus :", deviceStatus, "HandoffZenleNexManager");
                    }
                }
            } else {
                // Every tag not handled above is forwarded to PcLogic as MSG_PARCEL with the
                // session id in arg1 and the item in obj.
                Message msg = this.pcLogic.handler.obtainMessage(PcLogic.MSG_PARCEL, message);
                msg.arg1 = this.sessionId;
                this.pcLogic.handler.sendMessage(msg);
            }
        } else {
            // Tag 1794 takes both routes: it is posted to PcLogic as MSG_HOTSPOT_POST and then
            // also delivered to the hotspot server below.
            if (tag == 1794) {
                Message msg = this.pcLogic.handler.obtainMessage(PcLogic.MSG_HOTSPOT_POST);
                msg.arg1 = this.sessionId;
                msg.obj = message;
                this.pcLogic.handler.sendMessage(msg);
            }

            PcLogic pcLogic = this.pcLogic;
            // The hotspot server is kept per session in channelStates; if none exists the message
            // is dropped and stage 7 is not reported.
            HotspotServer hotspotServer = (HotspotServer) pcLogic.channelStates.get(this.sessionId);
            if (hotspotServer == null) {
                Log.e("handoff-PcLogic", "onCmdReception: hotspotServer == null");
            } else {
                int hotspotTag = message.getTag();
                LogUtils.checkModuleLoggable("Handoff-HotspotServerNew");
                // The server handler receives what 13 for a Post, 3 for a request and 8 for a
                // counter; when that handler is null the message is only logged.
                switch (hotspotTag) {
                    case 1794:
                        if (message instanceof Post) {
                            Post post = (Post) message;
                            LogUtils.checkModuleLoggable("Handoff-HotspotServerNew");
                            Handler handler = hotspotServer.handler;
                            if (handler == null) {
                                Log.e("Handoff-HotspotServerNew", "onRecvHotspotRequest mHandler is null !");
                            } else {
                                Message msg = handler.obtainMessage();
                                msg.what = 13;
                                msg.obj = post;
                                hotspotServer.handler.sendMessage(msg);
                            }
                        }
                        break;
                    case 2306: {
                        HotspotRequest hotspotRequest = (HotspotRequest) message;
                        LogUtils.logInfo("Handoff-HotspotServerNew", "onRecvHotspotRequest");
                        Handler handler = hotspotServer.handler;
                        if (handler == null) {
                            Log.w("Handoff-HotspotServerNew", "onRecvHotspotRequest mHandler is null !");
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = 3;
                            msg.obj = hotspotRequest;
                            hotspotServer.handler.sendMessage(msg);
                        }
                        break;
                    }
                    case 2433: {
                        CounterMessage counterMessage = (CounterMessage) message;
                        Handler handler = hotspotServer.handler;
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(8, counterMessage));
                        } else {
                            Log.e("Handoff-HotspotServerNew", "sendHotspotMessage: null mHandler - msgId 8");
                        }
                        break;
                    }
                    default:
                        Log.w("Handoff-HotspotServerNew", "parcelableId no match");
                        break;
                }
                // Stage 7 is reported after a 2306 request was handed on or logged as
                // undeliverable, and deviceManager must implement PcLogic.StageCallback for the
                // cast to succeed.
                if (tag == 2306) {
                    ((PcLogic.StageCallback) this.pcLogic.deviceManager).reportStage(this.sessionId, 7);
                }
            }
        }
    }
}
