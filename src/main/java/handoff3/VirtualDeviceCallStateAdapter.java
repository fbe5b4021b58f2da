/*
 * Passes VoIP call-state changes to the virtual device switch manager. The same object is the
 * gesture callback, which gives GestureRecognitionManager a way to reach the switch manager.
 */
package handoff3;

import app.handoff2.TextHelper;

/**
 * Callback to update call state.
 */
public final class VirtualDeviceCallStateAdapter implements VoipCallManager.VoipCallback,
        GestureRecognitionManager.GestureCallback {
    private static final String TAG = "Handoff-VirtualDeviceSwitchManager";

    public final VirtualDeviceSwitchManager switchManager;

    public VirtualDeviceCallStateAdapter(VirtualDeviceSwitchManager manager) {
        switchManager = manager;
    }

    /**
     * Logs the three values at debug level and hands them to updateCallStatus unchanged, the same
     * way CallStateListenerAdapter does for phone calls.
     */
    public void onCallStateChanged(int callStatus, int callType, int deviceType) {
        TextHelper.logDebugBuilderInt(new StringBuilder()
                .append("initVoipCallManager onCallStateChanged, callStatus : ").append(callStatus)
                .append(", callType : ").append(callType).append(", deviceType : "), deviceType, TAG);
        switchManager.updateCallStatus(callStatus, callType, deviceType);
    }
}
