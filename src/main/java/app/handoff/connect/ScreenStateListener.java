/*
 * Forwards screen events to the connect-notify state machine. Screen off posts EVENT_SCREEN_OFF,
 * user present posts EVENT_SCREEN_UNLOCK, and screen on is only logged.
 */
package app.handoff.connect;

import handoff7.ScreenStatusManager;

import util.LogUtils;

public final class ScreenStateListener implements ScreenStatusManager.ScreenStateListener {
    @Override
    public final void onScreenOff() {
        LogUtils.logInfo(ConnectNotifyStateMachine.TAG, "screenOff");
        ConnectNotifyStateMachine.getInstance().smHandler.sendEmptyMessage(
            ConnectNotifyStateMachine.EVENT_SCREEN_OFF);
    }

    @Override
    public final void onScreenOn() {
        LogUtils.logInfo(ConnectNotifyStateMachine.TAG, "screenOn");
    }

    @Override
    public final void onUserPresent() {
        LogUtils.logInfo(ConnectNotifyStateMachine.TAG, "unLockScreen");
        // FindState uses this event to replace its lock-screen notification with the detect
        // dialog.
        ConnectNotifyStateMachine.getInstance().smHandler.sendEmptyMessage(
            ConnectNotifyStateMachine.EVENT_SCREEN_UNLOCK);
    }
}
