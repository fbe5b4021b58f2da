/*
 * Restarts a 16-second countdown in a ConnectTimer that ticks every 100 ms, cancelling any running
 * timer first so only one drives the screen. Each tick pushes the remaining whole seconds to the
 * activity's text view on the UI thread. On finish, a notification with show id 20 dismisses the
 * dialog and sends the authorization result broadcast.
 */
package app.handoff15;

import android.os.CountDownTimer;
import android.util.Log;

import app.handoff4.ActivityCallback;
import app.handoff4.CountdownTextUpdater;
import app.notify.HandoffDeviceInfo;
import com.huawei.pcassistant.continuity.ui.showview.BaseConnectDevicesActivity;

public final class TimerStartTask implements Runnable {
    public final ConnectTimer timerHolder;
    public final long timeoutMillis;
    public final ConnectTimer.TimerListener listener;

    public TimerStartTask(ConnectTimer self, ConnectTimer.TimerListener listener) {
        this.timerHolder = self;
        this.timeoutMillis = 16000L;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (timerHolder.timer != null) {
            timerHolder.timer.cancel();
            timerHolder.timer = null;
        }
        // CountDownTimer delivers its callbacks on the looper of the thread that creates it, so
        // run must execute on a looper thread.
        timerHolder.timer = new CountDownTimer(timeoutMillis, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (listener != null) {
                    // Integer division truncates, so 15950 ms left shows as 15.
                    long mSecondsLeft = millisUntilFinished / 1000;
                    // The listener must be an ActivityCallback, otherwise this cast throws
                    // ClassCastException.
                    ActivityCallback callback = (ActivityCallback) listener;
                    BaseConnectDevicesActivity activity = callback.activity;
                    if (activity.mTextView != null) {
                        activity.runOnUiThread(new CountdownTextUpdater(callback, mSecondsLeft));
                    } else {
                        Log.e("handoff-BaseConnectDevicesActivity", "handleTimerEvent mTvTimerShow is null.");
                    }
                }
            }

            @Override
            public void onFinish() {
                if (listener != null) {
                    ActivityCallback callback = (ActivityCallback) listener;
                    HandoffDeviceInfo notifyInfo = callback.activity.mNotifyInfo;
                    if (notifyInfo == null) {
                        Log.e("handoff-BaseConnectDevicesActivity", "timeOnFinish mNotifyInfo is null.");
                    } else if (notifyInfo.getShowId() == 20) {
                        callback.activity.dismissDialog();
                        BaseConnectDevicesActivity activity = callback.activity;
                        activity.sendAuthResultBroadcast(1, activity.mNotifyInfo.getmResultCode(), 1);
                    } else {
                        Log.w("handoff-BaseConnectDevicesActivity", "ignore timeOnFinish event.");
                    }
                }
            }

        };
        timerHolder.timer.start();
    }
}
