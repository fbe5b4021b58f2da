/*
 * On an uncaught exception, logs the thread and message, clears all notifications through
 * NotificationHelper, sets characteristic "0" on every HandoffIntelligentManager held by PcLogic,
 * and then kills its own process.
 */
package app.onehop;

import android.os.Process;
import android.util.Log;

import com.huawei.pcassistant.common.devicemanager.stub.NotificationHelper;

import com.huawei.pcassistant.contentshare.intelligentlife.HandoffIntelligentManager;

import handoff5.PcLogic;


public final class AppCrashHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        // A null thread or throwable is tolerated and printed as null.
        String message = "OneHopAppCrashException: applicationThreadName: " + (thread != null ? thread.getName() : null) + ", throwable: " + (throwable != null ? throwable.getMessage() : null);
        Log.e("handoff-UncaughtExceptHdler", message);
        NotificationHelper.getInstance().clearAllNotifications();
        // Each connected PC's profile entry is marked disconnected (state "0").
        PcLogic pcLogic = PcLogic.getInstance();
        if (pcLogic != null) {
            for (HandoffIntelligentManager manager : pcLogic.intelligentManagers.values()) {
                manager.putServiceCharacteristic("0");
            }
        }
        // Killing the process comes last, so the cleanup above runs before it; nothing after this
        // call executes.
        Process.killProcess(Process.myPid());
    }
}
