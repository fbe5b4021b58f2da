/*
 * Keeps one process-wide holder for the platform BLE advertiser and checks whether Bluetooth LE is
 * enabled. getInstance builds the instance lazily, and its constructor fetches the advertiser from
 * the default adapter. On devices without Bluetooth the advertiser field stays null.
 * AdvertisingCallback only logs the outcome of advertising-set start, data-set and stop events.
 */
package handoff10;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.util.Log;

import app.handoff2.TextHelper;
import util.LogUtils;

import java.lang.reflect.InvocationTargetException;

public final class BleAdvertiser {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    public static volatile BleAdvertiser instance;
    public final AdvertisingCallback callback = new AdvertisingCallback();
    public BluetoothLeAdvertiser advertiser;

    public BleAdvertiser() {
        initAdvertiser();
    }

    public static BleAdvertiser getInstance() {
        if (instance == null) {
            synchronized (BleAdvertiser.class) {
                if (instance == null) {
                    instance = new BleAdvertiser();
                }
            }
        }
        return instance;
    }

    /**
     * Calls isLeEnabled by reflection; a missing adapter, a reflection failure or a non-Boolean
     * result each give false.
     */
    public boolean isBleEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean enabled = false;
        if (adapter == null) {
            Log.e("handoff-BleApi", "this device do not support bluetooth");
            return false;
        }

        try {
            Object result = adapter.getClass().getMethod("isLeEnabled")
                    .invoke(adapter);
            if (result instanceof Boolean) {
                enabled = (Boolean) result;
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.e("handoff-BleApi", "this device do not support bluetooth");
        }
        return enabled;
    }

    /**
     * Runs from the constructor and can be called again to refresh the advertiser; the field is
     * left unchanged when there is no adapter.
     */
    public void initAdvertiser() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.e("handoff-BleApi", "bluetoothAdapter is null");
            return;
        }
        synchronized (this) {
            advertiser = adapter.getBluetoothLeAdvertiser();
        }
    }

    public static final class AdvertisingCallback extends AdvertisingSetCallback {
        @Override
        public void onAdvertisingSetStarted(AdvertisingSet advertisingSet, int txPower, int status) {
            // Status 0 is treated as success; any other value is logged as the failure reason.
            if (status == 0) {
                LogUtils.logInfo("handoff-BleApi", "onAdvertisingSetStarted success");
            } else {
                Log.e("handoff-BleApi", TextHelper.concatStringInt("onAdvertisingSetStarted fail, reason is:", status));
            }
        }

        @Override
        public void onAdvertisingDataSet(AdvertisingSet advertisingSet, int status) {
            TextHelper.logDebugStringInt("onAdvertisingDataSet status:", status, "handoff-BleApi");
        }

        @Override
        public void onAdvertisingSetStopped(AdvertisingSet advertisingSet) {
            LogUtils.logInfo("handoff-BleApi", "onAdvertisingSetStopped successfully");
        }
    }
}
