/*
 * Drives PowerKitUtil from messages on a handler thread. A REQUEST_POWER_KIT message requests the
 * power resource and schedules a STOP_POWER_KIT message 28 minutes later. A STOP_POWER_KIT
 * message, either from that timer or posted by requestStop, releases the resource, drops all
 * pending messages and quits the handler thread. One shared instance is reached through
 * InstanceHolder.
 */
package util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.huawei.pcassistant.service.sink.SinkLogHelper;
import app.handoff2.TextHelper;

public final class PowerKitUtils {
    private static final String TAG = "handoff-ProjectPowerKitUtils";

    private static final int REQUEST_POWER_KIT = 1;

    private static final int STOP_POWER_KIT = 2;

    /**
     * 28 * 60 * 1000 = 1,680,000 ms, shorter than the 1,800,000 ms PowerKitUtil applies for.
     */
    private static final int REQUEST_DELAY_28MIN = 28 * 60 * 1000;

    public Context context;

    public PowerKitHandler handler;

    public HandlerThread handlerThread = null;

    public void requestStop() {
        Log.i(TAG, "stop Power Kit");
        if (handler != null) {
            Message stopMessage = handler.obtainMessage(STOP_POWER_KIT);
            handler.sendMessage(stopMessage);
        } else {
            Log.i(TAG, "mPowerKitHandler is null");
        }
    }

    public static final class InstanceHolder {
        public static final PowerKitUtils INSTANCE = new PowerKitUtils();
    }

    @SuppressLint("HandlerLeak")
    public final class PowerKitHandler extends Handler {
        /**
         * Context, handler and handlerThread are read from the single shared instance rather than
         * from the enclosing object.
         */
        public final PowerKitUtils owner = InstanceHolder.INSTANCE;

        public PowerKitHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SinkLogHelper.appendAndLogInfo(TextHelper.startBuilder("handleMessage "), msg.what, TAG);
            switch (msg.what) {
                case REQUEST_POWER_KIT:
                    PowerKitUtil.getInstance().requestPowerKit(owner.context);
                    // Each request schedules its own stop; the first stop handled removes the
                    // others.
                    owner.handler.sendMessageDelayed(owner.handler.obtainMessage(STOP_POWER_KIT),
                            REQUEST_DELAY_28MIN);
                    break;
                case STOP_POWER_KIT:
                    PowerKitUtil.getInstance().releasePowerResource();
                    Log.i(TAG, "releaseHandlerThread");
                    // Removing every pending message discards the delayed stop and any queued
                    // requests before the thread quits.
                    owner.handler.removeCallbacksAndMessages(null);
                    HandlerThread thread = owner.handlerThread;
                    if (thread != null) {
                        // quitSafely lets messages already due finish before the looper stops.
                        Log.i(TAG, "handle thread quit return: " + thread.quitSafely());
                    } else {
                        Log.i(TAG, "mHandleThread is null");
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
