/*
 * Keeps one process-wide manager that opens or refreshes the BaseConnectDevicesActivity dialog and
 * tracks the live instance of that activity. A lifecycle listener registered in the constructor
 * records the activity when it is created and gives it the shared event handler. When that
 * activity is destroyed, the listener clears pending handler messages, fires and drops the dismiss
 * callback, and forgets the activity. Callers build a HandoffDeviceInfo through showResultDialog
 * or showDeviceDialog, and startOrUpdateDialog then either updates the dialog already showing or
 * starts the activity with the info as an extra. handleAllow swaps or removes the share-screen
 * manager's Wi-Fi callback in SysStateManager, depending on the user's choice.
 */
package com.huawei.pcassistant.continuity.ui.showview;

import app.handoff2.TextHelper;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.util.Log;

import app.handoff.message2.ShowViewCallback;
import app.handoff.message2.WifiStateListener;
import app.handoff4.ActivityHandler;
import app.handoff.model.PairDevice;
import app.notify.HandoffDeviceInfo;
import util.LogUtils;
import handoff7.SysStateManager;

import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNew;
import com.huawei.pcassistant.common.OneHopApplication;

public final class DialogViewManager {

    public static final String logTag = TextHelper.appendSimpleName(DialogViewManager.class, TextHelper.startBuilder("handoff-"));

    /**
     * Lazily created singleton, built in getInstance; the shown code never resets it.
     */
    public static DialogViewManager sDialogViewManager = null;

    /**
     * The live dialog activity, or null when none is up; set in onActivityCreated and cleared only
     * when that same instance is destroyed.
     */
    public BaseConnectDevicesActivity mActivity;

    public Context mContext;

    public ActivityHandler mHandler;

    /**
     * Fires at most once per assignment, because onActivityDestroyed calls it and then nulls it.
     */
    public DismissCallback mDismissCallback = null;

    /**
     * handleAllow casts this to ShowViewCallback, so any value assigned here must be of that type.
     */
    public ConnectListener mAllowCallback;

    public PairDevice mDeviceInfo;

    /**
     * Data for the dialog currently shown or last requested; its device address decides whether
     * startOrUpdateDialog updates in place or relaunches.
     */
    public HandoffDeviceInfo mCurrentDialogData = null;

    /**
     * A single empty handler instance, handed to every created dialog activity as its
     * mEventHandler.
     */
    public BaseConnectDevicesActivity.ShowEventHandler mConnectListener = new BaseConnectDevicesActivity.ShowEventHandler() {
    };

    public interface DismissCallback{

        void onDismissed();
    }

    public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
        @Override
        public final void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
            LogUtils.logInfo(logTag, "The activity is" + activity);
            // A newly created dialog activity replaces any tracked one, so the newest instance
            // wins.
            if (activity instanceof BaseConnectDevicesActivity) {
                mActivity = (BaseConnectDevicesActivity) activity;
                mActivity.mEventHandler = mConnectListener;
            }
        }

        @Override
        public final void onActivityStarted(Activity activity) {
            if (activity instanceof BaseConnectDevicesActivity) {
                LogUtils.logInfo(logTag, "onActivityStarted");

            }
        }

        @Override
        public final void onActivityResumed(Activity activity) {
            if (activity instanceof BaseConnectDevicesActivity) {
                LogUtils.logInfo(logTag, "onActivityResumed");

            }
        }

        @Override
        public final void onActivityPaused(Activity activity) {
            if (activity instanceof BaseConnectDevicesActivity) {
                LogUtils.logInfo(logTag, "onActivityPaused");
            }
        }

        @Override
        public final void onActivityStopped(Activity activity) {
            if (activity instanceof BaseConnectDevicesActivity) {
                LogUtils.logInfo(logTag, "onActivityStopped");
            }
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            if (activity instanceof BaseConnectDevicesActivity) {
                LogUtils.logInfo(logTag, "onActivitySaveInstanceState");
            }
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
            // The identity check stops the late destruction of an older instance from clearing the
            // state of a newer one.
            if (activity instanceof BaseConnectDevicesActivity && activity == mActivity) {
                LogUtils.logInfo(logTag, "onActivityDestroyed");
                if (mHandler != null) {
                    // Pending messages with what 11 are dropped so they are not handled after the
                    // activity is gone.
                    mHandler.removeMessages(11);
                }
                if (mDismissCallback != null) {
                    mDismissCallback.onDismissed();
                    mDismissCallback = null;
                }

                if (mActivity != null) {
                    // Detaches the shared handler so the destroyed activity no longer holds it.
                    mActivity.mEventHandler = null;
                }
                mActivity = null;
            }
        }
    }

    public interface ConnectListener{
    }

    /**
     * Registers the lifecycle listener once per instance; the singleton keeps that to one
     * registration. mHandler runs on its own HandlerThread looper, so its messages are handled off
     * the main thread.
     */
    public DialogViewManager() {
        this.mContext = OneHopApplication.themeContext;
        OneHopApplication.instance.registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
        HandlerThread handlerThread = new HandlerThread("base dialog view manger");
        handlerThread.start();
        mHandler = new ActivityHandler(this, handlerThread.getLooper());
    }

    /**
     * Synchronized, so concurrent first calls build only one manager and one lifecycle listener.
     */
    public static synchronized DialogViewManager getInstance() {//单例模式
        if (sDialogViewManager == null) {
            sDialogViewManager = new DialogViewManager();
        }
        return sDialogViewManager;
    }

    public final void dismissActivity() {
        // Skips when there is no activity or it is already finishing, so dismissDialog is not
        // called again during teardown.
        if (mActivity != null && !mActivity.isFinishing()) {
            LogUtils.logInfo(logTag, "The mActivity is finishing.");
            mActivity.dismissDialog();
        }
    }

    /**
     * Does nothing without mAllowCallback. On allow, it removes the manager's current Wi-Fi
     * callback and registers a new WifiStateListener, so the manager keeps only one callback
     * registered. On deny, it removes the callback and adds none.
     */
    public final void handleAllow(boolean isAllow) {
        if (mAllowCallback == null) {
            return;
        }
        if (isAllow) {
            ShowViewCallback callback = (ShowViewCallback) mAllowCallback;
            LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "onClickAllow");
            SysStateManager.getInstance().removeWifiCallback(callback.manager.wifiStateCallback);
            HandoffShareScreenManagerNew manager = callback.manager;
            manager.wifiStateCallback = new WifiStateListener(manager);
            SysStateManager.getInstance().addWifiCallback(manager.wifiStateCallback);
        } else {
            ShowViewCallback callback = (ShowViewCallback) mAllowCallback;
            SysStateManager.getInstance().removeWifiCallback(callback.manager.wifiStateCallback);
        }
    }

    /**
     * Builds result-only info with no device fields set and sends it down the same start-or-update
     * path.
     */
    public final void showResultDialog(int mShowId, int mResultCode) {
        HandoffDeviceInfo deviceInfo = new HandoffDeviceInfo();
        deviceInfo.setmResultCode(mResultCode);
        deviceInfo.setmLayoutType("000005");
        deviceInfo.setmShowId(mShowId);
        startOrUpdateDialog(deviceInfo);
    }

    /**
     * Copies the device's layout type, name, BR MAC and id into the info. For show id 7 it also
     * cancels pending messages with what 3 after requesting the dialog.
     */
    public final void showDeviceDialog(PairDevice devices, int showId) {
        mDeviceInfo = devices;
        HandoffDeviceInfo notifyInfo = new HandoffDeviceInfo();
        notifyInfo.setmShowId(showId);
        notifyInfo.setmLayoutType(devices.mLayoutType);
        notifyInfo.setmDevicesName(devices.deviceName);
        notifyInfo.setmDevicesAddress(devices.brMac);
        notifyInfo.setmDevicesId(devices.deviceId);
        startOrUpdateDialog(notifyInfo);
        if (showId == 7) {
            mHandler.removeMessages(3);
        }
    }

    public final void startOrUpdateDialog(HandoffDeviceInfo notifyInfo) {
        LogUtils.logInfo(logTag, "Start dialog or update, and the showId = " + notifyInfo.getShowId());
        // Show ids 20 and 22 are never updated in place; they always take the launch path.
        boolean isHandOffDialog = ((notifyInfo.getShowId() != 20)
                && (notifyInfo.getShowId() != 22));
        boolean isActivityExist = false;
        // An activity counts as present only once its mAlertDialog exists.
        if (mActivity != null && mActivity.mAlertDialog != null) {
            isActivityExist = true;
        }

        // For example, a second request for the same device address while the dialog is up just
        // refreshes the view; a different address starts the activity again.
        if (isHandOffDialog && isActivityExist && mCurrentDialogData != null
                && (mCurrentDialogData.getDevicesAddress().equals(notifyInfo.getDevicesAddress()))) {
            LogUtils.logInfo(logTag, "Current dialog is showing , update this view.");
            mCurrentDialogData = notifyInfo;
            mActivity.updateView(notifyInfo);
            return;
        }

        // Recorded before the launch, so the next call compares against this request even if the
        // activity has not started yet.
        mCurrentDialogData = notifyInfo;

        Intent intent = new Intent();
        // The auth type from the result code picks the flags: bussType 1 or 2 also clears the
        // existing task, while other types only open a new task.
        int bussType = BussAuthType.getAuthType(mCurrentDialogData.getmResultCode()).getBussType();
        if (bussType == 1 || bussType == 2) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setClass(mContext, BaseConnectDevicesActivity.class);
        intent.putExtra("notifyInfo", notifyInfo);
        // A missing activity is only logged, and mCurrentDialogData still holds the new info.
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(logTag, "startOrUpdateDialog: BaseConnectDevicesActivity not found exception");
        }
    }

}
