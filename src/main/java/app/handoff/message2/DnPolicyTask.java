/*
 * Runnable that applies a discovery policy to a NearbyDeviceManager on whichever thread runs it:
 * it passes policy and duration to the manager's DeviceManager, then stores the policy in
 * discoverPolicy, which notifyDiscoverPolicy compares against later.
 */
package app.handoff.message2;

public final class DnPolicyTask implements Runnable {
    public final int type;
    public final Object target;
    public final int policy;
    public final long duration;

    public DnPolicyTask(Object target, int policy, long duration, int type) {
        this.type = type;
        this.target = target;
        this.policy = policy;
        this.duration = duration;
    }

    @Override
    public final void run() {
        // type only picks a branch; 0 and every other value run the same steps, so target must be
        // a NearbyDeviceManager or the cast throws ClassCastException.
        switch (type) {
            case 0:
                NearbyDeviceManager manager = (NearbyDeviceManager) target;
                int policy = this.policy;
                long duration = this.duration;
                manager.deviceManager.setDnPolicy(policy, duration);
                manager.discoverPolicy = policy;
                return;
            default:
                NearbyDeviceManager manager2 = (NearbyDeviceManager) target;
                int policy2 = this.policy;
                long duration2 = this.duration;
                manager2.deviceManager.setDnPolicy(policy2, duration2);
                manager2.discoverPolicy = policy2;
                return;
        }
    }
}
