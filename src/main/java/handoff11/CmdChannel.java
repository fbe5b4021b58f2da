/*
 * Checks whether a command payload begins with the given service id bytes, and when it does not,
 * logs both arrays as hex in a warning.
 */
package handoff11;

import android.util.Log;

import util.HexUtils;

public final class CmdChannel {
    private static final String TAG = "handoff-OnehopCmdChannel";

    public final void handleCmdData(byte[] serviceId,
                                    byte[] data) {
        // the data must start with the whole service id
        boolean serviceIdChk = data.length >= serviceId.length;
        // The loop stops at the first mismatch. For example, serviceId {1,2} and data {1,3,5} fail
        // at index 1. An empty serviceId matches any data.
        for (int i = 0; serviceIdChk && i < serviceId.length; i++) {
            serviceIdChk = data[i] == serviceId[i];
        }
        if (serviceIdChk) {
            // a matching command has no handler
            throw new NullPointerException();
        }
        Log.w(TAG, "onCmdDataReceived: unexpcted serviceId "
                + HexUtils.bytesToHex(serviceId, serviceId.length)
                + " data: " + HexUtils.bytesToHex(data, data.length));
    }
}
