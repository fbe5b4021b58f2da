/*
 * Receives TLV parcels on the clipboard channel and routes each one by tag to the clipboard data
 * sink, to the transfer manager's state and handler, or to the not-supported notice. Tag 259
 * carries raw clipboard bytes, 514 announces an incoming transfer length, 642 acknowledges the
 * transfer handshake, 898 reports the data path going up or down, 1283 posts message 6 to the
 * transfer handler, and 1539 reports an unsupported transfer. Any other tag is logged as invalid.
 * A known tag whose item has an unexpected class is dropped without a log.
 */
package handoff5;

import android.util.Log;

import app.handoff.clip.HandoffClipChannelManager;
import app.handoff.clip.HandoffClipChannelTransferManager;
import app.handoff.clip.HandoffClipSyraTecManager;
import app.handoff2.TextHelper;
import app.tlv.TlvItem;
import devicelimit.ConnectionManager;
import protocol.AckMessage;
import protocol.BinaryMessage;
import protocol.IntMessageEightNineEight;
import protocol.SingleValueMessage;
import protocol.ValueMessage;

import com.huawei.naturalbase.service.HandoffClipboardManager;
import com.huawei.naturalbase.service.NBClipboardManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import session.SessionConfig;
import util.LogUtils;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

public final class HandoffClipChannelListener implements ConnectionManager.ModelMessageCallback {
    public final HandoffClipChannelManager manager;

    public HandoffClipChannelListener(HandoffClipChannelManager handoffClipChannelManager) {
        this.manager = handoffClipChannelManager;
    }

    // Dispatches parcels received on the clipboard channel by their tag.
    @Override
    public final void onModelMessage(TlvItem tlvItem) {
        String logTag;
        int length;
        HandoffClipChannelManager handoffClipChannelManager = this.manager;
        // z has two uses: for tag 898 it means the data path is connected, and for tag 514 it
        // means the session config has transport enabled.
        boolean z = false;
        Objects.requireNonNull(handoffClipChannelManager);
        int tag = tlvItem.getTag();
        TextHelper.logDebugStringInt("(debugcomm) HANDOFF ZENLENEX receive:", tag, "HandoffClipChannelManager");
        if (tag == 259) {
            if (tlvItem instanceof BinaryMessage) {
                byte[] bArr = ((BinaryMessage) tlvItem).data;
                // A binary message with null data is ignored; otherwise the whole array is handed
                // over with its own length.
                if (bArr != null) {
                    StringBuilder startBuilder = TextHelper.startBuilder("(debugcomm) Receive data from ble. length = ");
                    TextHelper.logDebugBuilderInt(startBuilder, bArr.length, "HandoffClipChannelManager");
                    handoffClipChannelManager.clipboardManager.onDataReceived(bArr, bArr.length);
                }
            }
        } else if (tag != 514) {
            if (tag != 642) {
                if (tag == 898) {
                    if (tlvItem instanceof IntMessageEightNineEight) {
                        HandoffClipChannelTransferManager handoffClipChannelTransferManager = handoffClipChannelManager.channel;
                        // Command 0 means connected and any other value means disconnected; the
                        // flag is stored before the handler gets message 4 for connected or 5 for
                        // disconnected, so the handler reads the new state.
                        if (((IntMessageEightNineEight) tlvItem).command == 0) {
                            z = true;
                        }
                        Objects.requireNonNull(handoffClipChannelTransferManager);
                        LogUtils.checkModuleLoggable("HandoffClipChannelTransferManager");
                        handoffClipChannelTransferManager.dataPathConnected = z;
                        handoffClipChannelTransferManager.syraTecHandler.sendMessage(handoffClipChannelTransferManager.syraTecHandler.obtainMessage(handoffClipChannelTransferManager.dataPathConnected ? 4 : 5));
                    }
                } else if (tag != 1283) {
                    if (tag != 1539) {
                        // Only unknown tags reach this branch, because 259, 514, 642, 898, 1283
                        // and 1539 are all handled above.
                        SinkLogHelper.logErrorWithCode("receive invalid parcelable id. id=", tag, "HandoffClipChannelManager");
                    } else if (tlvItem instanceof SingleValueMessage) {
                        int value = ((SingleValueMessage) tlvItem).value;
                        HandoffClipboardManager handOffClipBoarManager = NBClipboardManager.getInstance().getHandOffClipBoarManager();
                        // The clipboard manager may be absent, in which case the not-supported
                        // value is dropped.
                        if (handOffClipBoarManager != null) {
                            handOffClipBoarManager.onReceiveNotSupportTransFer(value);
                        }
                    }
                } else {
                    HandoffClipChannelTransferManager handoffClipChannelTransferManager = handoffClipChannelManager.channel;
                    Objects.requireNonNull(handoffClipChannelTransferManager);
                    LogUtils.checkModuleLoggable("HandoffClipChannelTransferManager");
                    handoffClipChannelTransferManager.syraTecHandler.sendMessage(handoffClipChannelTransferManager.syraTecHandler.obtainMessage(6));
                }
            } else if (tlvItem instanceof AckMessage) {
                HandoffClipChannelTransferManager handoffClipChannelTransferManager = handoffClipChannelManager.channel;
                AckMessage ackMessage = (AckMessage) tlvItem;
                Objects.requireNonNull(handoffClipChannelTransferManager);
                boolean isSuccess = ackMessage.code == 0;
                SinkLogHelper.logStringAndFlag("onRemoteResponseTransferHandShake, isSuccess = ", isSuccess, "HandoffClipChannelTransferManager");
                // started never goes back to false here: a failed ack keeps an earlier success, so
                // started true followed by code 1 leaves it true.
                handoffClipChannelTransferManager.started = isSuccess || handoffClipChannelTransferManager.started;
                // Counting down the current latch releases the thread waiting on this handshake,
                // and the fresh latch of one makes the next handshake wait again.
                handoffClipChannelTransferManager.recvDoneLatch.countDown();
                handoffClipChannelTransferManager.recvDoneLatch = new CountDownLatch(1);
            }
        } else if (tlvItem instanceof ValueMessage) {
            HandoffClipChannelTransferManager handoffClipChannelTransferManager = handoffClipChannelManager.channel;
            ValueMessage valueMessage = (ValueMessage) tlvItem;
            Objects.requireNonNull(handoffClipChannelTransferManager);
            length = valueMessage.value;
            LogUtils.checkModuleLoggable("HandoffClipChannelTransferManager");
            logTag = "HandoffClipChannelTransferManager";
            LogUtils.logInfo(logTag, "(debugcomm) START receive. length = " + length);
            // Under dataLock, setTransferStatusAndData(2, length, null, true) claims the transfer;
            // false means another task holds it, so only a negative ack is sent and the peer may
            // retry.
            synchronized (handoffClipChannelTransferManager.dataLock) {
                if (!handoffClipChannelTransferManager.setTransferStatusAndData(2, length, null, true)) {
                    Log.w(logTag, "(debugcomm) END receive - res FALSE. length = " + length + "(Task conflict, may retry)");
                    handoffClipChannelTransferManager.sendTransferAck(false);
                } else {
                    handoffClipChannelTransferManager.sendTransferAck(true);
                    HandoffClipSyraTecManager handoffClipSyraTecManager = handoffClipChannelTransferManager.syraTecManager;
                    // A missing manager or session config counts as transport not set, so the init
                    // request is still sent.
                    if (handoffClipSyraTecManager != null) {
                        SessionConfig sessionConfig = handoffClipSyraTecManager.config;
                        if (sessionConfig != null && sessionConfig.transport) {
                            z = true;
                        }
                    }
                    // With transport set, no init request is sent after the positive ack;
                    // otherwise sendTransferInitRequest asks the peer to start sending.
                    if (z) {
                        LogUtils.checkModuleLoggable("HandoffClipChannelTransferManager");
                    } else {
                        handoffClipChannelTransferManager.sendTransferInitRequest();
                    }
                }
            }
        }
    }
}
