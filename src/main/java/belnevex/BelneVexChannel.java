/*
 * Routes JSON messages between this device and peer devices over Onehop data and file channels.
 * Bytes arriving on onehopDataListener are parsed as UTF-8 JSON and split by operateTag:
 * authentication payloads go to the session's HiChainManager, while requests are dispatched by
 * their numeric request_method_name to handlers that query media, watch directories, unbind, show
 * a pairing dialog or report ability. One DeviceModuleAdapter per peer is kept in deviceModules
 * and is created on connect, or on demand before a send. belneVexInfoMap records, per peer and
 * package, when a watch request last arrived, and a timer started in the constructor prunes stale
 * entries and disconnects peers that have none left.
 */
package belnevex;

import android.emcom.OnehopDeviceInfo;
import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.continuity.ui.showview.DialogViewManager;

import app.handoff.model.PairDevice;
import app.handoff.session2.PhoneHandoffSession;
import app.handoff2.TextHelper;
import handoff.security.HiChainManager;
import handoff11.DataChannel;
import handoff11.DeviceModuleAdapter;
import handoff11.FileChannel;
import handoff11.OnehopChannelAdapter;
import util.CommUtils;
import util.LogUtils;
import util.MultiUserUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通信通道类
 *
 */
public final class BelneVexChannel {

    public static final String TAG = TextHelper.appendSimpleName(BelneVexChannel.class, TextHelper.startBuilder("BelneVex-"));

    public String currentDeviceId = null;

    /**
     * Outer key is a peer device id, inner key is a package name, and each value carries the time
     * of its last refresh. Every access in this class except the timer's emptiness check
     * synchronizes on this map itself, so new code touching it should lock the same object.
     */
    public HashMap<String, HashMap<String, BelneVexInfo>> belneVexInfoMap = new HashMap<>();

    /**
     * Must be assigned before createDeviceModule runs, because that method calls into it without a
     * null check.
     */
    public OnehopChannelAdapter deviceModuleFactory;

    /**
     * Keyed by the plain device id produced by parseDeviceIdJson, not the JSON-wrapped id seen in
     * callbacks; createDeviceModule wraps the id again before asking the factory.
     */
    public HashMap<String, DeviceModuleAdapter> deviceModules = new HashMap<>();

    public PairDevice pendingPairRequest = null;

    public OnehopChannelAdapter.DeviceCallback onehopDeviceListener = new OnehopChannelAdapter.DeviceCallback() {

        // Creates a device module for a newly connected Onehop device.
        @Override
        public boolean onDeviceConnected(String peerDeviceId, int result) {
            // Only result 0 creates a module. The peer id arrives wrapped and is parsed before
            // lookup, so a second connect for the same device reuses the stored adapter instead of
            // opening new channels. The method returns true for result 0 whether or not a module
            // was created.
            if (result == 0) {
                LogUtils.checkModuleLoggable(TAG);
                String deviceId = BelneVexUtils.parseDeviceIdJson(peerDeviceId);
                DeviceModuleAdapter adapter = deviceModules.get(deviceId);
                if (adapter == null) {
                    createDeviceModule(deviceId);
                }
                return true;
            } else {
                return false;
            }
        }

        // List changes are ignored; in this class modules come only from onDeviceConnected or from
        // a send that finds no adapter.
        @Override
        public void onOnehopDeviceListChanged(List<OnehopDeviceInfo> deviceInfos) {
        }
    };

    /**
     * Receives incoming data from every module whose data channel was opened with this callback,
     * which covers both createDeviceModule and sendMessageByHiCom.
     */
    public DataChannel.DataChannelCallback onehopDataListener = new DataChannel.DataChannelCallback() {

        // Devices receive a data message through Onehop.
        @Override
        public void onDataReceived(String peerId, byte[] byteData) {
            // Empty payloads are dropped before the owner check, so they never cause a non-primary
            // process to exit.
            if (byteData.length == 0) {
                Log.w(TAG, "Data received from Onehop is empty.");
                return;
            }

            // Messages are handled only in the owner user's primary process; see isOwnerProcess
            // for the exit path.
            if (!isOwnerProcess()) {
                return;
            }

            try {
                // Malformed JSON throws and ends in the catch below, so the sender gets no reply
                // at all.
                JSONObject dataJson = new JSONObject(new String(byteData, StandardCharsets.UTF_8));
                String operateTag = dataJson.optString("operateTag", "");
                String deviceId = BelneVexUtils.parseDeviceIdJson(peerId);
                String serial_number = dataJson.optString("serial_number");
                // optInt yields 0 for an absent key, so the request code wins when present and
                // non-zero, otherwise the response code is used; for {"response_method_name":13}
                // this logs 13, and with neither key it logs 0.
                int methodName = dataJson.optInt("request_method_name") != 0 ? dataJson.optInt("request_method_name")
                        : dataJson.optInt("response_method_name");
                LogUtils.logInfo(TAG, "Data received from : " + buildLogMessage(deviceId, serial_number, methodName, operateTag, byteData.length));

                // Authentication traffic is routed to the session's HiChainManager as UTF-8 bytes;
                // it is silently skipped when the value is empty or no manager is set.
                if ("requestFromServer".equals(operateTag)) {
                    String authMsg = dataJson.optString("response_method_value", null);
                    if (!TextUtils.isEmpty(authMsg)) {
                        PhoneHandoffSession session = PhoneHandoffSession.InstanceHolder.instance;
                        byte[] authData = CommUtils.stringToUtf8Bytes(authMsg);
                        HiChainManager hiChainManager = session.hiChainConn;
                        if (hiChainManager != null) {
                            hiChainManager.processReceivedData(authData);
                        }
                    }
                } else if ("requestFromBelnevex".equals(operateTag)) {
                    // The raw, still-wrapped peer id is stored in the request so each handler can
                    // recover the sender and parse it again.
                    dataJson.put("hicom_response_device_id", peerId);
                    dispatchRequest(dataJson);
                } else {
                    // Any other tag, including a missing one (defaulted to ""), is logged and
                    // dropped without a reply.
                    Log.e(TAG, "Process Onehop data dispatch error.");
                }
            } catch (JSONException e) {
                Log.e(TAG, "Process Onehop data json error.");
            }
        }

        // The user check comes first: a non-owner user only returns false, while the owner user
        // running outside the primary process makes the process exit before returning false.
        private boolean isOwnerProcess() {
            if (!MultiUserUtils.getInstance().isOwnerUser(OneHopApplication.themeContext)) {
                Log.w(BelneVexUtils.TAG, "isOwnerProcess:current user is not device owner. Skip");
                return false;
            }
            if (!MultiUserUtils.getInstance().isPrimaryUserProcess()) {
                Log.w(BelneVexUtils.TAG, "isOwnerProcess:CloseRangeListenerService current process is not owner!");
                MultiUserUtils.getInstance().exitProcess();
                return false;
            }
            return true;
        }

        // 发送数据是否成功
        // Devices receive the status information of the data message sent through Onehop.
        @Override
        public void onSendStatus(String peerId, int result) {
            // The result code is not examined here; a failed send triggers no retry or cleanup in
            // this class.
            String deviceId = BelneVexUtils.parseDeviceIdJson(peerId);
            BelneVexUtils.maskUdid(deviceId);
            LogUtils.checkModuleLoggable(TAG);
        }
    };

    /**
     * Shared by every getFileChannel call in this class, so all file channels report to one
     * callback.
     */
    public BelneVexDeviceCallback belneVexDeviceCallback = new BelneVexDeviceCallback();

    /**
     * The timer first fires after 1 second and then every 10 seconds. Because the age is checked
     * only at each tick, an entry last refreshed at t=0 is removed at the first tick after 35
     * seconds, somewhere between 35 and 45 seconds.
     */
    public BelneVexChannel() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // With no peers tracked, every directory observer is stopped and the registry
                // emptied on each tick; watching resumes only when responseGetMediaDirs calls
                // startWatchDir again.
                if (belneVexInfoMap.isEmpty()) {
                    // 停止监听相机和共享目录
                    FileWatcherRegistry watcherRegistry = FileWatcherRegistry.Holder.INSTANCE;
                    for (Map.Entry<String, FileObserver> entry : watcherRegistry.observers.entrySet()) {
                        entry.getValue().stopWatching();
                    }
                    watcherRegistry.observers.clear();
                } else {
                    // Locks the same map that responseStartWatchFolder and responseUnbindDevice
                    // lock, so a timestamp refresh cannot interleave with this pruning pass.
                    synchronized (belneVexInfoMap) {
                        Iterator<Map.Entry<String, HashMap<String, BelneVexInfo>>> iterator = belneVexInfoMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, HashMap<String, BelneVexInfo>> deviceEntry = iterator.next();
                            HashMap<String, BelneVexInfo> packageMap = deviceEntry.getValue();
                            Iterator<Map.Entry<String, BelneVexInfo>> packageIterator = packageMap.entrySet().iterator();
                            while (packageIterator.hasNext()) {
                                Map.Entry<String, BelneVexInfo> packageEntry = packageIterator.next();
                                BelneVexInfo belneVexInfo = packageEntry.getValue();
                                // 超过35秒未刷新，认为手机设备未与服务端保持连接状态
                                if ((System.currentTimeMillis() - belneVexInfo.timestamp) > 35000) {
                                    // Example: timestamp 100000 and now 136000 gives 36000 >
                                    // 35000, so the entry goes; an age of exactly 35000 is kept.
                                    // Removal goes through the iterator, since removing from the
                                    // map directly during iteration would throw
                                    // ConcurrentModificationException.
                                    String packageName = packageEntry.getKey();
                                    Log.w(TAG, "Remove belneVexInfo from map. PackageMap remove : " + packageName);
                                    // 移除过期连接时，不立即断开deviceChannel
                                    packageIterator.remove();
                                }
                            }
                            // When a peer's last package expires, its module is disconnected,
                            // state 0 is reported, and the peer is dropped from the map. The
                            // adapter stays in deviceModules, so a later send reuses it instead of
                            // creating another.
                            if (packageMap.isEmpty()) {
                                // 调用底层断链，不需要断开session连接
                                DeviceModuleAdapter moduleAdapter = deviceModules.get(deviceEntry.getKey());
                                if (moduleAdapter != null) {
                                    moduleAdapter.disconnect();
                                }
                                Log.w(TAG, "Remove belneVexInfo from map. DeviceId remove : " + BelneVexUtils.maskUdid(deviceEntry.getKey()));
                                DeviceConnectManager.DeviceConnectManagerHolder.INSTANCE.notifyConnectStateChanged(deviceEntry.getKey(), 0);
                                iterator.remove();
                            }
                        }
                    }
                }
            }
        }, 1000, 10000);
    }

    /**
     * Holds the single shared instance created when this holder class is initialized; the request
     * handlers reach state through it rather than through this.
     */
    public static final class InstanceHolder {
        public static BelneVexChannel instance = new BelneVexChannel();
    }

    /**
     * An absent request_method_name defaults to -1 and lands in the default branch. Each code
     * listed maps to exactly one handler; unknown codes are logged and get no reply.
     */
    private void dispatchRequest(JSONObject dataJson) {
        int methodName = dataJson.optInt("request_method_name", -1);
        switch (methodName) {
            case 2:
                responseGetMediaDirs(dataJson);
                break;
            case 16:
                responseGetThumbByPath(dataJson);
                break;
            case 4:
                responseGetMediaByDir(dataJson);
                break;
            case 5:
                responseGetDirInfo(dataJson);
                break;
            case 6:
                responseGetFileByPath(dataJson);
                break;
            case 7:
                responseStartWatchFolder(dataJson);
                break;
            case 12:
                responseUnbindDevice(dataJson);
                break;
            case 13:
                getUserConfirm(dataJson);
                break;
            case 14:
                responseChangeAbility(dataJson);
                break;
            default:
                Log.w(TAG, "Process data from BelneVex dispatch error.");
        }
    }

    private void responseGetMediaDirs(JSONObject requestJson) {
        // 返回第一层级的目录
        JSONArray dirInfoArray = MediaInfoQuery.Holder.instance.queryDirs("");
        ResponseSender.sendResponse(requestJson, dirInfoArray);
        int length = dirInfoArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject object = dirInfoArray.optJSONObject(i);
            FileWatcherRegistry.Holder.INSTANCE.startWatchDir(object.optString("dirPath"));
            LogUtils.logInfo(ResponseSender.LOG_TAG, "Start watch camera or share dir changes.");
        }
    }

    // 通过文件通道发送请求中指定路径的文件
    private void responseGetFileByPath(JSONObject requestJson) {
        try {
            // The filePaths string is echoed in the response, and the same para object goes to
            // sendFileByHiCom, which also reads dirPath from it.
            JSONObject paraJson = requestJson.optJSONObject("request_method_para");
            String filePaths = paraJson.optString("filePaths", "");
            JSONObject resultJson = new JSONObject();
            resultJson.put("filePaths", filePaths);
            JSONObject responseJson = BelneVexUtils.wrapResponse(requestJson, resultJson);
            // The wrapped peer id is parsed to the plain form here; sendFileByHiCom wraps it again
            // when it builds the envelope.
            String peerId = requestJson.optString("hicom_response_device_id", "");
            String packageName = requestJson.optString("packageName", "");
            InstanceHolder.instance.sendFileByHiCom(BelneVexUtils.parseDeviceIdJson(peerId), packageName, paraJson,
                    responseJson);
        } catch (JSONException e) {
            Log.e(ResponseSender.LOG_TAG, "Occur json error when get media content by path.");
        }
    }

    private void responseGetThumbByPath(JSONObject requestJson) {
        // 获取文件缩略图,JSONObject类型(缩略图信息数组)
        JSONObject resultJson = new JSONObject();
        JSONArray thumbInfoArr = new JSONArray();
        try {
            // A missing request_method_para throws and ends in the catch, so no reply is sent. A
            // query that finds nothing still replies, with an empty mediaInfoArray.
            JSONObject paraJson = requestJson.getJSONObject("request_method_para");
            List<FileInfo> fileInfoList = MediaInfoQuery.Holder.instance.queryMediaByFilePaths(paraJson);
            if (fileInfoList != null && !fileInfoList.isEmpty()) {
                for (FileInfo fileInfo : fileInfoList) {
                    thumbInfoArr.put(fileInfo.toJson());
                }
            }

            resultJson.put("mediaInfoArray", thumbInfoArr);
            ResponseSender.sendResponse(requestJson, resultJson);
        } catch (JSONException e) {
            Log.e(ResponseSender.LOG_TAG, "Occur json error when get thumb info by path.");
        }
    }

    // 返回请求目录的第一条目录信息
    private void responseGetDirInfo(JSONObject requestJson) {
        JSONObject paraJson = requestJson.optJSONObject("request_method_para");
        // Only the first matching directory is returned; an empty result sends nothing, so the
        // requester receives no reply.
        JSONArray dirInfoArray = MediaInfoQuery.Holder.instance.queryDirs(paraJson.optString("dirPath"));
        if (dirInfoArray.length() > 0) {
            ResponseSender.sendResponse(requestJson, dirInfoArray.optJSONObject(0));
        }
    }

    private void responseUnbindDevice(JSONObject requestJson) {
        // The session is torn down before the local pair state: authenticate runs with this
        // device's udid (empty when absent) and the peer id, and then the session disconnects.
        String peerId = BelneVexUtils.parseDeviceIdJson(requestJson.optString("hicom_response_device_id", ""));
        String udid = "";
        if (BelneVexUtils.getUdid().isPresent()) {
            udid = BelneVexUtils.getUdid().get();
        }
        PhoneHandoffSession.InstanceHolder.instance.authenticate(null, udid, peerId, null);
        PhoneHandoffSession.InstanceHolder.instance.disconnect();

        DeviceModuleAdapter moduleAdapter = InstanceHolder.instance.deviceModules.get(peerId);
        // Without a module, neither the unpair nor the unregister happens, but the tracking entry
        // and any later disconnect below still run.
        if (moduleAdapter == null) {
            Log.w(TAG, "Change device pair status failed.");
        } else {
            LogUtils.logInfo(TAG, "Change device to unpaired.");
            moduleAdapter.unPair();
            DeviceConnectManager.DeviceConnectManagerHolder.INSTANCE.notifyConnectStateChanged(peerId, 0);
            if (DeviceConnectManager.DeviceConnectManagerHolder.INSTANCE.unRegisterDeviceConnectManager(peerId) == -1) {
                Log.e(TAG, "Unregister device connect manager error.");
            }
        }

        // Removing the peer under the map lock keeps the timer from pruning it concurrently; after
        // this the timer no longer sees the peer.
        synchronized (InstanceHolder.instance.belneVexInfoMap) {
            InstanceHolder.instance.belneVexInfoMap.remove(peerId);
        }
        // The adapter is looked up again and disconnected even after unPair; it stays in
        // deviceModules.
        DeviceModuleAdapter deviceModuleAdapter = InstanceHolder.instance.deviceModules.get(peerId);
        if (deviceModuleAdapter != null) {
            deviceModuleAdapter.disconnect();
        }
        LogUtils.logInfo(ResponseSender.LOG_TAG, "Unbind device success on phone.");
    }

    private void responseStartWatchFolder(JSONObject requestJson) {
        // The reply goes out before any tracking happens. Handling this request is the only place
        // in this class that refreshes a timestamp, so it acts as the keep-alive that stops the
        // timer pruning this peer and package.
        ResponseSender.sendResponse(requestJson, "ok");
        String peerId = BelneVexUtils.parseDeviceIdJson(requestJson.optString("hicom_response_device_id", ""));
        String packageName = requestJson.optString("packageName", "");
        String deviceId = requestJson.optString("request_device_id", "");

        synchronized (InstanceHolder.instance.belneVexInfoMap) {
            HashMap<String, BelneVexInfo> packageMap = InstanceHolder.instance.belneVexInfoMap.get(peerId);
            // Both creation branches build the same record; only an existing package entry takes a
            // different path, where just the timestamp is updated. addBelneVexInfo re-enters the
            // same monitor, which Java allows, so its pre-connect and registration run while the
            // lock is held.
            if (packageMap == null || packageMap.isEmpty()) {
                BelneVexInfo belneVexInfo = new BelneVexInfo(peerId, deviceId, packageName, System.currentTimeMillis());
                InstanceHolder.instance.addBelneVexInfo(belneVexInfo);
                LogUtils.checkModuleLoggable(ResponseSender.LOG_TAG);
            } else {
                BelneVexInfo info = packageMap.get(packageName);
                if (info == null) {
                    BelneVexInfo belneVexInfo = new BelneVexInfo(peerId, deviceId, packageName, System.currentTimeMillis());
                    InstanceHolder.instance.addBelneVexInfo(belneVexInfo);
                    LogUtils.checkModuleLoggable(ResponseSender.LOG_TAG);
                } else {
                    info.timestamp = System.currentTimeMillis();
                }
            }
        }
    }

    private void responseGetMediaByDir(JSONObject requestJson) {
        // 返回该目录的媒体信息
        JSONObject result = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            // A missing para object or dirPath throws and ends in the catch, so no reply is sent;
            // an empty media list still replies with an empty array.
            JSONObject paramJson = requestJson.getJSONObject("request_method_para");
            List<FileInfo> fileInfoList = MediaInfoQuery.Holder.instance.queryMediaByDir(paramJson);
            if (fileInfoList != null && !fileInfoList.isEmpty()) {
                for (FileInfo fileInfo : fileInfoList) {
                    jsonArray.put(fileInfo.toJson());
                }
            }
            result.put("dirPath", paramJson.getString("dirPath"));
            result.put("mediaInfoArray", jsonArray);
            ResponseSender.sendResponse(requestJson, result);
        } catch (JSONException e) {
            Log.e(ResponseSender.LOG_TAG, "Occur json error when get media info by dir.");
        }
    }

    private void getUserConfirm(JSONObject requestJson) {
        // Builds a PairDevice whose device id and network id are both the sender's plain id. The
        // dialog type 9 is not 7, so showPairingDialog then reports state 0. A request without
        // para is only logged and shows no dialog.
        String peerId = BelneVexUtils.parseDeviceIdJson(requestJson.optString("hicom_response_device_id", ""));
        JSONObject paramJson = requestJson.optJSONObject("request_method_para");
        if (paramJson == null) {
            Log.e(ResponseSender.LOG_TAG, "Get user confirm error. Request para is null.");
            return;
        }
        String deviceName = paramJson.optString("deviceName", "");

        PairDevice pairDevice = new PairDevice();
        pairDevice.setName(deviceName);
        pairDevice.setDeviceId(peerId);
        pairDevice.setNetworkId(peerId);
        // The confirm dialog lays itself out as a TV (model type 00000A).
        pairDevice.mLayoutType = "00000A";
        InstanceHolder.instance.showPairingDialog(pairDevice, 9);
    }

    // 回复设备能力为photo
    private void responseChangeAbility(JSONObject requestJson) {
        // The ability is fixed to "photo" for every requester; a JSON error is only logged, and
        // the response is still sent with whatever fields were set.
        String peerId = BelneVexUtils.parseDeviceIdJson(requestJson.optString("hicom_response_device_id", ""));
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("deviceId", peerId);
            resultJson.put("deviceAbility", "photo");
        } catch (JSONException e) {
            Log.e(ResponseSender.LOG_TAG, "Occur json error when change ability.");
        }
        ResponseSender.sendResponse(requestJson, resultJson);
    }

    /**
     * The first package seen for a device creates its inner map, with an initial capacity of 10.
     * Writing the inner map back each time is harmless when it already exists. Registration with
     * DeviceConnectManager runs on every add, not only the first, and a -1 result is only logged.
     */
    public void addBelneVexInfo(BelneVexInfo belneVexInfo) {
        synchronized (belneVexInfoMap) {
            HashMap<String, BelneVexInfo> packageMap = belneVexInfoMap.get(belneVexInfo.deviceId);
            if (packageMap == null) {
                packageMap = new HashMap<>(10);
            }
            packageMap.put(belneVexInfo.packageName, belneVexInfo);
            belneVexInfoMap.put(belneVexInfo.deviceId, packageMap);
        }

        // For this one package name, the file channel of the module stored under currentDeviceId
        // is pre-connected; note that this key is not the device id of the record being added.
        if ("com.huawei.gallery.tv".equals(belneVexInfo.packageName)) {
            DeviceModuleAdapter deviceModuleAdapter = deviceModules.get(currentDeviceId);
            if (deviceModuleAdapter != null) {
                FileChannel fileChannel = deviceModuleAdapter.getFileChannel(belneVexDeviceCallback);
                fileChannel.preConnect();
            }
        }
        LogUtils.logInfo(TAG, "Add BelneVex info to Map : " + BelneVexUtils.maskUdid(belneVexInfo.deviceId));
        if (DeviceConnectManager.DeviceConnectManagerHolder.INSTANCE.registerDeviceConnectManager(belneVexInfo.deviceId) == -1) {
            Log.e(TAG, "Register device connect manager error when add belneVex info to map.");
        }
    }

    /**
     * The plain id is wrapped as JSON for the factory, and the adapter is stored under the plain
     * id. A trusted device per the session's HiChain is marked paired, and then data and file
     * channels are opened with the shared callbacks. On failure nothing is stored and empty is
     * returned. Calling it for an id already present replaces the stored adapter, so callers check
     * deviceModules first.
     */
    public Optional<DeviceModuleAdapter> createDeviceModule(String deviceId) {
        DeviceModuleAdapter deviceModuleAdapter;
        LogUtils.checkModuleLoggable(TAG);
        Optional<DeviceModuleAdapter> optional = deviceModuleFactory.getDeviceModuleAdapter(BelneVexUtils.buildDeviceIdJson(deviceId));
        deviceModuleAdapter = optional.orElse(null);
        if (deviceModuleAdapter == null) {
            Log.e(TAG, "Generate new Onehop device error.");
            return Optional.empty();
        }
        deviceModules.put(deviceId, deviceModuleAdapter);

        if (PhoneHandoffSession.InstanceHolder.instance.hiChainConn.isDeviceTrusted(deviceId.getBytes(StandardCharsets.UTF_8))) {
            LogUtils.logInfo(TAG, "Set device paired.");
            deviceModuleAdapter.setDevicePaired();
        }

        deviceModuleAdapter.getDataChannel(onehopDataListener);
        deviceModuleAdapter.getFileChannel(belneVexDeviceCallback);
        return Optional.of(deviceModuleAdapter);
    }

    /**
     * Only type 7 reports connect state 2; every other type, including the 9 used by
     * getUserConfirm, reports 0.
     */
    public void showPairingDialog(PairDevice pairDevice, int type) {
        LogUtils.checkModuleLoggable(TAG);
        DialogViewManager.getInstance().showDeviceDialog(pairDevice, type);
        if (type == 7) {
            DeviceConnectManager.DeviceConnectManagerHolder.INSTANCE.notifyConnectStateChanged(pairDevice.getDeviceId(), 2);
        } else {
            DeviceConnectManager.DeviceConnectManagerHolder.INSTANCE.notifyConnectStateChanged(pairDevice.getDeviceId(), 0);
        }
    }

    /**
     * Cancels the pending "PAKE_SESSION" request and disconnects the session before telling the
     * peer; the message uses code 12 and carries this device's udid, or "" when absent.
     */
    public void notifyUnbind(PairDevice pairDevice) {
        try {
            PhoneHandoffSession.InstanceHolder.instance.hiChainConn.authManager.cancelRequest("PAKE_SESSION");
            PhoneHandoffSession.InstanceHolder.instance.disconnect();
            String udid = BelneVexUtils.getUdid().orElse("");
            JSONObject data = new JSONObject();
            data.put("deviceId", udid);
            JSONObject request = BelneVexUtils.buildResponse("", udid,
                    12, data);
            sendMessageByHiCom(pairDevice.getDeviceId(), "responseFromPhone", "", request);
        } catch (JSONException e) {
            Log.e(TAG, "Occur json error when notify home vision unbind.");
        }
    }

    /**
     * Sends code 13 with this device's udid and the result. The message goes out, and the module
     * is marked paired, only when an adapter exists for the device; the connect state is reported
     * either way, as 2 for result 0 and 0 otherwise.
     */
    public void notifyBindResult(PairDevice pairDevice, int result) {
        try {
            LogUtils.checkModuleLoggable(TAG);
            Optional<String> optional = BelneVexUtils.getUdid();
            JSONObject data = new JSONObject();
            data.put("deviceId", optional.orElse(""));
            data.put("result", result);
            JSONObject request = BelneVexUtils.buildResponse(pairDevice.getPackageName(), optional.orElse(""),
                    13, data);
            DeviceModuleAdapter moduleAdapter = deviceModules.get(pairDevice.getDeviceId());
            if (moduleAdapter != null) {
                LogUtils.checkModuleLoggable(TAG);
                moduleAdapter.setDevicePaired();
                sendMessageByHiCom(pairDevice.getDeviceId(), "responseFromPhone", "", request);
            }
            if (result == 0) {
                DeviceConnectManager.DeviceConnectManagerHolder.INSTANCE.notifyConnectStateChanged(pairDevice.getDeviceId(), 2);
            } else {
                DeviceConnectManager.DeviceConnectManagerHolder.INSTANCE.notifyConnectStateChanged(pairDevice.getDeviceId(), 0);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Occur json error when notify bind success.");
        }
    }

    /**
     * Both filePaths and dirPath must be present in the request; if either is missing getString
     * throws, the catch logs, and no file is sent. The envelope fields are written into the
     * caller's response object before the file is sent.
     */
    public void sendFileByHiCom(String peerId, String packageName, JSONObject request,
                                JSONObject response) {
        if (TextUtils.isEmpty(peerId) || TextUtils.isEmpty("responseFromPhone")) {
            Log.w(TAG, "Send file by HiCom failed.");
            return;
        }
        try {
            response.put("operateTag", "responseFromPhone");
            response.put("packageName", packageName);
            response.put("hicom_response_device_id", BelneVexUtils.buildDeviceIdJson(peerId));
            String filePaths = request.getString("filePaths");
            String dirPath = request.getString("dirPath");

            // The existing adapter is preferred; otherwise one is created on demand, which also
            // opens its channels.
            DeviceModuleAdapter deviceModuleAdapter = deviceModules.get(peerId) != null ? deviceModules.get(peerId)
                    : createDeviceModule(peerId).orElse(null);
            if (deviceModuleAdapter == null) {
                Log.e(TAG, "There is no device module adapter to send file.");
                return;
            }
            FileChannel fileChannel = deviceModuleAdapter.getFileChannel(belneVexDeviceCallback);
            String responseStr = response.toString();
            fileChannel.sendFile(filePaths, dirPath, responseStr);
            String serial_number = response.optString("serial_number");
            LogUtils.logInfo(TAG, "Send file to : " + buildLogMessage(peerId, serial_number, 6, "responseFromPhone", 0));
        } catch (JSONException e) {
            Log.e(TAG, "Occur json error when send file by HiCom.");
        }
    }

    /**
     * The caller's request object is modified in place with the envelope fields and type 1, and
     * the whole JSON is then sent as one UTF-8 block. An empty peer id or tag returns early
     * without sending.
     */
    public void sendMessageByHiCom(String peerId, String operateTag, String packageName, JSONObject request) {
        if (TextUtils.isEmpty(peerId) || TextUtils.isEmpty(operateTag)) {
            Log.w(TAG, "Send message by HiCom failed.");
            return;
        }
        try {
            request.put("operateTag", operateTag);
            request.put("packageName", packageName);
            request.put("hicom_response_device_id", BelneVexUtils.buildDeviceIdJson(peerId));
            request.put("type", 1);

            DeviceModuleAdapter deviceModuleAdapter = deviceModules.get(peerId) != null ? deviceModules.get(peerId)
                    : createDeviceModule(peerId).orElse(null);
            if (deviceModuleAdapter == null) {
                Log.e(TAG, "There is no device module adapter to send message.");
                return;
            }
            DataChannel dataChannel = deviceModuleAdapter.getDataChannel(onehopDataListener);
            byte[] data = request.toString().getBytes(StandardCharsets.UTF_8);
            dataChannel.sendBlockData(data, data.length);

            String serial_number = request.optString("serial_number");
            // The method code is chosen with the same rule used on receive, so sent and received
            // log lines are comparable.
            int methodName = request.optInt("request_method_name") != 0 ? request.optInt("request_method_name")
                    : request.optInt("response_method_name");
            LogUtils.logInfo(TAG, "Send message to : " + buildLogMessage(peerId, serial_number, methodName, operateTag, data.length));
        } catch (JSONException e) {
            Log.e(TAG, "Occur json error when send message ByHiCom.");
        }
    }

    /**
     * For serial 7, method 6 and tag responseFromPhone with length 0, this yields the masked id
     * followed by " msgNum : 7 methodName : 6 operateTag : responseFromPhone len : 0".
     */
    public String buildLogMessage(String peerId, String serialNumber, int requestMethodName, String requestTag,
                                  int dataLength) {
        StringBuilder sb = new StringBuilder();
        sb.append(BelneVexUtils.maskUdid(peerId));
        sb.append(" msgNum : ").append(serialNumber);
        sb.append(" methodName : ").append(requestMethodName);
        sb.append(" operateTag : ").append(requestTag);
        sb.append(" len : ").append(dataLength);
        return sb.toString();
    }
}
