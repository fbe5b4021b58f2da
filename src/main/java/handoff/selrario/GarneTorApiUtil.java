/*
 * Holds the static HiPlay state shared by the Wi-Fi audio cast classes: the adapter, the listener
 * registered on it, and the callback that delivers it. startSelraRio creates the listener and
 * callback, AdapterGetCallback stores the adapter, and deInit releases the adapter and clears all
 * three. The helpers build the HiPlayDevice that enable and disable calls act on. They also narrow
 * events down to the smart speaker whose id the common view manager's notifyInfo holds. Error
 * codes are turned into a toast text that is posted through the manager's handler after a delay.
 */
package handoff.selrario;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.dmsdp.devicevirtualization.Capability;
import com.huawei.dmsdpsdk2.hiplay.HiPlayAdapter;
import com.huawei.dmsdpsdk2.hiplay.HiPlayDevice;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.continuity.selrario.ui.SelraRioViewManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.util.Optional;

import app.selrario.data.WifiSelraRioData;
import app.handoff2.TextHelper;
import handoff.task.TaskRunnable;

/**
 * GarneTor API扩展类
 */
public final class GarneTorApiUtil {
    private static final String TAG = "handoff-WifiSelraRio-GarneTorApiUtil";
    /**
     * HiPlay监听器
     */
    public static GarneTorEventListener listener;
    /**
     * 获取HiPlayAdapter的回调
     */
    public static AdapterGetCallback callback;
    /**
     * HiPlayAdapter
     */
    public static HiPlayAdapter adapter = null;

    /**
     * 显示错误提示信息
     *
     * @param errorCode 错误码
     */
    public static void showErrorMessage(int errorCode) {
        Context context = OneHopApplication.themeContext;
        // The message stays empty for code 21 and for unknown codes. Unknown codes are logged and
        // still reach the toast step with this empty text.
        String message = "";
        boolean needToastMsg = true;
        switch (errorCode) {
            case 7004:
                message = context.getResources().getString(R.string.msg_touch_once_again);
                break;
            case 21:
                // Code 21 is the only case that skips the toast step, so neither toastMessage nor
                // the handler is touched.
                needToastMsg = false;
                break;
            case 12:
                message = context.getResources().getString(R.string.msg_not_support_airplane_mode);
                break;
            case 7003:
                message = context.getResources().getString(R.string.msg_peer_device_no_response);
                break;
            case 13:
                message = context.getResources().getString(R.string.msg_in_p2p_connected_mode);
                break;
            default:
                SinkLogHelper.logErrorWithCode("UnKnown error code. code: ", errorCode, TAG);
                break;
        }
        if (needToastMsg) {
            // The static text is set before the delayed task with code 8 is posted, so it is in
            // place when that task runs 500 ms later.
            WifiSelraRioViewManager.toastMessage = message;
            WifiSelraRioManager manager = WifiSelraRioManager.SelraRioManagerHolder.instance;
            Handler handler = manager.handler;
            // The handler exists only from startSelraRio until WifiSelraRioManager.deInit. Outside
            // that window the toast is logged and dropped.
            if (handler == null) {
                Log.e("handoff-WifiSelraRio-Manager", "Handler is null.");
            } else {
                handler.postDelayed(new TaskRunnable(manager, 8), 500L);
            }
        }
    }

    /**
     * 判断HiPlayDevice和Capability是否为智能音箱设备
     *
     * @param device HiPlayDevice
     * @param capability Capability
     * @return GarneTorDevice是否为智能音箱设备
     */
    public static boolean isSpeakerDevice(HiPlayDevice device, Capability capability) {
        boolean isSpeaker = false;

        // The device id check comes first, so an event for any other device returns false without
        // looking at the capability.
        if (!isCurrentDevice(device)) {
            return isSpeaker;
        }
        // Matches only when the profile description is exactly "smartspeaker". A null capability
        // counts as not a speaker.
        if (capability != null
                && "smartspeaker".equals(capability.getProfileDesc())) {
            isSpeaker = true;
        } else {
            Log.w(TAG, "Not speaker type.");
        }
        return isSpeaker;
    }

    /**
     * 创建HiPlayDevice
     *
     * @param data 可音频投射设备数据
     * @return Optional of HiPlayDevice
     */
    public static Optional<HiPlayDevice> createGarneTorDevice(WifiSelraRioData data) {
        if (data == null) {
            Log.i(TAG, "WifiAudioData is null when create HiPlayDevice.");
            return Optional.empty();
        }
        // Only the id and name are copied from the data. The device type is always set to 10,
        // whatever the data holds.
        HiPlayDevice garneTorDevice = new HiPlayDevice();
        garneTorDevice.setDeviceId(data.getDeviceId());
        garneTorDevice.setDeviceName(data.getDeviceName());
        garneTorDevice.setDeviceType(10);
        return Optional.of(garneTorDevice);
    }

    /**
     * 反初始化HiPlay
     */
    public static void deInit() {
        Log.i(TAG, "Enter deInit.");
        int result = 0;

        // With no adapter the result stays 0, so no unregister warning is logged.
        if (adapter == null) {
            result = 0;
            Log.w(TAG, "HiPlayAdapter is null. Don not need to unRegisterGarneTorListener.");
        } else {
            result = adapter.unRegisterGarneTorListener();
        }
        if (result != 0) {
            TextHelper.logWarnStringInt("unRegisterGarneTorListener failed. result: ", result, TAG);
        }
        // The adapter is released even when unregistering failed.
        if (adapter != null) {
            adapter.releaseInstance();
        }
        // After this, the next startSelraRio sees a null adapter and requests a new one along with
        // a new callback and listener.
        callback = null;
        listener = null;
        adapter = null;
    }

    /**
     * 判断给定的HiPlayDevice是否为当前设备
     *
     * @param device 给定的HiPlayDevice
     * @return 判断结果
     */
    public static boolean isCurrentDevice(HiPlayDevice device) {
        if (device == null) {
            Log.w(TAG, "HiPlayDevice is null.");
            return false;
        }
        String deviceId = device.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            Log.w(TAG, "DeviceId is empty.");
            return false;
        }
        // The comparison is against the id that fillNotifyInfo writes into the common view
        // manager's notifyInfo, which must be non-null here.
        if (!deviceId.equals(SelraRioViewManager.InstanceHolder.instance.notifyInfo.getDevicesId())) {
            Log.w(TAG, "Not currentDevice.");
            return false;
        }
        return true;
    }
}
