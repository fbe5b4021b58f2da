/*
 * Receives found and lost devices, connection status strings, and audio or camera switch results
 * from CollaborationManager.
 */
package app.handoff9;

import com.huawei.dmsdpsdk.DMSDPDevice;

public interface DeviceListener {
    void onDeviceRemoved(DMSDPDevice device);

    void onDeviceAdded(DMSDPDevice device);

    void onConnectStatusChanged(String status, DMSDPDevice device);

    void onAudioSwitched(String status);

    void onCameraSwitched(String status);
}
