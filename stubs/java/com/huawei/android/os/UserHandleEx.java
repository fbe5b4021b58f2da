// Stand-in for the vendor framework class com.huawei.android.os.UserHandleEx (not available off the phone): user handles.
package com.huawei.android.os;

import android.os.UserHandle;

public class UserHandleEx {
    public static final UserHandle ALL = UserHandle.ALL;
}
