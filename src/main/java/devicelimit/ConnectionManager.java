/*
 * Manages the per-channel connections to a PC, looking up each channel's HandoffChannelAdapter and
 * model channels through the shared ConnectionRecord by channel id (plus service id for model
 * channels). It reports command-channel states, closes channels, and prepares the bulk-data
 * physical channel with a listener. Every state report goes through the callback cast to
 * PcLogic.ConnectionListener. Model channels must be registered with setModelChannel before
 * sendModelMessage or deleteModelChannel can find them for the same channel id and service id.
 */
package devicelimit;

import android.os.Looper;
import android.util.Log;

import app.handoff.channel.ModelChannel;
import app.handoff.channel.RouterChannel;
import app.onehop.handoff.ConnDfxUtil;
import app.onehop.handoff.HandoffChannelAdapter;
import app.onehop.handoff.WifiP2pRoleConfig;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopChannelType;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopConnectState;
import com.huawei.pcassistant.common.onehopchannel.PhysicalChannelInfo.WifiP2pRoleConfigType;
import common.SessionConfig;
import handoff.share.FileShareManager;
import handoff5.PcLogic;
import util.HexUtils;
import util.LogUtils;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ConnectionManager {

    private static final String TAG = "Handoff-ConnectionManager";

    public interface ConnectionCallback {
    }

    public interface LogicContext {
        FileShareManager getFileShareManager();
    }

    public interface ModelMessageCallback {
        void onModelMessage(TlvItem msg);
    }

    /**
     * Every method here resolves its channel id through this table; an id missing from it makes
     * the method log and return without effect.
     */
    public final ConnectionRecord records = new ConnectionRecord();

    /**
     * Channels being stopped on purpose (a cancelled connection).
     */
    public final Set<Integer> stoppingChannels = ConcurrentHashMap.newKeySet();

    public final Looper looper;
    /**
     * All reports from this class and its listeners cast this to PcLogic.ConnectionListener, so
     * the object passed in must implement that interface or each report throws ClassCastException.
     */
    public final ConnectionCallback callback;

    public ConnectionManager(Looper looper, ConnectionCallback callback) {
        this.callback = callback;
        this.looper = looper;
    }

    /**
     * Maps a command-channel state to a status for the callback. For BR, disconnected gives -3
     * when the reason is -100 or below -1000 and -1 otherwise, connected gives 0 and connecting
     * gives 2. For USB, notifyEvent gets -1 or 0. Other channel types are only logged.
     */
    public static void notifyChannelConnectResult(ConnectionManager manager, int channelId, OnehopChannelType chType,
                                                  OnehopConnectState connState, int reason) {
        // A null manager throws here, before anything is logged or reported.
        Objects.requireNonNull(manager);
        //直接上报
        Log.i(TAG, "channelConnectResultUpdate: chType " + chType + " connState " + connState + " channelId " + channelId + " reason " + reason);
        //这里针对BR连接专门上报BR的状态
        if (chType == OnehopChannelType.CHANNEL_TYPE_BR) {
            switch (connState) {
                case CONNECT_STATE_DISCONNECTED:
                    // Example: reason -1500 or -100 reports -3, while reason -5 or -1000 reports
                    // -1.
                    if (reason == -100 || reason < -1000) {
                        ((PcLogic.ConnectionListener) manager.callback).notifyStatus(channelId, -3, reason);
                    } else {
                        ((PcLogic.ConnectionListener) manager.callback).notifyStatus(channelId, -1, reason);
                    }
                    // Only BR connects and disconnects reach ConnDfxUtil; a connecting state is
                    // not recorded there.
                    ConnDfxUtil.getInstance().onBrChannelConnectResult(false, reason);
                    break;
                case CONNECT_STATE_CONNECTED:
                    ConnDfxUtil.getInstance().onBrChannelConnectResult(true, reason);
                    ((PcLogic.ConnectionListener) manager.callback).notifyStatus(channelId, 0, reason);
                    break;
                case CONNECT_STATE_CONNECTING:
                    ((PcLogic.ConnectionListener) manager.callback).notifyStatus(channelId, 2, reason);
                    break;
                default:
                    break;
            }
        } else if (chType == OnehopChannelType.CHANNEL_TYPE_USB) {
            // USB uses notifyEvent rather than notifyStatus, and a connecting state falls to
            // default without any report.
            switch (connState) {
                case CONNECT_STATE_DISCONNECTED:
                    ((PcLogic.ConnectionListener) manager.callback).notifyEvent(channelId, -1);
                    break;
                case CONNECT_STATE_CONNECTED:
                    ((PcLogic.ConnectionListener) manager.callback).notifyEvent(channelId, 0);
                    break;
                default:
                    break;
            }
        } else {
            Log.w(TAG, "channelConnectResultUpdate: not support chType " + chType);
        }
    }

    /**
     * Does nothing when either the adapter or the model for this channel and service id is
     * unknown. Otherwise the adapter's cache entry is removed, and then the record entry.
     */
    public final void deleteModelChannel(int channelId, byte[] serviceId) {
        if (channelId == -1) {
            Log.e(TAG, "invalid id");
            return;
        }

        //获取adapter
        HandoffChannelAdapter adapter = records.getDeviceAdapter(channelId);
        //获取模型通道
        ModelChannel model = records.getModelChannel(channelId, serviceId);
        if (adapter == null || model == null) {
            Log.e(TAG, "null adapter or model");
            return;
        }
        //关闭通道,先读取对象的cmdset，在废弃model对象
        TlvCodec cmdSet = model.cmdSet;
        model.detach();

        // Non-router channels keep this empty array, so the log shows an empty service id instead
        // of failing.
        byte[] routerServiceId = new byte[0];
        if (model.channel instanceof RouterChannel) {
            routerServiceId = ((RouterChannel) model.channel).serviceId;
        }
        LogUtils.logDebug(adapter.logTag, "destroy model " + model.hashCode() + ", serviceId " + HexUtils.bytesToHex(routerServiceId, routerServiceId.length));
        //清除缓存
        adapter.modelChannels.remove(cmdSet);

        records.deleteModelChannel(channelId, serviceId);
    }

    /**
     * Asks the adapter to drop the command channel on all three types without checking which one
     * is in use.
     */
    public final void disconnectChannel(int channelId) {
        HandoffChannelAdapter adapter = records.getDeviceAdapter(channelId);
        if (adapter == null) {
            Log.e(TAG, "null adapter in disconnectChannel");
            return;
        }
        adapter.disconnectCmdChannelNoReason(OnehopChannelType.CHANNEL_TYPE_BR);
        adapter.disconnectCmdChannelNoReason(OnehopChannelType.CHANNEL_TYPE_USB);
        adapter.disconnectCmdChannelNoReason(OnehopChannelType.CHANNEL_TYPE_SOFT_BUS);
    }

    /**
     * Disconnects both bulk-data channel types, Wi-Fi P2P with model channel and USB, on the
     * adapter for this id.
     */
    public final void connectChannel(int channelId) {
        HandoffChannelAdapter adapter = records.getDeviceAdapter(channelId);
        if (adapter == null) {
            Log.e(TAG, "null adapter");
            return;
        }

        adapter.disconnectBulkDataPhyChannel(OnehopChannelType.CHANNEL_TYPE_WIFIP2P_WITH_MODEL_CHANNEL);

        adapter.disconnectBulkDataPhyChannel(OnehopChannelType.CHANNEL_TYPE_USB);
    }

    /**
     * Prepares the bulk-data physical channel under a PC's command channel, its state reported to
     * the logic: USB on a USB link; else Wi-Fi P2P over the command channel's model channel, the
     * phone joining the PC's group, which starts once the command channel is encrypted.
     */
    public final void prepareDataChannel(int channelId, LogicContext logic) {
        HandoffChannelAdapter adapter = records.getDeviceAdapter(channelId);
        if (adapter == null) {
            Log.e(TAG, "null adapter");
            return;
        }
        if (adapter.cmdChannelType == OnehopChannelType.CHANNEL_TYPE_USB) {
            // The return below keeps the Wi-Fi listener from replacing this one. USB is prepared
            // with no role config.
            adapter.setPhyChConnectionCallback(new UsbStateListener(this, channelId));
            adapter.prepareBulkDataPhyChannel(OnehopChannelType.CHANNEL_TYPE_USB, null);
            return;
        }
        // The listener is installed before the prepare call so that state changes raised by it are
        // routed to this channel id.
        adapter.setPhyChConnectionCallback(new WifiStateListener(this, channelId));
        WifiP2pRoleConfig roleConfig = new WifiP2pRoleConfig();
        roleConfig.peerInfo = new FileTransferBridge(logic);
        roleConfig.roleConfigType = WifiP2pRoleConfigType.P2P_ROLE_GC;
        adapter.prepareBulkDataPhyChannel(OnehopChannelType.CHANNEL_TYPE_WIFIP2P_WITH_MODEL_CHANNEL, roleConfig);
    }

    /**
     * Returns the peer device id from the adapter's session, or an empty string when the id is -1
     * or no adapter is recorded.
     */
    public final String getSessionInfo(int channelId) {
        //获取会话信息
        String devId = "";
        if (channelId == -1) {
            Log.e(TAG, "getSessionInfo, invalid id");
            return devId;
        }
        HandoffChannelAdapter adapter = records.getDeviceAdapter(channelId);
        if (adapter != null) {
            devId = adapter.getSessionInfo().peerDeviceId;
        }
        return devId;
    }

    public final SessionConfig getSessionStatus(int channelId) {
        //获取会话信息
        if (channelId == -1) {
            Log.e(TAG, "getSessionInfo, invalid id");
            // Both fallbacks build a new SessionConfig(false, "") rather than returning null.
            return new SessionConfig(false, "");
        }

        HandoffChannelAdapter adapter = records.getDeviceAdapter(channelId);
        if (adapter == null) {
            Log.e(TAG, "getSessionInfo, null adapter");
            return new SessionConfig(false, "");
        }
        return adapter.getSessionInfo();
    }

    /**
     * Obtains the model channel from the adapter for this service id and codec. It then stores it
     * in the record table and finally attaches a receiver, so later lookups by sendModelMessage
     * and deleteModelChannel find it.
     */
    public final void setModelChannel(int channelId, byte[] serviceId, TlvCodec cmdSet, ModelMessageCallback callback) {
        //参数检查
        if (channelId == -1) {
            Log.e(TAG, "invalid id");
            return;
        }
        if (cmdSet == null) {
            Log.e(TAG, "null createLoader or callback");
            return;
        }
        //获取adapter
        HandoffChannelAdapter adapter = records.getDeviceAdapter(channelId);
        if (adapter == null) {
            Log.e(TAG, "null adapter");
            return;
        }
        //初始化模型通道，此处使用计端提供的解析对象和PcLogic实现的回调来初始化
        ModelChannel model = adapter.getModelChannel(serviceId, cmdSet);
        if (model == null) {
            Log.e(TAG, "null model in initModelChannel, abort");
            return;
        }
        //设置对象到记录表中
        records.setModelChannel(channelId, serviceId, model);
        //回调填充接收方
        model.setReceiver(new ModelChannel.Receiver() {
            @Override
            public void onDataReceived(TlvItem tlvItem) {
                Log.i(TAG, "received message on model channel " + Integer.toHexString(model.hashCode())
                        + " serviceId " + HexUtils.bytesToHexAll(serviceId));
                callback.onModelMessage(tlvItem);
            }
        });
    }

    /**
     * The channel id is not checked for -1 here; an unknown id or service id simply finds no
     * model, and the message is dropped after logging.
     */
    public final void sendModelMessage(int channelId, byte[] serviceId, TlvItem msg) {
        if (msg == null) {
            Log.e(TAG, "null input");
            return;
        }
        //获取模型通道
        ModelChannel model = records.getModelChannel(channelId, serviceId);
        if (model == null) {
            Log.e(TAG, "null model");
            return;
        }
        model.send(msg);
        Log.d(TAG, "sendModelMessage to channel " + Integer.toHexString(model.hashCode()) + " serviceId " + HexUtils.bytesToHexAll(serviceId));
    }

    /**
     * Marks the channel as being stopped on purpose, before it is closed.
     */
    public final void markStopping(int channelId) {
        Log.i(TAG, "markStopping channelId " + channelId);
        stoppingChannels.add(channelId);
    }

}
