/*
 * A Runnable carrying one Bluetooth adapter state. When run, it calls the manager's on or off
 * handler; any other state, such as turning on or turning off, is only logged.
 */
package events;

import android.bluetooth.BluetoothAdapter;

import bluetooth.BtChannelManager;
import util.LogUtils;

/**
 * 在通道管理器的Handler上处理系统蓝牙状态变化：开启时恢复监听和等待中的连接，关闭时断开所有通道。
 */
public final class BluetoothStateTask implements Runnable {
    public final BtChannelManager manager;
    public final int state;
    public final String extra;

    public BluetoothStateTask(BtChannelManager manager, int state, String extra) {
        this.manager = manager;
        this.state = state;
        this.extra = extra;
    }

    @Override
    public final void run() {
        LogUtils.logInfo("Handoff-BtChMgr", "handle Bluetooth state " + state);
        // state is compared with BluetoothAdapter's STATE_ON and STATE_OFF constants; extra is not
        // read here.
        if (state == BluetoothAdapter.STATE_ON) {
            manager.onSysBluetoothOn();
        } else if (state == BluetoothAdapter.STATE_OFF) {
            manager.onSysBluetoothOff();
        }
    }
}
