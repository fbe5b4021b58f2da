/*
 * Keeps one process-wide manager that connects nearby phones, reached through a one-hop channel
 * adapter, with local apps, reached through AppLogger.notifyDataEvent. init opens the database and
 * registers connectStateListener with the channel adapter. Each connected phone gets a cached
 * device adapter whose data and file channels report to dataListener and fileListener. Incoming
 * data is routed by its operateTag: client requests run a pake exchange with one phone at a time,
 * and phone responses are forwarded to apps and then handled by method number. A timer drops
 * phones not seen for two minutes, and release tears the adapters down.
 */
package belnevex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.emcom.OnehopDeviceInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.pcassistant.common.OneHopApplication;
import app.handoff11.AppLogger;
import handoff11.DataChannel;
import handoff11.DeviceModuleAdapter;
import handoff11.FileChannel;
import handoff11.OnehopChannelAdapter;
import app.handoff.session2.HandoffDeviceSession;
import app.decision.DispatchTask;
import app.handoff2.TextHelper;
import util.CommUtils;
import util.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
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
 * BelneVex manager class.
 *
 * @see belnevex.BelneVexDbHelper
 */
public final class BelneVexManager {
    /**
     * TAG of log.
     */
    public static final String LOG_TAG = TextHelper.appendSimpleName(BelneVexManager.class,
        TextHelper.startBuilder("BelneVex-"));

    /**
     * Age limit of 120000 ms (two minutes); the sweep drops a phone whose last-seen time is older
     * than this.
     */
    private static final long TIME_OUT_LIMIT = 1000 * 60 * 2;

    /**
     * The sweep runs every 10000 ms.
     */
    private static final long TIME_SCHEDULE = 1000 * 10;

    /**
     * The first sweep runs 1000 ms after construction.
     */
    private static final long TIME_DELAY = 1000;

    /**
     * Message code shared by timeoutHandler's sender and PakeTimeoutHandler; the handler ignores
     * any other code.
     */
    private static final int TIME_OUT_WHAT = 1;

    /**
     * Fallback package used by sendByHandOff when a caller passes an empty package name; it stays
     * null until assigned from outside this class.
     */
    public String defaultPackageName = null;

    /**
     * Set by init and cleared by release; while it is null, createDeviceAdapter builds nothing, so
     * no messages can be sent.
     */
    public OnehopChannelAdapter moduleAdapter;

    /**
     * Phone that currently holds the pake exchange; requests from any other phone are dropped
     * until PakeTimeoutHandler clears it.
     */
    public String connectedPhoneId = null;

    /**
     * Created in init; queryDeviceName and saveDevice dereference it, so init must run before any
     * device callback arrives.
     */
    public BelneVexDbHelper dbHelper;

    /**
     * Plain device id mapped to its last-seen time as a decimal millisecond string; it is written
     * only when a method 13 response reports result 0.
     */
    Map<String, String> lastSeenTimes = Collections.synchronizedMap(new HashMap<>());

    /**
     * Cache of device adapters keyed by the plain device id, not the json form given to the
     * channel adapter; createDeviceAdapter fills it and release clears it.
     */
    private HashMap<String, DeviceModuleAdapter> deviceAdapters = new HashMap<>();

    // handle hiChain pake request time out.
    public Handler timeoutHandler = new PakeTimeoutHandler(this);

    /**
     * Holder of the single BelneVexManager instance.
     */
    public static final class Holder {
        /**
         * Created when Holder is first loaded, which also starts the sweep timer in the instance
         * initializer.
         */
        public static BelneVexManager instance = new BelneVexManager();
    }

    {
        // The instance initializer runs during construction, so each instance starts its own
        // timer.
        Timer timer = new Timer();

        // Example: a phone last seen at 100000 and checked at 230000 is 130000 ms old, which
        // exceeds 120000, so the sweep disconnects its adapter and removes it.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Holds the map's own lock, so puts from dispatchResponse cannot interleave with
                // this iteration.
                synchronized (lastSeenTimes) {
                    Iterator<Map.Entry<String, String>> iterator = lastSeenTimes.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        String lastSeenTimeStr = entry.getValue();

                        try {
                            // A value that does not parse is only logged and stays in the map, so
                            // it is hit again on every sweep.
                            long lastSeenTime = Long.parseLong(lastSeenTimeStr);
                            long currentTime = System.currentTimeMillis();

                            if (currentTime - lastSeenTime > TIME_OUT_LIMIT) {
                                Log.w(LOG_TAG, "Remove phone from Map. DeviceId remove : "
                                    + BelneVexUtils.maskUdid(entry.getKey()));
                                DeviceModuleAdapter deviceAdapter = deviceAdapters.get(entry.getKey());
                                if (deviceAdapter != null) {
                                    deviceAdapter.disconnect();
                                }
                                // Removing through the iterator keeps the ongoing iteration valid.
                                iterator.remove();
                            }
                        } catch (NumberFormatException e) {
                            Log.e(LOG_TAG, "checkBelneVexMap: Number format exception");
                        }
                    }
                }
            }
        }, TIME_DELAY, TIME_SCHEDULE);
    }

    private BelneVexManager() {
    }

    /**
     * Registered with the channel adapter in init; gets connection state codes and device list
     * updates.
     */
    private OnehopChannelAdapter.DeviceCallback connectStateListener
        = new OnehopChannelAdapter.DeviceCallback() {
        @Override
        public boolean onDeviceConnected(String oneId, int stateCode) {
            // A null id is ignored and reported as not handled.
            if (oneId == null) {
                return false;
            }

            // Callback ids arrive in json form; the parsed plain id is the key used by
            // deviceAdapters.
            String deviceId = BelneVexUtils.parseDeviceIdJson(oneId);
            LogUtils.logInfo(LOG_TAG, "Onehop device connect status changed. ");

            // State 0 makes sure a device adapter exists; this is the only branch that returns
            // true.
            if (stateCode == 0) {
                // connected status
                if (deviceAdapters.get(deviceId) == null) {
                    createDeviceAdapter(deviceId);
                }
                return true;
            } else if (stateCode == -9 || stateCode == -10) {
                try {
                    JSONObject valueJson = new JSONObject();
                    valueJson.put("deviceId", deviceId);
                    valueJson.put("deviceName", queryDeviceName(deviceId));
                    valueJson.put("connectState", stateCode);

                    JSONObject responseJson = BelneVexUtils.buildResponse("", "", 15, valueJson);
                    sendByHandOff("com.huawei.mediacenter", responseJson);
                } catch (JSONException e) {
                    Log.e(BelneVexHandler.TAG, "Occur json error when notify connect state change.");
                }
            }
            return false;
        }

        @Override
        public void onOnehopDeviceListChanged(List<OnehopDeviceInfo> deviceList) {
            LogUtils.checkModuleLoggable(LOG_TAG);
            JSONArray devices = new JSONArray();

            // Each device becomes one json entry and updates its database row; a JSON error skips
            // only that device, and the whole list, possibly empty, is sent once under method
            // number 10.
            for (OnehopDeviceInfo device : deviceList) {
                try {
                    JSONObject deviceJson = new JSONObject();
                    deviceJson.put("deviceId", BelneVexUtils.parseDeviceIdJson(device.deviceId));
                    deviceJson.put("deviceName", device.deviceName);
                    deviceJson.put("deviceType", device.deviceType);
                    deviceJson.put("capabilityBitmapNum", device.capabilityBitmapNum);
                    // The bitmap is sent as text, for example "[1, 2]".
                    deviceJson.put("capabilityBitmap", Arrays.toString(device.capabilityBitmap));

                    devices.put(deviceJson);
                    // update device info in database
                    saveDevice(BelneVexUtils.parseDeviceIdJson(device.deviceId),
                        device.deviceName, device.deviceType);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Occur json error when handle devices changed.");
                }
            }

            JSONObject responseJson = BelneVexUtils.buildResponse("", "", 10, devices);
            sendByHandOff("com.huawei.mediacenter", responseJson);
        }
    };

    /* Data channel listener */
    private DataChannel.DataChannelCallback dataListener = new DataChannel.DataChannelCallback() {
        @Override
        public void onDataReceived(String oneId, byte[] data) {
            // An empty payload is logged and dropped without parsing.
            if (data.length == 0) {
                Log.w(LOG_TAG, "Data received from Onehop is empty.");
                return;
            }
            try {
                // The payload is parsed as UTF-8 JSON; any parse error ends in the catch below and
                // is only logged.
                JSONObject messageJson = new JSONObject(new String(data, StandardCharsets.UTF_8));
                String operateTag = messageJson.optString("operateTag", "");
                String targetDeviceId = BelneVexUtils.parseDeviceIdJson(oneId);

                String msgNum = messageJson.optString("serial_number");
                // optInt gives 0 for a missing key, so a message without a request method name
                // falls back to its response method name.
                int methodName = messageJson.optInt("request_method_name");
                if (methodName == 0) {
                    methodName = messageJson.optInt("response_method_name");
                }

                LogUtils.logInfo(LOG_TAG, "Data received from : "
                    + buildLogMessage(targetDeviceId, msgNum, methodName, operateTag, data.length));

                if ("requestFromClient".equals(operateTag)) {
                    // While another phone holds connectedPhoneId, its request is dropped.
                    if (connectedPhoneId != null && !connectedPhoneId.equals(targetDeviceId)) {
                        Log.e(LOG_TAG, "Connect home vision failed.");
                        return;
                    }
                    // ensure pairStatus is unpaired
                    setPairStatus(BelneVexUtils.parseDeviceIdJson(oneId), false);
                    // The local udid is needed as one side of the session; without it the request
                    // is dropped.
                    String desId = BelneVexUtils.getUdid().orElse(null);
                    if (desId == null) {
                        Log.e(LOG_TAG, "Connect home vision failed. Self id is null.");
                        return;
                    }
                    // reconnect HiChain when it is disconnected
                    if (!HandoffDeviceSession.InstanceHolder.instance.isConnected) {
                        LogUtils.logInfo(LOG_TAG, "reconnect when HiChain is disconnect.");
                        HandoffDeviceSession.InstanceHolder.instance.connect(OneHopApplication.themeContext);
                    }
                    String responseValue = messageJson.optString("response_method_value");
                    // response_method_value is itself a JSON string; message 1 starts a new
                    // session with the pin and arms a 5000 ms timeout. A value that is not valid
                    // JSON throws here, so connectedPhoneId is not set.
                    if (new JSONObject(responseValue).optInt("message", -1) == 1) {
                        HandoffDeviceSession.InstanceHolder.instance
                            .initSession(BelneVexUtils.pinCode, desId, targetDeviceId);
                        timeoutHandler.sendEmptyMessageDelayed(TIME_OUT_WHAT, 5000L);
                    }
                    // Claimed before the response data is processed, so requests from other phones
                    // are refused from now on.
                    connectedPhoneId = targetDeviceId;
                    HandoffDeviceSession.InstanceHolder.instance
                        .processPakeResponseData(CommUtils.stringToUtf8Bytes(responseValue));
                } else if ("responseFromPhone".equals(operateTag)) {
                    // Phone responses are forwarded to apps and then handled by method number.
                    dispatchResponse(BelneVexManager.this, methodName, messageJson, targetDeviceId);
                } else {
                    Log.e(LOG_TAG, "Process Onehop data dispatch error.");
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Process Onehop data json error.");
            }
        }

        @Override
        public void onSendStatus(String oneId, int stateCode) {
            // Only logs the send status; nothing else reacts to it.
            String maskedId = BelneVexUtils.parseDeviceIdJson(oneId);
            LogUtils.logInfo(LOG_TAG, "Send data update. " + BelneVexUtils.maskUdid(maskedId)
                + " status : " + stateCode);
        }
    };

    /* File channel listener */
    private FileChannel.FileChannelCallback fileListener = new FileChannel.FileChannelCallback() {
        @Override
        public void onSendFileUpdate(String oneId, int progress) {
            // Only logs progress.
            String maskedId = BelneVexUtils.parseDeviceIdJson(oneId);
            LogUtils.logInfo(LOG_TAG, "Send file update. " + BelneVexUtils.maskUdid(maskedId)
                + " status : " + progress);
        }

        @Override
        public void onFileError(String path) {
            try {
                LogUtils.logInfo(LOG_TAG, "File received from Onehop.");

                // The path argument is parsed as a JSON message and forwarded to the package named
                // inside it; a missing packageName throws and is only logged.
                JSONObject message = new JSONObject(path);
                sendByHandOff(message.getString("packageName"), message);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Process Onehop file json error.");
            }
        }
    };

    /**
     * Remove device info in map and disconnect its module adapter.
     *
     * @param deviceId phone id
     */
    void removePhone(String deviceId) {
        // An empty id is logged and ignored.
        if (TextUtils.isEmpty(deviceId)) {
            Log.e(LOG_TAG, "deviceId is empty when delete phone map.");
            return;
        }
        DeviceModuleAdapter moduleAdapter = deviceAdapters.get(deviceId);
        if (moduleAdapter != null) {
            moduleAdapter.disconnect();
        }

        // Only an id that is present is removed and logged.
        if (lastSeenTimes.containsKey(deviceId)) {
            this.lastSeenTimes.remove(deviceId);
            Log.w(LOG_TAG, "Delete phone from Map. DeviceId remove : " + BelneVexUtils.maskUdid(deviceId));
        }
    }

    /**
     * Returns empty when there is no channel adapter or it cannot give a device adapter; otherwise
     * caches the adapter, marks it paired if the session trusts the id's UTF-8 bytes, and attaches
     * both listeners.
     */
    private Optional<DeviceModuleAdapter> createDeviceAdapter(String deviceId) {
        LogUtils.checkModuleLoggable(LOG_TAG);
        if (moduleAdapter == null) {
            Log.e(LOG_TAG, "moduleAdapter is null.");
            return Optional.empty();
        }

        // The channel adapter expects the json form of the id.
        DeviceModuleAdapter deviceAdapter = (DeviceModuleAdapter) moduleAdapter.getDeviceModuleAdapter(
            BelneVexUtils.buildDeviceIdJson(deviceId)).orElse(null);
        if (deviceAdapter == null) {
            Log.e(LOG_TAG, "Generate new Onehop device error.");
            return Optional.empty();
        }
        deviceAdapters.put(deviceId, deviceAdapter);
        // check hiChain authStatus. authenticated device set device paired status
        if (HandoffDeviceSession.InstanceHolder.instance
            .isDeviceTrusted(deviceId.getBytes(StandardCharsets.UTF_8))) {
            LogUtils.logInfo(LOG_TAG, "Set device paired.");
            deviceAdapter.setDevicePaired();
        }
        // Attaching the listeners routes this device's incoming data and files into dataListener
        // and fileListener.
        deviceAdapter.getDataChannel(dataListener);
        deviceAdapter.getFileChannel(fileListener);
        return Optional.of(deviceAdapter);
    }

    /**
     * Initialize BelneVex manager class. Create database helper and module adapter.
     *
     * @param context Context
     * @see android.content.Context
     * @see belnevex.BelneVexDbHelper
     */
    public void init(Context context) {
        // The database is opened before the adapter is registered, because device callbacks read
        // and write it.
        dbHelper = new BelneVexDbHelper(context);
        dbHelper.database = dbHelper.getWritableDatabase();

        // Null when no channel adapter is available; later sends then log and return.
        moduleAdapter = (OnehopChannelAdapter) OnehopChannelAdapter.getChannelAdapter(connectStateListener).orElse(null);
    }

    /**
     * Handle a request the photo share app sent through HandOff: a QR code, a device search, the
     * trusted devices, a permission check, an ability exchange or an unbind is answered here; any
     * other request goes on to its device through HiCom.
     *
     * @param packageName package of the app that sent the request, used for the replies
     * @param dataJson    the request as a json string
     * @param context     context used to build the QR code
     */
    public void dispatchData(String packageName, String dataJson, Context context) {
        // Runs the task on the caller's thread, because run is called directly.
        new DispatchTask(this, packageName, dataJson, context, 3).run();
    }

    /**
     * Release module adapter, device adapters and threads.
     */
    public void release() {
        if (moduleAdapter != null) {
            moduleAdapter.unregisterModule();
            moduleAdapter = null;
        }

        deviceAdapters.clear();
        // Stops the shared executor as part of teardown.
        BelneVexExecutor.InstanceHolder.INSTANCE.executor.shutdown();
    }

    /**
     * Returns "" when the query gives no cursor or no rows; if several rows match, the last row's
     * name wins.
     */
    String queryDeviceName(String targetDeviceId) {
        String deviceName = "";

        Cursor cursor = dbHelper.queryDevices(
            new String[]{BelneVexDbHelper.DEVICE_NAME},
            new String[]{targetDeviceId})
            .orElse(null);
        if (cursor != null) {
            final int deviceNameColumnIndex = cursor.getColumnIndex(
                BelneVexDbHelper.DEVICE_NAME);
            while (cursor.moveToNext()) {
                deviceName = cursor.getString(deviceNameColumnIndex);
            }

            cursor.close();
        }

        return deviceName;
    }

    // Forward the phone's response by HandOff, then handle it by its method name.
    private static void dispatchResponse(BelneVexManager belneVexManager, int methodName,
        JSONObject message, String oneId) {
        // Forwarding first strips packageName, operateTag and hicom_response_device_id from the
        // message, so the handlers below see it without them.
        belneVexManager.sendByHandOff(message.optString("packageName"), message);
        if (methodName == 7) {
            BelneVexHandler.recordResponse(message);
        } else if (methodName == 8) {
            // media center get deviceId, deviceName in value.
            String responseDeviceId = message.optString("response_device_id", "");
            // optJSONObject gives null when the value is not a JSON object, and then nothing is
            // saved.
            JSONObject valueJson = message.optJSONObject("response_method_value");
            if (valueJson != null) {
                String deviceName = valueJson.optString("deviceName", "");
                // The device type defaults to 14 when absent.
                int deviceType = valueJson.optInt("deviceType", 14);
                Holder.instance.saveDevice(responseDeviceId,
                    deviceName, deviceType);
            }
            BelneVexHandler.recordResponse(message);
        } else if (methodName == 13) {
            String responseDeviceId = message.optString("response_device_id", "");
            JSONObject valueJson = message.optJSONObject("response_method_value");
            // Only result 0 refreshes the last-seen time, which keeps the phone alive through the
            // sweep.
            if (valueJson != null && valueJson.optInt("result", -1) == 0) {
                Holder.instance.lastSeenTimes.put(
                    responseDeviceId, String.valueOf(System.currentTimeMillis()));
            }
        } else if (methodName == 17) {
            // oneId here is already the plain id parsed by dataListener.
            belneVexManager.removePhone(oneId);
        } else if (methodName == 12) {
            BelneVexHandler.unbindDevice(message, null);
        } else {
            LogUtils.checkModuleLoggable(LOG_TAG);
        }
    }

    public void setPairStatus(String deviceId, boolean isPair) {
        DeviceModuleAdapter moduleAdapter = deviceAdapters.get(deviceId);
        // With no cached adapter, the change is logged and skipped.
        if (moduleAdapter == null) {
            Log.w(LOG_TAG, "Change device pair status failed.");
            return;
        }

        if (isPair) {
            LogUtils.logInfo(LOG_TAG, "Change device to paired.");
            moduleAdapter.setDevicePaired();
        } else {
            LogUtils.logInfo(LOG_TAG, "Change device to unpaired.");
            moduleAdapter.unPair();
        }
    }

    /**
     * Changes the caller's message: it removes the three routing keys and sets handoff_data_type 6
     * before sending; the returned result is only logged.
     */
    void sendByHandOff(String packageName, JSONObject message) {
        try {
            if (TextUtils.isEmpty(packageName)) {
                packageName = defaultPackageName;
            }
            message.remove("packageName");
            message.remove("operateTag");
            message.remove("hicom_response_device_id");

            message.put("handoff_data_type", 6);
            int result = AppLogger.notifyDataEvent(packageName, 6, message.toString());

            LogUtils.logInfo(LOG_TAG, "Send message by HandOff. PackageName : " + packageName
                + " result \uff1a" + result + " len : "
                + message.toString().getBytes(StandardCharsets.UTF_8).length);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Occur json error when send message by HandOff.");
        }
    }

    /**
     * Send HiCom messages to a device through its data channel.
     *
     * @param deviceId    deviceId of device message sends
     * @param operateTag  tag marks it is a request or response
     * @param packageName packageName of device message sends
     * @param message     json encoded HiCom message
     */
    public void sendByHiCom(String deviceId, String operateTag, String packageName,
        JSONObject message) {
        // Device id and tag are both required; otherwise nothing is sent.
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(operateTag)) {
            Log.w(LOG_TAG, "Send message by HiCom failed.");
            return;
        }
        try {
            // These routing fields let the receiver reply; sendResponse reads
            // hicom_response_device_id and packageName back from the request.
            message.put("operateTag", operateTag);
            message.put("packageName", packageName);
            message.put("hicom_response_device_id", BelneVexUtils.buildDeviceIdJson(deviceId));
            message.put("type", 1);

            // Check whether the adapter is in the map
            DeviceModuleAdapter javaAdapter = deviceAdapters.get(deviceId);

            // Uses the cached adapter, or creates one on first send.
            if (javaAdapter == null) {
                javaAdapter = createDeviceAdapter(deviceId).orElse(null);
            }

            if (javaAdapter == null) {
                Log.e(LOG_TAG, "There is no device module adapter to send message.");
                return;
            }

            // The length is a UTF-8 byte count, so "é" counts as 2.
            byte[] messageBuffer = message.toString().getBytes(StandardCharsets.UTF_8);
            javaAdapter.getDataChannel(dataListener)
                .sendBlockData(messageBuffer, messageBuffer.length);

            String msgNum = message.optString("serial_number");
            int methodName = message.optInt("request_method_name");
            if (methodName == 0) {
                methodName = message.optInt("response_method_name");
            }
            LogUtils.logInfo(LOG_TAG, "Send message to : " + buildLogMessage(deviceId, msgNum, methodName,
                operateTag, messageBuffer.length));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Occur json error when send message ByHiCom.");
        }
    }

    /**
     * Only updates an existing row matched by id and never inserts; an empty name is skipped so it
     * cannot overwrite a stored one, and nothing happens before init opens the database.
     */
    private void saveDevice(String maskedId, String deviceName, int deviceType) {
        LogUtils.checkModuleLoggable(LOG_TAG);
        if (TextUtils.isEmpty(deviceName)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(BelneVexDbHelper.DEVICE_ID, maskedId);
        values.put(BelneVexDbHelper.DEVICE_NAME, deviceName);
        values.put(BelneVexDbHelper.DEVICE_TYPE, deviceType);

        SQLiteDatabase database = dbHelper.database;
        if (database != null) {
            database.update(BelneVexDbHelper.TABLE_NAME, values,
                BelneVexDbHelper.DEVICE_ID + " = ?", new String[]{maskedId});
        }
    }

    /**
     * The device id is masked before logging.
     */
    private String buildLogMessage(String deviceId, String msgNum,
        int methodName, String operateTag, int dataLen) {
        return new StringBuilder()
            .append(BelneVexUtils.maskUdid(deviceId))
            .append(" msgNum : ").append(msgNum)
            .append(" methodName : ").append(methodName)
            .append(" operateTag : ").append(operateTag)
            .append(" len : ").append(dataLen)
            .toString();
    }

    /**
     * Handle HiChain pake request time out.
     */
    private static final class PakeTimeoutHandler extends Handler {
        private final BelneVexManager belneVexManager;

        private PakeTimeoutHandler(BelneVexManager belneVexManager) {
            super();
            this.belneVexManager = belneVexManager;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TIME_OUT_WHAT) {
                LogUtils.logInfo(LOG_TAG, "HiChain pake request time out.");
                // Clearing the id lets any phone start a new exchange.
                belneVexManager.connectedPhoneId = null;
            }
        }
    }
}
