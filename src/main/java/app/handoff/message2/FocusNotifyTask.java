/*
 * A Runnable that sends a window focus change notification for one task over the share-screen
 * command channel. ManagerMessageHandler posts it with a 150 ms delay, passing the type and task
 * id it read from the message Bundle. When run, it builds the notification. It sends it under the
 * command manager's lock only if both the command manager and its channel exist; otherwise it logs
 * an error.
 */
package app.handoff.message2;

import handoff.callbacks.CallbackDispatcher;
import android.util.Log;

import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenCmdManager;

import app.handoff8.MultiDisplayWindowFocusChangeNotification;
import util.LogUtils;

public final class FocusNotifyTask implements Runnable {
    public final com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffMultiCastBaseManager manager;
    public final int type;
    public final int taskId;

    public FocusNotifyTask(com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffMultiCastBaseManager manager, int type, int taskId) {
        this.manager = manager;
        this.type = type;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffMultiCastBaseManager manager = this.manager;
        int type = this.type;
        int taskId = this.taskId;
        HandoffShareScreenCmdManager shareScreenCmdManager;

        // Encapsulates the Notification to be sent.
        MultiDisplayWindowFocusChangeNotification notification = new MultiDisplayWindowFocusChangeNotification();
        notification.type = type;
        notification.taskId = taskId;

        // The command manager is read when the task runs, not at construction, so its state after
        // the delay is what counts.
        shareScreenCmdManager = manager.shareScreenCmdManager;
        if (shareScreenCmdManager != null) {
            // Holding the command manager's lock keeps the transChannel read and the dispatch
            // together against other code that locks the same instance.
            synchronized (shareScreenCmdManager) {
                LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
                HandoffShareScreenCmdManager.CommandChannel transChannel = shareScreenCmdManager.transChannel;
                if (transChannel == null) {
                    Log.e("HANDoff-HandoffShareScreenCmdManager", "mTrans channel is null.");
                } else {
                    ((CallbackDispatcher) transChannel).dispatchParcel(notification);
                    LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
                }
            }
            LogUtils.logInfo("HANDoff-HandoffMultiCastBaseManager", "sendWindowFocusNotification: notification = " + notification);
        } else {
            Log.e("HANDoff-HandoffMultiCastBaseManager", "sendWindowFocusNotification: handoffShareScreenCmdManager is null.");
        }
    }
}
