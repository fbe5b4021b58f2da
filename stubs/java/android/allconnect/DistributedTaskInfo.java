// Stand-in for the phone's hidden framework class android.allconnect.DistributedTaskInfo (not available off the phone): one distributed task (cast, collaboration...) the system tracks.
package android.allconnect;

import java.util.HashMap;
import java.util.Map;

public class DistributedTaskInfo {
    private final String deviceId;
    private final String serviceType;
    private final int state;
    private final Map extraInfo;

    public DistributedTaskInfo(String deviceId, String serviceType, int state, Map extraInfo) {
        this.deviceId = deviceId;
        this.serviceType = serviceType;
        this.state = state;
        this.extraInfo = extraInfo != null ? extraInfo : new HashMap();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getServiceType() {
        return serviceType;
    }

    public int getState() {
        return state;
    }

    public Map getExtraInfo() {
        return extraInfo;
    }
}
