// Stand-in for the phone's distributed gateway (network sharing) system service (not available off the phone): a request to share the phone's internet
package com.huawei.distributedgw;

public class InternetSharingRequestEx {
    /** Exit interface type while nothing is shared. */
    private static final int EXIT_IFACE_NONE = -1;

    public final int shareType;
    public final String entryIfaceName;
    private String requestIp;
    private String exitIfaceName;
    private int exitIfaceType = EXIT_IFACE_NONE;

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

    public int getExitIfaceType() {
        return exitIfaceType;
    }
}
