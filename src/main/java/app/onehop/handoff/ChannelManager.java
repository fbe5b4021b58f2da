/*
 * Keeps one channel adapter per remote device and link direction, and routes each newly connected
 * command channel to either an adapter or HandoffConnMgr. init must run first: it registers
 * connectionListener with the Bluetooth, session and USB transports, all on the shared
 * ChannelHandlerThread looper. deinit undoes this and stops that thread. deviceTypes caches the
 * last type reported for each device; the listener checks it before querying the channel or the
 * pairing preferences.
 */
package app.onehop.handoff;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.handoff12.HandoffConnMgr;
import app.handoff.session.SessionChannel;
import app.handoff.session.SessionChannelServerManager;
import app.handoff.session.SessionServerTask;
import app.intent.ExtractorFunction;
import app.handoff15.HandoffManager;
import app.handoff5.PhoneConnStateMachine;
import app.projection.device.OneHopDeviceStatus;
import app.trigger.LocalDevicePhoneManager;
import bluetooth.BluetoothChannel;
import bluetooth.BtChannelManager;
import handoff.auth2.DeviceListenerManager;
import handoff.callbacks.CallbackDispatcher;
import handoff.usb.UsbChannelAdapter;
import handoff.usb.UsbConnectionManager;
import stream.ControlChannel;
import util.CommUtils;
import util.LogUtils;
import util.PairedDeviceStore;

import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopChannelType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ChannelManager {
    private static final String LOG_TAG = "handoff-OnehopChMgr";
    /**
     * Results that connectionListener returns to the transports: 0 when the link was handed on,
     * and -10 for a null argument, a missing adapter or a missing external callback. Any other
     * non-zero value comes from the adapter.
     */
    private static final int ERROR_SUCCESS = 0;
    private static final int ERROR_PARAMETER = -10;
    /**
     * Device type codes; -1 means unknown and also appears as a bare literal in several methods.
     */
    private static final int DEVICE_TYPE_UNSPECIFIED = -1;
    private static final int DEVICE_TYPE_PHONE = 0;
    private static final int DEVICE_TYPE_PC = 1;

    /**
     * Volatile so the double-checked lock in getInstance never hands out a partly built instance.
     */
    public static volatile ChannelManager instance;
    // 定义一对一的命令通道适配器
    public Map<String, HandoffChannelAdapter> adapters;
    //存储设备类型
    public Map<String, Integer> deviceTypes;
    public Context context;
    // 连接回调
    public ExternalChannelCallback externalCb;
    public boolean initialized;
    public ChannelManagerCallback connectionListener;

    public ChannelManager() {
        this.adapters = Collections.synchronizedMap(new HashMap(16));
        this.deviceTypes = Collections.synchronizedMap(new HashMap<>(16));
        this.context = null;
        this.externalCb = null;
        this.initialized = false;
        // init registers this as the callback of all three transports; the int it returns goes
        // back to the calling transport.
        this.connectionListener = new ChannelManagerCallback() {
            @Override
            public int onNewDeviceConnected(OnehopChannelType chType, String remoteDevId,
                                            ControlChannel dataChannel) {
                if (dataChannel == null) {
                    Log.w(LOG_TAG, "local.onNewDeviceConnected: dataChannel is null "
                            + chType);
                    return ERROR_PARAMETER;
                }
                if (remoteDevId == null) {
                    Log.w(LOG_TAG, "local.onNewDeviceConnected: remoteDevId is null"
                            + chType);
                    return ERROR_PARAMETER;
                }
                // Locks the outer manager, the same monitor its synchronized methods use, so
                // lookups and adapter creation for one link can't interleave with init, deinit or
                // another link.
                synchronized (ChannelManager.this) {
                    String maskedDevId = CommUtils.maskBtAddress(remoteDevId);
                    PhoneConnStateMachine.getInstance().resetDeviceId(remoteDevId);
                    int localDevType = OneHopDeviceStatus.getRunningDeviceType();
                    int remoteDevType = queryDeviceType(remoteDevId);
                    if (remoteDevType == -1) {
                        //通过查询方式获取设备类型
                        remoteDevType = getDeviceType(dataChannel, remoteDevId);
                        Log.w(LOG_TAG,
                                "handleNewDeviceCmdChannelConnected: external query: dev "
                                + maskedDevId + " devType " + remoteDevType);
                    }
                    //非PC类型时，查询MTPreference中存储的类型
                    if (remoteDevType != DEVICE_TYPE_PC) {
                        //获取最后一次连接的pc类型
                        remoteDevType = queryLastPairedType(remoteDevId);
                    }

                    LogUtils.logInfo(LOG_TAG, "handleNewDeviceCmdChannelConnected: chType "
                            + chType + " devId " + maskedDevId + " localDevType "
                            + localDevType + " rmtDevType " + remoteDevType);
                    // A local device that isn't a phone always takes the adapter path; a local
                    // phone takes it only for a PC peer. So local 0 with remote -1 falls through
                    // to HandoffConnMgr, while local 0 with remote 1 goes to the incoming adapter.
                    if (localDevType != DEVICE_TYPE_PHONE
                            || remoteDevType == DEVICE_TYPE_PC) {
                        HandoffChannelAdapter adapter = getIncomingDeviceAdapter(remoteDevId);
                        if (adapter == null) {
                            Log.w(LOG_TAG,
                                    "handleNewDeviceCmdChannelConnected: getDeviceAdapter is null");
                            return ERROR_PARAMETER;
                        }
                        // A non-zero result from the adapter is returned as is, and the phone
                        // manager isn't told about the link.
                        int ret = adapter.onNewDevCmdChannelConnected(chType, dataChannel);
                        if (ret != ERROR_SUCCESS) {
                            return ret;
                        }
                        if (externalCb == null) {
                            Log.w(LOG_TAG,
                                    "handleNewDeviceCmdChannelConnected: mExternalChMgrCb is null");
                            return ERROR_PARAMETER;
                        }
                        LogUtils.logInfo(LOG_TAG,
                                "mExternalChMgrCb.onNewDeviceCmdChannelConnected " + chType);
                        LocalDevicePhoneManager phoneManager =
                                (LocalDevicePhoneManager) ((CallbackDispatcher) externalCb).target;
                        // Sends the device id, channel type and resolved type to the phone
                        // manager's handler as message 1. That handler processes it on its own
                        // thread after this method returns.
                        Message message = phoneManager.handler.obtainMessage(1);
                        message.obj = new LocalDevicePhoneManager.ConnectionInfo(remoteDevId, chType,
                                remoteDevType);
                        phoneManager.handler.sendMessage(message);
                        return ERROR_SUCCESS;
                    }
                    // A local phone with a non-PC peer: the raw channel goes to HandoffConnMgr and
                    // no adapter is created.
                    HandoffConnMgr.getInstance().onNewDeviceCmdChannelConnected(chType,
                            dataChannel);
                    return ERROR_SUCCESS;
                }
            }
        };
        LogUtils.checkModuleLoggable(LOG_TAG);
    }

    public static ChannelManager getInstance() {
        if (instance == null) {
            synchronized (ChannelManager.class) {
                if (instance == null) {
                    instance = new ChannelManager();
                }
            }
        }
        return instance;
    }

    /**
     * Runs only when initialized. It drops all pending USB handler work, marks the USB manager
     * uninitialized and detaches this listener from USB, Bluetooth and the session server. It then
     * quits the shared thread with quitSafely, which finishes already-due messages but drops
     * delayed ones.
     */
    public final synchronized void deinit() {
        LogUtils.checkModuleLoggable(LOG_TAG);
        if (!this.initialized) {
            Log.w(LOG_TAG, "no need deinit");
        } else {
            UsbChannelAdapter adapter = UsbChannelAdapter.getInstance();
            synchronized (adapter) {
                UsbConnectionManager manager = adapter.usbConnectionManager;
                if (manager != null) {
                    Handler handler = manager.handler;
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                    manager.initialized = false;
                } else {
                    Log.w("Handoff-UsbChAdpter", "deinit: mUsbConnectionManager is null");
                }
            }
            UsbChannelAdapter.getInstance().setChannelManagerCallback(null);
            BtChannelManager.getInstance().release();
            BtChannelManager.getInstance().setListener(null);
            SessionChannelServerManager serverManager = SessionChannelServerManager.InstanceHolder.INSTANCE;
            serverManager.post(new SessionServerTask(serverManager, 0));
            serverManager.setOnehopCallback(null);
            // Uses the same class lock as obtainLooper, so a concurrent caller never sees the
            // instance between being quit and being cleared.
            synchronized (ChannelHandlerThread.class) {
                if (ChannelHandlerThread.instance != null) {
                    LogUtils.logInfo("handoff-ChMgrThread", "stopThread");
                    ChannelHandlerThread.instance.quitSafely();
                    ChannelHandlerThread.instance = null;
                }
            }
            this.initialized = false;
        }
    }

    /**
     * Returns the adapter for one device and direction, creating it on first use. For example, an
     * incoming "aa:bb" records its type under "AA:BB" and its adapter under "AA:BB_IncomingLink".
     * An existing adapter keeps its callback unless a non-null one is passed, but setLooper is
     * called every time, even with null.
     */
    public final synchronized HandoffChannelAdapter getDeviceAdapter(int devType,
                                                                String devId,
                                                                Looper looper,
                                                                HandoffChannelAdapter.ChannelCallback callback,
                                                                boolean isCmdChannelIncoming) {
        HandoffChannelAdapter adapter;
        String maskedDevId = CommUtils.maskBtAddress(devId);
        LogUtils.logInfo(LOG_TAG, "getDeviceAdapter: devType " + devType + " devId "
                + maskedDevId + " isIncoming " + isCmdChannelIncoming
                + " looper " + looper + " devCb " + callback);
        if (devId == null) {
            Log.w(LOG_TAG, "getDeviceAdapter: devType " + devType + " devId is null");
            return null;
        }
        String key = devId.toUpperCase(Locale.ENGLISH);
        this.onDeviceTypeUpdate(key, devType);
        if (isCmdChannelIncoming) {
            key = key + "_IncomingLink";
        }
        adapter = this.adapters.get(key);
        if (adapter == null) {
            adapter = new HandoffChannelAdapter(devId, callback, this.context);
            LogUtils.checkModuleLoggable(adapter.logTag);
            // Outgoing adapters are initiators; releaseDeviceAdapter reads this flag to rebuild
            // the map key.
            adapter.isCmdChInitiator = !isCmdChannelIncoming;
            this.adapters.put(key, adapter);
        } else {
            if (callback != null) {
                LogUtils.logInfo(adapter.logTag, "setCmdChannelCallback: cmdChannelCb " + callback);
                adapter.externalCmdCallback = callback;
            }
            LogUtils.logInfo(LOG_TAG, "getDeviceAdapter: " + maskedDevId
                    + " already exists, isCmdChannelIncoming " + isCmdChannelIncoming);
        }
        adapter.setLooper(looper);
        // -1 leaves the adapter's type as it is; any other type is copied to the adapter and, if
        // present, to its Bluetooth channel.
        if (devType != DEVICE_TYPE_UNSPECIFIED) {
            LogUtils.checkModuleLoggable(adapter.logTag);
            if (devType != DEVICE_TYPE_UNSPECIFIED) {
                adapter.devType = devType;
                BluetoothChannel btChannel = adapter.btChannel;
                if (btChannel != null) {
                    btChannel.devType = devType;
                } else {
                    LogUtils.checkModuleLoggable(adapter.logTag);
                }
            }
        }
        return adapter;
    }

    public final synchronized HandoffChannelAdapter getIncomingDeviceAdapter(String devId) {
        CommUtils.maskBtAddress(devId);
        LogUtils.checkModuleLoggable(LOG_TAG);
        return this.getDeviceAdapter(DEVICE_TYPE_UNSPECIFIED, devId, null, null, true);
    }

    /**
     * For a session channel, channelState caches the type. When it is -1, the method queries node
     * info by the session's peer device id, falls back to -1, and stores the answer so later calls
     * skip the query. Other channels use the type PairedDeviceStore holds for devId.
     */
    public final int getDeviceType(ControlChannel dataChannel, String devId) {
        int devType;
        if (dataChannel instanceof SessionChannel) {
            SessionChannel sessionChannel = (SessionChannel) dataChannel;
            devType = sessionChannel.channelState;
            if (devType == -1) {
                Session session = sessionChannel.session;
                if (session != null) {
                    String peerDeviceId = session.getPeerDeviceId();
                    devType = (Integer) DeviceListenerManager.InstanceHolder.mInstance
                            .queryNodeInfo(peerDeviceId, "{\"DEVICE_TYPE\":\"\"}")
                            .map(ExtractorFunction.DEVICE_TYPE_CODE).orElse(DEVICE_TYPE_UNSPECIFIED);
                    sessionChannel.channelState = devType;
                } else {
                    Log.e("Handoff-SessionChannel", "getDeviceType, mWriteReadSession null");
                    devType = -1;
                }
            }
        } else {
            devType = PairedDeviceStore.getDeviceType(devId);
        }

        return devType;
    }

    /**
     * Runs once until deinit. Bluetooth, the session server and USB all receive the same shared
     * looper. Each transport gets connectionListener only after its own init or server creation.
     */
    public final synchronized void init(Context context) {
        LogUtils.checkModuleLoggable(LOG_TAG);
        if (this.initialized) {
            Log.w(LOG_TAG, "already init");
        } else {
            this.context = context;
            BtChannelManager.getInstance().init(this.context, ChannelHandlerThread.obtainLooper());
            BtChannelManager.getInstance().setListener(this.connectionListener);
            SessionChannelServerManager serverManager = SessionChannelServerManager.InstanceHolder.INSTANCE;
            Looper looper = ChannelHandlerThread.obtainLooper();
            synchronized (serverManager.lock) {
                // Binds a handler to the shared looper only if the server has none; the check runs
                // under the server's lock.
                if (serverManager.handler == null) {
                    serverManager.handler = new Handler(looper);
                }
            }
            serverManager.createServer("init startCreateSessionServer");
            serverManager.setOnehopCallback(this.connectionListener);
            UsbChannelAdapter.getInstance().init(this.context, ChannelHandlerThread.obtainLooper());
            UsbChannelAdapter.getInstance().setChannelManagerCallback(this.connectionListener);
            this.initialized = true;
        }
    }

    /**
     * Returns 1 only when preferences record the last paired device as a PC and its MAC matches
     * remoteDevId, ignoring case. For example, last "AA:BB" of type 1 with remote "aa:bb" gives 1;
     * anything else gives -1. remoteDevId must be non-null.
     */
    public final int queryLastPairedType(String remoteDevId) {
        String lastPairDevMac = HandoffManager.getInstance().getLastPairedDeviceMacAddress(OneHopApplication.themeContext);
        int lastPairDevType = HandoffManager.getInstance().getRemotePairedDevicesType(OneHopApplication.themeContext);
        String lastPairDevMacMasked = CommUtils.maskBtAddress(lastPairDevMac);
        LogUtils.logInfo(LOG_TAG, "MTPreference lastDevmac:" + lastPairDevMacMasked
                + " lastPairDevType:" + lastPairDevType);
        if ((lastPairDevType == DEVICE_TYPE_PC) && (remoteDevId.equalsIgnoreCase(lastPairDevMac))) {
            return DEVICE_TYPE_PC;
        }
        return -1;
    }

    // 通过对端设备devId查询设备type
    public final synchronized int queryDeviceType(String remoteId) {
        int devType = -1;
        if (remoteId == null) {
            Log.w(LOG_TAG, "queryDeviceType: peerDevId is null");
            return -1;
        }
        Integer val = this.deviceTypes.get(remoteId.toUpperCase(Locale.ENGLISH));
        if (val != null) {
            devType = val;
        }
        LogUtils.logInfo(LOG_TAG, "queryDeviceType: dev "
                + CommUtils.maskBtAddress(remoteId) + " devType " + devType);
        return devType;
    }

    /**
     * Releases the adapter, then removes it under the key rebuilt from devId and isCmdChInitiator,
     * matching getDeviceAdapter's key. adapter must be non-null.
     */
    public final synchronized void releaseDeviceAdapter(HandoffChannelAdapter adapter) {
        LogUtils.logInfo(LOG_TAG, "releaseDeviceAdapter " + adapter);
        adapter.release();
        String remoteMac = adapter.devId;
        if (remoteMac != null) {
            String identifier = remoteMac.toUpperCase(Locale.ENGLISH);
            if (!adapter.isCmdChInitiator) {
                identifier = identifier + "_IncomingLink";
            }
            this.adapters.remove(identifier);
        }
    }

    /**
     * Overwrites any earlier type; a null id or a type of -1 is ignored. The log shows the old
     * value as -1 when there was none, so a first PC report logs "-1 -> 1".
     */
    public final synchronized void onDeviceTypeUpdate(String remoteId, int type) {
        if (remoteId == null) {
            Log.w(LOG_TAG, "onDeviceTypeUpdate: peerDevId is null");
            return;
        }
        if (type == -1) {
            Log.w(LOG_TAG, "onDeviceTypeUpdate: peerDeviceType is invalid " + type);
        } else {
            String deviceIdString = remoteId.toUpperCase(Locale.ENGLISH);
            Integer oldValue = this.deviceTypes.put(deviceIdString, type);
            int oldValueInt = -1;
            if (oldValue != null) {
                oldValueInt = oldValue;
            }
            String addMsg = "onDeviceTypeUpdate: add dev " + CommUtils.maskBtAddress(remoteId) + " with devType " + oldValueInt + " -> " + type;
            LogUtils.logInfo(LOG_TAG, addMsg);
        }
    }

    /**
     * Declares no methods; the connection listener relies on the concrete object being a
     * CallbackDispatcher.
     */
    public static interface ExternalChannelCallback {
    }
}
