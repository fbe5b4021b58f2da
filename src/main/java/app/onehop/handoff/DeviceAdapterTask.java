/*
 * Runs one deferred action on a HandoffChannelAdapter, chosen by opcode. The task reads the
 * adapter's pending fields when run is called, not when it is built, so it acts on whatever
 * pendingCmdChType or pendingModelChannelInfo holds at that time.
 */
package app.onehop.handoff;

import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopChannelType;

public final class DeviceAdapterTask implements Runnable {
    // 0: 通知外部命令通道断开；1: 断开BR和USB命令通道；其他: 通知监听者并配置P2P通道
    public final int opcode;
    public final HandoffChannelAdapter adapter;

    @Override
    public final void run() {
        switch (opcode) {
            case 0:
                adapter.notifyExternalCmdChannelDisconnected(adapter.pendingCmdChType, -16);
                break;
            case 1:
                adapter.disconnectCmdChannel(OnehopChannelType.CHANNEL_TYPE_BR, -10);
                adapter.disconnectCmdChannel(OnehopChannelType.CHANNEL_TYPE_USB, -10);
                break;
            default:
                // Holding the list's monitor keeps the size read and the indexed gets consistent;
                // null entries are skipped.
                synchronized (adapter.listeners) {
                    int listeners = adapter.listeners.size();

                    for (int i = 0; i < listeners; ++i) {
                        HandoffChannelAdapter.CmdChannelListener listener =
                                adapter.listeners.get(i);
                        if (listener != null) {
                            listener.onReady();
                        }
                    }
                }

                // The P2P channel is configured only when a model channel config is pending, and
                // only after every listener got onReady.
                WifiP2pRoleConfig modelChannelInfo = adapter.pendingModelChannelInfo;
                if (modelChannelInfo != null) {
                    adapter.configWifiP2pChannel(
                            OnehopChannelType.CHANNEL_TYPE_WIFIP2P_WITH_MODEL_CHANNEL,
                            modelChannelInfo);
                }
                break;
        }
    }

    public DeviceAdapterTask(HandoffChannelAdapter adapter, int opCode) {
        this.opcode = opCode;
        this.adapter = adapter;
    }
}
