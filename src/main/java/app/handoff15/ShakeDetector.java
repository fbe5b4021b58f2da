/*
 * Detects a shake from accelerometer events and keeps a shaking flag true for five seconds
 * afterwards. onSensorChanged tracks the x axis with its own last value and time; y and z both go
 * through detectShake, which shares lastY and lastYShakeTime between them. A shake is two readings
 * on one track, within 650 ms, that differ by more than 40. It sets the flag and schedules
 * ShakeHandler to clear it, and a repeat shake restarts the five seconds.
 */
package app.handoff15;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.handoff11.AppLogger;
import util.LogUtils;

public final class ShakeDetector implements SensorEventListener {
    private static final String LOG_TAG = "Handoff_ShakingUtil";

    public final Object lock = new Object();

    private static final int MSG_RESET_FLAG = 1; // 恢复震动标志位的消息ID
    private static final int SHAKE_THRESHOLD_1 = 16; // x y轴震动阈值
    private static final int SHAKE_THRESHOLD_2 = 25; // z轴震动阈值
    private static final int SHAKE_THRESHOLD_3 = 40; // x y z轴震动进位方向相反算震动的阈值
    private static final int FLAG_SHAKED_TIME = 5000; // 震动标志位存在的时间
    private static final int SHAKE_TIME = 650; // 震动时间间隔
    public ShakeHandler handler = null;
    public SensorManager sensorManager = null;
    public Context context;

    public float lastX = 0;
    public float lastY = 0;
    public long lastXShakeTime;
    public long lastYShakeTime;

    public boolean shaking = false; // 设备处于震动状态标志位

    public final class ShakeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Removing pending copies means no stale reset is still queued after the flag is
            // cleared.
            if (MSG_RESET_FLAG == msg.what) {
                handler.removeMessages(MSG_RESET_FLAG);
                shaking = false;
            } else {
                Log.e(LOG_TAG, "unknown msg");
            }
        }
    }

    public ShakeDetector(Context context) {
        this.context = context;
        // Handler() binds to the Looper of the thread that constructs it, so the detector must be
        // built on a looper thread. A missing sensor service leaves sensorManager null.
        handler = new ShakeHandler();
        Object object = this.context.getSystemService(Context.SENSOR_SERVICE);
        if (object instanceof SensorManager) {
            sensorManager = (SensorManager) object;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event == null) {
            Log.e(LOG_TAG, "onSensorChanged event == null");
            return;
        }
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                // Worked case: with lastX at 0, an x of 20 stores 20 and the time. An x of -25
                // arriving 300 ms later differs by 45, which is over 40, and counts as a shake. If
                // it arrives after 650 ms, it only restarts the timer and 20 stays stored.
                if (Math.abs(x) > SHAKE_THRESHOLD_1) {
                    boolean handled = true;
                    // A lastX within 1e-6 of zero means no stored sample, which is also the state
                    // right after a shake resets it.
                    if (Math.abs(lastX - 0.0F) < 1e-6F) {
                        lastX = x;
                        lastXShakeTime = System.currentTimeMillis();
                        handled = false;
                    } else if (System.currentTimeMillis() - lastXShakeTime > SHAKE_TIME) {
                        lastXShakeTime = System.currentTimeMillis();
                    } else if (Math.abs(lastX - x) > SHAKE_THRESHOLD_3) {
                        AppLogger.debug(LOG_TAG, "has shaked");
                        setShaking(true);
                        handler.removeMessages(MSG_RESET_FLAG);
                        handler.sendEmptyMessageDelayed(MSG_RESET_FLAG, FLAG_SHAKED_TIME);
                        lastX = 0;
                    } else {
                        handled = false;
                    }
                    // Unhandled x cases, a first sample or a small swing inside the window, go on
                    // to test y and z in the same event.
                    if (handled) {
                        break;
                    }
                }
                // y is checked before z; a true result from detectShake, including a timer
                // restart, ends the event.
                if (Math.abs(y) > SHAKE_THRESHOLD_1 && detectShake(y))
                    break;
                if (Math.abs(z) > SHAKE_THRESHOLD_2 && detectShake(z))
                    break;
                break;
            default:
                break;
        }
    }

    /**
     * Shared by y and z, so a y reading can pair with a later z reading. Returns true on a shake
     * or a timer restart, and false on a first sample or on a swing of 40 or less within 650 ms.
     */
    public boolean detectShake(float z) {
        boolean shaked = false;
        if (Math.abs(lastY - 0.0F) < 1e-6F) {
            lastY = z;
            lastYShakeTime = System.currentTimeMillis();
        } else {
            if (System.currentTimeMillis() - lastYShakeTime <= SHAKE_TIME) {
                if (Math.abs(lastY - z) > SHAKE_THRESHOLD_3) {
                    AppLogger.debug(LOG_TAG, "has shaked");
                    shaked = true;
                    setShaking(true);
                    handler.removeMessages(MSG_RESET_FLAG);
                    handler.sendEmptyMessageDelayed(MSG_RESET_FLAG, FLAG_SHAKED_TIME);
                    lastY = 0;
                }
            } else {
                // 超时后重新计时，本次事件不再检查其他轴
                lastYShakeTime = System.currentTimeMillis();
                shaked = true;
            }
        }
        return shaked;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public boolean isShaking() {
        LogUtils.checkModuleLoggable(LOG_TAG);
        return shaking;
    }

    public void setShaking(boolean shaking) {
        LogUtils.checkModuleLoggable(LOG_TAG);
        this.shaking = shaking;
    }
}
