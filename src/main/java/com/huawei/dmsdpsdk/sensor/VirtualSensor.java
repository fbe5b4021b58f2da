package com.huawei.dmsdpsdk.sensor;

/**
 * 虚拟传感器：远端设备上的一个传感器的句柄、名称和类型
 */
public class VirtualSensor {
    /**
     * handle of the sensor on the remote device
     */
    public int handle;

    /**
     * name of the sensor
     */
    public String name;

    /**
     * sensor type, as in android.hardware.Sensor
     */
    public int type;
}
