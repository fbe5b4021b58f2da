/*
 * Polls whether a device is online and reports exactly one result code to resultCallback. The same
 * instance reposts itself on a handler between passes, so checks and handler carry state from one
 * run to the next. The account is checked only on the first pass.
 */
package app.handoff.connect;

import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.handoff12.HandoffThread;
import handoff.auth2.DeviceListenerManager;
import handoff.single.SingleConnectManager;
import util.LogUtils;

/**
 * Connect step of a device that is not a single device, run once the device profile is up. The
 * phone must be signed in to an account (else 2, LOCAL_ACCOUNT_NOT_LOGIN), and the device must come
 * online within 10 s (else 1, WAIT_ONLINE_TIMEOUT); then the result is 0.
 */
public final class PadConnectTask implements Runnable {
    private static final String TAG = "handoff-ConnectNotifyStateMachine";

    private static final long CHECK_INTERVAL_MS = 1000L;

    private static final int MAX_CHECKS = 10;

    public final String deviceAddress;

    public final SingleConnectManager.ResultCallback resultCallback;

    public int checks = 0;

    public Handler handler;

    public PadConnectTask(String deviceAddress, SingleConnectManager.ResultCallback resultCallback) {
        this.deviceAddress = deviceAddress;
        this.resultCallback = resultCallback;
    }

    @Override
    public void run() {
        // With no callback there is nothing to report to, so nothing is checked or rescheduled.
        if (resultCallback == null) {
            return;
        }
        // checks is still 0 only on the first pass, because every offline pass increments it
        // before reposting.
        if (checks == 0 && !isAccountSignedIn()) {
            Log.e(TAG, "local account not login");
            resultCallback.onResult(2);
            return;
        }
        if (DeviceListenerManager.InstanceHolder.mInstance.isDeviceOnlineByMac(deviceAddress) == 1) {
            LogUtils.logInfo(TAG, "device online, connect");
            resultCallback.onResult(0);
            return;
        }
        // Worked example: the first pass moves checks from 0 to 1 and posts again. The tenth
        // offline pass moves it from 9 to 10 and reports 1 without posting. That is nine 1000 ms
        // waits, about 9 s after the first pass.
        checks++;
        if (checks >= MAX_CHECKS) {
            Log.e(TAG, "wait device online timeout");
            resultCallback.onResult(1);
            return;
        }
        // The handler is created once, on the handoff looper, and reused for every repost.
        if (handler == null) {
            handler = new Handler(HandoffThread.ensureLooper());
        }
        handler.postDelayed(this, CHECK_INTERVAL_MS);
    }

    private static boolean isAccountSignedIn() {
        // A null info bundle, a missing hwUserId or a BadParcelableException all leave this null,
        // which counts as not signed in.
        String hwUserId = null;
        try {
            Bundle tcisInfo = android.trustcircle.TrustCircleManager.getInstance().getTcisInfo();
            if (tcisInfo != null) {
                hwUserId = tcisInfo.getString("hwUserId");
            }
        } catch (BadParcelableException e) {
            Log.e(TAG, "get account BadParcelableException");
        }
        return !TextUtils.isEmpty(hwUserId);
    }
}
