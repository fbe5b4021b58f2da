// Stand-in for the phone's device profile service SDK (not available off the phone): base of an app's profile-change listener
package com.huawei.profile.service;

import com.huawei.profile.profile.ParcelableDeviceProfileChange;

import java.util.List;

import profile.service.SubscribeProfileListenerStub;

public abstract class AbstractSubscribeProfileListener {
    /** The binder the profile service calls back on. */
    public final a binder = new a(this);

    /** Device profile changes. */
    public abstract void a(List<ParcelableDeviceProfileChange> changes);

    /** Binder side of the listener. */
    public static class a extends SubscribeProfileListenerStub {
        public final AbstractSubscribeProfileListener this$0;

        a(AbstractSubscribeProfileListener listener) {
            this.this$0 = listener;
        }
    }
}
