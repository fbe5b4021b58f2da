/*
 * Adapts the continuity flow to video apps. It listens on the handoff app registry from
 * construction until onNotified. When a transfer starts, it asks the foreground app for its data.
 * On the receiving side, it turns an incoming session para into a launch of the matching app.
 * onSessionStart sends an app's data out over the handoff channel, and handleData reads the same
 * two fields back: the session key carries the package name and the device name carries a JSON
 * payload. Each received para that parses is also recorded as a result event through reportResult.
 */
package com.huawei.pcassistant.adapter.continuity;

import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import handoff.sdk.HandoffAppRegistry;
import app.device.HandoffUtils;
import util.LogUtils;
import app.onehop2.ContinuityManager;
import app.onehop2.SessionInfo;
import app.onehop2.OneHopViewManager;
import app.onehop2.OnehopApiRecord;
import app.handoff11.AppLogger;
import app.handoff.dfx.HandoffBdReport;
import handoff4.PadCommonUtils;
import handoff4.ThreadPoolUtil;

import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoContinuity extends Continuity {

    public VideoContinuity(Context context, Handler handler) {
        super(context, handler);

        // The listener is registered here and removed only in onNotified.
        HandoffAppRegistry.getInstance().addListener(oneHopListener);
    }

    @Override
    public final void onNotified() {
        HandoffAppRegistry.getInstance().removeListener(oneHopListener);

        Handler handler = this.handler;
        if (handler != null) {
            // Removing any pending copies of message 3 before sending it leaves a single one
            // queued, even if onNotified runs several times in a row.
            handler.removeMessages(3);
            this.handler.sendEmptyMessage(3);
        }
    }

    @Override
    public final void startTransfer() {
        LogUtils.logInfo("Handoff-VideoContinuity", "handleConnectedEvent");

        String packageName = PadCommonUtils.getCurrentPackageName();

        // Only a foreground package registered in the registry under 7 is asked for data; any
        // other package makes this method a no-op apart from logging.
        if (HandoffAppRegistry.getInstance().getAppInfo(packageName, 7).isPresent()) {
            LogUtils.logInfo("Handoff-VideoContinuity", "curPackageName:" + packageName);
            if (AppLogger.notifyDataEvent(packageName, 7, null) == -1) {
                Log.e("Handoff-VideoContinuity", "notifyDataEvent failed.");

                // A return of -1 from notifyDataEvent marks the shared ContinuityManager as not
                // connected; any other return value leaves it untouched.
                ContinuityManager.getInstance().connected = false;
            }
        }
    }

    @Override
    public final void handleData(SessionInfo para) {
        String appName;

        // Both the context and the pending-params map are used further down; without either,
        // nothing is launched or recorded.
        if (context == null || pendingParams == null) {
            Log.e("Handoff-VideoContinuity", "context or para or mParaMap is null");
            return;
        }

        String packageName = para.sessionKey;
        if (TextUtils.isEmpty(packageName)) {
            Log.e("Handoff-VideoContinuity", "current package name is null or empty");
            return;
        }

        // One fixed package name is rewritten to another before anything else, so the diff
        // comparison, the install check and the launch below all use the rewritten name.
        if ("com.tencent.qqlivehuawei".equals(packageName)) {
            LogUtils.logInfo("Handoff-VideoContinuity", "packageName has been changed to HIMOVIE");
            packageName = "com.huawei.himovie";
        }

        // deviceAddress supplies the app name used for the download page; diff_app_name can
        // replace it below.
        appName = para.deviceAddress;

        try {
            // deviceName holds JSON; if it does not parse, no result is reported and the launch
            // goes on with the session-key package. Example: key "a.b" with
            // {"diff_package_name":"c.d","diff_app_name":"D"} launches c.d under the name "D" and
            // reports "different package"; if diff_package_name is absent or equals "a.b", the
            // package stays and "same package" is reported.
            JSONObject jsonObject = new JSONObject(para.deviceName);
            String diffPackageName = jsonObject.optString("diff_package_name", null);
            Optional diffAppName = Optional.ofNullable(jsonObject.optString("diff_app_name", null));
            if (diffPackageName != null && !diffPackageName.equals(packageName)) {
                packageName = diffPackageName;
                if (diffAppName.isPresent()) {
                    appName = (String) diffAppName.get();
                }
                reportResult(packageName, "different package", 0, Continuity.ResultType.SUCC);

            } else {
                reportResult(packageName, "same package", 0, Continuity.ResultType.SUCC);
            }
        } catch (JSONException e) {
            Log.e("Handoff-VideoContinuity", "handlePara get JSONException");
        }

        // The raw JSON string is stored under the final package name; both failure branches below
        // remove it again, so an entry remains only when a launch is attempted.
        pendingParams.put(packageName, para.deviceName);

        LogUtils.logInfo("Handoff-VideoContinuity", "try to start: " + packageName + "(" + appName + ")");

        if (!PadCommonUtils.checkAppInstalled(context, packageName)) {
            Log.e("Handoff-VideoContinuity", "current package is not installed");
            pendingParams.remove(packageName);
            // Without an app name there is nothing to show on the download page, so the attempt
            // ends with a log line.
            if (TextUtils.isEmpty(appName)) {
                Log.e("Handoff-VideoContinuity", "current app name is null or empty");
            } else {
                OneHopViewManager.getInstance().startDownloadActivity(packageName, appName, 0);
            }
        } else {
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction("com.huawei.onehop.ACTION_START");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The app is installed but no activity answers the ACTION_START action, so the
            // download page is opened with 1 instead of the 0 used for a missing app.
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                Log.e("Handoff-VideoContinuity", "no activity to deal with the action");

                pendingParams.remove(packageName);
                OneHopViewManager.getInstance().startDownloadActivity(packageName, appName, 1);
            } else {
                checkAndNotify(packageName);
                try {
                    Context context = this.context;
                    ActivityOptions activityOptions = ActivityOptions.makeBasic();
                    // The activity is started on the display id taken from AppLogger rather than
                    // on the default display.
                    activityOptions.setLaunchDisplayId(AppLogger.getDisplayId());
                    context.startActivity(intent, activityOptions.toBundle());
                } catch (ActivityNotFoundException e2) {
                    Log.e("Handoff-VideoContinuity", "startActivityApi ActivityNotFoundException");
                }
            }
        }

        // Runs on every path past the early returns, including the download and failure paths, so
        // the wake call happens whenever a para is handled on a locked device.
        if (HandoffUtils.isKeyguardLocked(context)) {
            PadCommonUtils.wakeLockScreen(context, 0L, "PAD-HandoffContinuityManager");
        }
    }

    @Override
    public final void onSessionStart(String peer, String session) {
        ThreadPoolUtil.InstanceHolder.INSTANCE.execute(() -> {
            // The app's data goes to the peer as a continuity para: package in the session key,
            // the JSON in the device name, as handleData reads them on the other side.
            SessionInfo para = new SessionInfo();
            para.sessionKey = peer;
            para.deviceName = session;
            para.channelType = BusinessType.VIDEO.getType();
            if (handoffChannel != null) {
                handoffChannel.sendContinuityPara(para);
            }
        });
    }

    /**
     * Fills the shared API-entry record from HandoffBdReport and reports it as one call and one
     * event. The duration goes into costTime; handleData always passes 0.
     */
    public final void reportResult(String packageName, String reason, int duration, Continuity.ResultType result) {
        OnehopApiRecord apiRecord = HandoffBdReport.getContinuityApiEntry();
        apiRecord.sdkName = "OneHop Kit";
        apiRecord.packageName = packageName;
        apiRecord.appVersion = getAppVersion();
        apiRecord.apiName = "oneHopSend";
        apiRecord.result = result.getValue();
        apiRecord.ext = reason;
        apiRecord.costTime = duration;
        apiRecord.callCount = 1;
        apiRecord.eventCount = 1;

        HandoffBdReport.reportContinuityApiEvent(apiRecord);
    }
}
