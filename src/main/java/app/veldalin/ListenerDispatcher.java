/*
 * Routes VeldaLinManager2 callbacks through one BiConsumer type, choosing behavior by the kind
 * fixed at construction. The four shared constants cover player-start results, service death,
 * release and cleanup. Every branch casts the first argument to VeldaLinManager2, and only the
 * player-start branch reads the second as an Android Message. Player start sets the manager's
 * initialized flag and notifies its service listener only when the payload is the
 * subscribe-success string, while service death clears that flag.
 */
package app.veldalin;

import android.os.Message;
import android.util.Log;

import app.handoff2.TextHelper;
import util.LogUtils;

import java.util.function.BiConsumer;

public final class ListenerDispatcher implements BiConsumer {
    /**
     * Selects the branch in accept; values other than 0, 1 and 2 fall into the default branch.
     */
    public final int kind;

    public static final ListenerDispatcher PLAYER_START = new ListenerDispatcher(0);
    public static final ListenerDispatcher SERVICE_DIED = new ListenerDispatcher(1);
    public static final ListenerDispatcher RELEASE = new ListenerDispatcher(2);
    public static final ListenerDispatcher CLEANUP = new ListenerDispatcher(3);


    public ListenerDispatcher(int kind) {
        this.kind = kind;
    }


    @Override
    public final void accept(Object listener, Object message) {
        switch (kind) {
            case 0 : {
                VeldaLinManager2 manager = (VeldaLinManager2) listener;
                Message castMessage = (Message) message;
                String managerTag = VeldaLinManager2.TAG;
                LogUtils.logInfo(managerTag,
                        TextHelper.startBuilder("Player start result, msg: ").append(castMessage.toString()).toString());
                Object obj = castMessage.obj;
                // A non-String payload, or any other string, is only logged, and initialized stays
                // unchanged.
                if (!(obj instanceof String)) {
                    Log.e(managerTag, "Player start result failed, data is not str.");
                } else if (!"EVENT_TYPE_PLAYER_SUBSCRIBE_SUCCESS".equals(obj)) {
                    Log.e(managerTag, "Player start result failed, data is not : EVENT_TYPE_PLAYER_SUBSCRIBE_SUCCESS");
                } else {
                    ServiceListener serviceListener = manager.serviceListener;
                    if (serviceListener == null) {
                        Log.e(managerTag, "Player start result failed, mServiceListener is null.");
                    } else {
                        // The flag is set before onSubscribed runs, so the listener already sees
                        // the manager as initialized.
                        manager.initialized = true;
                        serviceListener.onSubscribed();
                    }
                }
                return;
            }
            case 1 : {
                VeldaLinManager2 manager = (VeldaLinManager2) listener;
                Log.w(VeldaLinManager2.TAG, "The airsharing service is died, reset init status.");
                // Only the flag is reset; the service listener is not notified.
                manager.initialized = false;
                return;
            }
            case 2 : {
                VeldaLinManager2 manager = (VeldaLinManager2) listener;
                VeldaLinManager2.releasePlayerManager(manager);
                return;
            }
            // CLEANUP and any unlisted kind release the player manager exactly as RELEASE does.
            default: {
                VeldaLinManager2 manager = (VeldaLinManager2) listener;
                VeldaLinManager2.releasePlayerManager(manager);
                return;
            }
        }
    }
}
