// Stand-in for the vendor framework class com.huawei.android.content.IntentExEx (not available off the phone): vendor intent flags, which mean nothing to a stock system.
package com.huawei.android.content;

import android.content.Intent;

public class IntentExEx {
    /** Adds vendor-only flags; a stock system has none, so the intent is returned as it is. */
    public static Intent addHwFlags(Intent intent, int flags) {
        return intent;
    }
}
