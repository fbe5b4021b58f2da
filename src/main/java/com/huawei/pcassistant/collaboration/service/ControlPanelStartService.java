/*
 * Opens ControlPanelActivity as a new, cleared task: at once when the keyguard is unlocked,
 * otherwise after the next user-present event. In the waiting case a screen-state listener is
 * added to ScreenStatusManager. That listener starts the activity, removes itself and stops the
 * service, and onDestroy removes it again in case the service ends first.
 */
package com.huawei.pcassistant.collaboration.service;

import app.handoff2.TextHelper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.huawei.pcassistant.common.OneHopApplication;

import handoff7.ScreenStatusManager;

import app.device.HandoffUtils;

import util.LogUtils;

public class ControlPanelStartService extends Service {
    private static final String TAG = "Handoff-ControlPanelStartService";
    public final ScreenStatusManager.ScreenStateListener screenStateListener = new ScreenStatusManager.ScreenStateListener() {
        @Override
        public final void onScreenOn() {
        }

        @Override
        public final void onScreenOff() {
        }

        @Override
        public final void onUserPresent() {
            LogUtils.logInfo(ControlPanelStartService.TAG, "unLockScreen. start controlPanelActivity");
            Intent intent = new Intent(OneHopApplication.themeContext, ControlPanelActivity.class);
            // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
            intent.setFlags(268468224);
            ControlPanelStartService.this.startActivity(intent);
            // Removed before stopSelf so the manager keeps no reference to the stopped service.
            ScreenStatusManager.getInstance().removeListener(ControlPanelStartService.this.screenStateListener);
            ControlPanelStartService.this.stopSelf();
        }
    };

    @Override
    public final IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        TextHelper.logDebugStringInt("onStartCommand: start control panel service, startId = ", startId, TAG);
        if (intent == null) {
            // A null intent starts nothing and does not stop the service.
            Log.w(TAG, "onStartCommand: intent is null");
        } else if (!HandoffUtils.isKeyguardLocked(this)) {
            Intent panelIntent = new Intent(this, ControlPanelActivity.class);
            // Same flags as the listener uses: FLAG_ACTIVITY_NEW_TASK together with
            // FLAG_ACTIVITY_CLEAR_TASK.
            panelIntent.setFlags(268468224);
            startActivity(panelIntent);
            stopSelf();
        } else {
            // Wait for the user to unlock before showing the panel
            ScreenStatusManager.getInstance().addListener(this.screenStateListener);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        ScreenStatusManager.getInstance().removeListener(this.screenStateListener);
        super.onDestroy();
    }
}
