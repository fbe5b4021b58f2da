// Stand-in for the phone's distributed gateway (network sharing) system service (not available off the phone): a request to share the phone's internet
package com.huawei.distributedgw;

public class InternetSharingRequestEx {
    /** Exit interface type with no exit interface (or one of no known type). */
    private static final int EXIT_IFACE_NONE = -1;

    public final int shareType;
    public final String entryIfaceName;
    private String requestIp;
    private String exitIfaceName;

    public InternetSharingRequestEx(int shareType, String entryIfaceName) {
        this.shareType = shareType;
        this.entryIfaceName = entryIfaceName;
    }

    public void setRequestIp(String requestIp) {
        this.requestIp = requestIp;
    }

    public void setExitIfaceName(String exitIfaceName) {
        this.exitIfaceName = exitIfaceName;
    }

    /** The exit interface's type, by its name: 0 mobile data (rmnet), 1 Wi-Fi (wlan). */
    public int getExitIfaceType() {
        if (exitIfaceName == null) {
            return EXIT_IFACE_NONE;
        }
        if (exitIfaceName.startsWith("rmnet")) {
            return 0;
        }
        return exitIfaceName.startsWith("wlan") ? 1 : EXIT_IFACE_NONE;
    }
}
