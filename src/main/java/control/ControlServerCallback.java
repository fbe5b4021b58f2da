package control;

import android.content.Context;
import android.util.Log;

import app.handoff.channel.ModelChannel;
import app.tlv.TlvItem;
import handoff.protocol.DisconnectCommand;
import util.LogUtils;

/**
 * Control-message server of a device adapter's command channel. It receives the control commands
 * that come on the command channel's model channel and hands a peer's disconnect command to its
 * host; the host sends its own commands through modelChannel.
 */
public final class ControlServerCallback implements ModelChannel.Receiver {
    private static final String TAG = "handoff-CtrlServerCb";

    /**
     * The owner of the command channel, told of the commands it must act on.
     */
    public interface ServerHost {
        /**
         * The peer asked to take the command channel down.
         */
        void onDisconnectCommand(DisconnectCommand command);
    }

    public final Context context;
    public ModelChannel modelChannel;
    public final ServerHost host;

    public ControlServerCallback(Context context, ModelChannel modelChannel, ServerHost host) {
        this.context = context;
        this.modelChannel = modelChannel;
        this.host = host;
    }

    /**
     * Starts receiving; without a model channel (command channel not connected) nothing is received.
     */
    public void start() {
        if (modelChannel == null) {
            Log.w(TAG, "start: modelChannel is null");
            return;
        }
        LogUtils.logInfo(TAG, "start " + modelChannel);
        modelChannel.setReceiver(this);
    }

    public void stop() {
        LogUtils.logInfo(TAG, "stop " + modelChannel);
        if (modelChannel != null) {
            modelChannel.setReceiver(null);
        }
    }

    @Override
    public void onDataReceived(TlvItem item) {
        if (item instanceof DisconnectCommand) {
            if (host != null) {
                host.onDisconnectCommand((DisconnectCommand) item);
            }
            return;
        }
        Log.w(TAG, "onDataReceived: unhandled command " + (item == null ? "null" : item.getTag()));
    }
}
