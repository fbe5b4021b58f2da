/*
 * Shared base state for profile values: change mark, name, validity.
 */
package com.huawei.profile.profile;

import com.huawei.profile.kv.ProfileValue;

public abstract class AbstractProfileValue implements ProfileValue {
    public boolean changed = false;
    public String name = "";
    public boolean valid;
}
