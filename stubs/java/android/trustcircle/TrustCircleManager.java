// Stand-in for the phone's hidden framework class android.trustcircle.TrustCircleManager (not available off the phone): the signed-in account's trust circle.
package android.trustcircle;

import android.os.Bundle;

public class TrustCircleManager {
    private static final TrustCircleManager INSTANCE = new TrustCircleManager();

    public static TrustCircleManager getInstance() {
        return INSTANCE;
    }

    /** Trust circle info of the signed-in account ("hwUserId", ...); null when no account is signed in. */
    public Bundle getTcisInfo() {
        return null;
    }
}
