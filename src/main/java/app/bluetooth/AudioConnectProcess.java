package app.bluetooth;

/**
 * Steps of connecting a Bluetooth audio device, reported by BluetoothAudioConnectManager to the
 * view that shows them. The bond steps have empty defaults for views that show only the connect
 * progress and its result.
 */
public interface AudioConnectProcess {
    default void startBond() {
    }

    default void onPairing() {
    }

    default void onPairFinished() {
    }

    default void onBondNone() {
    }

    void startConnectDevice(int profile);

    void onConnectingDevice(int profile);

    void onConnectResult(int connectResult, int playResult, boolean isPhonePlaying, String errorMsg);
}
