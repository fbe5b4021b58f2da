/*
 * Keeps one lazily created CastServer through a holder class; stopServer closes whichever channel
 * is stored in mCastChannel and clears it under the class lock, so repeated or concurrent calls
 * close it only once.
 */
package handoff.cast;

import app.animation.BaseKeyframeList;
import util.LogUtils;

/**
 * The type Cast server. Singleton pattern.
 *
 */
public final class CastServer {
    private static final String TAG = "Handoff-CastServer";

    public static final class CastServerHolder {
        public static final CastServer INSTANCE = new CastServer();
    }

    public BaseKeyframeList mCastChannel;

    public static synchronized void stopServer() {
        CastServer instance = CastServerHolder.INSTANCE;
        if (instance.mCastChannel != null) {
            LogUtils.logInfo(TAG, "stopServer: close current cast channel.");
            instance.mCastChannel.close();
            instance.mCastChannel = null;
        }
    }
}
