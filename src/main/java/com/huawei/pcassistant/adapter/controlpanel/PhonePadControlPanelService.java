/*
 * Opens the control panel activity when started with a non-null intent, then stops itself for that
 * start id. The launch clears any existing task and may add an extra platform flag looked up by
 * reflection. It happens only while CapsuleStateManager reports a connection, so a start request
 * while disconnected has no visible effect.
 */
package com.huawei.pcassistant.adapter.controlpanel;

import app.handoff2.TextHelper;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.huawei.android.content.IntentExEx;

import util.LogUtils;

import capsule.CapsuleStateManager;

public class PhonePadControlPanelService extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        TextHelper.logDebugStringInt("onStartCommand: start control panel service, startId = ", startId,
                "Handoff-PhonePadControlPanelService");
        if (intent != null) {
            LogUtils.logInfo("Handoff-PhonePadControlPanelService",
                    "onStartCommand: start control panel activity");

            Intent activityIntent = new Intent(this, PhonePadControlPanelActivity.class);
            // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK removes
            // any panel already in that task before the new one is shown.
            activityIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            int excludeTrimTaskFlag = 0;
            // The flag is read by name from a static field on Intent; when the field is absent or
            // unreadable, the value stays 0 and no extra flag is added.
            try {
                Object flagObject =
                        Class.forName("android.content.Intent").getField("FLAG_HW_ACTIVITY_EXCLUDE_TRIM_TASK").get(null);
                if (flagObject instanceof Integer) {
                    excludeTrimTaskFlag = (Integer) flagObject;
                }
            } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
                Log.e("Handoff-CommonActivityUtils", "Invoke getActivityExcludeTrimTask Error!");
            }

            if (excludeTrimTaskFlag != 0) {
                LogUtils.logInfo("Handoff-PhonePadControlPanelService",
                        "add excludeTrimTaskFlag: " + excludeTrimTaskFlag);
                activityIntent = IntentExEx.addHwFlags(activityIntent, excludeTrimTaskFlag);
            }
            // The launch needs the capsule connection; otherwise the intent is built and then
            // discarded.
            if (CapsuleStateManager.getInstance().isConnected) {
                try {
                    startActivity(activityIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e("Handoff-PhonePadControlPanelService", "startControlPanel ActivityNotFoundException");
                }
            }
        } else {
            Log.w("Handoff-PhonePadControlPanelService", "onStartCommand: intent is null");
        }

        // stopSelf(startId) stops the service only if no newer start has arrived, so overlapping
        // requests are each handled before it ends.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }
}
