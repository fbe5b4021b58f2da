package app.onehop.handoff;

import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopChannelType;

import stream.ControlChannel;

/**
 * Told by the Bluetooth, USB and soft-bus channel sources when a peer's command channel comes up.
 * Returns 0 when the channel was taken, a negative error code otherwise.
 */
public interface ChannelManagerCallback {
    int onNewDeviceConnected(OnehopChannelType chType, String remoteDevId, ControlChannel dataChannel);
}
