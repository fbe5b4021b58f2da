/*
 * Routes share-screen thread messages to a HandoffMultiCastBaseManager, with kind, fixed at
 * construction, choosing the handling. Kinds 4, 7 to 10, 14 and 16 hand the raw message to one
 * manager method. The remaining kinds work inline, reading arg1, arg2 and a Bundle in obj, then
 * calling manager methods to show toasts, update task windows, record the foreground app, send
 * hints or wallpaper, or change display mode. Kinds 0 to 16 each have a case, so the default
 * branch, which handles window focus changes, runs only for other values. That branch does not
 * send anything itself; it posts a FocusNotifyTask on the manager's framework handler.
 */
package app.handoff.message2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.huawei.pcassistant.R;

import app.multiwindow.MultiWindowInfo;
import util.LogUtils;

import java.util.Optional;

public final class ManagerMessageHandler implements com.huawei.pcassistant.collaboration.newarchitecture.service.ShareScreenThread.ShareScreenMessageCallback {
    public final com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffMultiCastBaseManager manager;

    public final int kind;

    public ManagerMessageHandler(com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffMultiCastBaseManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (kind) {
            // The delegating cases pass msg on without a null check of their own.
            case 4:
                manager.handleFwkFoldDisplayModeChange(msg);
                break;
            case 7:
                manager.handleFwkTaskRemove(msg);
                break;
            case 8:
                manager.handleTaskOrientationReport(msg);
                break;
            case 9:
                manager.handleActivityReport(msg);
                break;
            case 10:
                manager.handleFwkTaskCreate(msg);
                break;
            case 14:
                manager.handleFwkDisplayOrientationUpdate(msg);
                break;
            case 5: {
                if (msg == null) {
                    Log.e("HANDoff-HandoffMultiCastBaseManager", "handleFwkShowToastForSituation: msg is null");
                    return;
                }

                String toast;

                // Reasons 1, 103 and 105 map to the opened-on-computer text and 10 maps to the
                // external-display text. Every other value, including 0, maps to the smart-window
                // text; for example, arg1 = 7 shows the smart-window toast.
                switch (msg.arg1) {
                    case 1:
                        toast = manager.context.getResources().getString(R.string.toast_opened_on_computer);
                        break;
                    case 10:
                        toast = manager.context.getResources().getString(R.string.toast_app_has_used_external_display);
                        break;
                    case 103:
                    case 105:
                        toast = manager.context.getResources().getString(R.string.toast_opened_on_computer);
                        break;
                    default:
                        toast = manager.context.getResources().getString(R.string.toast_opened_on_smart_window_ch);
                        break;
                }

                manager.showToast(toast);
                break;
            }
            case 6:
                // The message is not read here, so no null check is needed.
                manager.showToast(manager.context.getResources().getString(R.string.toast_app_has_locked));
                break;
            case 11: {
                if (msg == null) {
                    Log.e("HANDoff-HandoffMultiCastBaseManager", "handleFwkTaskUpdate: msg is null");
                    return;
                }

                int flags = msg.arg1;
                int id = msg.arg2;

                LogUtils.checkModuleLoggable("HANDoff-HandoffMultiCastBaseManager");

                // The window lookup uses arg1, the same value held in flags, while arg2 is passed
                // along as id. An empty or null result ends the case without a log.
                Optional<MultiWindowInfo> tempOption = manager.getTaskWindowWithTaskId(msg.arg1);

                if (tempOption != null && tempOption.isPresent()) {

                    LogUtils.checkModuleLoggable("HANDoff-HandoffMultiCastBaseManager");

                    MultiWindowInfo windowInfo = tempOption.get();
                    manager.handleWindowMessage(windowInfo, flags, id, msg);
                }
                break;
            }
            case 12: {
                if (msg == null) {
                    Log.e("HANDoff-HandoffMultiCastBaseManager", "handleFwkTaskStackChange: msg is null");
                    return;
                }

                Bundle bundle = null;
                if (msg.obj instanceof Bundle) {
                    bundle = (Bundle) msg.obj;
                }

                if (bundle == null) {
                    Log.e("HANDoff-HandoffMultiCastBaseManager", "handleFwkTaskStackChange: bundle is null");
                    return;
                }

                // lastAppLabel is overwritten before the call and stays set afterwards.
                // Bundle.getInt yields 0 for any of the three keys that is missing.
                manager.lastAppLabel = bundle.getString("pcmuticastwindow_pkgname");
                int cir = bundle.getInt("pcmuticastwindow_cir_support");
                int resized = bundle.getInt("pcmuticastwindow_resizeable");
                int lock = bundle.getInt("pcmuticastwindow_applock");

                manager.dealMainWndAppName(cir, resized, lock, manager.lastAppLabel);
                break;
            }
            case 13:
                if (msg == null) {
                    Log.e("HANDoff-HandoffMultiCastBaseManager", "handleFwkSendHint: msg is null");
                    return;
                }

                // Cases 13 and 15 differ only in the second argument: 9 here and 10 for case 15,
                // with arg1 as the first.
                manager.sendHintNotify(msg.arg1, 9);

                break;
            case 15:
                if (msg == null) {
                    Log.e("HANDoff-HandoffMultiCastBaseManager", "handleFwkSendPipDisabled: msg is null");
                    return;
                }

                manager.sendHintNotify(msg.arg1, 10);

                break;
            default: {
                if (msg == null) {
                    Log.e("HANDoff-HandoffMultiCastBaseManager", "handleFwkWindowFocusChange: msg is null");
                    return;
                }

                Bundle bundle;
                // A non-Bundle obj or a missing framework handler drops the focus change without a
                // log.
                if (msg.obj instanceof Bundle) {
                    bundle = (Bundle) msg.obj;

                    int type = bundle.getInt("pcmuticastwindow_type");
                    int taskId = bundle.getInt("pcmuticastwindow_taskid");

                    Handler fwkHandler = manager.fwkHandler;
                    if (fwkHandler != null) {
                        // The 150 ms delay makes the notification run later on the framework
                        // handler's thread instead of inside this callback.
                        fwkHandler.postDelayed(new FocusNotifyTask(manager, type, taskId), 150L);
                    }
                }
                break;
            }
            case 16:
                manager.handleFwkSendTaskBitmap(msg);
                break;
            case 1:
                // Cases 1 and 2 behave the same: both ignore msg and use the manager's stored
                // share-screen init state.
                manager.handleDisplayMode(manager.shareScreenInitState);
                break;
            case 2:
                manager.handleDisplayMode(manager.shareScreenInitState);
                break;
            case 0:
                // Case 0 ignores msg. When a context is present, it overwrites the global
                // single_hand_mode setting.
                if (manager.context == null) {
                    Log.e("HANDoff-HandoffMultiCastBaseManager", "handleExitSingleHandMode: context is null");
                } else {
                    LogUtils.logInfo("HANDoff-HandoffMultiCastBaseManager", "handleExitSingleHandMode: handleExitSingleHandMode");
                    String key = "single_hand_mode";
                    String value = "";
                    Settings.Global.putString(manager.context.getContentResolver(), key, value);
                }
                break;
            case 3:
                if (msg == null) {
                    Log.e("HANDoff-HandoffMultiCastBaseManager", "handleFwkSendWallpaper: handler send wallpaper msg is null");
                    break;
                } else if (!(msg.obj instanceof Bundle)) {
                    Log.e("HANDoff-HandoffMultiCastBaseManager", "handleFwkSendWallpaper: handler send wallpaper msg is not bundle");
                    break;
                } else {
                    Bundle bundle = (Bundle) msg.obj;
                    try {
                        // getByteArray returns null when the key is missing, and that value is
                        // passed on unchecked. Only an ArrayIndexOutOfBoundsException from this
                        // block is caught and logged.
                        byte[] byte_bg = bundle.getByteArray("pcmuticastwindow_background_blur");
                        manager.sendWallpaperNotify(byte_bg);
                    } catch (java.lang.ArrayIndexOutOfBoundsException e) {
                        Log.e("HANDoff-HandoffMultiCastBaseManager", "handleFwkSendWallpaper: Exception");
                    }
                }
                break;
        }
    }
}
