/*
 * Keeps one bootstrap channel server for the sink side and feeds it channels from two listeners.
 * The command listener and the bulk listener both call buildBootstrapChannel, which stops any
 * previous server before wrapping the new channel. A command-channel disconnect clears the server
 * only if the server's model channel carries the disconnected byte channel. sendParcelable
 * forwards TLV items through whichever server is current and locks on that server, as channel
 * setup does.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.util.Log;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff12.HandoffConnMgr;
import handoff11.HicomApi;
import app.handoff2.TextHelper;
import app.tlv.TlvItem;

import stream.ByteChannel;

import util.LogUtils;

public final class HandoffBootstrapManager {
    public static final String TAG = TextHelper.appendSimpleName(HandoffBootstrapManager.class,
            TextHelper.startBuilder("HANDoff-"));
    public final CmdChannelReceiver cmdChannelListener = new CmdChannelReceiver() {
        @Override
        public final void onCmdChannelDisconnected(HandoffChannel channel) {
            LogUtils.logInfo(TAG, "onCmdChannelDisconnected ....");
            // Reads the field once so the check, the lock and stop() all act on the same instance
            // even if another thread replaces the field meanwhile.
            BootstrapChannelServer server = bootstrapServer;
            if (server != null && channel != null) {
                ByteChannel byteChannel = channel.channel;
                boolean isBound;
                synchronized (server) {
                    ModelChannel modelChannel = server.channel;
                    // A disconnect of some other channel must not tear down a server that is bound
                    // to a live one.
                    isBound = modelChannel != null && modelChannel.hasChannel(byteChannel);
                }
                // Checks the field again so that a server built after the snapshot is not cleared
                // by mistake.
                if (isBound && bootstrapServer == server) {
                    bootstrapServer = null;
                    server.stop();
                }
            }
            // Runs on every disconnect, even when no server exists or the server was not bound to
            // this channel.
            HandoffSinkP2pConnManager.getInstance().closeBulkCmdChannel();
        }

        @Override
        public final void onCmdChannelStateChanged(HandoffChannel channel, String deviceId) {
            LogUtils.logInfo(TAG, "to build bootstrap channel.");
            buildBootstrapChannel(channel);
        }

        @Override
        public final void onBusinessChannelConnected() {
        }
    };
    public final ChannelDataListener bulkChannelListener = new ChannelDataListener() {
        @Override
        public final void onChannelData(HandoffChannel channel) {
            LogUtils.logInfo(TAG, "to build bootstrap bulk channel.");
            buildBootstrapChannel(channel);
        }
    };
    /**
     * Holds at most one server: buildBootstrapChannel replaces it, and a matching command-channel
     * disconnect sets it to null.
     */
    public BootstrapChannelServer bootstrapServer;
    // The business mode of the PC's last start-business request (0 mirror, 1 extend, 2 share).
    public int communicateType;

    public static synchronized HandoffBootstrapManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Stopping first means that only one server ever receives at a time; the server is registered
     * as receiver under its own lock, the same lock sendParcelable takes.
     */
    public final void buildBootstrapChannel(HandoffChannel channel) {
        BootstrapChannelServer oldServer = bootstrapServer;
        if (oldServer != null) {
            oldServer.stop();
            Log.w(TAG, "onBuildBusinessChannel mBootstrapChannelServer exists...");
            bootstrapServer = null;
        }
        ModelChannel modelChannel = HandoffConnMgr.buildChannelTransport(channel, BootstrapMessageRegistry.INSTANCE,
                HicomApi.resumeFrame.clone());
        BootstrapChannelServer server = new BootstrapChannelServer(modelChannel);
        bootstrapServer = server;
        synchronized (server) {
            LogUtils.logInfo(BootstrapChannelServer.TAG, "start...");
            ModelChannel serverChannel = server.channel;
            if (serverChannel != null) {
                serverChannel.setReceiver(server);
            }
        }
    }

    /**
     * The item is dropped without error when there is no server or the server has no channel.
     */
    public final void sendParcelable(TlvItem data) {
        BootstrapChannelServer server = bootstrapServer;
        if (server != null) {
            synchronized (server) {
                LogUtils.logInfo(BootstrapChannelServer.TAG, "sendParcelableModel");
                ModelChannel serverChannel = server.channel;
                if (serverChannel != null) {
                    serverChannel.send(data);
                }
            }
        }
    }

    public static final class InstanceHolder {
        public static final HandoffBootstrapManager INSTANCE =
                new HandoffBootstrapManager();
    }
}
