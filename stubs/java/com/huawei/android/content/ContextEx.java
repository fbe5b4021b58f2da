// Stand-in for the vendor framework class com.huawei.android.content.ContextEx (not available off the phone): context extras, passed to the platform's hidden Context calls.
package com.huawei.android.content;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;

public class ContextEx {
    public static void startActivityAsUser(Context context, Intent intent, Bundle options, UserHandle user) {
        context.startActivityAsUser(intent, options, user);
    }

    public static int getUserId(Context context) {
        return context.getUserId();
    }
}
