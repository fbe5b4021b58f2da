// Stand-in for the phone's search manager system service (not available off the phone): client of the search service
package com.huawei.nb.searchmanager.client;

import android.content.Context;

import com.huawei.nb.searchmanager.client.connect.ServiceConnectCallback;

public class SearchServiceProxy {
    public final Context context;
    /** Kept so a run can report the connection. */
    public ServiceConnectCallback connectCallback;

    public SearchServiceProxy(Context context) {
        this.context = context;
    }

    /** The service is not on this host: the bind fails. */
    public boolean connect(ServiceConnectCallback callback) {
        this.connectCallback = callback;
        return false;
    }

    public void disconnect() {
        this.connectCallback = null;
    }

    public boolean isEnable(int type) {
        return false;
    }

    /** Not connected: no session. */
    public SearchSession beginSearch(String groupId, String packageName) {
        return null;
    }

    public void endSearch(String groupId, String packageName, SearchSession session) {
    }
}
