// Stand-in for the vendor framework class com.huawei.android.app.IHwActivityNotifierEx (not available off the phone): an activity-state notifier the system calls.
package com.huawei.android.app;

import android.os.Bundle;

public class IHwActivityNotifierEx {
    /** Called by the system with the notification's extras; does nothing by default. */
    public void call(Bundle extras) {
    }
}
