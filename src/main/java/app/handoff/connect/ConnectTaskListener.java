/*
 * Starts a pad connection by building a HandoffComponentInitiator around a PadConnectTask that
 * carries the address and the result callback; the initiator is created and not kept here.
 */
package app.handoff.connect;

import handoff.HandoffComponentInitiator;
import handoff.single.SingleConnectManager;
import com.huawei.pcassistant.common.OneHopApplication;

/**
 * Connect listener that hands the request to a {@link HandoffComponentInitiator}.
 *
 */
public final class ConnectTaskListener extends ConnectListener {
    @Override
    public void notifyConnect(String deviceAddress, SingleConnectManager.ResultCallback resultCallback) {
        new HandoffComponentInitiator(OneHopApplication.themeContext, 2, new PadConnectTask(deviceAddress, resultCallback), false);
    }
}
