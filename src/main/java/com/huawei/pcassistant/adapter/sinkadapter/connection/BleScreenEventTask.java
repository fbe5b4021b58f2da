/*
 * Applies a screen event to a shared HwIconnectBleAdvertisorControl by reading its bleState.
 * Screen-on or unlock resumes advertising that is waiting in NEED_RESTART_STATE, and screen-off
 * stops advertising that is still in STARTING_STATE. The type fixed at construction picks the
 * branch, so one Runnable class serves all three events.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import app.device.HandoffUtils;
import util.LogUtils;

/**
 * Reacts to a screen event, selected by {@code type}: 0 screen on, 1 screen off, otherwise unlock.
 */
public final class BleScreenEventTask implements Runnable {

    /**
     * Any value other than 0 or 1, not just one specific code, runs the unlock branch.
     */
    public final int type;

    public final HwIconnectBleAdvertisorControl owner;

    public BleScreenEventTask(HwIconnectBleAdvertisorControl owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (type) {
            case 0: {
                HwIconnectBleAdvertisorControl control = owner;
                LogUtils.logInfo("handoff MSG", "screenOn, ble state:" + control.bleState);
                // Screen-on resumes advertising only while the device is not locked. While it is
                // locked, resuming waits for the unlock event, and that branch does not check the
                // lock again.
                if (!HandoffUtils.isScreenLocked(control.context)) {
                    if (control.bleState == HwIconnectBleAdvertisorControl.BleState.NEED_RESTART_STATE) {
                        LogUtils.logInfo("handoff MSG", "screenOn un ble continue.");
                        control.continueStartAdvertising();
                    }
                } else {
                    LogUtils.logInfo("handoff MSG", "screenOn, do nothing.");
                }
                return;
            }
            case 1: {
                HwIconnectBleAdvertisorControl control = owner;
                LogUtils.logInfo("handoff MSG", "screenOff, ble state:" + control.bleState);
                // Advertising in any other state is left alone; only STARTING_STATE is stopped,
                // and true is passed to stopAdvertising.
                if (control.bleState == HwIconnectBleAdvertisorControl.BleState.STARTING_STATE) {
                    LogUtils.logInfo("handoff MSG", "screen off stopAdvertise");
                    control.stopAdvertising(true);
                }
                return;
            }
            default: {
                HwIconnectBleAdvertisorControl control = owner;
                LogUtils.logInfo("handoff MSG", "unLockScreen, ble state:" + control.bleState);
                // Unlock resumes without the lock check that screen-on makes, since reaching this
                // branch already implies the screen was unlocked.
                if (control.bleState == HwIconnectBleAdvertisorControl.BleState.NEED_RESTART_STATE) {
                    LogUtils.logInfo("handoff MSG", "unLockScreen ble continue.");
                    control.continueStartAdvertising();
                }
                return;
            }
        }
    }
}
