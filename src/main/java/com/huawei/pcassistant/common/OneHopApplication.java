/*
 * Sets up the app process: it registers a locale-change receiver while the base context is
 * attached, and on creation builds a themed context, exits the process when the user check fails,
 * then wires up reporters, the handoff service, PowerKit, user-switch handling, crash handling and
 * remote logging. themeContext and instance are static and written before the user check, so they
 * hold values even in a process that is about to exit. The onCreate steps depend on order:
 * reporters take themeContext, and LogUtils.context is filled only when nothing set it earlier.
 */
package com.huawei.pcassistant.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.huawei.android.dynamicfeature.plugin.language.LanguagePlugin;
import com.huawei.android.emcom.EmcomManagerEx;
import com.huawei.pcassistant.common.devicemanager.stub.NotificationHelper;

import capsule.CapsuleStateManager;
import app.onehop.AppCrashHandler;
import app.onehop.ThreadExceptionHandler;
import app.projection.device.OneHopDeviceStatus;
import app.handoff.dfx.BdReporter;
import app.handoff.dfx.NcDfxReporter;
import handoff7.HandoffExceptionHandler;
import handoff7.PowerKitInitTask;
import handoff7.PowerKitManager;
import handoff.dfx.DfxReporter;
import handoff.sdk.HandoffAppRegistryHolder;
import handoff.sdk.HandoffServiceCallback;
import util.LogUtils;
import util.MultiUserUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OneHopApplication extends Application {
    public static OneHopApplication instance;
    /**
     * Volatile, so threads that read it after onCreate, such as the PowerKit thread, see the
     * assigned wrapper.
     */
    public static volatile android.view.ContextThemeWrapper themeContext;

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Registered on the base context before onCreate runs, so locale changes are received from
        // the earliest point of the process.
        LocaleChangedReceiver receiver = new LocaleChangedReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        base.registerReceiver(receiver, intentFilter);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // getIdentifier returns 0 when the named style does not exist, and the wrapper is then
        // built with theme id 0.
        int resId = getResources()
            .getIdentifier("androidhwext:style/Theme.Emui", null, null);
        themeContext = new android.view.ContextThemeWrapper(getApplicationContext(), resId);
        instance = this;

        // Car devices keep running only for non-owner users; other devices keep running only for
        // the owner user in the primary-user process. Each exit path returns, so none of the setup
        // below runs.
        if (OneHopDeviceStatus.isCarDevice()) {
            if (MultiUserUtils.getInstance().isOwnerUser(themeContext)) {
                MultiUserUtils.getInstance().exitProcess();
                return;
            }
        } else {
            if (!MultiUserUtils.getInstance().isOwnerUser(themeContext)
                    || !MultiUserUtils.getInstance().isPrimaryUserProcess()) {
                MultiUserUtils.getInstance().exitProcess();
                return;
            }
        }

        new LanguagePlugin().appOnCreate(OneHopApplication.this);
        // 初始化bd report
        BdReporter.context = themeContext;
        BdReporter.initReportHandler();
        // 初始化dfx report
        DfxReporter.initReportHandler();
        // The NC service reports through the BdReporter instance, and its handler runs on the
        // looper of BdReporter's reporter thread, after initReportHandler has been called.
        NcDfxReporter.ncDftService = new NcDfxReporter.NcDftService(BdReporter.getInstance());
        // NC events are handled on the reporter thread, as BdReporter's.
        NcDfxReporter.reportHandler = new NcDfxReporter.NcDfxHandler(BdReporter.ReporterThread.obtainLooper());

        HandoffAppRegistryHolder registryHolder = HandoffAppRegistryHolder.getInstance();
        LogUtils.checkModuleLoggable("OneHop-OneHopSdkManager");
        // 向系统服务上报 SDK 版本，参数构造失败时跳过
        notifyVersion:
        {
            JSONObject versionObject;
            try {
                versionObject = new JSONObject();
                versionObject.put("version", "3.0.0");
            } catch (JSONException e) {
                Log.e("OneHop-OneHopSdkManager", "notifyDataEvent: param put error!");
                break notifyVersion;
            }
            // The version object is nested as a string, so the event becomes
            // {"handoff_data_type":0,"command":1,"para":"{\"version\":\"3.0.0\"}"}.
            String versionPara = versionObject.toString();
            LogUtils.logInfo("HandoffSdkDelegate", "HwHandoff notifyDataEvent command: 1 para: " + versionPara);
            JSONObject dataEvent;
            try {
                dataEvent = new JSONObject();
                dataEvent.put("handoff_data_type", 0);
                dataEvent.put("command", 1);
                dataEvent.put("para", versionPara);
            } catch (JSONException e) {
                Log.e("HandoffSdkDelegate", "notifyDataEvent: param put error!");
                break notifyVersion;
            }
            try {
                EmcomManagerEx.getInstance().notifyHandoffDataEvent("com.huawei.systemserver", dataEvent.toString());
            } catch (IllegalArgumentException e) {
                Log.e("HandoffSdkDelegate", "notifyHandoffDataEvent:IllegalArgumentException");
            }
        }
        // The callback is kept on the registry holder and handed to emcom. A nonzero result or an
        // IllegalArgumentException is only logged, and startup goes on.
        registryHolder.serviceCallback = new HandoffServiceCallback();
        try {
            if (EmcomManagerEx.getInstance().notifyHandoffServiceStart(registryHolder.serviceCallback) != 0) {
                Log.w("OneHop-OneHopSdkManager", "notifyServiceAvailable to emcom error");
            }
        } catch (IllegalArgumentException e) {
            Log.e("OneHop-OneHopSdkManager", "IllegalArgumentException");
        }

        PowerKitManager powerKitManager = PowerKitManager.getInstance();
        // PowerKit init runs on its own named thread, so onCreate does not wait for it; its
        // uncaught exceptions go to HandoffExceptionHandler.
        Thread powerKitThread = new Thread(new PowerKitInitTask(powerKitManager));
        powerKitThread.setName("handoff-powerKitThread");
        powerKitThread.setUncaughtExceptionHandler(new HandoffExceptionHandler());
        powerKitThread.start();

        MultiUserUtils multiUserUtils = MultiUserUtils.getInstance();
        Context context = themeContext;
        LogUtils.checkModuleLoggable("handoff-MultiUserUtils");
        if (context == null) {
            Log.e("handoff-MultiUserUtils", "registerBroadCastReceiver : mContext is null!");
        } else if (!multiUserUtils.receiverRegistered) {
            multiUserUtils.receiverRegistered = true;
            IntentFilter userSwitchFilter = new IntentFilter();
            userSwitchFilter.addAction("android.intent.action.USER_SWITCHED");
            context.registerReceiver(multiUserUtils.userSwitchReceiver, userSwitchFilter);
        }

        // Called only for the side effect of creating the singleton; the result is discarded.
        ThreadExceptionHandler.getInstance();
        LogUtils.logInfo("handoff-UncaughtExceptHdler",
                "OneHopAppUncaughtException: " + Thread.currentThread().getName());

        //消除通知
        NotificationHelper.getInstance().clearAllNotifications();
        // 清除已有一碰传服务胶囊状态
        CapsuleStateManager.getInstance().refresh();

        //设置APP未捕获异常处理
        Thread.setDefaultUncaughtExceptionHandler(new AppCrashHandler());

        // Falls back to the application context when no other code has set LogUtils.context yet.
        if (LogUtils.context == null) {
            LogUtils.context = getApplicationContext();
        }

        if (LogUtils.context != null && LogUtils.context.getContentResolver() != null) {
            LogUtils.logInfo("Handoff-Log", "register remote log observer");
            // Passing true also reports changes to URIs below the setting's URI.
            LogUtils.context.getContentResolver()
                    .registerContentObserver(
                            Settings.Global.getUriFor("hiview_remote_log_state"),
                            true,
                            LogUtils.observer);
        }

        // Stays null if the read throws IllegalStateException, which the check below treats as
        // disabled.
        String remoteLogState = null;
        try {
            remoteLogState = Settings.Global.getString(getContentResolver(), "hiview_remote_log_state");
        } catch (IllegalStateException e) {
            Log.e("OneHopApplication", "get remote log state error");
        }

        LogUtils.logInfo("OneHopApplication", "init remoteLogState: " + remoteLogState);

        // Remote logging turns on only for a non-empty value whose first character is "9"; for
        // example "9" or "91" enable it, while null, "" or "1" leave the flag as it was. Nothing
        // here sets it back to false.
        boolean isRemoteLogEnabled = !TextUtils.isEmpty(remoteLogState) && remoteLogState.startsWith("9");
        if (isRemoteLogEnabled) {
            LogUtils.remoteLogEnabled = true;
            LogUtils.logInfo("OneHopApplication", "it's in remote log");
        }
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        LogUtils.logInfo("OneHopApplication", "onLowMemory");
    }

    @Override
    public final void onTerminate() {
        super.onTerminate();
        LogUtils.logInfo("OneHopApplication", "onTerminate");
    }
}
