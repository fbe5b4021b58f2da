/*
 * Tracks an account connection state and reports Bluetooth connection progress as a JSON event
 * through OneHopServiceBinder. getInstance creates one shared object on first use. The object
 * holds the state, where 1 means the same account and 2 is the starting value, a pending
 * errorCode, and an optional handler for two timeout messages: 3 for a connect timeout and 4 for a
 * command timeout. reportAccountBtConnectEvent builds the event and fills errorCode only for the
 * connect-failed event. It then cancels both timeouts unless the event is the connecting one, and
 * clears errorCode after each report.
 */
package app.garnetor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.handoff.EmcomConnectManager;

import app.handoff2.TextHelper;

import app.veldalin.OneHopServiceBinder;

import com.huawei.pcassistant.collaboration.garnetor.GarneTorEvent;

import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

import util.LogUtils;

public final class GarneTorManager {
    /**
     * Volatile, so the double-checked creation in getInstance hands other threads a fully built
     * object.
     */
    public static volatile GarneTorManager instance;
    public boolean connected;
    public int errorCode;
    /**
     * May stay null; reportAccountBtConnectEvent then skips cancelling timeouts.
     */
    public GarneTorHandler handler;
    /**
     * isSameAccount treats only 1 as the same account; the constructor starts it at 2.
     */
    public int state;

    public final class GarneTorHandler extends Handler {
        public GarneTorHandler(Looper looper, Context context) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            int what = message.what;
            if (what != 3) {
                if (what != 4) {
                    LogUtils.logInfo("handoff-GarneTorManager", "ignore other msgId.");
                    return;
                }
                // For message 4, arg1 carries the command type; values other than 1 and 2 are
                // logged and dropped.
                int cmdType = message.arg1;
                TextHelper.logDebugStringInt("handleCmdTimeOut cmdType: ", cmdType, "handoff-GarneTorManager");
                if (cmdType == 1) {
                    EmcomConnectManager.getInstance();
                    throw null;
                } else if (cmdType != 2) {
                    LogUtils.logInfo("handoff-GarneTorManager", "ignore this cmdType.");
                } else {
                    EmcomConnectManager.getInstance();
                    throw null;
                }
            } else {
                // Message 3 is the connect timeout; it is only logged here.
                LogUtils.logInfo("handoff-GarneTorManager", "handle garnetor connect timeout event.");
                Log.e("handoff-GarneTorManager", "handleGarnetorConnectTimeOutEvent mDeviceProfile is null.");
            }
        }
    }

    public interface DeviceState {
    }

    public GarneTorManager() {
        this.state = 2;
        this.connected = false;
        this.errorCode = 0;
    }

    public static GarneTorManager getInstance() {
        if (instance == null) {
            synchronized (GarneTorManager.class) {
                if (instance == null) {
                    instance = new GarneTorManager();
                }
            }
        }
        return instance;
    }

    public boolean isSameAccount() {
        if (this.state == 1) {
            LogUtils.logInfo("handoff-GarneTorManager", "is same account.");
            return true;
        }
        LogUtils.logInfo("handoff-GarneTorManager", "is not same account.");
        return false;
    }

    public boolean reportAccountBtConnectEvent(Context context, int processState, String brMac) {
        TextHelper.logDebugStringInt("reportAccountBtConnectEvent value : ", processState, "handoff-GarneTorManager");
        if (context == null) {
            Log.e("handoff-GarneTorManager", "reportAccountBtConnectEvent, context is null");
            return false;
        }
        JSONObject jSONObject = new JSONObject();
        try {
            // Optional.empty().orElse(null) is always null, and org.json's put with a null value
            // stores no mapping, so the deviceId key is left out of the event.
            jSONObject.put("deviceId", Optional.empty().orElse(null));
            jSONObject.put("deviceType", "00C");
            jSONObject.put("processState", processState);
            jSONObject.put("brMac", brMac);
            int code = 0;
            // Only the connect-failed event carries a non-zero code: with errorCode 0 it reports
            // 7004, with errorCode 12 it reports 12; every other event reports 0.
            if (processState == GarneTorEvent.CONNECT_FAILED_EVENT.getEventType()) {
                code = this.errorCode != 0 ? this.errorCode : 7004;
            }
            LogUtils.logInfo("handoff-GarneTorManager", "get garnetor connect errorCode : " + code);
            jSONObject.put("errorCode", code);
            // Any event other than connecting ends the attempt, so both pending timeouts (3 and 4)
            // are cancelled; a connecting event leaves them armed.
            if (processState != GarneTorEvent.CONNECTING_EVENT.getEventType() && this.handler != null) {
                this.handler.removeMessages(3);
                this.handler.removeMessages(4);
            }
            // Cleared before sending, so a stored code applies to one report only.
            this.errorCode = 0;
            OneHopServiceBinder.getInstance(context).reportEvent(jSONObject.toString());
            return true;
        } catch (JSONException e) {
            Log.e("handoff-GarneTorManager", "reportAccountBtConnectEvent get exception!");
            return false;
        }
    }
}
