/*
 * Implements HwWifiConnector.P2pListener without declaring any members; HandoffWifiConnClient
 * installs one on each connector it creates.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import handoff8.HwWifiConnector;

public final class EmptyConnectListener implements HwWifiConnector.P2pListener {
}
