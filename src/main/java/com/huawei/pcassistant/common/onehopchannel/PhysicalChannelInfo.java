/*
 * Groups plain data holders for a physical channel. ChannelInfo and ChannelConfig are mutable
 * classes with public fields, set directly by whoever uses them. A Wi-Fi P2P role enum maps to and
 * from integer codes, and ValueResolver is a callback that turns a status string into an int.
 */
package com.huawei.pcassistant.common.onehopchannel;

import handoff8.SessionConnectBase.SessionHandler;
import app.handoff11.AppLogger;

public final class PhysicalChannelInfo {
    public static final class ChannelInfo {
        /**
         * Stays null until a caller assigns an implementation.
         */
        public ValueResolver resolver = null;
        public WifiP2pRoleConfigType roleConfigType;
        public int channelId;
        public int port;
        public int flags;
    }

    public static final class ChannelConfig {
        public WifiP2pRoleConfigType roleConfigType;
        public SessionHandler sessionHandler;
        public int value;
    }

    /**
     * Each constant carries a fixed integer code from -1 to 3, read back with
     * getRoleConfigTypeValue.
     */
    public static enum WifiP2pRoleConfigType {
        P2P_ROLE_INVALID(-1),
        P2P_ROLE_GO_PREFER(0),
        P2P_ROLE_GC_PREFER(1),
        P2P_ROLE_GO(2),
        P2P_ROLE_GC(3);

        private final int mRoleConfigTypeValue;

        private WifiP2pRoleConfigType(int roleConfigType) {
            this.mRoleConfigTypeValue = roleConfigType;

        }

        /**
         * get role config type
         *
         * @return getRoleConfigTypeValue int
         */
        public int getRoleConfigTypeValue() {
            return this.mRoleConfigTypeValue;
        }

        /**
         * switch roleConfigTypeValue by role value
         *
         * @param roleConfigTypeValue roleConfigTypeValue
         * @return WifiP2pRoleConfigType
         */
        public static WifiP2pRoleConfigType valueof(int roleConfigTypeValue) {
            for (WifiP2pRoleConfigType roleType : values()) {
                if (roleType.mRoleConfigTypeValue == roleConfigTypeValue) {
                    return roleType;
                }
            }

            AppLogger.warn("handoff-PhysicalChannelInfo", "WifiP2pRoleType: valueof: invalid value " + roleConfigTypeValue);
            return P2P_ROLE_INVALID;
        }
    }

    /**
     * Supplied by callers to map a status string to an int.
     */
    public interface ValueResolver {
        int resolve(String status);
    }
}
