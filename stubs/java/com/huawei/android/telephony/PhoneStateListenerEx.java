// Stand-in for the vendor framework class com.huawei.android.telephony.PhoneStateListenerEx (not available off the phone): a PhoneStateListener that passes precise call states on as PreciseCallStateEx.
package com.huawei.android.telephony;

import android.telephony.PhoneStateListener;
import android.telephony.PreciseCallState;

public class PhoneStateListenerEx extends PhoneStateListener {
    @Override
    public void onPreciseCallStateChanged(PreciseCallState callState) {
        onPreciseCallStateChangedCallBack(new PreciseCallStateEx(callState));
    }

    public void onPreciseCallStateChangedCallBack(PreciseCallStateEx callState) {
    }
}
