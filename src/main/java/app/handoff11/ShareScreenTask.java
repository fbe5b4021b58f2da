/*
 * A Runnable that runs one share-screen action, chosen by type. Most types build a message model
 * and send it through manager.sendModelToServer. Type 3 prefers the bulk server when one exists,
 * and type 6 calls initSinkMsdpService instead of sending. Types 0 and 5 first check
 * mSourceShareScreenServer and only log when it is null. The other sending types call
 * sendModelToServer without that check.
 */
package app.handoff11;

import android.util.Log;

import com.huawei.android.app.ActivityManagerEx;
import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;
import com.huawei.pcassistant.adapter.session.ChannelType;

import app.handoff.message.CodeIntMessage;
import message.FullScreenEdgeMessage;
import message.HoldScreenMessage;
import app.handoff.message.IntPairMessage2;
import app.handoff.message.TypedIntStringMessage;

import protocol.SummaryMessage;

/**
 * 源端共享屏幕向服务端发送消息的任务
 *
 */
public final class ShareScreenTask implements Runnable {

    /**
     * 服务端操作枚举值
     */
    public final int type;

    /**
     * {@link Runnable} {@link SourceShareScreenManager}
     */
    public final SourceShareScreenManager manager;

    /**
     * Constructor
     *
     * @param type {@link int}
     * @param manager {@link SourceShareScreenManager}
     */
    public ShareScreenTask(SourceShareScreenManager manager, int type) {
        this.type = type;
        this.manager = manager;
    }

    @SuppressWarnings({"checkstyle:methodlength", "checkstyle:fallthrough"})
    @Override
    public void run() {
        switch (type) {
            case 0: { // BUILD_BULK_CHANNEL_REQUEST
                // If the server is null, the request is only logged and is not retried.
                if (manager.mSourceShareScreenServer != null) {
                    TypedIntStringMessage model = new TypedIntStringMessage();
                    model.extraInt = 1;
                    manager.sendModelToServer(model);
                } else {
                    Log.e(
                            "HANDoff-SourceShareScreenMgr",
                            "buildBulkChannelRequest mSourceShareScreenServer is null");
                }
                break;
            }
            case 1: {
                // Types 1 and 2 build the same model and differ only in state: 0 for type 1 and 1
                // for type 2.
                FullScreenEdgeMessage model = new FullScreenEdgeMessage();
                model.state = 0;
                manager.sendModelToServer(model);
                break;
            }
            case 2: {
                FullScreenEdgeMessage model = new FullScreenEdgeMessage();
                model.state = 1;
                manager.sendModelToServer(model);
                break;
            }
            case 3: {
                // bulkServer is checked under the manager lock. If a bulk server exists, the code
                // message goes out as its response. Otherwise it goes through the regular server
                // path.
                synchronized (manager) {
                    CodeIntMessage model = new CodeIntMessage();
                    model.code = 1;
                    if (manager.bulkServer != null) {
                        manager.bulkServer.sendResponse(model);
                    } else {
                        manager.sendModelToServer(model);
                    }
                }
                break;
            }
            case 4: {
                HoldScreenMessage model = new HoldScreenMessage();
                // The hold state of display 0 is read when the task runs, not when it is posted. A
                // held display sends state 1, otherwise state 0.
                model.state = ActivityManagerEx.isDisplayHoldScreen(0) ? 1 : 0;
                model.displayId = 0;
                manager.sendModelToServer(model);
                break;
            }
            case 5: { // DEVICE_DISCONNECT
                // Like type 0, a missing server only produces a log entry.
                if (manager.mSourceShareScreenServer != null) {
                    IntPairMessage2 model = new IntPairMessage2();
                    model.first = 1;
                    model.second = 0;
                    manager.sendModelToServer(model);
                } else {
                    Log.e(
                            "HANDoff-SourceShareScreenMgr",
                            "handleMsdpDeviceDisconnect mSourceShareScreenServer is null");
                }
                break;
            }
            case 6: // INIT_SINK_SERVICE
                // PadAdapterListener posts this type to replace a pending message 18 once the
                // adapter arrives.
                manager.initSinkMsdpService();
                break;
            // Every type outside 0 to 6 ends up here.
            default: {
                SummaryMessage model = new SummaryMessage();
                model.score = 1;
                model.author = "com.huawei.pcassistant.file-session";
                // pairedDeviceId is read when the task runs. revision takes the type value of
                // DEFAULT_CHANNEL.
                model.summary = HandoffPairConnManager.InstanceHolder.INSTANCE.pairedDeviceId;
                ChannelType channelType = ChannelType.DEFAULT_CHANNEL;
                model.revision = channelType.getType();
                manager.sendModelToServer(model);
                break;
            }
        }
    }
}
