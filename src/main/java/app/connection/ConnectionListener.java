package app.connection;

/**
 * Callbacks invoked when a connection is established or lost.
 */
public interface ConnectionListener {

    /**
     * On connect.
     */
    void onConnect();

    /**
     * On disconnect.
     */
    void onDisconnect();

}
