// Stand-in for the vendor framework class com.huawei.android.allconnect.AllConnectManagerEx (not available off the phone): the system's list of distributed tasks; none run here.
package com.huawei.android.allconnect;

import android.allconnect.DistributedTaskInfo;

import java.util.ArrayList;
import java.util.List;

public class AllConnectManagerEx {
    private static final AllConnectManagerEx INSTANCE = new AllConnectManagerEx();

    public static AllConnectManagerEx getInstance() {
        return INSTANCE;
    }

    public List<DistributedTaskInfo> getDistributedTaskInfos() {
        return new ArrayList<>();
    }
}
