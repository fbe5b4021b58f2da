/*
 * Two-valued outcome; Result parcels it by name and falls back to ERROR.
 */
package com.huawei.profile.profile;

public enum ResultType {
    OK,
    ERROR;

    private ResultType() {
    }
}
