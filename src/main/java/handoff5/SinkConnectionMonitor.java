package handoff5;

/**
 * What PcLogic reports to the device manager that owns it: channel arrival and loss, business
 * start and end, and the outcome of the security stages. Channel ids are PcLogic's.
 */
public interface SinkConnectionMonitor {
    void onAvailableConnectionArrival(String deviceId, int channelType);

    void onBtChannelDisconnection(int channelId, String physicalAddress, int reason);

    void onBusinessComplete(int channelId, int business);

    void onBusinessRun(int channelId, int business);

    void onDmAuthFailure(int channelId, int reason);

    void onPakeSuccess(int channelId);

    void onRemoteDeviceConditionFailure(int channelId);

    void onVersionInteractionFailure(int channelId);
}
