/*
 * Runs one Bluetooth channel step chosen by index on whatever thread invokes run; target must be
 * the type that index expects, or the cast throws ClassCastException.
 */
package tasks;

import android.util.Log;

import app.bluetooth.BluetoothUtil;
import bluetooth.BluetoothChannel;
import bluetooth.BtChannelManager;
import handoff7.SysStateManager;
import util.LogUtils;

/**
 * 在Handler上执行蓝牙通道的一个步骤：index 2 为蓝牙开启后继续等待中的连接，index 3 为通道管理器初始化
 * （注册蓝牙状态监听并在蓝牙已开启时启动监听）。
 */
public final class IndexedTask implements Runnable {
    public final Object target;
    public final int index;

    public IndexedTask(Object target, int index) {
        this.target = target;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (index) {
            case 2: {
                BluetoothChannel channel = (BluetoothChannel) target;
                LogUtils.logInfo(channel.logTag, "resume connect after Bluetooth on");
                channel.connect(true);
                break;
            }
            case 3: {
                BtChannelManager manager = (BtChannelManager) target;
                // The receiver is registered with the manager's context before the callback is
                // added, and the acceptor starts right away only when Bluetooth is already on;
                // otherwise this step only logs.
                SysStateManager.getInstance().registerBluetoothReceiver(manager.context);
                SysStateManager.getInstance().addBluetoothCallback(manager.btStateListener);
                if (BluetoothUtil.isBluetoothEnabled()) {
                    manager.startBluetoothAcceptor();
                } else {
                    LogUtils.logInfo("Handoff-BtChMgr", "init: Bluetooth off, accepter starts when it turns on");
                }
                break;
            }
            default:
                // Any other index, including 0 and 1, is just logged.
                Log.w("Handoff-BtChMgr", "unknown task index " + index);
        }
    }
}
