/*
 * Runs the phone side of a three-message pairing exchange with a PC over a ModelChannel,
 * dispatching each received parcel by its tag. A HeaderMessage (1665) starts it: the request is
 * kept in pendingRequest, a NamePair of step-one values is sent and the device's connection config
 * is reported. An Ack (897) is answered with a NamePair2, and the 32-byte session key is left as
 * hex in the static HandoffSecurity.peerRandom. A Tally (899) then supplies the PC key, which is
 * decrypted with peerRandom and saved; that handler clears peerRandom, detaches the channel and
 * reports the result, so pairing succeeds only when the three arrive in this order.
 */
package handoff.auth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import app.handoff.channel.ModelChannel;
import handoff.protocol.ConnectionConfigMessage;
import app.handoff12.HandoffConnMgr;
import app.handoff.dfx.ConnectionDfxEntry;
import app.handoff.dfx.HandoffBdReport;
import app.handoff11.AppLogger;
import app.handoff15.HandoffManager;
import app.handoff.model.ClipTransferInfo;
import app.handoff.model.PairDevice;
import app.handoff2.TextHelper;
import app.tlv.TlvItem;

import protocol.Ack;
import protocol.HeaderMessage;
import protocol.NamePair;
import protocol.NamePair2;
import protocol.Tally;

import com.huawei.pcassistant.contentshare.pictureshare.util.SecurityTbpeke;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.Objects;

import util.CommUtils;
import util.CryptoException;
import util.EmuiUtils;
import util.HandoffKeyStore;
import util.HandoffSecurity;
import util.LogUtils;

public final class BtConnectorServer implements ModelChannel.Receiver {

    public BluetoothAdapter btAdapter;

    public Context context;

    /**
     * Bluetooth address taken from the paired device's brMac; stored as the last-paired address
     * and carried in the pairing result reports, null when no device was given.
     */
    public String pairAddress = null;

    public PairDevice pairedDevice = null;

    public int pairState = -1;

    /**
     * Holds the paired device's version string, which the request handler parses into the
     * connection mode.
     */
    public String pairKey = null;

    /**
     * Set by the 1665 request and read by the 899 handler, which takes the sink name from its
     * path; while it is null, that handler reports no result.
     */
    public HeaderMessage pendingRequest;

    public final Object lock = new Object();

    public ModelChannel channel;

    /**
     * Copies address, version and name out of pd; the name goes, upper-cased, into the static
     * HandoffSecurity.pcName that step one reads later, so it is shared by every instance.
     */
    public BtConnectorServer(Context context, ModelChannel channel, PairDevice pd,
                             int pairState) {
        this.context = context;
        this.channel = channel;
        this.btAdapter = BluetoothAdapter.getDefaultAdapter();
        this.pairedDevice = pd;
        if (this.pairedDevice != null) {
            this.pairAddress = this.pairedDevice.brMac;
            this.pairKey = this.pairedDevice.version;
            String pcName = this.pairedDevice.deviceId;
            if (pcName != null) {
                // Locale.US keeps the upper-casing independent of the device's default locale.
                HandoffSecurity.pcName = pcName.toUpperCase(Locale.US);
            }
        } else {
            AppLogger.error("HandoffBtConn", "BluetoothConnectorServer: null pairDev");
            this.pairAddress = null;
            this.pairKey = null;
            // With no device, the shared static name is reset so a value left by an earlier
            // connector is not carried over.
            HandoffSecurity.pcName = "";
        }
        this.pairState = pairState;
    }

    /**
     * A tag whose parcel is not of the expected class is dropped without a log; only unknown tags
     * are logged.
     */
    @Override
    public final void onDataReceived(TlvItem parcel) {
        int parcelId = parcel.getTag();
        if (parcelId == 897) {

            if (parcel instanceof Ack) {
                this.onRecvTbpekeAuthenticationSessionKeyNotification((Ack) parcel);
            }
        } else if (parcelId == 899) {

            if (parcel instanceof Tally) {
                this.onRecvTbpekeGenerateSessionKeyNotificationResponse((Tally) parcel);
            }
        } else if (parcelId == 1665) {

            if (parcel instanceof HeaderMessage) {
                ConnectionDfxEntry connEntry = HandoffBdReport.getConnectionEntry();
                if (connEntry != null) {
                    connEntry.startTime = System.currentTimeMillis();
                }
                this.onRecvOldActivePairPcCmdNotificationResponse((HeaderMessage) parcel);
            }
        } else {
            AppLogger.error("HandoffBtConn", "receive invalid parceable id. id=" + parcelId);
        }
    }

    /**
     * Handles the pairing request: it records the PC as last paired, runs step one, sends its two
     * outputs as hex in a NamePair, and detaches the channel if step one failed. The connection
     * config and message 60 are sent on both paths.
     */
    private void onRecvOldActivePairPcCmdNotificationResponse(HeaderMessage header) {
        boolean sendPcPair = true;
        String pcNamePlain;
        String phoneLabel;
        byte[] sessionKey;
        byte[] encSessionKey;
        Objects.toString(this.channel);
        LogUtils.checkModuleLoggable("HandoffBtConn");
        HandoffManager.getInstance().setLastPairedDeviceMacAddress(this.context, this.pairAddress);
        HandoffManager.getInstance().setLastPairedDevicesName(this.context, header.path);
        // Kept so the 899 handler can take the sink name from its path.
        this.pendingRequest = header;
        NamePair pairReq = new NamePair();
        String pcName = HandoffSecurity.pcName;
        // Only a non-null name of even length goes on; a 12-character name passes, while an
        // 11-character one ends the exchange here.
        if (pcName != null && pcName.length() % 2 == 0) {
            // name available
            pcNamePlain = HandoffSecurity.pcName;
            phoneLabel = HandoffSecurity.userPhoneLabel;
            try {
                // Step one is seeded with the curve name, the PC name and the phone label as UTF-8
                // bytes; its result goes out hex-encoded as the pair's key.
                sessionKey = SecurityTbpeke.tbpekeOneGenerateSystemWithCurveName("P-256"
                    .getBytes("UTF-8"), pcNamePlain.getBytes("UTF-8"), phoneLabel.getBytes("UTF-8"));
                if (sessionKey != null) {
                    pairReq.key = HandoffSecurity.toHex(sessionKey, sessionKey.length);
                } else {
                    AppLogger.error("HandoffBtConn", "TbpekeGenerateSessionKeyNotification TbpekeOneGenerateSystem error");
                    // err
                    sendPcPair = false;
                }
            } catch (IOException e) {
                AppLogger.error("HandoffBtConn", "TbpekeGenerateSessionKeyNotification exception error");
            }
            if (sendPcPair) {
                // The second step-one output is read only after the first succeeded, and it
                // becomes the pair's value.
                encSessionKey = SecurityTbpeke.tbpekeOneOutput();
                if (encSessionKey != null) {
                    pairReq.value = HandoffSecurity.toHex(encSessionKey, encSessionKey.length);
                } else {
                    AppLogger.error("HandoffBtConn", "TbpekeGenerateSessionKeyNotification TbpekeOneOutput error");
                    // err
                    sendPcPair = false;
                }
            }
        } else {
            // err
            AppLogger.error("HandoffBtConn", "TbpekeGenerateSessionKeyNotification get PC random Password error");
            sendPcPair = false;
        }
        ModelChannel modelChannel = this.channel;
        if (modelChannel != null && sendPcPair) {
            modelChannel.send(pairReq);
        }

        Objects.toString(this.channel);
        LogUtils.checkModuleLoggable("HandoffBtConn");
        // On failure the channel is detached right after the skipped send; on success it stays
        // open for the Ack.
        if (!sendPcPair) {
            ModelChannel current = this.channel;
            if (current != null) {
                current.detach();
            }
        }
        HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
        if (connMgr != null) {
            ConnectionConfigMessage connCfg = new ConnectionConfigMessage();
            connCfg.timestamp = header.created;
            connCfg.deviceName = header.path;
            // The connection mode is parsed from the version string saved as pairKey.
            connCfg.mode = EmuiUtils.parseVersionCode(pairKey);
            connCfg.sinkType = header.kind;
            PairDevice device = this.pairedDevice;
            if (device != null) {
                device.connectConfig = connCfg;
            } else {
                AppLogger.error("HandoffBtConn", "onRecvOldActivePairPcCmdNotificationResponse mPairDev == null");
            }
            // Message 60 carries the paired device itself, whose connectConfig was just filled; it
            // is sent even when that device is null.
            connMgr.sendConnMessage(60, 0, 0, this.pairedDevice);
        }
    }

    /**
     * Handles the final response: count must be 0 and label must hold at least 32 characters, the
     * first 32 being hex that, together with the stored peerRandom, decrypts the rest into the PC
     * key. On success the key is saved and result 0 is reported, otherwise -1.
     */
    private void onRecvTbpekeGenerateSessionKeyNotificationResponse(Tally response) {
        boolean session = false;
        Objects.toString(this.channel);
        LogUtils.checkModuleLoggable("HandoffBtConn");
        if (response.count != 0) {
            AppLogger.error("HandoffBtConn",
                    TextHelper.startBuilder(
                            "TbpekeGenerateSessionKeyNotification RESPONSE responseCode error,responseCode:")
                            .append(response.count)
                            .toString());
        } else if (!response.label.contentEquals("") && response.label.length() >= 32) {

            byte[] pcKey = null;
            boolean decrypted = true;

            try {

                // A 96-character label splits into 32 hex characters (16 bytes) of pcRandom and 64
                // characters (32 bytes) of cipher text.
                String pcRandom = response.label.substring(0, 32);
                String cipherText = response.label.substring(32);
                byte[] cipherBytes = HandoffSecurity.hexToBytes(cipherText, cipherText.length());
                String peerRandom = HandoffSecurity.peerRandom;

                // If no Ack set peerRandom first, pcKey stays null without an exception, so the
                // branch below logs a decrypt error.
                pcKey = peerRandom == null ? null : HandoffSecurity.aesCbcDecrypt(cipherBytes,
                        HandoffSecurity.hexToBytes(peerRandom, peerRandom.length()),
                        HandoffSecurity.hexToBytes(pcRandom, pcRandom.length()));
            } catch (CryptoException | IndexOutOfBoundsException e) {
                AppLogger.error("HandoffBtConn", "TbpekeGenerateSessionKeyNotification AES_CBC_Decrypt Exception error");
                // err
                decrypted = false;
            }
            if (decrypted) {
                if (pcKey != null) {
                    HandoffKeyStore.savePcKey(this.context, pcKey);
                    session = true;
                } else {
                    AppLogger.error("HandoffBtConn", "TbpekeGenerateSessionKeyNotification RESPONSE_AES_DECRYPT_ERROR error");
                }
            }
        } else {
            AppLogger.error("HandoffBtConn", "TbpekeGenerateSessionKeyNotification RESPONSE DATA_LENGTH_ERROR error");
        }
        // Cleared on every path through this handler, so the next exchange needs a fresh Ack.
        HandoffSecurity.peerRandom = null;
        Objects.toString(this.channel);
        LogUtils.checkModuleLoggable("HandoffBtConn");
        ModelChannel modelChannel = this.channel;
        if (modelChannel != null) {
            // The exchange ends here whatever the result, so the channel is detached before the
            // result is reported.
            modelChannel.detach();
        }

        int pairResult = -1;
        if (session) {
            LogUtils.checkModuleLoggable("HandoffBtConn");
            pairResult = 0;
        } else {
            LogUtils.checkModuleLoggable("HandoffBtConn");
        }

        // Without a pending 1665 request no result message is sent at all, even when the key has
        // already been saved.
        HeaderMessage request = this.pendingRequest;
        if (request != null) {
            String sinkName = request.path;
            String sinkAddress = this.pairAddress;
            AppLogger.warn("HandoffBtConn",
                    TextHelper.buildStringIntString("sendPairResult: ", pairResult, " addr ")
                            .append(CommUtils.maskBtAddress(this.pairAddress)).toString());
            // A paired PC is recorded before its result goes out, where its own connection is
            // looked up: its address and name again (a first key store key clears the record made
            // at its request) and its type.
            if (session && this.pairedDevice != null) {
                HandoffManager manager = HandoffManager.getInstance();
                manager.setLastPairedDeviceMacAddress(this.context, sinkAddress);
                manager.setLastPairedDevicesName(this.context, sinkName);
                manager.setRemotePairedDevicesType(this.context, this.pairedDevice.deviceType);
            }
            HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
            if (connMgr != null) {
                // Message 62 reports the result (0 or -1) together with the sink name and address.
                connMgr.sendConnMessage(62,
                        pairResult, 0, new ClipTransferInfo(sinkName, sinkAddress, true));
            }

        }

        // The client version is stored only after a successful pairing.
        if (pairResult == 0) {
            if (this.pairedDevice != null) {
                HandoffManager manager = HandoffManager.getInstance();
                String clientVersion = this.pairedDevice.version;
                manager.setLastPairedClientVersion(this.context, clientVersion);
            } else {
                AppLogger.error("HandoffBtConn", "sendPairResult: null pairDev");
            }
        }
    }

    /**
     * Handles the Ack: step three consumes its hex message, and the step-three output plus the
     * phone's encrypted session key go back in a NamePair2. The session key must be exactly 32
     * bytes and is kept as 64 hex characters in HandoffSecurity.peerRandom for the 899 handler.
     */
    private void onRecvTbpekeAuthenticationSessionKeyNotification(Ack response) {
        boolean authenticated = false;
        Objects.toString(this.channel);
        LogUtils.checkModuleLoggable("HandoffBtConn");
        NamePair2 pairRsp = new NamePair2();
        Objects.toString(this.channel);
        LogUtils.checkModuleLoggable("HandoffBtConn");
        String message;
        if (response.code == 0
                && (message = response.message) != null
                && !("").contentEquals(message)
                && response.message.length() != 0) {
            String hexMessage = response.message;
            // The byte length passed is half the hex length; a 130-character message is passed as
            // 65 bytes.
            byte[] k3 = SecurityTbpeke.tbpekeThreeOutput(
                    HandoffSecurity.hexToBytes(
                            hexMessage,
                            hexMessage.length()),
                    response.message.length() / 2);

            if (k3 == null) {
                AppLogger.error("HandoffBtConn", "TbpekeAuthenticationSessionKeyNotification TbpekeThreeOutput error");
            } else {
                pairRsp.first = HandoffSecurity.toHex(k3, k3.length);
                byte[] sk = SecurityTbpeke.tbpekeSessionKey();
                if (sk != null && sk.length == 32) {
                    HandoffSecurity.peerRandom = HandoffSecurity.toHex(sk, sk.length);
                    boolean keyStoreCreated = true;
                    try {
                        // The RSA key pair is checked or created, and used to encrypt sk, only
                        // after this AES key step succeeded.
                        HandoffKeyStore.ensureAesKey(this.context);
                    } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException
                            | NoSuchProviderException | InvalidAlgorithmParameterException e) {
                        AppLogger.error("HandoffBtConn", "TbpekeAuthenticationSessionKeyNotification createRSAKeyStoreOneTime Exception error");
                        keyStoreCreated = false;
                    }
                    if (keyStoreCreated) {
                        if (!HandoffKeyStore.ensureRsaKeyPair()) {
                            AppLogger.error("HandoffBtConn", "TbpekeAuthenticationSessionKeyNotification GeneratePhoneRSAKeyPairAndSave error");
                        } else {
                            String encryptedKey = HandoffKeyStore.encryptSessionKey(sk);
                            if (encryptedKey == null) {
                                AppLogger.error("HandoffBtConn", "GetPhoneRSAPublicKeyAndEncryptWithtbpekeSessionKey error");
                            } else {
                                pairRsp.second = encryptedKey;
                                authenticated = true;
                            }
                        }
                    }
                } else {
                    AppLogger.error("HandoffBtConn", "TbpekeAuthenticationSessionKeyNotification TBPEKE_GENERATE_SESSIONKEY_ERROR error");
                }
            }
        } else {
            AppLogger.error("HandoffBtConn",
                    TextHelper.startBuilder(
                            "TbpekeGenerateSessionKeyNotification response error ").append(response.code)
                            .toString());
        }

        ModelChannel modelChannel = this.channel;
        // Only a fully built response is sent; on success the channel stays open for the 899
        // Tally.
        if (modelChannel != null && authenticated) {
            modelChannel.send(pairRsp);
        }
        Objects.toString(this.channel);
        LogUtils.checkModuleLoggable("HandoffBtConn");
        if (!authenticated) {
            ModelChannel current = this.channel;
            if (current != null) {
                current.detach();
            }
        }
        if (!authenticated) {
            Log.e("HandoffBtConn", "AUTHENTICATION FAIL");
            // Reported as a failed pairing (-1), as a failed last step is.
            HandoffConnMgr.getInstance().sendConnMessage(62, -1, 0, new ClipTransferInfo(null, this.pairAddress, true));
        }
    }

}
