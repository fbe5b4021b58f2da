/*
 * Final subclass whose constructor passes its context, pair info and string straight to OneHopUtil
 * and adds no behaviour.
 */
package handoff.connect;

import android.content.Context;

import handoff5.FenneTraPairInfo;

public final class ChannelSession extends OneHopUtil {

    public ChannelSession(Context context1, FenneTraPairInfo pairInfo, String s) {
        super(context1, pairInfo, s);
    }

}
