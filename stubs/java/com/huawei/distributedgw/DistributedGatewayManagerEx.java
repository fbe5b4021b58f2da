// Stand-in for the phone's distributed gateway (network sharing) system service (not available off the phone): shares the phone's internet over an interface
package com.huawei.distributedgw;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public final class DistributedGatewayManagerEx {
    /** Kept so a run can report sharing state changes. */
    public static final List<DistributedGatewayStateCallback> CALLBACKS = new CopyOnWriteArrayList<>();

    /** The interfaces the phone's internet is shared over, as asked. */
    public static final Set<String> SHARING = new CopyOnWriteArraySet<>();

    /**
     * The interface the phone's internet leaves through, as its network is (wlan0 on Wi-Fi, rmnet0
     * on mobile data); null with no network. A run sets it; the shares it reports carry it.
     */
    public static volatile String exitIfaceName;

    private DistributedGatewayManagerEx() {
    }

    /** Shares over the interface; a new share is reported to the callbacks as started (1). */
    public static boolean enableInternetSharing(int type, String ifName) {
        if (ifName == null) {
            return false;
        }
        if (SHARING.add(ifName)) {
            report(new InternetSharingRequestEx(type, ifName), 1);
        }
        return true;
    }

    /** Stops a share over the interface, reported as stopped (0); false when none runs there. */
    public static boolean disableInternetSharing(int type, String ifName) {
        if (!SHARING.remove(ifName)) {
            return false;
        }
        report(new InternetSharingRequestEx(type, ifName), 0);
        return true;
    }

    public static boolean disableInternetSharing(InternetSharingRequestEx request) {
        return disableInternetSharing(request.shareType, request.entryIfaceName);
    }

    public static boolean isInternetSharing(int type, String ifName) {
        return SHARING.contains(ifName);
    }

    public static boolean isInternetSharing(InternetSharingRequestEx request) {
        return SHARING.contains(request.entryIfaceName);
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

    private static void report(InternetSharingRequestEx request, int state) {
        request.setExitIfaceName(exitIfaceName);
        for (DistributedGatewayStateCallback callback : CALLBACKS) {
            callback.onSharingStateChanged(request, state);
        }
    }
}
