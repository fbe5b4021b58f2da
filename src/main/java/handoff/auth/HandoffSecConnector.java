/*
 * Runs the phone side of a pairing handshake over a ModelChannel. start registers this object as
 * the channel's receiver, and startPair sends a DeviceInfoMessage carrying local capabilities and
 * a fresh 16-byte challenge; onDataReceived then dispatches replies by tag. A tag-4226
 * ConnectionConfigMessage goes to handleActivePairResponse, which records the peer config and
 * either hands control to a source connection session or posts message 60 to HandoffConnMgr. A
 * tag-386 Badge drives the TBPEKE step that derives a 32-byte session key, keeps it hex-encoded in
 * HandoffSecurity.peerRandom and replies with a StringPair; a tag-642 ProgressInfo then uses that
 * key to AES-CBC-decrypt a payload, saves it and reports through sendPairResult. The steps share
 * static HandoffSecurity fields and singletons, so the Badge step has to come before the
 * ProgressInfo step.
 */
package handoff.auth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import protocol.Badge;
import protocol.LongStringIntMessage;
import protocol.ProgressInfo;
import protocol.StringPair;

import common.Container;

import com.huawei.android.app.HiTrace;
import com.huawei.android.app.HiTraceId;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.contentshare.pictureshare.util.SecurityTbpeke;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff.ConnectPcManager;
import app.handoff.channel.ModelChannel;
import app.handoff.dfx.ConnectionDfxEntry;
import app.handoff.dfx.ConnectionInfo;
import app.handoff.dfx.HandoffBdReport;
import app.handoff.dfx.NcDfxReporter;
import app.handoff.model.ClipTransferInfo;
import app.handoff.model.PairDevice;
import app.tlv.TlvItem;
import app.handoff11.AppLogger;
import app.handoff12.CastFeatures;
import app.handoff12.HandoffConnMgr;
import app.handoff15.HandoffManager;
import app.handoff2.TextHelper;
import app.garnetor.GarneTorManager;
import handoff8.SourceConnectionSession;
import app.onehop2.ContinuityManager;
import handoff.protocol.ChipCapabilities;
import handoff.protocol.ConnectionConfigMessage;
import handoff.protocol.DeviceInfoMessage;
import handoff.source.NearbyFindSourceConnection;
import handoff.source.PhonePadSourceConnect;
import handoff.auth2.HandoffDeviceAuthManager;
import handoff4.Ipv4Util;
import handoff4.PadCommonUtils;
import handoff.trustcircle2.TrustCircleManager2;
import handoff.trustcircle2.TrustCirclePcAdapter;
import singletons.SingletonHolder;
import state.ConnectionText;

import util.CommUtils;
import util.CryptoException;
import util.EmuiUtils;
import util.HandoffKeyStore;
import util.HandoffRadioUtil;
import util.HandoffSecurity;
import util.LogUtils;
import util.WifiP2pHandoffManager;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

public final class HandoffSecConnector implements ModelChannel.Receiver {
    /**
     * Used for key store access, HandoffManager preference writes and local device queries in
     * startPair.
     */
    public Context context;
    /**
     * Peer BR MAC address, first taken from the pair device; a USB notification (tag 4097)
     * replaces it with the address decoded from the notification's long value. It is passed on to
     * sendPairResult and saved as the last paired address.
     */
    public String pairAddr = null;
    public PairDevice pairDev = null;
    public Container handler;
    /**
     * Pair type given to the constructor; sent as device.channel in startPair and saved as the
     * last paired PC type when a pair result of 0 is reported.
     */
    public int pairMode = -1;
    /**
     * Cleared by stop under this object's lock; the other methods read it without the lock and
     * test it for null before sending.
     */
    public ModelChannel channel;
    /**
     * Last config accepted by handleActivePairResponse; its deviceName feeds sendPairResult, so
     * while it is null the TBPEKE branches skip reporting a pair result.
     */
    public ConnectionConfigMessage activeResponse;

    /**
     * Copies the peer's MAC and deviceId; the deviceId is written into the static
     * HandoffSecurity.pcName, which generateNewRandom later reads and replaces.
     */
    public HandoffSecConnector(Context context, ModelChannel channel, PairDevice pairDevice, int pairType) {
        this.context = context;
        this.channel = channel;
        BluetoothAdapter.getDefaultAdapter();
        this.pairDev = pairDevice;
        if (pairDevice != null) {
            this.pairAddr = pairDevice.brMac;
            String pairPcName = pairDevice.deviceId;
            if (pairPcName != null) {
                HandoffSecurity.pcName = pairPcName;
            }
        } else {
            AppLogger.warn("HandoffSecConn", "SecConnectorServer: null pairDev");
            this.pairAddr = null;
            HandoffSecurity.pcName = "";
        }
        this.pairMode = pairType;
        // The shared Container delegate is used for status posting and capability checks;
        // startPair dereferences it without a null check.
        SingletonHolder instanceHolder = SingletonHolder.getInstance();
        this.handler = instanceHolder.delegate;
    }

    /**
     * Handles the peer's pairing config. When the handler is present, the config is recorded and
     * the status is posted; peer versions accepted by PadCommonUtils.isTypeTwoOrEight then get a
     * nearby or plain source connection session and return early. Every other case, including a
     * null handler, ends by posting message 60 to HandoffConnMgr.
     */
    public final void handleActivePairResponse(ConnectionConfigMessage connConfig) {
        Objects.toString(this.channel);
        LogUtils.checkModuleLoggable("HandoffSecConn");
        Container confirmHandler = this.handler;
        // With no handler the config is neither stored nor posted, but control still falls through
        // to the HandoffConnMgr step at the end.
        if (confirmHandler == null) {
            AppLogger.error("HandoffSecConn", "onRecvActivePairPcCmdNotificationResponse response == null");
        } else {
            AppLogger.logExtra = String.valueOf(connConfig.extraN);
            // The peer's random goes into static state so that other security code can read it
            // after this call returns.
            HandoffSecurity.challengePcRandom = connConfig.extraM;
            this.activeResponse = connConfig;
            // The status has to be posted first, because the hasCapability checks below read the
            // SGI value stored by this call.
            confirmHandler.postStatus(0, connConfig.sequence, connConfig.version);
            if (PadCommonUtils.isTypeTwoOrEight(connConfig.version)) {
                HandoffPairConnManager instance = HandoffPairConnManager.InstanceHolder.INSTANCE;
                String address = pairAddr;
                // The manager's pairing fields are reset and the new config is attached to its
                // pair device, so the session created below reads current data.
                instance.isRemoteConnecting = false;
                instance.pairResponse = connConfig;
                PairDevice pairDevice = instance.pairDevice;
                if (pairDevice != null) {
                    pairDevice.connectConfig = connConfig;
                }
                // Without a pair device the type is -1, which in the nearby path reaches the
                // "invalid connect type" case and leaves no session.
                int connectType = pairDevice == null ? -1 : pairDevice.pairType;
                TextHelper.logDebugStringInt("pairType:", connectType, "HandoffPairConnManager");
                // The masks are single bits of the peer's SGI value posted above: 4294967296 is
                // 1L<<32, 137438953472 is 1L<<37, 274877906944 is 1L<<38 and 68719476736 is 1L<<36.
                int nearbySupport = confirmHandler.hasCapability(0, 4294967296L, connConfig.version) ? 1 : 0;
                instance.isPairing = nearbySupport != 0;
                instance.isCanceled = confirmHandler.hasCapability(0, 137438953472L, connConfig.version);
                HandoffSecurity.enabled = confirmHandler.hasCapability(0, 274877906944L, connConfig.version);
                SinkLogHelper.logStringAndFlag("isSupportSecurityBusinessChannel", HandoffSecurity.enabled, "HandoffPairConnManager");
                ConnectionConfigMessage content = connConfig;
                // Hotspot coexistence depends on both peer fields extraK and extraL and on
                // capability bit 36; the result drives the handoff-started flag, the report's
                // authMode and whether Wi-Fi is switched on.
                int coexistSupport = Ipv4Util.isSupportCoexistHotspotBoth(content.extraK, content.extraL, confirmHandler.hasCapability(0, 68719476736L, content.version)) ? 1 : 0;

                instance.isHandoffStarted = coexistSupport != 0;
                HandoffBdReport.getConnectionEntry().authMode = coexistSupport;
                if (HandoffRadioUtil.needsWifiEnable(coexistSupport != 0)) {
                    HandoffRadioUtil.enableWifi(OneHopApplication.themeContext);
                }
                HandoffBdReport.getConnectionEntry().connectModeCode = nearbySupport;
                HandoffBdReport.getConnectionEntry().failTextA = connConfig.extraA;
                HandoffBdReport.getConnectionEntry().failTextB = connConfig.label;
                HandoffBdReport.getConnectionEntry().peerInfo = connConfig.extraI;
                ConnectionInfo.updateConnection(HandoffBdReport.getConnectionEntry());
                ConnectionText connectText = ConnectionText.ConnectionTextHolder.INSTANCE;
                connectText.address = connConfig.extraA;
                connectText.name = connConfig.label;
                SinkLogHelper.logStringAndFlag("isSupportNearby:", nearbySupport != 0, "HandoffPairConnManager");
                PhonePadSourceConnect pairSession = instance.pairSessionHelper;
                // Any previous session is reset and dropped before a new one is built, so the
                // manager never holds two at once.
                if (pairSession != null) {
                    pairSession.reset();
                    instance.pairSessionHelper = null;
                }
                PairDevice pairDev2 = instance.pairDevice;
                // With the nearby bit set, connect types 1 and 3 use nearby mode 0, type 4 uses
                // mode 2, and types 6 and 7 use mode 1; any other type gets no session. For
                // example, type 4 with the bit set yields NearbyFindSourceConnection mode 2.
                // Without the bit, every type gets a SourceConnectionSession.
                if (nearbySupport != 0) {
                    if (connectType != 1 && connectType != 3) {
                        if (connectType != 4) {
                            if (connectType != 6 && connectType != 7) {
                                Log.w("HandoffPairConnManager", "invalid connect type");
                                pairSession = null;
                            } else {
                                pairSession = new NearbyFindSourceConnection(OneHopApplication.themeContext, address, pairDev2, 1);
                            }
                        } else {
                            pairSession = new NearbyFindSourceConnection(OneHopApplication.themeContext, address, pairDev2, 2);
                        }
                    } else {
                        pairSession = new NearbyFindSourceConnection(OneHopApplication.themeContext, address, pairDev2, 0);
                    }
                } else {
                    pairSession = new SourceConnectionSession(OneHopApplication.themeContext, address, pairDev2);
                }
                PhonePadSourceConnect session = null;
                session = Optional.ofNullable(pairSession).orElse(session);
                instance.pairSessionHelper = session;
                if (session != null) {
                    // The session is bound to the manager's pending channel before it receives the
                    // request built from this config.
                    session.startConnector(instance.pendingChannel);
                    instance.pairSessionHelper.handleSourceRequest(connConfig);
                } else {
                    Log.e("HandoffPairConnManager", "mPhonePadConnectBase is null");
                }
                if (instance.pairDevice != null) {
                    ConnectPcManager.getInstance().receiveOtherDeviceConnect(instance.pairDevice.brMac);
                }
                // Returning here means this path never posts message 60 to HandoffConnMgr.
                return;
            } else {
                // This path clears isPairing so that no stale nearby state from an earlier
                // exchange carries over.
                HandoffPairConnManager.InstanceHolder.INSTANCE.isPairing = false;
                StringBuilder sb2 = new StringBuilder();
                sb2.append("response.accountType : ");
                TextHelper.logDebugBuilderInt(sb2, connConfig.fallbackMode, "HandoffSecConn");
                // Modes 1, 2, 4 and -1 are copied into the GarneTor state, mode 3 keeps the current
                // state but sets errorCode 7007, and any other mode changes nothing.
                if (connConfig.fallbackMode == 1 || connConfig.fallbackMode == 2 || connConfig.fallbackMode == 4 || connConfig.fallbackMode == -1) {
                    GarneTorManager.getInstance().state = connConfig.fallbackMode;
                }
                if (connConfig.fallbackMode == 3) {
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append("accountType : ");
                    sb3.append(GarneTorManager.getInstance().state);
                    LogUtils.logInfo("HandoffSecConn", sb3.toString());
                    GarneTorManager.getInstance().errorCode = 7007;
                }
            }
        }

        // Reached for peer versions outside the type-two-or-eight check, or when the handler is
        // null.
        HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
        if (connMgr != null) {
            if (this.pairDev != null) {
                this.pairDev.connectConfig = connConfig;
            }
            // pairDev carries the config just received, so the receiver of message 60 can read it.
            connMgr.sendConnMessage(60, 0, 0, this.pairDev);
            return;
        }
        AppLogger.warn("HandoffSecConn", "onRecvActivePairPcCmdNotificationResponse connMgr == null");
    }

    @Override
    public final void onDataReceived(TlvItem message) {
        int msgId;
        HiTrace.setId(HandoffBdReport.getConnectionEntry().pairTraceId);
        // Starts true; each failing check below clears it, and later steps test it to decide
        // whether to continue, reply or report failure.
        boolean authSuccess = true;
        msgId = message.getTag();

        if (msgId == 4097) {
            AppLogger.debug("HandoffSecConn", "USB_CONNECT_PRE_CMD_NOTIFICATION ");
            if (message instanceof LongStringIntMessage) {
                LongStringIntMessage notify = (LongStringIntMessage) message;
                String messageLog = "handleUsbConnectNotify: mPairDev:";
                HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
                if (connMgr != null) {
                    // The peer MAC arrives packed in the notification's long value and is unpacked
                    // into a byte array, then a string.
                    this.pairAddr = CommUtils.macBytesToString(CommUtils.longToMacBytes(notify.timestamp));
                    PairDevice connPairDevice = connMgr.mPairDev;
                    if (connPairDevice != null) {
                        connPairDevice.brMac = CommUtils.macBytesToString(CommUtils.longToMacBytes(notify.timestamp));
                        connMgr.mPairDev.deviceName = notify.name;
                        HandoffSecurity.pcName = notify.name;
                        // startPairProcess runs before mUsbBtAddr is set, so it sees the updated
                        // MAC and name on mPairDev but not the new USB address.
                        connMgr.startPairProcess(connMgr.mPairDev);
                        connMgr.mUsbBtAddr = connMgr.mPairDev.brMac;
                        StringBuilder sb = new StringBuilder();
                        sb.append(messageLog);
                        sb.append(CommUtils.maskBtAddress(connMgr.mPairDev.brMac));
                        LogUtils.logInfo("HandoffConnMgr", sb.toString());
                    } else {
                        Log.e("HandoffConnMgr", "handleUsbConnectNotify: pairDev == null");
                    }
                } else {
                    AppLogger.warn("HandoffSecConn", "onRecvUsbConnectNotify connMgr == null");
                }
            }
        } else if (msgId == 642) {
            if (message instanceof ProgressInfo) {
                ProgressInfo response = (ProgressInfo) message;
                Objects.toString(this.channel);
                LogUtils.checkModuleLoggable("HandoffSecConn");
                String responseMessage = response.message;
                if (response.code == 0 && responseMessage != null) {
                    // The first 32 hex characters are passed to aesCbcDecrypt as its third
                    // argument, and the rest are the ciphertext. For example, a 96-character
                    // message gives a 32-character prefix and 64 hex characters, which is 32
                    // ciphertext bytes.
                    if (!"".contentEquals(responseMessage) && response.message.length() >= 32) {
                        byte[] responseArray;
                        try {
                            String peerRandomStr = response.message.substring(0, 32);
                            String keyStoreHex = response.message.substring(32);
                            byte[] cipherBytes = HandoffSecurity.hexToBytes(keyStoreHex, keyStoreHex.length());
                            String sessionKeyHex = HandoffSecurity.peerRandom;
                            // The key is the hex session key left by the Badge branch; if no Badge
                            // was handled first, this step fails.
                            if (sessionKeyHex == null) {
                                responseArray = null;
                                authSuccess = false;
                                AppLogger.error("HandoffSecConn", "TbpekeGenerateSessionKeyNotification session key missing error");
                            } else {
                                responseArray = HandoffSecurity.aesCbcDecrypt(cipherBytes, HandoffSecurity.hexToBytes(sessionKeyHex, sessionKeyHex.length()), HandoffSecurity.hexToBytes(peerRandomStr, peerRandomStr.length()));
                            }
                        } catch (CryptoException e) {
                            responseArray = null;
                            authSuccess = false;
                            AppLogger.error("HandoffSecConn", "TbpekeGenerateSessionKeyNotification AES_CBC_Decrypt Exception  error");
                        }
                        if (authSuccess) {
                            if (responseArray != null) {
                                // Only a non-null decryption result is saved as the PC key.
                                HandoffKeyStore.savePcKey(this.context, responseArray);
                            } else {
                                authSuccess = false;
                                AppLogger.error("HandoffSecConn", "TbpekeGenerateSessionKeyNotification RESPONSE_AES_DECRYPT_ERROR  error");
                            }
                        }
                    } else {
                        authSuccess = false;
                        AppLogger.error("HandoffSecConn", "TbpekeGenerateSessionKeyNotification RESPONSE DATA_LENGTH_ERROR  error");
                    }
                } else {
                    authSuccess = false;
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append("TbpekeGenerateSessionKeyNotification RESPONSE responseCode error,responseCode:");
                    sb3.append(response.code);
                    AppLogger.error("HandoffSecConn", sb3.toString());
                }
                // The session key is cleared whatever the outcome, so each Badge exchange allows
                // at most one decryption attempt.
                HandoffSecurity.peerRandom = null;
                Objects.toString(this.channel);
                LogUtils.checkModuleLoggable("HandoffSecConn");
                int errorTag;
                if (authSuccess) {
                    LogUtils.checkModuleLoggable("HandoffSecConn");
                    errorTag = 0;
                } else {
                    LogUtils.checkModuleLoggable("HandoffSecConn");
                    errorTag = -1;
                }
                ConnectionConfigMessage activeConfig = this.activeResponse;
                if (activeConfig != null) {
                    // Reports 0 on success and -1 on failure; both this call and the failure path
                    // of the Badge branch need activeResponse to be set.
                    sendPairResult(activeConfig.deviceName, this.pairAddr, true, true, errorTag);
                }
            } else {
                AppLogger.warn("HandoffSecConn", "message is not instanceof TbpekeAuthenticationSessionKeyNotificationResponse");
            }
            AppLogger.info("HandoffSecConn", "Tbpeke end time :" + System.currentTimeMillis());
        } else if (msgId != 386) {
            if (msgId != 4226) {
                AppLogger.warn("HandoffSecConn", "receive invalid parceable id. id=" + msgId);
            } else {
                // Both timestamps are stamped when the config arrives.
                ConnectionDfxEntry connDfxEntry = HandoffBdReport.getConnectionEntry();
                if (connDfxEntry != null) {
                    connDfxEntry.startTime = System.currentTimeMillis();
                    connDfxEntry.versionEndTime = System.currentTimeMillis();
                }
                HandoffBdReport.getConnectionEntry().versionEndTime = System.currentTimeMillis();
                if (message instanceof ConnectionConfigMessage) {
                    // The sink-confirm event is recorded before the config is handled.
                    NcDfxReporter.handleNcDfxSinkConfirmEvent(NcDfxReporter.getScenario());
                    handleActivePairResponse((ConnectionConfigMessage) message);
                } else {
                    AppLogger.warn("HandoffSecConn", "message is not instanceof ActivePairCmdNotificationResponse");
                }
                AppLogger.info("HandoffSecConn", "Start tbpeke time :" + System.currentTimeMillis());
            }
        } else if (message instanceof Badge) {
            Badge response = (Badge) message;
            Objects.toString(this.channel);
            LogUtils.checkModuleLoggable("HandoffSecConn");
            StringPair returnParam = new StringPair();
            String str = "HandoffSecConn";
            String text = response.text;
            // Requires a level of 0 and a non-empty hex string.
            if (response.level == 0 && text != null && !"".contentEquals(text) && response.text.length() != 0) {
                String aliceHex = response.text;
                // The hex string is decoded and its byte length passed as half its character
                // count, so 130 hex characters give 65 bytes.
                byte[] byteKey = SecurityTbpeke.tbpekeThreeOutput(HandoffSecurity.hexToBytes(aliceHex, aliceHex.length()), response.text.length() / 2);
                if (byteKey == null) {
                    authSuccess = false;
                    AppLogger.error(str, "TbpekeAuthenticationSessionKeyNotification TbpekeThreeOutput error");
                } else {
                    returnParam.key = HandoffSecurity.toHex(byteKey, byteKey.length);
                    byte[] sessionKey = SecurityTbpeke.tbpekeSessionKey();
                    // The derived session key has to be exactly 32 bytes; it is stored as 64 hex
                    // characters for the later tag-642 decryption.
                    if (sessionKey == null || sessionKey.length != 32) {
                        authSuccess = false;
                        AppLogger.error(str, "TbpekeAuthenticationSessionKeyNotification TBPEKE_GENERATE_SESSIONKEY_ERROR error");
                    } else {
                        HandoffSecurity.peerRandom = HandoffSecurity.toHex(sessionKey, sessionKey.length);
                        try {
                            // Any key store setup exception stops the remaining steps and marks
                            // the exchange as failed.
                            HandoffKeyStore.ensureAesKey(this.context);
                        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | NoSuchProviderException | InvalidAlgorithmParameterException e2) {
                            authSuccess = false;
                            AppLogger.error("HandoffSecConn", "TbpekeAuthenticationSessionKeyNotification createRSAKeyStoreOneTime Exception error");
                        }
                        if (authSuccess) {
                            if (!HandoffKeyStore.ensureRsaKeyPair()) {
                                authSuccess = false;
                                AppLogger.error("HandoffSecConn", "TbpekeAuthenticationSessionKeyNotification GeneratePhoneRSAKeyPairAndSave error");
                            } else {
                                // The session key is encrypted through HandoffKeyStore, and the
                                // result goes into the reply's value field, next to the TBPEKE
                                // output in its key field.
                                String encrypted = HandoffKeyStore.encryptSessionKey(sessionKey);
                                if (encrypted != null) {
                                    returnParam.value = encrypted;
                                } else {
                                    authSuccess = false;
                                    AppLogger.error("HandoffSecConn", "GetPhoneRSAPublicKeyAndEncryptWithtbpekeSessionKey error");
                                }
                            }
                        }
                    }
                }
            } else {
                authSuccess = false;
                AppLogger.error(str, "TbpekeGenerateSessionKeyNotification responseCode error:" + response.level);
            }
            ModelChannel currentChannel = this.channel;
            // The reply goes out only when every step succeeded, so the peer never receives a
            // partly filled StringPair.
            if (currentChannel != null && authSuccess) {
                currentChannel.send(returnParam);
            }
            if (!authSuccess) {
                ConnectionConfigMessage activeConfig = this.activeResponse;
                if (activeConfig != null) {
                    // A failure here reports -1 with isUpdated false, unlike the tag-642 path,
                    // which passes true.
                    sendPairResult(activeConfig.deviceName, this.pairAddr, true, false, -1);
                }
            }
            if (!authSuccess) {
                Log.e("HandoffSecConn", "AUTHENTICATION FAIL");
            }
        } else {
            AppLogger.warn("HandoffSecConn", "message is not instanceof TbpekeGenerateSessionKeyNotificationResponse");
        }
        HiTrace.clearId();
    }

    /**
     * Mixes an 8-byte PC random with the 8-byte value held in HandoffSecurity.pcName and replaces
     * pcName with a 16-byte result. Both inputs must be 16 hex characters. Because the result is
     * 32 hex characters, a second call without resetting pcName fails the length check.
     */
    public static boolean generateNewRandom(String pcRandomStr) {
        String str = "HandoffSecConn";
        if (pcRandomStr == null || pcRandomStr.length() != 16) {
            AppLogger.error(str, "generateNewRandom pcRandomStr error");
            return false;
        }
        byte[] phoneRandom = HandoffSecurity.hexToBytes(pcRandomStr, 16);
        String phonePcSnHashStr = HandoffSecurity.pcName;
        if (phonePcSnHashStr == null || phonePcSnHashStr.length() != 16) {
            AppLogger.error(str, "generateNewRandom nfcPcSnHashStr error");
            return false;
        }
        byte[] phonePcSnHash = HandoffSecurity.hexToBytes(phonePcSnHashStr, 16);
        // First 8 bytes from the stored hash, last 8 from the PC random; the upper half of the digest is kept.
        byte[] sharedsucRandomBuffer = new byte[16];
        System.arraycopy(phonePcSnHash, 0, sharedsucRandomBuffer, 0, 8);
        System.arraycopy(phoneRandom, 0, sharedsucRandomBuffer, 8, 8);
        // SHA-256 gives 32 bytes, and bytes 16 to 31 become the new value.
        byte[] serializedMac = HandoffSecurity.sha256(sharedsucRandomBuffer);
        if (serializedMac == null) {
            return false;
        }
        byte[] finalRandom = new byte[16];
        System.arraycopy(serializedMac, 16, finalRandom, 0, 16);
        String finalRandomHex = HandoffSecurity.toHex(finalRandom, 16);
        // Sixteen bytes encode to 32 hex characters, so this check only fails if toHex returns
        // some other length.
        if (finalRandomHex.length() != 32) {
            AppLogger.error(str, "generateNewRandom finalRandomStr fail: ");
            return false;
        }
        HandoffSecurity.pcName = finalRandomHex;
        return true;
    }

    /**
     * Persists the last paired device details only when result is 0, and always posts message 62
     * to HandoffConnMgr with a ClipTransferInfo built from macAddr, btMacAddr and isUpdated.
     * Callers in this class pass activeResponse.deviceName as macAddr, and activeResponse has to
     * be non-null because the log and the save both read it.
     */
    public final void sendPairResult(String macAddr, String btMacAddr, boolean isSuccess, boolean isUpdated, int result) {
        StringBuilder sb = new StringBuilder();
        sb.append("sendPairResult: ");
        sb.append(result);
        sb.append(" update setLastPairedDevice info: ");
        sb.append(this.activeResponse.deviceName);
        sb.append(" addr ");
        sb.append(CommUtils.maskBtAddress(this.pairAddr));
        AppLogger.debug("HandoffSecConn", sb.toString());
        if (result == 0) {
            if (this.pairDev != null) {
                HandoffManager.getInstance().setLastPairedDevicesModelId(this.context, this.pairDev.modelId);
                HandoffManager.getInstance().setLastPairedDevicesSubModelId(this.context, this.pairDev.subModelId);
                HandoffManager.getInstance().setLastPairedClientVersion(this.context, this.pairDev.clientVersion);
                // The remote type and name are saved only once a config has been attached to
                // pairDev, which happens in handleActivePairResponse.
                if (this.pairDev.connectConfig != null) {
                    HandoffManager.getInstance().setRemotePairedDevicesType(this.context, this.pairDev.connectConfig.version);
                    HandoffManager.getInstance().setRemotePairedDevicesName(this.context, this.pairDev.connectConfig.deviceName);
                }
            } else {
                AppLogger.warn("HandoffSecConn", "sendPairResult: null pairDev");
            }
            HandoffManager.getInstance().setLastPairedPcType(this.context, this.pairMode);
            HandoffManager.getInstance().setLastPairedDevicesName(this.context, this.activeResponse.deviceName);
            HandoffManager.getInstance().setLastPairedDeviceMacAddress(this.context, this.pairAddr);
        }
        HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
        if (connMgr != null) {
            connMgr.sendConnMessage(62, result, 0, new ClipTransferInfo(macAddr, btMacAddr, isUpdated));
        }
    }

    /**
     * Must run before any reply can arrive, because registering as receiver is what routes channel
     * data into onDataReceived.
     */
    public final void start() {
        if (this.channel == null) {
            AppLogger.warn("HandoffSecConn", "start error of mModelChannel null");
            return;
        }
        AppLogger.info("HandoffSecConn", "start");
        this.channel.setReceiver(this);
    }

    /**
     * Builds a DeviceInfoMessage from local device, radio, account and version data, records a
     * fresh challenge, and sends the message if the channel exists and the app version code is not
     * -1.
     */
    public final void startPair(int scanQrType, int nearbyFlag) {
        StringBuilder sb = new StringBuilder();
        sb.append("startPair. channel is ");
        sb.append(this.channel);
        sb.append(", pairState");
        sb.append(scanQrType);
        LogUtils.logInfo("HandoffSecConn", sb.toString());
        AppLogger.info("HandoffSecConn", "sendActivePairPcCmdNotification");
        DeviceInfoMessage device = new DeviceInfoMessage();
        device.type = 0;
        device.deviceModel = EmuiUtils.getDeviceName(this.context);
        device.deviceVersion = "";
        device.deviceAddress = "";
        device.deviceName = "";
        device.timestamp = CommUtils.strMacToLong(CommUtils.getLocalBtMac(this.context));
        device.state = EmuiUtils.isCompanionAppAvailable(this.context) ? 1 : 0;
        device.subState = WifiP2pHandoffManager.ensureGcMethodsLoaded() ? 1 : 0;
        device.mode = EmuiUtils.getAppVersionCode(this.context);
        device.port = EmuiUtils.is5GHzSupported(this.context) ? 1 : 0;
        device.channel = this.pairMode;
        device.token = Build.MODEL;
        device.protocol = scanQrType;
        // Capability byte 12 is cleared when Wi-Fi Direct is enabled but the matching cast feature
        // is off: pair type 5 checks wired cast, every other type checks wireless cast.
        byte[] localFeatures = ChipCapabilities.getCapabilities(this.context);
        if (ChipCapabilities.isWifiDirectEnabled(this.context)) {
            if (HandoffConnMgr.getInstance().mPairType == 5) {
                if (!CastFeatures.isWiredWindowsCastEnabled()) {
                    localFeatures[12] = 0;
                }
            } else if (!CastFeatures.isWirelessWindowsCastEnabled()) {
                localFeatures[12] = 0;
            }
        }
        device.payload = localFeatures;
        device.extraA = ContinuityManager.getInstance().businessType.getType();
        if (CastFeatures.isPcShareScreenSupported()) {
            device.retryCount = 127;
        }
        // The local SGI value comes from the shared handler, the same store that hasCapability
        // later reads.
        device.duration = this.handler.getSgiValue(0);
        device.label = EmuiUtils.getBrand();
        device.extraB = SystemPropertiesEx.getInt("ro.logsystem.usertype", 0);
        device.extraC = Build.DISPLAY;
        device.extraD = CommUtils.getUdid();
        device.extraE = GarneTorManager.getInstance().state;
        // The account is sent as the SHA-256 hash of the current user id, or as an empty array
        // when there is no trust circle manager.
        TrustCircleManager2 trustCircleManager = TrustCirclePcAdapter.getInstance().trustCircleManager;
        byte[] accountHash;
        if (trustCircleManager == null) {
            Log.e("Handoff-TrustCirclePcAdapter", "getCurUserId mTrustCircleManager is null");
            accountHash = new byte[0];
        } else {
            accountHash = CommUtils.getSha256(trustCircleManager.getCurUserId());
        }
        device.extraBytes = accountHash;
        // Only state 1 is sent as is; any other state is sent as 0, which overrides the earlier
        // assignment. For example, state 2 goes out as 0.
        if (GarneTorManager.getInstance().state != 1) {
            device.extraE = 0;
        } else {
            device.extraE = GarneTorManager.getInstance().state;
        }
        device.extraH = HandoffDeviceAuthManager.Holder.INSTANCE.getLocalDeviceId().orElse(null);
        device.extraI = nearbyFlag;
        device.extraJ = 1;
        device.extraM = EmuiUtils.getAppVersionName(this.context);
        device.extraN = Ipv4Util.getLocalIpAddress(OneHopApplication.themeContext);
        device.extraO = Ipv4Util.getArpDeviceIps();
        // Sixteen random bytes become 32 hex characters, sent to the peer and kept in
        // HandoffSecurity.expectedChallenge.
        byte[] challengeData = HandoffSecurity.generateRandomBytes(16);
        String challengeHex = HandoffSecurity.toHex(challengeData, challengeData.length);
        device.extraP = challengeHex;
        HandoffSecurity.expectedChallenge = challengeHex;
        Objects.toString(this.channel);
        LogUtils.checkModuleLoggable("HandoffSecConn");
        HiTraceId traceId = HandoffBdReport.getConnectionEntry().pairTraceId;
        if (traceId != null) {
            // The trace chain id is sent in hex so the peer can join the same trace.
            device.extraF = Long.toHexString(traceId.getChainId());
            LogUtils.logInfo("HandoffSecConn", "send traceId to PC");
        }
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("isSupportReverseCall is ");
        logBuilder.append(device.state);
        logBuilder.append(", isSupportGcConnect is ");
        logBuilder.append(device.subState);
        logBuilder.append(", ApkVersion is ");
        logBuilder.append(device.mode);
        logBuilder.append(", QRScanType is ");
        logBuilder.append(device.channel);
        logBuilder.append(", ModelName is ");
        logBuilder.append(device.token);
        logBuilder.append(" PairState ");
        logBuilder.append(device.protocol);
        logBuilder.append(" sgiValue: ");
        logBuilder.append(device.duration);
        logBuilder.append("  deviceBrand:");
        logBuilder.append(device.label);
        logBuilder.append(", businessContinue is ");
        logBuilder.append(device.extraA);
        logBuilder.append(",BtMacAddr:");
        byte[] addrBytes = CommUtils.longToMacBytes(device.timestamp);
        // The logged address shows only bytes 0, 1 and 5 and masks the rest.
        String macStr = String.format(Locale.ENGLISH, "%02X:%02X:**:**:**:%02X", new Object[]{Byte.valueOf(addrBytes[0]), Byte.valueOf(addrBytes[1]), Byte.valueOf(addrBytes[5])});
        logBuilder.append(macStr);
        logBuilder.append(device.extraB);
        logBuilder.append("  emuiVersion");
        logBuilder.append(device.extraC);
        logBuilder.append(", deviceUdid:");
        logBuilder.append("********");
        logBuilder.append(", accountType:");
        logBuilder.append(device.extraE);
        logBuilder.append(", userId : ");
        logBuilder.append(device.extraBytes.length);
        AppLogger.debug("HandoffSecConn", logBuilder.toString());
        ModelChannel currentChannel = this.channel;
        // pairEndTime is stamped only when the message is actually sent.
        if (!(currentChannel == null || device.mode == -1)) {
            currentChannel.send(device);
            ConnectionDfxEntry connDfxEntry = HandoffBdReport.getConnectionEntry();
            if (connDfxEntry != null) {
                connDfxEntry.pairEndTime = System.currentTimeMillis();
            }
        }
        Objects.toString(this.channel);
        LogUtils.checkModuleLoggable("HandoffSecConn");
    }

    /**
     * Detaches and drops the channel under this object's lock, so a repeated call does nothing;
     * after stop, the send paths find a null channel and skip sending.
     */
    public final void stop() {
        AppLogger.info("HandoffSecConn", "stop " + this);
        synchronized (this) {
            if (this.channel != null) {
                this.channel.detach();
                this.channel = null;
            }
        }
    }
}
