// Stand-in for the phone's hidden framework class android.trustcircle.TrustCircleManager (not available off the phone): the signed-in account's trust circle, answering as a phone signed in to one plain placeholder account.
package android.trustcircle;

import android.os.Bundle;

public class TrustCircleManager {
    private static final TrustCircleManager INSTANCE = new TrustCircleManager();

    /** The placeholder account this phone is signed in to. */
    private static final String PLACEHOLDER_USER_ID = "placeholder-account";

    public static TrustCircleManager getInstance() {
        return INSTANCE;
    }

    /** Trust circle info of the signed-in account: its "hwUserId". */
    public Bundle getTcisInfo() {
        Bundle tcisInfo = new Bundle();
        tcisInfo.putString("hwUserId", PLACEHOLDER_USER_ID);
        return tcisInfo;
    }
}
