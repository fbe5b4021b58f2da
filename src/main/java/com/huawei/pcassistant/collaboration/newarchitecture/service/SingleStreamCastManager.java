/*
 * Most overrides of the base manager are empty or only log, so events about tasks, orientation,
 * packages and sub displays have no effect. The few that act send display-mode changes to the
 * base's share-screen setup, pick out the main window by display id, route window closing to the
 * logging no-op, set a fixed window name on notifications and refuse window requests with a fixed
 * code.
 */
package com.huawei.pcassistant.collaboration.newarchitecture.service;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;

import app.handoff8.MultiDisplayModifyWindowRequest;
import app.handoff8.MultiDisplayWindowUpdateNotification;
import app.multiwindow.MultiWindowInfo;
import protocol.ConnectionConfigPacket;
import util.LogUtils;

import com.huawei.pcassistant.collaboration.util.bdreport.SubWindowEntry;

import java.util.Collections;
import java.util.List;

/**
 * Cast manager for a PC without multi-stream support: only the phone's main display (display 0)
 * is cast, as one stream. There are no sub windows, so window requests of the PC that would open,
 * move or close a sub window are answered as "no room" and the sub-window bookkeeping stays empty.
 */
public final class SingleStreamCastManager extends HandoffMultiCastBaseManager {
    private static final String TAG = "Handoff-SingleStreamCastManager";

    public SingleStreamCastManager(Context context, HandoffShareScreenCmdManager shareScreenCmdManager,
                                   HandoffShareScreenManagerNew.HandoffCallback callback) {
        // The literal true and false go to the base constructor, so every instance of this class
        // is built with the same pair.
        super(context, true, false, shareScreenCmdManager, callback);
    }

    @Override
    public final void sendAppNotify(MultiDisplayModifyWindowRequest request) {
        // Only logs; the request is dropped and no reply is sent.
        LogUtils.logInfo(TAG, "sendAppNotify: single stream, no sub window to open");
    }

    @Override
    public final void sendCirculationNotify(MultiDisplayModifyWindowRequest request) {
        LogUtils.logInfo(TAG, "sendCirculationNotify: single stream, no sub window to circulate");
    }

    @Override
    public final void handleCloseWindowRequest(MultiDisplayModifyWindowRequest request) {
        LogUtils.logInfo(TAG, "handleCloseWindowRequest: single stream, no sub window to close");
    }

    @Override
    public final void handleDisplayMode(int displayMode) {
        // Every display mode goes straight to the base's initial share-screen setup, since there
        // is no sub-window layout to change.
        handleShareScreenInit(displayMode);
    }

    @Override
    public final void handleWindowMessage(MultiWindowInfo window, int taskId, int windowMode, Message message) {
        LogUtils.logInfo(TAG, "handleWindowMessage: single stream, taskId = " + taskId);
    }

    @Override
    public final void handleSinkCommand(ConnectionConfigPacket command) {
    }

    @Override
    public final boolean isMainWindow(MultiWindowInfo windowInfo) {
        // Only display 0 counts as main; a window on any other display id, for example 1, yields
        // false. A null windowInfo throws NullPointerException.
        return windowInfo.displayId == 0;
    }

    @Override
    public final void removeLockAppWindow(FloatingWindow floatingWindow) {
        LogUtils.logInfo(TAG, "removeLockAppWindow: single stream, no sub window");
    }

    @Override
    public final void updateDisplaySize(int displayId, Point size) {
        // The size is neither stored nor applied; only the display id is logged.
        LogUtils.logInfo(TAG, "updateDisplaySize: single stream, no sub display " + displayId);
    }

    @Override
    public final void closeMultiDisplayWindows(SubWindowEntry.CloseMode closeMode) {
        LogUtils.logInfo(TAG, "closeMultiDisplayWindows: single stream, no sub window");
    }

    @Override
    public final List<MultiWindowInfo> getWindowsFromTasks(List<Bundle> allTask) {
        // Returns an empty immutable list whatever the tasks, so callers see no windows to track
        // and must not add to it.
        return Collections.emptyList();
    }

    /**
     * Changes the given notification in place and sends nothing itself; the caller's object
     * carries the fixed name afterwards.
     */
    @Override
    public final void sendWindowNotify(MultiDisplayWindowUpdateNotification notification) {
        // The only window is the main one.
        notification.windowName = "WindowName0";
    }

    @Override
    public final void collectFloatingWindows(List<Bundle> allTask, List<FloatingWindow> floatingList) {
    }

    @Override
    public final int getMultiDisplayState() {
        // 0 is returned on every call; no state is kept that could change it.
        return 0;
    }

    @Override
    public final void handlePackageChanged(String packageName) {
    }

    @Override
    public final void handleActivityReport(Message msg) {
    }

    @Override
    public final void handleFwkTaskCreate(Message msg) {
    }

    @Override
    public final void handleFwkTaskRemove(Message msg) {
    }

    @Override
    public final void handleTaskOrientationReport(Message msg) {
    }

    @Override
    public final void handleFwkDisplayOrientationUpdate(Message msg) {
    }

    @Override
    public final void handleFwkSendTaskBitmap(Message msg) {
    }

    @Override
    public final void handleFwkFoldDisplayModeChange(Message msg) {
    }

    @Override
    public final void closeWindows(SubWindowEntry.CloseMode closeMode) {
        // Forwards to closeMultiDisplayWindows, which only logs, so no window is closed here.
        closeMultiDisplayWindows(closeMode);
    }

    @Override
    public final void sendNotifyToDisplay(int what, MultiDisplayModifyWindowRequest notification) {
    }

    @Override
    public final void handleMainWindowNotify(int taskId, String windowName, int displayWidth, int displayHeight,
                                             int appConfig) {
    }

    @Override
    public final void sendPackageNotify(int displayId, String windowName) {
    }

    @Override
    public final void resetState() {
        // The single stream carries the phone screen alone: no sub-window display budget to reset.
    }

    @Override
    public final int sendRequestForResult(MultiDisplayModifyWindowRequest request) {
        // -127 is the answer to a PC request when no further window can be opened.
        LogUtils.logInfo(TAG, "sendRequestForResult: single stream, no sub window, resultCode = -127");
        // The same code goes back for every request, whatever it holds, so each PC request for a
        // sub window is refused.
        return -127;
    }

    @Override
    public final void sendCoverNotify(MultiDisplayModifyWindowRequest notification) {
    }

    @Override
    public final void sendDisplayNotify(MultiDisplayModifyWindowRequest notification) {
    }
}
