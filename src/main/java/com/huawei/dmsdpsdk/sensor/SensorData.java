/*
 * Carries one converted sensor reading across a Parcel: its values, type and timestamp, plus the
 * virtual sensor's handle, name and type. The Parcel constructor and writeToParcel must keep the
 * same field order.
 */
package com.huawei.dmsdpsdk.sensor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 虚拟传感器值
 */

public class SensorData implements Parcelable {
    // 虚拟传感器
    public VirtualSensor sensor = new VirtualSensor();

    /**
     * values for convert virtual sensor data
     */
    public final float[] values;

    /**
     * type for convert virtual sensor data
     */
    public int type;

    /**
     * timestamp for convert virtual sensor data
     */
    public long timestamp;

    /**
     * Reads in exactly the order writeToParcel writes: the float array, type and timestamp, then
     * the sensor's handle, name and type. Reordering either side misreads every later field.
     */
    public SensorData(Parcel in) {
        this.values = in.createFloatArray();
        this.type = in.readInt();
        this.timestamp = in.readLong();
        this.sensor.handle = in.readInt();
        this.sensor.name = in.readString();
        this.sensor.type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(values);
        dest.writeInt(type);
        dest.writeLong(timestamp);
        dest.writeInt(sensor.handle);
        dest.writeString(sensor.name);
        dest.writeInt(sensor.type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SensorData> CREATOR = new Creator<SensorData>() {
        @Override
        public SensorData createFromParcel(Parcel in) {
            return new SensorData(in);
        }

        @Override
        public SensorData[] newArray(int size) {
            return new SensorData[size];
        }
    };
}
