// Stand-in for the vendor framework class com.huawei.android.util.NoExtAPIException (not available off the phone): thrown when a vendor API is missing on a device.
package com.huawei.android.util;

public class NoExtAPIException extends RuntimeException {
    public NoExtAPIException(String message) {
        super(message);
    }
}
