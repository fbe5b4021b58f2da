/*
 * Handles a cross-process call in which a peer asks this phone to start a phone-pad collaboration,
 * and answers through the "resultValue" string of the returned Bundle. call() first rejects the
 * request when external storage is unmounted, the device type is not PHONE or arg is null. It then
 * adds the nearby flag and open-session direction to the peer's JSON and checks the system task
 * list for an active collaboration with the same udid. Progress is recorded in a radar table on
 * both the nearby and the plain path. When the device is idle, pad casting is enabled and the
 * request is not a repeat, it queues a preemption task and then blocks in the inherited
 * waitForOtherCollaboration before returning.
 */
package com.huawei.pcassistant.adapter.garnetor;

import android.allconnect.DistributedTaskInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.allconnect.AllConnectManagerEx;
import com.huawei.pcassistant.adapter.connection.ConflictControlManager;
import com.huawei.pcassistant.adapter.dft.PhonePadRadarTable;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.util.radar.DataMaskUtil;
import com.huawei.pcassistant.common.util.radar.FormId;
import com.huawei.pcassistant.common.util.radar.RadarTableManager;

import app.handoff12.CastFeatures;
import app.device.HandoffUtils;
import app.handoff15.FileUtils;
import handoff4.ConnectionJsonUtils;
import handoff4.Ipv4Util;
import handoff4.PadCommonUtils;
import preemption.PreemptionCallback;
import handoff8.ReconnectionManager;
import util.CommUtils;
import util.EmuiUtils;
import util.LogUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HandoffPullSourceServiceContentProvider extends PullServiceContentProvider {
    private static final String TAG = "HandoffPullSourceServiceContentProvider";

    private static final String UDID = "udid";

    private static final String APK_VERSION_NAME = "apkVersionName";

    private static final String DEVICE_MODEL = "deviceModel";

    @Override
    public final Bundle call(String callingPkg, String arg, Bundle extras) {
        LogUtils.logInfo(TAG, "provider call.");
        Bundle resultBundle = new Bundle();
        // These early returns happen before any radar table is created: "unready" for unmounted
        // storage, and "fail" for a non-phone device or a null arg.
        if (!FileUtils.isExternalStorageMounted()) {
            resultBundle.putString("resultValue", "unready");
            return resultBundle;
        }
        if (!"PHONE".equals(CommUtils.getDeviceType())) {
            resultBundle.putString("resultValue", "fail");
            return resultBundle;
        }
        if (arg == null) {
            Log.e(TAG, "arg null");
            resultBundle.putString("resultValue", "fail");
            return resultBundle;
        }
        // Both values are read from the peer's original JSON; a malformed arg gives false for
        // nearby support, so the non-nearby path is taken.
        boolean isSupportNearby = isNearbySupported(arg);
        final int openSessionDirection = ConnectionJsonUtils.getOpenSessionDirection(arg);

        // The rewritten arg carries the two computed values into the PreemptionCallback; if
        // parsing fails, arg stays unchanged and the request still goes on.
        try {
            JSONObject obj = new JSONObject(arg);
            obj.put("isSupportNearby", isSupportNearby);
            obj.put("openSessionDirection", openSessionDirection);
            arg = obj.toString();
        } catch (JSONException e) {
            Log.e(TAG, "getDeviceFromPeerReqMsg JSONException");
        }
        // Pad casting needs both the pad feature check with flag 1 on the collaboration max value
        // and PC screen-sharing support; when this is false, no task is queued below.
        final boolean isPadCastEnabled = HandoffUtils.hasPadFeature(
            HandoffUtils.getPadCollaborationMaxValue(), 1)
            && CastFeatures.isPcShareScreenSupported();
        String udid = ConnectionJsonUtils.getStringFromJson(arg, UDID);
        ConflictControlManager conflictControlManager = ConflictControlManager.SingletonHolder.INSTANCE;
        // 判断该设备是否已有进行中的平板协同任务
        Iterator iterator = AllConnectManagerEx.getInstance().getDistributedTaskInfos().iterator();
        // TextUtils.equals treats two nulls as equal, so a missing udid matches only a task whose
        // device id is also null; the scan stops at the first match.
        boolean isSameDeviceActive = false;
        while (iterator.hasNext()) {
            DistributedTaskInfo info = (DistributedTaskInfo) iterator.next();
            if (TextUtils.equals(udid, info.getDeviceId())
                && TextUtils.equals("PhonePadCollaboration", info.getServiceType())
                && conflictControlManager.isActiveState(info.getState())) {
                isSameDeviceActive = true;
                break;
            }
        }
        // An active task for the same device counts as a repeat only when no reconnection is
        // pending, so a pending reconnect is let through.
        final boolean isRepeatConnect = isSameDeviceActive && !ReconnectionManager.InstanceHolder.INSTANCE.reconnectPending;
        RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
        // The table is created on both paths; the non-nearby path removes it at once, while the
        // nearby path keeps it open and passes radarId to the PreemptionCallback.
        final int radarId = radarTableManager.createTable(FormId.PHONE_PAD_TABLE_ID);
        boolean isDeviceBusy;
        if (isSupportNearby) {
            com.huawei.pcassistant.adapter.dft.RadarTableManager.InstanceHolder.INSTANCE.initLocalInfo(radarId, "00E");
            radarTableManager.setField(radarId, "peerDevType", "011");
            com.huawei.pcassistant.adapter.dft.RadarTableManager.InstanceHolder.INSTANCE.reportStageWithCode(radarId, 1, 1);
            radarTableManager.setField(radarId, "triggerMode",
                PhonePadRadarTable.stageTransitionMap.getOrDefault(7, -1));
            // The peer's MAC, UDID and net id are masked before they are stored in the table.
            radarTableManager.setField(radarId, "peerBtMac",
                DataMaskUtil.maskMacAddress(ConnectionJsonUtils.getStringFromJson(arg, "brMac")));
            radarTableManager.setField(radarId, "peerVer",
                ConnectionJsonUtils.getStringFromJson(arg, "apkVersionName"));
            radarTableManager.setField(radarId, "peerUdid",
                DataMaskUtil.maskMiddle(ConnectionJsonUtils.getStringFromJson(arg, UDID)));
            radarTableManager.setField(radarId, "netId",
                DataMaskUtil.maskMiddle(ConnectionJsonUtils.getStringFromJson(arg, "peerDeviceId")));
            radarTableManager.setField(radarId, "toCallPkg", "com.huawei.nearby");
            radarTableManager.setField(radarId, "commServ", 1);
            com.huawei.pcassistant.adapter.dft.RadarTableManager.InstanceHolder.INSTANCE.reportStageWithCode(radarId, 2, 1);
            // Busy means the conflict manager does not currently allow a persistent-business
            // connection; it is reported in deviceState, not in resultValue.
            isDeviceBusy = !ConflictControlManager.SingletonHolder.INSTANCE
                .isAllowConnection(ConflictControlManager.ConnectionBusinessType.PERSISTENT_BUSINESS_TYPE, null);
            LogUtils.logInfo(TAG, "is device busy:" + isDeviceBusy);
            JSONObject msgJson = new JSONObject();
            try {
                // An unsupported cast wins over a repeat: with casting enabled and a repeat the
                // value is "ignoreRepeatConnect", with casting enabled and no repeat it is
                // "nearbyConnect".
                msgJson.put("resultValue", !isPadCastEnabled ? "unSupportCollaboration" :
                    (isRepeatConnect ? "ignoreRepeatConnect" : "nearbyConnect"));
                msgJson.put("deviceState", isDeviceBusy ? "deviceBusy" : "idle");
                msgJson.put("sessionName", "com.huawei.pcassistant.phonepad-connect-channel");
                msgJson.put("channelOpenType", PadCommonUtils.DEFAULT_CHANNEL.getType());
                msgJson.put("encryptIpAddress",
                    Ipv4Util.getLocalIpAddress(OneHopApplication.themeContext));
                msgJson.put("connectHotspotDeviceEncryptIp", Ipv4Util.getArpDeviceIps());
                msgJson.put("supportCoexistHotspot", true);
                msgJson.put("openSessionDirection", openSessionDirection);
                msgJson.put(APK_VERSION_NAME, EmuiUtils.getAppVersionName(getContext()));
                msgJson.put(DEVICE_MODEL, Build.MODEL);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException error");
            }
            // The reply is a serialized JSON object inside the string; if a put throws, only the
            // keys put before it are sent.
            resultBundle.putString("resultValue", msgJson.toString());
        } else {
            // Without nearby the stage result is reported and the table removed, and the caller
            // gets plain "success"; isDeviceBusy is false here, so queuing below depends only on
            // casting support and repeat state.
            radarTableManager.setField(radarId, "commServ", 0);
            com.huawei.pcassistant.adapter.dft.RadarTableManager.InstanceHolder.INSTANCE.reportStageWithCode(radarId, 2, 1);
            com.huawei.pcassistant.adapter.dft.RadarTableManager.InstanceHolder.INSTANCE.putField("bizState", 1);
            com.huawei.pcassistant.adapter.dft.RadarTableManager.InstanceHolder.INSTANCE.reportStageResult(7, 1);
            radarTableManager.removeTable(radarId);
            resultBundle.putString("resultValue", "success");
            isDeviceBusy = false;
        }
        // Only the nearby path can set isDeviceBusy; a busy device ends the radar stage with
        // result 3 and queues nothing.
        if (isDeviceBusy) {
            com.huawei.pcassistant.adapter.dft.RadarTableManager.InstanceHolder.INSTANCE.putField("bizState", 1);
            com.huawei.pcassistant.adapter.dft.RadarTableManager.InstanceHolder.INSTANCE.reportStageResult(7, 3);
        }
        // Pending reconnection is cancelled before the task is queued; waitForOtherCollaboration
        // then holds the calling thread for up to about six seconds while another device's
        // collaboration is active.
        if (!isDeviceBusy && isPadCastEnabled && !isRepeatConnect) {
            ReconnectionManager.InstanceHolder.INSTANCE.cancelReconnection();
            ConflictControlManager.SingletonHolder.INSTANCE.requestTaskRun(
                new PreemptionCallback(this, radarId, arg, 0), null);
            waitForOtherCollaboration(ConnectionJsonUtils.getStringFromJson(arg, UDID));
            LogUtils.logInfo(TAG, "msgService pull finish");
        }
        return resultBundle;
    }

}
