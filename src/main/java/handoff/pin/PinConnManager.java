/*
 * Holds the state of one PIN pairing attempt as a shared singleton: the peer device, the input
 * listener, the pair channel and two flags. handlePinInputActivity resets the HiChain adapter's
 * auth fields, names the peer, starts a PAKE session when pairChannel is set, and installs a
 * callback dispatcher. Results arrive from HandoffConnServer through onPinResult and updateStatus,
 * while input events reach the listener through PinHandler, which runs on the looper returned by
 * HandoffThread.ensureLooper.
 */
package handoff.pin;

import handoff.GarnetorDeviceStateMachine;
import hichain.HiChainPcAdapter;
import handoff.callbacks.CallbackDispatcher;
import app.handoff.channel.HandoffChannel;
import handoff8.HandoffActionConsumer;
import app.handoff.connect.ConnectNotifyStateMachine;
import app.handoff.model.PairDevice;
import app.handoff12.HandoffConnMgr;
import app.handoff12.HandoffThread;
import app.handoff2.TextHelper;
import util.LogUtils;
import store.BaseStore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.huawei.pcassistant.adapter.pinconnection.PinCodeInputActivity;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

public final class PinConnManager extends BaseStore {

    public HandoffConnServer server = null;

    public PairDevice device = null;

    public String sessionId = null;

    public HandoffChannel pairChannel = null;

    public PinInputListener listener = null;

    /**
     * Whether this phone must verify the peer by PIN; set per connection by the source connect.
     */
    public Boolean pinVerifyNeeded = Boolean.FALSE;

    /**
     * True from the PIN input start until its screen finishes.
     */
    public volatile boolean inputingPin = false;

    public PinConnManager() {
        super(2, null);
        // The inherited handler runs on the HandoffThread looper, so listener callbacks from
        // PinHandler happen on that thread, not the caller's.
        handler = new PinHandler(HandoffThread.ensureLooper());
    }

    public static final class InstanceHolder {
        /**
         * Held in a nested class, so the JVM creates the single instance on first access to
         * INSTANCE and does so once, across all threads.
         */
        public static final PinConnManager INSTANCE = new PinConnManager();
    }

    public final void handlePinInputActivity(PairDevice aDevice,
        PinInputListener lis) {
        LogUtils.logInfo("HandoffSourcePinConnManager",
            "handlePinInputActivity");
        listener = lis;
        device = aDevice;
        ((AtomicInteger) counter).set(0);
        inputingPin = true;

        // 开始PAKE协商
        HiChainPcAdapter hiChainManager = HiChainPcAdapter.getInstance();
        // Every pending auth field is cleared before the new peer is set, so no request, response,
        // key or code from a prior attempt reaches the new PAKE session.
        hiChainManager.authFinished = false;
        hiChainManager.peer = null;
        hiChainManager.sessionKey = null;
        hiChainManager.pendingRequest = null;
        hiChainManager.pendingResponse = null;
        hiChainManager.authCode = null;
        HiChainPcAdapter.getInstance().peer = device;
        if (pairChannel != null) {
            HiChainPcAdapter.getInstance()
                .startPakeSession(pairChannel, null, "PAKE_SESSION", true);
        } else {
            Log.e("HandoffSourcePinConnManager",
                "mPairTransChannel is null");
        }
        // The dispatcher is assigned after the session start call returns, and the notify state
        // machine gets message 17 whether or not a session was started.
        HiChainPcAdapter.getInstance().callback =
            new CallbackDispatcher(this, 6);
        ConnectNotifyStateMachine.getInstance().sendMessage(17);
    }

    public final void removePinInputActivity() {
        LogUtils.logInfo("HandoffSourcePinConnManager",
            "removePinInputActivity");
        ((Handler) handler).removeMessages(2);
        if (PinCodeInputActivity.activityRef != null
            && PinCodeInputActivity.activityRef.get() != null) {
            PinCodeInputActivity.activityRef.get().finish();
        }
    }

    public final boolean isPinActive() {
        // Boolean.TRUE.equals treats a null pinVerifyNeeded as false instead of throwing on
        // unboxing.
        return Boolean.TRUE.equals(pinVerifyNeeded);
    }

    public final boolean isPinWaiting() {
        return inputingPin;
    }

    public final void setInputingPin(boolean inputing) {
        inputingPin = inputing;
    }

    public final void onPinResult(int result) {
        // Only result 1 acts: the notify machine gets message 5 and the device state machine gets
        // message 8 with the device id, or null when no device is set.
        if (result == 1) {
            ConnectNotifyStateMachine.getInstance().sendMessage(5);
            GarnetorDeviceStateMachine
                .getInstance((Context) context)
                .sendMessage(8, device != null ? device.deviceId : null);
        }
    }

    public final void updateStatus(int result) {
        // sinkType is written only when both the device and its config exist, but message 60 is
        // still posted, carrying device even when it is null.
        if (device != null && device.connectConfig != null) {
            device.connectConfig.sinkType = result;
        }
        Handler connHandler = HandoffConnMgr.getInstance().mConnHandler;
        if (connHandler != null) {
            connHandler.sendMessage(
                connHandler.obtainMessage(60, 0, 0, device));
        }
    }

    public interface PinInputListener {

        void onCodeEntered(String pinCode);

        void onCancelled();

        void onDismissed();

    }

    public final class PinHandler extends Handler {

        public PinHandler(Looper looper) {
            super(looper, null);
        }

        @Override
        public final void handleMessage(Message msg) {
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("msg.what:"), msg.what,
                "HandoffSourcePinConnManager");
            Object obj = msg.obj;
            switch (msg.what) {
                case 0:
                    // Message 0 must carry the entered code as a String; any other obj, or a
                    // missing listener, drops it.
                    if (obj instanceof String && listener != null) {
                        listener.onCodeEntered((String)obj);
                    }
                    break;
                case 1:
                    if (listener != null) {
                        listener.onCancelled();
                    }
                    // After a cancel, HANDLER_REMOVE_STATE is applied to the handler; Optional
                    // skips this when handler is null.
                    Optional.ofNullable((Handler) handler)
                        .ifPresent(HandoffActionConsumer.HANDLER_REMOVE_STATE);
                    break;
                case 2:
                    if (listener != null) {
                        listener.onDismissed();
                    }
                    break;
                default:
                    break;
            }
        }

    }

}
