// Stand-in for the vendor framework class com.huawei.android.content.pm.UserInfoEx (not available off the phone): a user's info.
package com.huawei.android.content.pm;

public class UserInfoEx {
    private final int id;

    public UserInfoEx(int id) {
        this.id = id;
    }

    public int getUserInfoId() {
        return id;
    }
}
