/*
 * Manages one remote device's outgoing traffic for a module: type-1 data goes over an encrypted or
 * plain channel, and type-2 file info goes over a file channel, all through HicomApi. When the
 * chosen channel's state is 0 a payload is sent at once. Otherwise it is queued with a timestamp
 * and a connect begins with device discovery through the OnehopChannelAdapter.
 * onDeviceConnectStateChanged records each channel's state, and on state 0 it replays the matching
 * queue by posting each item to the handler, which calls hicomSendData again. The encrypted flag
 * is set by setDevicePaired or by an encrypted connect and cleared by unPair; it decides which
 * type-1 state counts. Failing HicomApi calls are retried once when canRetryRegister allows it.
 */
package handoff11;

import android.emcom.OnehopSendDataPara;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.handoff11.AppLogger;
import app.handoff2.TextHelper;
import app.projection.device.OneHopDeviceStatus;
import util.LogUtils;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceModuleAdapter {
    /**
     * State of the encrypted type-1 channel. It starts at -1, is set from connect-state reports,
     * and becomes -2 after a successful disconnect; only 0 lets data go out directly.
     */
    public int encChannelState = -1;
    /**
     * Chooses which type-1 state hicomSendData checks and whether connect requests carry encrypt 1
     * and the service type; FileChannel.sendFile refuses to send while it is false.
     */
    public boolean encrypted = false;
    /**
     * Type-2 payloads waiting for the file channel, guarded by queueLock together with dataQueue.
     */
    public ArrayList<QueuedData> fileQueue = new ArrayList<>();
    public OnehopChannelAdapter.DeviceCallback stateListener = null;
    public int plainChannelState = -1;
    /**
     * Installed as the channel adapter's listener by handleDeviceFind; every callback here only
     * logs.
     */
    public OnehopChannelAdapter.DeviceListListener connectCallback = new OnehopChannelAdapter.DeviceListListener() {
        public final void onDeviceConnectStateChanged(String deviceId, int type, int state) {
            String sb = SinkLogHelper.concatStrings("onDeviceConnected ", deviceId);
            Log.w("handoff-OnehopDeviceModuleAdapter", sb);
        }

        public final void onDeviceChanged(int result) {
            String sb = TextHelper.startBuilder("onDeviceChanged result == ").append(result).toString();
            Log.w("handoff-OnehopDeviceModuleAdapter", sb);
        }

        @Override
        public final void handleDeviceListChg(List<android.emcom.OnehopDeviceInfo> devices) {
            // A null device list is reported as a count of 0.
            onDeviceChanged(devices == null ? 0 : devices.size());
        }
    };
    public ArrayList<QueuedData> dataQueue = new ArrayList<>();
    /**
     * Guards creation and reads of dataChannel, so that only one DataChannel exists per adapter.
     */
    public final Object dataChannelLock = new Object();
    public DataChannel dataChannel = null;
    public boolean dataChannelPending = false;
    public String deviceHash = null;
    public Handler handler = null;
    public boolean filePending = false;
    public String deviceId = null;
    public OnehopChannelAdapter adapter = null;
    public final Object pairLock = new Object();
    public String moduleName = null;
    public boolean ready = true;
    public Map<byte[], CmdChannel> pendingRequests = Collections.synchronizedMap(new HashMap());
    /**
     * Empty until setDevicePaired runs, and sent in connect requests only while encrypted is true.
     */
    public String serviceType = "";
    public final Object fileChannelLock = new Object();
    public FileChannel fileChannel = null;
    public int fileChannelState = -1;
    public final Object queueLock = new Object();

    /**
     * The device id is taken from deviceInfo.eventMessage, and moduleName stays null when no
     * channel adapter is given. The handler runs replayed sends on the supplied looper, and
     * deviceHash is the masked id used in logs.
     */
    public DeviceModuleAdapter(OneHopDeviceStatus deviceInfo, OnehopChannelAdapter moduleAdapter, Looper looper, OnehopChannelAdapter.DeviceCallback stateCb) {
        this.deviceId = deviceInfo.eventMessage;
        this.adapter = moduleAdapter;
        if (this.adapter != null) {
            this.moduleName = this.adapter.moduleName;
        } else {
            Log.w("handoff-OnehopDeviceModuleAdapter", "OnehopDeviceModuleAdapter-new: moduleAdapter is null");
        }
        this.handler = new Handler(looper);
        this.stateListener = stateCb;
        this.ready = true;
        this.deviceHash = AppLogger.maskDeviceId(this.deviceId);
        TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("OnehopDeviceModuleAdapter-new: moduleName ").append(this.moduleName).append(" mDeviceId ").append(this.deviceHash).append(" cmd "), this.ready, "handoff-OnehopDeviceModuleAdapter");
    }

    /**
     * Creates the channel on the first call only; later calls return the same instance, and the
     * callback passed to them is not applied.
     */
    public final DataChannel getDataChannel(DataChannel.DataChannelCallback channelCb) {
        synchronized (this.dataChannelLock) {
            LogUtils.logInfo("handoff-OnehopDeviceModuleAdapter", "getDataChannel: mDataChannel " + this.dataChannel + " dataChannelCb " + channelCb);
            if (this.dataChannel == null) {
                this.dataChannel = new DataChannel(this, channelCb);
            }
            return this.dataChannel;
        }
    }

    /**
     * Block data from a device that is not ready: it all belongs to the data channel.
     */
    public final void processedReceivedBlockData(byte[] data) {
        DataChannel channel;
        // The reference is copied under the lock and the callback runs outside it, so receiver
        // code never runs while holding dataChannelLock.
        synchronized (this.dataChannelLock) {
            channel = this.dataChannel;
        }
        // Data that arrives with no data channel or no callback is logged and dropped.
        if (channel == null || channel.callback == null) {
            Log.w("handoff-OnehopDeviceModuleAdapter", "processedReceivedBlockData: no data channel");
            return;
        }
        channel.callback.onDataReceived(this.deviceId, data);
    }

    /**
     * Block data from a ready device; channelNum names the channel it was sent on, and only the
     * data channel's number is delivered.
     */
    public final void procRxBlockDataChNum(byte[] data, int channelNum) {
        DataChannel channel;
        synchronized (this.dataChannelLock) {
            channel = this.dataChannel;
        }
        // The data is delivered only when channelNum equals the channel's channelType. For
        // example, if channelType is 1 and the data came in on channel 2, it is dropped.
        if (channel == null || channelNum != channel.channelType) {
            Log.w("handoff-OnehopDeviceModuleAdapter", "procRxBlockDataChNum: no channel " + channelNum);
            return;
        }
        processedReceivedBlockData(data);
    }

    /**
     * Passes a file error to the file channel's callback, using the same copy-then-call pattern as
     * block data.
     */
    public final void onFileError(String extFileInfo) {
        FileChannel channel;
        synchronized (this.fileChannelLock) {
            channel = this.fileChannel;
        }
        if (channel == null || channel.callback == null) {
            Log.w("handoff-OnehopDeviceModuleAdapter", "onFileError: no file channel");
            return;
        }
        channel.callback.onFileError(extFileInfo);
    }

    /**
     * Lazily creates the single FileChannel; the callback given on later calls is ignored, as in
     * getDataChannel.
     */
    public final FileChannel getFileChannel(FileChannel.FileChannelCallback channelCb) {
        synchronized (this.fileChannelLock) {
            LogUtils.logInfo("handoff-OnehopDeviceModuleAdapter", "getDataChannel: mFileChannel " + this.fileChannel + " fileChannelCb " + channelCb);
            if (this.fileChannel == null) {
                this.fileChannel = new FileChannel(this, channelCb);
            }
            return this.fileChannel;
        }
    }

    public final void notifyState(int state) {
        // A non-zero state means a failure or disconnect, so both queues are emptied before the
        // listener hears of it; otherwise stale payloads would be replayed on a later connect.
        if (state != 0) {
            clearQueues();
        }
        if (this.stateListener != null) {
            this.stateListener.onDeviceConnected(this.deviceId, state);
        }
    }

    /**
     * Tears down the file, encrypted-data and plain-data channels in that order. A connected
     * channel (state 0) gets a HicomApi disconnect, and the others are only logged. err keeps the
     * result of the last disconnect call made, so with file and plain both connected the plain
     * result is returned; with nothing connected it returns 0.
     */
    public final int disconnect() {
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("disconnect: dataChannel ").append(this.encChannelState).append(" fileChannel "), this.fileChannelState, "handoff-OnehopDeviceModuleAdapter");
        int err = 0;
        if (this.fileChannelState == 0) {
            err = hicomDisconnectDevice(2, true);
        } else {
            handleChannelDisconnected(2, true);
        }
        if (this.encChannelState == 0) {
            err = hicomDisconnectDevice(1, true);
        } else {
            handleChannelDisconnected(1, true);
        }
        if (this.plainChannelState == 0) {
            err = hicomDisconnectDevice(1, false);
        } else {
            handleChannelDisconnected(1, false);
        }
        // Runs after the disconnect calls, which set a state to -2 on success. So -7 is reported
        // when neither type-1 channel is still at 0; a failed type-1 disconnect leaves its state
        // at 0 and suppresses it.
        if (!(this.encChannelState == 0 || this.plainChannelState == 0)) {
            notifyState(-7);
        }
        clearQueues();
        return err;
    }

    /**
     * Old entries are removed first, each with a log line, and then both queues are cleared
     * anyway, so both are always empty afterwards.
     */
    public final void clearQueues() {
        flushOutdatedQueue(this.dataQueue, this.deviceHash);
        flushOutdatedQueue(this.fileQueue, this.deviceHash);
        synchronized (this.queueLock) {
            this.fileQueue.clear();
            this.dataQueue.clear();
        }
    }

    /**
     * Type 1 sends data and type 2 sends file info; any other type returns -4. With the channel at
     * state 0 the result is HicomApi's. Otherwise the payload is queued and the result is that of
     * connectDevice: 0 when discovery started, -127 with no channel adapter.
     */
    public final int hicomSendData(final int type, byte[] data, final int len, String reservedInfo) {
        LogUtils.checkModuleLoggable("handoff-OnehopDeviceModuleAdapter");
        boolean enc;
        int channelState;
        ArrayList queue;
        if (type == 1) {
            enc = this.encrypted;
            // Type 1 follows the current encrypted flag to pick the encrypted or plain channel;
            // file sends are always marked encrypted.
            int channelState2 = enc ? this.encChannelState : this.plainChannelState;
            queue = this.dataQueue;
            channelState = channelState2;
        } else if (type == 2) {
            channelState = this.fileChannelState;
            queue = this.fileQueue;
            enc = true;
        } else {
            return -4;
        }
        int ret;
        if (channelState == 0) {
            boolean reflectSend = false;
            // Only when the running device type is 3 is the send parameter object built through
            // reflection.
            if (OneHopDeviceStatus.getRunningDeviceType() == 3) {
                reflectSend = true;
            }
            if (reflectSend) {
                // On this device type the send parameters are filled in through reflection
                ret = -127;
                try {
                    Class<?> sparseArrayCls = Class.forName("android.emcom.OnehopSendDataPara");
                    Object obj = sparseArrayCls.newInstance();
                    sparseArrayCls.getField("deviceId").set(obj, this.deviceId);
                    sparseArrayCls.getField("type").set(obj, Integer.valueOf(type));
                    sparseArrayCls.getField("encrypt").set(obj, Boolean.valueOf(enc));
                    sparseArrayCls.getField("moduleName").set(obj, this.moduleName);
                    sparseArrayCls.getField("data").set(obj, data);
                    sparseArrayCls.getField("len").set(obj, Integer.valueOf(len));
                    sparseArrayCls.getField("hasContinue").set(obj, Boolean.TRUE);
                    sparseArrayCls.getField("reservedInfo").set(obj, reservedInfo);
                    if (obj instanceof OnehopSendDataPara) {
                        ret = HicomApi.getInstance().sendData((OnehopSendDataPara) obj);
                        // Sends again once if the channel adapter asks for a retry; the second
                        // result is returned whether or not it succeeds.
                        if (ret != 0 && canRetryRegister(ret)) {
                            ret = HicomApi.getInstance().sendData((OnehopSendDataPara) obj);
                            String sb = "hicomApiSendDataByReflection: re-register and retry regResult " + ret;
                            Log.w("handoff-OnehopDeviceModuleAdapter", sb);
                        }
                        LogUtils.checkModuleLoggable("handoff-OnehopDeviceModuleAdapter");
                        return ret;
                    }
                    Log.e("handoff-OnehopDeviceModuleAdapter", "hicomApiSendDataRf: Send data failed : incorrect object instance.");
                    return ret;
                } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | InstantiationException e) {
                    Log.e("handoff-OnehopDeviceModuleAdapter", "Send data failed : no such method.");
                }
            } else {
                OnehopSendDataPara info = new OnehopSendDataPara();
                info.moduleName = this.moduleName;
                info.deviceId = this.deviceId;
                info.type = type;
                info.encrypt = enc;
                info.data = data;
                info.len = len;
                info.hasContinue = false;
                info.reservedInfo = reservedInfo;
                ret = HicomApi.getInstance().sendData(info);
                // Same single retry as the reflective path, with the retry result replacing the
                // first.
                if (ret != 0 && canRetryRegister(ret)) {
                    ret = HicomApi.getInstance().sendData(info);
                    String retryMsg = TextHelper.concatStringInt("hicomApiSendData: re-register and retry regResult ", ret);
                    Log.w("handoff-OnehopDeviceModuleAdapter", retryMsg);
                }
            }
        } else {
            synchronized (this.queueLock) {
                // QueuedData clones the array, so changes the caller makes after this returns do
                // not reach the queued bytes.
                queue.add(new QueuedData(data, len, reservedInfo, System.currentTimeMillis()));
            }
            LogUtils.logInfo("handoff-OnehopDeviceModuleAdapter", TextHelper.startBuilder("hicomSendData: Add data to queue. mModuleName ").append(this.moduleName).append(" deviceId : ").append(this.deviceHash).append(" type ").append(type).toString());
            // Starts discovery; the queued item goes out only after a later state-0 report for
            // this type replays the queue.
            ret = connectDevice(type);
        }
        return ret;
    }

    /**
     * Type 1 goes to the data channel's onSendStatus, called while dataChannelLock is held; type 2
     * goes to handleSendFileUpdate. Other types are only logged.
     */
    public final void onSendStateUpdated(int type, int status) {
        if (status == 0) {
            LogUtils.checkModuleLoggable("handoff-OnehopDeviceModuleAdapter");
        } else {
            String sb = "onSendStateUpdated disc: type " + type + " state " + status;
            Log.w("handoff-OnehopDeviceModuleAdapter", sb);
        }
        if (type == 1) {
            synchronized (this.dataChannelLock) {
                DataChannel channel = this.dataChannel;
                if (channel != null) {
                    DataChannel.DataChannelCallback callback = channel.callback;
                    if (callback != null) {
                        callback.onSendStatus(channel.deviceId, status);
                    }
                } else {
                    Log.w("handoff-OnehopDeviceModuleAdapter", "handleSendDataUpdate: null mDataChannel");
                }
            }
        } else if (type == 2) {
            handleSendFileUpdate(status);
        } else {
            String invalidMsg = TextHelper.concatStringInt("onSendStateUpdated: invalid type ", type);
            Log.w("handoff-OnehopDeviceModuleAdapter", invalidMsg);
        }
    }

    /**
     * A type-1 report with enc 1 updates the encrypted state and with enc 0 the plain state. Each
     * is forwarded to notifyState only when it matches the current encrypted mode, so a failure on
     * the unused channel does not clear the queues. Type 2 stores the file state and passes
     * failures to the file callback.
     */
    public final void onDeviceConnectStateChanged(int type, int state, int enc) {
        TextHelper.logDebugBuilderInt(TextHelper.buildFiveParts("onDeviceConnectStateChanged: type ", type, " state ", state, " enc "), enc, "handoff-OnehopDeviceModuleAdapter");
        if (type == 1) {
            if (enc == 1) {
                this.encChannelState = state;
                if (this.encrypted) {
                    notifyState(this.encChannelState);
                } else {
                    Log.w("handoff-OnehopDeviceModuleAdapter", TextHelper.buildStringIntString("onDeviceConnectStateChanged: ign ", state, " encOn ").append(this.encrypted).append(" enc ").append(enc).toString());
                }
            } else if (enc == 0) {
                this.plainChannelState = state;
                if (!this.encrypted) {
                    notifyState(this.plainChannelState);
                } else {
                    Log.w("handoff-OnehopDeviceModuleAdapter", TextHelper.buildStringIntString("onDeviceConnectStateChanged: ign ", state, " encOn ").append(this.encrypted).append(" enc ").append(enc).toString());
                }
            } else {
                // An enc value other than 0 or 1 stores nothing but does not return, so a state of
                // 0 still reaches the replay below.
                TextHelper.logWarnBuilderInt(TextHelper.buildFiveParts("onDeviceConnectStateChanged: invalid enc ", enc, " type ", type, " state "), state, "handoff-OnehopDeviceModuleAdapter");
            }
        } else if (type == 2) {
            this.fileChannelState = state;
            if (state != 0) {
                // A file-channel failure is reported to the file callback only; neither queue is
                // cleared here.
                handleSendFileUpdate(state);
            }
        } else {
            TextHelper.logWarnStringInt("onDeviceConnectStateChanged: invalid type ", type, "handoff-OnehopDeviceModuleAdapter");
            // An unknown type returns before any replay.
            return;
        }
        if (state == 0) {
            TextHelper.logDebugStringInt("handleChannelConnected: type ", type, "handoff-OnehopDeviceModuleAdapter");
            if (enc != 1 && this.encrypted) {
                Log.w("handoff-OnehopDeviceModuleAdapter", "onDeviceConnectStateChanged: WARNING!! channel encryption incorrect " + type + " enc " + enc);
            }
            if (type == 1) {
                if (enc == 1) {
                    // An encrypted type-1 connect switches the adapter into encrypted mode. For
                    // example, with encrypted false and a report of type 1, state 0, enc 1, the
                    // flag turns true and later type-1 sends check encChannelState. notifyState
                    // was skipped above because the flag was still false at that point.
                    if (!this.encrypted) {
                        TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("onDeviceConnectStateChanged: overwrite encOn "), this.encrypted, "handoff-OnehopDeviceModuleAdapter");
                        this.encrypted = true;
                    }
                } else if (enc != 0) {
                    TextHelper.logWarnBuilderInt(TextHelper.buildFiveParts("onDeviceConnectStateChanged: invalid enc ", enc, " type ", type, " state "), state, "handoff-OnehopDeviceModuleAdapter");
                }
                // Replays dataQueue whichever type-1 channel came up.
                sendPendingData(type, this.dataQueue);
            } else if (type == 2) {
                if (enc != 1) {
                    TextHelper.logWarnStringInt("onDeviceConnectStateChanged: fChannel enc ", enc, "handoff-OnehopDeviceModuleAdapter");
                }
                sendPendingData(type, this.fileQueue);
            } else {
                TextHelper.logWarnStringInt("onDeviceConnectStateChanged: unknow type ", type, "handoff-OnehopDeviceModuleAdapter");
            }
        } else {
            Log.w("handoff-OnehopDeviceModuleAdapter", TextHelper.buildStringIntString("onDeviceConnectStateChanged: fail ", state, " encOn ").append(this.encrypted).append(" enc ").append(enc).toString());
        }
    }

    public final void handleChannelDisconnected(int type, boolean enc) {
        LogUtils.logInfo("handoff-OnehopDeviceModuleAdapter", "handleChannelDisconnected: type " + type + " enc " + enc);
    }

    /**
     * Removes entries queued more than 2000 ms ago. An item stamped at t is dropped when flushed
     * at t+2500 and kept at t+1500. Each removal is logged with the masked device id.
     */
    public final void flushOutdatedQueue(List<QueuedData> queue, String maskedDeviceId) {
        synchronized (this.queueLock) {
            Iterator<QueuedData> it = queue.iterator();
            LogUtils.logInfo("handoff-OnehopDeviceModuleAdapter", "flushOutdatedQueueData list " + queue);
            while (it.hasNext()) {
                if (System.currentTimeMillis() - it.next().timestamp > 2000) {
                    it.remove();
                    Log.w("handoff-OnehopDeviceModuleAdapter", "flushOutdatedQueueData: Remove data from Queue. deviceId : " + maskedDeviceId);
                }
            }
        }
    }

    /**
     * Each item is posted to the handler and removed from the queue under queueLock, so the sends
     * run later on the handler thread once the lock is released. If the channel has dropped again
     * by then, hicomSendData queues the item once more and restarts discovery.
     */
    public final void sendPendingData(final int type, final List<QueuedData> queue) {
        LogUtils.logInfo("handoff-OnehopDeviceModuleAdapter", TextHelper.buildStringIntString("sendPendingDataInQueue type ", type, " size ").append(queue.size()).toString());
        synchronized (this.queueLock) {
            Iterator<QueuedData> it = queue.iterator();
            while (it.hasNext()) {
                final QueuedData item = it.next();
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        DeviceModuleAdapter.this.hicomSendData(type, item.data, item.length, item.reservedInfo);
                    }
                });
                it.remove();
            }
        }
    }

    /**
     * The file callback runs while fileChannelLock is held; with no file channel the update is
     * only logged.
     */
    public final void handleSendFileUpdate(int state) {
        synchronized (this.fileChannelLock) {
            if (this.fileChannel != null) {
                FileChannel.FileChannelCallback callback = this.fileChannel.callback;
                if (callback != null) {
                    callback.onSendFileUpdate(this.fileChannel.deviceId, state);
                }
            } else {
                Log.w("handoff-OnehopDeviceModuleAdapter", "handleSendFileUpdate: null mFileChannel");
            }
        }
    }

    /**
     * Replaces the channel adapter's listener with connectCallback and starts discovery; 0 means
     * discovery began, not that a channel is open. With no channel adapter it reports -1 through
     * notifyState, which clears the queues, and returns -127.
     */
    public final int handleDeviceFind() {
        LogUtils.logInfo("handoff-OnehopDeviceModuleAdapter", "handleDeviceFindForConnect");
        if (this.adapter != null) {
            this.adapter.listener = this.connectCallback;
            this.adapter.startDeviceFind();
            return 0;
        }
        Log.e("handoff-OnehopDeviceModuleAdapter", "handleDeviceFindForConnect: moduleAdapter is null");
        notifyState(-1);
        return -127;
    }

    /**
     * Any type other than 1 is recorded as a pending file connect. No HicomApi connect is made
     * here; only discovery is started.
     */
    public final int connectDevice(int type) {
        if (type == 1) {
            this.dataChannelPending = true;
        } else {
            this.filePending = true;
        }
        LogUtils.logInfo("handoff-OnehopDeviceModuleAdapter", "connectDevice: to DeviceFind type " + type);
        return handleDeviceFind();
    }

    /**
     * Sends reserved info such as {"encrypt":1} and retries once when allowed. On success a type-1
     * channel's state, chosen by enc, or otherwise the file state becomes -2. A JSON failure
     * returns -127 without changing any state.
     */
    public final int hicomDisconnectDevice(int type, boolean enc) {
        LogUtils.logInfo("handoff-OnehopDeviceModuleAdapter", "hicomDisconnectDevice type " + type);
        JSONObject rsvInfo = new JSONObject();
        try {
            rsvInfo.put("encrypt", convertEncryption(enc));
            int ret = HicomApi.getInstance().disconnectDevice(this.deviceId, this.moduleName, type, rsvInfo.toString());
            if (ret != 0 && canRetryRegister(ret)) {
                int retryRet = HicomApi.getInstance().disconnectDevice(this.deviceId, this.moduleName, type, rsvInfo.toString());
                TextHelper.logWarnStringInt("hicomDisconnectDevice: re-register and retry regResult ", retryRet, "handoff-OnehopDeviceModuleAdapter");
                ret = retryRet;
            }
            if (ret == 0) {
                if (type == 1) {
                    if (enc) {
                        this.encChannelState = -2;
                    } else {
                        this.plainChannelState = -2;
                    }
                } else {
                    this.fileChannelState = -2;
                }
            }
            return ret;
        } catch (JSONException e) {
            Log.e("handoff-OnehopDeviceModuleAdapter", "hicomDisconnectDevice: Occur json error when disconnect device");
            return -127;
        }
    }

    /**
     * Builds reserved info with encrypt 1 or 0, plus serviceType while encrypted, and asks
     * HicomApi to connect the given channel type. A JSON failure reports -4 and returns -127.
     */
    public static int hicomConnectDevice(DeviceModuleAdapter deviceAdapter, int type) {
        int ret;
        boolean encOpen = deviceAdapter.encrypted;
        JSONObject rsvInfo = new JSONObject();
        try {
            int encryptValue = deviceAdapter.convertEncryption(encOpen);
            rsvInfo.put("encrypt", encryptValue);
            if (encOpen) {
                rsvInfo.put("hichainServiceType", deviceAdapter.serviceType);
            }
            ret = HicomApi.getInstance().connectDevice(deviceAdapter.deviceId, deviceAdapter.moduleName, type, rsvInfo.toString());
            LogUtils.logInfo("handoff-OnehopDeviceModuleAdapter", "hicomConnectDevice type " + type + " rsvInfo " + rsvInfo.toString() + " result " + ret);
        } catch (JSONException e) {
            Log.e("handoff-OnehopDeviceModuleAdapter", "hicomConnectDevice: Occur json error when connect device");
            deviceAdapter.notifyState(-4);
            return -127;
        }
        // Without a retry, -6 restarts discovery and reports nothing; any other result, including
        // 0, goes to notifyState. The retry path below treats its own result the same way.
        if (!(ret != 0 && deviceAdapter.canRetryRegister(ret))) {
            if (ret == -6) {
                deviceAdapter.handleDeviceFind();
                return ret;
            }
            deviceAdapter.notifyState(ret);
            return ret;
        }
        int retryRet = HicomApi.getInstance().connectDevice(deviceAdapter.deviceId, deviceAdapter.moduleName, type, rsvInfo.toString());
        TextHelper.logWarnStringInt("hicomConnectDevice: re-register and retry regResult ", retryRet, "handoff-OnehopDeviceModuleAdapter");
        if (retryRet == -6) {
            deviceAdapter.handleDeviceFind();
            return retryRet;
        }
        deviceAdapter.notifyState(retryRet);
        return retryRet;
    }

    /**
     * Leaves the decision to the channel adapter; with no channel adapter it never retries.
     */
    public final boolean canRetryRegister(int ret) {
        if (this.adapter != null) {
            return this.adapter.retryRegisterIfNeeded(ret);
        }
        String sb = TextHelper.startBuilder("checkHiComFailForRetryRegister moduleAdpter ").append(this.adapter).toString();
        Log.w("handoff-OnehopDeviceModuleAdapter", sb);
        return false;
    }

    /**
     * Sets the service type sent with encrypted connects and turns on encryption; calling it twice
     * only adds a warning.
     */
    public final void setDevicePaired() {
        this.serviceType = "OneHopBelneVex";
        LogUtils.logInfo("handoff-OnehopDeviceModuleAdapter", "setDevicePaired");
        if (this.encrypted) {
            Log.w("handoff-OnehopDeviceModuleAdapter", "setDevicePaired already in enc state");
        }
        this.encrypted = true;
    }

    /**
     * Only the flag is cleared, so serviceType keeps its paired value.
     */
    public final void unPair() {
        TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("unPair: encOn "), this.encrypted, "handoff-OnehopDeviceModuleAdapter");
        this.encrypted = false;
    }

    /**
     * Maps the flag to the 1 or 0 carried in the encrypt key of reserved info.
     */
    public final int convertEncryption(boolean encOpen) {
        SinkLogHelper.logStringAndFlag("convertHicomEncryptionStatus ", encOpen, "handoff-OnehopDeviceModuleAdapter");
        if (encOpen) {
            return 1;
        }
        return 0;
    }

    /**
     * A queued payload with the time it was queued; flushOutdatedQueue uses the timestamp to find
     * entries older than 2000 ms.
     */
    public static final class QueuedData {
        public byte[] data;
        public int length;
        public String reservedInfo;
        public long timestamp;

        public QueuedData(byte[] data, int length, String reservedInfo, long timestamp) {
            if (data != null) {
                // A private copy, so the queued bytes stay fixed until the item is replayed.
                this.data = data.clone();
            } else {
                this.data = null;
            }
            this.length = length;
            this.reservedInfo = reservedInfo;
            this.timestamp = timestamp;
        }
    }
}
