/*
 * Status codes for distributed file operations: REMOTE_STOP is -1, SUCCESS is 0, and the errors
 * are 1 to 12.
 */
package com.huawei.distributed.file;

/**
 * Status codes
 */

public enum Status {
    REMOTE_STOP(-1),
    SUCCESS(0),
    ERR_UNKNOWN(1),
    ERR_PERM(2),
    ERR_NOENT(3),
    ERR_SRCH(4),
    ERR_IO(5),
    ERR_NOMEM(6),
    ERR_BUSY(7),
    ERR_INVAL(8),
    ERR_CTX(9),
    ERR_NETWORK(10),
    ERR_REMOTE_NOTSUP(11),
    ERR_CLIENT(12);

    private int code;

    Status(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }

    /**
     * Changes the code on the shared enum constant, so every user of that constant sees the new
     * value.
     */
    public final void setCode(int code) {
        this.code = code;
    }
}
