/*
 * Holds Wi-Fi P2P and station channel numbers plus three ability values. Every field starts at -1
 * until something assigns it, and toString renders all five as name=value pairs inside braces.
 */
package app.handoff.dfx;

import app.handoff2.TextHelper;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

public final class WifiP2pChannelEntry {
    public int p2pChannel = -1;
    public int staChannel = -1;
    public int dbacAbility = -1;
    public int dbdcAbility = -1;
    public int csaAbility = -1;

    @Override
    public final String toString() {
        return SinkLogHelper.appendIntAndChar(TextHelper.startBuilder("WifiP2pChannelEntry{p2pChannel=").append(p2pChannel)
            .append(", staChannel=").append(staChannel)
            .append(", dbacAbility=").append(dbacAbility)
            .append(", dbdcAbility=").append(dbdcAbility)
            .append(", csaAbility="), csaAbility, '}');
    }
}
