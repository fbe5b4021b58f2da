/*
 * Names clipboard operations, local or remote copy or request plus NONE, each tied to a fixed code
 * from 0 to 4 returned by getType.
 */
package com.huawei.naturalbase.jni;

public enum ClipboardOperationType {
    LOCAL_COPY(0),
    LOCAL_REQUEST(1),
    REMOTE_COPY(2),
    REMOTE_REQUEST(3),
    NONE(4);

    private int type;

    ClipboardOperationType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
