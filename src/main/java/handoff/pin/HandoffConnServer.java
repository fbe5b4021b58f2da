/*
 * Handles incoming messages for PIN pairing and sink negotiation on one channel, and sends replies
 * over transChannel. onDataReceived picks a handler by the fixed type, and each handler switches
 * on the item's tag, then checks the item's runtime class before casting, dropping items that do
 * not match without error. Most handlers act by posting messages or state to shared singletons:
 * the sink connection manager, the transfer manager's handler, the session server and
 * PinConnManager's instance. Outgoing PIN cancel notifications carry code 1, the same code that
 * starts the confirm step when it arrives on the sink pair side.
 */
package handoff.pin;

import handoff.GarnetorDeviceStateMachine;
import handoff.GarnetorSourceManager;
import handoff.auth.ParcelReceiver;
import app.handoff.channel.ModelChannel;
import handoff4.ChannelConfig;
import handoff4.ThreadPoolUtil;
import handoff9.HandoffSinkZenleNexManager;
import handoff9.HandoffSinkZenleNexTransferManager;
import handoff9.TripleSessionCallback;
import handoff.protocol.ChannelMessage;
import app.handoff2.TextHelper;
import protocol.DeviceInfoPacket;
import protocol.EmptyMessage;
import app.handoff.message.ControlCodeMessage;
import app.handoff.message.IntMessage6401;
import app.handoff.message.PcPadConnectStopResponse;
import app.handoff.message.TripleDeviceConnectStatusMessage;
import app.handoff.model.PairDevice;
import app.handoff.connect.ConnectNotifyStateMachine;
import app.session.SessionServerManager;
import app.tlv.TlvItem;
import util.LogUtils;
import util.StorageUtils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PhonePadSinkConnManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
/**
 * Receives TLV items from one channel and routes them by type: 0 is the source pair role, 1 is
 * sink negotiation, and any other value is the sink pair role. Replies go out on transChannel.
 */
public final class HandoffConnServer extends ParcelReceiver {

    /**
     * Fixed at construction and read by both onDataReceived and sendPinCancelNotification; note
     * that type 1 is negotiation on receive but falls into the sink pair branch when a cancel is
     * sent.
     */
    public final int type;

    /**
     * mTransChannel
     */
    public ModelChannel transChannel;

    public HandoffConnServer(
        Context context, ModelChannel channel, int type) {
        super(context, channel);
        this.type = type;
        // transChannel starts as the same channel given to the superclass. It is public and may be
        // reassigned, so every send reads it once into a local and skips when it is null.
        transChannel = channel;
    }

    @Override
    public final void onDataReceived(TlvItem dataMsg) {
        switch (type) {
            case 0:
                sourcePairConnServerMessage(dataMsg);
                break;
            case 1:
                processHandoffSinkNegotiationConnServerMessage(dataMsg);
                break;
            default:
                processHandoffSinkPairConnServerMessage(dataMsg);
                break;
        }
    }

    /**
     * HandoffSinkNegotiationConnServer Message
     */
    private void processHandoffSinkNegotiationConnServerMessage(
        TlvItem dataMsg) {
        // The tag alone selects the handler, for example tag 2562 goes to the storage reply; tags
        // not listed are ignored.
        int parcelableId = dataMsg.getTag();
        TextHelper.logDebugStringInt("parcelableId: ", parcelableId,
            "HandoffSinkNegotiationConnServer");
        switch (parcelableId) {
            case 2562:
                processStorageInfoMessage(dataMsg);
                break;
            case 6274:
                processPcPadConnectStopResponse(dataMsg);
                break;
            case 4099:
                handleHandoffConnServerControlCommand(dataMsg);
                break;
            case 9985:
                processTripleDeviceConnectStatusMessage(dataMsg);
                break;
            default:
                break;
        }
    }

    private void processStorageInfoMessage(TlvItem dataMsg) {
        // Only an EmptyMessage counts as a storage request; any other item with this tag gets no
        // reply.
        if (!(dataMsg instanceof EmptyMessage)) {
            return;
        }
        DeviceInfoPacket deviceInfo = new DeviceInfoPacket();
        String storageStr = StorageUtils.getStorageSizeText(context);
        // 中间部分存在不可见字符，需要整体去掉
        storageStr = storageStr.replace("\u200F", "");
        storageStr = storageStr.replace("\u200E", "");
        storageStr = storageStr.replace("\u200C", "");
        // The reply reuses DeviceInfoPacket fields: deviceName carries the cleaned storage size
        // text, startTime the total storage byte count, and sequence is always 0.
        deviceInfo.deviceName = storageStr;
        deviceInfo.startTime = StorageUtils.getTotalStorageBytes();
        deviceInfo.sequence = 0;
        TextHelper.logDebugBuilderLong(
            TextHelper.startBuilder("totalMem: ").append(deviceInfo.deviceName)
                .append(", iTotalMem: "),
            deviceInfo.startTime, "HandoffSinkNegotiationConnServer");
        // Reading transChannel once into a local keeps the null check and the send on the same
        // reference even if the field is reassigned in between.
        ModelChannel mTransChannel = transChannel;
        if (mTransChannel != null) {
            mTransChannel.send(deviceInfo);
        }
    }

    private void processPcPadConnectStopResponse(TlvItem dataMsg) {
        if (!(dataMsg instanceof PcPadConnectStopResponse)) {
            return;
        }

        // A stop response removes any pending message 28 from the sink connection handler; when
        // that handler is null the response has no effect.
        Handler connHandler = HandoffSinkConnManager.getInstance().connHandler;
        if (connHandler != null) {
            connHandler.removeMessages(28);
        }
    }

    private void handleHandoffConnServerControlCommand(TlvItem dataMsg) {
        HandoffSinkZenleNexTransferManager mZenleNexTransferManager =
            HandoffSinkZenleNexManager.getInstance().primaryChannel;
        // With no primary transfer channel the message is dropped before the type check and
        // without a log line.
        if (mZenleNexTransferManager != null) {
            LogUtils.logInfo(
                "HandoffSinkZenleNexTransferManager",
                "handleHandoffConnServerControlCommand");
            if (!(dataMsg instanceof ChannelMessage)) {
                return;
            }
            ChannelMessage controlMessage = (ChannelMessage)dataMsg;
            // controlMessage type==6 / subType = 1
            if (controlMessage.connType == 6
                && controlMessage.busiType == 1) {
                LogUtils.logInfo(
                    "HandoffSinkZenleNexTransferManager",
                    "startSinkSocketServerTransfer");
                mZenleNexTransferManager.transferHandler.sendEmptyMessage(8);
            }
        }
    }

    private void processTripleDeviceConnectStatusMessage(TlvItem dataMsg) {
        if (!(dataMsg instanceof TripleDeviceConnectStatusMessage)) {
            return;
        }
        TripleDeviceConnectStatusMessage tripleMsg =
            (TripleDeviceConnectStatusMessage)dataMsg;
        HandoffSinkZenleNexManager nbManager =
            HandoffSinkZenleNexManager.getInstance();
        int deviceStatus = tripleMsg.status;
        String peerDeviceId = tripleMsg.deviceName;
        // A null or empty peer id stops here, before the status is logged or any session is
        // touched.
        if (TextUtils.isEmpty(peerDeviceId)) {
            Log.e("HandoffSinkZenleNexManager",
                "updateTripleDeviceClipStatus peerDeviceId is null");
            return;
        }
        SinkLogHelper.appendAndLogEncoded(peerDeviceId,
            TextHelper.buildStringIntString("updateTripleDeviceClipStatus deviceStatus: ",
                deviceStatus, ",peerDeviceId:"),
            "HandoffSinkZenleNexManager");
        // Status 1 opens a client session for the peer with a callback holding the manager and
        // peer id; 0 closes the current triple session if one exists; any other value is only
        // logged.
        if (deviceStatus == 1) {
            // open the phone-pad triple device session
            SessionServerManager.createClientSession(
                new ChannelConfig(peerDeviceId,
                    "com.huawei.pcassistant.triple-devices-phone-pad-session",
                    ChannelType.DEFAULT_CHANNEL, new int[]{3}),
                new TripleSessionCallback(nbManager, peerDeviceId));
        } else if (deviceStatus == 0) {
            if (nbManager.tripleSession != null) {
                LogUtils.logInfo("HandoffSinkZenleNexManager",
                    "closeTripleSessionChannel.");
                nbManager.tripleSession.close();
                // Clearing the reference makes a repeated status 0 a no-op and leaves the slot
                // empty for the session a later status 1 may store.
                nbManager.tripleSession = null;
            }
        } else {
            com.huawei.pcassistant.service.sink.SinkLogHelper.logErrorWithCode("meaningless deviceStatus :", deviceStatus,
                "HandoffSinkZenleNexManager");
        }
    }

    private void sourcePairConnServerMessage(TlvItem dataMsg) {
        int dataId = dataMsg.getTag();
        TextHelper.logDebugStringInt("get data id: ", dataId,
            "HandoffSourcePairConnServer");
        // The source pair role handles only tag 1281, the PIN code notification, and tag 6401, the
        // wait-confirm result.
        switch (dataId) {
            case 1281:
                processPinCodeNotification(dataMsg);
                break;
            case 6401:
                processWaitConfirmResult(dataMsg);
                break;
            default:
                break;
        }
    }

    private void processPinCodeNotification(TlvItem dataMsg) {
        LogUtils.logInfo("HandoffSourcePairConnServer",
            "processPinCodeNotification.");
        if (!(dataMsg instanceof ControlCodeMessage)) {
            return;
        }
        ControlCodeMessage controlMessage = (ControlCodeMessage)dataMsg;
        // The code goes straight to the shared PinConnManager; only code 1 causes any action
        // there.
        PinConnManager.InstanceHolder.INSTANCE.onPinResult(controlMessage.code);
    }

    private void processWaitConfirmResult(TlvItem dataMsg) {
        if (!(dataMsg instanceof IntMessage6401)) {
            return;
        }
        PinConnManager manager = PinConnManager.InstanceHolder.INSTANCE;
        int result = ((IntMessage6401)dataMsg).value;
        // Status stays 0 unless the peer answered 0: then status becomes -3, the notify machine
        // gets message 20 and the device state machine gets message 8 with the device id, or null
        // when no device is set.
        int status = 0;
        LogUtils.logInfo("HandoffSourcePinConnManager",
            "onWaitConfirmResult:" + result);
        // The confirm result is recorded for every value before the branch, so the source manager
        // sees nonzero results too.
        GarnetorSourceManager.InstanceHolder.INSTANCE.setConfirmResult(result);
        if (result == 0) {
            status = -3;
            ConnectNotifyStateMachine.getInstance().sendMessage(20);
            GarnetorDeviceStateMachine stateMachine =
                GarnetorDeviceStateMachine.getInstance((Context) manager.context);
            PairDevice device = manager.device;
            stateMachine.sendMessage(8, device != null ? device.deviceId : null);
        }
        // updateStatus runs for every result, writing 0 or -3 into the device's sinkType and
        // posting message 60.
        manager.updateStatus(status);
    }

    private void processHandoffSinkPairConnServerMessage(TlvItem dataMsg) {
        int dataId = dataMsg.getTag();
        TextHelper.logDebugStringInt("get data id: ", dataId, "HandoffSinkPairConnServer");
        // The sink pair role reacts only to tag 1281; every other tag is logged and dropped.
        switch (dataId) {
            case 1281:
                processPinCodeNotificationMessage(dataMsg);
                break;
            default:
                break;
        }
    }

    private void processPinCodeNotificationMessage(TlvItem dataMsg) {
        LogUtils.logInfo("HandoffSinkPairConnServer",
            "processPinCodeNotificationMessage.");
        if (!(dataMsg instanceof ControlCodeMessage)) {
            return;
        }
        ControlCodeMessage controlMessage = (ControlCodeMessage)dataMsg;
        // Only code 1 moves the sink into state 5; other codes are ignored after the type check.
        if (controlMessage.code == 1) {
            HandoffSinkConnManager manager = HandoffSinkConnManager.getInstance();
            manager.updateState(5);
            // Message 12 is the wait-for-user-confirm step, with the peer's pair info.
            manager.sendSinkConnMessage(12, PhonePadSinkConnManager.SingletonHolder.instance.connectInfo);
        }
    }

    /**
     * sendParcelableModel
     *
     * @param model model
     */
    public final synchronized void sendParcelable(TlvItem model) {
        LogUtils.logInfo("HandoffSinkNegotiationConnServer",
            "sendParcelableModel");
        ModelChannel mTransChannel = transChannel;
        if (mTransChannel != null) {
            mTransChannel.send(model);
        }
    }

    public final void sendPinCancelNotification() {
        // Type 0 sends the source pair cancel; every other type, including 1, sends the sink pair
        // cancel.
        switch (type) {
            case 0:
                sendSourcePairPinCancelNotification();
                break;
            default:
                sendSinkPairPinCancelNotification();
                break;
        }
    }

    private void sendSourcePairPinCancelNotification() {
        LogUtils.logInfo("HandoffSourcePairConnServer",
            "sendPinCancelNotification");
        ControlCodeMessage mControlMessage = new ControlCodeMessage();
        mControlMessage.code = 1;
        // The source path hands the channel and message to ThreadPoolUtil's postWrite instead of
        // calling send itself as the sink path does.
        ThreadPoolUtil.InstanceHolder.INSTANCE.postWrite(transChannel, mControlMessage);
    }

    private void sendSinkPairPinCancelNotification() {
        ControlCodeMessage mControlMessage = new ControlCodeMessage();
        mControlMessage.code = 1;
        // The sink path sends on the calling thread and skips the send when transChannel is null.
        ModelChannel mTransChannel = transChannel;
        if (mTransChannel != null) {
            mTransChannel.send(mControlMessage);
        }
    }

}
