// Stand-in for the vendor PowerKit SDK's service connection callback (not available off the phone).
package powerkit;

public interface PowerKitServiceListener {
    void onServiceConnected();

    void onServiceDisconnected();
}
