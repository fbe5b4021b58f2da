// Stand-in for the phone's device profile service SDK (not available off the phone): a value kept in a profile
package com.huawei.profile.kv;

public interface ProfileValue {
}
