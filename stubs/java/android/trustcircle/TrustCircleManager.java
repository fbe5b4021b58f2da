// Stand-in for the phone's hidden framework class android.trustcircle.TrustCircleManager (not available off the phone): the signed-in account's trust circle, answering as a phone signed in to one plain placeholder account.
package android.trustcircle;

import android.os.Bundle;

public class TrustCircleManager {
    private static final TrustCircleManager INSTANCE = new TrustCircleManager();

    /**
     * Trust circle info of the signed-in account: "hwUserId" of the one plain placeholder account;
     * a run playing a phone with no account signed in sets it to null.
     */
    public Bundle tcisInfo = new Bundle();

    private TrustCircleManager() {
        tcisInfo.putString("hwUserId", "placeholder-account");
    }

    public static TrustCircleManager getInstance() {
        return INSTANCE;
    }

    public Bundle getTcisInfo() {
        return tcisInfo;
    }
}
