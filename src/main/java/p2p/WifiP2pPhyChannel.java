package p2p;

/**
 * A Wi-Fi P2P physical channel of a device adapter: onStart brings the link up, onDestroy tears it
 * down and frees the channel.
 */
public interface WifiP2pPhyChannel {
    void onStart();

    void onDestroy();
}
