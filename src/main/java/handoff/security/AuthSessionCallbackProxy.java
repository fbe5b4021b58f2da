/*
 * Binds a receiver to a ModelChannel: start registers this object as the channel's receiver and
 * sendMessage forwards items to the channel. Both share this object's lock and do nothing while
 * session is null.
 */
package handoff.security;

import app.handoff.channel.ModelChannel;
import app.tlv.TlvItem;

public abstract class AuthSessionCallbackProxy implements ModelChannel.Receiver {
    public ModelChannel session;

    public AuthSessionCallbackProxy(ModelChannel session) {
        this.session = session;
    }

    public final synchronized void start() {
        ModelChannel session = this.session;

        if (session != null) {
            session.setReceiver(this);
        }
    }

    public final synchronized void sendMessage(TlvItem item) {
        ModelChannel session = this.session;

        if (session != null) {
            session.send(item);
        }
    }
}
