// Stand-in for the phone's collaborative authentication (CoAuth) system service (not available off the phone): a device of a pair group
package com.huawei.coauth.auth;

public final class CoAuthDevice {
    public final String deviceId;
    public final String networkId;
    public final int linkType;
    public final String extraMeta;

    private CoAuthDevice(Builder builder) {
        this.deviceId = builder.deviceId;
        this.networkId = builder.networkId;
        this.linkType = builder.linkType;
        this.extraMeta = builder.extraMeta;
    }

    public static final class Builder {
        private String deviceId;
        private String networkId;
        private int linkType;
        private String extraMeta;

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setNetworkId(String networkId) {
            this.networkId = networkId;
            return this;
        }

        public Builder setLinkType(int linkType) {
            this.linkType = linkType;
            return this;
        }

        public Builder setExtraMeta(String extraMeta) {
            this.extraMeta = extraMeta;
            return this;
        }

        public CoAuthDevice build() {
            return new CoAuthDevice(this);
        }
    }
}
