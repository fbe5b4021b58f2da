// Stand-in for the phone's distributed gateway (network sharing) system service (not available off the phone): sharing / borrowing state changes
package com.huawei.distributedgw;

public interface DistributedGatewayStateCallback {
    void onSharingStateChanged(InternetSharingRequestEx request, int state);

    void onBorrowingStateChanged(InternetBorrowingRequestEx request, int state);
}
