/*
 * Mutable record for one virtual device switch: device type, direction, connect mode, error type,
 * elapsed time and results, plus a trace id.
 */
package model;

import com.huawei.android.app.HiTraceId;

public final class DeviceSwitchEntry {
    public int mConnectMode;
    public int mDeviceType;
    public boolean mIsEnabledInSource;
    public int mSwitchDirection;
    public HiTraceId mTraceId;
    public int mVdsErrorType;
    public int mVirtualDeviceElapsedTime;
    public int mVirtualDeviceSwitchResults;

    @Override
    public final String toString() {
        // The log string covers every field except mTraceId.
        return "DeviceSwitchEntry{mDeviceType=" + this.mDeviceType + ", mIsEnabledInSource=" + this.mIsEnabledInSource + ", mSwitchDirection=" + this.mSwitchDirection + ", mVdsErrorType=" + this.mVdsErrorType + ", mVirtualDeviceElapsedTime=" + this.mVirtualDeviceElapsedTime + ", mVirtualDeviceSwitchResults=" + this.mVirtualDeviceSwitchResults + ", mConnectMode=" + this.mConnectMode + '}';
    }
}
