package com.huawei.pcassistant.collaboration.util.bdreport;

/**
 * Error types of the distributed file system reports (MdfsEntry mdfsServiceErrorType and
 * mdfsBusinessErrorType). DEFAULT (0) means no error of that kind.
 */
public final class DistributeFileEventConstant {
    private DistributeFileEventConstant() {
    }

    /**
     * Failures of the distributed file service itself.
     */
    public enum ServiceErrorType {
        DEFAULT(0),
        DFS_START_FAILED(1),
        DFS_CREATE_GROUP_FAILED(2),
        DFS_DEVICE_ONLINE_FAILED(3),
        VERSION_MATCH_FAILED(4);

        private final int value;

        ServiceErrorType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Failures of the business using the distributed files.
     */
    public enum BusinessErrorType {
        DEFAULT(0),
        CREATE_SYMLINK_FAILED(1),
        THIRD_URI_PARSE_FAILED(2);

        private final int value;

        BusinessErrorType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
