/*
 * Receives TLV messages from the PC through a model channel and routes each one by its tag in
 * onDataReceived. Notice and request tags are turned into integer commands sent through the
 * connection manager, and the two inter-connection authorization tags are handed to the callback.
 * Tag 770 runs the key-exchange step: it derives a session key and replies with the phone's public
 * key and an encrypted signature. Tag 1026 then decrypts and checks the PC's signature with that
 * key, replies with a status, and on success sets the channel's pause state from chip
 * capabilities. The handshake state lives in static HandoffSecurity fields (session key and both
 * public key hex strings), so 770 must arrive before 1026, and 1026 clears both public keys.
 * stop() detaches the channel and sets it to null, and every later send is then skipped.
 */
package handoff.auth;

import android.content.Context;
import android.util.Log;

import protocol.Blob;
import protocol.Frame;
import protocol.Size;
import protocol.ThreeStringMessage;
import protocol.FourFieldMessage;
import protocol.TwoStringMessage;
import protocol.IntMessageFiveOneTwoThree;
import protocol.SingleIntMessage;
import protocol.TwoIntPairMessage;
import protocol.ThreeIntMessage;

import com.huawei.android.app.HiTrace;
import com.huawei.android.app.HiTraceId;
import com.huawei.pcassistant.collaboration.util.bdreport.CollaborationBussinessType;
import com.huawei.pcassistant.collaboration.util.HandleScreenStatusManager;

import java.util.Objects;

import app.handoff11.AppLogger;

import app.handoff12.HandoffConnMgr;

import app.handoff15.HandoffManager;

import handoff.dfx.DfxManager;

import app.device.HandoffUtils;

import handoff.protocol.ChipCapabilities;

import app.handoff.channel.ModelChannel;

import app.tlv.TlvItem;

import app.handoff.model.ClipTransferInfo;

import util.CommUtils;
import util.HandoffKeyStore;
import util.HandoffSecurity;
import util.CryptoException;
import util.LogUtils;

/**
 * 处理PC 发过来的个人和业务权限请求。
 *
 */
public final class HandoffSecAccepter implements ModelChannel.Receiver {
    private static final String TAG = "HandoffSecAcc";

    /**
     * Starts as null and is assigned from outside. Tags 4354 and 4482 cast it to
     * HandoffConnMgr.SecAccepterServerCallback, so any other implementation assigned here makes
     * those tags throw ClassCastException.
     */
    public SecAccepterCallback callback;

    /**
     * stop() sets this to null, so each use first checks for null and then skips or logs the send.
     */
    public ModelChannel modelChannel;

    public HandoffConnMgr connManager;
    public Context context;

    public interface SecAccepterCallback {
    }

    /**
     * Only stores the three collaborators; callback stays null until a caller assigns it.
     */
    public HandoffSecAccepter(final Context context, final HandoffConnMgr connMgr, final ModelChannel channel) {
        this.context = context;
        connManager = connMgr;
        modelChannel = channel;
    }

    /**
     * Forwards a command id with two integer arguments and no payload object. When connManager is
     * null the command is dropped and only an error is logged.
     */
    public final void sendCommand(int cmd, int arg1, int arg2) {
        if (connManager != null) {
            LogUtils.checkModuleLoggable(TAG);
            connManager.sendConnMessage(cmd, arg1, arg2, null);
        } else {
            LogUtils.logError(TAG, "error cause: mHandoffConnManager is null.");
        }
    }

    /**
     * The user's answer on the connect prompt (0 connect, -1 cancel), sent to the PC as the answer
     * to its pending authorization request.
     */
    public final void notifyResult(int result) {
        if (connManager == null) {
            LogUtils.logError(TAG, "notifyResult: mHandoffConnManager is null.");
            return;
        }
        // Sends the pending timestamp the manager holds, so the answer matches the request that is
        // currently open.
        connManager.sendPcAuthorResponse(result, connManager.mPendingTimestamp);
    }

    /**
     * Only name and addr reach the message. index is sent as the first integer argument of command
     * 63, and the 1026 handler passes its handshake status there, so 0 means success and a
     * negative value gives the failure code.
     */
    public final void sendAuthenticationResult(String name, String addr, boolean needLogin, boolean isAllowConnect, int index) {
        AppLogger.info(TAG, "sendAuthenticationResult: " + index + " devInfo " + name + " addr " + CommUtils.maskBtAddress(addr));
        if (connManager != null) {
            connManager.sendConnMessage(63, index, 0, new ClipTransferInfo(name, addr, true));
        }
    }

    @Override
    public final void onDataReceived(TlvItem item) {
        // The tag picks both the case and the message type the item must have. In every case a
        // mismatched type is logged and the method returns without sending anything.
        int id = item.getTag();
        switch (id) {
            case 5121:
                LogUtils.logInfo(TAG, "receive HANDOFF_AUTHORIZATION_NOTICE");
                if (item instanceof Size) {
                    Size pwrRes = (Size)item;
                    // The Size fields are reused to carry two integers: width becomes arg1 and
                    // height becomes arg2 of command 98.
                    sendCommand(98, pwrRes.width, pwrRes.height);
                } else {
                    Log.e(TAG, "message is not instance of EachModuleAuthResponse");
                    return;
                }
                break;
            case 5122:
                LogUtils.checkModuleLoggable(TAG);
                // Clears any current trace id before starting a new trace. Each exit path below,
                // including the two early returns, ends that trace.
                HiTrace.clearId();
                HiTraceId traceId =
                        HiTrace.begin(CollaborationBussinessType.MIRROR_START.getName(), 0);
                if (traceId != null) {
                    DfxManager.getInstance().sendHiTraceCmdNotification(
                            Long.toHexString(traceId.getChainId()), CollaborationBussinessType.MIRROR_START);
                }
                if (item instanceof TwoIntPairMessage) {
                    TwoIntPairMessage pwrRes = (TwoIntPairMessage)item;
                    HandleScreenStatusManager.getInstance().resetState();
                    // The screen-status state is reset first so the screen-off check is judged
                    // fresh. If that check rejects the request, command 90 is not sent.
                    if (HandleScreenStatusManager.getInstance().checkPrivacyCmdWhenScreenOff(pwrRes.first)) {
                        Log.w(TAG, "the phone is screen off.");
                        HiTrace.end(traceId);
                        return;
                    }
                    sendCommand(90, pwrRes.first, 0);
                } else {
                    Log.e(TAG, "message is not instance of EachModuleAuthRequest");
                    HiTrace.end(traceId);
                    return;
                }
                HiTrace.end(traceId);
                break;
            case 5123:
                LogUtils.checkModuleLoggable(TAG);
                if (item instanceof IntMessageFiveOneTwoThree) {
                    HandleScreenStatusManager.getInstance().resetState();
                    // Reset first, then checked, as in the 5122 case. When the check returns true,
                    // the command-94 cancel is dropped.
                    if (HandleScreenStatusManager.getInstance().checkCancelWhenScreenOff()) {
                        Log.w(TAG, "the phone is screen off.");
                        return;
                    }
                    IntMessageFiveOneTwoThree mydata = (IntMessageFiveOneTwoThree)item;
                    sendCommand(94, mydata.level, 0);
                } else {
                    Log.e(TAG, "message is not instance of EachModuleAuthResponse");
                    return;
                }
                break;
            case 5250:
                LogUtils.checkModuleLoggable(TAG);
                if (item instanceof ThreeIntMessage) {
                    ThreeIntMessage mydata = (ThreeIntMessage)item;
                    // The argument order is minor then major: minor becomes arg1 and major becomes
                    // arg2.
                    sendCommand(93, mydata.minor, mydata.major);
                } else {
                    Log.e(TAG, "message is not instance of EachModuleAuthResponse");
                    return;
                }
                break;
            case 9217:
                LogUtils.logInfo(TAG, "reciveSecChannelReady");
                // Uses the singleton manager rather than the connManager field, so this notice is
                // forwarded even if this object was built with a null manager.
                HandoffConnMgr handoffConnMgr = HandoffConnMgr.getInstance();
                if (handoffConnMgr != null) {
                    handoffConnMgr.sendConnMessage(97, 0, 0, null);
                }
                break;
            case 4354:
                if (item instanceof Blob) {
                    LogUtils.logInfo(TAG, "HANDOFF_INTER_CONN_AUTHOR_REQUEST");
                    Blob echoResponse = (Blob)item;
                    // The Blob's version field carries the status key, and its expiry field
                    // carries the business key passed to the callback.
                    int secAuthorzationFromPcRequestStatusKey = echoResponse.version;
                    byte[] data = echoResponse.payload;
                    if (data != null) {
                        // A copy of the payload is stored statically so that later changes to the
                        // received item's array cannot alter it. A null payload leaves the stored
                        // copy as it was.
                        AppLogger.interConnAuthorData = data.clone();
                    }
                    long secAuthorzationFromPcRequestBusinessKey = echoResponse.expiry;
                    if (callback != null) {
                        LogUtils.checkModuleLoggable(TAG);
                        ((HandoffConnMgr.SecAccepterServerCallback)callback).onInterConnAuthorRequest(secAuthorzationFromPcRequestStatusKey,
                                secAuthorzationFromPcRequestBusinessKey);
                    } else {
                        LogUtils.logError(TAG, "onRecvInterconnAuthorRequest mCallback is null ");
                    }
                } else {
                    LogUtils.logError(TAG, "message is not instance of HandoffInterConnAuthorRequest");
                    return;
                }
                break;
            case 4482:
                LogUtils.logInfo(TAG, "HANDOFF_SEC_INTER_CONN_AUTHOR_RESPONSE");
                if (item instanceof Frame) {
                    Frame echoResponse = (Frame)item;
                    // Frame's channel and timestamp fields carry the status and business keys for
                    // the callback.
                    int secAuthorzationFromPcResponseStatusKey = echoResponse.channel;
                    long secAuthorzationFromPcResponseBusinessKey = echoResponse.timestamp;
                    LogUtils.checkModuleLoggable(TAG);
                    if (callback != null) {
                        ((HandoffConnMgr.SecAccepterServerCallback)callback).onInterConnAuthorFromPcResponse(secAuthorzationFromPcResponseStatusKey,
                                secAuthorzationFromPcResponseBusinessKey);
                    } else {
                        Log.e(TAG, "onReceiveAuthorResponse mCallback is null");
                    }
                } else {
                    Log.e(TAG, "message is not instance of HandoffInterConnAuthorResponse");
                    return;
                }
                break;
            case 1026:
                if (item instanceof TwoStringMessage) {
                    TwoStringMessage data = (TwoStringMessage)item;
                    if (modelChannel != null) {
                        // Stays 0 only if every step passes. Failure codes are -41 for a bad IV
                        // length, -31 for a failed decrypt or null result, and -33 for a failed
                        // signature check.
                        int status = 0;
                        SingleIntMessage response = new SingleIntMessage();
                        // single pass, left early with break on the first failure
                        do {
                            // key is the hex IV. 32 hex characters decode to the 16 bytes an
                            // AES-CBC IV needs, so any other length is rejected before decryption.
                            if (data.key.length() != 32) {
                                status = -41;
                                AppLogger.error(TAG, "onRecvBluetoothSTSVerifySessionKeyNotification RESPONSE_DATA_LENGTH_ERROR error!");
                                break;
                            }
                            byte[] sign;
                            try {
                                // value is the hex ciphertext of the PC's signature. It is
                                // decrypted with the session key set by the earlier 770 handshake
                                // and with the IV from key.
                                sign = HandoffSecurity.aesCbcDecrypt(HandoffSecurity.hexToBytes(data.value, data.value.length()),
                                        HandoffSecurity.hexToBytes(HandoffSecurity.sessionKey, HandoffSecurity.sessionKey.length()),
                                        HandoffSecurity.hexToBytes(data.key, data.key.length()));
                            } catch (CryptoException re) {
                                status = -31;
                                AppLogger.error(TAG, "onRecvBluetoothSTSVerifySessionKeyNotification AES_CBC_Decrypt Exception error");
                                break;
                            }

                            if (sign != null) {
                                boolean authorResult;
                                // The PC signed its own key followed by the phone's key, the
                                // reverse of the order the phone signs in the 770 case. The bundle
                                // must keep that order or verification fails.
                                String pubKeyBundle = HandoffSecurity.pcPublicKeyHex + HandoffSecurity.localPublicKeyHex;
                                HandoffManager handoffManager = HandoffManager.getInstance();
                                int devType = handoffManager.getRemotePairedDevicesType(context);

                                // The paired-device type chooses the last argument of
                                // verifyPcSignature: type 2 passes false and type 1 passes true.
                                // Any other type fails verification outright with status -33.
                                if (devType == 2) {
                                    authorResult = HandoffKeyStore.verifyPcSignature(context,
                                            HandoffSecurity.hexToBytes(pubKeyBundle, pubKeyBundle.length()), sign, false);
                                } else if (devType == 1) {
                                    authorResult = HandoffKeyStore.verifyPcSignature(context,
                                            HandoffSecurity.hexToBytes(pubKeyBundle, pubKeyBundle.length()), sign, true);
                                } else {
                                    authorResult = false;
                                    LogUtils.logError(TAG, "devType is invalid:" + devType);
                                }
                                if (!authorResult) {
                                    status = -33;
                                    AppLogger.error(TAG, "onRecvBluetoothSTSVerifySessionKeyNotification Verify error!");
                                    break;
                                }
                            } else {
                                status = -31;
                                AppLogger.error(TAG, "onRecvBluetoothSTSVerifySessionKeyNotification sign==null error!");
                                break;
                            }
                        } while (false);

                        response.result = status;
                        // The status response is sent whether or not the checks passed, so the PC
                        // always receives an answer.
                        modelChannel.send(response);

                        if (status == 0) {
                            // Only a verified handshake reaches updateEncryption. On failure the
                            // channel keeps the state set in the 770 case.
                            updateEncryption();
                        }

                        // Both public keys are cleared whatever the outcome, so a later 1026
                        // without a new 770 fails verification.
                        HandoffSecurity.pcPublicKeyHex = null;
                        HandoffSecurity.localPublicKeyHex = null;
                        Objects.toString(modelChannel);
                        LogUtils.checkModuleLoggable(TAG);
                        String lastDeviceMacAddress = HandoffManager.getInstance().getLastPairedDeviceMacAddress(context);
                        String lastDeviceName = HandoffManager.getInstance().getLastPairedDevicesName(context);
                        // Reports the handshake result for the last paired device through command
                        // 63, using the status as the index.
                        sendAuthenticationResult(lastDeviceName, lastDeviceMacAddress, true, true, status);
                    }
                } else {
                    Log.e(TAG, "message is not instance of STSVerifySessionKeyNotification");
                    return;
                }
                break;
            case 770:
                if (item instanceof ThreeStringMessage) {
                    ThreeStringMessage data = (ThreeStringMessage)item;
                    Objects.toString(modelChannel);
                    LogUtils.checkModuleLoggable(TAG);
                    // The PC's public key is kept statically because the 1026 case reads it later
                    // to rebuild the signed bundle.
                    HandoffSecurity.pcPublicKeyHex = data.first;
                    String publicKey = data.second;
                    String param = data.third;
                    // Stays 0 on success. Failure codes are -32 for key agreement or a missing
                    // local key, -1 for hashing, -42 for signing and -30 for encryption.
                    int status = 0;
                    FourFieldMessage response = new FourFieldMessage();
                    System.currentTimeMillis();
                    // single pass, left early with break on the first failure
                    do {
                        byte[] sharedKey;
                        try {
                            // Computes the shared secret from the exchange's public key, its
                            // parameter and the PC key. Both an exception and a null result fail
                            // with -32.
                            sharedKey = HandoffSecurity.computeDhSecret(publicKey, param, HandoffSecurity.pcPublicKeyHex);
                        } catch (CryptoException re) {
                            status = -32;
                            Log.e(TAG, "RESPONSE_DH_GENERATE_KEY_ERROR Exception error!");
                            break;
                        }

                        if (sharedKey == null) {
                            status = -32;
                            Log.e(TAG, "RESPONSE_DH_GENERATE_KEY_ERROR error!");
                            break;
                        }
                        System.currentTimeMillis();
                        LogUtils.checkModuleLoggable(TAG);

                        // The SHA-256 digest of the shared secret becomes the session key. It is
                        // stored as hex, so its 32 bytes become 64 hex characters for later
                        // hexToBytes calls.
                        byte[] rawKey = HandoffSecurity.sha256(sharedKey);
                        if (rawKey == null) {
                            status = -1;
                            Log.e(TAG, "RESPONSE_SHA256_ERROR error!");
                            break;
                        }

                        HandoffSecurity.setSessionKey(HandoffSecurity.toHex(rawKey, rawKey.length));
                        if (modelChannel != null) {
                            // Unpauses the channel as soon as a session key exists, before the
                            // rest of the reply is built. A later failure in this pass does not
                            // undo it.
                            modelChannel.setPaused(false);
                        } else {
                            LogUtils.logError(TAG, "onRecvBluetoothSts:setIsNeedEncrypt: mModelChannel is null!");
                        }
                        response.host = HandoffSecurity.localPublicKeyHex;
                        // The local public key must be present and non-empty, because the PC needs
                        // it in host and it is half of the signed data.
                        if ((HandoffSecurity.localPublicKeyHex == null)
                                || (HandoffSecurity.localPublicKeyHex.contentEquals(""))) {
                            status = -32;
                            LogUtils.logError(TAG, "RESPONSE_DH_GENERATE_KEY_ERROR error PhoneDHPublicKey null!");
                            break;
                        }
                        // The phone signs its own key followed by the PC key. The 1026 check
                        // expects the PC to sign the two keys in the opposite order.
                        String keys = HandoffSecurity.localPublicKeyHex + HandoffSecurity.pcPublicKeyHex;
                        System.currentTimeMillis();

                        byte[] sign = HandoffKeyStore.signWithPhoneKey(HandoffSecurity.hexToBytes(keys, keys.length()));
                        if (sign.length == 0) {
                            status = -42;
                            LogUtils.logError(TAG, "onRecvBluetoothSTSGenerateSessionKeyNotification RSASign error");
                            break;
                        }
                        System.currentTimeMillis();
                        LogUtils.checkModuleLoggable(TAG);
                        // A fresh 16-byte IV is drawn for each handshake and sent as hex in port,
                        // so the PC can decrypt token, the encrypted signature.
                        byte[] iv = HandoffSecurity.generateRandomBytes(16);
                        try {
                            byte[] cipher = HandoffSecurity.aesCbcEncrypt(
                                    sign,
                                    HandoffSecurity.hexToBytes(HandoffSecurity.sessionKey, HandoffSecurity.sessionKey.length()),
                                    iv);
                            if (cipher == null) {
                                status = -30;
                                Log.e(TAG, "onRecvBluetoothSTSGenerateSessionKeyNotification AES_CBC_Encrypt error!");
                                break;
                            }
                            response.token = HandoffSecurity.toHex(cipher, cipher.length);
                            response.port = HandoffSecurity.toHex(iv, iv.length);
                        } catch (CryptoException re) {
                            status = -30;
                            Log.e(TAG, "onRecvBluetoothSTSGenerateSessionKeyNotification AES_CBC_Encrypt Exception error!");
                            break;
                        }
                    } while (false);

                    // kind carries the status, so the reply goes out even on failure. host may
                    // already be set while token and port are empty.
                    response.kind = status;
                    if (modelChannel != null) {
                        modelChannel.send(response);
                    }

                    Objects.toString(modelChannel);
                    LogUtils.checkModuleLoggable(TAG);

                    if (status != 0) {
                        Log.e(TAG, "AUTHENTICATION FAIL");
                    }
                } else {
                    LogUtils.logError(TAG, "message is not instance of STSGenerateSessionKeyNotification");
                    return;
                }
                break;
            default:
                AppLogger.error(TAG, "receive invalid parceable id. id=" + id);
                break;
        }
    }

    public final int sendInterAuthorNotification(TlvItem item) {
        // Returns -1 when the channel is null; otherwise it returns whatever the channel's send
        // reports.
        int ret = -1;
        if (modelChannel != null) {
            LogUtils.logInfo(TAG, "send cmd sendPcInterAuthorNotification. write start");
            ret = modelChannel.send(item);
        } else {
            LogUtils.logError(TAG, " sendPcInterAuthorNotification. mModelChannel is null ");
        }
        return ret;
    }

    public final void updateEncryption() {
        if (modelChannel == null) {
            return;
        }

        boolean fullVersionAuth = false;
        // Capability bytes are read statically. Index 11 exists only when the array has at least
        // 12 bytes; a 12-byte array has index 11 as its last byte, and a shorter array leaves the
        // flag false.
        byte[] chipCapabilities = HandoffUtils.keyBytes;

        if (chipCapabilities != null && chipCapabilities.length - 1 >= 11) {
            if (chipCapabilities[11] == 1) {
                fullVersionAuth = true;
            }
        }
        ChipCapabilities.isFeature11Enabled(context);
        LogUtils.checkModuleLoggable(TAG);

        // The channel is paused only when byte 11 equals 1 and the feature check also passes. Any
        // other combination, such as byte 11 equal to 0, leaves it unpaused.
        if (fullVersionAuth && ChipCapabilities.isFeature11Enabled(context)) {
            modelChannel.setPaused(true);
        } else {
            modelChannel.setPaused(false);
            LogUtils.checkModuleLoggable(TAG);
        }
    }

    public final void stop() {
        AppLogger.info(TAG, "stop");
        // Detach and clear happen together under this object's lock, so two stop calls cannot both
        // detach the same channel. The second call sees null and does nothing.
        synchronized (this) {
            if (modelChannel != null) {
                modelChannel.detach();
                modelChannel = null;
            }
        }
    }
}
