/*
 * Forwards Bluetooth adapter state changes to the connect-notify state machine as handler
 * messages. Turning on posts EVENT_BLUETOOTH_ON, turning off posts EVENT_BLUETOOTH_OFF, and the
 * intermediate turning-on and turning-off states are ignored.
 */
package app.handoff.connect;

import android.bluetooth.BluetoothAdapter;

import app.handoff2.TextHelper;

import handoff7.SysStateManager;

import util.HandoffRadioUtil;
import util.LogUtils;

public final class BluetoothStateListener implements SysStateManager.BluetoothStateCallback {
    @Override
    public final void onBluetoothStateChanged(int newState, String addr) {
        TextHelper.logDebugStringInt("onBluetoothStateChange: state ", newState,
            ConnectNotifyStateMachine.TAG);
        switch (newState) {
            case BluetoothAdapter.STATE_ON:
                LogUtils.logInfo(ConnectNotifyStateMachine.TAG, "bluetooth is turned on");
                ConnectNotifyStateMachine.getInstance().smHandler.sendEmptyMessage(
                    ConnectNotifyStateMachine.EVENT_BLUETOOTH_ON);
                break;
            case BluetoothAdapter.STATE_OFF:
                // The off event is posted only when a fresh radio check also reports Bluetooth
                // disabled; if that check says enabled, nothing is sent.
                boolean isBluetoothEnable = HandoffRadioUtil.isBluetoothEnabled();
                if (!isBluetoothEnable) {
                    LogUtils.logInfo(ConnectNotifyStateMachine.TAG, "bluetooth is turned off");
                    ConnectNotifyStateMachine.getInstance().smHandler.sendEmptyMessage(
                        ConnectNotifyStateMachine.EVENT_BLUETOOTH_OFF);
                }
                break;
            default:
                break;
        }
    }
}
