// Stand-in for the phone's distributed session SDK (hwddmp servicebus, not available off the phone): attributes of a session to open
package com.huawei.hwddmp.servicebus;

import android.util.SparseArray;

public class SessionAttribute {
    public final int dataType;
    public final SparseArray<int[]> attributes = new SparseArray<>();

    public SessionAttribute(int dataType) {
        this.dataType = dataType;
    }

    public void setAttribute(int key, int[] values) {
        attributes.put(key, values);
    }
}
