/*
 * Holds the single active basic-mode drag-drop server and swaps it whenever a business channel
 * callback arrives. The callback first tears down any existing server by detaching its channel and
 * uninitializing basic mode in DragDropService. It then builds a ModelChannel over the incoming
 * transport, stores a new BasicModeDragDropServer in the static field, and registers that server
 * as the channel's receiver. sendParcelableModel writes through whichever server is current,
 * locking on the same server object the callback locks on.
 */
package handoff.dragdrop;

import android.content.Context;
import android.util.Log;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff.message.MessageRegistry;
import app.handoff12.HandoffConnMgr;
import app.tlv.TlvItem;
import com.huawei.pcassistant.adapter.sinkadapter.connection.ChannelDataListener;
import handoff11.HicomApi;
import util.LogUtils;

/**
 * 基础模式拖拽管理
 */
public final class BasicModeDragDropMgr {

    /**
     * Replaced by each channel callback; the callback and sendParcelableModel both synchronize on
     * the object it refers to, not on the manager.
     */
    public static BasicModeDragDropServer instance;

    public Context context;

    /**
     * Returns the holder's instance, which the JVM creates on the first access to InstanceHolder.
     */
    public static synchronized BasicModeDragDropMgr getInstance() {
        return BasicModeDragDropMgr.InstanceHolder.INSTANCE;
    }

    /**
     * If the current server's channel was cleared by a teardown, the model is dropped without any
     * log of the loss.
     */
    public final void sendParcelableModel(final TlvItem model) {
        BasicModeDragDropServer server = instance;
        synchronized (server) {
            LogUtils.logInfo("handoff-BasicModeDragDropServer", "sendParcelableModel");

            if (server.channel != null) {
                server.channel.send(model);
            }
        }
    }

    /**
     * 业务通道建立回调
     */
    public final ChannelDataListener callback = new ChannelDataListener() {
        @Override
        public final void onChannelData(final HandoffChannel transport) {
            // The previous server is read once and torn down fully before the new channel is
            // built, so two servers never receive at once through this callback.
            BasicModeDragDropServer oldServer = instance;
            if (oldServer != null) {
                synchronized (oldServer) {
                    LogUtils.logInfo("handoff-BasicModeDragDropServer", "stop...");
                    ModelChannel oldChannel = oldServer.channel;
                    if (oldChannel != null) {
                        oldChannel.detach();
                        // Clearing the channel under the lock makes a concurrent
                        // sendParcelableModel on the old server skip the send.
                        oldServer.channel = null;
                    }
                    DragDropService.Holder.instance.uninitBasicMode();
                }
                Log.w("handoff-BasicModeDragDropMgr"
                        , "onBuildBusinessChannel sBasicModeDragDropServer exists...");

                instance = null;
            }

            LogUtils.logInfo("handoff-BasicModeDragDropMgr"
                    , "to build basic mode drag drop bulk channel.");

            ModelChannel channel = HandoffConnMgr.buildChannelTransport(transport,
                    MessageRegistry.InstanceHolder.INSTANCE, HicomApi.getSessionFrame());
            BasicModeDragDropServer server = new BasicModeDragDropServer(channel);
            instance = server;
            synchronized (server) {
                LogUtils.logInfo("handoff-BasicModeDragDropServer", "start...");
                // Attaching the server as receiver routes incoming items on the new channel to its
                // onDataReceived.
                ModelChannel serverChannel = server.channel;
                if (serverChannel != null) {
                    serverChannel.setReceiver(server);
                }
            }
        }
    };

    /**
     * 单例
     */
    public static final class InstanceHolder {
        public static final BasicModeDragDropMgr INSTANCE = new BasicModeDragDropMgr();
    }
}
