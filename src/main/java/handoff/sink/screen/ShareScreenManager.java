/*
 * Runs the sink side of a screen-share session as one lazily created instance shared by all
 * callers. The command-channel listener builds a new ShareScreenServer over each channel it is
 * handed. On disconnect it tears that server down only if the lost channel is the server's own,
 * and then also closes the bulk server and bulk socket and rescans the drag cache directory.
 * Screen events and a newly connected business channel send a SessionState whose flag is 0 for on
 * or unlocked and 1 for off. Messages posted to ShareScreenHandler turn codes 2 and 3 into a stop
 * or query message on the current server.
 */
package handoff.sink.screen;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.device.HandoffUtils;
import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff12.HandoffConnMgr;
import handoff2.HandoffCreatorRegistry;
import handoff11.HicomApi;
import handoff7.ScreenStatusManager;
import protocol.SessionState;
import util.LogUtils;

import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.CmdChannelReceiver;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.service.sink.OnehopAssistantService;

import dragdrop.transfer.DragFileManager;

import java.net.ServerSocket;

public final class ShareScreenManager {
    static final String TAG = "HANDoff-SinkShareScreenManager";
    /**
     * Volatile so the double-checked creation in getInstance never hands another thread a
     * half-built instance.
     */
    public static volatile ShareScreenManager sInstance;
    public final CmdChannelReceiver cmdChannelListener = new CmdChannelReceiver(){

        @Override
        public synchronized void onCmdChannelStateChanged(HandoffChannel channel, String statusMode) {
            LogUtils.logInfo(TAG, "onBuildBusinessChannel");
            if (shareServer != null) {
                shareServer.stop();
                shareServer = null;
            }
            LogUtils.logInfo(TAG, "to build handoff sink shareScreen channel.");
            ModelChannel listener = HandoffConnMgr.buildChannelTransport(channel, HandoffCreatorRegistry.INSTANCE, HicomApi.getRegisterFrame());
            ShareScreenManager.this.shareServer = new ShareScreenServer(listener);
            shareServer.start();
        }

        @Override
        public synchronized void onCmdChannelDisconnected(HandoffChannel channel) {
            LogUtils.logInfo(TAG, "onCmdChannelDisconnected ....");
            if (shareServer == null || channel == null) return;
            // Copied to a local so the channel comparison runs against one server even if the
            // field is replaced meanwhile.
            ShareScreenServer server = shareServer;
            boolean isSameChannel;
            // Reads the channel under the server's own lock, the one stop() takes before it nulls
            // the channel.
            synchronized (server) {
                ModelChannel modelChannel = server.channel;
                isSameChannel = modelChannel != null && modelChannel.hasChannel(channel.channel);
            }
            // Disconnects of any other channel are ignored. A late disconnect from a replaced
            // channel therefore leaves the newer server running.
            if (!isSameChannel) return;
            LogUtils.logInfo(TAG, "onCmdChannelDisconnected stop share screen disconnectDev");
            // The stop message must go out before stop(), because stop() detaches and nulls the
            // channel it would be written to.
            shareServer.sendStopMessage();
            shareServer.stop();
            shareServer = null;
            closeBulkServer();
            closeBulkSocket();
            DragFileManager.scanCacheDir();
        }

        @Override
        public void onBusinessChannelConnected() {
            if (context == null) return;
            // Uses the same codes as screenStateListener: 0 when the screen is on, 1 when it is
            // off.
            int screenState = HandoffUtils.isScreenOn(context) ? 0 : 1;
            sendScreenState(screenState);
        }
    };
    public volatile ShareScreenServer shareServer;
    public Context context;
    public long lastStateTime;
    public ServerSocket bulkSocket;
    public ShareScreenHandler handler;
    public ShareScreenServer bulkServer;
    public OnehopAssistantService.ServiceHandler serviceCallback;

    /**
     * Checks once without the lock for the common case, then again under the class lock so that
     * two racing callers create only one instance.
     */
    public static ShareScreenManager getInstance() {
        if (sInstance == null) {
            synchronized (ShareScreenManager.class) {
                if (sInstance == null) {
                    sInstance = new ShareScreenManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Nulls the field after stopping, so a repeated call returns at once. It takes the manager
     * lock, the same lock as the handler and the bulk-socket setup.
     */
    public synchronized void closeBulkServer() {
        if (bulkServer == null) {
            return;
        }
        LogUtils.logInfo(TAG, "closeBulkServer");
        bulkServer.stop();
        bulkServer = null;
    }

    /**
     * Like closeBulkServer, closing twice is a no-op once the field is null.
     */
    public synchronized void closeBulkSocket() {
        if (bulkSocket == null) {
            return;
        }
        LogUtils.logInfo(TAG, "closeBulkSockect");
        CollaborationUtils.closeServerSocket(bulkSocket);
        bulkSocket = null;
    }

    public void sendScreenState(int state) {
        // Reads the volatile field once, so the null check and the send use the same server even
        // if a disconnect clears it between them.
        ShareScreenServer server = shareServer;
        if (server == null) return;
        LogUtils.logInfo(TAG, "sink screen state:" + state);
        SessionState screenStatus = new SessionState();
        screenStatus.flag = state;
        server.sendResponseMessage(screenStatus);
    }

    public final ScreenStatusManager.ScreenStateListener screenStateListener = new ScreenStatusManager.ScreenStateListener(){

        @Override
        public void onScreenOn() {
            LogUtils.logInfo(TAG, "screenOn. do nothing");
        }

        @Override
        public void onUserPresent() {
            LogUtils.logInfo(TAG, "unLockScreen.");
            sendScreenState(0);
        }

        @Override
        public void onScreenOff() {
            LogUtils.logInfo(TAG, "screenOff.");
            sendScreenState(1);
        }
    };

    /**
     * A named background thread whose looper can drive a ShareScreenHandler.
     */
    public static final class ShareScreenThread
            extends HandlerThread {
        public static ShareScreenThread instance;

        public ShareScreenThread() {
            super("HandoffShareScreenThread");
        }
    }

    public final class ShareScreenHandler extends Handler {
        public ShareScreenHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) {
                Log.w(TAG, "HandoffSinkShareScreenManagerHandler: msg is null");
                return;
            }
            if (ShareScreenManager.this.handler == null) {
                Log.e(TAG, "handleMessage mHandler is null");
                return;
            }
            // Holds the manager lock while it reads and uses shareServer, so the server checked
            // for null is the one that gets the message.
            synchronized (ShareScreenManager.this) {
                if (shareServer == null) {
                    Log.e(TAG, "sHandoffSinkShareScreenServer is null");
                    return;
                }
                LogUtils.logInfo(TAG, "HandoffSinkShareScreenManagerHandler msg.what:" + msg.what);
                switch (msg.what) {
                    // Code 2 asks the peer to stop sharing, but it leaves the local server
                    // running.
                    case 2:
                        LogUtils.logInfo(TAG, "handle MESSAGE_HANDOFF_SHARE_SCREEN_STOP");
                        shareServer.sendStopMessage();
                        break;
                    case 3:
                        LogUtils.logInfo(TAG, "handle MESSAGE_HANDOFF_QUERY_SOURCE_DEVICE_INFO");
                        // Records the target field and advances the tracking stage before sending
                        // the query request.
                        RadarTableManager.InstanceHolder.INSTANCE.putField("toCallPkg", "com.huawei.dmsdp");
                        RadarTableManager.InstanceHolder.INSTANCE.advanceStage(6);
                        shareServer.sendQueryInfoMessage();
                        break;
                    default:
                        Log.w(TAG, "Unknown message what for HandoffShareScreenManagerHandler: " + msg.what);
                }
            }
        }
    }
}
