/*
 * Opens an insecure RFCOMM connection to a Bluetooth device, given its MAC address, on a
 * background thread, and hands the resulting ControlChannel (or null on failure) to a
 * ConnectListener. asyncConnect starts at most one ConnectThread under the instance monitor, and
 * stopAsyncConnect cancels it, closes its socket and joins it. Each attempt fills and reports a
 * radar table. It also registers a hidden connection-status callback through reflection before
 * connecting and unregisters it afterward, and it turns a failure's exception message into an
 * error code. Fields such as socket, errorCode, lastFailTime and radarId live on the connector and
 * are shared by the thread and its callers; reset and prepare clear them between attempts.
 */
package handoff10;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;
import android.util.Log;

import app.handoff2.TextHelper;
import stream.ControlChannel;
import util.CommUtils;
import util.LogUtils;

import com.huawei.pcassistant.common.util.radar.ChType;
import com.huawei.pcassistant.common.util.radar.ConnectCommonTable;
import com.huawei.pcassistant.common.util.radar.DataMaskUtil;
import com.huawei.pcassistant.common.util.radar.FormId;
import com.huawei.pcassistant.common.util.radar.RadarTableManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

///////////////////////////////////////////////////////////////////////
// HandoffBtConnector
///////////////////////////////////////////////////////////////////////
final public class HandoffBtConnector {

    /**
     * Receives the outcome of an attempt on the connect thread: a channel on success or null on
     * failure, and no call at all once the thread is cancelled.
     */
    public interface ConnectListener {
        void onConnected(ControlChannel channel);
    }

    /**
     * Fetched again from getDefaultAdapter at the start of every attempt, so this initial value is
     * only seen until the first run.
     */
    public BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Socket of the current attempt; written by the connect thread and closed from other threads
     * through closeSocket, which reads it once into a local.
     */
    public BluetoothSocket socket;
    /**
     * Parsed once in the constructor; UUID.fromString throws IllegalArgumentException on a
     * malformed string, so construction fails rather than a later connect.
     */
    public UUID serviceUuid;
    /**
     * Wall-clock start of the latest attempt, used both for the retry delay check against
     * lastFailTime and for the logged connect latency.
     */
    public long connectStartTime;

    public String remoteAddress;
    /**
     * Non-null while a thread belongs to this connector; the thread does not clear it when it
     * ends, so a later asyncConnect is refused until stopAsyncConnect or reset nulls it.
     */
    public ConnectThread connectThread;
    /**
     * The constructor appends the hex identity hash, so each instance logs under its own tag, for
     * example the prefix followed by "1a2b3c".
     */
    public String logTag = "HandoffBtConnetor_";
    /**
     * Set only after registerConnectionCallback returned Boolean true;
     * unRegisterConnectionCallback does nothing while it is false and clears it on a successful
     * unregister.
     */
    public volatile boolean registered;
    public volatile boolean padDevice = false;


    // falg for connect fail erroCode when radar report.
    private static final int CONNECT_COMMON_FAIL_ERROR_CODE = -101;
    /**
     * Assigned only once a channel has been built, and it selects the success branch of the radar
     * report.
     */
    private static final int CONNECT_SUCC_ERROR_CODE = 0;
    /**
     * Chosen when the connect exception message contains "timeout"; CONNECT_REFUSED_ERROR_CODE is
     * chosen for "Connect refused".
     */
    private static final int CONNECT_TIMEOUT_ERROR_CODE = -100;
    private static final int CONNECT_REFUSED_ERROR_CODE = -103;

    // 正常重试最小延时时间
    private static final long CONNECT_BR_RETRY_DELAY_NORMAL = 1000;

    //连接错误码
    public int errorCode = CONNECT_COMMON_FAIL_ERROR_CODE;

    // 失败重试时间差
    public int retryOffset = 0;

    // 上次连接失败时间
    public long lastFailTime = 0;

    //radar日志记录的表格ID
    public int radarId = -1;

    //是否进行radar日志记录
    public AtomicBoolean radarEnabled =  new AtomicBoolean(true);

    /**
     * One instance is handed to the ProxyHandler of every attempt, so all proxies built by this
     * connector call back into the same object.
     */
    public ConnectionCallback callback = new ConnectionCallback();

    /**
     * Target of the proxy for the hidden connection-status callback; ProxyHandler reaches this
     * connector through outer.
     */
    public final class ConnectionCallback implements BluetoothNotifyEx.ConnectionStatusCallback {
        public final HandoffBtConnector outer = HandoffBtConnector.this;
    }

    /**
     * Each pass of run makes one attempt, reports it to radar, notifies the listener unless
     * cancelled, and loops again only while keepRunning stays true and no channel was obtained.
     */
    public final class ConnectThread extends Thread {
        public ConnectListener listener;
        public String macAddr;
        /**
         * Volatile so that writes from stopAsyncConnect on another thread are seen by the loop
         * condition.
         */
        public volatile boolean keepRunning;
        /**
         * Checked after each attempt and before the listener; once set, the loop ends without a
         * callback.
         */
        public volatile boolean cancelled = false;

        /**
         * With keepRunning true the thread retries after each failure until it succeeds or is
         * cancelled; with false it makes exactly one attempt.
         */
        public ConnectThread(String macAddr, ConnectListener listener, boolean keepRunning)
        {
            this.macAddr = macAddr;
            this.keepRunning = keepRunning;
            this.listener = listener;
        }

        @Override
        public final void run() {

            do {
                ControlChannel controlChannel = null;

                // wait for last connecting finished to clear last connecting status
                long timeInterval = lastFailTime - connectStartTime;
                // Waits CONNECT_BR_RETRY_DELAY_NORMAL when the last failure came within 1000 ms
                // after the last start. For example, a start at t=5000 and a failure at t=5600
                // give 600, so it sleeps 1000 ms. A zero or negative interval, as on the first run
                // or after reset zeroes lastFailTime, skips the wait.
                if ((timeInterval <= 1000) && (timeInterval > 0)) {
                    try {
                        Thread.sleep(CONNECT_BR_RETRY_DELAY_NORMAL);
                    } catch (InterruptedException e) {
                        Log.e(logTag,
                                TextHelper.startBuilder("Thread.sleep exception:")
                                        .append(e.getMessage()).toString());
                    }
                    LogUtils.checkModuleLoggable(logTag);
                }
                // Stamped after the delay, so the logged connect latency excludes the wait.
                connectStartTime = System.currentTimeMillis();
                // Each attempt starts as a generic failure; only exception classification or a
                // built channel changes it.
                errorCode = CONNECT_COMMON_FAIL_ERROR_CODE;
                // start connect
                do {
                    // The enclosing do-while(false) lets every failed step break straight to the
                    // radar reporting below.
                    if(this.macAddr == null)
                    {
                        Log.e(logTag,"connectByCommon: macAddr == null");
                        break;
                    }
                    LogUtils.checkModuleLoggable(logTag);

                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter == null) {
                        Log.e(logTag, "connectByCommon: mAdapter == null");
                        lastFailTime = System.currentTimeMillis();
                        break;
                    }

                    // Upper-casing is needed because the adapter accepts MAC addresses only with
                    // upper-case hex digits.
                    BluetoothDevice device = bluetoothAdapter
                            .getRemoteDevice(macAddr.toUpperCase(Locale.ENGLISH));

                    if (device == null) {
                        Log.e(logTag,"connectByCommon: device == null");
                        lastFailTime = System.currentTimeMillis();
                        break;
                    }

                    // Cleared first so that a failed creation leaves null and the check below ends
                    // the attempt instead of reusing the previous socket.
                    socket = null;
                    try {
                        socket = device.createInsecureRfcommSocketToServiceRecord(serviceUuid);

                    } catch (IOException e) {
                        Log.e(logTag, "create rfcomm socket exception: " + e);
                        lastFailTime = System.currentTimeMillis();
                    }
                    if (socket == null) {
                        Log.e(logTag, TextHelper.startBuilder(
                                "fail to create bluetooth socket of addr:")
                                .append(CommUtils.maskBtAddress(macAddr)).toString());
                        break;
                    }
                    remoteAddress = device.getAddress();
                    // When radar reporting is off, no table is created and radarId keeps its
                    // previous value, which the reporting after the attempt still uses.
                    if (radarEnabled.get()) {
                        //创建建链Radar表并填充基本信息
                        radarId = RadarTableManager.InstanceHolder.INSTANCE
                                .createTable(FormId.CONNECT_COMMON_TABLE_ID);
                        RadarTableManager.InstanceHolder.INSTANCE.setChType(radarId, ChType.BR);
                        RadarTableManager.InstanceHolder.INSTANCE.setPeerBtMac(radarId,
                                DataMaskUtil.maskMacAddress(macAddr));
                        RadarTableManager.InstanceHolder.INSTANCE
                                .setBizScene(radarId, 1);
                        RadarTableManager.InstanceHolder.INSTANCE
                                .setField(radarId, "toCallPkg", "Bluetooth");
                        RadarTableManager.InstanceHolder.INSTANCE
                                .setField(radarId, "uuid", serviceUuid.toString());
                        RadarTableManager.InstanceHolder.INSTANCE.setBizStage(radarId, 1);
                        RadarTableManager.InstanceHolder.INSTANCE.reportEndStage(radarId, 1, 1);
                    }
                    // build a proxy for the hidden connection callback interface
                    Optional<Object> notifyCallback;
                    Class<?> callbackClass;
                    try {
                        // The hidden interface is looked up by name; when it is absent no callback
                        // is registered, but the connect still goes ahead.
                        callbackClass = Class.forName("android.bluetooth.IBluetoothSocketConnectionCallback");
                    } catch (ClassNotFoundException e) {
                        Log.e("BluetoothStatusManager",
                                "buildBluetoothConnectionNotifyCallback ClassNotFoundException.");
                        callbackClass = null;
                    }
                    if (callbackClass == null) {
                        notifyCallback = Optional.empty();
                    } else {
                        LogUtils.logInfo("BluetoothStatusManager",
                                " buildBluetoothConnectionNotifyCallback get class");
                        // The proxy forwards every call on the hidden interface to a ProxyHandler
                        // that wraps this connector's callback.
                        notifyCallback = Optional.of(Proxy.newProxyInstance(callbackClass.getClassLoader(),
                                new Class<?>[]{callbackClass}, new ProxyHandler(callback, 0)));
                    }
                    // register connection state callback for the device
                    if (!notifyCallback.isPresent()) {
                        Log.e(logTag, "br notifyCallback instance is null");
                    } else {
                        String uuid = serviceUuid.toString();
                        Object callbackProxy = notifyCallback.get();
                        boolean result;
                        if (TextUtils.isEmpty(uuid)) {
                            Log.e("BluetoothStatusManager",
                                    "unRegisterConnectionCallback invalid parameters");
                            result = false;
                        } else {
                            try {
                                Class<?> notifyClass = Class.forName("android.bluetooth.BluetoothConnectionNotifyEx");
                                Class<?> callbackType = Class.forName("android.bluetooth.IBluetoothSocketConnectionCallback");
                                // Registers via reflection on BluetoothConnectionNotifyEx with
                                // device, service UUID string and proxy; the receiver is the
                                // object from BluetoothNotifyEx.getNotifyExInstance().
                                Method method = notifyClass.getMethod("registerConnectionCallback",
                                        BluetoothDevice.class, String.class, callbackType);
                                if (method != null) {
                                    LogUtils.checkModuleLoggable("BluetoothStatusManager");
                                }
                                Object ret = method.invoke(BluetoothNotifyEx.getNotifyExInstance(), device, uuid,
                                        callbackProxy);
                                // A return that is not a Boolean, including null, counts as a
                                // failed registration.
                                if (ret instanceof Boolean) {
                                    LogUtils.logInfo("BluetoothStatusManager",
                                            "registerConnectionCallback " + ret);
                                    result = (Boolean) ret;
                                } else {
                                    result = false;
                                }
                            } catch (ClassNotFoundException | NoSuchMethodError | NoSuchMethodException
                                    | IllegalAccessException | InvocationTargetException e) {
                                Log.e("BluetoothStatusManager",
                                        "registerConnectionCallback exception " + e + " " + e.getMessage());
                                result = false;
                            }
                        }
                        if (result) {
                            registered = true;
                        }
                    }
                    // set high connection priority for the device
                    try {
                        // The priority request goes through reflection; any lookup or invoke
                        // failure is only logged and the connect proceeds.
                        Method method = Class.forName("android.bluetooth.BluetoothAdapterEx")
                                .getMethod("setConnectionPriority", BluetoothDevice.class, int.class);
                        method.setAccessible(true);
                        method.invoke(method, device, 1);
                    } catch (ClassNotFoundException | NoSuchMethodError | NoSuchMethodException
                            | IllegalAccessException | InvocationTargetException e) {
                        Log.e(logTag, "setConnectionPriority exception " + e + " " + e.getMessage());
                    }

                    try {
                        // Discovery is cancelled before connecting because a running discovery
                        // slows RFCOMM connects.
                        bluetoothAdapter.cancelDiscovery();
                        // Make a connection to the BluetoothSocket
                        Log.w(logTag, "mSocket.connect ... " +
                                CommUtils.maskBtAddress(macAddr));
                        // Blocks until connected or failed; closeSocket from stopAsyncConnect on
                        // another thread makes it throw IOException, which ends the attempt.
                        socket.connect();

                        long timeCost = System.currentTimeMillis() - connectStartTime;
                        LogUtils.logInfo(logTag,
                                "mSocket.connect success with delay(ms): " + timeCost);


                        controlChannel = new BluetoothChannel(socket);

                        // On success the callback is unregistered at once, without the 200 ms
                        // pause used after a failure.
                        unRegisterConnectionCallback(true);

                    } catch (IOException | IllegalArgumentException|IndexOutOfBoundsException e) {
                        // A message containing "timeout" gives CONNECT_TIMEOUT_ERROR_CODE and one
                        // containing "Connect refused" gives CONNECT_REFUSED_ERROR_CODE; a null or
                        // other message keeps the generic code, e.g. "read failed, socket might
                        // closed or timeout" maps to the timeout code.
                        String exceptionMsg = e.getMessage();
                        Log.e(logTag,
                                SinkLogHelper.concatStrings("mSocket.connect exception:",exceptionMsg));
                        if (exceptionMsg != null) {
                            if (exceptionMsg.lastIndexOf("timeout") >= 0) {
                                errorCode = CONNECT_TIMEOUT_ERROR_CODE;
                            } else if (exceptionMsg.lastIndexOf("Connect refused") >= 0) {
                                errorCode = CONNECT_REFUSED_ERROR_CODE;
                            } else {
                                Log.e(logTag, "unknown exceptionMsg");
                            }
                        }
                        // Unregisters before closeSocket so the socket can still supply the remote
                        // device, then stamps lastFailTime for the next pass's delay check.
                        unRegisterConnectionCallback(false);
                        closeSocket();
                        lastFailTime = System.currentTimeMillis();
                    }
                } while (false);

                if (controlChannel != null) {
                    errorCode = CONNECT_SUCC_ERROR_CODE;
                }
                //生命周期建链阶段Radar信息高速
                RadarTableManager.InstanceHolder.INSTANCE.setBizStage(radarId, 12);
                // Success ends the stage with 1; both failure branches report an error and end
                // with 2; every branch removes the table. When retryOffset is non-zero the
                // reported error is retryOffset - 1000 instead of errorCode, e.g. 1500 reports
                // 500.
                if (errorCode == CONNECT_SUCC_ERROR_CODE) {
                    RadarTableManager.InstanceHolder.INSTANCE
                            .reportEndStage(radarId, 12, 1);
                    RadarTableManager.InstanceHolder.INSTANCE.removeTable(radarId);
                } else if (retryOffset != 0) {
                    //重试建链报出阶段2错误码
                    ConnectCommonTable.reportConnectError(radarId, retryOffset - 1000, 21);
                    RadarTableManager.InstanceHolder.INSTANCE
                            .reportEndStage(radarId, 12, 2);
                    RadarTableManager.InstanceHolder.INSTANCE.removeTable(radarId);
                } else {
                    ConnectCommonTable.reportConnectError(radarId, errorCode, 21);
                    RadarTableManager.InstanceHolder.INSTANCE
                            .reportEndStage(radarId, 12, 2);
                    RadarTableManager.InstanceHolder.INSTANCE.removeTable(radarId);
                }

            LogUtils.checkModuleLoggable(logTag);
            // A cancelled thread ends here without calling the listener, whatever the attempt
            // produced.
            if (cancelled) {
                break;
            }
            if (listener != null) {
                listener.onConnected(controlChannel);
            } else {
                Log.e(logTag, "ConnectChannelThread: run mListener == null");
            }
            // A channel ends the loop even when the caller asked to keep running.
            if (controlChannel != null) {
                keepRunning = false;
            }
        } while (keepRunning);
    }
    }

    public HandoffBtConnector(String uuid) {
        // The identity hash gives each connector a distinct log tag, which toString also returns.
        logTag += Integer.toHexString(hashCode());
        LogUtils.checkModuleLoggable(logTag);
        socket = null;
        serviceUuid = UUID.fromString(uuid);
        remoteAddress = null;
        connectThread = null;
        registered = false;
    }

    /**
     * Starts a thread only when none is held and returns false otherwise, leaving the existing
     * thread untouched; the monitor makes this check-and-start atomic with stopAsyncConnect.
     */
    public final boolean asyncConnect(String macAddr, ConnectListener listener,
                                 boolean keepRunning) {
        LogUtils.checkModuleLoggable(logTag);
        synchronized (this) {
            if (connectThread != null) {
                Log.w(logTag, "asyncConnect " +
                        CommUtils.maskBtAddress(macAddr) + " still inuse");
                return false;
            } else {
                connectThread = new ConnectThread(macAddr, listener, keepRunning);
                connectThread.start();
                return true;
            }
        }
    }

    /**
     * A single attempt with no retries after failure.
     */
    public final boolean connect(String macAddr, ConnectListener listener) {
        return asyncConnect(macAddr, listener, false);
    }

    public final void closeSocket() {
        // Read once into a local so a concurrent reassignment of socket cannot null it between the
        // check and close; an IOException from close is logged and swallowed.
        BluetoothSocket currentSocket = socket;
        if (currentSocket != null) {
            try {
                currentSocket.close();
                LogUtils.checkModuleLoggable(logTag);
            } catch (IOException e) {
                Log.e(logTag, TextHelper.appendExceptionMessage(e,
                        TextHelper.startBuilder("close unkown error: ")));
            }
        }
    }

    /** Marks a connector used for a pad (model 000051) rather than a PC; logged with the tag. */
    public final void setPadDevice(boolean isPad) {
        padDevice = isPad;
        SinkLogHelper.logStringAndFlag("setPadDevice:", isPad, logTag);
    }

    /**
     * Stops any earlier attempt and clears what it left (error code, retry offset, failure time,
     * radar table), since one instance serves every connect.
     */
    public final void reset() {
        // Stops the old thread, or waits for it up to 3000 ms, before its fields are cleared.
        stopAsyncConnect();
        errorCode = CONNECT_COMMON_FAIL_ERROR_CODE;
        retryOffset = 0;
        lastFailTime = 0;
        radarId = -1;
    }

    /** Readies the next attempt: no socket, no remote address, radar reporting on. */
    public final void prepare() {
        // closeSocket does not null the field, so the reference is dropped here as well.
        closeSocket();
        socket = null;
        remoteAddress = null;
        radarEnabled.set(true);
    }

    public final void setNeedRadarReport(boolean isChannelConnect) {
        // False stops table creation for later attempts until prepare turns reporting back on.
        radarEnabled.set(isChannelConnect);
        SinkLogHelper.logStringAndFlag("setIsNeedRadarReport:", isChannelConnect, logTag);
    }

    public final void stopAsyncConnect() {
        // stop ConnectChannelThread
        synchronized (this) {
            LogUtils.checkModuleLoggable(logTag);
            if (connectThread != null) {
                // Flags are set before the socket is closed, so the thread, woken by the failed
                // connect, sees the cancellation and skips the listener.
                connectThread.cancelled = true;
                connectThread.keepRunning = false;
                closeSocket();
                try {
                    LogUtils.checkModuleLoggable(logTag);
                    // Waits at most 3000 ms; finally nulls connectThread even if the thread is
                    // still ending, so asyncConnect can start a new one right away.
                    connectThread.join(3000);
                } catch (InterruptedException|IllegalArgumentException|IndexOutOfBoundsException ex) {
                    Log.e(logTag,
                            "stopAsyncConnect: occur exception." + ex.getMessage());
                } finally {
                    connectThread = null;
                }
            }
        }
    }

    /**
     * With bSuccess false it first sleeps 200 ms; callers reach it while socket still holds the
     * attempt's socket, which supplies the device.
     */
    public final void unRegisterConnectionCallback(boolean bSuccess)
    {
        if(!registered)
        {
            Log.w(logTag,
                    TextHelper.startBuilder(" no need unregister, isStatusRegisterSuccess is ")
                            .append(registered).toString());
            return;
        }

        if (!bSuccess) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Log.w(logTag,
                        TextHelper.startBuilder(" unRegisterConnectionCallback ")
                                .append(e.getMessage()).toString());
            }
        }

       BluetoothDevice device = socket.getRemoteDevice();
        String uuid = serviceUuid.toString();
        boolean result;
        try {
            Method method = Class.forName("android.bluetooth.BluetoothConnectionNotifyEx")
                    .getMethod("unRegisterConnectionCallback", BluetoothDevice.class, String.class);
            if (device != null && !TextUtils.isEmpty(uuid)) {
                Object ret = method.invoke(BluetoothNotifyEx.getNotifyExInstance(), device, uuid);
                // A non-Boolean return counts as false; registered is cleared only on true, so
                // after a failed unregister the next call tries again.
                if (ret instanceof Boolean) {
                    Log.e("BluetoothStatusManager", "unRegisterConnectionCallback " + ret);
                    result = (Boolean) ret;
                } else {
                    result = false;
                }
            } else {
                Log.e("BluetoothStatusManager", "unRegisterConnectionCallback invalid parameters");
                result = false;
            }
        } catch (ClassNotFoundException | NoSuchMethodError | NoSuchMethodException
                | IllegalAccessException | InvocationTargetException e) {
            Log.e("BluetoothStatusManager",
                    "unRegisterConnectionCallback exception " + e + " " + e.getMessage());
            result = false;
        }
        if(result)
        {
            registered = false;
        }
    }

    @Override
    public final String toString() {
        return logTag;
    }
}
