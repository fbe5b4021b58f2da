/*
 * Handles one TLV item that arrived on the Bluetooth accessory channel, with the work chosen by
 * the messageType fixed when the handler is built; each instance serves as a Consumer callback for
 * one type. Types 0 and 11 are two steps of one session-key handshake and must run in that order,
 * because they share the public keys and the session key held in HandoffSecurity's static fields.
 * Other types reply on the accessory's ModelChannel, forward work to HandoffConnMgr, or hand it to
 * managers such as GalraVikManager, CapsuleStateManager and PadCastHitraceManager. Types 1 to 10,
 * and any value that no case matches, are passed unchanged to
 * HandoffBtAccessory.sendConnSigMessage.
 */
package handoff.auth;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import apinfo.ApTypeResolver;

import app.handoff.channel.ModelChannel;

import com.huawei.android.app.HiTrace;
import com.huawei.android.app.HiTraceId;
import com.huawei.android.net.wifi.WifiManagerEx;
import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.dft.PadCastHitraceManager;
import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNew;
import com.huawei.pcassistant.collaboration.newarchitecture.service.ShareScreenCallback;
import com.huawei.pcassistant.collaboration.util.bdreport.CollaborationBussinessType;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.HandoffConnManager;
import com.huawei.pcassistant.service.MainService;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff12.CastFeatures;
import app.handoff12.HandoffConnMgr;

import app.handoff6.SystemControlManager;

import wifi.ApInfoConverter;

import feature.PcFeatures;

import hichain.HiChainPcAdapter;

import app.handoff.message.NamedCountItem;
import app.handoff.message.ObjectListMessage;
import app.handoff.message.TwoIntMessage2;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import handoff.protocol.AckMessage;
import handoff.protocol.ChipCapabilities;
import handoff.protocol.ConnWifiP2pSetupRequest;
import handoff.protocol.HeartbeatMessage;

import app.handoff11.AppLogger;

import app.handoff15.HandoffManager;
import app.handoff15.NotificationUtils;

import app.handoff.model.ClipTransferInfo;
import app.handoff.model.PairDevice;

import app.galravik.GalraVikManager;
import app.galravik.GalraVikRequest;

import handoff.security.HiChainManager;

import capsule.CapsuleStateManager;
import capsule.KeepAliveState;

import protocol.AuthInfoPacket;
import protocol.DeviceInfoPacket;
import protocol.EmptyMessage;
import protocol.IntMessageEightThreeTwoTwo;
import protocol.IntMessageMinusOne;
import protocol.LoginInfo;
import protocol.Marker;
import protocol.Quota;
import protocol.ModeMessage;
import protocol.Note;
import protocol.PairInfo;
import protocol.Settings2;
import protocol.StatusCode;
import protocol.Record;
import protocol.Attachment;
import protocol.BinaryPayloadMessage;

import app.handoff.dfx.HandoffBdReport;
import util.WifiP2pHandoffManager;
import app.brarilia.BrariLia;
import report.HandoffPairWifiEntry;
import report.WifiConnInfo;

import state.WifiDirectState;

import app.handoff2.TextHelper;

import app.tlv.TlvItem;

import util.CommUtils;
import util.CryptoException;
import util.EmuiUtils;
import util.HandoffKeyStore;
import util.HandoffSecurity;
import util.HexUtils;
import util.LogUtils;
import util.StorageUtils;
import util.HandoffRadioUtil;

import wifi.WifiEntry;

/**
 * Handles a received TLV message of the Bluetooth accessory; the message type selects the handling.
 */
public final class HandoffMessageHandler implements Consumer {
   /**
    * Chooses the case that accept runs, and it is the same on every call. Values 1 to 10 and any
    * value outside 0 to 26 go down the same forwarding path.
    */
   public final int messageType;
   /**
    * Holds the accessory whose channel, context and connManager the cases read. Cases 0 and 11 to
    * 26 throw NullPointerException when its outer field is null; the forwarding cases pass it to
    * sendConnSigMessage unchecked.
    */
   public final HandoffBtAccessory.OwnerRef owner;

   /**
    * Each case casts the argument to TlvItem without a check, so a non-TlvItem argument throws
    * ClassCastException. Most cases then test the concrete class and do nothing for an item of
    * another class. Results leave only as side effects: replies on the channel, handler messages
    * and report fields.
    */
   @Override
   public final void accept(Object o) {
      switch (this.messageType) {
      case 0: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory accessory = ownerRef.outer;
         Objects.requireNonNull(accessory);
         // Result codes of this handshake step, traced through the labelled blocks: a
         // CryptoException from the DH step, a null DH secret or a missing local public key all
         // reach the -32 assignment; a null SHA-256 breaks out early and keeps the initial -1; an
         // empty signature gives -42; a null or failing AES encryption gives -30; and only a full
         // success gives 0. The LoginInfo reply is sent whatever the code.
         if (item instanceof AuthInfoPacket) {
            AuthInfoPacket packet = (AuthInfoPacket) item;
            Objects.toString(accessory.channel);
            LogUtils.checkModuleLoggable("HandoffBtAcc");
            // The PC's public key is taken from the account field and kept in a static field. The
            // concatenation below reads it, and case 11 reads it again before clearing it to null.
            String pcPublicKey = HandoffSecurity.pcPublicKeyHex = packet.account;
            String token = packet.token;
            String signature = packet.signature;
            LoginInfo response = new LoginInfo();
            System.currentTimeMillis();
            int result = -1;
            done: {
               keyError: {
                  byte[] dhSecret;
                  try {
                     // Combines the peer token, the signature and the PC key into a shared secret.
                     // A thrown CryptoException leaves the keyError block, so the code falls
                     // through to -32.
                     dhSecret = HandoffSecurity.computeDhSecret(token, signature, pcPublicKey);
                  } catch (CryptoException e) {
                     Log.e("HandoffBtAcc", "RESPONSE_DH_GENERATE_KEY_ERROR Exception error!");
                     break keyError;
                  }
                  if (dhSecret == null) {
                     Log.e("HandoffBtAcc", "RESPONSE_DH_GENERATE_KEY_ERROR error!");
                  } else {
                     System.currentTimeMillis();
                     LogUtils.checkModuleLoggable("HandoffBtAcc");
                     byte[] secretHash = HandoffSecurity.sha256(dhSecret);
                     if (secretHash == null) {
                        Log.e("HandoffBtAcc", "RESPONSE_SHA256_ERROR error!");
                        break done;
                     }
                     // The session key is the hex text of SHA-256 over the DH secret. Case 11
                     // later turns it back into bytes to decrypt the PC's signature, so this step
                     // must come first.
                     HandoffSecurity.setSessionKey(HandoffSecurity.toHex(secretHash, secretHash.length));
                     ModelChannel channel = accessory.channel;
                     if (channel != null) {
                        // The channel is unpaused once the key is in place. If there is no
                        // channel, the code only logs this and the handshake goes on.
                        channel.setPaused(false);
                     } else {
                        Log.e("HandoffBtAcc", "setSessionKey-setIsNeedEncrypt: mModelChannel is null!");
                     }
                     String localPublicKey = HandoffSecurity.localPublicKeyHex;
                     response.host = localPublicKey;
                     if (localPublicKey != null && !localPublicKey.contentEquals("")) {
                        // The phone signs local key followed by PC key, while case 11 checks the
                        // PC's signature over PC key followed by local key. For example, local
                        // "AB" and PC "CD" give "ABCD" here and "CDAB" there, so neither order may
                        // be swapped on its own.
                        String publicKeys = HandoffSecurity.localPublicKeyHex + HandoffSecurity.pcPublicKeyHex;
                        System.currentTimeMillis();
                        byte[] sign = HandoffKeyStore.signWithPhoneKey(HandoffSecurity.hexToBytes(publicKeys, publicKeys.length()));
                        if (sign.length == 0) {
                           Log.e("HandoffBtAcc", "onRecvoldBluetoothSTSVerifySessionKeyNotification RSASign error");
                           result = -42;
                           break done;
                        }
                        System.currentTimeMillis();
                        LogUtils.checkModuleLoggable("HandoffBtAcc");
                        // The 16-byte random IV goes to the peer in clear as 32 hex characters in
                        // response.user. This matches the 32-character IV text that case 11
                        // requires in pairInfo.first.
                        byte[] iv = HandoffSecurity.generateRandomBytes(16);
                        // Setting -30 before the try means a null result and a CryptoException
                        // both report -30 with no further assignment.
                        result = -30;
                        try {
                           String sessionKey = HandoffSecurity.sessionKey;
                           byte[] encryptedSign = HandoffSecurity.aesCbcEncrypt(sign, HandoffSecurity.hexToBytes(sessionKey, sessionKey.length()), iv);
                           if (encryptedSign == null) {
                              Log.e("HandoffBtAcc", "onRecvoldBluetoothSTSGenerateSessionKeyNotification AES_CBC_Encrypt error!");
                              break done;
                           }
                           // The reply carries the encrypted signature in password and the IV in
                           // user. Its host field was already set to the local public key.
                           response.password = HandoffSecurity.toHex(encryptedSign, encryptedSign.length);
                           response.user = HandoffSecurity.toHex(iv, iv.length);
                           result = 0;
                           break done;
                        } catch (CryptoException e) {
                           Log.e("HandoffBtAcc", "onRecvoldBluetoothSTSGenerateSessionKeyNotification AES_CBC_Encrypt Exception error!");
                           break done;
                        }
                     }
                     Log.e("HandoffBtAcc", "RESPONSE_DH_GENERATE_KEY_ERROR error PhoneDHPublicKey null!");
                  }
               }
               result = -32;
            }
            // A reply is sent whenever a channel exists, so the peer also learns the failure
            // codes; with no channel the result only shows up in the failure log below.
            response.code = result;
            ModelChannel channel = accessory.channel;
            if (channel != null) {
               channel.send(response);
            }
            Objects.toString(accessory.channel);
            LogUtils.checkModuleLoggable("HandoffBtAcc");
            if (result != 0) {
               Log.e("HandoffBtAcc", "AUTHENTICATION FAIL");
            }
         }
         return;
      }
      // Cases 1 to 10 do the same thing as default. They forward the item unchanged to
      // sendConnSigMessage along with the owning accessory.
      case 1: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory.sendConnSigMessage(ownerRef.outer, item);
         return;
      }
      case 2: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory.sendConnSigMessage(ownerRef.outer, item);
         return;
      }
      case 3: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory.sendConnSigMessage(ownerRef.outer, item);
         return;
      }
      case 4: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory.sendConnSigMessage(ownerRef.outer, item);
         return;
      }
      case 5: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory.sendConnSigMessage(ownerRef.outer, item);
         return;
      }
      case 6: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory.sendConnSigMessage(ownerRef.outer, item);
         return;
      }
      case 7: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory.sendConnSigMessage(ownerRef.outer, item);
         return;
      }
      case 8: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory.sendConnSigMessage(ownerRef.outer, item);
         return;
      }
      case 9: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory.sendConnSigMessage(ownerRef.outer, item);
         return;
      }
      case 10: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory.sendConnSigMessage(ownerRef.outer, item);
         return;
      }
      case 11: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory accessory = ownerRef.outer;
         Objects.requireNonNull(accessory);
         if (item instanceof PairInfo) {
            PairInfo pairInfo = (PairInfo) item;
            Objects.toString(accessory.channel);
            LogUtils.checkModuleLoggable("HandoffBtAcc");
            // Result codes of the verification step: a first field that is not exactly 32
            // characters gives -41; a decrypt exception or a null decrypt gives -31; a failed
            // signature check gives -33; a valid signature gives 0. The ModeMessage reply carries
            // the code in mode.
            ModeMessage sendModel = new ModeMessage();
            int length = pairInfo.first.length();
            int verifyResult = -31;
            verify: {
               if (length != 32) {
                  verifyResult = -41;
                  Log.e("HandoffBtAcc", "onRecvoldBluetoothSTSVerifySessionKeyNotification RESPONSE_DATA_LENGTH_ERROR error!");
               } else {
                  byte[] pcSign;
                  try {
                     String second = pairInfo.second;
                     byte[] secondHex = HandoffSecurity.hexToBytes(second, second.length());
                     String sessionKey = HandoffSecurity.sessionKey;
                     byte[] sessionKeyBytes = HandoffSecurity.hexToBytes(sessionKey, sessionKey.length());
                     String first = pairInfo.first;
                     // aesCbcDecrypt takes the ciphertext from the second field, the key from the
                     // session key set in case 0, and the IV from the first field. It depends on
                     // case 0 having stored a session key.
                     pcSign = HandoffSecurity.aesCbcDecrypt(secondHex, sessionKeyBytes, HandoffSecurity.hexToBytes(first, first.length()));
                  } catch (CryptoException e) {
                     Log.e("HandoffBtAcc", "onRecvoldBluetoothSTSVerifySessionKeyNotification AES_CBC_Decrypt Exception error");
                     break verify;
                  }
                  if (pcSign == null) {
                     Log.e("HandoffBtAcc", "onRecvoldBluetoothSTSVerifySessionKeyNotification sign==null error!");
                  } else {
                     String publicKeys = HandoffSecurity.pcPublicKeyHex + HandoffSecurity.localPublicKeyHex;
                     // Checks the PC's signature over the PC key followed by the local key. The
                     // trailing true flag is passed as it stands.
                     if (!HandoffKeyStore.verifyPcSignature(accessory.context, HandoffSecurity.hexToBytes(publicKeys, publicKeys.length()), pcSign, true)) {
                        verifyResult = -33;
                        Log.e("HandoffBtAcc", "onRecvoldBluetoothSTSVerifySessionKeyNotification Verify error!");
                     } else {
                        verifyResult = 0;
                     }
                  }
               }
            }
            sendModel.mode = verifyResult;
            ModelChannel channel = accessory.channel;
            if (channel != null) {
               channel.send(sendModel);
            }
            // Both public keys are cleared whatever the result, so each new verification needs a
            // fresh type 0 exchange to set them again.
            HandoffSecurity.pcPublicKeyHex = null;
            HandoffSecurity.localPublicKeyHex = null;
            String lastPairedDeviceAddr = HandoffManager.getInstance().getLastPairedDeviceMacAddress(accessory.context);
            String lastPairedDevicesName = HandoffManager.getInstance().getLastPairedDevicesName(accessory.context);
            AppLogger.info("HandoffBtAcc", "sendAuthenticationResult: " + verifyResult + " devInfo " + lastPairedDevicesName + " addr " + CommUtils.maskBtAddress(lastPairedDeviceAddr));
            HandoffConnMgr connManager = HandoffConnMgr.getInstance();
            if (connManager != null) {
               // Tells the connection manager the verification code as message 63, with the last
               // paired device's name and address. Nothing is sent if getInstance returns null.
               connManager.sendConnMessage(63, verifyResult, 0, new ClipTransferInfo(lastPairedDevicesName, lastPairedDeviceAddr, true));
            }
            Objects.toString(accessory.channel);
            LogUtils.checkModuleLoggable("HandoffBtAcc");
            System.currentTimeMillis();
            LogUtils.checkModuleLoggable("HandoffBtAcc");
         }
         return;
      }
      // Types 12 and 13 only log. The item is cast but not read, and nothing is sent back.
      case 12: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         Objects.requireNonNull(ownerRef.outer);
         LogUtils.logInfo("HandoffBtAcc", "cancel auto reconnect success!");
         return;
      }
      case 13: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         Objects.requireNonNull(ownerRef.outer);
         LogUtils.logInfo("HandoffBtAcc", "DEVICE_STATUS_SYNC_RESPONSE ");
         return;
      }
      case 14: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory accessory = ownerRef.outer;
         Objects.requireNonNull(accessory);
         // Replies with the control switch status read from SystemControlManager. The status value
         // in the request is only logged.
         if (item instanceof IntMessageMinusOne) {
            LogUtils.logInfo("HandoffBtAcc", "DEVICE_STATUS_SYNC_REQUEST ");
            LogUtils.logInfo("HandoffBtAcc", "onRecvDevStatusRequest devStatusValue : " + ((IntMessageMinusOne) item).index);
            IntMessageEightThreeTwoTwo response = new IntMessageEightThreeTwoTwo();
            // The assignment inside the argument list sets response.channel before it is logged
            // and sent. Moving it out of the call must keep it ahead of send.
            TextHelper.logDebugStringInt("deviceStatusSyncResponse connectSwitch : ",
                  response.channel = new SystemControlManager().getControlSwitchStatus(accessory.context),
                  "HandoffBtAcc");
            ModelChannel channel = accessory.channel;
            if (channel != null) {
               channel.send(response);
            } else {
               Log.e("HandoffBtAcc", "response bluetooth onRecvDevStatusRequest mModelChannel is null ");
            }
         }
         return;
      }
      case 15: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory accessory = ownerRef.outer;
         Objects.requireNonNull(accessory);
         // Turns the PC's access point info into bytes and passes them to
         // WifiManagerEx.setPeerWifiCfgInfo with 1. NoSuchMethodError is caught, so a runtime
         // without that method only logs and no reply is sent.
         if (item instanceof Settings2) {
            LogUtils.logInfo("HandoffBtAcc", "PC_CONNECT_WIFI_AP_INFO_NOTIFY");
            Settings2 apInfo = (Settings2) item;
            LogUtils.logInfo("HandoffBtAcc", "start onRecvPcConnectApInfo");
            byte[] apConfig = ApInfoConverter.toBytes(apInfo);
            try {
               LogUtils.logInfo("HandoffBtAcc", "onRecvPcConnectApInfo result : " + WifiManagerEx.setPeerWifiCfgInfo(accessory.context, 1, apConfig));
            } catch (NoSuchMethodError e) {
               Log.e("HandoffBtAcc", "onRecvPcConnectApInfo NoSuchMethodError");
            }
            // The report's AP fields (WifiConnInfo apName/apMac/apBand) are not filled from this notice:
            // which of its fifteen fields carry them is not known here.
         }
         return;
      }
      case 16: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         Objects.requireNonNull(ownerRef.outer);
         if (item instanceof BinaryPayloadMessage) {
            LogUtils.logInfo("HandoffBtAcc", "HANDOFF_CONN_WLAN_INFO_UPDATE_NOTIFY ");
            BinaryPayloadMessage notify = (BinaryPayloadMessage) item;
            LogUtils.logInfo("HandoffBtAcc", "onRecvWifiInfoUpdateNotify");
            if (notify == null) {
               Log.e("HandoffBtAcc", "notify null.");
            } else {
               // Forwards the notice id and payload to the connection manager as message 101, and
               // records the title as wlanInfo in the Wi-Fi report.
               HandoffConnMgr connManager = HandoffConnMgr.getInstance();
               connManager.sendConnMessage(101, notify.id, 0, notify.data);
               HandoffBdReport.getWifiConnInfo().wlanInfo = notify.title;
               HandoffConnMgr.ShareScreenListener listener = connManager.mScreenShareListener;
               if (listener != null) {
                  ((ShareScreenCallback) (Object) listener).manager.notifyWifiChannelChanged(1);
               }
            }
         }
         return;
      }
      case 17: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         Objects.requireNonNull(ownerRef.outer);
         if (item instanceof ObjectListMessage) {
            LogUtils.logInfo("HandoffBtAcc", "receive hitrace notify");
            // Each entry's name becomes a key for a HiTraceId built from its count, in the shared
            // map that case 18 reads from. A null list stores nothing.
            List<NamedCountItem> traceItems = ((ObjectListMessage) item).items;
            String hitraceTag = PadCastHitraceManager.TAG;
            PadCastHitraceManager hitraceManager = PadCastHitraceManager.PadCastHitraceManagerHolder.INSTANCE;
            Objects.requireNonNull(hitraceManager);
            if (traceItems != null) {
               for (NamedCountItem traceItem : traceItems) {
                  hitraceManager.traceIds.put(traceItem.name, new HiTraceId(traceItem.count));
               }
            }
         }
         return;
      }
      case 18: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         Objects.requireNonNull(ownerRef.outer);
         if (item instanceof TwoIntMessage2) {
            LogUtils.logInfo("HandoffBtAcc", "receive hitrace dfx notify");
            TwoIntMessage2 notify = (TwoIntMessage2) item;
            String hitraceTag = PadCastHitraceManager.TAG;
            PadCastHitraceManager hitraceManager = PadCastHitraceManager.PadCastHitraceManagerHolder.INSTANCE;
            int eventId = notify.first;
            Objects.requireNonNull(hitraceManager);
            HiTraceId traceId = null;
            // Chooses the stored trace id from the event id: 950010001 is DRAG_TRACE, 950010000 is
            // DISPLAY_TRACE and 950010002 is GALRAVIK_TRACE. For any other id, or a trace not yet
            // stored by case 17, no id is set, but the error code is still reported.
            if (eventId == 950010001) {
               traceId = (HiTraceId) hitraceManager.traceIds.get(PadCastHitraceManager.TraceBusinessId.DRAG_TRACE.getId());
            } else if (eventId == 950010000) {
               traceId = (HiTraceId) hitraceManager.traceIds.get(PadCastHitraceManager.TraceBusinessId.DISPLAY_TRACE.getId());
            } else if (eventId == 950010002) {
               traceId = (HiTraceId) hitraceManager.traceIds.get(PadCastHitraceManager.TraceBusinessId.GALRAVIK_TRACE.getId());
            } else {
               LogUtils.logInfo(PadCastHitraceManager.TAG, "not supported dft event id");
            }
            if (traceId != null) {
               HiTrace.setId(traceId);
            }
            int reportEventId = notify.first;
            // display event with value 7 is not reported
            if (!(reportEventId == 950010000 && notify.second == 7)) {
               // For example, first 950010000 with second 7 is skipped, while 950010000 with 3, or
               // 950010001 with 7, is reported. The trace id is cleared afterwards on every path.
               int eventType = DftReporter.DFT_EVENT_BASE;
               DftReporter.InstanceHolder.INSTANCE.reportErrorCode(reportEventId, notify.second);
            }
            HiTrace.clearId();
         }
         return;
      }
      case 19: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory accessory = ownerRef.outer;
         Objects.requireNonNull(accessory);
         if (item instanceof Note) {
            Note note = (Note) item;
            // Stores the PC's device name from the note text, then refreshes the connected
            // notification and the keep-alive state, in that order.
            HandoffManager.getInstance().setRemotePairedDevicesName(accessory.context, note.text);
            NotificationUtils.getInstance(OneHopApplication.themeContext).showConnectedNotification();
            KeepAliveState.getInstance().update();
            CapsuleStateManager phonePadControlPanelManager = CapsuleStateManager.getInstance();
            Objects.requireNonNull(phonePadControlPanelManager);
            LogUtils.logInfo("Handoff-PhonePadControlPanelManager", "sendMsgRefreshDeviceName");
            if (phonePadControlPanelManager.panelHandler != null) {
               String pairedName = HandoffManager.getInstance().getLastPairedDevicesName(phonePadControlPanelManager.context);
               String remoteName = HandoffManager.getInstance().getRemotePairedDevicesName(phonePadControlPanelManager.context);
               // The panel shows the remote name that was just stored, and falls back to the last
               // paired name only when that reads back as null. If the panel has no handler, no
               // refresh is sent.
               String deviceName = remoteName != null ? remoteName : pairedName;
               Handler handler = phonePadControlPanelManager.panelHandler;
               handler.sendMessage(handler.obtainMessage(2, deviceName));
            }
         }
         return;
      }
      case 20: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory accessory = ownerRef.outer;
         Objects.requireNonNull(accessory);
         if (item instanceof EmptyMessage) {
            Objects.toString(accessory.channel);
            LogUtils.checkModuleLoggable("HandoffBtAcc");
            DeviceInfoPacket response = new DeviceInfoPacket();
            // Replies with storage figures placed in fields whose names don't match them.
            // deviceName gets the total storage text, deviceId the available text, startTime the
            // total bytes and duration the available bytes of the data directory. The replace
            // calls strip the Unicode right-to-left mark, left-to-right mark and zero-width
            // non-joiner from the formatted texts.
            response.deviceName = StorageUtils.getStorageSizeText(accessory.context).replace("\u200f", "").replace("\u200e", "").replace("\u200c", "");
            response.deviceId = StorageUtils.getAvailableStorageText(accessory.context).replace("\u200f", "").replace("\u200e", "").replace("\u200c", "");
            response.startTime = StorageUtils.getTotalStorageBytes();
            response.duration = new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
            response.sequence = 0;
            TextHelper.logDebugBuilderLong(TextHelper.startBuilder("response.totalMem :").append(response.deviceName)
                  .append(", response.availMem :").append(response.deviceId)
                  .append(", response.iTotalMem :").append(response.startTime)
                  .append(",response.iAvailMem"), response.duration, "HandoffBtAcc");
            ModelChannel channel = accessory.channel;
            if (channel != null) {
               channel.send(response);
               Objects.toString(accessory.channel);
               LogUtils.checkModuleLoggable("HandoffBtAcc");
            }
         }
         return;
      }
      case 21: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory accessory = ownerRef.outer;
         Objects.requireNonNull(accessory);
         if (item instanceof GalraVikRequest) {
            LogUtils.logInfo("HandoffBtAcc", "HandoffBtAcc receive net share request.");
            Context context = accessory.context;
            String tag = GalraVikManager.TAG;
            GalraVikManager galraVikManager;
            // Creates the GalraVikManager singleton lazily under the class lock. The context from
            // the first call is the one it keeps.
            synchronized (GalraVikManager.class) {
               if (GalraVikManager.instance == null) {
                  LogUtils.logInfo(GalraVikManager.TAG, "sInstance is null");
                  GalraVikManager.instance = new GalraVikManager(context);
               }
               galraVikManager = GalraVikManager.instance;
            }
            GalraVikRequest request = (GalraVikRequest) item;
            ModelChannel channel = accessory.channel;
            Objects.requireNonNull(galraVikManager);
            int deviceType = HandoffManager.getInstance().getRemotePairedDevicesType(MainService.instance);
            // Net sharing goes ahead only when AppLogger.isFeatureEnabled accepts the remote
            // device type with this mask. If it doesn't, the request gets no reply at all, not
            // even -1.
            boolean isSupport = AppLogger.isFeatureEnabled(0, 268435456L, deviceType);
            String galraVikTag = GalraVikManager.TAG;
            LogUtils.logInfo(galraVikTag, "isSupport Net share:" + isSupport + " deviceType: " + deviceType);
            if (!isSupport) {
               Log.e(galraVikTag, "net share is not supported between this two devices");
            } else {
               // The channel is stored before the null check, so sendGalraVikResponse replies
               // through the current channel. A missing channel or handler is answered with -1 for
               // the request id.
               galraVikManager.listener = channel;
               if (channel == null) {
                  Log.e(galraVikTag, "onReceiveNetSharingRequest mModelChannel is null");
                  galraVikManager.sendResponse(-1, request.requestType);
               } else if (galraVikManager.handler == null) {
                  Log.e(galraVikTag, "onReceiveNetSharingRequest mHandler is null !");
                  galraVikManager.sendResponse(-1, request.requestType);
               } else {
                  LogUtils.logInfo(galraVikTag, "receive net sharing request");
                  Handler handler = galraVikManager.handler;
                  if (handler != null) {
                     // The request is handed to the manager's handler as message 1, and the reply
                     // comes later from there.
                     handler.sendMessage(handler.obtainMessage(1, request));
                  } else {
                     galraVikManager.sendResponse(-1, request.requestType);
                     LogUtils.logInfo(galraVikTag, "fail to send request msg, mHandler is null");
                  }
               }
            }
         }
         return;
      }
      case 22: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory accessory = ownerRef.outer;
         Objects.requireNonNull(accessory);
         if (item instanceof Record) {
            Record request = (Record) item;
            Objects.toString(accessory.channel);
            LogUtils.checkModuleLoggable("HandoffBtAcc");
            // A version query counts as a peer request only when the accessory runs inside
            // MainService and has a connection manager.
            if (accessory.context instanceof MainService) {
               HandoffConnMgr connManager = accessory.connManager;
               if (connManager != null) {
                  connManager.onPeerRequestReceived();
               }
            }
            if (request == null) {
               Log.e("HandoffBtAcc", "onRecvVersionQueryRequest request is null !");
            } else {
               // The PC's two Wi-Fi info texts go into the pairing Wi-Fi report (pcFirstInfo, pcSecondInfo).
               HandoffPairWifiEntry pairWifiEntry = HandoffConnMgr.getInstance().mWifiP2pInfo;
               if (pairWifiEntry != null) {
                  // The report fields are filled only while a pairing Wi-Fi entry exists. A query
                  // that comes without one leaves no trace in the report.
                  pairWifiEntry.auxText = request.title;
                  pairWifiEntry.auxTextSecond = request.description;
               }
               byte[] pcManagerFeatures = request.data;
               if (pcManagerFeatures == null) {
                  Log.e("HandoffBtAcc", "pcManagerFeatures is null");
               } else {
                  boolean isSupportVideoRecord;
                  // Feature arrays of 8 bytes or fewer are treated as lacking video recording,
                  // without reading any flag.
                  if (pcManagerFeatures.length > 8) {
                     isSupportVideoRecord = BrariLia.isFlag8Set(pcManagerFeatures);
                     SinkLogHelper.logStringAndFlag("onRecvVersionQueryRequest isSupportVideoRecord : ", isSupportVideoRecord, "HandoffBtAcc");
                  } else {
                     Log.e("HandoffBtAcc", "PC IS NOT SUPPORT NFC RECORD isSupportVideoRecord : false");
                     isSupportVideoRecord = false;
                  }
                  HandoffManager handoffManager = HandoffManager.getInstance();
                  Context context = accessory.context;
                  Objects.requireNonNull(handoffManager);
                  // The stored ability is written only while it reads false, so once it is true it
                  // stays true. For example, queries that report false, then true, then false
                  // leave it false, then true, then still true; the last case only logs.
                  if (!context.getSharedPreferences("coffee_mate_preference", 0)
                        .getBoolean("key_pc_video_record_ability", false)) {
                     HandoffManager prefsManager = HandoffManager.getInstance();
                     Context prefsContext = accessory.context;
                     Objects.requireNonNull(prefsManager);
                     SharedPreferences.Editor editor = prefsContext.getSharedPreferences("coffee_mate_preference", 0).edit();
                     editor.putBoolean("key_pc_video_record_ability", isSupportVideoRecord);
                     editor.commit();
                  } else {
                     SinkLogHelper.logStringAndFlag("isSupportVideoRecord = getPcVideoRecordAbility : ", isSupportVideoRecord, "HandoffBtAcc");
                  }
               }
               // The feature bytes and the peer's auth info are stored even when the feature array
               // is null. Later feature checks read them from here.
               PcFeatures.setPcManagerFeatures(request.data);
               HiChainPcAdapter.getInstance().setPeerAuthInfo(request.author, request.tag);
               Attachment response = new Attachment();
               int localVersionCode = EmuiUtils.getAppVersionCode(accessory.context);
               // An outdated version is logged and shown on the main screen. The reply is still
               // sent with code 0.
               int versionResult = EmuiUtils.compareVersion((Application) accessory.context.getApplicationContext(), request.id,
                     HandoffManager.getInstance().getRemotePairedDevicesType(accessory.context));
               if (versionResult == 1) {
                  AppLogger.warn("HandoffBtAcc",
                        TextHelper.startBuilder("phone version is too old. recv version code is ").append(request.id).toString());
               }
               if (versionResult != 0) {
                  HandoffConnManager.getInstance().notifyVersionUnMatched(versionResult == 1, false);
               }
               // The three ability bytes are, in order: companion app available, 5 GHz supported,
               // and the GC methods loaded. Each is 1 or 0.
               byte[] abilities = {EmuiUtils.isCompanionAppAvailable(accessory.context) ? (byte) 1 : (byte) 0,
                     EmuiUtils.is5GHzSupported(accessory.context) ? (byte) 1 : (byte) 0,
                     WifiP2pHandoffManager.ensureGcMethodsLoaded() ? (byte) 1 : (byte) 0};
               response.kind = 0;
               int peerVersionCode = request.id;
               // answer with the lower of both versions
               if (peerVersionCode > localVersionCode) {
                  response.index = localVersionCode;
               } else {
                  response.index = peerVersionCode;
               }
               byte[] capabilities = ChipCapabilities.getCapabilities(accessory.context);
               // Byte 12 of the chip capabilities is cleared when a check is needed. Pair type 5
               // looks at the wired Windows cast switch and every other pair type looks at the
               // wireless one.
               if (ChipCapabilities.needsCapabilityCheck(accessory.context)) {
                  if (HandoffConnMgr.getInstance().mPairType == 5) {
                     if (!CastFeatures.isWiredWindowsCastEnabled()) {
                        capabilities[12] = 0;
                     }
                  } else if (!CastFeatures.isWirelessWindowsCastEnabled()) {
                     capabilities[12] = 0;
                  }
               }
               response.thumbnail = capabilities;
               response.content = abilities;
               HandoffConnMgr connManager = accessory.connManager;
               sendResponse: {
                  if (connManager != null) {
                     // The trace covers only the HiChain start. If there is no stored pair device,
                     // one is built from peerDeviceId with the service type as written.
                     HiTraceId traceId = HiTrace.begin(CollaborationBussinessType.RECONNECT.getName(), 0);
                     PairDevice pairDevice = connManager.mPairDev;
                     if (pairDevice == null) {
                        pairDevice = new PairDevice();
                        pairDevice.deviceId = connManager.peerDeviceId;
                        pairDevice.serviceType = "000005";
                     }
                     boolean hichainStarted = true;
                     // Because of the && check, initHichain is not called when the connection
                     // handler is null. Either failure sends the reply straight away below.
                     if (connManager.mConnHandler != null && HiChainPcAdapter.getInstance().initHichain(pairDevice)) {
                        connManager.mConnHandler.sendEmptyMessage(75);
                     } else {
                        Log.e("HandoffConnMgr", "isInitHichainForSts mConnHandler is null !");
                        hichainStarted = false;
                     }
                     HiTrace.end(traceId);
                     if (hichainStarted) {
                        // the response is sent once the HiChain session reports its result
                        HiChainPcAdapter hiChainManager = HiChainPcAdapter.getInstance();
                        BtAccessoryListener callback = new BtAccessoryListener(accessory, response);
                        HiChainManager session = hiChainManager.hiChainManager;
                        if (session != null) {
                           // BtAccessoryListener holds the accessory and the reply. If the adapter
                           // has no session, the callback is not stored and no reply is sent on
                           // this path.
                           session.stsInitCallback = callback;
                        }
                        break sendResponse;
                     }
                  }
                  // This direct send runs when there is no connection manager or HiChain did not
                  // start.
                  ModelChannel channel = accessory.channel;
                  if (channel != null) {
                     channel.send(response);
                  }
               }
               Objects.toString(accessory.channel);
               LogUtils.checkModuleLoggable("HandoffBtAcc");
            }
         }
         return;
      }
      case 23: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory accessory = ownerRef.outer;
         Objects.requireNonNull(accessory);
         // The first type 23 item of a connection stamps firstRequestTime, even when it is not a
         // setup request, and sets startTime only if it is still unset.
         if (HandoffBdReport.getConnectionEntry().firstRequestTime == 0L) {
            HandoffBdReport.getConnectionEntry().firstRequestTime = System.currentTimeMillis();
            if (HandoffBdReport.getConnectionEntry().getStartTime() == 0L) {
               HandoffBdReport.getConnectionEntry().startTime = System.currentTimeMillis();
            }
         }
         if (item instanceof ConnWifiP2pSetupRequest) {
            ConnWifiP2pSetupRequest request = (ConnWifiP2pSetupRequest) item;
            HiTrace.clearId();
            // Starts a P2P_CONNECT trace only on the first request and reuses the stored id after
            // that. The clearId calls before and after keep this trace from leaking into other
            // work.
            if (HandoffBdReport.getConnectionEntry().p2pTraceId == null) {
               HiTraceId traceId = HiTrace.begin(CollaborationBussinessType.P2P_CONNECT.getName(), 0);
               HandoffBdReport.getConnectionEntry().setP2pTraceId(traceId);
            } else {
               HiTrace.setId(HandoffBdReport.getConnectionEntry().p2pTraceId);
            }
            Objects.toString(accessory.channel);
            LogUtils.checkModuleLoggable("HandoffBtAcc");
            HandoffConnMgr connManager = accessory.connManager;
            if (connManager != null) {
               // With Wi-Fi off, pending Wi-Fi timeouts are cancelled and the connection fails
               // with -110 before the request is looked at.
               if (!HandoffRadioUtil.isWifiEnabled(connManager.mContext)) {
                  Log.w("HandoffConnMgr", "connectToDestWifi...wifi disabled");
                  connManager.cancelWifiTimeouts();
                  connManager.failConnectWifi(-110, false);
               } else if (request == null) {
                  Log.w("HandoffConnMgr", "connectToDestWifi: null request");
                  connManager.failConnectWifi(-19, false);
               } else if (HandoffManager.getInstance().getRemotePairedDevicesType(connManager.mContext) == 1
                     && !WifiDirectState.getInstance().available) {
                  Handler handler = connManager.mConnHandler;
                  if (handler != null) {
                     handler.removeMessages(29);
                     Message message = connManager.mConnHandler.obtainMessage();
                     message.what = 74;
                     message.arg1 = -4;
                     connManager.mConnHandler.sendMessage(message);
                  }
               } else {
                  LogUtils.checkModuleLoggable("HandoffConnMgr");
                  WifiEntry wifiEntry = connManager.wifiEntry;
                  if (wifiEntry != null) {
                     wifiEntry.targetAp = request.targetAp;
                  } else {
                     Log.e("HandoffConnMgr", "mWifiEntry is null");
                  }
                  Handler handler = connManager.mConnHandler;
                  if (handler != null) {
                     // Removing queued message 20 before posting the new one leaves only this
                     // request pending on that path. The target AP is stored on the Wi-Fi entry
                     // first so the handler can read it.
                     handler.removeMessages(20);
                     Handler connHandler = connManager.mConnHandler;
                     connHandler.sendMessage(connHandler.obtainMessage(20, 0, 0, request));
                  } else {
                     Log.e("HandoffConnMgr", "connectToDestWifi mConnHandler = null");
                  }
               }
            }
            // The report's target AP and its resolved AP type are set even when there is no
            // connection manager.
            HandoffBdReport.getWifiConnInfo().targetAp = request.targetAp;
            HandoffBdReport.getConnectionEntry().apType = ApTypeResolver.resolve(request.targetAp);
            HiTrace.clearId();
            AppLogger.debug("HandoffBtAcc", "auto connect to dest ap from main service.");
            Objects.toString(accessory.channel);
            LogUtils.checkModuleLoggable("HandoffBtAcc");
         }
         return;
      }
      case 24: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory accessory = ownerRef.outer;
         Objects.requireNonNull(accessory);
         if (item instanceof HeartbeatMessage) {
            Objects.toString(accessory.channel);
            LogUtils.checkModuleLoggable("HandoffBtAcc");
            // Each heartbeat is answered with an AckMessage whose code is 0. Without a channel it
            // goes unanswered.
            AckMessage msg = new AckMessage();
            msg.code = 0;
            ModelChannel channel = accessory.channel;
            if (channel != null) {
               channel.send(msg);
            }
            Objects.toString(accessory.channel);
            LogUtils.checkModuleLoggable("HandoffBtAcc");
         }
         return;
      }
      case 25: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory accessory = ownerRef.outer;
         Objects.requireNonNull(accessory);
         // A StatusCode item is accepted with no reply and no change of state.
         if (item instanceof StatusCode) {
            Objects.toString(accessory.channel);
            LogUtils.checkModuleLoggable("HandoffBtAcc");
         }
         return;
      }
      case 26: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory accessory = ownerRef.outer;
         Objects.requireNonNull(accessory);
         if (item instanceof Marker) {
            Objects.toString(accessory.channel);
            LogUtils.checkModuleLoggable("HandoffBtAcc");
            // Like the version query, this marks a peer request only inside MainService, then
            // answers with a Quota whose limit is 0.
            if (accessory.context instanceof MainService) {
               HandoffConnMgr connManager = accessory.connManager;
               if (connManager != null) {
                  connManager.onPeerRequestReceived();
               }
            }
            ModelChannel channel = accessory.channel;
            if (channel != null) {
               Quota ack = new Quota();
               ack.limit = 0;
               channel.send(ack);
            }
            Objects.toString(accessory.channel);
            LogUtils.checkModuleLoggable("HandoffBtAcc");
         }
         return;
      }
      // Any type not matched above is forwarded like types 1 to 10.
      default: {
         HandoffBtAccessory.OwnerRef ownerRef = this.owner;
         TlvItem item = (TlvItem) o;
         HandoffBtAccessory.sendConnSigMessage(ownerRef.outer, item);
         return;
      }
      }
   }

   /**
    * Any int is accepted as the type; values no case matches take the forwarding path. The owner
    * is kept as given and not checked for null here.
    */
   public HandoffMessageHandler(HandoffBtAccessory.OwnerRef owner, int messageType) {
      this.messageType = messageType;
      this.owner = owner;
   }
}
