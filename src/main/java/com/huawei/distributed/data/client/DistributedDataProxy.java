/*
 * Defines transfer priorities as an enum, each constant carrying a fixed integer code: HIGH is 0
 * and LOW is 1.
 */
package com.huawei.distributed.data.client;

public final class DistributedDataProxy extends DistributedDataProxyBase {

    public enum TransPriority {
        HIGH(0),
        LOW(1);

        private int code;

        TransPriority(int code) {
            this.code = code;
        }

        public final int getCode() {
            return this.code;
        }
    }
}
