/*
 * Lists the status results of distributed data calls, each pairing an integer code with a message
 * equal to its own name. A static map built once from values() turns a raw code back into its
 * constant, and getStatus falls back to UNKNOWN_ERROR for any code the map lacks.
 */
package com.huawei.distributed.data.client;

import java.util.HashMap;

public enum DistributedDataStatus {
    /**
     * SUCCESS
     */
    SUCCESS(0, "SUCCESS"),

    /**
     * Failed to connect to the Distributed Data Service
     */
    SERVICE_NOT_CONNECT(1, "SERVICE_NOT_CONNECT"),

    /**
     * Input parameter error
     */
    INVALID_ARGUMENT(2, "INVALID_ARGUMENT"),

    /**
     * No permission
     */
    PERMISSION_DENIED(3, "PERMISSION_DENIED"),

    /**
     * Registered data or listening data
     */
    ALREADY_REGISTERED(4, "ALREADY_REGISTERED"),

    /**
     * Data not found
     */
    NOT_FOUND(5, "NOT_FOUND"),

    DB_ERROR(6, "DB_ERROR"),

    NETWORK_ERROR(7, "NETWORK_ERROR"),

    /**
     * Binder data sending/receiving error
     */
    IPC_ERROR(8, "IPC_ERROR"),

    /**
     * Service not ready
     */
    NOT_READY(9, "NOT_READY"),

    /**
     * No device connected.
     */
    NO_DEVICE_CONNECTED_ERROR(10, "NO_DEVICE_CONNECTED_ERROR"),

    /**
     * Unsupported feature
     */
    NOT_SUPPORT(11, "NOT_SUPPORT"),

    /**
     * Listener not registered
     */
    CALLBACK_NOT_REGISTERED(12, "CALLBACK_NOT_REGISTERED"),

    DB_BUSY(13, "DB_BUSY"),

    DB_CORRUPTED(14, "DB_CORRUPTED"),

    P2P_CONFLICT(15, "P2P_CONFLICT"),

    P2P_CLOSE_FAIL(16, "P2P_CLOSE_FAIL"),

    P2P_REMOVE_FAIL(17, "P2P_REMOVE_FAIL"),

    FILE_TRANS_PKG_NAME_INVALID(18, "FILE_TRANS_PKG_NAME_INVALID"),

    FILE_TRANS_ROOT_DIR_INVALID(19, "FILE_TRANS_ROOT_DIR_INVALID"),

    FILE_TRANS_OPEN_SESSION_FAIL(20, "FILE_TRANS_OPEN_SESSION_FAIL"),

    FILE_TRANS_SEND_FAIL(21, "FILE_TRANS_SEND_FAIL"),

    P2P_CONFLICT_DEVICE(22, "P2P_CONFLICT_DEVICE"),

    P2P_CONFLICT_BOTH_CONNECT(23, "P2P_CONFLICT_BOTH_CONNECT"),

    P2P_CONFLICT_OTHER(24, "P2P_CONFLICT_OTHER"),

    P2P_CONNECT_FAIL(25, "P2P_CONNECT_FAIL"),

    WAL_OVER_LIMIT(26, "WAL_OVER_LIMIT"),

    /**
     * Unknown error
     */
    UNKNOWN_ERROR(100, "UNKNOWN_ERROR");

    private int errorCode;
    private String errorMsg;

    DistributedDataStatus(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMsg() {
        return this.errorMsg;
    }

    /**
     * Looks the code up in statusByCode and never returns null. For example, 6 gives DB_ERROR,
     * while 27 or -1 have no entry and give UNKNOWN_ERROR.
     */
    public static DistributedDataStatus getStatus(int errorCode) {
        DistributedDataStatus status = statusByCode.get(errorCode);

        return status != null ? status : DistributedDataStatus.UNKNOWN_ERROR;
    }

    /**
     * Filled by the static block below, which can see every constant because enum constants are
     * initialised before later static fields and blocks.
     */
    public static final HashMap<Integer, DistributedDataStatus> statusByCode = new HashMap<>();

    static {

        // Each constant has a distinct code, so no put overwrites another. A new constant reusing
        // a code would make the later one win in lookups.
        for (DistributedDataStatus s : DistributedDataStatus.values()) {
            statusByCode.put(s.errorCode, s);
        }
    }

}
