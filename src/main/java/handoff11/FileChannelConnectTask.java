/*
 * Runnable that asks hicomConnectDevice to connect its adapter's file channel (type 2) and
 * discards the result.
 */
package handoff11;

public final class FileChannelConnectTask implements Runnable {
    public final DeviceModuleAdapter adapter;

    public FileChannelConnectTask(DeviceModuleAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        DeviceModuleAdapter.hicomConnectDevice(this.adapter, 2);
    }
}
