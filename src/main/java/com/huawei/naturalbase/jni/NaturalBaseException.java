/*
 * Checked exception thrown when a native store call reports failure; the throwers in this package
 * pass no message.
 */
package com.huawei.naturalbase.jni;

public final class NaturalBaseException extends Exception {
    public NaturalBaseException() {
        super();
    }

    public NaturalBaseException(String message) {
        super(message);
    }
}
