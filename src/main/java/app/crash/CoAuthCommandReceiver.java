/*
 * Routes TLV items arriving on a model channel to the CoAuthManager singleton by turning each
 * recognized tag into a handler message. Only a receiver built with type 0 acts; any other type
 * drops every item. Tag 513 forwards a control code, tag 1025 carries a business type and command
 * pair that maps to an unlock-related message, and tag 1793 carries the peer service's init
 * result, which sets the manager's connected flag the first time it succeeds.
 */
package app.crash;

import android.os.Handler;
import android.util.Log;

import java.util.Objects;

import app.handoff.channel.ModelChannel;
import app.handoff.message.ControlIntMessage;
import app.handoff.message.IntMessage1793;
import app.handoff.message.TwoIntMessage;
import handoff.base.HandoffBase;
import app.handoff2.TextHelper;
import app.tlv.TlvItem;
import util.LogUtils;

/**
 * Receiver whose behavior is picked by type; the channel passed to the constructor goes to the
 * base class, which delivers items to onDataReceived.
 */
public final class CoAuthCommandReceiver extends HandoffBase {
    /**
     * Picks the dispatch branch in onDataReceived; only 0 has one.
     */
    public final int type;

    @Override // handoff.base.HandoffBase
    public final void onDataReceived(TlvItem tlvItem) {
        switch (this.type) {
            case 0:
                // The tag picks the expected message kind, and each branch also checks the runtime
                // class before casting, so an item whose tag and class disagree is dropped without
                // a log.
                int tag = tlvItem.getTag();
                TextHelper.logDebugStringInt("receive parcelableId = ", tag, "Handoff-SourceCoAuthServer");
                if (tag != 513) {
                    if (tag != 1025) {
                        if (tag == 1793 && (tlvItem instanceof IntMessage1793)) {
                            IntMessage1793 initResultMessage = (IntMessage1793) tlvItem;
                            CoAuthManager coAuthManager = CoAuthManager.SingletonHolder.INSTANCE;
                            Objects.requireNonNull(coAuthManager);
                            int initResult = initResultMessage.value;
                            TextHelper.logDebugStringInt("receiveCoAuthServiceInitResultNotify, initResult: ", initResult, "Handoff-SourceCoAuthManager");
                            // After the first success, later init notifications only log and
                            // return, so a repeated success never posts a second connected
                            // message.
                            if (coAuthManager.serviceConnected) {
                                LogUtils.logInfo("Handoff-SourceCoAuthManager", "sink coauth service has connnected.");
                                return;
                            } else if (initResult == 1) {
                                coAuthManager.serviceConnected = true;
                                Handler handler = coAuthManager.handler;
                                if (handler != null) {
                                    handler.removeMessages(CoAuthManager.HANDLER_MSG_COAUTH_CONNECTED);
                                } else {
                                    Log.e("Handoff-SourceCoAuthManager", "sendMessageToHandler: obtainMessage get null: msgId 1");
                                }
                                coAuthManager.sendMessageToHandler(CoAuthManager.HANDLER_MSG_COAUTH_CONNECTED, null);
                                return;
                            } else {
                                // Any other result, such as 17, is passed as the message object so
                                // the failure handler can tell codes apart.
                                coAuthManager.sendMessageToHandler(CoAuthManager.HANDLER_MSG_COAUTH_CONNECT_FAILED, initResult);
                                return;
                            }
                        }
                        return;
                    } else if (tlvItem instanceof TwoIntMessage) {
                        CoAuthManager coAuthManager2 = CoAuthManager.SingletonHolder.INSTANCE;
                        TwoIntMessage twoIntMessage = (TwoIntMessage) tlvItem;
                        Objects.requireNonNull(coAuthManager2);
                        int businessType = twoIntMessage.first;
                        int command = twoIntMessage.second;
                        TextHelper.logDebugFiveParts("receiveUnlockCommand, businessType: ", businessType, ", command: ", command, "Handoff-SourceCoAuthManager");
                        // Only business type 1 is handled, and other types return without a log.
                        // For example, first=1 and second=2 posts message 10 with payload 1;
                        // first=1 and second=1 posts message 8 with no payload.
                        if (businessType == 1) {
                            if (command == 1) {
                                coAuthManager2.sendMessageToHandler(8, null);
                                return;
                            } else if (command == 2) {
                                coAuthManager2.sendMessageToHandler(10, 1);
                                return;
                            } else {
                                Log.e("Handoff-SourceCoAuthManager", "invalid command");
                                return;
                            }
                        }
                        return;
                    } else {
                        return;
                    }
                }
                // Tag 513 passes the control code through unchanged as the object of message 6.
                if (tlvItem instanceof ControlIntMessage) {
                    CoAuthManager coAuthManager3 = CoAuthManager.SingletonHolder.INSTANCE;
                    ControlIntMessage controlIntMessage = (ControlIntMessage) tlvItem;
                    Objects.requireNonNull(coAuthManager3);
                    coAuthManager3.sendMessageToHandler(6, controlIntMessage.code);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * The type is fixed at construction and decides the branch for the receiver's whole life.
     */
    public CoAuthCommandReceiver(ModelChannel modelChannel, int type) {
        super(modelChannel);
        this.type = type;
    }
}
