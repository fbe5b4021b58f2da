/*
 * Turns screen events into messages on the share-screen manager's static handler: screen off sends
 * message 6, then message 257 with argument 1; user present sends message 6 alone; screen on sends
 * message 256 with argument 0. Each callback first runs checkModuleLoggable for that manager's log
 * tag.
 */
package com.huawei.pcassistant.collaboration.newarchitecture.service;

import util.LogUtils;

import com.huawei.pcassistant.collaboration.util.CollaborationUtils;

import handoff7.ScreenStatusManager;

public final class ShareScreenStateListener implements ScreenStatusManager.ScreenStateListener
{
    @Override
    public final void onScreenOff() {
        LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenManagerNew");
        CollaborationUtils.sendSimpleMessage(HandoffShareScreenManagerNew.sHandler, 6);
        CollaborationUtils.sendMessageWithArgs(HandoffShareScreenManagerNew.sHandler, 257, 1);
    }
    
    @Override
    public final void onUserPresent() {
        LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenManagerNew");
        CollaborationUtils.sendSimpleMessage(HandoffShareScreenManagerNew.sHandler, 6);
    }
    
    @Override
    public final void onScreenOn() {
        LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenManagerNew");
        CollaborationUtils.sendMessageWithArgs(HandoffShareScreenManagerNew.sHandler, 256, 0);
    }
}
