/*
 * Receives typed parcels from a model channel and runs the sink side of pairing and
 * authentication, dispatching each parcel on its tag in onDataReceived. Tag 4097 stores a password
 * in HandoffSecurity, and tag 258 later uses it to derive a session key; tag 514 derives and
 * authenticates a session key, decrypts and saves the peer's key, and answers with the local
 * RSA-encrypted session key. Tag 4098 records a pair notification that startPairFlow reads, either
 * directly or through the conflict controller when pairContext is set. sendPairResponse answers a
 * pair request with local device details, and the remaining tags drive dialogs, cancellation,
 * pre-connect closing and failure reporting. State crosses calls through static fields in
 * HandoffSecurity and AppLogger and through the activePairNotification and handler fields.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import protocol.StringPair;
import protocol.ProgressInfo;
import protocol.KeyValue;
import protocol.Badge;
import protocol.LongStringIntMessage;
import protocol.IntMessageFiveOneTwoThree;
import protocol.TwoIntPairMessage;

import app.handoff.message.IntStringMessage;
import app.handoff.message.IntOnlyMessage;
import app.handoff.message.IntPairLongMessage;
import app.handoff.message.SixFieldMessage;
import app.handoff.message.FiveFieldMessage;
import app.handoff.message.ServiceStartRequest;

import app.handoff.channel.ModelChannel;
import common.Container;
import handoff.auth.ParcelReceiver;
import stream.ControlChannel;
import app.tlv.TlvItem;
import app.handoff2.TextHelper;
import app.handoff11.AppLogger;
import app.handoff.channel.HandoffChannel;
import app.projection.device.OneHopDeviceStatus;
import handoff.callbacks.CallbackDispatcher;
import handoff.garnetor.AllConnectAdapter;
import handoff.garnetor.GarnetorDeviceStateManager;
import handoff.garnetor.GarnetorSinkManager;
import handoff.auth2.HandoffDeviceAuthManager;
import handoff.auth2.DeviceListenerManager;
import handoff.protocol.DeviceInfoMessage;
import handoff.protocol.ConnectionConfigMessage;
import handoff.trustcircle.TrustCirclePadAdapter;
import handoff4.PadCommonUtils;
import handoff4.CollaborationFeatureMask;
import handoff4.Ipv4Util;
import handoff8.HandoffRunnable;
import singletons.SingletonHolder;
import util.CommUtils;
import util.EmuiUtils;
import util.HandoffSecurity;
import util.HandoffKeyStore;
import util.LogUtils;
import util.CryptoException;

import com.huawei.android.emcom.HwErrorCodeParseUtil;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.pcassistant.adapter.connection.BusinessParallelManager;
import com.huawei.pcassistant.adapter.connection.ConflictControlManager;
import com.huawei.pcassistant.adapter.connection.SuspendTaskObject;
import com.huawei.pcassistant.adapter.continuity.BusinessType;
import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.adapter.model.PcPadInitAssociateMode;
import com.huawei.pcassistant.adapter.model.StartReason;
import com.huawei.pcassistant.adapter.util.bdreport.BdReportUtil;
import com.huawei.pcassistant.adapter.util.bdreport.PcPadConnectReportEntry;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.util.radar.DataMaskUtil;
import com.huawei.pcassistant.common.util.radar.FormId;
import com.huawei.pcassistant.contentshare.pictureshare.util.SecurityTbpeke;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The channel and context used throughout come from ParcelReceiver, which the constructor fills
 * through super; every outgoing reply goes through that inherited channel and is silently dropped
 * when it is null.
 */
public final class HandoffSecConnectorClient extends ParcelReceiver {

    /**
     * Local Bluetooth MAC as a string; sendPairResponse converts it to a long for the timestamp
     * field and logs only a masked form of it.
     */
    public String btMacAddr;

    /**
     * Taken from the shared SingletonHolder's delegate once, at construction.
     */
    public Container sessionConfig;

    public boolean paired = false;

    /**
     * When set, a 4098 pair notification is routed through ConflictControlManager instead of
     * calling startPairFlow directly; its owner, request, payload and subPayload are cast to
     * HandoffSinkConnManager, ControlChannel, HandoffChannel and HandoffSecConnectorClient.
     */
    public PreemptionResultHandler pairContext = null;

    /**
     * Latest 4098 pair notification; it is stored before any routing, so startPairFlow can read it
     * later and returns early while it is still null.
     */
    public DeviceInfoMessage activePairNotification = null;

    /**
     * Used by initAssociate for delayed steps; stop sets it to null, after which initAssociate
     * only logs a warning.
     */
    public Handler handler = null;

    /**
     * Read only by sendPairResponse; while it is null the nearby fields extraC and extraD are left
     * unset.
     */
    public DeviceInfoMessage pairNotification;

    /**
     * The default adapter can be null on hardware without Bluetooth, which is why sendPairResponse
     * checks it before reading the name.
     */
    public BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    public HandoffSecConnectorClient(Context context, ModelChannel modelChannel, String btmac) {
        super(context, modelChannel);
        btMacAddr = btmac;
        sessionConfig = SingletonHolder.getInstance().delegate;
        // The no-argument Handler binds to the constructing thread's Looper, so construction must
        // happen on a thread that has one, and posted steps run on that thread.
        handler = new Handler();
    }

    @Override
    public final void onDataReceived(TlvItem parcel) {
        // The tag selects the handler branch; a tag that matches no branch is only logged as
        // invalid.
        int id = parcel.getTag();
        TextHelper.logDebugStringInt("SecConnectorClient get id: ", id, "handoff SecConnectorClient");
        // Stays 0 unless the 514 branch fails, and only that branch passes it to AuthCallbacks.
        int authResult = 0;
        boolean authSuccess = true;
        // 258 and 514 share one branch that reads the tag again; 258 answers with a Badge and 514
        // answers with a ProgressInfo.
        if (id == 258 || id == 514) {
            int notificationId = parcel.getTag();
            if (notificationId == 258) {
                LogUtils.logInfo("handoff SecConnectorClient", "onRecvTbpekeGenerateSessionKeyNotification.");
                KeyValue generateNotification = (KeyValue) parcel;
                LogUtils.logInfo("handoff SecConnectorClient",
                    TextHelper.startBuilder("receive Tbpeke Generate SessionKey Notification. channel is ")
                        .append(channel).toString());
                Badge generateResponse = new Badge();
                LogUtils.logInfo("handoff SecConnectorClient",
                    TextHelper.startBuilder("Ready bluetooth TbpekeGenerateSessionKeyNotificationResponse. channel is ")
                        .append(channel).toString());
                // The response starts as failure (-1), so every early exit below still sends a
                // failure reply and triggers the secAuthenFail path.
                generateResponse.level = -1;
                if (TextUtils.isEmpty(generateNotification.key)) {
                    Log.w("handoff SecConnectorClient",
                        "TbpekeGenerateSessionKeyNotification phoneSystemParam is null");
                } else if (TextUtils.isEmpty(generateNotification.value)) {
                    Log.w("handoff SecConnectorClient",
                        "TbpekeGenerateSessionKeyNotification phoneProtocolData is null");
                } else {
                    // The password arrives earlier in a 4097 parcel; if none has arrived yet, the
                    // reply stays -1.
                    String password = HandoffSecurity.password;
                    if (password == null) {
                        Log.w("handoff SecConnectorClient", "password is null");
                    } else {
                        String systemParam = generateNotification.key;
                        String protocolData = generateNotification.value;
                        // Both strings are hex, so the byte count is half the character count; a
                        // 64-character protocolData decodes to 32 bytes and passes 32 as its
                        // length.
                        byte[] sessionKey = SecurityTbpeke.tbpekeGenerateSessionKey1WithSystem(
                            HandoffSecurity.hexToBytes(systemParam, systemParam.length()),
                            password.getBytes(StandardCharsets.UTF_8),
                            "User-Three\\".getBytes(StandardCharsets.UTF_8),
                            HandoffSecurity.hexToBytes(protocolData, protocolData.length()),
                            protocolData.length() / 2);
                        if (sessionKey == null) {
                            Log.w("handoff SecConnectorClient",
                                "TbpekeAuthenticationSessionKeyNotification TbpekeGenerateSessionKey1WithSystem error");
                        } else {
                            // The derived key travels back hex-encoded, doubling its length, and
                            // only this path sets level to 0.
                            generateResponse.text = HandoffSecurity.toHex(sessionKey, sessionKey.length);
                            generateResponse.level = 0;
                        }
                    }
                }
                TextHelper.logDebugBuilderInt(
                    TextHelper.startBuilder("receive Tbpeke Generate SessionKey Notification finish. channel is ")
                        .append(channel).append(" response: "), generateResponse.level, "handoff SecConnectorClient");
                // Copying the inherited channel to a local keeps the null check and the send on
                // the same reference.
                ModelChannel modelChannel = channel;
                if (modelChannel != null) {
                    modelChannel.send(generateResponse);
                }
                // Any non-zero level reports secAuthenFail to the connection handler, if one
                // exists, after the failure reply has been sent.
                if (generateResponse.level != 0) {
                    HandoffSinkConnManager.ConnHandler connHandler = HandoffSinkConnManager.getConnHandler();
                    if (connHandler != null) {
                        connHandler.sendFailMessage("secAuthenFail");
                    }
                }
                LogUtils.logInfo("handoff SecConnectorClient",
                    TextHelper.startBuilder("bluetooth TbpekeGenerateSessionKeyNotificationResponse finish. channel is ")
                        .append(channel).toString());
            } else if (notificationId == 514) {
                LogUtils.logInfo("handoff SecConnectorClient", "onRecvTbpekeAuthenticationNotification");
                if (parcel instanceof StringPair) {
                    StringPair authNotification = (StringPair) parcel;
                    LogUtils.logInfo("handoff SecConnectorClient",
                        TextHelper.startBuilder("receive Authen SessionKey Notification. channel is ")
                            .append(channel).toString());
                    ProgressInfo authResponse = new ProgressInfo();
                    // Starts as failure; only a successful encryption of the session key with the
                    // local RSA key sets code 0.
                    authResponse.code = -1;
                    boolean sessionKeyReady;
                    if (TextUtils.isEmpty(authNotification.key)) {
                        Log.e("handoff SecConnectorClient",
                            "TbpekeGenerateSessionKeyNotification phoneProtocolData is null");
                        sessionKeyReady = false;
                    } else {
                        String protocolData = authNotification.key;
                        byte[] sessionKey = SecurityTbpeke.tbpekeSessionKey1Authentication(
                            HandoffSecurity.hexToBytes(protocolData, protocolData.length()),
                            protocolData.length() / 2);
                        if (sessionKey != null) {
                            // The hex session key is kept in a static field so the decryption and
                            // encryption steps below can both read it; it is cleared again once
                            // the reply is built.
                            HandoffSecurity.sessionKey = HandoffSecurity.toHex(sessionKey, sessionKey.length);
                            sessionKeyReady = true;
                        } else {
                            Log.e("handoff SecConnectorClient",
                                "AuthenticationSessionKey TbpekeSessionKey1Authentication error");
                            sessionKeyReady = false;
                        }
                    }
                    boolean phoneKeySaved = false;
                    if (sessionKeyReady) {
                        byte[] phonePublicKey = new byte[0];
                        if (!TextUtils.isEmpty(authNotification.value)) {
                            try {
                                // The first 32 hex characters are a 16-byte IV, so anything
                                // shorter cannot hold one; a 96-character value splits into a
                                // 16-byte IV and 32 bytes of ciphertext.
                                if (authNotification.value.length() < 32) {
                                    Log.e("handoff SecConnectorClient",
                                        "TbpekeAuthenticationSessionKeyNotification too short");
                                } else {
                                    // The first 32 hex characters are the IV, the rest is the encrypted key.
                                    String iv = authNotification.value.substring(0, 32);
                                    String cipherText = authNotification.value.substring(32);
                                    byte[] cipherBytes = HandoffSecurity.hexToBytes(cipherText, cipherText.length());
                                    String sessionKeyHex = HandoffSecurity.sessionKey;
                                    phonePublicKey = HandoffSecurity.aesCbcDecrypt(cipherBytes,
                                        HandoffSecurity.hexToBytes(sessionKeyHex, sessionKeyHex.length()),
                                        HandoffSecurity.hexToBytes(iv, iv.length()));
                                }
                            } catch (CryptoException | IndexOutOfBoundsException e) {
                                Log.e("handoff SecConnectorClient",
                                    "TbpekeGenerateSessionKeyNotification AES_CBC_Decrypt Exception error");
                            }
                        }
                        // Both a null and an empty decryption result count as failure, and then
                        // the key is not saved.
                        if (phonePublicKey != null && phonePublicKey.length != 0) {
                            boolean keyStoreReady;
                            try {
                                // The keystore AES key must exist before savePcKey stores the
                                // decrypted peer key; if creating it throws, the key is not saved
                                // and authentication fails.
                                HandoffKeyStore.ensureAesKey(context);
                                keyStoreReady = true;
                            } catch (IOException | GeneralSecurityException e) {
                                Log.e("handoff SecConnectorClient",
                                    "TbpekeAuthenticationSessionKeyNotificationResponse createKeyStoreAtFirstTime Exception error");
                                keyStoreReady = false;
                            }
                            if (keyStoreReady) {
                                HandoffKeyStore.savePcKey(context, phonePublicKey);
                                LogUtils.logInfo("handoff SecConnectorClient",
                                    "Encrypt and Decrypt. decryptPhoneRsaPublicKey OK.");
                                phoneKeySaved = true;
                            }
                        } else {
                            Log.e("handoff SecConnectorClient",
                                "TbpekeGenerateSessionKeyNotification RESPONSE_AES_DECRYPT_ERROR error");
                        }
                    }
                    // Session-key derivation, decryption and saving all feed phoneKeySaved, so
                    // failing any one of them fails authentication and skips the RSA step.
                    if (!phoneKeySaved) {
                        Log.e("handoff SecConnectorClient", "decryptPhoneRsaPublicKey error");
                        authSuccess = false;
                    } else {
                        boolean padKeyEncoded;
                        // A local RSA key pair must be present or created before the session key
                        // can be encrypted for the reply.
                        if (!HandoffKeyStore.ensureRsaKeyPair()) {
                            Log.e("handoff SecConnectorClient",
                                "TbpekeAuthenticationSessionKeyNotification generateSinkRsaKeyPairAndSave error");
                            padKeyEncoded = false;
                        } else {
                            String sessionKeyHex = HandoffSecurity.sessionKey;
                            // The session key bytes are encrypted with the local key material; a
                            // null result leaves the response code at -1.
                            String encodedPublicKey = HandoffKeyStore.encryptSessionKey(
                                HandoffSecurity.hexToBytes(sessionKeyHex, sessionKeyHex.length()));
                            if (encodedPublicKey != null) {
                                authResponse.message = encodedPublicKey;
                                authResponse.code = 0;
                                padKeyEncoded = true;
                            } else {
                                Log.w("handoff SecConnectorClient",
                                    "TbpekeAuthenticationSessionKeyNotification GetPadRSAPublicKeyAndEncryptWithTbpekeSessionKey error");
                                padKeyEncoded = false;
                            }
                        }
                        if (!padKeyEncoded) {
                            Log.e("handoff SecConnectorClient", "encodePadPublicRsaKey error");
                            authSuccess = false;
                        }
                    }
                    // The session key is cleared on every path before replying, so no later parcel
                    // can reuse it.
                    HandoffSecurity.sessionKey = null;
                    ModelChannel modelChannel = channel;
                    if (modelChannel != null) {
                        // The reply goes out before the result callback, so the peer gets the
                        // response even when the local callback reacts to a failure.
                        modelChannel.send(authResponse);
                    }
                    if (!authSuccess) {
                        authResult = -1;
                    }
                    // Reports 0 on success and -1 when any step above failed.
                    AuthCallbacks.INSTANCE.onAuthResult(authResult);
                    TextHelper.logDebugBuilderInt(
                        TextHelper.startBuilder("receive Authen SessionKey Notification finish. channel is ")
                            .append(channel).append(" response: "), authResponse.code, "handoff SecConnectorClient");
                }
            } else {
                Log.e("handoff SecConnectorClient",
                    TextHelper.concatStringInt("receive invalid parceable id. id=", notificationId));
            }
        } else if (id == 4097) {
            if (parcel instanceof LongStringIntMessage) {
                LongStringIntMessage longStringIntMessage = (LongStringIntMessage) parcel;
                // Stored statically for a later 258 parcel, which reads HandoffSecurity.password
                // to derive its session key.
                HandoffSecurity.password = longStringIntMessage.name;
            }
        } else if (id == 4098) {
            LogUtils.logInfo("handoff SecConnectorClient", "Recv pair notification.");
            if (parcel instanceof DeviceInfoMessage) {
                DeviceInfoMessage deviceInfoMessage = (DeviceInfoMessage) parcel;
                activePairNotification = deviceInfoMessage;
                PreemptionResultHandler preemptionResultHandler = pairContext;
                if (preemptionResultHandler != null) {
                    // The connection is treated as persistent only when extraA equals the DEFAULT
                    // business type; any other value is temporary.
                    boolean isPersistent =
                        deviceInfoMessage.extraA == BusinessType.DEFAULT.getType();
                    Optional optional;
                    // For type 1 the device id is extraK, or when that is null a hash of the
                    // colon-free MAC rebuilt from the timestamp long; for other types it is
                    // extraD, which may be null.
                    if (deviceInfoMessage.type == 1) {
                        String macBytesToString =
                            CommUtils.macBytesToString(CommUtils.longToMacBytes(deviceInfoMessage.timestamp));
                        String deviceId = deviceInfoMessage.extraK;
                        optional = Optional.ofNullable(deviceId == null
                            ? CollaborationUtils.hashFilePath(CollaborationUtils.stripMacColons(macBytesToString))
                            : deviceId);
                    } else {
                        optional = Optional.ofNullable(deviceInfoMessage.extraD);
                    }
                    HandoffSinkConnManager owner = (HandoffSinkConnManager) preemptionResultHandler.owner;
                    ControlChannel request = (ControlChannel) preemptionResultHandler.request;
                    HandoffChannel payload = (HandoffChannel) preemptionResultHandler.payload;
                    HandoffSecConnectorClient subPayload =
                        (HandoffSecConnectorClient) preemptionResultHandler.subPayload;
                    Objects.requireNonNull(owner);
                    ConflictControlManager conflictControlManager = ConflictControlManager.SingletonHolder.INSTANCE;
                    // If the conflict controller allows this business type for the device, the
                    // auth listener is added and a new handler with flag 0 is queued under that
                    // device id; otherwise the sub-payload client is stopped and the control
                    // channel closed.
                    if (conflictControlManager.isAllowConnection(isPersistent
                            ? ConflictControlManager.ConnectionBusinessType.PERSISTENT_BUSINESS_TYPE
                            : ConflictControlManager.ConnectionBusinessType.TEMPORARY_BUSINESS_TYPE,
                        (String) optional.orElse(null))) {
                        String deviceId = (String) optional.orElse(null);
                        request.addListener(AuthCallbacks.INSTANCE);
                        conflictControlManager.requestTaskRun(
                            new PreemptionResultHandler(owner, request, payload, subPayload, 0), deviceId);
                    } else {
                        subPayload.stop();
                        request.close();
                    }
                } else {
                    // Without a preemption context the pair flow starts at once from the
                    // notification stored above.
                    startPairFlow();
                }
            }
        } else if (id == 5122 || id == 5123) {
            int dialogId = parcel.getTag();
            if (dialogId == 5122) {
                if (parcel instanceof TwoIntPairMessage) {
                    TwoIntPairMessage showDialogMessage = (TwoIntPairMessage) parcel;
                    PcPadConnManager pcPadConnManager = PcPadConnManager.getInstance();
                    Objects.requireNonNull(pcPadConnManager);
                    JSONObject object = new JSONObject();
                    try {
                        // The dialog's auth type is forwarded as JSON; a JSON failure skips the
                        // service message but still allows the notification below.
                        object.put("authType", showDialogMessage.first);
                        pcPadConnManager.sendServiceMessage(
                            OnehopSdkServiceMessage.MESSAGE_NOTIFY_AA_SHOW_AUTH_DIALOG, object.toString());
                    } catch (JSONException e) {
                        Log.e("handoff-PcPadConnManager", "sendMessageToServiceSdkHandler JSONException");
                    }
                    // Auth type 9 notifies auth start for the current sink device only when
                    // feature bit 128 is supported.
                    if (showDialogMessage.first == 9 && CollaborationFeatureMask.isFeatureSupported(128L)) {
                        GarnetorDeviceStateManager.getInstance().notifyAuthStarted(
                            GarnetorSinkManager.ManagerHolder.instance.deviceId);
                    }
                }
            } else if (dialogId == 5123) {
                if (parcel instanceof IntMessageFiveOneTwoThree) {
                    PcPadConnManager pcPadConnManager = PcPadConnManager.getInstance();
                    Objects.requireNonNull(pcPadConnManager);
                    pcPadConnManager.sendServiceMessage(
                        OnehopSdkServiceMessage.MESSAGE_NOTIFY_AA_CANCEL_AUTH_DIALOG, null);
                    // A cancel with level 9 reports a disconnect with reason 0 when feature bit
                    // 128 is supported; the cancel message itself is always sent.
                    if (((IntMessageFiveOneTwoThree) parcel).level == 9
                        && CollaborationFeatureMask.isFeatureSupported(128L)) {
                        GarnetorDeviceStateManager.getInstance().notifyDisconnected(0);
                    }
                }
            } else {
                Log.e("handoff SecConnectorClient",
                    TextHelper.concatStringInt("receive invalid parceable id. id=", dialogId));
            }
        } else if (id == 5889) {
            if (parcel instanceof IntOnlyMessage) {
                IntOnlyMessage intOnlyMessage = (IntOnlyMessage) parcel;
                int code = intOnlyMessage.code;
                // Code 3 is echoed back to the peer.
                if (code == 3) {
                    IntOnlyMessage reply = new IntOnlyMessage();
                    reply.code = 3;
                    ModelChannel modelChannel = channel;
                    if (modelChannel != null) {
                        modelChannel.send(reply);
                    }
                } else {
                    // Any code other than 3 removes the PIN activity, passing true only for code
                    // 2; for example, code 1 passes false.
                    HandoffSinkConnManager.getInstance().notifyAaRemovePinActivity(
                        code == 2 ? true : false);
                }
            }
        } else if (id == 6145) {
            if (parcel instanceof SixFieldMessage) {
                // Only flags value 2 is acted on: the USB connection is cancelled, then the stored
                // pair info for the remote MAC is cleared.
                if (((SixFieldMessage) parcel).flags == 2) {
                    LogUtils.logInfo("handoff SecConnectorClient",
                        "usb pair canceled by pc");
                    Objects.requireNonNull(PcPadConnManager.getInstance());
                    HandoffSinkConnManager.getInstance().cancelUsbConnection();
                    AppLogger.clearPairInfo(HandoffSinkConnManager.getInstance().remoteMac);
                }
            }
        } else if (id == 9729) {
            if (parcel instanceof IntPairLongMessage) {
                LogUtils.logInfo("handoff SecConnectorClient",
                    "receive PreConnectNotification");
                int second = ((IntPairLongMessage) parcel).second;
                // A second field of 0 closes with reason 7019, 2 closes with reason 7002, and any
                // other value keeps the connection and only logs.
                if (second == 0) {
                    HandoffSinkConnManager.getInstance().closeWithReason(7019);
                } else {
                    if (second == 2) {
                        HandoffSinkConnManager.getInstance().closeWithReason(7002);
                    } else {
                        LogUtils.logInfo("handoff SecConnectorClient",
                            "support connection");
                    }
                }
            }
        } else if (id == 10753) {
            // Handled only when the adapter reports type C; otherwise the parcel is ignored.
            if ((parcel instanceof IntStringMessage)
                && AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
                IntStringMessage intStringMessage = (IntStringMessage) parcel;
                Objects.requireNonNull(PcPadConnManager.getInstance());
                TextHelper.logDebugBuilderInt(
                    new StringBuilder().append("processOpenCmdChannelResultNotify, result:"),
                    intStringMessage.code, "handoff-PcPadConnManager");
                RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
                radarTableManager.putField("localSessName",
                    "com.huawei.pcassistant.pc-connect-channel");
                // The network id is masked before it is recorded in the radar table.
                radarTableManager.putField("netId", DataMaskUtil.maskMiddle(intStringMessage.name));
                int intValue = intStringMessage.code;
                // Only result code 27 is treated as a session-open failure; for other codes the
                // fields are recorded but nothing is reported or flushed.
                if (intValue == 27) {
                    radarTableManager.putField("errorCode", intValue);
                    radarTableManager.reportCallPackage();
                    radarTableManager.reportStageResult(4, 2);
                    Handler connHandler = HandoffSinkConnManager.getConnHandler();
                    if (connHandler != null) {
                        // The flush runs later on the connection handler's thread, and only when
                        // that handler exists.
                        connHandler.post(HandoffRunnable.SINK_MANAGER_FLUSH);
                    }
                    FailInfo.FailType type = FailInfo.FailType.PC_FAIL_TYPE_OPEN_SESSION;
                    DftReporter.InstanceHolder.INSTANCE.reportFailType(DftReporter.DFT_EVENT_BASE,
                        type.getId(), intStringMessage.code);
                    BdReportUtil.reportResult(type.getId(), 1);
                }
            }
        } else if (id == 10241) {
            if ((parcel instanceof FiveFieldMessage)
                && AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
                FiveFieldMessage fiveFieldMessage = (FiveFieldMessage) parcel;
                Objects.requireNonNull(PcPadConnManager.getInstance());
                RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
                radarTableManager.putField("toCallPkg", "com.huawei.devicemanager");
                TextHelper.logDebugBuilderInt(new StringBuilder().append("on device manager auth result: "),
                    fiveFieldMessage.code, "handoff-PcPadConnManager");
                // A non-zero auth result is turned into an offset error code built from the
                // subsystem id and 13, then reported through radar, DFT and BD before the
                // alternative flush is posted.
                if (fiveFieldMessage.code != 0) {
                    int errorCode = PadCommonUtils.getErrorCodeWithOffset(
                        HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(),
                        13, fiveFieldMessage.code);
                    radarTableManager.putField("errorCode", errorCode);
                    radarTableManager.reportStageResult(3, 2);
                    FailInfo.FailType type = FailInfo.FailType.PC_FAIL_TYPE_AUTH;
                    DftReporter.InstanceHolder.INSTANCE.reportFailType(DftReporter.DFT_EVENT_BASE,
                        type.getId(), errorCode);
                    BdReportUtil.reportResult(type.getId(), errorCode);
                    Handler connHandler = HandoffSinkConnManager.getConnHandler();
                    if (connHandler != null) {
                        connHandler.post(HandoffRunnable.SINK_MANAGER_FLUSH_ALT);
                    }
                } else {
                    radarTableManager.reportStageResult(3, 1);
                }
                // The session-open timer starts whatever the auth result was.
                BdReportUtil.markStart(PcPadConnectReportEntry.ConsumeTimeEnum.BR_SESSION_OPEN_TIME);
            }
        } else {
            SinkLogHelper.logErrorWithCode("receive invalid parceable id. id=", id, "handoff SecConnectorClient");
        }
    }

    @Override
    public final void stop() {
        // The handler is cleared before the base stop, so initAssociate can no longer schedule its
        // delayed step.
        this.handler = null;
        super.stop();
    }

    /**
     * Channel 20 only sets triggerMode 4 on the current radar table; any other channel creates and
     * initializes a new table, reports stage 1 success, and sets triggerMode 3.
     */
    public final void reportTriggerMode(DeviceInfoMessage deviceInfoMessage) {
        if (deviceInfoMessage.channel != 20) {
            int radarId = com.huawei.pcassistant.common.util.radar.RadarTableManager.InstanceHolder.INSTANCE.createTable(FormId.PC_PAD_TABLE_ID);
            RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
            radarTableManager.radarId = radarId;
            radarTableManager.initLocalInfo(radarId, "011");
            radarTableManager.putField("peerDevType", "00C");
            radarTableManager.reportStageResult(1, 1);
            radarTableManager.putField("triggerMode", 3);
        } else {
            RadarTableManager.InstanceHolder.INSTANCE.putField("triggerMode", 4);
        }
    }

    /**
     * Copies the stored pair notification into shared state, resets the sink manager's identity
     * fields and recomputes them, then continues with step 0 on the connection handler or queues
     * the continuation through BusinessParallelManager.
     */
    public final void startPairFlow() {
        DeviceInfoMessage deviceInfoMessage = activePairNotification;
        if (deviceInfoMessage == null) {
            Log.e("handoff SecConnectorClient", "mActivePairCmdNotification is null");
            return;
        }
        // extraJ and extraP are kept statically for later pairing and challenge checks before any
        // other state is touched.
        AppLogger.lastPairInfo = deviceInfoMessage.extraJ;
        HandoffSecurity.challengePcRandom = deviceInfoMessage.extraP;
        GarnetorDeviceStateManager instance = GarnetorDeviceStateManager.getInstance();
        Handler handler = instance.handler;
        // A pending message 3 on the device state handler is removed and turned into an immediate
        // disconnect notification with reason 0, so the old state does not overlap the new
        // pairing.
        if (handler != null && handler.hasMessages(3)) {
            instance.handler.removeMessages(3);
            instance.notifyDisconnected(0);
        }
        HandoffSinkConnManager connManager = HandoffSinkConnManager.getInstance();
        int pairType = activePairNotification.type;
        // The stage is set to PAIR before any type-specific messages are sent.
        connManager.connectionStage = HandoffSinkConnManager.ConnectionStage.PAIR;
        Handler serviceHandler = connManager.serviceHandler;
        // Type 0 tells the service that a connection is processing; type 1 instead removes pending
        // message 26 from the connection handler.
        if (serviceHandler != null && pairType == 0) {
            serviceHandler.sendMessage(serviceHandler.obtainMessage(
                OnehopSdkServiceMessage.MESSAGE_CONNECT_PROCESSING.getMsgCode()));
        }
        if (pairType == 1) {
            Handler connHandler = connManager.connHandler;
            if (connHandler != null) {
                connHandler.removeMessages(26);
            }
        }
        GarnetorSinkManager sinkManager = GarnetorSinkManager.ManagerHolder.instance;
        Objects.requireNonNull(sinkManager);
        LogUtils.logInfo("Handoff-GarnetorSinkManager", "resetGarnetorState");
        // Trust states, device id and uuid are cleared first, so a failure below never leaves a
        // previous device's identity in place.
        sinkManager.setTrustState(0);
        sinkManager.setPairedDeviceTrustState(0);
        sinkManager.setDeviceId(null);
        sinkManager.uuid = null;
        String macBytesToString =
            CommUtils.macBytesToString(CommUtils.longToMacBytes(activePairNotification.timestamp));
        DeviceInfoMessage notification = activePairNotification;
        // The uuid follows the same rule as the 4098 branch: extraK or the MAC hash for type 1,
        // extraD otherwise; type 1 also starts the pair timer.
        if (notification.type == 1) {
            BdReportUtil.markStart(PcPadConnectReportEntry.ConsumeTimeEnum.PAIR_TIME);
            String str = activePairNotification.extraK;
            sinkManager.uuid = str == null
                ? CollaborationUtils.hashFilePath(CollaborationUtils.stripMacColons(macBytesToString))
                : str;
        } else {
            sinkManager.uuid = notification.extraD;
        }
        sinkManager.setDeviceId(macBytesToString);
        // With a connection handler, step 0 of ConnectorStepTask is posted to it; without one,
        // CallbackDispatcher code 11 is handed to BusinessParallelManager with
        // MAIN_SERVICE_STARTED as its task node.
        if (HandoffSinkConnManager.getConnHandler() != null) {
            if (HandoffSinkConnManager.getConnHandler() != null) {
                HandoffSinkConnManager.getConnHandler().post(new ConnectorStepTask(this, 0));
                return;
            }
            return;
        }
        BusinessParallelManager.InstanceHolder.INSTANCE.requestTaskToRun(
            new CallbackDispatcher(this, 11),
            new ArrayList<>(Collections.singletonList(SuspendTaskObject.TaskNode.MAIN_SERVICE_STARTED)));
    }

    /**
     * Builds and sends one ConnectionConfigMessage; the device details are filled in only when
     * responseCode is 0, but a fresh challenge is generated and the message is sent in every case.
     */
    public final void sendPairResponse(int responseCode, int pairState, int accountType) {
        ConnectionConfigMessage registerDeviceMessage = new ConnectionConfigMessage();
        registerDeviceMessage.sinkType = responseCode;
        // 16 random bytes become 32 hex characters, kept as the expected challenge so the peer's
        // answer can be compared later, and sent in extraM.
        byte[] generateRandomBytes = HandoffSecurity.generateRandomBytes(16);
        String hex = HandoffSecurity.toHex(
            generateRandomBytes,
            generateRandomBytes.length);
        HandoffSecurity.expectedChallenge = hex;
        registerDeviceMessage.extraM = hex;
        // Device details are added only on success; a failure reply carries only the code and the
        // challenge.
        if (responseCode == 0) {
            registerDeviceMessage.version = 2;
            registerDeviceMessage.deviceId = "";
            BluetoothAdapter bluetoothAdapter = this.bluetoothAdapter;
            if (bluetoothAdapter != null) {
                registerDeviceMessage.deviceName = bluetoothAdapter.getName();
            }
            registerDeviceMessage.deviceModel = "";
            registerDeviceMessage.deviceVersion = "";
            // The textual MAC is packed into a long, the inverse of the longToMacBytes conversion
            // used for incoming notifications.
            registerDeviceMessage.timestamp = CommUtils.strMacToLong(btMacAddr);
            registerDeviceMessage.port = Long.valueOf(127L).intValue();
            // The system property is read with a default of 0 when it is not set.
            registerDeviceMessage.maxFrame =
                SystemPropertiesEx.getInt("ro.logsystem.usertype", 0);
            registerDeviceMessage.sequence = CollaborationFeatureMask.getFeatureMask();
            registerDeviceMessage.extraBytes = TrustCirclePadAdapter.getHwUserIdBytes();
            registerDeviceMessage.token =
                (String) CommUtils.getHarmonyUdidOptional().orElse("");
            registerDeviceMessage.fallbackMode = accountType;
            registerDeviceMessage.protocol = pairState;
            registerDeviceMessage.label = Build.MODEL;
            registerDeviceMessage.extraK = Ipv4Util.getLocalIpAddress(this.context);
            registerDeviceMessage.extraL = Ipv4Util.getArpDeviceIps();
            registerDeviceMessage.extraA = EmuiUtils.getAppVersionName(OneHopApplication.themeContext);
            registerDeviceMessage.extraI = Build.DISPLAY;
            HandoffSinkConnManager instance = HandoffSinkConnManager.getInstance();
            // The local device id and the peer's online state (1 online, 0 not, keyed by extraK)
            // are added only when nearby is enabled and a pair notification is present.
            if (instance.nearbyEnabled && this.pairNotification != null) {
                List<Integer> list = HandoffDeviceAuthManager.resultCodes;
                registerDeviceMessage.extraC =
                    (String) HandoffDeviceAuthManager.Holder.INSTANCE.getLocalDeviceId().orElse(null);
                registerDeviceMessage.extraD = DeviceListenerManager.InstanceHolder.mInstance
                    .isDeviceOnline(
                        this.pairNotification.extraK) ? 1 : 0;
            }
            LogUtils.logInfo("handoff SecConnectorClient", TextHelper.startBuilder(
                "ResponseCode is ").append(registerDeviceMessage.sinkType).append(
                ", BtMacAddr is ").append(CommUtils.maskBtAddress(btMacAddr)).append(
                " sgiValue: ").append(registerDeviceMessage.sequence).append(
                " pairState: ").append(registerDeviceMessage.protocol).append(" accountType: ").append(
                accountType).toString());
            // Ends the pair timer that startPairFlow starts for type 1 notifications.
            BdReportUtil.markEnd(PcPadConnectReportEntry.ConsumeTimeEnum.PAIR_TIME);
        } else {
            Log.e("handoff SecConnectorClient",
                TextHelper.concatStringInt("ResponseCode is not success. response: ", responseCode));
        }
        // The reply is sent only when the inherited channel is set; otherwise it is dropped
        // without a log.
        ModelChannel modelChannel = channel;
        if (modelChannel != null) {
            modelChannel.send(registerDeviceMessage);
        }
    }

    /**
     * Starts the assist app with control code 0 and reason INIT in wireless mode, then records
     * that mode on the connection manager.
     */
    public final void initAssociate() {
        ServiceStartRequest serviceStartRequest = new ServiceStartRequest();
        serviceStartRequest.ctrlCode = 0;
        serviceStartRequest.startReason = StartReason.INIT.getId();
        PcPadConnManager pcPadConnManager = PcPadConnManager.getInstance();
        PcPadInitAssociateMode mode = PcPadInitAssociateMode.WIRELESS;
        pcPadConnManager.startAssistApp(serviceStartRequest, mode.getMode());
        HandoffSinkConnManager instance = HandoffSinkConnManager.getInstance();
        instance.associateMode.set(mode.getMode());
        // Car devices also run ConnectorStepTask step 3 one second later on this client's handler,
        // which is only possible before stop clears the handler.
        if (OneHopDeviceStatus.isCarDevice()) {
            Handler handler = this.handler;
            if (handler != null) {
                handler.postDelayed(new ConnectorStepTask(this, 3), 1000L);
            } else {
                Log.w("handoff SecConnectorClient",
                    "start AA for pc-car, mHandler is null");
            }
        }
    }
}
