/*
 * Receives model messages meant for virtual device switching. On each message it only writes two
 * log lines; neither the TLV nor the stored manager is read.
 */
package handoff5;

import android.util.Log;

import app.tlv.TlvItem;
import devicelimit.ConnectionManager;
import handoff3.VirtualDeviceSwitchManager;

import util.LogUtils;

/**
 * 虚拟设备监听
 */
public final class VirtualDeviceSwitchListener implements ConnectionManager.ModelMessageCallback {

    @Override
    public final void onModelMessage(TlvItem tlv) {
        Log.i("handoff-PcLogic", "virtual device onCmdReception");
        LogUtils.logInfo("Handoff-VirtualDeviceSwitchManager", "handleCmdReception");
    }

    public final VirtualDeviceSwitchManager switchManager;

    public VirtualDeviceSwitchListener(VirtualDeviceSwitchManager manager) {
        switchManager = manager;
    }
}
