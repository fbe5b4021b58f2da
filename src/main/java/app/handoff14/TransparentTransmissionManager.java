/*
 * Holds the transparent-transmission HandoffChannel in a static field, a shared log tag and the
 * listener that rebuilds that channel; the holder class creates the instance lazily.
 */
package app.handoff14;

import app.handoff2.TextHelper;

public final class TransparentTransmissionManager {

    public static HandoffChannel server;

    public static final String TAG = TextHelper.appendSimpleName(TransparentTransmissionManager.class, TextHelper.startBuilder("HANDoff-"));

    public final TransmissionConnectionListener connectionListener = new TransmissionConnectionListener();

    public static final class SingletonHolder {
        public static final TransparentTransmissionManager INSTANCE = new TransparentTransmissionManager();
    }
}
