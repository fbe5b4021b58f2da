/*
 * Manages one BR Bluetooth link to a single MAC address and reports its state through a
 * ConnectCallback. connect checks the adapter, then doConnect starts an asynchronous
 * HandoffBtConnector attempt whose outcome arrives in onConnected, which branches to
 * handleConnectionSuccess or handleConnectFail; the latter either counts down retries or has a
 * ConnectRunnable close the link. doClose tears down the connector, the data channel, pending
 * Handler tasks and any BLE error advertisement, ending in the disconnected state. The handler
 * stays null until setLooper is called, so the delayed and posted work needs it first. A BR
 * connection error of -84 is also broadcast over BLE as service data by advertiseError.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetParameters;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import app.handoff2.TextHelper;
import app.onehop.handoff.ConnectCallback;
import app.bluetooth.BluetoothUtil;
import stream.ControlChannel;
import handoff10.BleAdvertiser;
import handoff10.ErrorCodeMap;
import handoff10.HandoffBtConnector;
import util.CommUtils;
import util.HandoffSecurity;
import util.LogUtils;

/**
 * 蓝牙通道
 */
public final class BluetoothChannel implements HandoffBtConnector.ConnectListener {
    /**
     * Guards waitingBtOn on its own, apart from the object monitor that the synchronized methods
     * use.
     */
    public final Object lock = new Object();
    public String logTag = "handoff-BtCh";
    public ConnectCallback channelCallback = null; // 回调

    public Handler handler = null;

    // 等待蓝牙启动信息
    public boolean waitingBtOn = false;

    /**
     * Field initializers run before either constructor body, so this identity-hash hex is ready
     * when the constructor appends it to logTag, giving each instance a distinct log tag.
     */
    public String channelId = Integer.toHexString(hashCode());

    /**
     * Set under the object monitor by advertiseError and cleared by stopAdvertise, so only one
     * error advertisement is started until it is stopped.
     */
    public volatile boolean advertising = false;

    // 连接器
    public HandoffBtConnector connection = null;
    /**
     * Installed as the data channel's listener; its event means the link dropped, reported to the
     * callback as -19 when no channel is passed and as -16 otherwise.
     */
    public ControlChannel.Listener closeListener =
            new ControlChannel.Listener() {
                @Override
                public final void onEvent(ControlChannel c) {
                    if (c == null) {
                        Log.w(logTag, "onDisconnected: null dataChannel");
                        notifyDisconnect(-19);
                    } else {
                        LogUtils.logInfo(logTag, "onDisconnected: dataChannel " + c);
                        notifyDisconnect(-16);
                    }
                }
            };
    /**
     * Only ever reset to 0 in the shown code; it feeds the elapsed-time figure in the
     * handleConnectFail log.
     */
    public long connectStartTime = 0L;
    /**
     * -1 means no retry budget has been taken yet; handleConnectFail fills it from ERROR_CODE_MAP
     * on the first retryable failure.
     */
    public int remainRetryTimes = -1;
    // 数据传输
    public handoff10.BluetoothChannel dataChannel = null;
    // 链接状态
    public OnehopChannelConstants.OnehopConnectState connectState = OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_DISCONNECTED;
    public String macAddress = "";
    public String devId = "";
    public boolean connectRequested = false;
    /**
     * When true, handleConnectFail counts down retries instead of reporting failure, and the flag
     * is also passed to asyncConnect.
     */
    public boolean retryEnabled = false;
    public int devType = -1;
    /**
     * Last error reported while retrying; 0 means none. It suppresses repeated identical
     * CONNECTING reports and is used by connectTimeoutTask.
     */
    public int failReason = 0;
    // 链接超时任务
    public Runnable connectTimeoutTask = new Runnable() {
        @Override
        public final void run() {
            // 需要反馈错误
            int errCode = failReason == 0 ? -101 : failReason ;
            notifyConnectResult(OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_DISCONNECTED, errCode, null);
        }
    };
    // 链接蓝牙等待超时
    public Runnable btOnTimeoutTask = new Runnable() {
        @Override
        public final void run() {
            Log.w(logTag, "mConnectWaitBtOnTmotHandler: wait Bt_ON timeout.");

            synchronized (lock) {
                waitingBtOn = false;
            }

            notifyConnectResult(OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_DISCONNECTED, -15, null);
        }
    };

    /**
     * 以已建立的数据通道构造，直接处于已连接状态
     */
    public BluetoothChannel(String macAddress, ControlChannel channel) {
        // Delegating with a null callback sets the tag and masked id; a callback must be set later
        // through setChannelCallback to receive any results.
        this(macAddress, (ConnectCallback) null);
        if (dataChannel != null) {
            Log.w(logTag, "BluetoothChannel2: mBtDataChannel is not null: " + dataChannel);
        }

        // The adopted channel must be a handoff10.BluetoothChannel for this cast; hooking
        // closeListener makes later drops reach notifyDisconnect.
        dataChannel = (handoff10.BluetoothChannel) channel;
        dataChannel.listener = closeListener;
        connectRequested = false;
        connectState = OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_CONNECTED;
        LogUtils.checkModuleLoggable(logTag);
    }

    public BluetoothChannel(String macAddress, ConnectCallback callback) {
        logTag = (logTag + "_" + channelId);
        this.macAddress = macAddress;
        channelCallback = callback;
        devType = -1;
        connectRequested = true;
        devId = CommUtils.maskBtAddress(macAddress);
        TextHelper.logDebugBuilderInt(new StringBuilder("BluetoothChannel-new: ").append(devId).append(" devType "), devType, logTag);
    }

    @Override
    public final void onConnected(ControlChannel channel) {
        // Synchronized so a connector result does not interleave with connect, disconnect or
        // doClose, which hold the same monitor.
        synchronized (this) {
            // 错误编号
            int errorCode = 0;
            if (connection != null) {
                errorCode = connection.errorCode;
            }

            LogUtils.logInfo(logTag, "onBluetoothAsyncConnectResult: channel " + channel + " devId " + devId + " result " + errorCode);
            if (channel == null) { // 链接错误
                if (connection != null) {// 已经设定连接
                    int brErrorCode = connection.errorCode;
                    LogUtils.logInfo(logTag, "brErrorCode: " + brErrorCode);
                    // Only -84 triggers the BLE error broadcast; the failure still goes on to
                    // handleConnectFail.
                    if (brErrorCode == -84) {
                        advertiseError(brErrorCode);
                    }
                    // Shifting a nonzero connector code below -1000 (-84 becomes -1084) makes
                    // handleConnectFail treat it as retryable and recover the map key as -1000 -
                    // (-1084) = 84. If connection is null or its code is 0, the 0 passed on is not
                    // retryable, so retries end at once.
                    if (brErrorCode != 0) {
                        errorCode = brErrorCode - 1000;
                    }
                }
                Log.e(logTag, "onConnectionResult: fail for " + errorCode);
                handleConnectFail(errorCode);
            } else {
                handleConnectionSuccess(channel, errorCode);
                // Once connected, any error advertisement from an earlier failed attempt is
                // stopped and the pending connect timeout is cancelled.
                stopAdvertise();
                if (handler != null)
                    handler.removeCallbacks(connectTimeoutTask);
            }
        }
    }

    /**
     * 重置重链接
     */
    public final void resetRetry() {
        // Clearing these makes the next failure a final report rather than a retry.
        retryEnabled = false;
        connectStartTime = 0L;
        failReason = 0;
    }

    /**
     * With the adapter off, enable=false fails with -102, while enable=true arms the Bluetooth-on
     * wait and returns 0 without starting any connection; removing the task before posting keeps
     * only one timeout pending. Returns -10 when setLooper has not yet created a Handler.
     */
    public final synchronized int connect(boolean enable) {
        // 蓝牙是否有效
        if (!BluetoothUtil.isBluetoothEnabled()) {
            if (!enable) {
                Log.w(logTag, "connectChannel: ERROR_BLUETOOTH_OFF");
                return -102;
            }
            if (handler == null) {
                Log.w(logTag, "connectChannel: hdlr is null");
                return -10;
            }
            synchronized (lock) {
                waitingBtOn = true;
            }
            handler.removeCallbacks(btOnTimeoutTask);
            handler.postDelayed(btOnTimeoutTask, 8000L);
            return 0;
        }
        if (connectState == OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_CONNECTED) {
            Log.w(logTag, "connectChannel: already connected.");
            if (handler == null) {
                Log.w(logTag, "connectChannel2: hdlr is null");
                return -10;
            }

            // Re-delivers the connected result with 0 on the Handler thread through
            // ConnectRunnable mode 0 instead of opening a second link.
            handler.post(new ConnectRunnable(this, 0, 0));

            return 0;
        }
        // An attempt in progress returns 0, so repeated calls do not start overlapping attempts.
        if (connectState == OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_CONNECTING) {
            Log.w(logTag, "connectChannel: already connecting.");
            return 0;
        }

        // 链接提交
        connectRequested = true;

        // 执行链接
        return doConnect();
    }

    /**
     * Returns -102 if the adapter is off, but still clears retry and Bluetooth-on wait state and
     * closes any link that is not disconnected, using that code as the close reason.
     */
    public final synchronized int disconnect() {
        // 重置重链接
        resetRetry();
        // 关闭错误码
        int errCode;
        if (!BluetoothUtil.isBluetoothEnabled()) {
            Log.w(logTag, "disconnectChannel: ERROR_BLUETOOTH_OFF");
            errCode = -102;
        } else {
            errCode = 0;
        }

        LogUtils.checkModuleLoggable(logTag);
        synchronized (lock) {
            waitingBtOn = false;
        }
        if (handler != null) {
            handler.removeCallbacks(btOnTimeoutTask);
        }
        // 未断开时执行关闭
        if (connectState != OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_DISCONNECTED) {
            doClose(errCode);
        }

        return errCode;
    }

    public final synchronized void doClose(int reasonCode) {
        LogUtils.logInfo(logTag, "doClose reason:" + reasonCode + " mChannelConnectionState:" + connectState);
        // A pending connect needs a final disconnected result before teardown, otherwise the
        // caller would never learn that the attempt ended.
        if (connectState == OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_CONNECTING) {
            // 通知错误
            notifyConnectResult(OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_DISCONNECTED, reasonCode, null);
        }
        // The state stays DISCONNECTING while resources are released and becomes DISCONNECTED only
        // at the end.
        connectState = OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_DISCONNECTING;
        // 重置重试状态
        resetRetry();
        // 停止广播
        stopAdvertise();
        // 处理有关延时任务
        if (handler != null) {
            handler.removeCallbacks(btOnTimeoutTask);
            handler.removeCallbacks(connectTimeoutTask);
        }
        // 连接不为空则停止
        if (connection != null) {
            // Cancelling the async attempt, closing the socket and dropping the reference makes
            // the next doConnect build a fresh connector.
            connection.stopAsyncConnect();
            connection.closeSocket();
            connection = null;
        }
        if (dataChannel != null) {
            dataChannel.close();
            dataChannel = null;
        }
        connectState = OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_DISCONNECTED;
    }

    /**
     * Reuses an existing connector or builds one with the UUID chosen for devType. Returns 0 once
     * asyncConnect accepts the request, with the outcome arriving later in onConnected; on refusal
     * it reverts to disconnected and returns -5.
     */
    public final int doConnect() {
        // 设定链接状态
        connectState = OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_CONNECTING;
        LogUtils.checkModuleLoggable(logTag);

        // 建立链接器
        if (connection == null) {
            // 根据设备类型获取对应的uuid
            String remoteUuid = BtChannelManager.getDeviceBtUuid(devType);
            connection = new HandoffBtConnector(remoteUuid);
        }
        // 链接
        boolean async = connection.asyncConnect(macAddress, this, retryEnabled);

        LogUtils.checkModuleLoggable(logTag);
        // 反馈状态
        if (!async) {
            Log.w(logTag, "doConnectChannel: asyncConnect failed\uff0cignore: connSt " + connectState);
            connectState = OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_DISCONNECTED;
            return -5;
        } else {
            return 0;
        }
    }

    /**
     * 连接失败处理
     */
    public final void handleConnectFail(int errorCode) {
        LogUtils.logInfo(logTag, TextHelper.buildStringIntString("handleConnectFail: reason ", errorCode, " timeDlt ").append(System.currentTimeMillis() - connectStartTime).toString());
        boolean shouldClear = false;
        if (retryEnabled) {// 允许重试时更新剩余重试次数
            // Retryable codes are -100, -5, -103 and anything below -1000. The budget comes from
            // ERROR_CODE_MAP keyed by -1000 - errorCode, default 4: -1084 looks up 84, -5 looks up
            // -995. With a budget of 4, the first failure leaves 3 and the fourth leaves 0, which
            // ends retrying.
            if (errorCode == -100 || errorCode == -5 || errorCode == -103 || errorCode < -1000) {
                if (remainRetryTimes == -1) {// 首次按错误码取重试次数
                    remainRetryTimes = ErrorCodeMap.ERROR_CODE_MAP.getOrDefault(-1000 - errorCode, 4).intValue();
                }
                remainRetryTimes--;
                TextHelper.logDebugBuilderInt(new StringBuilder("updateRetryTime: mRemainRetryTimes "), remainRetryTimes, logTag);
                shouldClear = remainRetryTimes <= 0;
            } else {
                shouldClear = true;
            }
            if (shouldClear) {
                resetRetry();
            }
        }
        // Reached with retries off from the start, or after resetRetry above turned retryEnabled
        // off in this same call.
        if (!retryEnabled) {// 重试没有使用条件下，错误信息反馈
            Handler mHandler;
            synchronized (this) {
                mHandler = handler;
            }
            if (mHandler != null) {
                // ConnectRunnable mode 1 runs doClose on the Handler thread, and doClose reports
                // the failure only while the state is still CONNECTING.
                mHandler.post(new ConnectRunnable(this, errorCode, 1));
                return;
            } else {
                Log.w(logTag, "handleConnectFail: handler is null");
                // Without a handler, doClose runs directly and reports the result.
                doClose(errorCode);
                return;
            }
        } else if (errorCode != failReason) {
            failReason = errorCode;
            notifyConnectResult(OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_CONNECTING, errorCode, null);
        }
    }

    public final void handleConnectionSuccess(ControlChannel channel, int errorCode) {
        // A channel of another type is reported as a disconnected result with -10, and the state
        // is left unchanged.
        if (!(channel instanceof handoff10.BluetoothChannel)) {
            Log.e(logTag, "handleConnectionSuccess: ERROR: not instanceof Btchannel");
            notifyConnectResult(OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_DISCONNECTED, -10, channel);
            return;
        }
        if (dataChannel != null) {
            Log.w(logTag, "handleConnectionSuccess: mBtDataChannel is not null: " + dataChannel);
        }
        dataChannel = (handoff10.BluetoothChannel) channel;
        dataChannel.listener = closeListener;

        // 设定链接结果
        connectState = OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_CONNECTED;
        LogUtils.checkModuleLoggable(logTag);

        notifyConnectResult(connectState, errorCode, channel);
    }

    /**
     * 反馈错误码
     */
    public final synchronized void notifyDisconnect(int errorCode) {
        LogUtils.checkModuleLoggable(logTag);
        if (channelCallback != null) {
            channelCallback.onChannelError(OnehopChannelConstants.OnehopChannelType.CHANNEL_TYPE_BR, errorCode);
        } else {
            Log.e(logTag, "notifyDisconnect: mChannelCallback is null, status " + errorCode);
        }
    }

    /**
     * 通过BLE广播向PC发送BR连接错误信息
     */
    public final void advertiseError(int brErrorCode) {
        // The flag is checked and set under the monitor, so a second call returns early until
        // stopAdvertise clears it.
        synchronized (this) {
            if (advertising) {
                return;
            }
            advertising = true;
        }

        LogUtils.logInfo(logTag, "advertiseBleMsgToPc");
        BleAdvertiser advertiser = BleAdvertiser.getInstance();
        String btMacAddr = macAddress;
        // Negating makes the code positive, so -84 becomes 84 before it is packed into bytes 10
        // and 11.
        int errorCode = -brErrorCode;
        if (!BluetoothAdapter.checkBluetoothAddress(btMacAddr)) {
            Log.e("handoff-BleApi", "invalid btMacAddr");
            return;
        }
        String upperMac = btMacAddr.toUpperCase(Locale.ROOT);
        // A 24-byte service-data payload: fixed values at indices 0-2, 9 and 12-14, the first six
        // bytes of the SHA-256 of the upper-case MAC without colons at 3-8, the error code at
        // 10-11, and zeros in the remaining bytes.
        byte[] devMsg = new byte[24];
        try {
            devMsg[0] = 1;
            devMsg[1] = 22;
            devMsg[2] = 1;
            if (BluetoothAdapter.checkBluetoothAddress(upperMac)) {
                byte[] macHash = HandoffSecurity.sha256(upperMac.replace(":", "").getBytes(StandardCharsets.UTF_8));
                if (macHash != null) {
                    // If the hash is null, those six bytes stay zero and the advertisement is
                    // still sent.
                    System.arraycopy(macHash, 0, devMsg, 3, 6);
                } else {
                    Log.e("handoff-BleApi", "get btMacHash fail");
                }
            } else {
                Log.e("handoff-BleApi", "invalid btMacAddr");
            }
            devMsg[9] = 1;
            devMsg[10] = (byte) ((0xff00 & errorCode) >> 4);
            devMsg[11] = (byte) (errorCode & 0xff);
            devMsg[12] = 2;
            devMsg[13] = 0;
            devMsg[14] = 1;
            LogUtils.logInfo("handoff-BleApi", "devMsg: " + HandoffSecurity.toHex(devMsg, 9));
        } catch (IllegalArgumentException | IndexOutOfBoundsException | NullPointerException e) {
            Log.e("handoff-BleApi", "exception in buildDevMsg");
            // An empty payload makes data null below, so the method returns without advertising.
            devMsg = new byte[0];
        }
        ParcelUuid uuid = ParcelUuid.fromString("0000fdee-0000-1000-8000-00805f9b34fb");
        AdvertiseData data;
        if (uuid != null && devMsg.length != 0) {
            AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
            dataBuilder.addServiceData(uuid, devMsg);
            data = dataBuilder.build();
        } else {
            data = null;
        }
        if (data == null) {
            Log.e("handoff-BleApi", "invalid advData");
            return;
        }
        AdvertisingSetParameters.Builder builder = new AdvertisingSetParameters.Builder();
        builder.setLegacyMode(true).setConnectable(true).setScannable(true).setTxPowerLevel(1);
        // 通过反射设置广播间隔
        try {
            // Writes the builder's private mInterval field by reflection; if the field is missing
            // or inaccessible, the error is logged and the builder's own interval is kept.
            Field declaredField = AdvertisingSetParameters.Builder.class.getDeclaredField("mInterval");
            declaredField.setAccessible(true);
            declaredField.set(builder, 32);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e("handoff-BleApi", "setAdvIntervalWithReflect error");
        }
        AdvertisingSetParameters parameters = builder.build();
        LogUtils.logInfo("handoff-BleApi",
                "sendErrorMsg btMacAddr:" + CommUtils.maskBtAddress(btMacAddr) + " errorCode:" + errorCode);
        BleAdvertiser.AdvertisingCallback callback = advertiser.callback;
        // Locking the shared BleAdvertiser keeps this start from interleaving with stopAdvertise
        // on the same advertiser.
        synchronized (advertiser) {
            if (parameters != null && callback != null) {
                if (!advertiser.isBleEnabled()) {
                    Log.e("handoff-BleApi", "bt adapter is off");
                } else {
                    if (advertiser.advertiser == null) {
                        advertiser.initAdvertiser();
                        if (advertiser.advertiser == null) {
                            Log.e("handoff-BleApi", "startAdvertise, but bluetoothLeAdvertiser is null");
                            return;
                        }
                    }
                    try {
                        LogUtils.logInfo("handoff-BleApi", "startAdvertisingSet");
                        // Under the Android API the duration is in 10 ms units, so 2000 stops the
                        // set after 20 seconds, and 0 maximum events sets no event limit.
                        advertiser.advertiser.startAdvertisingSet(parameters, data, null, null, null, 2000, 0, callback);
                    } catch (IllegalArgumentException | IllegalStateException e) {
                        Log.e("handoff-BleApi", "error in startAdvertisingSet");
                    }
                }
            } else {
                Log.e("handoff-BleApi", "para is null");
            }
        }
    }

    /**
     * 通知连接结果
     */
    public final void notifyConnectResult(OnehopChannelConstants.OnehopConnectState connectState, int result, ControlChannel channel) {
        // Reading the field once keeps the null check and the call on the same callback, even if
        // setChannelCallback runs meanwhile.
        ConnectCallback callback = channelCallback;
        if (callback == null) {
            Log.e(logTag, TextHelper.concatStringInt("notifyConnectResult: mChannelCallback is null, status ", result));
            return;
        }

        callback.onChannelConnectState(OnehopChannelConstants.OnehopChannelType.CHANNEL_TYPE_BR, macAddress, channel, connectState, result);
    }

    public final void setChannelCallback(ConnectCallback channelCallback) {
        LogUtils.checkModuleLoggable(logTag);
        this.channelCallback = channelCallback;
    }

    @Override
    public final String toString() {
        return logTag + "{" + "devType=" + devType + "}";
    }

    // 用于创建处理延时任务的Handler
    public Looper looper = null;

    /**
     * Only the first non-null looper is accepted. The Handler built from it runs both timeout
     * tasks and the ConnectRunnable posts.
     */
    public final synchronized void setLooper(Looper looper) {
        if (this.looper != null) {
            Log.w(logTag, "setLooper: mLooper is already set, ignore input looper " + looper);
            return;
        }
        if (looper == null) {
            Log.e(logTag, "setLooper: looper is null");
            return;
        }
        LogUtils.logInfo(logTag, "setLooper: looper " + looper);
        this.looper = looper;
        handler = new Handler(this.looper);
    }

    /**
     * 广播停止
     */
    public final void stopAdvertise() {
        synchronized (this) {
            // Clearing the flag under the monitor first makes repeated calls do nothing and lets
            // advertiseError start a new advertisement.
            if (!advertising) {
                return;
            }
            advertising = false;
        }

        LogUtils.logInfo(logTag, "stopAdvertise");
        BleAdvertiser advertiser = BleAdvertiser.getInstance();
        BleAdvertiser.AdvertisingCallback callback = advertiser.callback;
        synchronized (advertiser) {
            if (callback != null) {
                if (!advertiser.isBleEnabled()) {
                    Log.e("handoff-BleApi", "stopAdvertise, but checkBleState is disable");
                } else if (advertiser.advertiser == null) {
                    Log.e("handoff-BleApi", "stopAdvertise, but bluetoothLeAdvertiser is null");
                } else {
                    try {
                        LogUtils.logInfo("handoff-BleApi", "stopAdvertise");
                        // Stops by the shared singleton callback, so it ends whichever set was
                        // started with that callback.
                        advertiser.advertiser.stopAdvertisingSet(callback);
                    } catch (IllegalArgumentException | IllegalStateException e) {
                        Log.e("handoff-BleApi", "stopAdvertise");
                    }
                }
            }
        }
    }
}
