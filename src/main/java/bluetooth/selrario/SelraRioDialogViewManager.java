/*
 * Turns Bluetooth audio connect callbacks into connect-state UI. init binds a SelraRioViewManager
 * and installs this object as the connect manager's audioConnectProcess. init must run before
 * onConnectResult, which uses commonViewManager without a null check. onConnectResult chooses
 * between the lock-screen notification, a video-mode dialog and the connect result view, then
 * queues message 9 and resets videoMode. createNotifyInfo and fillNotifyInfo copy device data into
 * the view manager's shared notifyInfo, which handleUnLockScreen and handleConnectTimeout refresh
 * before updating the dialog or setting the result code.
 */
package bluetooth.selrario;

import android.util.Log;

import app.selrario.data.BluetoothSelraRioData;
import app.bluetooth.AudioConnectProcess;
import app.handoff2.TextHelper;
import app.notify.HandoffDeviceInfo;
import com.huawei.pcassistant.continuity.selrario.ui.SelraRioViewManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import util.LogUtils;

public final class SelraRioDialogViewManager implements AudioConnectProcess
{
    private static final String TAG = "handoff-SelraRio-DialogViewManager";

    /**
     * Read by onConnectResult to choose the video dialogs and reset to false at its end, so it
     * covers one connect result.
     */
    public boolean videoMode = false;

    /**
     * Device data copied by createNotifyInfo; when it is null, createNotifyInfo only logs.
     */
    public BluetoothSelraRioData selraRioManager;

    public SelraRioViewManager commonViewManager;

    @Override
    public void onConnectingDevice(int profile)
    {
        TextHelper.logDebugStringInt("connectingDevice profile :", profile, TAG);
    }

    @Override
    public void onConnectResult(int connectResult, int playResult, boolean isPhonePlaying, String errorMsg)
    {
        StringBuilder msg = new StringBuilder();
        msg.append("connectResult connectResult: ").append(connectResult).append("; ");
        msg.append("playResult: ").append(playResult).append(";");
        msg.append("isPhonePlaying : ").append(isPhonePlaying).append(";");
        msg.append("errorMsg:").append(errorMsg);
        LogUtils.logInfo(TAG, msg.toString());

        // Pending message 8 is dropped and the loading screen closed before any result is shown.
        this.commonViewManager.removeMessage(8);
        this.commonViewManager.finishLoadingActivity();
        // For example, connectResult -3 with no notification showing and videoMode false reaches
        // showConnectResult(4, -1); a code outside 0 to -7 is only logged.
        switch (connectResult)
        {
            case 0:
                // When the notification is showing, playResult 0 and -2 both cancel it and clear
                // isNotificationShowing, while -1 updates it with -1.
                if (playResult == 0)
                {
                    if (this.commonViewManager.isNotificationShowing)
                    {
                        this.commonViewManager.cancelLockScreenNotification();
                        this.commonViewManager.isNotificationShowing = false;
                    }
                    else if (this.videoMode)
                    {
                        LogUtils.logInfo(TAG, "video projection success");
                    }
                    else
                    {
                        this.commonViewManager.showConnectResult(3, 0);
                    }
                }
                else if (playResult == -1)
                {
                    if (this.commonViewManager.isNotificationShowing)
                    {
                        this.commonViewManager.showLockScreenNotification(true, -1);
                    }
                    else if (this.videoMode)
                    {
                        this.commonViewManager.showDialog("showVideoProjectionFail");
                    }
                    else
                    {
                        this.commonViewManager.showConnectResult(3, -1);
                    }
                }
                else if (playResult == -2)
                {
                    if (this.commonViewManager.isNotificationShowing)
                    {
                        this.commonViewManager.cancelLockScreenNotification();
                        this.commonViewManager.isNotificationShowing = false;
                    }
                    else
                    {
                        // playResult -2 has no video-mode branch, so in video mode it also reaches
                        // showConnectResult(3, -2).
                        this.commonViewManager.showConnectResult(3, -2);
                    }
                }
                else
                {
                    Log.w(TAG, "PlayResult is invalid.");
                }
                break;
            case -1:
            case -2:
            case -3:
            case -4:
            case -5:
            case -6:
            case -7:
                SinkLogHelper.logErrorWithCode("connectResult : ", connectResult, TAG);
                // Codes -1 to -7 share one path; here the notification is shown with -2, unlike
                // the -1 used for a play failure.
                if (this.commonViewManager.isNotificationShowing)
                {
                    this.commonViewManager.showLockScreenNotification(true, -2);
                }
                else if (this.videoMode)
                {
                    this.commonViewManager.showDialog("showVideoConnectFail");
                }
                else
                {
                    this.commonViewManager.showConnectResult(4, -1);
                }
                break;
            default:
                SinkLogHelper.logErrorWithCode("unknow connectResult :", connectResult, TAG);
                break;
        }

        // Runs after every branch, the default one too, so message 9 is queued 3000 ms later even
        // for an unknown code.
        this.commonViewManager.sendMessageDelayed(9, 3000L);
        this.videoMode = false;
    }

    @Override
    public void startConnectDevice(int profile)
    {
        TextHelper.logDebugStringInt("startConnectDevice : profile", profile, TAG);
    }

    /**
     * Uses the selraRioManager field, while fillNotifyInfo takes the data as an argument.
     */
    public void createNotifyInfo(int showId)
    {
        TextHelper.logDebugStringInt("createNotifyInfo. showId: ", showId, TAG);
        if (this.selraRioManager == null)
        {
            Log.e(TAG, "BluetoothSelraRioManager is null.");
        }
        else
        {
            fillNotifyInfo(this.selraRioManager, showId);
        }
    }

    /**
     * Repeats the null check because it can be called directly. It reuses the view manager's
     * notifyInfo, creating one on first use, and overwrites layout type, showId, address and name
     * but not the result code.
     */
    public void fillNotifyInfo(BluetoothSelraRioData selraRioManager, int showId)
    {
        TextHelper.logDebugStringInt("createNotifyInfo. ", showId, TAG);
        if (selraRioManager == null)
        {
            Log.e(TAG, "BluetoothSelraRioManager is null.");
            return;
        }

        HandoffDeviceInfo notifyInfo = this.commonViewManager.notifyInfo;
        if (notifyInfo == null)
        {
            notifyInfo = new HandoffDeviceInfo();
            this.commonViewManager.notifyInfo = notifyInfo;
        }

        notifyInfo.setmLayoutType(selraRioManager.getDeviceType());
        notifyInfo.setmShowId(showId);
        notifyInfo.setmDevicesAddress(selraRioManager.getBtMacAddress());
        notifyInfo.setmDevicesName(selraRioManager.getDeviceName());
    }

    /**
     * Binds this view to the shared view manager and makes it the receiver of the Bluetooth
     * connect steps.
     */
    public void init(SelraRioViewManager viewManager)
    {
        LogUtils.logInfo(TAG, "init");
        this.commonViewManager = viewManager;
        // Replaces any earlier audioConnectProcess, so the last init call decides who receives the
        // callbacks.
        BluetoothAudioConnectManager.getInstance().audioConnectProcess = this;
    }

    /**
     * After the screen is unlocked, a connect still running is shown in the connect dialog
     * instead of the lock-screen notification.
     */
    public void handleUnLockScreen()
    {
        LogUtils.logInfo(TAG, "handleUnLockScreen");
        if (BluetoothAudioConnectManager.getInstance().isConnecting)
        {
            createNotifyInfo(2);
            this.commonViewManager.startOrUpdateConnectDialog();
        }
    }

    /**
     * A connect that timed out is shown as a failed result with the given showId.
     */
    public void handleConnectTimeout(int showId)
    {
        TextHelper.logDebugStringInt("handleConnectTimeout. showId: ", showId, TAG);
        createNotifyInfo(showId);
        // notifyInfo stays null only when selraRioManager was null and no notifyInfo existed
        // before, since createNotifyInfo then returns without creating one.
        HandoffDeviceInfo notifyInfo = this.commonViewManager.notifyInfo;
        if (notifyInfo != null)
        {
            // fillNotifyInfo leaves the result code alone, so -1 is set here after the other
            // fields have been refreshed.
            notifyInfo.setmResultCode(-1);
        }
    }

    /**
     * Both queries delegate to the connect manager singleton.
     */
    public boolean isConnectedDevice(String btAddress)
    {
        return BluetoothAudioConnectManager.getInstance().isBtDeviceConnected(btAddress);
    }

    public boolean isShowConnectingView(String mBluetoothAddress)
    {
        return BluetoothAudioConnectManager.getInstance().isShowConnectView(mBluetoothAddress);
    }

    public static final class Holder
    {
        /**
         * Created when Holder is first loaded, giving one shared instance reachable through this
         * field.
         */
        public static SelraRioDialogViewManager mInstance = new SelraRioDialogViewManager();
    }
}
