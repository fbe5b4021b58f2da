/*
 * Holds the device type and device name that the Bluetooth and Wi-Fi announcement records share;
 * subclasses set both through this constructor, and the fields have no setters.
 */
package app.selrario.data;

import java.io.Serializable;

/**
 * 语音播报数据
 */
public abstract class BaseSelraRioData implements Serializable {
    private static final long serialVersionUID = -4156878958521233865L;

    private String mDeviceType;

    private String mDeviceName;

    public BaseSelraRioData(String deviceType, String deviceName) {
        mDeviceType = deviceType;
        mDeviceName = deviceName;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getDeviceType() {
        return mDeviceType;
    }
}
