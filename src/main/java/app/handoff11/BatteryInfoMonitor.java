/*
 * Tracks the battery level as a percentage and whether the battery is charging, using
 * ACTION_BATTERY_CHANGED broadcasts. The inner receiver does not parse the intent on the broadcast
 * thread. It posts a Runnable to the Handler given to the constructor, and that Runnable writes
 * level and charging, so both writes happen on that handler's thread. The receiver field starts
 * null. ShareScreenConsumer's release path unregisters it and sets it back to null.
 */
package app.handoff11;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.util.Log;

/**
 * 电池状态监测类，用于监测电池是否电量，是否在充电
 *
 */
public final class BatteryInfoMonitor {

    /**
     * 当前电池电量
     */
    public int level;

    /**
     * 电池是否在充电
     */
    public boolean charging;

    /**
     * 电池状态监听类
     */
    public BatteryInfoReceiver receiver = null;

    public Handler handler;

    /**
     * 电池状态监测类构造方法
     *
     * @param handler handler
     */
    public BatteryInfoMonitor(Handler handler) { this.handler = handler; }

    /**
     * 电池监听类
     *
     */
    public final class BatteryInfoReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, final Intent intent) {
            // Without a handler the update cannot be posted, so the broadcast is dropped with only
            // a warning.
            if (intent == null || handler == null) {
                Log.w("Handoff-BatteryInfoReceiver", "intent or mHandler is null!");
                return;
            }
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The action is checked inside the posted Runnable, so every broadcast
                            // this receiver gets is posted first, and any non-battery action is
                            // then ignored there.
                            String action = intent.getAction();
                            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                                int iLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                                int iScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                                // Missing extras default to -1, so an intent without level or
                                // scale leaves both level and charging unchanged.
                                if (iLevel < 0 || iScale < 0) {
                                    return;
                                }
                                // Scales to a percentage with integer division. For example, level
                                // 37 with scale 50 gives 3700 / 50 = 74.
                                level = (iLevel * 100) / iScale;
                                int iStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                                // Every status other than charging sets charging to false,
                                // including full or a missing extra (-1).
                                charging = iStatus == BatteryManager.BATTERY_STATUS_CHARGING;
                            }
                        }
                    });
        }
    };
}
