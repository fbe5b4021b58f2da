/*
 * Sink-side pairing steps shared by the phone–pad connectors. They record the incoming device
 * info, check whether the local device supports collaboration, build and send the pair response,
 * and report outcomes as Handler messages (codes 2, 12 and 13) plus delayed timeout messages armed
 * through startTimeout. buildPairResponse stores the last result code in resultCode and a fresh
 * hex challenge in a static field of HandoffSecurity. Its success branch reads gotEvent, so
 * setDeviceInfo must run before a successful response is built. Subclasses supply
 * handleActivePair, userChoice and onReceive.
 */
package app.handoff18;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import common.Container;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.adapter.connection.ConflictControlManager;
import com.huawei.pcassistant.adapter.continuity.BusinessType;
import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkP2pConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PhonePadSinkConnManager;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import handoff.auth.HandoffSecConnector;

import app.continuity.SinkContinuityManager;

import handoff.auth2.HandoffDeviceAuthManager;

import app.projection.device.OneHopDeviceStatus;

import app.device.HandoffUtils;

import app.handoff11.AppLogger;

import app.handoff15.ConnectionInfo;
import app.handoff15.HandoffManager;

import handoff.HandoffConnectAdapter;
import handoff.HandoffDeviceBase;

import handoff.garnetor.AllConnectAdapter;
import handoff.garnetor.GarnetorDeviceStateManager;
import handoff.garnetor.GarnetorSinkManager;

import app.handoff.message.HandoffSinkBusinessResponse;

import handoff4.Ipv4Util;
import handoff4.PadCommonUtils;

import handoff.protocol.ConnectionConfigMessage;
import handoff.protocol.DeviceInfoMessage;

import singletons.SingletonHolder;

import app.handoff2.TextHelper;

import handoff.trustcircle.TrustCirclePadAdapter;

import util.CommUtils;
import util.EmuiUtils;
import util.HandoffSecurity;
import util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SinkConnector extends HandoffConnectorBase {
    /**
     * Sent to the service handler by sendConnectType; subclasses set it from the device channel
     * before responding.
     */
    public int connectType;
    /**
     * Set by setDeviceInfo; buildPairResponse reads its port and channel when the result is 0, so
     * it must be set before a success response.
     */
    public DeviceInfoMessage gotEvent;
    /**
     * Target of sendConnectType; while it is null that method does nothing.
     */
    public Handler handler;
    /**
     * Result code of the latest buildPairResponse call; the handoff subclass reuses it as the auth
     * result when the PAKE step is skipped.
     */
    public int resultCode;

    public abstract void handleActivePair(DeviceInfoMessage deviceInfoMessage);

    public abstract void userChoice(String choice);

    public SinkConnector(Context context, String sessionKey) {
        super(context, sessionKey);
    }

    public final void setDeviceInfo(DeviceInfoMessage deviceInfoMessage) {
        this.gotEvent = deviceInfoMessage;
        // The device's extraA drives the continuity flag, which later decides the business type,
        // the service type name and whether collaboration checks pass.
        SinkContinuityManager.getInstance().updateBusinessContinue(deviceInfoMessage.extraA);
        // With this feature bit off the manager is initialised right away, VIDEO if the update
        // left businessContinue true and DEFAULT otherwise; with it on, initialisation waits for
        // the business notification handled in the subclass's onReceive.
        if (!AppLogger.isFeatureEnabled(1, 1073741824L, OneHopDeviceStatus.getFeatureValue())) {
            SinkContinuityManager.getInstance().init(this.context, SinkContinuityManager.getInstance().businessContinue ? BusinessType.VIDEO : BusinessType.DEFAULT);
        }
    }

    public final boolean isPakeSkipped() {
        // True if the trust-circle adapter reports an authenticated device or the sink manager
        // reports trust; sendPairRequest and handleNegotiateResult then report the auth result
        // directly.
        boolean z = TrustCirclePadAdapter.getInstance().isAuthDevice() || GarnetorSinkManager.ManagerHolder.instance.isTrusted();
        SinkLogHelper.logStringAndFlag("isPakeSkipped : ", z, "Handoff-PhonePadSinkConnect");
        return z;
    }

    public final boolean checkCollaborationSupport(DeviceInfoMessage deviceInfoMessage) {
        Container confirmViewHolder = SingletonHolder.getInstance().delegate;
        int featureValue = OneHopDeviceStatus.getFeatureValue();
        // && binds tighter than ||, so business continuity alone is enough; otherwise both the
        // delegate capability and the pad collaboration feature must pass. With a null delegate
        // only the continuity flag can return true.
        if ((confirmViewHolder == null ? false : confirmViewHolder.hasCapability(1, 128L, featureValue))
                && HandoffUtils.hasPadFeature(HandoffUtils.getPadCollaborationValue(), 1)
                || SinkContinuityManager.getInstance().businessContinue) {
            return true;
        }
        // On rejection the peer gets a pair response with code -2, and the handler gets message 13
        // with arg1 -2 and the device info.
        sendPairRequest(-2);
        Handler connHandler = HandoffSinkConnManager.getConnHandler();
        if (connHandler != null) {
            connHandler.obtainMessage(13, -2, 0, deviceInfoMessage).sendToTarget();
        }
        return false;
    }

    public final void notifyActivePairResult(DeviceInfoMessage deviceInfoMessage, int result, boolean flag) {
        Handler connHandler = HandoffSinkConnManager.getConnHandler();
        if (connHandler != null) {
            // arg2 carries the flag as 1 or 0; the handler may be absent, but the timeout below is
            // armed regardless.
            connHandler.sendMessage(connHandler.obtainMessage(12, result, flag ? 1 : 0, deviceInfoMessage));
        }
        // Arms timeout 33 for 20 seconds; startTimeout first drops any pending one of the same
        // type.
        startTimeout(33, 20000L);
    }

    public final void notifyAuthResult(int result) {
        LogUtils.logInfo("Handoff-PhonePadSinkConnect", "notifysecAuthenticationResult isSecAuthenticationOk:" + result);
        String remoteMac = HandoffSinkConnManager.getInstance().remoteMac;
        // The MAC is saved as the last paired device before the handler check, so it is recorded
        // even when no handler exists to receive message 2.
        HandoffManager.getInstance().setLastPairedDeviceMacAddress(this.context, remoteMac);
        Handler connHandler = HandoffSinkConnManager.getConnHandler();
        if (connHandler != null) {
            connHandler.sendMessage(connHandler.obtainMessage(2, result, 0, remoteMac));
        }
    }

    public final void reportCollaboration(DeviceInfoMessage deviceInfoMessage) {
        AllConnectAdapter adapter = AllConnectAdapter.AdapterHolder.instance;
        String peerId = deviceInfoMessage.extraD;
        HandoffDeviceBase handoffDeviceBase = GarnetorSinkManager.ManagerHolder.instance;
        String brMac = handoffDeviceBase.brMac;
        String connectTypeName = HandoffUtils.getConnectTypeName(deviceInfoMessage.channel);
        // The service type follows the continuity flag, so a video continuation is registered
        // differently from ordinary collaboration.
        String serviceType = SinkContinuityManager.getInstance().businessContinue ? "VideoContinuity" : "PhonePadCollaboration";
        String deviceModel = deviceInfoMessage.deviceModel;
        HandoffConnectAdapter.DeviceInfo2 deviceInfo2 = new HandoffConnectAdapter.DeviceInfo2();
        deviceInfo2.deviceId = null;
        deviceInfo2.connectType = connectTypeName;
        deviceInfo2.deviceType = "00E";
        deviceInfo2.serviceType = serviceType;
        deviceInfo2.devName = deviceModel;
        // The peer is registered under its extraD id with the sink manager's BR MAC. That MAC is
        // then marked as connecting, and devices conflicting with this peer id are disconnected
        // last.
        adapter.registerDevice(peerId, brMac, deviceInfo2);
        GarnetorDeviceStateManager.getInstance().startConnecting(handoffDeviceBase.brMac);
        ConflictControlManager.SingletonHolder.INSTANCE.disconnectConflictingDevices(deviceInfoMessage.extraD, adapter);
    }

    public final void sendConnectType() {
        if (this.handler != null) {
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("mOnehopAssistantServiceHandler send connect type:"), this.connectType, "Handoff-PhonePadSinkConnect");
            Handler handler = this.handler;
            int msgCode = OnehopSdkServiceMessage.MSG_SEND_CONNECT_TYPE.getMsgCode();
            Optional empty = Optional.empty();
            try {
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("connectType", this.connectType);
                jSONObject.put("connectMode", HandoffSinkConnManager.getInstance().connectModeFlag ? 1 : 0);
                // Payload example: connectType 2 with the mode flag set gives
                // {"connectType":2,"connectMode":1}.
                empty = Optional.ofNullable(jSONObject.toString());
            } catch (JSONException unused) {
                Log.e("Handoff-PhonePadSinkConnect", "getConnectTypeAndMode fail");
            }
            // If building the JSON failed, an empty string is posted, so the handler always
            // receives the message.
            handler.obtainMessage(msgCode, 0, 0, empty.orElse("")).sendToTarget();
        }
    }

    public final void sendSessionInfo() {
        // Reply sent after source negotiation, carrying the pad collaboration value and the sink
        // flags and status.
        HandoffSinkBusinessResponse dataContinueMsg = new HandoffSinkBusinessResponse();
        dataContinueMsg.collaborationValue = HandoffUtils.getPadCollaborationValue();
        dataContinueMsg.reader = AppLogger.getSinkFlags();
        dataContinueMsg.web = AppLogger.getSinkStatus();
        sendMessage(dataContinueMsg);
    }

    /**
     * The result code decides the content. Only 0 fills in device identity, address and
     * extraD peerOnline, and triggers the P2P and random-key side effects. Any other code returns just
     * sinkType, version, sequence and challenge.
     */
    public final ConnectionConfigMessage buildPairResponse(int resultCode, String address, int peerOnline) {
        LogUtils.logInfo("Handoff-PhonePadSinkConnect", "getActivePairCmdNotificationResponse");
        // Stored so that later auth reporting in the subclass can reuse the same code.
        this.resultCode = resultCode;
        ConnectionConfigMessage connectionConfigMessage = new ConnectionConfigMessage();
        ArrayList connectTimeRecords = CommUtils.allowedPathPrefixes;
        // Marks the user-confirmation moment that the connect-time log line below reports.
        CommUtils.userConfirmTime = System.currentTimeMillis();
        LogUtils.logInfo("Handoff-PhonePadSinkConnect",
                TextHelper.startBuilder("HandoffConnectTime Sink: user confirm time=").append(CommUtils.getElapsedMillis()).toString());
        connectionConfigMessage.sinkType = resultCode;
        connectionConfigMessage.version = OneHopDeviceStatus.getFeatureValue();
        connectionConfigMessage.sequence = SingletonHolder.getInstance().delegate.getSgiValue(1);
        byte[] generateRandomBytes = HandoffSecurity.generateRandomBytes(16);
        String hex = HandoffSecurity.toHex(generateRandomBytes, generateRandomBytes.length);
        // A new random challenge is generated for every response and kept in a static field,
        // replacing any earlier one; it is sent in extraM whatever the result code.
        HandoffSecurity.expectedChallenge = hex;
        connectionConfigMessage.extraM = hex;
        if (resultCode == 0) {
            Optional empty = Optional.empty();
            try {
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("appDescription", this.context.getString(R.string.notification_prompt_info_new));
                empty = Optional.ofNullable(jSONObject.toString());
            } catch (JSONException unused) {
                Log.e("Handoff-PhonePadSinkConnect", "getDevSummary fail");
            }
            // The device summary JSON, holding a single appDescription string, is carried in
            // deviceId; on JSON failure an empty string is sent.
            connectionConfigMessage.deviceId = (String) empty.orElse("");
            connectionConfigMessage.deviceName = EmuiUtils.getDeviceName(this.context);
            connectionConfigMessage.deviceModel = "";
            connectionConfigMessage.deviceVersion = "";
            String remoteMac = HandoffSinkConnManager.getInstance().remoteMac;
            // The remote MAC string is converted to a number and carried in the timestamp field.
            connectionConfigMessage.timestamp = CommUtils.strMacToLong(remoteMac);
            connectionConfigMessage.mode = 0;
            connectionConfigMessage.extraA = EmuiUtils.getAppVersionName(this.context);
            connectionConfigMessage.label = Build.MODEL;
            connectionConfigMessage.port = Long.valueOf(127L).intValue();
            connectionConfigMessage.maxFrame = SystemPropertiesEx.getInt("ro.logsystem.usertype", 0);
            connectionConfigMessage.address = address;
            connectionConfigMessage.token = CommUtils.getUdid();
            connectionConfigMessage.flags = GarnetorSinkManager.ManagerHolder.instance.getTrustState();
            connectionConfigMessage.extraK = Ipv4Util.getLocalIpAddress(this.context);
            connectionConfigMessage.extraL = Ipv4Util.getArpDeviceIps();
            LogUtils.logInfo("Handoff-PhonePadSinkConnect",
                    TextHelper.startBuilder("ResponseCode is ").append(connectionConfigMessage.sinkType).append(", BtMacAddr is ").append(CommUtils.maskBtAddress(remoteMac))
                    .append(" VersionCode ").append(connectionConfigMessage.mode).append(" sgiValue: ").append(connectionConfigMessage.sequence).toString());
            Handler handler = HandoffSinkP2pConnManager.getHandler();
            if (handler != null) {
                // Passes the port from the stored device info to the P2P handler as message 2;
                // this needs gotEvent to be set.
                handler.sendMessage(handler.obtainMessage(2, Integer.valueOf(this.gotEvent.port)));
            }
            List<Integer> authTypes = HandoffDeviceAuthManager.resultCodes;
            connectionConfigMessage.extraC = HandoffDeviceAuthManager.Holder.INSTANCE.getLocalDeviceId().orElse(null);
            // extraD carries the caller's peerOnline value; sendPairRequest always passes 0.
            connectionConfigMessage.extraD = peerOnline;
            connectionConfigMessage.extraI = Build.DISPLAY;
            connectionConfigMessage.extraBytes = TrustCirclePadAdapter.getHwUserIdBytes();
            int scanType = this.gotEvent.channel;
            String responseAddress = connectionConfigMessage.address;
            LogUtils.logInfo("Handoff-PhonePadSinkConnect", "setSecConnectorRandom. scanType: " + scanType);
            // The scan code for the device's channel becomes the static pcName, and the secure
            // connector's new random is keyed on the response address, which is the random hex
            // passed in by sendPairRequest.
            HandoffSecurity.pcName = getScanCode(scanType);
            HandoffSecConnector.generateNewRandom(responseAddress);
        } else {
            app.handoff2.TextHelper.logDebugStringInt("ResponseCode is not success. response: ", resultCode, "Handoff-PhonePadSinkConnect");
        }
        return connectionConfigMessage;
    }

    /**
     * Scan type 1 gives the sink info subtitle, 4 its title, 6 and 7 its device name, and 3 a hash
     * of the serial number. Any other value logs a warning and returns null. For 1, 4, 6 and 7 a
     * missing sink info falls through to an empty string.
     */
    public final String getScanCode(int scanType) {
        Optional<ConnectionInfo> sinkInfo = PhonePadSinkConnManager.SingletonHolder.instance.getSinkInfo();
        ConnectionInfo orElse = sinkInfo.orElse(null);
        if (scanType == 1) {
            if (orElse != null) {
                return orElse.mSubtitle;
            }
        } else if (scanType != 3) {
            if (scanType != 4) {
                if (scanType != 6 && scanType != 7) {
                    String message = TextHelper.concatStringInt("scanType error. scanType: ", scanType);
                    Log.w("Handoff-PhonePadSinkConnect", message);
                    return null;
                }
                if (orElse != null) {
                    return orElse.mDeviceName;
                }
            } else if (orElse != null) {
                return orElse.mTitle;
            }
        } else {
            ChannelType channelType = PadCommonUtils.DEFAULT_CHANNEL;
            byte[] digest = new byte[0];
            String serial = "";
            try {
                // If reading the serial is refused, the empty serial is hashed instead.
                serial = Build.getSerial();
                LogUtils.logInfo("Handoff-PAD-CommonUtils", "get serial number succeed.");
            } catch (SecurityException unused) {
                Log.e("Handoff-PAD-CommonUtils", "get serial error!");
            }
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                messageDigest.update(serial.getBytes("UTF-8"));
                digest = messageDigest.digest();
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException unused2) {
                Log.e("Handoff-PAD-CommonUtils", "No SHA256 Algorithm.");
            }
            // Only the leading 8 digest bytes are hex-encoded, giving a short code derived from
            // the serial.
            return HandoffSecurity.toHex(digest, 8);
        }
        return "";
    }

    public final void sendPairRequest(int resultCode) {
        // Each request carries a fresh 8-byte random hex string as its address, which
        // buildPairResponse also uses to seed the secure connector's random.
        byte[] generateRandomBytes = HandoffSecurity.generateRandomBytes(8);
        sendMessage(buildPairResponse(resultCode, HandoffSecurity.toHex(generateRandomBytes, generateRandomBytes.length), 0));
        // Only a success also posts message 13 with arg1 0 and no payload.
        if (resultCode == 0) {
            Handler connHandler = HandoffSinkConnManager.getConnHandler();
            if (connHandler != null) {
                connHandler.obtainMessage(13, 0, 0, null).sendToTarget();
            }
        }
        // When PAKE is skipped and this feature bit is off, the same result code is reported as
        // the auth result immediately, including failure codes such as -3.
        if (isPakeSkipped() && !AppLogger.isFeatureEnabled(1, 8388608L, OneHopDeviceStatus.getFeatureValue())) {
            LogUtils.logInfo("Handoff-PhonePadSinkConnect", "trust circle support but no pad collaboration value");
            notifyAuthResult(resultCode);
        }
        LogUtils.logInfo("Handoff-PhonePadSinkConnect",
                TextHelper.startBuilder("send bluetooth pair request finish. server is ").append(this.connector).toString());
        LogUtils.logInfo("Handoff-PhonePadSinkConnect", "send bluetooth pair request finish. server is " + this.connector);
    }

    /**
     * The pad side accepted the pairing (active pair result 0): the user-choice and PIN timeouts
     * (34 and 35) armed while waiting for the user are no longer needed.
     */
    public void onAuthSuccess() {
        LogUtils.logInfo("Handoff-PhonePadSinkConnect", "onAuthSuccess");
        Handler connHandler = HandoffSinkConnManager.getConnHandler();
        if (connHandler != null) {
            connHandler.removeMessages(34);
            connHandler.removeMessages(35);
        }
    }

    public final void startTimeout(int msgType, long delayMillis) {
        Handler connHandler = HandoffSinkConnManager.getConnHandler();
        if (connHandler != null) {
            LogUtils.logInfo("Handoff-PhonePadSinkConnect", "startConnTimeTick, msgType:" + msgType);
            // Removing pending messages first restarts the timer, so at most one timeout per type
            // is queued. For example, startTimeout(34, 20000) called twice 5 s apart fires once,
            // 20 s after the second call. Nothing is armed without a handler.
            connHandler.removeMessages(msgType);
            connHandler.sendEmptyMessageDelayed(msgType, delayMillis);
        }
    }
}
