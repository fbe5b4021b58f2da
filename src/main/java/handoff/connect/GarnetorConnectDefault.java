package handoff.connect;

import android.content.Context;

import handoff5.FenneTraPairInfo;

/**
 * Adds nothing to GarnetorConnect and runs the same success-only flow.
 */
public final class GarnetorConnectDefault extends GarnetorConnect {
    public GarnetorConnectDefault(Context context, FenneTraPairInfo pairInfo, String address) {
        super(context, pairInfo, address);
    }
}
