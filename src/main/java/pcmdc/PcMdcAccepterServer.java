package pcmdc;

import android.content.Context;
import android.util.Log;

import app.handoff.channel.ModelChannel;
import app.handoff2.TextHelper;
import app.proto.messages.ConfigMessage;
import app.proto.messages.StatusMessage;
import app.tlv.TlvItem;
import handoff.auth.ParcelReceiver;
import handoff10.BluetoothChannel;
import stream.ControlChannel;
import util.HandoffRadioUtil;
import util.LogUtils;

import com.huawei.pcassistant.adapter.connection.ConflictControlManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PreemptionResultHandler;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

/**
 * Serves one MDC channel accepted from a PC. The PC's connect request (ConfigMessage) goes through
 * the conflict check; PreemptionResultHandler (kind 1) then starts the connection and answers the
 * PC through replyResult.
 */
public final class PcMdcAccepterServer extends ParcelReceiver {
    private static final String TAG = "Handoff-pcMdcAccepterServer";

    /**
     * Id of the PC on the current MDC link: its Bluetooth address.
     */
    public static String localDeviceId;

    public PcMdcAccepterServer(Context context, ModelChannel modelChannel, ControlChannel controlChannel) {
        super(context, modelChannel);
        if (controlChannel instanceof BluetoothChannel) {
            localDeviceId = ((BluetoothChannel) controlChannel).getRemoteAddress();
        }
    }

    @Override
    public void onDataReceived(TlvItem item) {
        if (!(item instanceof ConfigMessage)) {
            LogUtils.logInfo(TAG, "ignore message " + (item == null ? "null" : item.getTag()));
            return;
        }
        ConfigMessage configMessage = (ConfigMessage) item;
        // The same ids the connect intent carries: "00000" plus modelId, and the low byte of
        // subModelId as two hex digits.
        String moduleId = TextHelper.startBuilder("00000").append(configMessage.modelId).toString();
        String subModelId = Integer.toHexString(configMessage.subModelId & 0xff);
        if (subModelId.length() == 1) {
            subModelId = SinkLogHelper.concatStrings("0", subModelId);
        }
        LogUtils.logInfo(TAG, "connect request, moduleId=" + moduleId + ", subModelId=" + subModelId);
        ConflictControlManager.SingletonHolder.INSTANCE.requestTaskRun(
                new PreemptionResultHandler(this, configMessage, moduleId, subModelId, 1), localDeviceId);
    }

    public boolean isWifiSwitchOn() {
        return HandoffRadioUtil.isWifiEnabled(context);
    }

    /**
     * Answers the PC's connect request: 0 accepted, negative on failure.
     */
    public void replyResult(int result) {
        ModelChannel modelChannel = channel;
        if (modelChannel == null) {
            Log.e(TAG, "replyResult: channel is null");
            return;
        }
        StatusMessage response = new StatusMessage();
        response.status = result;
        LogUtils.logInfo(TAG, "replyResult: " + result);
        modelChannel.send(response);
    }
}
