/*
 * Forwards call-state changes to the VirtualDeviceSwitchManager it holds: onCallStateChanged logs
 * the three values and passes them unchanged to updateCallStatus.
 */
package handoff3;

import app.handoff2.TextHelper;

/**
 * Callback to update call state.
 */
public final class CallStateListenerAdapter implements CallStateManager.CallStateCallback {
    private static final String TAG = "Handoff-VirtualDeviceSwitchManager";

    /**
     * CallStateManager also reads this directly to send a HandoffCallNotify through its
     * callStateSender.
     */
    public final VirtualDeviceSwitchManager switchManager;

    public CallStateListenerAdapter(VirtualDeviceSwitchManager manager) {
        switchManager = manager;
    }

    public void onCallStateChanged(int callStatus, int callType, int deviceType) {
        TextHelper.logDebugBuilderInt(
                TextHelper.buildFiveParts("onCallStateChanged, callStatus : ", callStatus,
                ", callType : ", callType, " , deviceType : "), deviceType, TAG);
        switchManager.updateCallStatus(callStatus, callType, deviceType);
    }
}
