// Stand-in for the phone's device profile service SDK (not available off the phone): a subscription to one device's profile changes
package com.huawei.profile.subscription.deviceinfo;

public class DeviceSubscribeInfo extends SubscribeInfo {
    public DeviceSubscribeInfo(b_2 builder) {
        super(builder);
    }
}
