/*
 * Runnable that performs one deferred ProjectionManager action on a stored device, chosen by
 * taskType: 0 disconnects via DMSDP, 1 and 2 connect via DMSDP, 3 disconnects via AirSharing, and
 * any other value connects via AirSharing.
 */
package app.handoff9;

import app.projection.device.ProjectionCommonDevice;

public final class DiscoveryTask implements Runnable {

    @Override
    public final void run() {
        switch (taskType) {
            case 0:
                owner.tryDisconnectWithDmsdp(argument);
                return;
            case 1:
                owner.tryConnectWithDmsdp(argument);
                return;
            case 2:
                owner.tryConnectWithDmsdp(argument);
                return;
            case 3:
                owner.tryDisconnectWithAirSharing(argument);
                return;
            default:
                owner.tryConnectWithAirSharing(argument);
                return;
        }
    }
    public final int taskType;
    public final ProjectionManager owner;
    public final ProjectionCommonDevice argument;

    /**
     * n becomes taskType, and values outside 0 to 3 select the AirSharing connect.
     */
    public DiscoveryTask(ProjectionManager projectionManager, ProjectionCommonDevice device, int n) {
        taskType = n;
        owner = projectionManager;
        argument = device;
    }
}
