/*
 * Routes share-screen thread messages to a layer manager chosen by the kind fixed at construction.
 * Kind 0 updates the lock screen layer from arg2. Kinds 1 and 2 forward the message as a screen
 * state change. Any other kind treats owner as a security layer manager: it derives a task id and
 * toggle from the message, records per-task flags, sends a notification over the share screen
 * command channel when one exists, and then updates the security layer locally.
 */
package app.handoff.message2;

import handoff.callbacks.CallbackDispatcher;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.SparseIntArray;

import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenCmdManager;

import app.handoff10.LockScreenLayerManager;
import app.handoff10.SecurityLayerManager;
import app.handoff8.MultiDisplaySecurityLayerNotification;
import util.LogUtils;

public final class LayerMessageHandler implements com.huawei.pcassistant.collaboration.newarchitecture.service.ShareScreenThread.ShareScreenMessageCallback {
    /**
     * Cast to the manager type that matches kind on every message, so an owner of the wrong type
     * throws ClassCastException inside handleMessage.
     */
    public final Object owner;

    /**
     * Only 0, 1 and 2 have their own branches; every other value takes the security layer path.
     */
    public final int kind;

    public LayerMessageHandler(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message message) {
        switch (kind) {
            case 0: {
                LockScreenLayerManager manager = (LockScreenLayerManager) owner;

                if (message == null) {
                    Log.e("HandOffLockScreenLayerManager", "handler lock screen layer msg is null");
                    return;
                }

                int mode = message.arg2;

                // A mode of 0 asks for removal, which is logged and ignored here; any non-zero
                // mode is passed through unchanged.
                if (mode == 0) {
                    Log.w("HandOffLockScreenLayerManager", "handleLockScreenLayer: don't handle to remove by message from pc");
                } else {
                    manager.updateLockScreenLayer(mode);
                }

                break;
            }
            case 1:
            case 2: {
                // Unlike the other branches, a null message is not rejected here but handed to the
                // manager as is.
                LockScreenLayerManager manager = (LockScreenLayerManager) owner;
                manager.handleScreenStateChange(message);
                break;
            }
            default: {
                SecurityLayerManager manager = (SecurityLayerManager) owner;

                if (message == null) {
                    Log.e("HandOffSecurityLayerManager", "handler security layer msg is null");
                    return;
                }
                Bundle bundle = null;
                // An obj that is null or not a Bundle leaves bundle null, so the handler logs and
                // returns before any notification is built.
                if (message.obj instanceof Bundle) {
                    bundle = (Bundle) message.obj;
                }
                if (bundle == null) {
                    Log.e("HandOffSecurityLayerManager", "handler security layer getData is null");
                    return;
                }

                // taskId stays 0 unless the float window flag reads true; if reading it throws
                // BadParcelableException, taskId stays 0 and handling continues.
                int taskId = 0;
                try {
                    boolean isSecurityLayer = bundle.getBoolean("pcmuticastwindow_floatwindow");
                    if (isSecurityLayer) {
                        taskId = message.arg1;
                    }
                } catch (BadParcelableException e) {
                    Log.e("HandOffSecurityLayerManager", "get bundle BadParcelableException");
                }
                int toggleLayer = message.arg2;

                // Not a float window: remember the requested layer state for this task.
                if (taskId != message.arg1) {
                    // Lazily creates the map. For example, arg1 = 7 with the flag false gives
                    // taskId 0, so flags[7] = arg2. When arg1 is 0, nothing is stored.
                    if (manager.taskFlags == null) {
                        manager.taskFlags = new SparseIntArray();
                    }

                    LogUtils.logInfo("HandOffSecurityLayerManager", "subWindow isRemoved,flag should be reset to 0!");
                    // Overwrites any earlier flag stored for the same task.
                    manager.taskFlags.put(message.arg1, toggleLayer);
                }

                LogUtils.logInfo("HandOffSecurityLayerManager", "sendSecurityLayerNotify, taskId = " + taskId
                        + " toggleLayer = " + toggleLayer);

                // Encapsulates the Notification to be sent.
                MultiDisplaySecurityLayerNotification notify = new MultiDisplaySecurityLayerNotification();
                notify.taskId = taskId;
                notify.toggleLayer = toggleLayer;

                HandoffShareScreenCmdManager shareScreenService = manager.shareScreenService;
                if (shareScreenService != null) {
                    // Holds the service's monitor while reading transChannel and dispatching, so
                    // the channel is read and used under one lock.
                    synchronized (shareScreenService) {
                        LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
                        HandoffShareScreenCmdManager.CommandChannel transChannel = shareScreenService.transChannel;
                        if (transChannel == null) {
                            Log.e("HANDoff-HandoffShareScreenCmdManager", "mTrans channel is null.");
                        } else {
                            ((CallbackDispatcher) transChannel).dispatchParcel(notify);
                            LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
                        }
                    }
                    LogUtils.logInfo("HandOffSecurityLayerManager", "sendSecurityLayerNotify, NewArch, notification=" + notify);
                } else {
                    Log.w("HandOffSecurityLayerManager", "sendSecurityLayerNotify, not sent notify");
                }

                // Runs whether or not the notification was sent.
                manager.updateSecurityLayer(taskId, toggleLayer);

                break;
            }
        }
    }
}
