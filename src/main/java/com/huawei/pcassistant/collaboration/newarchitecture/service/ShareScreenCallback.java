/*
 * Ties a HandoffShareScreenManagerNew to the two callback interfaces it implements, keeping the
 * manager in a final field.
 */
package com.huawei.pcassistant.collaboration.newarchitecture.service;

public final class ShareScreenCallback implements HandoffShareScreenManagerNew.HandoffCallback,
        app.handoff12.HandoffConnMgr.ShareScreenListener {
    public final HandoffShareScreenManagerNew manager;

    public ShareScreenCallback(HandoffShareScreenManagerNew manager) {
        this.manager = manager;
    }
}
