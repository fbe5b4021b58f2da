/*
 * Emits HiView fault events for connection, drag and uuid reporting, built with HiEventEx from
 * error codes, fail types and the remote device fields held in the ConnectionText singleton.
 * reportErrorCode and reportFailType post a HiEventReportTask to handler, so handler must be set
 * before they are called; the other report methods call HiViewEx.report directly on the caller's
 * thread. The remote uuid goes out only as the hash from getRemoteUuid, and reportFailInfo and
 * reportConnectFailInfo drop the event when that hash is absent or empty. Callers share one
 * instance through InstanceHolder.
 */
package com.huawei.pcassistant.adapter.dft;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.app.HiEventEx;
import com.huawei.android.app.HiTrace;
import com.huawei.android.app.HiTraceId;
import com.huawei.android.app.HiViewEx;
import com.huawei.pcassistant.common.OneHopApplication;

import app.projection.device.OneHopDeviceStatus;
import app.handoff2.TextHelper;
import state.ConnectionText;
import util.CommUtils;
import util.LogUtils;
import handoff4.PadCommonUtils;

import java.util.Optional;

/**
 * Reporter for Dft debug
 *
 */
public final class DftReporter {
    /**
     * Chosen once, when the class initializes, from isCarDevice; later changes to the device type
     * do not alter it.
     */
    public static final int DFT_EVENT_BASE = OneHopDeviceStatus.isCarDevice() ? 950018002 : 907701001;

    /**
     * Set by callers; while it is null, reportErrorCode and reportFailType log an error and drop
     * the event.
     */
    public Handler handler;
    /**
     * Raw remote uuid, read only through getRemoteUuid, which hashes it before it is used.
     */
    public String remoteUuid;

    /**
     * 上报带错误码的事件
     */
    public final void reportErrorCode(int event, int errorCode) {
        if (handler != null) {
            HiEventEx hiEventEx = new HiEventEx(event)
                .putInt("ERRORCODE", errorCode);
            // Only this event id gets the remote device fields added; every other id carries just
            // the error code.
            if (950010000 == event) {
                ConnectionText connectionText = ConnectionText.ConnectionTextHolder.INSTANCE;
                hiEventEx.putString("REMOTE_DEVICE_MODEL", connectionText.name);
                hiEventEx.putString("REMOTE_APP_VERSION", connectionText.address);
            }
            // The report is queued to run on the handler's looper thread rather than here; the 0
            // passed on differs from the 1 that reportFailType passes.
            handler.post(new HiEventReportTask(hiEventEx, 0));
        } else {
            Log.e("Handoff-DftReporter", "Handler is null");
        }
    }

    /**
     * 接续错误码
     */
    public final void reportFailType(int event, int failType, int errorCode) {
        // Logged before the handler check, so this line appears even when the event is then
        // dropped.
        TextHelper.logDebugFiveParts("Dft report failType:", failType, ", errorCode:", errorCode, "Handoff-DftReporter");
        if (handler != null) {
            HiEventEx hiEventEx = new HiEventEx(event)
                .putInt("FAIL_TYPE", failType)
                .putInt("errorcode", errorCode);
            ConnectionText connectionText = ConnectionText.ConnectionTextHolder.INSTANCE;
            hiEventEx.putString("REMOTE_DEVICE_MODEL", connectionText.name);
            hiEventEx.putString("REMOTE_APP_VERSION", connectionText.address);
            handler.post(new HiEventReportTask(hiEventEx, 1));
        } else {
            Log.e("Handoff-DftReporter", "Handler is null");
        }
    }

    /**
     * 打点接续发起失败原因
     *
     * @param msg 接续发起失败原因
     */
    public final void reportConnectFail(String msg) {
        boolean needReport = true;
        // A user-cancelled connection and the Wi-Fi P2P unsupported case are not reported; every
        // other value returned by findBy reaches reportFailInfo with event 950010004 and that
        // value's getDftCode.
        switch (ConnectFailInfo.findBy(msg)) {
            case ERRORCODE_USER_CANCLE_CONN:
            case ERRORCODE_WIFI_P2P_UNSUPPORT_4G:
                needReport = false;
                break;
            default:
                break;
        }
        if (!needReport) {
            LogUtils.logInfo("Handoff-DftReporter", "no need to report fail info");
            return;
        }
        // findBy is called again instead of reusing the switch value; the report can still be
        // dropped inside reportFailInfo when the remote uuid hash is missing.
        reportFailInfo(950010004, ConnectFailInfo.findBy(msg).getDftCode());
    }

    /**
     * 打点失败信息
     */
    public final void reportConnectFailInfo(int failType, int errorCode) {
        // An empty Optional becomes null, and TextUtils.isEmpty treats null and an empty string
        // alike, so both stop the report.
        String remoteDeviceUuid = getRemoteUuid().orElse(null);
        if (TextUtils.isEmpty(remoteDeviceUuid)) {
            Log.e("Handoff-DftReporter", "reportConnectFailInfo remote device uuid is null");
            return;
        }
        Context context = OneHopApplication.themeContext;
        // The event is reported inside a phonePadConnect HiTrace span that is opened here and
        // ended after HiViewEx.report.
        HiTraceId hiTraceId = HiTrace.begin("phonePadConnect", 0);
        HiEventEx hiEventEx = new HiEventEx(950010004)
            .putInt("ERRORCODE", errorCode)
            .putInt("FAIL_TYPE", failType)
            .putString("REMOTE_BIZ_TRUNCATED_UUID", remoteDeviceUuid)
            .putString("BIZ_PACKAGE_NAME", context.getPackageName());
        ConnectionText connectionText = ConnectionText.ConnectionTextHolder.INSTANCE;
        hiEventEx.putString("REMOTE_DEVICE_MODEL", connectionText.name);
        hiEventEx.putString("REMOTE_APP_VERSION", connectionText.address);
        LogUtils.logInfo("Handoff-DftReporter", "report connect fail info failType:" + failType + ", errorCode:" + errorCode);
        HiViewEx.report(hiEventEx);
        HiTrace.end(hiTraceId);
    }

    /**
     * 打点拖拽业务失败原因
     *
     * @param errorCode 业务失败错误码
     * @param scene 拖拽时业务类型
     */
    public final void reportDragFail(int errorCode, int scene) {
        // Needs neither handler nor remote uuid, so this report is sent at once on the caller's
        // thread.
        HiEventEx hiEventEx = new HiEventEx(950010001)
            .putInt("ERRORCODE", errorCode)
            .putInt("DRAGSCENE", scene);
        LogUtils.logInfo("Handoff-DftReporter", "report drag fail error code is:" + errorCode + " scene:" + scene);
        HiViewEx.report(hiEventEx);
    }

    /**
     * reportUuid
     *
     * @param truncatedSha512 截断后的uuid摘要
     * @param packageName     包名
     */
    public final void reportUuidWithPackage(String truncatedSha512, String packageName) {
        HiEventEx hiEventEx = new HiEventEx(951003001)
            .putString("BIZ_TRUNCATED_UUID", truncatedSha512)
            .putString("BIZ_PACKAGE_NAME", packageName);
        LogUtils.logInfo("Handoff-DftReporter", "report uuid before connect");
        HiViewEx.report(hiEventEx);
    }

    /**
     * reportUuid
     */
    public final void reportUuidBeforeConnect() {
        Context context = OneHopApplication.themeContext;
        // Only the hash of the local Bluetooth MAC leaves this method; when hashing yields
        // nothing, no event is sent.
        Optional<String> shouldReport = PadCommonUtils.hashSha512(CommUtils.getLocalBtMac(context));
        if (!shouldReport.isPresent()) {
            Log.e("Handoff-DftReporter", "report uuid before connect is not valid");
            return;
        }
        reportUuidWithPackage(shouldReport.get(), context.getPackageName());
    }

    /**
     * response report fail info
     *
     * @param event     事件码
     * @param errorCode 接续失败错误码
     */
    public final void reportFailInfo(int event, int errorCode) {
        Context context = OneHopApplication.themeContext;
        // Same empty check as reportConnectFailInfo, but this event gets no FAIL_TYPE and no
        // remote device fields.
        final String remoteDeviceUuid = getRemoteUuid().orElse(null);
        if (TextUtils.isEmpty(remoteDeviceUuid)) {
            Log.e("Handoff-DftReporter", "remote device uuid is null");
            return;
        }
        HiTraceId hiTraceId = HiTrace.begin("phonePadConnect", 0);
        HiEventEx hiEventEx = new HiEventEx(event)
            .putInt("ERRORCODE", errorCode)
            .putString("REMOTE_BIZ_TRUNCATED_UUID", remoteDeviceUuid)
            .putString("BIZ_PACKAGE_NAME", context.getPackageName());
        LogUtils.logInfo("Handoff-DftReporter", "report fail error code is:" + errorCode);
        HiViewEx.report(hiEventEx);
        HiTrace.end(hiTraceId);
    }

    public final Optional<String> getRemoteUuid() {
        // Recomputed on every call from the current remoteUuid; both fail reports put this value
        // in REMOTE_BIZ_TRUNCATED_UUID.
        return PadCommonUtils.hashSha512(remoteUuid);
    }

    /**
     * The shared DftReporter is created the first time this nested class is accessed.
     */
    public static final class InstanceHolder {
        public static final DftReporter INSTANCE = new DftReporter();
    }
}
