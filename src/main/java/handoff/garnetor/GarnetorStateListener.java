package handoff.garnetor;

/**
 * Hears how a pulled (garnetor) connection attempt ends when it does not succeed: it timed out or
 * it failed.
 */
public interface GarnetorStateListener {
    void onTimeout();

    void onConnectFailed();
}
