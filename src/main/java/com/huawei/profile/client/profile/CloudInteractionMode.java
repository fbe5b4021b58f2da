/*
 * Names two ways of reaching the cloud: directly or through the profile.
 */
package com.huawei.profile.client.profile;

public enum CloudInteractionMode {
    DIRECTLY,
    BY_PROFILE;

    private CloudInteractionMode() {
    }
}
