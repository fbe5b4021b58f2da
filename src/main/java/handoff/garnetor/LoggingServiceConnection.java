/*
 * Logs when the listener service binds and unbinds, and does nothing else.
 */
package handoff.garnetor;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import util.LogUtils;

/**
 * 进程间绑定
 *
 */
public final class LoggingServiceConnection implements ServiceConnection {
    private static final String TAG = "handoff-SinkGarnetorDeviceStateManager";

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        LogUtils.logInfo(TAG, "service connected");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        LogUtils.logInfo(TAG, "service disconnected");
    }
}
