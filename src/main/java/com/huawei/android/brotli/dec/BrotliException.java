/*
 * Unchecked exception signalling a Brotli decoding failure, optionally wrapping the underlying
 * cause.
 */
package com.huawei.android.brotli.dec;

/**
 * Unchecked exception for Brotli decoding failures.
 */
public final class BrotliException extends RuntimeException {
    public BrotliException(final String msg) {
        super(msg);
    }

    public BrotliException(final String msg, Throwable cause) {
        super(msg, cause);
    }
}
