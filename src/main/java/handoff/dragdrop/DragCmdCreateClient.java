/*
 * Opens a client session to a remote device for drag commands and wraps the opened channel in a
 * DragCmdChannel whose messages go to DragCmdMessageListener. start records the listener and
 * requests the session; once the channel opens, the wrapped channel is passed to that listener
 * through onChannelReady. A status callback, a close callback or stop all run closeChannel, which
 * uninitializes cast mode, calls cancelTransport(7), stops the command channel and drops the
 * listener. stop also removes the session manager for the remote id first.
 */
package handoff.dragdrop;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff12.HandoffConnMgr;
import app.handoff2.HandoffFileTransport;
import app.metrics.DragCmdChannel;
import app.metrics.DragCmdService;
import handoff2.HandoffCreatorRegistry;
import app.session.SessionServerManager;
import channel.Channel;
import channel.ChannelBase;
import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import handoff11.HicomApi;
import handoff4.ChannelConfig;
import handoff4.Ipv4Util;
import util.LogUtils;

/**
 * 拖拽命令通道客户端
 */
public final class DragCmdCreateClient extends DragCmdService {
    /**
     * Cleared by closeChannel, so onChannelReady is skipped if the client was closed before the
     * channel opened.
     */
    public DragCmdCreateClient.ServiceListener callback;
    public DragCmdChannel channel;

    public String remoteId;
    public String remoteName;
    public ChannelType channelType;

    public DragCmdCreateClient(String remoteId,String remoteName, ChannelType channelType) {
        this.remoteId = remoteId;
        this.remoteName = remoteName;
        this.channelType = channelType;
    }


    /**
     * 客户端启动
     * @param callback callback
     */
    @Override
    public final void start(final DragCmdService.ServiceListener callback) {
        this.callback = callback;

        // The coexisting-hotspot flag selects which IPv4 protocol types are offered in the channel
        // config.
        boolean isP2PConnect = HandoffSinkConnManager.getInstance().coexistHotspot;

        SessionServerManager.createClientSession(new ChannelConfig(remoteName,remoteId,
                channelType, Ipv4Util.getProtocolTypesV4(isP2PConnect)),
                new ChannelBase.ChannelCallback() {
                    @Override
                    public void onChannelOpened(final Channel ch) {
                        //命令通道建立成功
                        HandoffChannel transport = new HandoffChannel(ch);
                        ModelChannel session = HandoffConnMgr.buildChannelTransport(transport,
                                HandoffCreatorRegistry.INSTANCE, HicomApi.getRegisterFrame());
                        DragCmdChannel cmdChannel = new DragCmdChannel(session);
                        // Stored in the field before the receiver is set, so closeChannel can stop
                        // this channel later.
                        channel = cmdChannel;
                        synchronized (cmdChannel) {
                            LogUtils.logInfo("Handoff-DragCmdChannel", "start...");
                            ModelChannel modelChannel = cmdChannel.session;
                            if (modelChannel != null) {
                                modelChannel.setReceiver(cmdChannel);
                            }
                        }
                        // Replaces the receiver on the command channel so decoded command messages
                        // reach DragDropService through DragCmdMessageListener.
                        channel.receiver = new DragCmdMessageListener();
                        if (DragCmdCreateClient.this.callback != null) {
                            LogUtils.logInfo("Handoff-DragCmdCreateClient", "onFileMsgChannelCallback.");
                            DragCmdCreateClient.this.callback.onChannelReady(channel);
                        }
                        LogUtils.logInfo("Handoff-DragCmdCreateClient", "DragCmdCreateClient started in client.");
                    }

                    @Override
                    public void onStatus(final int status) {
                        // Every status value is handled the same way: close the channel, then
                        // report a fixed failure code.
                        closeChannel();
                        DftReporter.InstanceHolder.INSTANCE.reportFailInfo(950010001, 9);
                    }

                    @Override
                    public void onClosed() {
                        closeChannel();
                    }
                });
    }

    /**
     * 停止客户端
     */
    @Override
    public final void stop() {
        // The manager is removed before closeChannel runs, and closeChannel tolerates a channel
        // that never opened.
        SessionServerManager.removeManager(remoteId);
        closeChannel();
    }

    /**
     * 关闭拖拽命令通道
     */
    public final void closeChannel() {
        LogUtils.logInfo("Handoff-DragCmdCreateClient", "DragCmdCreateClient is closed");
        DragDropService.Holder.instance.uninitCastMode();
        HandoffFileTransport.getInstance().cancelTransport(7);
        // The null check means repeated calls, such as onStatus followed by onClosed, stop the
        // channel once, while the two calls above run each time.
        if (channel != null) {
            channel.stop();
            channel = null;
        }
        callback = null;
    }
}
