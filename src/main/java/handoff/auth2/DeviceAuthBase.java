/*
 * Runs one device-authentication attempt on a private HandlerThread, using two delayed messages as
 * timeouts: message 0 guards a device-info request and message 1, when posted, ends the attempt
 * with an error code. Subclasses start the attempt through startAuthRequest. notifyAuthResult
 * finishes it. It cancels message 1, clears authInProgress, reports the result to the source
 * connection held in authSession, and removes cancelListener from ConnectNotifyStateMachine.
 * requestDeviceInfo and notifyRequestResult hand a stored callback exactly one result, 0 on
 * completion or 1 on timeout, whichever comes first.
 */
package handoff.auth2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.huawei.android.emcom.HwErrorCodeParseUtil;

import app.handoff.connect.ConnectNotifyStateMachine;
import handoff.HandoffComponentInitiator;
import util.LogUtils;
import handoff4.PadCommonUtils;
import app.handoff.dfx.HandoffBdReport;
import handoff.source.PhonePadSourceConnect2;
import handoff.source.SourceRef;
import app.handoff2.TextHelper;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DeviceAuthBase {
    private static final String TAG = "Handoff-DeviceAuthBase";
    public Context context = null;
    public HandlerThread handlerThread = null;
    public AuthHandler messageHandler = null;
    public AuthResultCallback resultCallback = null;
    public AuthSession authSession = null;
    public long timeoutMs = 20000L;
    public String deviceId;
    /**
     * Reset to false by every notifyAuthResult, whatever the result.
     */
    public AtomicBoolean authInProgress = new AtomicBoolean(false);
    /**
     * A connection-state change cancels the attempt. The extra bundle is dispatched first, then
     * the attempt ends with result 9. notifyAuthResult removes this same instance from the
     * listener list, so the field must not be replaced while it is registered.
     */
    public ConnectNotifyStateMachine.ConnectListener cancelListener = new ConnectNotifyStateMachine.ConnectListener() {
        @Override
        public final void onConnectChanged() {
            DeviceAuthBase.this.dispatchBundle();
            DeviceAuthBase.this.notifyAuthResult(9);
        }
    };

    public interface AuthResultCallback {
        void onAuthResult(int result);
    }

    public interface AuthSession {
    }

    public abstract void startAuthRequest(String deviceId);

    public void onReset() {
    }

    /**
     * The thread starts at once, so timeout messages run on it and not on the caller's thread.
     */
    public DeviceAuthBase(Context context) {
        this.context = context;
        HandlerThread handlerThread = new HandlerThread("DeviceManagerAuthBase");
        this.handlerThread = handlerThread;
        handlerThread.start();
        this.messageHandler = new AuthHandler(this.handlerThread.getLooper());
    }

    /**
     * quitSafely still delivers messages already due and drops later delayed ones. With
     * messageHandler null afterwards, the notify methods skip timeout removal.
     */
    public void deinit() {
        LogUtils.logInfo(TAG, "deInit");
        HandlerThread handlerThread = this.handlerThread;
        if (handlerThread != null) {
            handlerThread.quitSafely();
            this.handlerThread = null;
        }
        this.messageHandler = null;
        this.resultCallback = null;
        this.authSession = null;
    }

    public final void notifyAuthResult(final int reason) {
        TextHelper.logDebugStringInt("notify deviceManager auth result:", reason, TAG);
        Handler handler = this.messageHandler;
        // Cancels the pending auth timeout so it cannot report a second result after this one.
        if (handler != null) {
            handler.removeMessages(1);
        }
        this.authInProgress.set(false);
        AuthSession authSession = this.authSession;
        if (authSession != null) {
            String currentDeviceId = this.deviceId;
            // The session is assumed to be a SourceRef. Any other AuthSession implementation
            // throws ClassCastException here.
            SourceRef sourceRef = (SourceRef) authSession;
            PhonePadSourceConnect2 sourceConnect = sourceRef.owner;
            long startTime = sourceRef.startTime;
            LogUtils.logInfo("Handoff-PhonePadSourceNearbyConnect",
                    "wait deviceManager auth success, consume time:" + (SystemClock.elapsedRealtime() - startTime));
            HandoffBdReport.getConnectionEntry().authEndTime = SystemClock.elapsedRealtime();
            sourceConnect.onConnectResult(currentDeviceId, reason);
        }
        // Cleared even when already null, so a later notify, for example a timeout after a cancel,
        // does not report to the source connection again.
        this.authSession = null;
        ConnectNotifyStateMachine connectNotifyStateMachine = ConnectNotifyStateMachine.getInstance();
        ConnectNotifyStateMachine.ConnectListener connectListener = this.cancelListener;
        LogUtils.logInfo("handoff-ConnectNotifyStateMachine", "removeUserCancelListener");
        synchronized (connectNotifyStateMachine.connectListeners) {
            connectNotifyStateMachine.connectListeners.remove(connectListener);
        }
    }

    public final void dispatchBundle() {
        // reads the static list so that HandoffDeviceAuthManager is initialized
        List<Integer> codes = HandoffDeviceAuthManager.resultCodes;
        // Passes null when the subclass supplies no bundle, which is the default.
        HandoffDeviceAuthManager.Holder.INSTANCE.authenticateDevice(getExtraBundle().orElse(null), null);
    }

    /**
     * Subclasses override this to attach extra data to the authenticateDevice call.
     */
    public Optional<Bundle> getExtraBundle() {
        return Optional.empty();
    }

    public final void notifyRequestResult(int result) {
        TextHelper.logDebugStringInt("notifyRequestDeviceResult:", result, TAG);
        Handler handler = this.messageHandler;
        if (handler != null) {
            handler.removeMessages(0);
        }
        AuthResultCallback authResultCallback;
        // Taking and clearing the callback under the lock lets only one of the racing paths
        // (timeout message or initiator completion) deliver a result.
        synchronized (this) {
            authResultCallback = this.resultCallback;
            this.resultCallback = null;
        }
        if (authResultCallback != null) {
            authResultCallback.onAuthResult(result);
        }
    }

    /**
     * Arms a 3000 ms timeout that reports 1, then starts the component initiator, whose completion
     * reports 0. Whichever arrives second finds the callback cleared and does nothing.
     */
    public final void requestDeviceInfo(AuthResultCallback authResultCallback) {
        LogUtils.logInfo(TAG, "requestDeviceInfoForDM");
        this.resultCallback = authResultCallback;
        Handler handler = this.messageHandler;
        if (handler != null) {
            handler.removeMessages(0);
            this.messageHandler.sendEmptyMessageDelayed(0, 3000L);
        }
        new HandoffComponentInitiator(this.context, 4, () -> notifyRequestResult(0), true);
    }

    public final class AuthHandler extends Handler {
        public AuthHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            if (message == null) {
                Log.e(DeviceAuthBase.TAG, "handleMessage ERROR! msg is null");
                return;
            }
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage msg.what = "), message.what,
                    DeviceAuthBase.TAG);
            int what = message.what;
            if (what == 0) {
                DeviceAuthBase.this.notifyRequestResult(1);
            } else if (what != 1) {
            } else {
                // A timeout is reported as a subsystem-specific error code built by
                // PadCommonUtils, not as a plain small integer.
                DeviceAuthBase.this.notifyAuthResult(PadCommonUtils.getErrorCodeWithOffset(
                        HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(), 13, 1));
            }
        }
    }
}
