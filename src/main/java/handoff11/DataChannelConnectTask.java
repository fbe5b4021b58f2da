/*
 * Runnable that asks hicomConnectDevice to connect its adapter's data channel (type 1), encrypted
 * or plain per the adapter's flag, and discards the result.
 */
package handoff11;

public final class DataChannelConnectTask implements Runnable {
    public final DeviceModuleAdapter adapter;

    public DataChannelConnectTask(DeviceModuleAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        DeviceModuleAdapter.hicomConnectDevice(this.adapter, 1);
    }
}
