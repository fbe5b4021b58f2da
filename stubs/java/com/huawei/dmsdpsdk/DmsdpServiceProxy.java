// Stand-in for the vendor DMSDP SDK's service proxy (not available off the phone): stops the discovery of the adapter it belongs to.
package com.huawei.dmsdpsdk;

public class DmsdpServiceProxy {
    public final DeviceAdapter adapter;

    public DmsdpServiceProxy(DeviceAdapter adapter) {
        this.adapter = adapter;
    }

    public int stopDiscover(DiscoverListenerBase listener) {
        if (adapter.discoverListener == listener) {
            adapter.discoverListener = null;
        }
        return 0;
    }
}
