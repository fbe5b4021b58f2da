// Stand-in for the vendor framework class com.huawei.android.airsharing.api.DialogInfo (not available off the phone): the user's answer to a cast dialog (a: dialog kind, b: choice).
package com.huawei.android.airsharing.api;

import android.os.Parcel;

public class DialogInfo {
    public int a;
    public int b;

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(a);
        dest.writeInt(b);
    }
}
