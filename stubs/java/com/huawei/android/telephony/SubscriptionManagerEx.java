// Stand-in for the vendor framework class com.huawei.android.telephony.SubscriptionManagerEx (not available off the phone): SIM subscriptions, read from the platform's telephony.
package com.huawei.android.telephony;

import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

public class SubscriptionManagerEx {
    public static int getSlotIndex(int subId) {
        return SubscriptionManager.getSlotIndex(subId);
    }

    public static int getSimStateForSlotIndex(int slotIndex) {
        return TelephonyManager.getSimStateForSlotIndex(slotIndex);
    }

    public static int[] getSubId(int slotIndex) {
        return SubscriptionManager.getSubId(slotIndex);
    }

    public static boolean isValidSubscriptionId(int subId) {
        return SubscriptionManager.isValidSubscriptionId(subId);
    }
}
