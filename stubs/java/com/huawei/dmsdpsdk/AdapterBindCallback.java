// Stand-in for the vendor DMSDP SDK's bind callback (not available off the phone): holds the caller's PcAdapter callback until the service is bound (DmsdpAdapterProxy.createInstance binds at once).
package com.huawei.dmsdpsdk;

public class AdapterBindCallback {
    public final PcAdapter.AdapterCallback callback;

    public AdapterBindCallback(PcAdapter.AdapterCallback callback) {
        this.callback = callback;
    }
}
