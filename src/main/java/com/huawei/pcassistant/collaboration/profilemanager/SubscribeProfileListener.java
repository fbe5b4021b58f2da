/*
 * Handles the profile-change callback a inherited from AbstractSubscribeProfileListener. The list
 * is streamed through FilterPredicate.ACTIVITY_NON_NULL and then SUBSCRIPTION_TYPE_TWO, and each
 * entry that passes both is handed to a HandlerConsumer built with this listener and code 13.
 */
package com.huawei.pcassistant.collaboration.profilemanager;

import app.crash.HandlerConsumer;

import app.intent.FilterPredicate;

import com.huawei.profile.service.AbstractSubscribeProfileListener;

import java.util.List;

import util.LogUtils;

public class SubscribeProfileListener extends AbstractSubscribeProfileListener {
    private static final String TAG = "Handoff-Garnetor-" + SubscribeProfileListener.class.getSimpleName();
    public static final int DEFAULT_STATE = 0;

    @Override
    public final void a(List profileList) {
        LogUtils.logInfo(TAG, "onNotifyDeviceProfileChange");

        profileList.stream()
                   .filter(FilterPredicate.ACTIVITY_NON_NULL)
                   .filter(FilterPredicate.SUBSCRIPTION_TYPE_TWO)
                   .forEach(new HandlerConsumer(this, 13));
    }
}
