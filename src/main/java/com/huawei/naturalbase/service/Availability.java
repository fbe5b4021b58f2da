/*
 * Declares one availability check that implementers answer with a boolean.
 */
package com.huawei.naturalbase.service;

public interface Availability {
    boolean isAvailable();
}
