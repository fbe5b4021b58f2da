/*
 * Handles the result of a Wi-Fi P2P group creation for one HwWifiConnector. Success is only
 * logged. Failure undoes the state that HwWifiConnector's constructor set up, then reports a Wi-Fi
 * failure.
 */
package handoff8;

import android.net.wifi.p2p.WifiP2pManager;

import app.handoff.dfx.NcDfxReporter;
import app.handoff2.TextHelper;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkRecoveryManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PhonePadSinkConnManager;
import handoff7.SysStateManager;
import util.LogUtils;
import util.WifiP2pHandoffManager;

public final class CreateGroupCallback implements WifiP2pManager.ActionListener {
    public final HwWifiConnector connector;

    public CreateGroupCallback(HwWifiConnector connector) {
        this.connector = connector;
    }

    @Override
    public final void onSuccess() {
        LogUtils.logInfo("handoff-HwWifiConnector", "CreateGroup sucess.");
    }

    @Override
    public final void onFailure(int reason) {
        TextHelper.logDebugStringInt("CreateGroup fail. reason: ", reason, "handoff-HwWifiConnector");
        WifiP2pHandoffManager.getInstance(connector.context).removeGroup(connector.actionListener, true);
        SysStateManager.getInstance().wifiP2pListener = null;
        connector.p2pInfo = null;
        HandoffSinkRecoveryManager.getInstance().p2pConnectedChannel = -1;
        NcDfxReporter.lastErrorCode = -142;
        PhonePadSinkConnManager.SingletonHolder.instance.sendFailInfo(
                FailInfo.FailType.FAIL_TYPE_WIFI.getId(), -142);
    }
}
