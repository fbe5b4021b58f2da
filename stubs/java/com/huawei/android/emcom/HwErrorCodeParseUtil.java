// Stand-in for the vendor framework class com.huawei.android.emcom.HwErrorCodeParseUtil (not available off the phone): layout of system error codes (subsystem in bits 21+, module in bits 16-20, code in the low 16 bits).
package com.huawei.android.emcom;

public class HwErrorCodeParseUtil {
    public enum SubSystemInfo {
        SUBSYS_HWDEVICEMANAGER(1),
        SUBSYS_HWPCASSISTANT(2);

        private final int subSysId;

        SubSystemInfo(int subSysId) {
            this.subSysId = subSysId;
        }

        public int getSubSysId() {
            return subSysId;
        }
    }

    /** Base of the error codes of a module of a subsystem; the module's codes are added to it. */
    public static int getErrorCodeOffset(int subSysId, int moduleId) {
        return (subSysId << 21) | ((moduleId & 0x1f) << 16);
    }
}
