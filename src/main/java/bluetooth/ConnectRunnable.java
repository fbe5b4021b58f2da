/*
 * Carries deferred work for a BluetoothChannel onto its Handler: mode 0 re-reports the connected
 * state with the stored argument as the result and the current data channel, and any other mode
 * closes the channel with the argument as the reason.
 */
package bluetooth;

import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants;

/**
 * 在Handler上执行已连接结果通知（mode为0）或关闭通道
 */
public final class ConnectRunnable implements Runnable {
    public final int mode;
    public final int argument;
    public final BluetoothChannel owner;

    public ConnectRunnable(BluetoothChannel owner, int argument, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                owner.notifyConnectResult(OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_CONNECTED, argument, owner.dataChannel);
                break;

            default:
                owner.doClose(argument);
        }
    }
}
