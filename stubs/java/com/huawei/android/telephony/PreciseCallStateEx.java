// Stand-in for the vendor framework class com.huawei.android.telephony.PreciseCallStateEx (not available off the phone): wraps the platform's PreciseCallState.
package com.huawei.android.telephony;

import android.telephony.PreciseCallState;

public class PreciseCallStateEx {
    private final PreciseCallState state;

    public PreciseCallStateEx(PreciseCallState state) {
        this.state = state;
    }

    public static int getBackgroundCallState(PreciseCallStateEx callState) {
        return callState == null || callState.state == null ? -1 : callState.state.getBackgroundCallState();
    }

    public static int getForegroundCallState(PreciseCallStateEx callState) {
        return callState == null || callState.state == null ? -1 : callState.state.getForegroundCallState();
    }

    public static int getRingingCallState(PreciseCallStateEx callState) {
        return callState == null || callState.state == null ? -1 : callState.state.getRingingCallState();
    }
}
