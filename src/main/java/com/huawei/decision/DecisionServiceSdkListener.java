package com.huawei.decision;

/**
 * Listener handed to the decision service SDK when it is created. Error names why creating the
 * SDK failed.
 */
public interface DecisionServiceSdkListener {
    enum Error {
        INIT_FAILED_INVALID_PARAMS(1, "init failed, invalid params"),
        INIT_FAILED_REENTRANT(2, "init failed, reentrant"),
        INIT_FAILED_UNKNOWN(3, "init failed, unknown reason");

        private final int errorCode;

        private final String errorMsg;

        Error(int errorCode, String errorMsg) {
            this.errorCode = errorCode;
            this.errorMsg = errorMsg;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMsg() {
            return errorMsg;
        }
    }
}
