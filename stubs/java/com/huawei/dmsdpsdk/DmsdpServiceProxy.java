// Stand-in for the vendor DMSDP SDK's service proxy (not available off the phone): nothing is being discovered, so stopping discovery fails with -1.
package com.huawei.dmsdpsdk;

public class DmsdpServiceProxy {
    public int stopDiscover(DiscoverListenerBase listener) {
        return -1;
    }
}
