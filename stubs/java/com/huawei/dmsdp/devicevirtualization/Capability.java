// Stand-in for the phone's device virtualization (DMSDP) system SDK (not available off the phone): a capability a virtual device offers
package com.huawei.dmsdp.devicevirtualization;

public enum Capability {
    SPEAKER("smartspeaker");

    private final String profileDesc;

    Capability(String profileDesc) {
        this.profileDesc = profileDesc;
    }

    public String getProfileDesc() {
        return profileDesc;
    }
}
