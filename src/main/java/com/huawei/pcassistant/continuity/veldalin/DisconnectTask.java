/*
 * Tears down the current projection connection. It resets the audio projection mode and
 * disconnects the sink. If a device is known, it is disconnected through the collaboration
 * manager. Finally the controller's connected-device reference is cleared.
 */
package com.huawei.pcassistant.continuity.veldalin;

import app.projection.AudioProjectionHelper;

public final class DisconnectTask implements Runnable {

    public final VeldaLinController owner;

    public DisconnectTask(VeldaLinController controller) {
        this.owner = controller;
    }

    @Override
    public final void run() {
        Thread.currentThread().setUncaughtExceptionHandler(new DisconnectExceptionHandler());

        // 重置投屏模式
        AudioProjectionHelper.setProjectionMode(-1);
        owner.sinkManager.disconnectDevice();

        if (owner.connectedDevice != null && owner.connectedDevice.device != null) {
            this.owner.collaborationManager.collaborationManager.disconnectDmsdpDevice(owner.connectedDevice.device);
        }

        // Cleared even when there was no device to disconnect.
        owner.connectedDevice = null;
    }
}
