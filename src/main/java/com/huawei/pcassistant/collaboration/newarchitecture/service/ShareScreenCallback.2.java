package com.huawei.pcassistant.collaboration.newarchitecture.service;

import base.LogUtil;

import com.huawei.pcassistant.collaboration.util.CollaborationUtils;

import handoff7.ScreenStatusManager;

public final class ShareScreenCallback implements ScreenStatusManager.ScreenStateListener
{
    @Override
    public final void onScreenOff() {
        LogUtil.checkModuleLoggable("HANDoff-HandoffShareScreenManagerNew");
        CollaborationUtils.sendSimpleMessage(HandoffShareScreenManagerNew.sHandler, 6);
        CollaborationUtils.sendMessage(HandoffShareScreenManagerNew.sHandler, 257, 1);
    }
    
    @Override
    public final void onUserPresent() {
        LogUtil.checkModuleLoggable("HANDoff-HandoffShareScreenManagerNew");
        CollaborationUtils.sendSimpleMessage(HandoffShareScreenManagerNew.sHandler, 6);
    }
    
    @Override
    public final void onScreenOn() {
        LogUtil.checkModuleLoggable("HANDoff-HandoffShareScreenManagerNew");
        CollaborationUtils.sendMessage(HandoffShareScreenManagerNew.sHandler, 256, 0);
    }
}
