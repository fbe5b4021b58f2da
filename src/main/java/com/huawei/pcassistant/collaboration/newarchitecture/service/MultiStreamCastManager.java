/*
 * Manages the phone side of multi-stream casting, where each app circulated to the PC gets its own
 * virtual display and PC window next to main display 0. A PC request (sendRequestForResult) or a
 * framework start-activity report (handleActivityReport) starts a circulation. handleCreateDisplay
 * allocates a window name, records creation info and asks the PC for a display, and
 * sendPackageNotify then moves the task or starts the activity there. Delayed timeout runnables
 * undo attempts that stall. Window state is kept in windowCreationInfos while a display is pending
 * and in windowInfos once a display id is bound, both keyed by window name. handlePackageChanged
 * is the teardown that clears both, decrements subWindowCount and tells the PC, and resizes pass
 * from resizeRequests (by task id) through windowMap (by display id) to updateDisplaySize.
 */
package com.huawei.pcassistant.collaboration.newarchitecture.service;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import handoff.cast.CastServer;
import app.animation.BaseKeyframeList;
import handoff.callbacks.CallbackDispatcher;
import app.device.HandoffUtils;
import handoff.dfx.DfxReporter;
import app.handoff8.MultiDisplayModifyWindowRequest;
import app.handoff8.MultiDisplayWindowRemoveNotification;
import app.handoff8.MultiDisplayWindowUpdateNotification;
import app.handoff8.MultiStreamDisplaySizeRequest;
import model.MultiScreenAppEntry;
import multicast.PcAdapterHolder;
import handoff.multistream.MagicWinUtils;
import handoff.multistream.MultiStreamAppJumpInfo;
import handoff.multistream.MultiStreamDisplayInfo;
import handoff.multistream.MultiStreamRequest;
import handoff.multistream.MultiStreamWindowUtils;
import handoff.multistream.SubWindowRecord;
import multistream.WindowCreationInfo;
import app.multiwindow.MultiWindowInfo;
import handoff.util2.HandoffUtil;
import protocol.ConnectionConfigPacket;
import app.handoff.dfx.BdReporter;
import app.handoff3.DispatchRunnable;
import app.handoff2.TextHelper;
import util.LogUtils;

import com.huawei.android.app.ActivityManagerEx;
import com.huawei.android.content.ContextEx;
import com.huawei.android.fsm.HwFoldScreenManagerEx;
import com.huawei.android.magicwin.HwMagicWindowManagerEx;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.collaboration.newarchitecture.model.MagicWinType;
import com.huawei.pcassistant.collaboration.newarchitecture.model.SceneType;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.collaboration.util.bdreport.SubWindowEntry;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class MultiStreamCastManager extends HandoffMultiCastBaseManager {
    /**
     * Set from lastAppLabel when a PC circulation starts and used as the package name of the
     * PC-opened entry and of its fault reports; cleared by resetPcCirculationState.
     */
    public String pcCirculateWindowName;
    /**
     * Window name allocated for the PC circulation in flight; sendRemoteUpdateWindowMessage
     * compares against it to cancel the move timeout once the task shows up on that display.
     */
    public String pcOpeningWindowName;
    /**
     * Package of the component in the intent the framework reported for a phone circulation; set
     * in handleActivityReport and used as the entry's package name.
     */
    public String phoneOpeningPackageName;
    /**
     * Stays null until handleCreateDisplay runs with OPEN_FROM_PHONE, which lets
     * phoneCreateDisplayTimeout tell whether a display was ever requested for this attempt.
     */
    public String phoneOpeningWindowName;
    /**
     * Per-window pixel size used by resetState to budget total pixels; on a foldable the
     * full-screen size replaces it in that calculation when its area is larger.
     */
    public int maxDisplayWidth = 3200;
    public int maxDisplayHeight = 1800;
    /**
     * Main display scale computed by resetState; it is applied through scaleMainDisplaySize only
     * when the first sub window is created.
     */
    public float displayScale = 1.0f;
    /**
     * Ratio currently applied to the main display; sendRemoteUpdateWindowMessage multiplies sizes
     * by it to derive the virtual display size it reports.
     */
    public float scaleRatio = 1.0f;
    /**
     * While true, sendRequestForResult answers -125 to further PC requests instead of creating
     * another display.
     */
    public boolean isCirculatingFromPc = false;
    /**
     * Posted for 6 seconds when a PC circulation starts, unless moveStacksFromPc cancels it first.
     * handlePackageChanged must run before resetPcCirculationState, because the reset nulls
     * pcOpeningWindowName, the name the teardown needs.
     */
    public final Runnable pcCreateDisplayTimeout = () -> {
        SubWindowEntry subWindowEntry = new SubWindowEntry();
        subWindowEntry.connectionType = SubWindowEntry.ConnectionType.SOFT_BUS;
        subWindowEntry.actionType = SubWindowEntry.ActionType.OPEN_SUB_WINDOW;
        subWindowEntry.packageName = this.pcCirculateWindowName;
        subWindowEntry.openMode = SubWindowEntry.OpenMode.OPEN_FROM_PC;
        subWindowEntry.errorType = SubWindowEntry.ErrorType.CREATE_DISPLAY_TIMEOUT;
        handlePackageChanged(this.pcOpeningWindowName);
        resetPcCirculationState();
        Log.e("Handoff-MultiStreamCastManager", "mOpeningFromPcCreateDisplayExceptionTimer: please check dmsdp SUB_WINDOW_START");
        // The fault goes to both reporters; BdReporter event 80 is the id used by all of the sub
        // window fault paths in this class.
        DfxReporter.getInstance().reportMultiStreamSubWindowFault(subWindowEntry);
        BdReporter.getInstance().reportSubWindow(80, subWindowEntry);
    };
    /**
     * Posted for 1 second after a successful stack move to the sub display;
     * sendRemoteUpdateWindowMessage cancels it when an update for that window arrives, otherwise
     * it tears the window down like the create timeout.
     */
    public final Runnable pcMoveStacksTimeout = () -> {
        SubWindowEntry subWindowEntry = new SubWindowEntry();
        subWindowEntry.connectionType = SubWindowEntry.ConnectionType.SOFT_BUS;
        subWindowEntry.actionType = SubWindowEntry.ActionType.OPEN_SUB_WINDOW;
        subWindowEntry.packageName = this.pcCirculateWindowName;
        subWindowEntry.openMode = SubWindowEntry.OpenMode.OPEN_FROM_PC;
        subWindowEntry.errorType = SubWindowEntry.ErrorType.MOVE_TASK_TIMEOUT;
        handlePackageChanged(this.pcOpeningWindowName);
        resetPcCirculationState();
        Log.e("Handoff-MultiStreamCastManager", "mOpeningFromPcMoveStacksExceptionTimer: please check fwk TASK_UPDATE");
        DfxReporter.getInstance().reportMultiStreamSubWindowFault(subWindowEntry);
        BdReporter.getInstance().reportSubWindow(80, subWindowEntry);
    };
    /**
     * Set by handleActivityReport and cleared by resetPhoneOpeningState; while true, further
     * framework start-activity reports are dropped.
     */
    public boolean isCirculatingFromPhone = false;
    /**
     * Posted for 6 seconds once handleActivityReport has sent the display size request;
     * sendPackageNotify cancels it in its OPEN_FROM_PHONE branch.
     */
    public final Runnable phoneCreateDisplayTimeout = () -> {
        SubWindowEntry subWindowEntry = new SubWindowEntry();
        subWindowEntry.connectionType = SubWindowEntry.ConnectionType.SOFT_BUS;
        subWindowEntry.actionType = SubWindowEntry.ActionType.OPEN_SUB_WINDOW;
        subWindowEntry.packageName = this.phoneOpeningPackageName;
        subWindowEntry.openMode = SubWindowEntry.OpenMode.OPEN_FROM_PHONE;
        String windowName = this.phoneOpeningWindowName;
        // A null window name means handleCreateDisplay never ran for this attempt, so there is no
        // window to delete and only the phone state is reset.
        if (windowName == null) {
            // the PC never answered with a display size
            subWindowEntry.errorType = SubWindowEntry.ErrorType.DISPLAY_SIZE_TIMEOUT;
            resetPhoneOpeningState();
            Log.e("Handoff-MultiStreamCastManager", "mOpeningFromPhoneCreateDisplayExceptionTimer: please check pc DisplaySizeResponse");
            DfxReporter.getInstance().reportMultiStreamSubWindowFault(subWindowEntry);
            BdReporter.getInstance().reportSubWindow(80, subWindowEntry);
            return;
        }
        // A window name exists here, so the partly created window is deleted before the opening
        // state is reset.
        handlePackageChanged(windowName);
        subWindowEntry.errorType = SubWindowEntry.ErrorType.CREATE_DISPLAY_TIMEOUT;
        resetPhoneOpeningState();
        Log.e("Handoff-MultiStreamCastManager", "mOpeningFromPhoneCreateDisplayExceptionTimer: please check dmsdp SUB_WINDOW_START");
        DfxReporter.getInstance().reportMultiStreamSubWindowFault(subWindowEntry);
        BdReporter.getInstance().reportSubWindow(80, subWindowEntry);
    };
    /**
     * Counterpart of pcMoveStacksTimeout for phone-started windows: posted for 1 second after the
     * activity is launched on the sub display.
     */
    public final Runnable phoneMoveStacksTimeout = () -> {
        SubWindowEntry subWindowEntry = new SubWindowEntry();
        subWindowEntry.connectionType = SubWindowEntry.ConnectionType.SOFT_BUS;
        subWindowEntry.actionType = SubWindowEntry.ActionType.OPEN_SUB_WINDOW;
        subWindowEntry.packageName = this.phoneOpeningPackageName;
        subWindowEntry.openMode = SubWindowEntry.OpenMode.OPEN_FROM_PHONE;
        subWindowEntry.errorType = SubWindowEntry.ErrorType.MOVE_TASK_TIMEOUT;
        handlePackageChanged(this.phoneOpeningWindowName);
        resetPhoneOpeningState();
        Log.e("Handoff-MultiStreamCastManager", "mOpeningFromPhoneMoveStacksExceptionTimer: please check fwk TASK_UPDATE");
        DfxReporter.getInstance().reportMultiStreamSubWindowFault(subWindowEntry);
        BdReporter.getInstance().reportSubWindow(80, subWindowEntry);
    };
    /**
     * Counts sub windows from name allocation in handleCreateDisplay until resetSubWindowInfo, so
     * it includes windows whose display is still being created; multiCastMode is its limit.
     */
    public int subWindowCount = 0;
    /**
     * Only ever increments, so each name WindowName1, WindowName2 and so on is used once for the
     * life of this manager; WindowName0 is kept for the main display.
     */
    public int windowNameCounter = 0;
    /**
     * Window name to WindowCreationInfo for windows that have a name but no bound display yet;
     * sendPackageNotify removes the entry once the display exists, and teardown clears it
     * otherwise.
     */
    public HashMap windowCreationInfos = new HashMap<>();
    /**
     * Window name to SubWindowRecord once a display id is known; the record holds the display id,
     * the flag set by setIsOpenVelteLioByWindowName and the reporting entry.
     */
    public HashMap windowInfos = new HashMap<>();
    /**
     * Task id to pending MultiStreamRequest; handlePcWindowResize and handleAppJump fill it and
     * handleFwkSendTaskBitmap consumes the entry when that task's bitmap arrives.
     */
    public HashMap resizeRequests = new HashMap<>();
    /** Bound once to the next sub window task of the same package, then emptied. */
    public String lastTopPackage = "";
    /**
     * Package name to the framework bundle of a phone circulation, written in
     * handleActivityReport.
     */
    public HashMap packageNameToMessage = new HashMap<>();
    public MagicWinUtils magicWinManager;

    /**
     * Passes true as the base flag and at once resets the main display scale to 1.0, which also
     * writes the global setting and sends the main display size to the PC.
     */
    public MultiStreamCastManager(Context context, boolean isInMultiDisplayCast, String peerDeviceId, HandoffShareScreenCmdManager shareScreenCmdManager, HandoffShareScreenManagerNew.HandoffCallback callback) {
        super(context, true, isInMultiDisplayCast, shareScreenCmdManager, callback);
        this.magicWinManager = new MagicWinUtils(peerDeviceId, 0);
        scaleMainDisplaySize(1.0f);
    }

    /**
     * Clears the phone circulation state as one unit. Both phone timeouts call it,
     * sendRemoteUpdateWindowMessage calls it on success, and the launch failures in
     * sendPackageNotify call it too.
     */
    public final void resetPhoneOpeningState() {
        this.isCirculatingFromPhone = false;
        this.phoneOpeningWindowName = null;
        this.phoneOpeningPackageName = null;
    }

    /**
     * Tells the PC to remove a window, but only while casting with a command manager; otherwise
     * nothing is sent. Task id goes out as -1, and circulationSupport is 1 only when
     * isBelowSupportedMultiCastMode is true.
     */
    public final void notifyRemoteRemoveWindow(String windowName) {
        if (this.shareScreenCmdManager != null && this.isInMultiDisplayCast) {
            MultiDisplayWindowRemoveNotification notification = new MultiDisplayWindowRemoveNotification();
            notification.taskId = -1;
            notification.windowName = windowName;
            if (isBelowSupportedMultiCastMode()) {
                notification.circulationSupport = 1;
            } else {
                notification.circulationSupport = 0;
            }
            this.shareScreenCmdManager.sendStateCommand(notification);
            LogUtils.logInfo("Handoff-MultiStreamCastManager", "sendRemoteRemoveWindowNotify: notification=" + notification);
        }
    }

    @Override
    public final void sendAppNotify(MultiDisplayModifyWindowRequest request) {
        String windowName = request.windowName;
        int displayId = getDisplayIdByWindowName(windowName);
        boolean isMoveStacksSuccess = HandoffUtils.moveStacksToDisplay(displayId, 0, true, true, -1);
        LogUtils.logInfo("Handoff-MultiStreamWindowUtils", TextHelper.buildFiveParts("moveDisplayToMainDisplayForwards: from displayId", displayId, " to displayId", 0, ", isMoveStacksSuccess = ").append(isMoveStacksSuccess).toString());
        SubWindowEntry subWindowEntry = getSubWindowInfoByWindowName(windowName);
        if (subWindowEntry != null) {
            subWindowEntry.closeStart = System.currentTimeMillis();
            subWindowEntry.actionType = SubWindowEntry.ActionType.CLOSE_SUB_WINDOW;
            subWindowEntry.closeMode = SubWindowEntry.CloseMode.CLOSE_BY_SHOW_ON_PHONE;
        }
        // A failed move still closes the PC window and deletes the record; it only adds a fault
        // report.
        if (!isMoveStacksSuccess) {
            moveStacksFaultReport(subWindowEntry);
        }
        notifyRemoteRemoveWindow(windowName);
        handlePackageChanged(windowName);
        LogUtils.logInfo("Handoff-MultiStreamCastManager", "handlePcWindowBackToMainScreen: windowName = " + windowName + ", displayId = " + displayId);
    }

    /**
     * Builds and sends the window update notification for a task on display 0 or on a sub display.
     * For a sub display it also completes pending work: it cancels the move timeout of a matching
     * circulation and reports the open or rotate time recorded in the entry's operationState. The
     * size sent depends on refreshType and is also scaled by scaleRatio into an even virtual
     * display size.
     */
    public final void sendRemoteUpdateWindowMessage(MultiWindowInfo window, int taskId, int parentId, int windowingMode, SceneType refreshType) {
        if (window == null || this.shareScreenCmdManager == null) {
            Log.e("Handoff-MultiStreamCastManager", "sendRemoteUpdateWindowMessage: error window or handoffShareScreenCmdManager is null");
            return;
        }
        if (!this.isInMultiDisplayCast) {
            Log.e("Handoff-MultiStreamCastManager", "sendRemoteUpdateWindowMessage: error is not in multiDisplayCast");
            return;
        }
        // Orientation used in fold mode 7 when the window's width is not below its height.
        int portraitOrientation = 1;
        // On a foldable in fold mode 1 or 7, windowing mode 9 replaces the caller's value.
        if (this.isFoldable) {
            int foldMode = this.foldDisplayMode;
            if (foldMode == 1 || foldMode == 7) {
                windowingMode = 9;
            }
        }
        TextHelper.logDebugStringInt("window Type: ", windowingMode, "Handoff-MultiStreamCastManager");
        int displayId = window.displayId;
        // Display 0 always maps to WindowName0; an unbound sub display yields null and the update
        // is dropped.
        String windowName = getWindowNameByDisplayId(displayId);
        if (windowName == null) {
            Log.e("Handoff-MultiStreamCastManager", "sendRemoteUpdateWindowMessage: windowName is null!");
            return;
        }
        boolean isSubWindow = displayId != 0;
        if (isSubWindow) {
            // Getting here for the window being opened means the task has reached its display, so
            // the move timeout is cancelled and the circulation state is released for the next
            // request.
            if (this.isCirculatingFromPc && windowName.equals(this.pcOpeningWindowName)) {
                Handler handler = this.handoffAssistantHandler;
                if (handler != null) {
                    handler.removeCallbacks(this.pcMoveStacksTimeout);
                }
                resetPcCirculationState();
            }
            if (this.isCirculatingFromPhone && windowName.equals(this.phoneOpeningWindowName)) {
                Handler handler = this.handoffAssistantHandler;
                if (handler != null) {
                    handler.removeCallbacks(this.phoneMoveStacksTimeout);
                }
                resetPhoneOpeningState();
            }
            SubWindowEntry subWindowEntry = getSubWindowInfoByWindowName(windowName);
            if (subWindowEntry == null) {
                Log.e("Handoff-MultiStreamCastManager", "setSubWindowInfo: subWindowInfo is null!");
            } else {
                subWindowEntry.packageName = window.packageName;
                // operationState records which pending action this update completes:
                // handleCreateDisplay sets IS_OPENING and handlePcWindowResize sets IS_ROTATING.
                // Either is reset to DEFAULT_STATE so later updates do not report it again.
                switch (subWindowEntry.operationState) {
                    case IS_OPENING: {
                        subWindowEntry.operationState = SubWindowEntry.OperationState.DEFAULT_STATE;
                        // The open report copies the entry's fields and stamps openEnd now;
                        // subWindowNumber is the current count, which includes windows still being
                        // created.
                        int subWindowNumber = this.subWindowCount;
                        SubWindowEntry openEntry = new SubWindowEntry();
                        openEntry.connectionType = subWindowEntry.connectionType;
                        openEntry.packageName = subWindowEntry.getPackageName();
                        openEntry.displayType = subWindowEntry.displayType;
                        openEntry.windowType = subWindowEntry.windowType;
                        openEntry.openStart = subWindowEntry.openStart;
                        openEntry.openEnd = System.currentTimeMillis();
                        openEntry.subWindowNumber = subWindowNumber;
                        openEntry.openMode = subWindowEntry.openMode;
                        BdReporter.getInstance().reportSubWindow(77, openEntry);
                        openEntry.toString();
                        LogUtils.checkModuleLoggable("Handoff-MultiStreamWindowUtils");
                        break;
                    }
                    // The rotate report runs from the rotateStart set by handlePcWindowResize to
                    // now.
                    case IS_ROTATING: {
                        subWindowEntry.operationState = SubWindowEntry.OperationState.DEFAULT_STATE;
                        SubWindowEntry rotateEntry = new SubWindowEntry();
                        rotateEntry.connectionType = subWindowEntry.connectionType;
                        rotateEntry.packageName = subWindowEntry.getPackageName();
                        rotateEntry.displayType = subWindowEntry.displayType;
                        rotateEntry.windowType = subWindowEntry.windowType;
                        rotateEntry.rotateStart = subWindowEntry.rotateStart;
                        rotateEntry.rotateEnd = System.currentTimeMillis();
                        BdReporter.getInstance().reportSubWindow(79, rotateEntry);
                        rotateEntry.toString();
                        LogUtils.checkModuleLoggable("Handoff-MultiStreamWindowUtils");
                        break;
                    }
                    default:
                        LogUtils.logInfo("Handoff-MultiStreamCastManager", "setSubWindowInfo: window state is default");
                        break;
                }
            }
        }
        MultiDisplayWindowUpdateNotification notification = new MultiDisplayWindowUpdateNotification();
        notification.windowType = windowingMode;
        notification.taskId = taskId;
        notification.packageName = window.packageName;
        notification.windowName = windowName;
        // Without a scene type the size fields stay unset, but the notification is still sent
        // below.
        if (refreshType == null) {
            Log.e("Handoff-MultiStreamCastManager", "setWindowUpdateNotificationSizeInfo: window or notification or sceneType is null!");
        } else {
            Point pointDisplayForRotate = MultiStreamWindowUtils.getDisplaySizeByDisplayEx(window.displayId);
            if (pointDisplayForRotate == null) {
                Log.e("Handoff-MultiStreamCastManager", "setWindowUpdateNotificationSizeInfo: display size is null!");
            } else {
                int width;
                int height;
                // Size per scene: a main rotate uses the window's own right and bottom, a task
                // orientation update uses the real display size and lets the base class set
                // orientation, a jump to portrait uses the phone screen resolution in portrait,
                // and any other scene uses the real display size with orientation 0 when it is
                // wider than tall.
                switch (refreshType) {
                    case SCENE_MAIN_WINDOW_ROTATE:
                        width = window.right;
                        height = window.bottom;
                        notification.orientation = width > height ? 0 : 1;
                        break;
                    case SCENE_TASK_ORIENTATION_UPDATE:
                        width = pointDisplayForRotate.x;
                        height = pointDisplayForRotate.y;
                        setWindowUpdateNotificationOrientation(notification, window);
                        break;
                    case SCENE_APP_JUMP_FROM_LANDSCAPE_TO_PORTRAIT: {
                        int[] resolution = this.screenResolution;
                        width = resolution[0];
                        height = resolution[1];
                        notification.orientation = 1;
                        break;
                    }
                    default:
                        width = pointDisplayForRotate.x;
                        height = pointDisplayForRotate.y;
                        notification.orientation = width > height ? 0 : 1;
                        break;
                }
                // refreshes the cached fold mode before checking it
                if ((this.foldDisplayMode = HwFoldScreenManagerEx.getDisplayMode()) == 7) {
                    // In fold mode 7 the window's own right and bottom override the scene's choice
                    // and the orientation test is inverted: a 900 by 1600 window gets 0 and a 1600
                    // by 900 window gets 1.
                    width = window.right;
                    height = window.bottom;
                    notification.orientation = width < height ? 0 : portraitOrientation;
                }
                TextHelper.logDebugBuilderInt(TextHelper.startBuilder("layerWidth: ").append(window.right).append(", layerHeight: "), window.bottom, "Handoff-MultiStreamCastManager");
                // The same width and height go into both the window bounds and the local layer
                // size.
                notification.right = width;
                notification.bottom = height;
                notification.localLayerWidth = width;
                notification.localLayerHeight = height;
                double ratio = this.scaleRatio;
                // The size is scaled and then rounded down to an even number: width 2000 with
                // ratio 0.8385 gives 1677, then 838 times 2 gives 1676.
                notification.virtualDisplayWidth = (int) (width * ratio) / 2 * 2;
                notification.virtualDisplayHeight = (int) (height * ratio) / 2 * 2;
                LogUtils.logInfo("Handoff-MultiStreamCastManager", "setWindowUpdateNotificationSizeInfo: window = " + window + ", sceneType = " + refreshType + ", sub window number = " + this.subWindowCount + ", scale ratio = " + (double) this.scaleRatio);
            }
        }
        setCirculationSupport(notification, window.isResizeable, window.isAppLock);
        if (this.shareScreenCmdManager == null) {
            Log.e("Handoff-MultiStreamCastManager", "sendWindowUpdateNotification: handoffShareScreenCmdManager is null!");
        } else {
            // Sub window updates carry the parent task id; main window updates always report task
            // id 0, whatever the caller passed.
            if (isSubWindow) {
                notification.parentTaskId = parentId;
                LogUtils.logInfo("Handoff-MultiStreamCastManager", "sendWindowUpdateNotification: sub window notification = " + notification);
                // A match records this task id under that package in the base class's
                // taskPackageMap.
                if (!TextUtils.isEmpty(this.lastTopPackage) && this.lastTopPackage.equals(notification.packageName)) {
                    Map<Integer, String> map = this.taskPackageMap;
                    if (map != null) {
                        map.put(taskId, this.lastTopPackage);
                    }
                    this.lastTopPackage = "";
                }
            } else {
                notification.taskId = 0;
                LogUtils.logInfo("Handoff-MultiStreamCastManager", "sendWindowUpdateNotification: main window notification = " + notification);
            }
            this.shareScreenCmdManager.sendStartCommand(notification);
        }
        sendCameraOriBroadcast(window.packageName, window.orientation, isSubWindow);
    }

    /**
     * Stores the magic window flag in the record's mVisible field, which handlePackageChanged
     * reads to decide whether to notify removal; an unknown name is only logged.
     */
    public final void setIsOpenVelteLioByWindowName(String windowName, boolean isOpenVelteLio) {
        HashMap hashMap = this.windowInfos;
        if (hashMap == null) {
            Log.e("Handoff-MultiStreamCastManager", "setIsOpenVelteLioByWindowName: windowNameToWindowInfo is null");
            return;
        }
        SubWindowRecord subWindowInfo = (SubWindowRecord) hashMap.getOrDefault(windowName, null);
        if (subWindowInfo == null) {
            Log.e("Handoff-MultiStreamCastManager", SinkLogHelper.concatStrings("setIsOpenVelteLioByWindowName: can not get window info by ", windowName));
            return;
        }
        subWindowInfo.mVisible = isOpenVelteLio;
    }

    @Override
    public final void sendCirculationNotify(MultiDisplayModifyWindowRequest circulationRequest) {
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("request.getDisplayWidth():").append(circulationRequest.windowMode).append(", request.getDisplayHeight():"), circulationRequest.flags, "Handoff-MultiStreamCastManager");
        handlePcWindowResize(circulationRequest.left, circulationRequest.windowName, circulationRequest.windowMode, circulationRequest.flags, circulationRequest.visibility);
    }

    /**
     * Replaces the display size captured at the jump; handleWindowMessage passes the phone screen
     * resolution here before it queues a resize.
     */
    public final void setJumpInfoDisplaySize(MultiStreamAppJumpInfo jumpInfo, int displayWidth, int displayHeight) {
        jumpInfo.mDisplayWidth = displayWidth;
        jumpInfo.mDisplayHeight = displayHeight;
    }

    @Override
    public final void sendNotifyToDisplay(int what, MultiDisplayModifyWindowRequest notification) {
        handlePcWindowResize(notification.left, notification.windowName, notification.windowMode, notification.flags, notification.visibility);
    }

    /**
     * Applies a main display scale ratio. It stores the ratio, publishes it in the global setting
     * multidisplay_phonepc_scalingratio, sends the main display size to the PC on channel 27, then
     * sends a main window update. handleCreateDisplay passes displayScale for the first sub
     * window, and handlePackageChanged restores 1.0 before the last one goes.
     */
    public final void scaleMainDisplaySize(float ratio) {
        this.scaleRatio = ratio;
        Settings.Global.putFloat(this.context.getContentResolver(), "multidisplay_phonepc_scalingratio", this.scaleRatio);
        // The display size is read twice; the second read feeds the update notification, whose
        // main rotate scene takes right and bottom as width and height.
        Point mainDisplaySizeRealTime = MultiStreamWindowUtils.getDisplaySize(this.displayManager, 0);
        if (mainDisplaySizeRealTime == null) {
            Log.e("Handoff-MultiStreamCastManager", "scaleMainDisplaySize: display size is null!");
        } else {
            // The message receives height before width, as y then x.
            byte[] execMsg = CollaborationUtils.buildMultiWindowMessage(0, mainDisplaySizeRealTime.y, mainDisplaySizeRealTime.x);
            PcAdapterHolder messenger = this.pcAdapterHolder;
            if (messenger != null) {
                // Sends to the PC adapter are serialized on the shared PcAdapterHolder lock, as is
                // every sendDataToDevice call in this class.
                synchronized (PcAdapterHolder.LOCK) {
                    CollaborationUtils.sendDataToDevice(messenger.pcAdapter, messenger.device, execMsg, 27);
                }
            }
        }
        Point mainDisplaySize = MultiStreamWindowUtils.getDisplaySize(this.displayManager, 0);
        if (mainDisplaySize == null) {
            Log.e("Handoff-MultiStreamCastManager", "sendMainWindowScaleChangeToPc: display size is null!");
        } else {
            MultiWindowInfo mainWin = new MultiWindowInfo();
            mainWin.packageName = this.lastAppLabel;
            mainWin.right = mainDisplaySize.x;
            mainWin.bottom = mainDisplaySize.y;
            mainWin.isVisible = true;
            mainWin.displayId = 0;
            sendRemoteUpdateWindowMessage(mainWin, 0, -1, 1, SceneType.SCENE_MAIN_WINDOW_ROTATE);
        }
        LogUtils.logInfo("Handoff-MultiStreamCastManager", TextHelper.startBuilder("setHaveSubWindowScaleRatio: current scale ratio = ").append((double) this.scaleRatio).toString());
    }

    @Override
    public final void handleMainWindowNotify(int taskId, String windowName, int displayWidth, int displayHeight, int appConfig) {
        LogUtils.logInfo("Handoff-MultiStreamCastManager", "handlePcWindowRotate: windowName = " + windowName + ", taskId = " + taskId + ", appConfig = " + appConfig);
        focusPcWindow(taskId);
        int realOrientation = ActivityManagerEx.getTopActivity().getInt("realOrientation", -2);
        int orientation = realOrientation == -2 ? ActivityManagerEx.getTopActivity().getInt("orientation") : realOrientation;
        if (!isLargeWindowFlag(appConfig) && !HandoffUtil.isStateThird(orientation)) {
            sendHintNotify(taskId, 7);
            return;
        }
        handlePcWindowResize(taskId, windowName, displayWidth, displayHeight, appConfig);
    }

    @Override
    public final void sendPackageNotify(int displayId, String windowName) {
        LogUtils.logInfo("Handoff-MultiStreamCastManager", "handleProcessDisplay: window name = " + windowName + ", display id = " + displayId);
        int currentSubWindowNumber = getMultiDisplayState();
        TextHelper.logDebugBuilderInt(TextHelper.buildStringIntString("handleProcessDisplay: currentDisplayNum = ", currentSubWindowNumber, ", maxSubWindowNumber = "), this.multiCastMode, "Handoff-MultiStreamCastManager");
        // The limit test is strict because subWindowCount already counts this window from
        // handleCreateDisplay; a missing creation info or a width or height of 0 also fails, and
        // the half-created window is deleted.
        if (currentSubWindowNumber > this.multiCastMode || getSubWindowCreationInfoByWindowName(windowName) == null || getDisplayWidthByWindowName(windowName) == 0 || getDisplayHeightByWindowName(windowName) == 0) {
            Log.e("Handoff-MultiStreamCastManager", "handleProcessDisplay: Too many sub window numbers Or window creation info is error!");
            handlePackageChanged(windowName);
            return;
        }
        int width = getDisplayWidthByWindowName(windowName);
        int height = getDisplayHeightByWindowName(windowName);
        TextHelper.logDebugFiveParts("handleProcessDisplay: display width = ", width, ", display height = ", height, "Handoff-MultiStreamCastManager");
        // appConfig falls back to 0 when there is no creation info, which turns both flag checks
        // off.
        HashMap creationInfos = this.windowCreationInfos;
        int appConfig;
        if (creationInfos == null) {
            Log.e("Handoff-MultiStreamCastManager", "getAppConfigByWindowName: windowNameToWindowCreationInfo is null");
            appConfig = 0;
        } else {
            WindowCreationInfo creationInfo = (WindowCreationInfo) creationInfos.getOrDefault(windowName, null);
            if (creationInfo != null) {
                appConfig = creationInfo.appConfig;
            } else {
                Log.e("Handoff-MultiStreamCastManager", SinkLogHelper.concatStrings("getAppConfigByWindowName: can not get window creation info by ", windowName));
                appConfig = 0;
            }
        }
        boolean isVelteLio = isVelteLioFlag(appConfig);
        SubWindowEntry subWindowEntry = getSubWindowCreationInfoByWindowName(windowName);
        HashMap infos = this.windowInfos;
        if (infos == null) {
            Log.e("Handoff-MultiStreamCastManager", "setWindowNameWithWindowInfo: windowNameToWindowInfo is null");
        } else {
            // The record is stored before the creation info is removed at the end, so
            // handlePackageChanged can find the name at every step.
            infos.put(windowName, new SubWindowRecord(displayId, isVelteLio, subWindowEntry));
        }
        MagicWinUtils magicWinUtils = this.magicWinManager;
        if (magicWinUtils != null && isVelteLio) {
            magicWinUtils.handleNotifyMagicWinApply(displayId, width, height, 1, 0);
        }
        SubWindowEntry subWindowInfo = getSubWindowCreationInfoByWindowName(windowName);
        if (subWindowInfo == null) {
            Log.e("Handoff-MultiStreamCastManager", "moveStacksToSubWindow: subWindowInfo is null!");
            handlePackageChanged(windowName);
            return;
        }
        // A PC-opened window moves the main display's stacks onto the new display; a phone-opened
        // window starts the stored intent there instead.
        switch (subWindowInfo.openMode) {
            case OPEN_FROM_PC:
                moveStacksFromPc(displayId, windowName, subWindowInfo, true);
                break;
            case OPEN_FROM_PHONE: {
                Handler handler = this.handoffAssistantHandler;
                if (handler != null) {
                    // The create timeout is cancelled before the launch, so a slow start is
                    // governed by the 1 second move timeout posted after it.
                    handler.removeCallbacks(this.phoneCreateDisplayTimeout);
                }
                Bundle msgBundle = null;
                HashMap creationInfoMap = this.windowCreationInfos;
                if (creationInfoMap == null) {
                    Log.e("Handoff-MultiStreamCastManager", "getMessageByWindowName: windowNameToWindowCreationInfo is null");
                } else {
                    WindowCreationInfo creationInfo = (WindowCreationInfo) creationInfoMap.getOrDefault(windowName, null);
                    if (creationInfo == null) {
                        Log.e("Handoff-MultiStreamCastManager", SinkLogHelper.concatStrings("getMessageByWindowName: can not get window creation info by ", windowName));
                    } else {
                        msgBundle = creationInfo.bundle;
                    }
                }
                ActivityOptions options = ActivityOptions.makeBasic();
                options.setLaunchDisplayId(displayId);
                // A missing bundle or intent aborts the phone circulation and deletes the display
                // that was just created.
                if (msgBundle == null) {
                    resetPhoneOpeningState();
                    handlePackageChanged(windowName);
                    Log.e("Handoff-MultiStreamCastManager", "moveStacksFromPhone: message sent by fwk format error!");
                    break;
                }
                Intent intent = (Intent) msgBundle.getParcelable("intent");
                if (intent == null) {
                    resetPhoneOpeningState();
                    handlePackageChanged(windowName);
                    Log.e("Handoff-MultiStreamCastManager", "moveStacksFromPhone: intent is null!");
                    break;
                }
                // setLaunchDisplayId places the activity on the sub display; it is started as the
                // user of this process's uid.
                ContextEx.startActivityAsUser(this.context, intent, options.toBundle(), UserHandle.getUserHandleForUid(android.os.Process.myUid()));
                Handler handler2 = this.handoffAssistantHandler;
                if (handler2 != null) {
                    handler2.postDelayed(this.phoneMoveStacksTimeout, 1000L);
                }
                TextHelper.logDebugStringInt("moveStacksFromPhone: move task from display0 to display", displayId, "Handoff-MultiStreamCastManager");
                showToast(this.context.getResources().getString(R.string.toast_opened_on_computer));
                break;
            }
            default:
                handlePackageChanged(windowName);
                Log.e("Handoff-MultiStreamCastManager", "moveStacksToSubWindow: open mode is error!");
                break;
        }
        // Reached after each switch branch, including the failure branches that break, so the
        // creation info never outlives this call.
        HashMap creationInfoMap2 = this.windowCreationInfos;
        if (creationInfoMap2 == null) {
            Log.e("Handoff-MultiStreamCastManager", "clearWindowCreationInfo: windowNameToWindowCreationInfo is null");
        } else {
            creationInfoMap2.remove(windowName);
        }
        LogUtils.logInfo("Handoff-MultiStreamCastManager", TextHelper.startBuilder("subwindow pkgname: ").append(subWindowInfo.getPackageName()).toString());
        PcAdapterHolder messenger = this.pcAdapterHolder;
        String packageName = subWindowInfo.getPackageName();
        // Throws NullPointerException when there is no PC adapter holder, whereas most senders
        // here just skip the send.
        Objects.requireNonNull(messenger);
        // Message type 5 carries the package name; a failing put is only logged and the JSON is
        // still sent.
        JSONObject object = new JSONObject();
        try {
            object.put("MsgType", 5);
        } catch (JSONException e) {
            Log.e("Handoff-DisplayBytesBuilder", "DisplayBytesBuilder: set message type fail.");
        }
        try {
            object.put("PackageName", packageName);
        } catch (JSONException e) {
            Log.e("Handoff-DisplayBytesBuilder", "DisplayBytesBuilder: set app package name fail.");
        }
        String json = object.toString();
        byte[] bytes;
        if (json == null) {
            Log.e("Handoff-DisplayBytesBuilder", "DisplayBytesBuilder: build fail.");
            bytes = new byte[0];
        } else {
            bytes = json.getBytes(StandardCharsets.UTF_8);
        }
        messenger.device.a(2032, windowName);
        synchronized (PcAdapterHolder.LOCK) {
            CollaborationUtils.sendDataToDevice(messenger.pcAdapter, messenger.device, bytes, 66);
        }
    }

    @Override
    public final void handleWindowMessage(MultiWindowInfo window, int taskId, int oldTaskId, Message msg) {
        if (window == null) {
            Log.e("Handoff-MultiStreamCastManager", "handleTaskUpdate: window is null");
            return;
        }
        // A true result from handleCameraFloatingState stops all processing of this update.
        if (handleCameraFloatingState(window.packageName)) {
            LogUtils.logInfo("Handoff-MultiStreamCastManager", "handleTaskUpdate: current task is high load");
            return;
        }
        SceneType sceneType;
        if (oldTaskId == -1) {
            sceneType = SceneType.SCENE_NORMAL;
            LogUtils.logInfo("Handoff-MultiStreamCastManager", "handleTaskUpdate: not app jump scene");
        } else {
            int displayId = window.displayId;
            if (!(msg.obj instanceof Bundle)) {
                Log.e("Handoff-MultiStreamCastManager", "handleAppJumpScene: msg.obj is not instanceof Bundle!");
                sceneType = SceneType.SCENE_NORMAL;
            } else {
                Point displaySize = MultiStreamWindowUtils.getDisplaySize(this.displayManager, displayId);
                if (displaySize == null) {
                    Log.e("Handoff-MultiStreamCastManager", "setWindowUpdateNotificationSizeInfo: display size is null!");
                    sceneType = SceneType.SCENE_NORMAL;
                } else {
                    Bundle msgData = (Bundle) msg.obj;
                    int currentTaskConfig = msgData.getInt("cur_task_config");
                    int lastTaskConfig = msgData.getInt("last_task_config");
                    String currentTaskPackageName = msgData.getString("cur_task_pkg_name");
                    String lastTaskPackageName = msgData.getString("last_task_pkg_name");
                    if (!"".equals(currentTaskPackageName) && !"".equals(lastTaskPackageName)) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("handleAppJumpScene: the size of display");
                        builder.append(displayId);
                        builder.append(" is ");
                        builder.append(displaySize);
                        builder.append(", config = ");
                        SinkLogHelper.appendFiveParts(builder, currentTaskConfig, ", last config = ", lastTaskConfig, ", taskId = ");
                        SinkLogHelper.appendFiveParts(builder, taskId, ", last taskId = ", oldTaskId, ", curTaskPkgName=");
                        LogUtils.logInfo("Handoff-MultiStreamCastManager", builder.append(currentTaskPackageName).append(", lastTaskPkgName=").append(lastTaskPackageName).toString());
                        SubWindowEntry.WindowType lastWindowType;
                        // The last task counts as a rotated horizontal window when it is this
                        // application's own package and the display height equals
                        // screenResolution[0], whatever its config.
                        if ("com.huawei.pcassistant".equals(lastTaskPackageName) && displaySize.y == this.screenResolution[0]) {
                            LogUtils.logInfo("Handoff-MultiStreamCastManager", "handleAppJumpScene: last task is a pc assistant activity in rotate horizontal window");
                            lastWindowType = SubWindowEntry.WindowType.ROTATE_HORIZONTAL_WINDOW;
                        } else {
                            lastWindowType = getWindowType(lastTaskConfig, displaySize.x, displaySize.y);
                        }
                        MultiStreamAppJumpInfo appJumpInfo = new MultiStreamAppJumpInfo(taskId, oldTaskId, displaySize.x, displaySize.y);
                        // Jumping into this application from such a window leaves the display as
                        // it is.
                        if ("com.huawei.pcassistant".equals(currentTaskPackageName) && lastWindowType == SubWindowEntry.WindowType.ROTATE_HORIZONTAL_WINDOW) {
                            LogUtils.logInfo("Handoff-MultiStreamCastManager", "handleAppJumpScene: current task is a pc assistant activity, last task is in rotate horizontal window, do nothing");
                            sceneType = SceneType.SCENE_NORMAL;
                        } else {
                            sceneType = SceneType.SCENE_NORMAL;
                            if (lastWindowType == null) {
                                Log.e("Handoff-MultiStreamCastManager", "getSceneType: lastWindowType is null!");
                            } else {
                                // Landscape to a non-large app resizes the display to the phone
                                // resolution and selects
                                // SCENE_APP_JUMP_FROM_LANDSCAPE_TO_PORTRAIT, so the update reports
                                // the phone resolution in portrait. From a native large window, a
                                // magic window app gets APPLY without a resize. From a magic
                                // window, a large app without the magic flag gets CANCEL without a
                                // resize.
                                switch (lastWindowType) {
                                    case NATIVE_HORIZONTAL_LARGE_WINDOW:
                                        if (!isLargeWindowFlag(currentTaskConfig)) {
                                            int[] resolution = this.screenResolution;
                                            setJumpInfoDisplaySize(appJumpInfo, resolution[0], resolution[1]);
                                            handleAppJump(displayId, true, MagicWinType.DEFAULT, appJumpInfo);
                                            sceneType = SceneType.SCENE_APP_JUMP_FROM_LANDSCAPE_TO_PORTRAIT;
                                            break;
                                        }
                                        if (isVelteLioFlag(currentTaskConfig)) {
                                            handleAppJump(displayId, false, MagicWinType.APPLY, appJumpInfo);
                                            break;
                                        }
                                        LogUtils.logInfo("Handoff-MultiStreamCastManager", "getSceneType: native large window, do nothing");
                                        break;
                                    case MAGIC_WINDOW:
                                        if (!isLargeWindowFlag(currentTaskConfig)) {
                                            int[] resolution = this.screenResolution;
                                            setJumpInfoDisplaySize(appJumpInfo, resolution[0], resolution[1]);
                                            handleAppJump(displayId, true, MagicWinType.CANCEL, appJumpInfo);
                                            sceneType = SceneType.SCENE_APP_JUMP_FROM_LANDSCAPE_TO_PORTRAIT;
                                            break;
                                        }
                                        if (isVelteLioFlag(currentTaskConfig)) {
                                            LogUtils.logInfo("Handoff-MultiStreamCastManager", "getSceneType: magic window, do nothing");
                                            break;
                                        }
                                        handleAppJump(displayId, false, MagicWinType.CANCEL, appJumpInfo);
                                        break;
                                    // The window stays only when the new task is not large and bit
                                    // 0x80 of its config is set; any other config resizes back to
                                    // the phone resolution.
                                    case ROTATE_HORIZONTAL_WINDOW: {
                                        if (!isLargeWindowFlag(currentTaskConfig) && (currentTaskConfig & 0x80) > 0) {
                                            LogUtils.logInfo("Handoff-MultiStreamCastManager", "getSceneType: rotate horizontal window, do nothing");
                                            break;
                                        }
                                        int[] resolution = this.screenResolution;
                                        setJumpInfoDisplaySize(appJumpInfo, resolution[0], resolution[1]);
                                        handleAppJump(displayId, true, MagicWinType.DEFAULT, appJumpInfo);
                                        sceneType = SceneType.SCENE_APP_JUMP_FROM_LANDSCAPE_TO_PORTRAIT;
                                        break;
                                    }
                                    default:
                                        LogUtils.logInfo("Handoff-MultiStreamCastManager", "getSceneType: portrait window, do nothing");
                                        break;
                                }
                            }
                        }
                    } else {
                        LogUtils.logInfo("Handoff-MultiStreamCastManager", "handleAppJumpScene: current task package name or last task package name is empty");
                        sceneType = SceneType.SCENE_IGNORE;
                    }
                }
            }
        }
        if (sceneType == SceneType.SCENE_IGNORE) {
            return;
        }
        // Jump updates pass the old task id as the parent id, with windowing mode 1.
        sendRemoteUpdateWindowMessage(window, taskId, oldTaskId, 1, sceneType);
    }

    @Override
    public final void removeLockAppWindow(HandoffMultiCastBaseManager.FloatingWindow floatingWindow) {
        int displayId = floatingWindow.displayId;
        boolean isMoveStacksSuccess = MultiStreamWindowUtils.moveDisplayToMainDisplayBackwards(displayId);
        String windowName = getWindowNameByDisplayId(displayId);
        SubWindowEntry subWindowInfo = getSubWindowInfoByWindowName(windowName);
        if (subWindowInfo != null) {
            subWindowInfo.closeStart = System.currentTimeMillis();
            subWindowInfo.actionType = SubWindowEntry.ActionType.CLOSE_SUB_WINDOW;
            subWindowInfo.closeMode = SubWindowEntry.CloseMode.CLOSE_BY_APP_LOCK;
        }
        if (!isMoveStacksSuccess) {
            moveStacksFaultReport(subWindowInfo);
        }
        notifyRemoteRemoveWindow(windowName);
        handlePackageChanged(windowName);
    }

    @Override
    public final void updateDisplaySize(int displayId, Point displaySize) {
        if (this.windowMap == null) {
            Log.w("Handoff-MultiStreamCastManager", "processDisplayChanged: mResizeDisplayMap is null");
            return;
        }
        LogUtils.logInfo("Handoff-MultiStreamCastManager", TextHelper.startBuilder("processDisplayChanged: mResizeDisplayMap = ").append(this.windowMap).toString());
        if (this.windowMap.containsKey(displayId)) {
            MultiStreamDisplayInfo displayInfo = this.windowMap.get(displayId);
            if (displayInfo == null) {
                Log.e("Handoff-MultiStreamCastManager", "processDisplayChanged: displayInfo is null");
                return;
            }
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("displaySize.x: ").append(displaySize.x).append(", displayInfo.getDisplayWidth(): "), displayInfo.mDisplayWidth, "Handoff-MultiStreamCastManager");
            if (displaySize.x == displayInfo.mDisplayWidth && displaySize.y == displayInfo.mDisplayHeight) {
                LogUtils.logInfo("Handoff-MultiStreamCastManager", "processDisplayChanged: display size matches");
                Optional<MultiWindowInfo> windowOptional = getTopTaskWindowByDisplayId(displayId);
                if (windowOptional != null && windowOptional.isPresent()) {
                    MultiWindowInfo window = windowOptional.get();
                    sendRemoteUpdateWindowMessage(window, window.taskId, -1, 1, SceneType.SCENE_NORMAL);
                    this.windowMap.remove(Integer.valueOf(displayId));
                } else {
                    Log.e("Handoff-MultiStreamCastManager", "processDisplayChanged: window is null!");
                }
            }
        }
    }

    @Override
    public final void closeMultiDisplayWindows(SubWindowEntry.CloseMode closeMode) {
        HashSet<Integer> allDisplayId;
        if (this.windowInfos == null) {
            Log.w("Handoff-MultiStreamCastManager", "getAllDisplayId: windowNameToWindowInfo is null");
            allDisplayId = null;
        } else {
            allDisplayId = new HashSet<>();
            for (Map.Entry entry : (Set<Map.Entry>) this.windowInfos.entrySet()) {
                SubWindowRecord multiStreamWindowInfo = (SubWindowRecord) entry.getValue();
                if (multiStreamWindowInfo == null) {
                    Log.e("Handoff-MultiStreamCastManager", "getAllDisplayId: multiStreamWindowInfo is null");
                    continue;
                }
                allDisplayId.add(multiStreamWindowInfo.mId);
            }
            LogUtils.logInfo("Handoff-MultiStreamCastManager", "getAllDisplayId: all display = " + allDisplayId);
        }
        if (allDisplayId == null) {
            Log.w("Handoff-MultiStreamCastManager", "removeAllDisplay: allDisplayId is null");
            return;
        }
        Iterator<Integer> iterator = allDisplayId.iterator();
        while (iterator.hasNext()) {
            int displayId = iterator.next();
            boolean isMoveStacksSuccess = MultiStreamWindowUtils.moveDisplayToMainDisplayBackwards(displayId);
            String windowName = getWindowNameByDisplayId(displayId);
            SubWindowEntry subWindowInfo = getSubWindowInfoByWindowName(windowName);
            if (subWindowInfo != null) {
                subWindowInfo.closeStart = System.currentTimeMillis();
                subWindowInfo.actionType = SubWindowEntry.ActionType.CLOSE_SUB_WINDOW;
                subWindowInfo.closeMode = closeMode;
            }
            // When the whole share screen is closing, move failures are not reported as faults.
            if (!isMoveStacksSuccess && closeMode != SubWindowEntry.CloseMode.CLOSE_SHARE_SCREEN) {
                moveStacksFaultReport(subWindowInfo);
            }
            notifyRemoteRemoveWindow(windowName);
            handlePackageChanged(windowName);
        }
    }

    @Override
    public final void resetState() {
        int[] resolution = this.screenResolution;
        int phoneWidth = resolution[0];
        int phoneHeight = resolution[1];
        int iMaxWidth = this.maxDisplayWidth;
        int iMaxHeight = this.maxDisplayHeight;
        // On a foldable the full-screen size replaces the phone size, and it also replaces the
        // per-window maximum when its area is larger.
        if (this.isFoldable) {
            phoneWidth = this.foldFullScreenWidth;
            phoneHeight = this.foldFullScreenHeight;
            if (phoneHeight * phoneWidth > iMaxHeight * iMaxWidth) {
                iMaxHeight = phoneHeight;
                iMaxWidth = phoneWidth;
            }
        }
        // total pixels of all sub windows plus the phone screen are kept under a fixed budget
        int totalArea = this.multiCastMode * iMaxWidth * iMaxHeight + phoneWidth * phoneHeight;
        float scale;
        if (totalArea != 0 && totalArea > 5456000) {
            double sqrt = Math.sqrt((double) 5456000 / totalArea);
            LogUtils.logInfo("Handoff-MultiStreamWindowUtils", "getDisplayScale: scale = " + sqrt);
            scale = (float) sqrt;
        } else {
            scale = 1.0f;
        }
        this.displayScale = scale;
        LogUtils.logInfo("Handoff-MultiStreamCastManager", TextHelper.startBuilder("calcDisplayScale: scale ratio = ").append(this.displayScale).toString());
    }

    @Override
    public final List<MultiWindowInfo> getWindowsFromTasks(List<Bundle> taskList) {
        if (taskList == null || taskList.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<MultiWindowInfo> result = new ArrayList<>();
        for (Bundle bundle : taskList) {
            if (bundle == null) {
                Log.w("Handoff-MultiStreamCastManager", "castBundleListToWindowList: bundle is null!");
                continue;
            }
            Parcelable parcelable = bundle.getParcelable("pcmuticastwindow_rect");
            Rect rect = new Rect();
            // A value that is not a Rect leaves the empty Rect in place, so the check below drops
            // the bundle.
            if (parcelable instanceof Rect) {
                rect = (Rect) parcelable;
            }
            if (rect != null && !rect.isEmpty()) {
                MultiWindowInfo window = new MultiWindowInfo();
                window.taskId = bundle.getInt("pcmuticastwindow_taskid");
                String packageName = bundle.getString("pcmuticastwindow_pkgname");
                if (TextUtils.isEmpty(packageName)) {
                    packageName = "";
                }
                window.packageName = packageName;
                window.displayId = bundle.getInt("display_id");
                window.isVisible = bundle.getBoolean("pcmuticastwindow_visible");
                window.isAppLock = bundle.getBoolean("pcmuticastwindow_applock");
                window.orientation = bundle.getInt("pcmuticastwindow_orientation");
                window.left = rect.left;
                window.top = rect.top;
                window.right = rect.right;
                window.bottom = rect.bottom;
                result.add(window);
            }
        }
        return result;
    }

    @Override
    public final void collectFloatingWindows(List<Bundle> taskList, List<HandoffMultiCastBaseManager.FloatingWindow> floatingWindows) {
        if (taskList == null) {
            Log.e("Handoff-MultiStreamCastManager", "getAllSubWindowInfo: all task is null or app window is null!");
            return;
        }
        for (int i = taskList.size() - 1; i >= 0; i--) {
            Bundle bundle = taskList.get(i);
            if (bundle == null) {
                Log.w("Handoff-MultiStreamCastManager", "getAllSubWindowInfo: bundle is null!");
            } else {
                int displayId = bundle.getInt("display_id");
                int taskId = bundle.getInt("pcmuticastwindow_taskid");
                String packageName = bundle.getString("pcmuticastwindow_pkgname");
                if (displayId != 0) {
                    HandoffMultiCastBaseManager.FloatingWindow floatingWindow = new HandoffMultiCastBaseManager.FloatingWindow(taskId, packageName, displayId);
                    floatingWindows.add(floatingWindow);
                }
            }
        }
    }

    @Override
    public final int getMultiDisplayState() {
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("getCurrentSubWindowNumber: current sub window number = "), this.subWindowCount, "Handoff-MultiStreamCastManager");
        return this.subWindowCount;
    }

    /**
     * Returns 0 when another sub window fits. At the limit it reports the top activity through the
     * BdReporter handler when a package is known. It then returns -1 with a limit toast for a
     * phone request, or -127 for a PC request. With no report handler, the handler is initialized
     * and this report is dropped.
     */
    public final int checkDisplay(boolean isCirculatingFromPhone) {
        int currentDisplayNum = getMultiDisplayState();
        int maxDisplayNum = this.multiCastMode;
        if (currentDisplayNum >= maxDisplayNum) {
            MultiScreenAppEntry curEntry = buildTopActivityInfo(maxDisplayNum);
            if (!TextUtils.isEmpty(curEntry.mPackageName)) {
                Objects.requireNonNull(BdReporter.getInstance());
                Handler reportHandler = BdReporter.reportHandler;
                if (reportHandler != null) {
                    reportHandler.obtainMessage(62, curEntry).sendToTarget();
                } else {
                    Log.e("Handoff-BDReporter", "reportMultiDisplayExceedsMaximum...sReportHandler is null");
                    BdReporter.initReportHandler();
                }
            }
            SinkLogHelper.logStringAndFlag("checkDisplay: isFromPhone = ", isCirculatingFromPhone, "Handoff-MultiStreamCastManager");
            if (isCirculatingFromPhone) {
                showToast(this.context.getResources().getString(R.string.toast_multi_display_cast_window_limit));
                return -1;
            }
            return -127;
        }
        return 0;
    }

    /**
     * The decrement of subWindowCount happens inside the log call's argument, so that call cannot
     * be removed as mere logging. Both maps are then cleared for the name; only
     * handlePackageChanged calls this.
     */
    public final void resetSubWindowInfo(String windowName) {
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("resetCurrentSubWindowNumber: current sub window number = "), --this.subWindowCount, "Handoff-MultiStreamCastManager");
        HashMap windowInfos = this.windowInfos;
        if (windowInfos == null) {
            Log.e("Handoff-MultiStreamCastManager", "clearWindowInfo: windowNameToWindowInfo is null");
        } else {
            windowInfos.remove(windowName);
        }
        HashMap creationInfos = this.windowCreationInfos;
        if (creationInfos == null) {
            Log.e("Handoff-MultiStreamCastManager", "clearWindowCreationInfo: windowNameToWindowCreationInfo is null");
        } else {
            creationInfos.remove(windowName);
        }
    }

    /**
     * Returns 0 when the name has no pending creation info, which sendPackageNotify treats as
     * invalid; only windows still being created have one.
     */
    public final int getDisplayHeightByWindowName(String windowName) {
        HashMap hashMap = this.windowCreationInfos;
        if (hashMap == null) {
            Log.e("Handoff-MultiStreamCastManager", "getDisplayHeightByWindowName: windowNameToWindowCreationInfo is null");
            return 0;
        }
        WindowCreationInfo creationInfo = (WindowCreationInfo) hashMap.getOrDefault(windowName, null);
        if (creationInfo == null) {
            Log.e("Handoff-MultiStreamCastManager", SinkLogHelper.concatStrings("getDisplayHeightByWindowName: can not get window creation info by ", windowName));
            return 0;
        }
        return creationInfo.displayHeight;
    }

    /**
     * Maps a window name to its display id: WindowName0 is always 0, and a bound sub window gives
     * its record's id. A null or unknown name gives -1, as does a name found only in
     * windowCreationInfos, since no display is bound yet.
     */
    public final int getDisplayIdByWindowName(String windowName) {
        if (windowName == null) {
            Log.e("Handoff-MultiStreamCastManager", "getDisplayIdByWindowName: window name is null");
            return -1;
        }
        if (windowName.equals("WindowName0")) {
            TextHelper.logDebugStrings("getDisplayIdByWindowName: get main display id by ", windowName, "Handoff-MultiStreamCastManager");
            return 0;
        }
        HashMap hashMap = this.windowInfos;
        if (hashMap == null) {
            Log.e("Handoff-MultiStreamCastManager", "getDisplayIdByWindowName: windowNameToWindowInfo is null");
            return -1;
        }
        if (hashMap.containsKey(windowName)) {
            SubWindowRecord windowInfo = (SubWindowRecord) this.windowInfos.get(windowName);
            if (windowInfo == null) {
                Log.e("Handoff-MultiStreamCastManager", "getDisplayIdByWindowName: windowInfo is null");
                return -1;
            }
            int displayId = windowInfo.mId;
            LogUtils.logInfo("Handoff-MultiStreamCastManager", "getDisplayIdByWindowName: get display id = " + displayId + " by " + windowName);
            return displayId;
        }
        Log.e("Handoff-MultiStreamCastManager", SinkLogHelper.concatStrings("getDisplayIdByWindowName: can not find display id by ", windowName));
        return -1;
    }

    public final int getDisplayWidthByWindowName(String windowName) {
        HashMap hashMap = this.windowCreationInfos;
        if (hashMap == null) {
            Log.e("Handoff-MultiStreamCastManager", "getDisplayWidthByWindowName: windowNameToWindowCreationInfo is null");
            return 0;
        }
        WindowCreationInfo creationInfo = (WindowCreationInfo) hashMap.getOrDefault(windowName, null);
        if (creationInfo == null) {
            Log.e("Handoff-MultiStreamCastManager", SinkLogHelper.concatStrings("getDisplayWidthByWindowName: can not get window creation info by ", windowName));
            return 0;
        }
        return creationInfo.displayWidth;
    }

    /**
     * Reads the reporting entry from the creation info, so it works only until sendPackageNotify
     * removes that info.
     */
    public final SubWindowEntry getSubWindowCreationInfoByWindowName(String windowName) {
        HashMap hashMap = this.windowCreationInfos;
        if (hashMap == null) {
            Log.e("Handoff-MultiStreamCastManager", "getSubWindowCreationInfoByWindowName: windowNameToWindowCreationInfo is null");
            return null;
        }
        WindowCreationInfo creationInfo = (WindowCreationInfo) hashMap.getOrDefault(windowName, null);
        if (creationInfo == null) {
            Log.e("Handoff-MultiStreamCastManager", SinkLogHelper.concatStrings("getSubWindowCreationInfoByWindowName: can not get window creation info by ", windowName));
            return null;
        }
        return creationInfo.subWindowEntry;
    }

    /**
     * Reads the reporting entry from windowInfos, where it exists from sendPackageNotify until
     * teardown; close paths must call it before handlePackageChanged.
     */
    public final SubWindowEntry getSubWindowInfoByWindowName(String windowName) {
        HashMap hashMap = this.windowInfos;
        if (hashMap == null) {
            Log.e("Handoff-MultiStreamCastManager", "getSubWindowInfoByWindowName: windowNameToWindowCreationInfo is null");
            return null;
        }
        SubWindowRecord subWindowInfo = (SubWindowRecord) hashMap.getOrDefault(windowName, null);
        if (subWindowInfo == null) {
            Log.e("Handoff-MultiStreamCastManager", SinkLogHelper.concatStrings("getSubWindowByWindowName: can not get window creation info by ", windowName));
            return null;
        }
        return subWindowInfo.mEntry;
    }

    @Override
    public final void handlePackageChanged(String windowName) {
        boolean isWindowNameExist;
        if (windowName == null) {
            Log.e("Handoff-MultiStreamCastManager", "isWindowNameExist: window name is not exist!");
            isWindowNameExist = false;
        } else {
            HashMap creationInfos = this.windowCreationInfos;
            if (creationInfos == null) {
                Log.e("Handoff-MultiStreamCastManager", "isWindowNameExist: mWindowNameToWindowCreationInfo is null!");
                isWindowNameExist = false;
            } else if (this.windowInfos == null) {
                Log.e("Handoff-MultiStreamCastManager", "isWindowNameExist: mWindowNameToWindowInfo is null!");
                isWindowNameExist = false;
            } else {
                isWindowNameExist = creationInfos.containsKey(windowName) || this.windowInfos.containsKey(windowName);
            }
        }
        if (!isWindowNameExist) {
            Log.w("Handoff-MultiStreamCastManager", TextHelper.concatThreeStrings("handleDeleteDisplay: ", windowName, " is already cleared"));
            return;
        }
        TextHelper.logDebugStrings("handleDeleteDisplay: windowName = ", windowName, "Handoff-MultiStreamCastManager");
        if (this.magicWinManager != null) {
            HashMap hashMap = this.windowInfos;
            boolean isOpenVelteLio;
            if (hashMap == null) {
                Log.e("Handoff-MultiStreamCastManager", "getIsOpenVelteLioByWindowName: windowNameToWindowInfo is null");
                isOpenVelteLio = false;
            } else {
                SubWindowRecord subWindowInfo = (SubWindowRecord) hashMap.getOrDefault(windowName, null);
                if (subWindowInfo != null) {
                    isOpenVelteLio = subWindowInfo.mVisible;
                } else {
                    Log.e("Handoff-MultiStreamCastManager", SinkLogHelper.concatStrings("getIsOpenVelteLioByWindowName: can not get window info by ", windowName));
                    isOpenVelteLio = false;
                }
            }
            // A flagged window whose display id cannot be found is only cleared locally; the PC
            // message and the close report are skipped.
            if (isOpenVelteLio) {
                int displayId = getDisplayIdByWindowName(windowName);
                if (displayId == -1) {
                    resetSubWindowInfo(windowName);
                    Log.e("Handoff-MultiStreamCastManager", "handleDeleteDisplay: Error! displayId = -1");
                    return;
                }
                MagicWinUtils magicWinUtils = this.magicWinManager;
                // With no peer device id the magic window removal is skipped, but the teardown
                // continues.
                if (magicWinUtils.peerDeviceId == null) {
                    Log.e("Handoff-VelteLioUtils", "handleNotifyMagicWinRemove: peerDeviceId is null");
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt("virtual_display_id", displayId);
                    try {
                        // A RemoteException from the magic window service is only logged; the
                        // teardown continues.
                        HwMagicWindowManagerEx.updateAppMagicWinStatusForMultiDevice(magicWinUtils.peerDeviceId, 1, bundle);
                        LogUtils.logInfo("Handoff-VelteLioUtils", "handleNotifyMagicWinRemove: displayId = " + displayId + ", reason = 1");
                    } catch (RemoteException e) {
                        Log.e("Handoff-VelteLioUtils", "handleNotifyMagicWinRemove: RemoteException");
                    }
                }
            }
        }
        // Checked before the decrement, so 1 means this is the last sub window and the main
        // display returns to full size.
        if (this.subWindowCount == 1) {
            scaleMainDisplaySize(1.0f);
        }
        PcAdapterHolder messenger = this.pcAdapterHolder;
        if (messenger != null) {
            JSONObject object = new JSONObject();
            try {
                object.put("WindowName", windowName);
            } catch (JSONException e) {
                Log.e("Handoff-DisplayBytesBuilder", "DisplayBytesBuilder: set window name fail.");
            }
            String json = object.toString();
            byte[] bytes;
            if (json == null) {
                Log.e("Handoff-DisplayBytesBuilder", "DisplayBytesBuilder: build fail.");
                bytes = new byte[0];
            } else {
                bytes = json.getBytes(StandardCharsets.UTF_8);
            }
            synchronized (PcAdapterHolder.LOCK) {
                CollaborationUtils.sendDataToDevice(messenger.pcAdapter, messenger.device, bytes, 63);
            }
        }
        SubWindowEntry subWindowEntry = getSubWindowInfoByWindowName(windowName);
        if (subWindowEntry != null) {
            // The reported number is the count after this window closes: with two windows open the
            // report says 1.
            int subWindowNumber = this.subWindowCount - 1;
            SubWindowEntry closeEntry = new SubWindowEntry();
            closeEntry.connectionType = subWindowEntry.connectionType;
            closeEntry.packageName = subWindowEntry.getPackageName();
            closeEntry.displayType = subWindowEntry.displayType;
            closeEntry.closeStart = subWindowEntry.closeStart;
            closeEntry.closeEnd = System.currentTimeMillis();
            closeEntry.subWindowNumber = subWindowNumber;
            closeEntry.closeMode = subWindowEntry.closeMode;
            BdReporter.getInstance().reportSubWindow(78, closeEntry);
            closeEntry.toString();
            LogUtils.checkModuleLoggable("Handoff-MultiStreamWindowUtils");
        }
        resetSubWindowInfo(windowName);
    }

    @Override
    public final void handleFwkDisplayOrientationUpdate(Message msg) {
        if (msg == null) {
            Log.e("Handoff-MultiStreamCastManager", "handleFwkDisplayOrientationUpdate: msg is null");
            return;
        }
        int orientation = msg.arg1;
        Object obj = msg.obj;
        if (obj instanceof Bundle) {
            this.lastDisplayId = ((Bundle) obj).getInt("pcmuticastwindow_display_rotation");
        }
        int width;
        if (HandoffUtil.isStateFirst(orientation)) {
            width = getMaxScreenDimension();
        } else {
            width = getMinScreenDimension();
        }
        int height;
        if (HandoffUtil.isStateSecond(orientation)) {
            height = getMaxScreenDimension();
        } else {
            height = getMinScreenDimension();
        }
        TextHelper.logDebugBuilderInt(TextHelper.buildFiveParts("handleFwkDisplayOrientationUpdate width: ", width, ", height:", height, ", mFoldingDisplayMode: "), this.foldDisplayMode, "Handoff-MultiStreamCastManager");
        if (this.foldDisplayMode == 7) {
            int temp = height;
            height = width;
            width = temp;
        }
        MultiWindowInfo mainWin = new MultiWindowInfo();
        mainWin.packageName = this.lastAppLabel;
        mainWin.right = width;
        mainWin.bottom = height;
        mainWin.isVisible = true;
        mainWin.displayId = 0;
        this.windowMode = orientation;
        LogUtils.logInfo("Handoff-MultiStreamCastManager", TextHelper.buildFiveParts("handleFwkDisplayOrientationUpdate: orientation = ", orientation, ", isNeedResizeDisplay = ", msg.arg2, ", width: ").append(width).append(", height: ").append(height).toString());
        handleTaskBitmap();
        sendRemoteUpdateWindowMessage(mainWin, 0, -1, 1, SceneType.SCENE_MAIN_WINDOW_ROTATE);
    }

    @Override
    public final void handleFwkFoldDisplayModeChange(Message msg) {
        if (msg == null) {
            Log.e("Handoff-MultiStreamCastManager", "handleFwkFoldDisplayModeChange: msg is null");
            return;
        }
        if (!this.isInMultiDisplayCast) {
            Log.e("Handoff-MultiStreamCastManager", "handleFwkFoldDisplayModeChange: isInMultiDisplayCast == false");
            return;
        }
        if (this.shareScreenManager.isPort()) {
            return;
        }
        int mode = msg.arg1;
        // Windows are closed only on an actual mode change, so a repeated report of the same mode
        // only refreshes the main window.
        if (this.foldDisplayMode != mode) {
            LogUtils.logInfo("Handoff-MultiStreamCastManager", TextHelper.startBuilder("handleFwkFoldDisplayModeChange: ").append(this.foldDisplayMode).append(" => ").append(mode).toString());
            this.foldDisplayMode = mode;
            initPhoneScreen();
            closeMultiDisplayWindows(SubWindowEntry.CloseMode.CLOSE_BY_FOLDABLE_PHONE_CHANGE);
        }
        String curPkgName = this.currentPackageName;
        // The first argument is 1 when checkBeforeAppCirculation returns 0, and 0 otherwise.
        dealMainWndAppName(checkBeforeAppCirculation() == 0 ? 1 : 0, this.lastResizableState, this.lastAppLockState, curPkgName);
        MultiWindowInfo mainWin = new MultiWindowInfo();
        mainWin.isFloatWindow = false;
        mainWin.left = 0;
        mainWin.top = 0;
        int[] resolution = this.screenResolution;
        mainWin.right = resolution[0];
        mainWin.bottom = resolution[1];
        // The resolution is swapped when windowMode passes isStateFirst. A normal scene update
        // uses these bounds as its size only in fold mode 7; in other modes it reports the real
        // display size.
        if (HandoffUtil.isStateFirst(this.windowMode)) {
            int[] resolution2 = this.screenResolution;
            mainWin.right = resolution2[1];
            mainWin.bottom = resolution2[0];
        }
        mainWin.orientation = -1;
        mainWin.packageName = curPkgName;
        mainWin.displayId = 0;
        sendRemoteUpdateWindowMessage(mainWin, 0, -1, 1, SceneType.SCENE_NORMAL);
    }

    /**
     * Returns the last visible window on the given display in task list order, or empty when none
     * matches.
     */
    public final Optional<MultiWindowInfo> getTopTaskWindowByDisplayId(int displayId) {
        List<MultiWindowInfo> windows = getWindowsFromTasks(HandoffUtils.getTaskList());
        if (windows == null) {
            Log.e("Handoff-MultiStreamCastManager", "getTopTaskWindowByDisplayId: windows is null!");
            return Optional.empty();
        }
        for (int i = windows.size() - 1; i >= 0; i--) {
            MultiWindowInfo window = windows.get(i);
            if (window == null) {
                Log.w("Handoff-MultiStreamCastManager", "getTopTaskWindowByDisplayId: window is null!");
            } else if (window.displayId == displayId && window.isVisible) {
                LogUtils.logInfo("Handoff-MultiStreamCastManager", "getTopTaskWindowByDisplayId: window = " + window);
                return Optional.of(window);
            }
        }
        return Optional.empty();
    }

    @Override
    public final void handleFwkSendTaskBitmap(Message msg) {
        if (msg == null) {
            Log.e("Handoff-MultiStreamCastManager", "handleFwkSendTaskBitmap: msg is null");
            return;
        }
        Object obj = msg.obj;
        if (!(obj instanceof Bundle)) {
            Log.e("Handoff-MultiStreamCastManager", "handleFwkSendTaskBitmap: msg is not bundle");
            return;
        }
        this.taskBitmapBundle = (Bundle) obj;
        if ((this.bitmapTaskId = msg.arg1) == 0) {
            LogUtils.logInfo("Handoff-MultiStreamCastManager", "handleFwkSendTaskBitmap: launcher need not to sent bitmap");
            return;
        }
        LogUtils.logInfo("Handoff-MultiStreamCastManager", TextHelper.startBuilder("handleFwkSendTaskBitmap: handleFwkSendBitmap, taskId = ").append(this.bitmapTaskId).toString());
        handleTaskBitmap();
        HashMap hashMap = this.resizeRequests;
        if (hashMap != null && hashMap.containsKey(this.bitmapTaskId)) {
            // The request is removed as it is used, so a second bitmap for the same task does not
            // resize again.
            MultiStreamRequest request = (MultiStreamRequest) this.resizeRequests.remove(Integer.valueOf(this.bitmapTaskId));
            if (request == null) {
                Log.e("Handoff-MultiStreamCastManager", "handleResizeDisplay: request is null");
            } else if (this.windowMap == null) {
                Log.e("Handoff-MultiStreamCastManager", "handleResizeDisplay: mResizeDisplayMap is null!");
            } else {
                String windowName = request.mWindowName;
                int displayWidth = request.mDisplayWidth;
                int displayHeight = request.mDisplayHeight;
                MagicWinType magicWinType = request.mMagicWinType;
                int displayId = getDisplayIdByWindowName(windowName);
                TextHelper.logDebugBuilderInt(new StringBuilder().append("handleResizeDisplay: windowName = ").append(windowName).append(", displayWidth = ").append(displayWidth).append(", displayHeight = ").append(displayHeight).append(", magicWinType = ").append(magicWinType).append(", displayId = "), displayId, "Handoff-MultiStreamCastManager");
                PcAdapterHolder messenger = this.pcAdapterHolder;
                if (messenger != null) {
                    JSONObject object = new JSONObject();
                    try {
                        // Message type 0, with MultiWindowMode 1 and the requested width and
                        // height.
                        object.put("MsgType", 0);
                    } catch (JSONException e) {
                        Log.e("Handoff-DisplayBytesBuilder", "DisplayBytesBuilder: set message type fail.");
                    }
                    try {
                        object.put("MultiWindowMode", 1);
                    } catch (JSONException e) {
                        Log.e("Handoff-DisplayBytesBuilder", "DisplayBytesBuilder: set multi window node fail.");
                    }
                    try {
                        object.put("DisplayWidth", displayWidth);
                    } catch (JSONException e) {
                        Log.e("Handoff-DisplayBytesBuilder", "DisplayBytesBuilder: set width fail.");
                    }
                    try {
                        object.put("DisplayHeight", displayHeight);
                    } catch (JSONException e) {
                        Log.e("Handoff-DisplayBytesBuilder", "DisplayBytesBuilder: set height fail.");
                    }
                    String json = object.toString();
                    byte[] bytes;
                    if (json == null) {
                        Log.e("Handoff-DisplayBytesBuilder", "DisplayBytesBuilder: build fail.");
                        bytes = new byte[0];
                    } else {
                        bytes = json.getBytes(StandardCharsets.UTF_8);
                    }
                    messenger.device.a(2032, windowName);
                    synchronized (PcAdapterHolder.LOCK) {
                        CollaborationUtils.sendDataToDevice(messenger.pcAdapter, messenger.device, bytes, 64);
                    }
                }
                // The expected size is keyed by the display of the top visible task; without such
                // a task, updateDisplaySize has nothing to complete.
                Optional<MultiWindowInfo> windowOptional = getTopTaskWindowByDisplayId(displayId);
                if (windowOptional != null && windowOptional.isPresent()) {
                    MultiWindowInfo win = windowOptional.get();
                    MultiStreamDisplayInfo displayInfo = new MultiStreamDisplayInfo(displayWidth, displayHeight);
                    this.windowMap.put(win.displayId, displayInfo);
                } else {
                    Log.w("Handoff-MultiStreamCastManager", "handleResizeDisplay: window is not present");
                }
                MagicWinUtils magicWinUtils = this.magicWinManager;
                // APPLY calls the magic window manager with 1 and 4, CANCEL with 0 and 2, and the
                // record's flag follows; DEFAULT leaves the magic window untouched.
                if (magicWinUtils != null && magicWinType != MagicWinType.DEFAULT) {
                    MagicWinType magicWinType2 = MagicWinType.APPLY;
                    magicWinUtils.handleNotifyMagicWinApply(displayId, displayWidth, displayHeight, magicWinType == magicWinType2 ? 1 : 0, magicWinType == magicWinType2 ? 4 : 2);
                    setIsOpenVelteLioByWindowName(windowName, magicWinType == magicWinType2);
                }
            }
            return;
        }
        Log.e("Handoff-MultiStreamCastManager", TextHelper.startBuilder("handleFwkSendTaskBitmap: mBitmaskMap is null or not contain task").append(this.bitmapTaskId).toString());
    }

    public final String getWindowNameByDisplayId(int displayId) {
        // Reverse of getDisplayIdByWindowName, by linear search of windowInfos; returns null when
        // no bound window uses the display.
        if (displayId == 0) {
            TextHelper.logDebugStringInt("getWindowNameByDisplayId: get main window by display id = ", displayId, "Handoff-MultiStreamCastManager");
            return "WindowName0";
        }
        HashMap hashMap = this.windowInfos;
        if (hashMap == null) {
            Log.e("Handoff-MultiStreamCastManager", "getWindowNameByDisplayId: windowNameToWindowInfo is null");
            return null;
        }
        for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
            SubWindowRecord multiStreamWindowInfo = (SubWindowRecord) entry.getValue();
            if (multiStreamWindowInfo == null) {
                Log.e("Handoff-MultiStreamCastManager", "getWindowNameByDisplayId: multiStreamWindowInfo is null");
                continue;
            }
            if (multiStreamWindowInfo.mId == displayId) {
                String windowName = (String) entry.getKey();
                LogUtils.logInfo("Handoff-MultiStreamCastManager", "getWindowNameByDisplayId: get " + windowName + " by display id = " + displayId);
                return windowName;
            }
        }
        Log.e("Handoff-MultiStreamCastManager", TextHelper.concatStringInt("getWindowNameByDisplayId: can not find window name by display id = ", displayId));
        return null;
    }

    @Override
    public final void handleActivityReport(Message msg) {
        if (msg == null) {
            Log.e("Handoff-MultiStreamCastManager", "handleFwkStartActivity: msg is null");
            return;
        }
        if (this.isCirculatingFromPhone) {
            Log.w("Handoff-MultiStreamCastManager", "handleFwkStartActivity: user click circulation many times!");
            return;
        }
        if (this.shareScreenCmdManager == null) {
            Log.e("Handoff-MultiStreamCastManager", "handleFwkStartActivity: mHandoffShareScreenCmdManager is null!");
            return;
        }
        if (checkDisplay(true) != 0) {
            Log.e("Handoff-MultiStreamCastManager", "handleFwkStartActivity: current state does not support circulate!");
            return;
        }
        if (!(msg.obj instanceof Bundle)) {
            Log.e("Handoff-MultiStreamCastManager", "handleFwkStartActivity: message sent by fwk format error!");
            return;
        }
        LogUtils.logInfo("Handoff-MultiStreamCastManager", "handleFwkStartActivity: sub window circulation from phone");
        Bundle msgBundle = (Bundle) msg.obj;
        Intent intent = (Intent) msgBundle.getParcelable("intent");
        if (intent == null) {
            Log.e("Handoff-MultiStreamCastManager", "handleFwkStartActivity: intent is null!");
            return;
        }
        ComponentName componentName = intent.getComponent();
        if (componentName == null) {
            Log.e("Handoff-MultiStreamCastManager", "handleFwkStartActivity: component is null!");
            return;
        }
        // State is set only after every check has passed, so a rejected report leaves no timeout
        // behind.
        this.isCirculatingFromPhone = true;
        String packageName = componentName.getPackageName();
        this.phoneOpeningPackageName = packageName;
        Handler handler = this.handoffAssistantHandler;
        if (handler != null) {
            handler.postDelayed(this.phoneCreateDisplayTimeout, 6000L);
        }
        LogUtils.logInfo("Handoff-MultiStreamCastManager", "handleFwkStartActivity: packageName = " + packageName);
        MultiStreamDisplaySizeRequest multiStreamDisplaySizeRequest = new MultiStreamDisplaySizeRequest();
        multiStreamDisplaySizeRequest.packageName = packageName;
        HandoffShareScreenCmdManager cmdManager = this.shareScreenCmdManager;
        // The request goes out under the command manager's monitor; with no channel it is only
        // logged, and the create timeout later cleans up.
        synchronized (cmdManager) {
            LogUtils.logInfo("HANDoff-HandoffShareScreenCmdManager", "sendMultiStreamDisplaySizeRequest: mParcelableId = 7170");
            HandoffShareScreenCmdManager.CommandChannel trans = cmdManager.transChannel;
            if (trans != null) {
                ((CallbackDispatcher) trans).dispatchParcel(multiStreamDisplaySizeRequest);
            } else {
                Log.e("HANDoff-HandoffShareScreenCmdManager", "sendMultiStreamDisplaySizeRequest: mTrans is null.");
            }
        }
        HashMap hashMap = this.packageNameToMessage;
        if (hashMap == null) {
            Log.e("Handoff-MultiStreamCastManager", "setPackageNameWithMessage: packageNameToMessage is null");
        } else {
            hashMap.put(packageName, msgBundle);
        }
    }

    /**
     * Classifies a window. A window narrower than tall is portrait; otherwise the magic window
     * flag wins over the large window flag, and with neither it is a rotated horizontal window.
     * For example, 1600 by 900 with config 0x20 on a sink gives NATIVE_HORIZONTAL_LARGE_WINDOW,
     * while the same size in fold mode 7 gives PORTRAIT_WINDOW; a square size is never portrait.
     */
    public final SubWindowEntry.WindowType getWindowType(int appConfig, int jumpWindowWidth, int jumpWindowHeight) {
        TextHelper.logDebugFiveParts("width: ", jumpWindowWidth, ", height: ", jumpWindowHeight, "Handoff-MultiStreamCastManager");
        SubWindowEntry.WindowType windowType;
        if (jumpWindowWidth < jumpWindowHeight) {
            windowType = SubWindowEntry.WindowType.PORTRAIT_WINDOW;
        } else if (isVelteLioFlag(appConfig)) {
            windowType = SubWindowEntry.WindowType.MAGIC_WINDOW;
        } else if (isLargeWindowFlag(appConfig)) {
            windowType = SubWindowEntry.WindowType.NATIVE_HORIZONTAL_LARGE_WINDOW;
        } else {
            windowType = SubWindowEntry.WindowType.ROTATE_HORIZONTAL_WINDOW;
        }
        // width and height are swapped in fold mode 7
        if (this.foldDisplayMode == 7) {
            if (jumpWindowWidth > jumpWindowHeight) {
                windowType = SubWindowEntry.WindowType.PORTRAIT_WINDOW;
            } else if (isVelteLioFlag(appConfig)) {
                windowType = SubWindowEntry.WindowType.MAGIC_WINDOW;
            } else if (isLargeWindowFlag(appConfig)) {
                windowType = SubWindowEntry.WindowType.NATIVE_HORIZONTAL_LARGE_WINDOW;
            } else {
                windowType = SubWindowEntry.WindowType.ROTATE_HORIZONTAL_WINDOW;
            }
        }
        LogUtils.logInfo("Handoff-MultiStreamCastManager", "getWindowType: last window is " + windowType);
        return windowType;
    }

    @Override
    public final void handleFwkTaskCreate(Message msg) {
        if (msg == null) {
            Log.e("Handoff-MultiStreamCastManager", "handleFwkTaskCreate: msg is null");
            return;
        }
        Log.e("Handoff-MultiStreamCastManager", "handleFwkTaskCreate: there is no scene for multi stream");
    }

    /**
     * For an app jump, either queues a resize for the last task or changes the magic window
     * directly. A resize stores a request under the last task id and asks for portrait when width
     * is not above height; handleFwkSendTaskBitmap completes it when that task's bitmap arrives.
     */
    public final void handleAppJump(int displayId, boolean isNeedResizeDisplay, MagicWinType magicWinType, MultiStreamAppJumpInfo jumpInfo) {
        LogUtils.logInfo("Handoff-MultiStreamCastManager", "handleAppJump: displayId = " + displayId + ", isNeedResize = " + isNeedResizeDisplay + ", magicWinType = " + magicWinType + ", jumpInfo = " + jumpInfo);
        int taskId = jumpInfo.mLastTaskId;
        int width = jumpInfo.mDisplayWidth;
        int height = jumpInfo.mDisplayHeight;
        String windowName = getWindowNameByDisplayId(displayId);
        if (isNeedResizeDisplay) {
            MultiStreamRequest request = new MultiStreamRequest(windowName, width, height, magicWinType);
            this.resizeRequests.put(taskId, request);
            HandoffUtils.setRequestedOrientation(taskId, width <= height ? 1 : 0);
        } else {
            MagicWinUtils magicWinUtils = this.magicWinManager;
            // Without a resize, APPLY calls the manager with 1 and 0. CANCEL calls it with 1 and 2
            // for a landscape size or with 0 and 2 otherwise, and the record's flag is set to
            // match.
            if (magicWinUtils != null && magicWinType != MagicWinType.DEFAULT) {
                if (magicWinType == MagicWinType.APPLY) {
                    magicWinUtils.handleNotifyMagicWinApply(displayId, width, height, 1, 0);
                    setIsOpenVelteLioByWindowName(windowName, true);
                } else {
                    if (width > height) {
                        magicWinUtils.handleNotifyMagicWinApply(displayId, width, height, 1, 2);
                    } else {
                        magicWinUtils.handleNotifyMagicWinApply(displayId, width, height, 0, 2);
                    }
                    setIsOpenVelteLioByWindowName(windowName, false);
                }
            } else {
                LogUtils.checkModuleLoggable("Handoff-MultiStreamCastManager");
            }
        }
    }

    @Override
    public final void handleTaskOrientationReport(Message msg) {
        if (msg == null) {
            Log.e("Handoff-MultiStreamCastManager", "handleFwkTaskOrientationUpdate: msg is null");
            return;
        }
        int taskId = msg.arg1;
        Optional<MultiWindowInfo> taskWindowWithTaskId = getTaskWindowWithTaskId(taskId);
        if (taskWindowWithTaskId != null && taskWindowWithTaskId.isPresent()) {
            MultiWindowInfo win = taskWindowWithTaskId.get();
            LogUtils.logInfo("Handoff-MultiStreamCastManager", "handleFwkTaskOrientationUpdate: window=" + win + ", mPhoneScreenHeight=" + this.phoneScreenHeight + ", mPhoneScreenWidth" + this.phoneScreenWidth);
            int displayId = taskWindowWithTaskId.get().displayId;
            Point displaySize = MultiStreamWindowUtils.getDisplaySize(this.displayManager, displayId);
            if (displaySize == null) {
                Log.e("Handoff-MultiStreamCastManager", "handleFwkTaskOrientationUpdate: display size is null!");
                return;
            }
            int windowingMode = 8;
            Object obj = msg.obj;
            String topPackageName = "";
            int currentTaskConfig;
            if (obj instanceof Bundle) {
                Bundle bundle = (Bundle) obj;
                currentTaskConfig = bundle.getInt("cur_task_config", 0);
                topPackageName = bundle.getString("top_activity_packageName", "");
            } else {
                currentTaskConfig = 0;
            }
            if (displaySize.x > displaySize.y && isLargeWindowFlag(currentTaskConfig) && "com.tencent.mm".equals(topPackageName) && !"com.tencent.mm".equals(win.packageName)) {
                LogUtils.logInfo("Handoff-MultiStreamCastManager", "handleFwkTaskOrientationUpdate: wechat in large window, no need to resize.");
                win.orientation = 0;
                windowingMode = 1;
            }
            if (displaySize.x > displaySize.y && isVelteLioFlag(currentTaskConfig)) {
                LogUtils.logInfo("Handoff-MultiStreamCastManager", "handleFwkTaskOrientationUpdate: in magic window mode, no need to resize.");
                win.orientation = 0;
                windowingMode = 1;
            }
            LogUtils.checkModuleLoggable("Handoff-MultiStreamCastManager");
            sendRemoteUpdateWindowMessage(win, taskId, -1, windowingMode, SceneType.SCENE_TASK_ORIENTATION_UPDATE);
        }
    }

    public final void handleCreateDisplay(SubWindowEntry.OpenMode openMode, int displayWidth, int displayHeight, int style, Bundle msgBundle) {
        // Allocates the next window name, records creation info and asks the PC on channel 62 to
        // create the display. The name counter and subWindowCount rise before the open mode is
        // checked, and at the limit nothing is allocated.
        if (openMode == null) {
            Log.e("Handoff-MultiStreamCastManager", "handleCreateDisplay: openMode is null!");
            return;
        }
        String windowName;
        // With multiCastMode 2 and two windows already counted, a third request gets no name and
        // the call returns.
        if (this.subWindowCount >= this.multiCastMode) {
            Log.e("Handoff-MultiStreamCastManager", TextHelper.startBuilder("getAvailableWindowName: cannot get available window name! current sub window number = ").append(this.subWindowCount).append("maximum sub window number = ").append(this.multiCastMode).toString());
            windowName = null;
        } else {
            windowName = TextHelper.startBuilder("WindowName").append(++this.windowNameCounter).toString();
            this.subWindowCount++;
            TextHelper.logDebugStrings("getAvailableWindowName: the window name is ", windowName, "Handoff-MultiStreamCastManager");
        }
        if (windowName == null) {
            Log.e("Handoff-MultiStreamCastManager", "handleCreateDisplay: windowName is null!");
            return;
        }
        String packageName;
        switch (openMode) {
            case OPEN_FROM_PC:
                this.pcOpeningWindowName = windowName;
                packageName = this.pcCirculateWindowName;
                break;
            case OPEN_FROM_PHONE:
                this.phoneOpeningWindowName = windowName;
                packageName = this.phoneOpeningPackageName;
                break;
            default:
                Log.e("Handoff-MultiStreamCastManager", "handleCreateDisplay: error open mode = " + openMode);
                return;
        }
        LogUtils.logInfo("Handoff-MultiStreamCastManager", "displayWidth " + displayWidth + ", displayHeight" + displayHeight);
        SubWindowEntry subWindowEntry = new SubWindowEntry();
        subWindowEntry.connectionType = SubWindowEntry.ConnectionType.SOFT_BUS;
        subWindowEntry.displayType = SubWindowEntry.DisplayType.MULTI_STREAM;
        subWindowEntry.actionType = SubWindowEntry.ActionType.OPEN_SUB_WINDOW;
        subWindowEntry.packageName = packageName;
        subWindowEntry.openStart = System.currentTimeMillis();
        subWindowEntry.openMode = openMode;
        subWindowEntry.operationState = SubWindowEntry.OperationState.IS_OPENING;
        // The entry's window type comes from the requested size and from the app config passed as
        // style.
        subWindowEntry.windowType = getWindowType(style, displayWidth, displayHeight);
        HashMap hashMap = this.windowCreationInfos;
        if (hashMap == null) {
            Log.e("Handoff-MultiStreamCastManager", "setWindowNameWithCreateMode: windowNameToWindowCreationInfo is null");
        } else {
            hashMap.put(windowName, new WindowCreationInfo(displayWidth, displayHeight, style, msgBundle, subWindowEntry));
        }
        // The first sub window shrinks the main display to displayScale; later ones leave the
        // scale as it is.
        if (this.subWindowCount == 1) {
            scaleMainDisplaySize(this.displayScale);
        }
        PcAdapterHolder messenger = this.pcAdapterHolder;
        if (messenger != null) {
            JSONObject object = new JSONObject();
            try {
                object.put("WindowName", windowName);
            } catch (JSONException e) {
                Log.e("Handoff-DisplayBytesBuilder", "DisplayBytesBuilder: set window name fail.");
            }
            try {
                object.put("DisplayWidth", displayWidth);
            } catch (JSONException e) {
                Log.e("Handoff-DisplayBytesBuilder", "DisplayBytesBuilder: set width fail.");
            }
            try {
                object.put("DisplayHeight", displayHeight);
            } catch (JSONException e) {
                Log.e("Handoff-DisplayBytesBuilder", "DisplayBytesBuilder: set height fail.");
            }
            String json = object.toString();
            byte[] bytes;
            if (json == null) {
                Log.e("Handoff-DisplayBytesBuilder", "DisplayBytesBuilder: build fail.");
                bytes = new byte[0];
            } else {
                bytes = json.getBytes(StandardCharsets.UTF_8);
            }
            synchronized (PcAdapterHolder.LOCK) {
                CollaborationUtils.sendDataToDevice(messenger.pcAdapter, messenger.device, bytes, 62);
            }
        }
        LogUtils.logInfo("Handoff-MultiStreamCastManager", "handleCreateDisplay: request to dmsdp to create display");
    }

    @Override
    public final void handleFwkTaskRemove(Message msg) {
        if (msg == null) {
            Log.e("Handoff-MultiStreamCastManager", "handleFwkTaskRemove: msg is null");
            return;
        }
        LogUtils.logInfo("Handoff-MultiStreamCastManager", "handleFwkTaskRemove: task removed info sent by fwk");
        int taskId = msg.arg1;
        int isSubWindowTask = msg.arg2;
        Object msgObj = msg.obj;
        if (msgObj instanceof Bundle) {
            Bundle bundle = (Bundle) msgObj;
            if (!bundle.containsKey("display_id")) {
                Log.e("Handoff-MultiStreamCastManager", "handleFwkTaskRemove: bundle does not contain display id");
                return;
            }
            String windowName = getWindowNameByDisplayId(bundle.getInt("display_id"));
            if (windowName == null) {
                Log.e("Handoff-MultiStreamCastManager", "handleFwkTaskRemove: windowName is null!");
                return;
            }
            if (bundle.getInt("move_task_backwards") == 1) {
                LogUtils.logInfo("Handoff-CastServer", "sendWindowPause: type=108, windowName=" + windowName);
                CastServer castServer = CastServer.CastServerHolder.INSTANCE;
                BaseKeyframeList castChannel = castServer.mCastChannel;
                if (castChannel != null && castChannel.isConnected()) {
                    castServer.mCastChannel.sendFrame((short) 108, HandoffUtil.toUtf8Bytes(windowName));
                } else {
                    Log.e("Handoff-CastServer", "sendWindowPause: Invalid cast channel.");
                }
                return;
            }
            if (isSubWindowTask == 1) {
                SubWindowEntry subWindowInfo = getSubWindowInfoByWindowName(windowName);
                if (subWindowInfo != null) {
                    subWindowInfo.closeStart = System.currentTimeMillis();
                    subWindowInfo.closeMode = taskId == -1 ? SubWindowEntry.CloseMode.CLOSE_BY_REMOVE_TASK
                            : SubWindowEntry.CloseMode.CLOSE_BY_CLICK_RECENT_APP;
                }
                notifyRemoteRemoveWindow(windowName);
                LogUtils.logInfo("Handoff-MultiStreamCastManager", "handleNoNeedMoveStacks " + windowName);
                PcAdapterHolder messenger = this.pcAdapterHolder;
                // Throws NullPointerException when there is no PC adapter holder, before the
                // window is deleted.
                Objects.requireNonNull(messenger);
                JSONObject object = new JSONObject();
                try {
                    object.put("MsgType", 4);
                } catch (JSONException e) {
                    Log.e("Handoff-DisplayBytesBuilder", "DisplayBytesBuilder: set message type fail.");
                }
                try {
                    object.put("RemoveTask", false);
                } catch (JSONException e) {
                    Log.e("Handoff-DisplayBytesBuilder", "DisplayBytesBuilder: set remove task fail.");
                }
                String json = object.toString();
                byte[] bytes;
                if (json == null) {
                    Log.e("Handoff-DisplayBytesBuilder", "DisplayBytesBuilder: build fail.");
                    bytes = new byte[0];
                } else {
                    bytes = json.getBytes(StandardCharsets.UTF_8);
                }
                messenger.device.a(2032, windowName);
                synchronized (PcAdapterHolder.LOCK) {
                    CollaborationUtils.sendDataToDevice(messenger.pcAdapter, messenger.device, bytes, 66);
                }
                handlePackageChanged(windowName);
            }
        }
        // Runs for every path that does not return early, including messages without a bundle.
        reportAppUsage(taskId, 3);
    }

    public final void handlePcWindowResize(int taskId, String windowName, int displayWidth, int displayHeight, int appConfig) {
        // Starts a resize. It marks the entry IS_ROTATING with a start time and new window type,
        // and with the magic window flag it picks APPLY for a landscape size or CANCEL otherwise.
        // It stores the request under the task id and asks the task for landscape when wider than
        // tall. For example, 1600 by 900 with the flag gives APPLY and orientation 0.
        SubWindowEntry subWindowEntry = getSubWindowInfoByWindowName(windowName);
        if (subWindowEntry != null) {
            subWindowEntry.rotateStart = System.currentTimeMillis();
            subWindowEntry.windowType = getWindowType(appConfig, displayWidth, displayHeight);
            subWindowEntry.operationState = SubWindowEntry.OperationState.IS_ROTATING;
        }
        MagicWinType magicWinType = MagicWinType.DEFAULT;
        if (isVelteLioFlag(appConfig)) {
            magicWinType = displayWidth > displayHeight ? MagicWinType.APPLY : MagicWinType.CANCEL;
        }
        MultiStreamRequest request = new MultiStreamRequest(windowName, displayWidth, displayHeight, magicWinType);
        HashMap hashMap = this.resizeRequests;
        if (hashMap != null) {
            hashMap.put(taskId, request);
        }
        LogUtils.logInfo("Handoff-MultiStreamCastManager", "handlePcWindowResize: request = " + request);
        HandoffUtils.setRequestedOrientation(taskId, displayWidth > displayHeight ? 0 : 1);
    }

    /**
     * Reports a failed stack move from a sub window entry. Entries with no action type, or with
     * ERROR_TYPE, are not reported; open actions copy the open mode and all other actions copy the
     * close mode.
     */
    public final void moveStacksFaultReport(SubWindowEntry subWindowInfo) {
        if (subWindowInfo == null) {
            Log.e("Handoff-MultiStreamCastManager", "moveStacksFaultReport: subWindowInfo is null!");
            return;
        }
        SubWindowEntry.ActionType actionTypeTemp = subWindowInfo.actionType;
        if (actionTypeTemp == null || actionTypeTemp == SubWindowEntry.ActionType.ERROR_TYPE) {
            Log.e("Handoff-MultiStreamCastManager", "moveStacksFaultReport: actionType is invalid!");
            return;
        }
        SubWindowEntry moveStacksEntry = new SubWindowEntry();
        moveStacksEntry.connectionType = SubWindowEntry.ConnectionType.SOFT_BUS;
        moveStacksEntry.actionType = actionTypeTemp;
        moveStacksEntry.packageName = subWindowInfo.getPackageName();
        moveStacksEntry.errorType = SubWindowEntry.ErrorType.MOVE_TASK_EXCEPTION;
        if (actionTypeTemp == SubWindowEntry.ActionType.OPEN_SUB_WINDOW) {
            moveStacksEntry.openMode = subWindowInfo.openMode;
        } else {
            moveStacksEntry.closeMode = subWindowInfo.closeMode;
        }
        DfxReporter.getInstance().reportMultiStreamSubWindowFault(moveStacksEntry);
        BdReporter.getInstance().reportSubWindow(80, moveStacksEntry);
    }

    @Override
    public final int sendRequestForResult(MultiDisplayModifyWindowRequest request) {
        if (this.isCirculatingFromPc) {
            Log.w("Handoff-MultiStreamCastManager", "handlePcCirculation: user click circulation many times, response unResize!");
            return -125;
        }
        int taskId = request.left;
        int displayWidth = request.windowMode;
        int displayHeight = request.flags;
        int appConfig = request.visibility;
        LogUtils.logInfo("Handoff-MultiStreamCastManager", TextHelper.buildStringIntString("handlePcCirculation: taskId = ", taskId, ", windowName = ").append(request.windowName).append(", displayWidth = ").append(displayWidth).append(", displayHeight = ").append(displayHeight).append(", appConfig = ").append(appConfig).toString());
        if (taskId != 0) {
            Log.w("Handoff-MultiStreamCastManager", "handlePcCirculation: operation not in main window, resultCode = 0");
            return 0;
        }
        int resultCode = checkBeforeAppCirculation();
        if (resultCode != 0) {
            app.handoff2.TextHelper.logDebugStringInt("handlePcCirculation: circulateAppForPc failed, resultCode = ", resultCode, "Handoff-MultiStreamCastManager");
            return resultCode;
        }
        int displayResult = checkDisplay(false);
        if (displayResult != 0) {
            Log.e("Handoff-MultiStreamCastManager", "handlePcCirculation: current state does not support circulate!");
            return displayResult;
        }
        this.isCirculatingFromPc = true;
        // lastAppLabel becomes the package name of the new entry in handleCreateDisplay.
        this.pcCirculateWindowName = this.lastAppLabel;
        Handler handler = this.handoffAssistantHandler;
        if (handler != null) {
            handler.postDelayed(this.pcCreateDisplayTimeout, 6000L);
        }
        handleCreateDisplay(SubWindowEntry.OpenMode.OPEN_FROM_PC, displayWidth, displayHeight, appConfig, null);
        return displayResult;
    }

    /**
     * Moves the main display's stacks to the new display for a PC circulation, first cancelling
     * the create timeout in all cases. Success posts the 1 second move timeout. A failure with
     * needRetry and a handler schedules a DispatchRunnable built from the same arguments 200 ms
     * later. Otherwise the fault is reported, the PC state reset and the display deleted.
     */
    public final void moveStacksFromPc(int displayId, String windowName, SubWindowEntry subWindowInfo, boolean needRetry) {
        Handler handler = this.handoffAssistantHandler;
        if (handler != null) {
            handler.removeCallbacks(this.pcCreateDisplayTimeout);
        }
        boolean isMoveStacksSuccess = HandoffUtils.moveStacksToDisplay(0, displayId, true, true, 0);
        LogUtils.logInfo("Handoff-MultiStreamWindowUtils", "moveMainDisplayToSubDisplayForwards: from displayId0 to displayId" + displayId + ", isMoveStacksSuccess = " + isMoveStacksSuccess);
        if (isMoveStacksSuccess) {
            Handler handler2 = this.handoffAssistantHandler;
            if (handler2 != null) {
                handler2.postDelayed(this.pcMoveStacksTimeout, 1000L);
            }
        } else if (needRetry && this.handoffAssistantHandler != null) {
            Log.w("Handoff-MultiStreamCastManager", "moveStacksFromPc: move stacks failed! Need to retry only once 200ms later!");
            this.handoffAssistantHandler.postDelayed(new DispatchRunnable(this, displayId, windowName, subWindowInfo), 200L);
        } else {
            Log.e("Handoff-MultiStreamCastManager", "moveStacksFromPc: move stacks failed again! Need to report fault and delete display!");
            moveStacksFaultReport(subWindowInfo);
            resetPcCirculationState();
            handlePackageChanged(windowName);
        }
    }

    @Override
    public final void handleCloseWindowRequest(MultiDisplayModifyWindowRequest request) {
        LogUtils.logInfo("Handoff-MultiStreamCastManager", "handlePcClose: handle pc close window");
        String windowName = request.windowName;
        SubWindowEntry subWindowInfo = getSubWindowInfoByWindowName(windowName);
        if (subWindowInfo != null) {
            subWindowInfo.closeStart = System.currentTimeMillis();
            subWindowInfo.actionType = SubWindowEntry.ActionType.CLOSE_SUB_WINDOW;
            subWindowInfo.closeMode = SubWindowEntry.CloseMode.CLOSE_FROM_PC;
        }
        if (!MultiStreamWindowUtils.moveDisplayToMainDisplayBackwards(getDisplayIdByWindowName(windowName))) {
            moveStacksFaultReport(subWindowInfo);
        }
        notifyRemoteRemoveWindow(windowName);
        handlePackageChanged(windowName);
    }

    /**
     * Clears the PC circulation state as one unit; unlike the success path in
     * sendRemoteUpdateWindowMessage, it cancels no posted runnable.
     */
    public final void resetPcCirculationState() {
        this.isCirculatingFromPc = false;
        this.pcOpeningWindowName = null;
        this.pcCirculateWindowName = null;
    }

    @Override
    public final void sendCoverNotify(MultiDisplayModifyWindowRequest notification) {
        LogUtils.logInfo("Handoff-MultiStreamCastManager", "handlePcMinimize: multi stream does not need to move task backwards");
    }

    @Override
    public final void sendDisplayNotify(MultiDisplayModifyWindowRequest notification) {
        LogUtils.logInfo("Handoff-MultiStreamCastManager", "handlePcMinimizeRestore: do nothing");
    }

    @Override
    public final void handleDisplayMode(int mode) {
        handleShareScreenInit(mode);
    }

    @Override
    public final void handleSinkCommand(ConnectionConfigPacket connectionConfigPacket) {
    }

    @Override
    public final boolean isMainWindow(MultiWindowInfo window) {
        return window.displayId == 0;
    }

    @Override
    public final void sendWindowNotify(MultiDisplayWindowUpdateNotification notification) {
        notification.windowName = "WindowName0";
    }

    /**
     * True only when bit 0x40 is set and this device has the sink role; config 0x60 passes both
     * this check and isLargeWindowFlag on a sink, and neither check elsewhere.
     */
    public final boolean isVelteLioFlag(int appConfig) {
        return (appConfig & 0x40) > 0 && this.isSinkRole;
    }

    /**
     * Same rule as isVelteLioFlag, for bit 0x20.
     */
    public final boolean isLargeWindowFlag(int appConfig) {
        return (appConfig & 0x20) > 0 && this.isSinkRole;
    }

    @Override
    public final void closeWindows(SubWindowEntry.CloseMode closeMode) {
        closeMultiDisplayWindows(closeMode);
    }
}
