/*
 * Handles tagged messages that arrive on a model channel during the sink's STS session-key
 * exchange. Tag 1154 carries a verify result: zero posts message 4 to the connection handler, and
 * nonzero is only logged. Tag 898 carries the peer's public key, an IV and an encrypted signature.
 * From these, a session key is derived with keyPair, the peer's signature is decrypted and
 * checked, and a signed, encrypted reply is sent on the unpaused channel. Key material passes
 * through static fields of HandoffSecurity, which this class sets and clears, so other users of
 * that class see whatever session key it leaves behind.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import app.handoff.channel.ModelChannel;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import protocol.FourFieldMessage;
import protocol.SingleIntMessage;
import protocol.TwoStringMessage;
import handoff.auth.ParcelReceiver;
import app.handoff2.TextHelper;
import app.tlv.TlvItem;
import util.CryptoException;
import util.HandoffKeyStore;
import util.HandoffSecurity;
import util.LogUtils;

import java.security.KeyPair;

/**
 * Extends ParcelReceiver, which supplies the context and channel used here. onDataReceived is the
 * entry point.
 */
public final class SecAccepterClient extends ParcelReceiver {
    /**
     * Local key pair for the shared-secret step. It is read only while handling tag 898, so it
     * must be assigned before such a message arrives.
     */
    public KeyPair keyPair = null;

    public SecAccepterClient(Context context, ModelChannel channel) {
        super(context, channel);
    }

    /**
     * Dispatches on the item's tag. Each case finishes its work before returning, and unknown tags
     * are only logged.
     */
    @Override
    public final void onDataReceived(TlvItem msg) {
        int type = msg.getTag();
        LogUtils.logInfo("handoff SecAccepterClient", "SecConnectServer get data. msg: " + msg
                + " id: " + type);
        switch (type) {
            case 1154:
                LogUtils.logInfo("handoff SecAccepterClient", "Recv phone STS verify response");
                // An item with tag 1154 that is not a SingleIntMessage is ignored without a log.
                if (msg instanceof SingleIntMessage) {
                    SingleIntMessage stsResponse = (SingleIntMessage) msg;
                    LogUtils.logInfo("handoff SecAccepterClient", TextHelper
                            .startBuilder("send Verify STS session key response. channel is ")
                            .append(this.channel)
                            .toString());
                    // Only result 0 moves the flow on, by sending empty message 4 when a
                    // connection handler exists. A nonzero result leaves state unchanged.
                    if (stsResponse.result != 0) {
                        Log.e("handoff SecAccepterClient", TextHelper
                                .startBuilder("Verify STS session key error: ")
                                .append(stsResponse.result)
                                .toString());
                    } else if (HandoffSinkConnManager.getConnHandler() != null) {
                        HandoffSinkConnManager.getConnHandler().sendEmptyMessage(4);
                    }
                    LogUtils.logInfo("handoff SecAccepterClient", TextHelper
                            .startBuilder("send Verify STS session key response end. channel is ")
                            .append(this.channel)
                            .toString());
                    return;
                }
                return;
            case 898:
                LogUtils.logInfo("handoff SecAccepterClient", "Recv phone pair notification.");
                // The cast expects every tag-898 item to be a FourFieldMessage. kind, host, port
                // and token are all read from it.
                FourFieldMessage connectRequest = (FourFieldMessage) msg;
                // A nonzero kind stops the exchange and reports "stsVerifyFail" to the pad, but
                // only when a connection handler is present.
                if (connectRequest.kind != 0) {
                    String str = TextHelper
                            .startBuilder("onRecvStsGenerateSessionKeyNotificationResponse error: ")
                            .append(connectRequest.kind)
                            .toString();
                    Log.e("handoff SecAccepterClient", str);
                    if (HandoffSinkConnManager.getConnHandler() != null) {
                        HandoffSinkConnManager.getInstance().sendConnectFailToPad("stsVerifyFail");
                    }
                } else {
                    LogUtils.logInfo("handoff SecAccepterClient", TextHelper
                            .startBuilder("get generate STS session key response. channel is ")
                            .append(this.channel)
                            .toString());
                    TwoStringMessage response = new TwoStringMessage();
                    LogUtils.logInfo("handoff SecAccepterClient",
                            "onRecvStsGenerateSessionKeyNotificationResponse decryptPhoneSign");
                    // Two flags gate the stages. sessionKeyFlag is set once the key is stored.
                    // verifySignFlag is set once the peer's signature checks out and is cleared
                    // again if the reply cannot be built. Each stage runs only if the one before
                    // succeeded.
                    boolean sessionKeyFlag = false;
                    // The peer key from host is stored as localPublicKeyHex and forms the first
                    // half of the data the signature is checked against.
                    String phonePublicKeyHex = HandoffSecurity.localPublicKeyHex = connectRequest.host;
                    boolean verifySignFlag = false;
                    // The IV in port must be exactly 32 hex characters, the size of the 16-byte IV
                    // generated for the reply. Any other length skips key generation, and the
                    // exchange fails.
                    if (connectRequest.port.length() != 32) {
                        String str = TextHelper
                                .startBuilder("decryptPhoneSign phone AesIv error. AESIV: ")
                                .append(connectRequest.port.length())
                                .toString();
                        Log.e("handoff SecAccepterClient", str);
                    } else {
                        long beginGenerateKey = SystemClock.elapsedRealtime();
                        byte[] sharedKey;
                        boolean generateFailed = false;
                        try {
                            // Exceptions are caught so that a failed key agreement is logged once
                            // and then flows into the same null-key handling as a null result.
                            sharedKey = HandoffSecurity.computeSharedSecret(phonePublicKeyHex, this.keyPair);
                        } catch (CryptoException e) {
                            String str = TextHelper
                                    .startBuilder("decryptPhoneSign generate Key error: ")
                                    .append(e.getMessage())
                                    .toString();
                            Log.e("handoff SecAccepterClient", str);
                            sharedKey = null;
                            generateFailed = true;
                        }
                        // generateFailed keeps the second log line from repeating an error the
                        // catch block already logged.
                        if (sharedKey == null) {
                            // an exception has already been logged above
                            if (!generateFailed) {
                                Log.e("handoff SecAccepterClient",
                                        "decryptPhoneSign generate Key error");
                            }
                        } else {
                            long endGenerateKey = SystemClock.elapsedRealtime();
                            LogUtils.logInfo("handoff SecAccepterClient", TextHelper
                                    .startBuilder("generateDHComputerKey Need Time: ")
                                    .append(endGenerateKey - beginGenerateKey)
                                    .toString());
                            // The session key is the SHA-256 of the shared secret, stored as hex.
                            // Each later use converts it back to bytes.
                            byte[] sessionKeyBytes = HandoffSecurity.sha256(sharedKey);
                            if (sessionKeyBytes != null) {
                                HandoffSecurity.setSessionKey(
                                        HandoffSecurity.toHex(sessionKeyBytes,
                                                sessionKeyBytes.length));
                                // A null channel is only logged here. sessionKeyFlag is still set,
                                // and the null case is checked again before sending.
                                ModelChannel temp = this.channel;
                                if (temp == null) {
                                    Log.e("handoff SecAccepterClient",
                                            "setSessionKey:setIsNeedEncrypt: mModelChannel is null!");
                                }
                                sessionKeyFlag = true;
                            } else {
                                Log.e("handoff SecAccepterClient", "RESPONSE_SHA256_ERROR error!");
                            }
                        }
                        if (sessionKeyFlag) {
                            byte[] sign;
                            boolean decryptFailed = false;
                            try {
                                // All three inputs are hex strings decoded over their full length.
                                // The session key is read back from HandoffSecurity rather than
                                // kept locally.
                                byte[] enSignByte = HandoffSecurity.hexToBytes(connectRequest.token,
                                        connectRequest.token.length());
                                String sessionKeyHex = HandoffSecurity.sessionKey;
                                byte[] sessionKey = HandoffSecurity.hexToBytes(sessionKeyHex,
                                        sessionKeyHex.length());
                                byte[] iv = HandoffSecurity.hexToBytes(connectRequest.port,
                                        connectRequest.port.length());
                                sign = HandoffSecurity.aesCbcDecrypt(enSignByte, sessionKey, iv);
                            } catch (CryptoException e) {
                                Log.e("handoff SecAccepterClient",
                                        TextHelper.startBuilder("decryptPhoneSign AES_CBC_Decrypt error: ")
                                                .append(e.getMessage())
                                                .toString());
                                sign = null;
                                decryptFailed = true;
                            }
                            if (sign == null) {
                                // an exception has already been logged above
                                if (!decryptFailed) {
                                    Log.e("handoff SecAccepterClient",
                                            "decryptPhoneSign AES_CBC_Decrypt sign null ");
                                }
                            } else {
                                // The checked data is localPublicKeyHex followed by
                                // pcPublicKeyHex, decoded from hex. The reply below signs the same
                                // two keys in the opposite order.
                                String str = HandoffSecurity.localPublicKeyHex
                                        + HandoffSecurity.pcPublicKeyHex;
                                byte[] data = HandoffSecurity.hexToBytes(str, str.length());
                                // verifyPcSignature is called with false as its last argument. A
                                // false result leaves verifySignFlag false and blocks the reply.
                                verifySignFlag = HandoffKeyStore.verifyPcSignature(this.context,
                                        data, sign, false);
                                if (!verifySignFlag) {
                                    Log.e("handoff SecAccepterClient",
                                            "decryptPhoneSign verify error");
                                }
                            }
                        }
                    }
                    if (verifySignFlag) {
                        LogUtils.logInfo("handoff SecAccepterClient",
                                "onRecvStsGenerateSessionKeyNotificationResponse encryptPadSign");
                        String str = HandoffSecurity.pcPublicKeyHex
                                + HandoffSecurity.localPublicKeyHex;
                        byte[] data = HandoffSecurity.hexToBytes(str, str.length());
                        boolean getSignFlag = false;
                        // The local signature covers pcPublicKeyHex then localPublicKeyHex. A null
                        // signature is only logged and leaves getSignFlag false.
                        byte[] sign = HandoffKeyStore.signWithPhoneKey(data);
                        if (sign == null) {
                            LogUtils.logInfo("handoff SecAccepterClient",
                                    "getSinkRsaPrivateKeyAndSignData error");
                        } else {
                            // A fresh 16-byte IV is drawn for each reply. The response carries it
                            // as hex in key and the encrypted signature as hex in value.
                            byte[] iv = HandoffSecurity.generateRandomBytes(16);
                            try {
                                String sessionKeyHex = HandoffSecurity.sessionKey;
                                byte[] enSign = HandoffSecurity.aesCbcEncrypt(sign,
                                        HandoffSecurity.hexToBytes(sessionKeyHex, sessionKeyHex.length()),
                                        iv);
                                if (enSign != null) {
                                    response.key = HandoffSecurity.toHex(iv, iv.length);
                                    response.value = HandoffSecurity.toHex(enSign, enSign.length);
                                    getSignFlag = true;
                                } else {
                                    Log.e("handoff SecAccepterClient", "AES_CBC_Encrypt enSign null");
                                }
                            } catch (CryptoException e) {
                                Log.e("handoff SecAccepterClient",
                                        TextHelper.startBuilder("AES_CBC_Encrypt error: ")
                                                .append(e.getMessage())
                                                .toString());
                            }
                        }
                        // If signing or encryption failed, verifySignFlag is reset, so the reply
                        // is not sent and the session key is discarded below.
                        if (!getSignFlag) {
                            Log.e("handoff SecAccepterClient",
                                    "onRecvStsGenerateSessionKeyNotificationResponse encryptPadSign error!");
                            verifySignFlag = false;
                        }
                    } else {
                        Log.e("handoff SecAccepterClient",
                                "onRecvStsGenerateSessionKeyNotificationResponse decryptPhoneSign error!");
                    }
                    // The response goes out only when the peer's signature checked out, the local
                    // reply was built and the channel exists.
                    if (verifySignFlag) {
                        ModelChannel temp = this.channel;
                        if (temp != null) {
                            // The channel is unpaused only after the phone's signature is
                            // verified, so nothing goes out under an unproven key.
                            temp.setPaused(false);
                            temp.send(response);
                        }
                    } else if (sessionKeyFlag) {
                        HandoffSecurity.sessionKey = null;
                    }
                    // Both public key hex fields are cleared on every path after a zero kind,
                    // whether or not the exchange succeeded.
                    HandoffSecurity.pcPublicKeyHex = null;
                    HandoffSecurity.localPublicKeyHex = null;
                    LogUtils.logInfo("handoff SecAccepterClient", TextHelper
                            .startBuilder("get generate STS session key response end. channel is ")
                            .append(this.channel)
                            .toString());
                    return;
                }
                return;
            default:
                // Any other tag is logged with its id and otherwise ignored.
                SinkLogHelper.logErrorWithCode("receive invalid parceable id. id=", type,
                        "handoff SecAccepterClient");
                return;
        }
    }
}
