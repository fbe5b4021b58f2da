/*
 * Drives the Wi-Fi audio cast session through the HiPlay adapter and holds its state as a
 * singleton. startSelraRio builds a device from the view manager's stored data. It then enables
 * the device's virtual speaker, or, when there is no adapter yet, requests one and leaves the
 * resume to AdapterGetCallback. connectedData records what was enabled and becomes pendingData
 * only on connect success (state 204), so cancelSelraRio disables that device. handleSelraRioFail
 * cancels the cast, clears the notification and the Wi-Fi receiver, shows the failed dialog and
 * tears down the session. The main-looper handler is created lazily and cleared in deInit.
 */
package handoff.selrario;

import android.app.NotificationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.huawei.dmsdp.devicevirtualization.Capability;
import com.huawei.dmsdpsdk2.hiplay.HiPlayAdapter;
import com.huawei.dmsdpsdk2.hiplay.HiPlayDevice;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.continuity.selrario.ui.SelraRioViewManager;

import java.util.EnumSet;
import java.util.Optional;

import app.selrario.data.WifiSelraRioData;
import app.handoff15.NotificationUtils;
import app.handoff2.TextHelper;
import app.onehop.AppLifeManager;
import bluetooth.selrario.SelraRioDialogViewManager;
import util.LogUtils;

/**
 * Wifi音频投射业务管理类
 */
public final class WifiSelraRioManager {
    private static final String TAG = "handoff-WifiSelraRio-Manager";

    /**
     * Created by startSelraRio and used by showErrorMessage for delayed toasts. It is null before
     * a start and after deInit.
     */
    public Handler handler;
    /**
     * True from startSelraRio until success, cancel or failure. AdapterGetCallback reads it to
     * decide whether to resume the cast.
     */
    public boolean isAudioCasting = false;
    /**
     * pendingData is the device cancelSelraRio disables. connectedData is copied into it on
     * connect success.
     */
    public WifiSelraRioData pendingData;
    public WifiSelraRioData connectedData;

    /**
     * 处理音频投射失败的流程
     */
    public void handleSelraRioFail() {
        LogUtils.logInfo(TAG, "Enter handleSelraRioFail.");
        // Cancelling first disables the device recorded in pendingData before the UI teardown.
        // Before a connect success, pendingData is null and the cancel only clears the flag.
        cancelSelraRio();
        isAudioCasting = false;
        WifiSelraRioViewManager viewManager = WifiSelraRioViewManager.ViewManagerHolder.instance;
        viewManager.commonViewManager.removeMessage(11);
        NotificationUtils notificationUtils = NotificationUtils.getInstance(OneHopApplication.themeContext);
        LogUtils.logInfo(NotificationUtils.TAG, "Enter cancelSelraRioStateNotification.");
        NotificationManager notificationManager = notificationUtils.mNotificationManager;
        if (notificationManager != null) {
            notificationManager.cancel(19088759);
        }
        viewManager.unregisterWifiStateReceiver();
        SelraRioViewManager commonViewManager = viewManager.commonViewManager;
        LogUtils.logInfo("handoff-SelraRio-CommonViewManager",
                "Enter showFailedActivity. Audio cast type: " + commonViewManager.castType);
        commonViewManager.finishLoadingActivity();
        // 1: 蓝牙音频投射
        if (commonViewManager.castType == 1) {
            SelraRioDialogViewManager.Holder.mInstance.createNotifyInfo(4);
        } else {
            viewManager.createNotifyInfo(4);
        }
        commonViewManager.startOrUpdateConnectDialog();
        // Message 9 is scheduled 3000 ms after the failed dialog is shown.
        commonViewManager.sendMessageDelayed(9, 3000L);
        SelraRioViewManager.InstanceHolder.instance.deInit();
        AppLifeManager.getInstance().removeBusiness(5);
    }

    /**
     * 取消音频投射
     */
    public void cancelSelraRio() {
        int result = 0;
        isAudioCasting = false;

        // A cancel before connect success does nothing more than clear isAudioCasting.
        if (pendingData == null) {
            Log.e(TAG, "CurrentConnectedData is null, don not to disableVirtualDevice.");
            return;
        }
        Optional<HiPlayDevice> garneTorDevice = GarneTorApiUtil.createGarneTorDevice(pendingData);
        if (!garneTorDevice.isPresent()) {
            Log.e(TAG, "HiPlayDevice is invalid.");
            return;
        }
        Log.i("handoff-WifiSelraRio-GarneTorApiUtil", "Enter disableVirtualDevice.");
        // Without an adapter the result stays 0, and pendingData is still cleared below.
        if (GarneTorApiUtil.adapter == null) {
            Log.i("handoff-WifiSelraRio-GarneTorApiUtil", "HiPlayAdapter is null. Don not need disableVirtualDevice.");
        } else {
            EnumSet<Capability> capabilities = EnumSet.of(Capability.SPEAKER);
            result = GarneTorApiUtil.adapter.disableVirtualDevice(garneTorDevice.get(), capabilities);
        }
        // Cleared whatever the disable result is, so a second cancel returns early at the null
        // check.
        pendingData = null;
        TextHelper.logDebugStringInt("Cancel audio cast: ", result, TAG);
    }

    /**
     * 开始音频投射. The Wi-Fi device chosen in connectSelraRio gets its virtual speaker enabled.
     * Without a HiPlay adapter yet, the adapter is requested first; AdapterGetCallback resumes the
     * cast (message 10) once it arrives, because isAudioCasting is set.
     *
     * @return whether the cast is under way
     */
    public boolean startSelraRio() {
        LogUtils.logInfo(TAG, "Enter startSelraRio.");
        // Reads the data stored by connectSelraRio. Null data gives an empty Optional, and the
        // method returns false without setting isAudioCasting.
        WifiSelraRioData data = WifiSelraRioViewManager.ViewManagerHolder.instance.wifiAudioData;
        Optional<HiPlayDevice> garneTorDevice = GarneTorApiUtil.createGarneTorDevice(data);
        if (!garneTorDevice.isPresent()) {
            Log.e(TAG, "HiPlayDevice is invalid.");
            return false;
        }
        // Set before the adapter check, so it is already true while the adapter is being
        // requested. AdapterGetCallback then resumes the cast.
        isAudioCasting = true;
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        if (GarneTorApiUtil.adapter == null) {
            LogUtils.logInfo(TAG, "HiPlayAdapter is null, request it first.");
            // An existing listener is reused, but a new callback is created on each request.
            if (GarneTorApiUtil.listener == null) {
                GarneTorApiUtil.listener = new GarneTorEventListener();
            }
            GarneTorApiUtil.callback = new AdapterGetCallback();
            HiPlayAdapter.getInstance(OneHopApplication.themeContext, GarneTorApiUtil.callback);
            // Returns true even though nothing is enabled yet. Enabling waits until the cast is
            // resumed through message 10.
            return true;
        }
        // Recorded before enabling. It is copied into pendingData only when state 204 arrives.
        connectedData = data;
        // Only the speaker capability is enabled, matching what cancelSelraRio disables.
        int result = GarneTorApiUtil.adapter.enableVirtualDevice(garneTorDevice.get(), EnumSet.of(Capability.SPEAKER));
        TextHelper.logDebugStringInt("Start audio cast: ", result, TAG);
        // A non-zero enable result runs the full fail path.
        if (result != 0) {
            handleSelraRioFail();
            return false;
        }
        return true;
    }

    /**
     * Ends the Wi-Fi audio cast session: the HiPlay adapter is released and the state cleared.
     */
    public void deInit() {
        LogUtils.logInfo(TAG, "Enter deInit.");
        isAudioCasting = false;
        connectedData = null;
        GarneTorApiUtil.deInit();
        if (handler != null) {
            // Passing null drops every pending task, including a delayed toast.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * 组件单例的容器
     */
    public static final class SelraRioManagerHolder {
        /**
         * Created eagerly, once per class load.
         */
        public static WifiSelraRioManager instance = new WifiSelraRioManager();
    }
}
