/*
 * Holds a context and listener for group work; local id, peer id and challenge start null and are
 * left for later assignment.
 */
package handoff.security;

import android.content.Context;

public final class GroupParams {
    public Context context;
    public GroupListener listener;
    public String localId = null;
    public String peerId = null;
    public byte[] challenge = null;

    public GroupParams(Context context, GroupListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public interface GroupListener {
    }
}
