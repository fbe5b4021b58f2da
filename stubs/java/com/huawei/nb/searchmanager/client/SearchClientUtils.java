// Stand-in for the phone's search manager system service (not available off the phone): feature check
package com.huawei.nb.searchmanager.client;

import android.content.Context;

public final class SearchClientUtils {
    private SearchClientUtils() {
    }

    /** No search service on this host. */
    public static boolean isSupportDistributeSearch(Context context) {
        return false;
    }
}
