/*
 * Source-side handoff connection that only passes context, token and paired device to its parent
 * constructor.
 */
package handoff8;

import android.content.Context;

import app.handoff.model.PairDevice;
import handoff.source.PhonePadSourceHandoffConnect;

public final class SourceConnectionSession extends PhonePadSourceHandoffConnect {

    public SourceConnectionSession(Context context, String token, PairDevice pairDevice) {
        super(context, token, pairDevice);
    }
}
