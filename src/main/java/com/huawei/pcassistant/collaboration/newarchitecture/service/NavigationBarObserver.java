/*
 * Reacts to every change of the watched navigation bar settings by posting message 6 to the shared
 * share screen handler, the same message handleShareScreenStart sends after registering it.
 */
package com.huawei.pcassistant.collaboration.newarchitecture.service;

import android.database.ContentObserver;
import android.os.Handler;

import com.huawei.pcassistant.collaboration.util.CollaborationUtils;

public final class NavigationBarObserver extends ContentObserver
{
    public NavigationBarObserver(Handler handler)
    {
        super(handler);
    }

    @Override
    public final void onChange(boolean selfChange)
    {
        super.onChange(selfChange);
        CollaborationUtils.sendSimpleMessage(HandoffShareScreenManagerNew.sHandler, 6);
    }
}
