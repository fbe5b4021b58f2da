package handoff3;

/**
 * Switch callback bound to the virtual device switch manager.
 */
public final class GestureListenerAdapter implements WiredDeviceCallback.SwitchCallback {
    public final VirtualDeviceSwitchManager switchManager;

    /**
     * Only stores the manager and adds no switch behavior of its own.
     */
    public GestureListenerAdapter(VirtualDeviceSwitchManager manager) {
        switchManager = manager;
    }
}
