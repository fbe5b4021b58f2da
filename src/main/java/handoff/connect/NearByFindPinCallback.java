/*
 * Lets the pin manager reach the NearByFindConnect that started pin entry.
 */
package handoff.connect;

public final class NearByFindPinCallback implements NearByFindPinConnManager.PinCallback {
    public final NearByFindConnect owner;

    public NearByFindPinCallback(NearByFindConnect owner) {
        this.owner = owner;
    }
}
