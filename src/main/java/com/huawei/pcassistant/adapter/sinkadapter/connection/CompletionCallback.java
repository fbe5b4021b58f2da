/*
 * Single-method callback whose onComplete takes no arguments and returns nothing.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

public interface CompletionCallback {

    /**
     * Callback when complete
     */
    void onComplete();
}
