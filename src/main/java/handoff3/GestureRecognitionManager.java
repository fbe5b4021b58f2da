/*
 * Listens for hardware motion events and, during a call, uses a near-ear gesture to toggle whether
 * the virtual device should switch back to the sink. The constructor fills in the context,
 * handler, callback, key and device manager that eventListener later reads. Each event is ignored
 * unless the PC supports camera and mic switching and the event carries at least two values. On a
 * near-ear gesture while the switch manager's call status is 0 and media is not on the source, the
 * switch-back flag is flipped and a device-state broadcast is sent.
 */
package handoff3;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.huawei.hwextdevice.HWExtDeviceEvent;
import com.huawei.hwextdevice.HWExtDeviceEventListener;
import com.huawei.hwextdevice.HWExtDeviceManager;
import com.huawei.hwextdevice.devices.HWExtMotion;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.brarilia.BrariLia;
import handoff.protocol.ChipCapabilities;

import util.LogUtils;

public final class GestureRecognitionManager {

    private static final String TAG = "Handoff-GestureRecognitionManager";

    private static final String SWITCH_TAG = "Handoff-VirtualDeviceSwitchManager";

    private static final int GESTURE_NEAR_EAR = 0;

    /**
     * Application context.
     */
    public Context context;

    /**
     * Handler given by the caller.
     */
    public Handler handler;

    /**
     * Hardware device manager.
     */
    public HWExtDeviceManager deviceManager = null;

    /**
     * Callback for gesture events.
     */
    public GestureCallback callback;

    /**
     * Motion object instance.
     */
    public HWExtMotion motion = null;

    /**
     * Starts as false and is not changed anywhere in this class.
     */
    public boolean enabled = false;

    public byte[] pcKey ;

    public interface GestureCallback {
    }

    /**
     * A null handler returns early and leaves context, callback, pcKey and the device manager
     * unset; eventListener then returns at once, because context is null. pcKey must not be null,
     * because it is cloned.
     */
    public GestureRecognitionManager(Context context, Handler handler,
                                     GestureCallback callback, byte[] pcKey) {
        LogUtils.logInfo(TAG, "MotionRecognitionManager construct.");
        if (handler == null) {
            Log.e(TAG, "context or handler is null.");
            return;
        }
        this.context = context;
        this.handler = handler;
        this.callback = callback;
        this.pcKey=pcKey.clone();
        deviceManager = HWExtDeviceManager.getInstance(context);
        // The motion object is created with 300 as its argument.
        motion = new HWExtMotion(300);
    }

    /**
     * 近耳手势变化的事件监听器
     */
    public HWExtDeviceEventListener eventListener = new HWExtDeviceEventListener() {
        @Override
        public void onDeviceDataChanged(HWExtDeviceEvent hwExtDeviceEvent) {
            LogUtils.logInfo(TAG, "onDeviceDataChanged");
            if (hwExtDeviceEvent == null || context == null) {
                Log.e(TAG, "hwExtDeviceEvent or mContext is null.");
                return;
            }

            boolean isSupportCameraMicSwitch;
            // The same three-part support check as in CallStateManager, except that the first
            // condition is BrariLia.pcSupported.
            if (BrariLia.pcSupported && ChipCapabilities.isDmsdpEnabled(context)
                    && BrariLia.isFlag18Set(pcKey)) {
                Log.i("BrariLia", "isPcSupportCameraMicSwitch true");
                isSupportCameraMicSwitch = true;
            } else {
                Log.i("BrariLia", "isPcSupportCameraMicSwitch false");
                isSupportCameraMicSwitch = false;
            }
            if (!isSupportCameraMicSwitch) {
                LogUtils.logInfo(TAG, "Don't Support camera mic switch.");
                return;
            }
            final float[] deviceValues = hwExtDeviceEvent.getDeviceValues();
            if (deviceValues == null) {
                Log.e(TAG, "onDeviceDataChanged deviceValues is null ");
                return;
            }
            if (deviceValues.length < 2) {
                Log.e(TAG, "deviceValues length is less than 2.");
                return;
            }

            // The second value, cut to an int, is the gesture; 0 means near ear. For example,
            // values {x, 0.0} count as near ear, while {x, 1.0} are ignored.
            final int gestureConfidence = (int) deviceValues[1];
            if (gestureConfidence == GESTURE_NEAR_EAR && callback != null) {
                LogUtils.logInfo(TAG, "Near ear gesture.");
                // 用户靠近听筒
                VirtualDeviceSwitchManager switchManager =
                        ((VirtualDeviceCallStateAdapter) callback).switchManager;
                // 0 is the callStatus that CallStateManager forwards when a call goes off-hook.
                if (switchManager.mCallStatus == 0) {
                    LogUtils.logInfo(SWITCH_TAG, "Near ear and in call.");
                    if (!switchManager.getMediaOnSource()) {
                        boolean isNeedSwitchBack = switchManager.isNeedSwitchBackToSink();
                        SinkLogHelper.logStringAndFlag("Virtual device on PC. isNeedSwitchback : ",
                                isNeedSwitchBack, SWITCH_TAG);
                        // Each gesture flips the flag: true becomes false and false becomes true.
                        // Either way the same broadcast code 205 follows.
                        if (isNeedSwitchBack) {
                            switchManager.setIsNeedSwitchBackToSink(false);
                        } else {
                            switchManager.setIsNeedSwitchBackToSink(true);
                        }
                        switchManager.sendDeviceStateBroadcast(205);
                    } else {
                        LogUtils.logInfo(SWITCH_TAG, "Is already on source. doing nothing.");
                    }
                }
            }
        }
    };
}
