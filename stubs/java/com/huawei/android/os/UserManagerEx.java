// Stand-in for the vendor framework class com.huawei.android.os.UserManagerEx (not available off the phone): user manager extras.
package com.huawei.android.os;

import android.os.UserManager;

import com.huawei.android.content.pm.UserInfoEx;

import java.util.ArrayList;
import java.util.List;

public class UserManagerEx {
    /** Profiles of a user; a device without work profiles has only the user itself. */
    public static List<UserInfoEx> getProfiles(UserManager userManager, int userId) {
        List<UserInfoEx> profiles = new ArrayList<>();
        profiles.add(new UserInfoEx(userId));
        return profiles;
    }
}
