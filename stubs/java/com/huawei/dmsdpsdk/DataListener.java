// Stand-in for the vendor DMSDP SDK's data listener (not available off the phone): data a peer device sends on a channel type.
package com.huawei.dmsdpsdk;

public interface DataListener {
    void onDataReceive(int dataType, byte[] data);
}
