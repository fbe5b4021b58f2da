// Stand-in for the vendor framework type com.huawei.android.airsharing.api.EProjectionMode (not available off the phone): how a cast projects.
package com.huawei.android.airsharing.api;

import android.os.Parcel;

public enum EProjectionMode {
    MIRROR,
    MEDIA_RESOURCE;

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }
}
