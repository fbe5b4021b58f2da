// Stand-in for the phone's distributed gateway (network sharing) system service (not available off the phone): shares the phone's internet over an interface
package com.huawei.distributedgw;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DistributedGatewayManagerEx {
    /** Kept so a run can report sharing state changes. */
    public static final List<DistributedGatewayStateCallback> CALLBACKS = new CopyOnWriteArrayList<>();

    private DistributedGatewayManagerEx() {
    }

    /** No gateway service on this host: sharing never starts. */
    public static boolean enableInternetSharing(int type, String ifName) {
        return false;
    }

    public static boolean disableInternetSharing(int type, String ifName) {
        return false;
    }

    public static boolean disableInternetSharing(InternetSharingRequestEx request) {
        return false;
    }

    public static boolean isInternetSharing(int type, String ifName) {
        return false;
    }

    public static boolean isInternetSharing(InternetSharingRequestEx request) {
        return false;
    }

    public static boolean regStateCallback(DistributedGatewayStateCallback callback) {
        if (callback == null || CALLBACKS.contains(callback)) {
            return false;
        }
        return CALLBACKS.add(callback);
    }

    public static boolean unregStateCallback(DistributedGatewayStateCallback callback) {
        return CALLBACKS.remove(callback);
    }
}
