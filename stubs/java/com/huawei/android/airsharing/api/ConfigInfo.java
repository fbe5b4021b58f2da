// Stand-in for the vendor framework class com.huawei.android.airsharing.api.ConfigInfo (not available off the phone): a configuration sent to the system's cast service.
package com.huawei.android.airsharing.api;

import android.os.Parcel;

public class ConfigInfo {
    public int type;
    public String key;
    public int mode;
    public String extend;
    public String packageName;

    public ConfigInfo(int type, String key, int mode, String extend, String packageName) {
        this.type = type;
        this.key = key;
        this.mode = mode;
        this.extend = extend;
        this.packageName = packageName;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(key);
        dest.writeInt(mode);
        dest.writeString(extend);
        dest.writeString(packageName);
    }
}
