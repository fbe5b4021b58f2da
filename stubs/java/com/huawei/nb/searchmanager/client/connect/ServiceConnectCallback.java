// Stand-in for the phone's search manager system service (not available off the phone): service connection events
package com.huawei.nb.searchmanager.client.connect;

public interface ServiceConnectCallback {
    void onConnect();

    void onDisconnect();
}
