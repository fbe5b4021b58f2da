/*
 * Controls the handoff BLE beacon. The start beacon's service data carries model ids, caller key
 * bytes and the Bluetooth address. The stop beacon uses the same layout with the key bytes
 * cleared. init must succeed first: it obtains the BluetoothLeAdvertiser and registers the screen
 * listener that posts events to handler. startAdvertising and continueStartAdvertising send the
 * start beacon under startCallback, stopAdvertising replaces it with a time-limited stop beacon
 * under stopCallback, and bleState records which happened last. Both beacons go through
 * startLegacyAdvertising, which reaches the advertiser's hidden legacy map and methods by
 * reflection and starts an advertising set directly.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import handoff7.ScreenStatusManager;
import util.CommUtils;
import util.HandoffSecurity;
import util.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;

public final class HwIconnectBleAdvertisorControl {
    public static HwIconnectBleAdvertisorControl ins;
    public Context context;
    public Handler handler;
    public StartAdvertiseCallback startCallback = new StartAdvertiseCallback();
    /**
     * Start beacon payload, patched in place on every start: model id at offsets 4–6, sub model id
     * at 8, the six key bytes at 10–15 and the Bluetooth address at 17–22.
     */
    public byte[] startServiceData = {};
    public StopAdvertiseCallback stopCallback = new StopAdvertiseCallback();
    /**
     * Stop beacon payload with the same offsets as startServiceData; setModelIds writes both
     * buffers so the stop beacon names the same model.
     */
    public byte[] stopServiceData = {};
    public BluetoothLeAdvertiser leAdvertiser = null;
    public boolean initialized = false;
    /**
     * STARTING_STATE makes startAdvertising return at once and is the only state in which
     * stopAdvertising sends a stop beacon; NEED_RESTART_STATE is set when stopping because the
     * screen went off.
     */
    public BleState bleState = BleState.STOP_STATE;
    /**
     * Forwards each screen event to handler as a BleScreenEventTask tagged 0 for screen on, 1 for
     * off and 2 for user present; events arriving while handler is null are dropped.
     */
    public final ScreenStatusManager.ScreenStateListener stateListener = new ScreenStatusManager.ScreenStateListener() {

        @Override
        public final void onScreenOn() {
            if (HwIconnectBleAdvertisorControl.this.handler != null) {
                HwIconnectBleAdvertisorControl.this.handler.post(new BleScreenEventTask(HwIconnectBleAdvertisorControl.this, 0));
            }
        }

        @Override
        public final void onScreenOff() {
            if (HwIconnectBleAdvertisorControl.this.handler != null) {
                HwIconnectBleAdvertisorControl.this.handler.post(new BleScreenEventTask(HwIconnectBleAdvertisorControl.this, 1));
            }
        }

        @Override
        public final void onUserPresent() {
            if (HwIconnectBleAdvertisorControl.this.handler != null) {
                HwIconnectBleAdvertisorControl.this.handler.post(new BleScreenEventTask(HwIconnectBleAdvertisorControl.this, 2));
            }
        }
    };

    /**
     * Resends the start beacon from startServiceData as it stands, without new key bytes or model
     * ids, so it relies on an earlier startAdvertising having filled the buffer. Unlike
     * startAdvertising it does not check bleState first, and true means the advertising set was
     * requested, not that it has started.
     */
    public final boolean continueStartAdvertising() {
        if (this.leAdvertiser == null) {
            Log.e("handoff MSG", "start mBluetoothLeAdvertiser null");
            return false;
        }
        // Any stop beacon still running under stopCallback is stopped before the start beacon goes
        // out, so the two do not advertise together.
        this.leAdvertiser.stopAdvertising(this.stopCallback);
        // Timeout 0 gives a start beacon that is not time-limited.
        AdvertiseSettings advSettings = createAdvertiseSettings(0);
        if (advSettings == null) {
            Log.e("handoff MSG", "create AdvSettings fail!");
            return false;
        }
        try {
            AdvertiseData serviceDataIn = new AdvertiseData.Builder().addServiceData(ParcelUuid.fromString(""), this.startServiceData).build();
            if (serviceDataIn == null) {
                Log.e("handoff MSG", "mAdvertiseSettings is null");
                return false;
            }
            LogUtils.logInfo("handoff MSG", "create advertiseData success.");
            Optional<AdvertiseData> serviceData = Optional.ofNullable(serviceDataIn);
            if (!serviceData.isPresent()) {
                Log.e("handoff MSG", "createAdvertiseData error.");
                return false;
            }
            // The scan response is an empty AdvertiseData.
            Optional<AdvertiseData> respnseData = Optional.ofNullable(new AdvertiseData.Builder().build());
            LogUtils.logInfo("handoff MSG", "continue start BLE...");
            startLegacyAdvertising(serviceData, respnseData, advSettings, this.startCallback);
            this.bleState = BleState.STARTING_STATE;
            return true;
        } catch (IllegalStateException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.e("handoff MSG", "continue startBleAdvertising fail!");
            removeLegacyAdvertiser(this.startCallback);
            return false;
        }
    }

    /**
     * Static entry point taking fresh key bytes and model ids. It returns at once while bleState
     * is STARTING_STATE. Otherwise it stops the stop beacon, patches both payloads, starts the
     * start beacon and then sends message 30 carrying data to handler. data must hold exactly 8
     * bytes, or nothing is started and bleState is unchanged.
     */
    public static void startAdvertising(HwIconnectBleAdvertisorControl control, byte[] data, String modeId, String subModeId) {
        LogUtils.logInfo("handoff MSG", "startAdvertising...");
        BleState currentState = control.bleState;
        if (currentState == BleState.STARTING_STATE) {
            Log.w("handoff MSG", "already start ble advertising");
            return;
        }
        control.leAdvertiser.stopAdvertising(control.stopCallback);
        AdvertiseSettings advSettings = control.createAdvertiseSettings(0);
        if (advSettings == null) {
            Log.e("handoff MSG", "create AdvSettings fail!");
            return;
        }
        try {
            AdvertiseData serviceDataIn = new AdvertiseData.Builder().build();
            // Model ids are written before createAdvertiseData wraps startServiceData, so they are
            // part of this start.
            control.setModelIds(modeId, subModeId);
            Optional<AdvertiseData> serviceData = control.createAdvertiseData(data);
            if (!serviceData.isPresent()) {
                Log.e("handoff MSG", "createAdvertiseData error.");
                return;
            }
            LogUtils.logInfo("handoff MSG", "start BLE...");
            control.startLegacyAdvertising(serviceData, Optional.ofNullable(serviceDataIn), advSettings, control.startCallback);
            // The state is set and message 30 sent whenever startLegacyAdvertising returns without
            // throwing, including its paths that only log.
            control.bleState = BleState.STARTING_STATE;
            control.handler.obtainMessage(30, data).sendToTarget();
        } catch (IllegalStateException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.e("handoff MSG", "startBleAdvertising fail!");
            control.removeLegacyAdvertiser(control.startCallback);
        }
    }

    /**
     * Writes the model id bytes into both payload buffers at offsets 4–6 and 8, but only when
     * HandoffSecurity.hexToBytes yields exactly 3 and 1 bytes. With a null id or any other length
     * both buffers keep their previous bytes and only a log line results.
     */
    public final void setModelIds(String modeId, String subModeId) {
        if (modeId == null || subModeId == null) {
            Log.e("handoff MSG", "model id or sub model id is null.");
            return;
        }
        byte[] modeIds = HandoffSecurity.hexToBytes(modeId, modeId.length());
        byte[] subModeIds = HandoffSecurity.hexToBytes(subModeId, subModeId.length());
        if (modeIds.length == 3 && subModeIds.length == 1) {
            System.arraycopy(modeIds, 0, this.startServiceData, 4, 3);
            System.arraycopy(subModeIds, 0, this.startServiceData, 8, 1);
            System.arraycopy(modeIds, 0, this.stopServiceData, 4, 3);
            System.arraycopy(subModeIds, 0, this.stopServiceData, 8, 1);
            return;
        }
        Log.e("handoff MSG", "len error. model id: " + modeIds.length + " sub model id: " + subModeIds.length);
    }

    /**
     * When an advertiser exists and a start beacon is running, stops that beacon and sends the
     * stop beacon under stopCallback with a 2000 ms timeout, so it ends by itself. In every case
     * bleState afterwards is NEED_RESTART_STATE for a screen-off stop and STOP_STATE otherwise.
     */
    public final void stopAdvertising(boolean isScreenOff) {
        if (!(this.leAdvertiser == null || this.bleState != BleState.STARTING_STATE)) {
            this.leAdvertiser.stopAdvertising(this.startCallback);
            LogUtils.logInfo("handoff MSG", "startStopBleAdvertising ");
            // 2000 ms becomes an advertising-set duration of 200 in startLegacyAdvertising.
            AdvertiseSettings advSettings = createAdvertiseSettings(2000);
            if (advSettings == null) {
                Log.e("handoff MSG", "create Stop AdvSettings fail!");
            } else if (this.leAdvertiser == null) {
                Log.e("handoff MSG", "stop mBluetoothLeAdvertiser null");
            } else {
                try {
                    AdvertiseData serviceDataIn = new AdvertiseData.Builder().build();
                    Optional<AdvertiseData> serviceData = createStopAdvertiseData();
                    if (!serviceData.isPresent()) {
                        Log.e("handoff MSG", "createStopAdvertiseData error.");
                    } else {
                        LogUtils.logInfo("handoff MSG", "start Stop BLE...");
                        startLegacyAdvertising(serviceData, Optional.ofNullable(serviceDataIn), advSettings, this.stopCallback);
                    }
                } catch (IllegalStateException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    Log.e("handoff MSG", "startStopBleAdvertising fail!");
                    // Drops the stopCallback entry so the next stop beacon is not refused as a
                    // duplicate.
                    removeLegacyAdvertiser(this.stopCallback);
                }
            }
        }
        this.bleState = isScreenOff ? BleState.NEED_RESTART_STATE : BleState.STOP_STATE;
    }

    /**
     * Stores the context, checks the BLE feature and fetches the LE advertiser. It returns false,
     * without registering the listener, on a null context, a device without BLE, a missing adapter
     * or a missing advertiser.
     */
    public final boolean init(Context appContext) {
        boolean result = false;
        this.context = appContext;
        if (appContext == null) {
            Log.e("handoff MSG", "context null, init fail.");
            return false;
        } else if (!appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            Log.e("handoff MSG", "device not support BLE!!!");
            return false;
        } else {
            Object obj = this.context.getSystemService("bluetooth");
            if (!(obj instanceof BluetoothManager)) {
                result = true;
            } else {
                BluetoothAdapter bluetoothAdapter = ((BluetoothManager) obj).getAdapter();
                if (bluetoothAdapter == null) {
                    Log.e("handoff MSG", "device not support BT!!!");
                } else {
                    this.leAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
                    if (this.leAdvertiser == null) {
                        Log.e("handoff MSG", "device not support peripheral!!!");
                    } else {
                        result = true;
                    }
                }
            }
            if (!result) {
                return false;
            }
            // Screen events start reaching handler only after this registration succeeds.
            ScreenStatusManager.getInstance().addListener(this.stateListener);
            this.initialized = true;
            return true;
        }
    }

    /**
     * Requires 8 bytes and copies data[2..7] into startServiceData[10..15], then adds the
     * Bluetooth address and wraps the whole buffer as service data. For an array d0…d7, d0 and d1
     * are not used. Any other length returns empty and leaves the buffer unchanged.
     */
    public final Optional<AdvertiseData> createAdvertiseData(byte[] data) {
        AdvertiseData serviceDataIn;
        if (data.length == 8) {
            System.arraycopy(data, 2, this.startServiceData, 10, 6);
            fillPublicMac(this.startServiceData);
            serviceDataIn = new AdvertiseData.Builder().addServiceData(ParcelUuid.fromString(""), this.startServiceData).build();
            if (serviceDataIn == null) {
                Log.e("handoff MSG", "mAdvertiseSettings is null");
            } else {
                LogUtils.logInfo("handoff MSG", "create advertiseData success. ");
            }
        } else {
            Log.e("handoff MSG", "random key length error. length: " + data.length);
            return Optional.empty();
        }
        return Optional.ofNullable(serviceDataIn);
    }

    /**
     * Builds the stop beacon the same way createAdvertiseData builds the start one. It clears
     * offsets 10–15 from a local array instead of copying caller bytes, then adds the Bluetooth
     * address.
     */
    public final Optional<AdvertiseData> createStopAdvertiseData() {
        byte[] data = {0, 0, 0, 0, 0, 0, 0, 0};
        System.arraycopy(data, 2, this.stopServiceData, 10, 6);
        fillPublicMac(this.stopServiceData);
        AdvertiseData serviceDataIn = new AdvertiseData.Builder().addServiceData(ParcelUuid.fromString(""), this.stopServiceData).build();
        if (serviceDataIn == null) {
            Log.e("handoff MSG", "mAdvertiseSettings is null");
        } else {
            LogUtils.logInfo("handoff MSG", "create stop advertiseData success. ");
        }
        return Optional.ofNullable(serviceDataIn);
    }

    // Starts legacy advertising as an advertising set, registering the wrapped callback in the
    // advertiser's legacy map and setting the advertising interval through reflection.
    public final void startLegacyAdvertising(Optional<AdvertiseData> serviceDataIn, Optional<AdvertiseData> respnseData, AdvertiseSettings settings, AdvertiseCallback advertiseCallback) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Without the hidden map nothing is started and no exception is thrown, so callers still
        // treat the start as requested.
        Optional<Map<AdvertiseCallback, AdvertisingSetCallback>> legacyAdvertisers = getLegacyAdvertisers();
        if (!legacyAdvertisers.isPresent()) {
            Log.e("handoff MSG", "getLegacyAdvertisers failed ");
        } else if (legacyAdvertisers.get().containsKey(advertiseCallback)) {
            Method method = BluetoothLeAdvertiser.class.getDeclaredMethod("postStartFailure", AdvertiseCallback.class, int.class);
            method.setAccessible(true);
            method.invoke(this.leAdvertiser, advertiseCallback, 3);
        } else {
            AdvertisingSetParameters.Builder parameters = new AdvertisingSetParameters.Builder();
            boolean connectable = settings.isConnectable();
            // Legacy, scannable mode is fixed here; connectable follows the settings, which
            // createAdvertiseSettings always makes true.
            parameters.setLegacyMode(true);
            parameters.setConnectable(connectable);
            parameters.setScannable(true);
            LogUtils.logInfo("handoff MSG", "tx power:1");
            parameters.setTxPowerLevel(1);
            try {
                // The private mInterval field is written directly; if this fails only a log line
                // results and the builder keeps its own interval.
                Field field = AdvertisingSetParameters.Builder.class.getDeclaredField("mInterval");
                field.setAccessible(true);
                field.set(parameters, 32);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                Log.e("handoff MSG", "setAdvIntervalWithReflect error");
            }
            // wrapOldCallback adapts the AdvertiseCallback to the AdvertisingSetCallback that
            // startAdvertisingSet needs; a null or other result stops here without touching the
            // map.
            Method wrapMethod = BluetoothLeAdvertiser.class.getDeclaredMethod("wrapOldCallback", AdvertiseCallback.class, AdvertiseSettings.class);
            wrapMethod.setAccessible(true);
            Object invoke = wrapMethod.invoke(this.leAdvertiser, advertiseCallback, settings);
            Optional<AdvertisingSetCallback> callback = Optional.empty();
            if (invoke instanceof AdvertisingSetCallback) {
                callback = Optional.ofNullable((AdvertisingSetCallback) invoke);
            }
            if (!callback.isPresent()) {
                Log.e("handoff MSG", "getAdvertisingSetCallback failed ");
                return;
            }
            // The wrapper is stored under the original callback before the set starts; this is the
            // entry that the duplicate check above and removeLegacyAdvertiser look up.
            legacyAdvertisers.get().put(advertiseCallback, callback.get());
            // AdvertiseSettings timeout is in milliseconds and the advertising-set duration in 10
            // ms units: 2000 gives 200, 5 gives the minimum 1, and 0 stays 0, so the set runs
            // until stopped.
            int duration = 0;
            int timeout = settings.getTimeout();
            if (timeout > 0) {
                duration = timeout < 10 ? 1 : timeout / 10;
            }
            // Both Optionals must be present here, as get() on an empty one throws.
            this.leAdvertiser.startAdvertisingSet(parameters.build(), serviceDataIn.get(), respnseData.get(), null, null, duration, 0, callback.get());
        }
    }

    /**
     * Used after a failed start to take the callback's entry out of the advertiser's hidden map; a
     * missing map only logs.
     */
    public final void removeLegacyAdvertiser(AdvertiseCallback advCallback) {
        Optional<Map<AdvertiseCallback, AdvertisingSetCallback>> legacyAdvertisers = getLegacyAdvertisers();
        if (!legacyAdvertisers.isPresent()) {
            Log.e("handoff MSG", "getLegacyAdvertisers failed ");
        } else {
            legacyAdvertisers.get().remove(advCallback);
        }
    }

    /**
     * Reads the advertiser's private mLegacyAdvertisers field by reflection and returns that map
     * object itself, so put and remove through it change the advertiser's own bookkeeping. A
     * reflection failure or a non-Map value yields empty.
     */
    public final Optional<Map<AdvertiseCallback, AdvertisingSetCallback>> getLegacyAdvertisers() {
        try {
            Field field = BluetoothLeAdvertiser.class.getDeclaredField("mLegacyAdvertisers");
            field.setAccessible(true);
            Object object = field.get(this.leAdvertiser);
            if (!(object instanceof Map)) {
                Log.e("handoff MSG", "getLegacyAdvertisers failed");
                return Optional.empty();
            }
            Log.e("handoff MSG", "getLegacyAdvertisers success");
            return Optional.ofNullable((Map) object);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e("handoff MSG", "getLegacyAdvertisers failed ");
            return Optional.empty();
        }
    }

    /**
     * Connectable settings with high transmit power (level 3) and the given timeout in
     * milliseconds; callers pass 0 for an open-ended start beacon and 2000 for the stop beacon.
     */
    public final AdvertiseSettings createAdvertiseSettings(int timeout) {
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        settingsBuilder.setConnectable(true);
        settingsBuilder.setTimeout(timeout);
        settingsBuilder.setTxPowerLevel(3);
        return settingsBuilder.build();
    }

    /**
     * Copies the six bytes converted from the adapter's Bluetooth address, colons removed, into
     * offsets 17–22 of the given buffer. If the address is missing or invalid, the buffer keeps
     * whatever bytes it held before.
     */
    public final void fillPublicMac(byte[] manufacturerData) {
        String address = CommUtils.getBluetoothAddress().orElse("");
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            LogUtils.logInfo("handoff MSG", "generatePublicMac invalid bt mac address");
            return;
        }
        String hexAddress = address.replace(":", "");
        System.arraycopy(HandoffSecurity.hexToBytes(hexAddress, hexAddress.length()), 0, manufacturerData, 17, 6);
    }

    /**
     * Numeric codes 0–2 for the advertising states, exposed through getValue.
     */
    public enum BleState {
        STOP_STATE(0),
        STARTING_STATE(1),
        NEED_RESTART_STATE(2);
        
        private int value;

        private BleState(int newValue) {
            this.value = newValue;
        }

        public int getValue() {
            return this.value;
        }
    }
}
