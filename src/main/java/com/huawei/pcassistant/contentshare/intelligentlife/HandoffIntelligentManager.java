/*
 * Keeps a paired PC's device, service and connection-status records in a device-profile store up
 * to date, and forwards button events from PcDeviceManager to the channel's PcLogic owner. The
 * constructor saves the context and callbacks, stores the MAC and hashed id in static fields,
 * registers eventCallback with the PcDeviceManager singleton, and creates a handler on the handoff
 * thread. Every store write goes through AsyncExecutor with an action object, and each result is
 * only logged. putDeviceInfo writes the device, then its devInfo service, then status "1". The
 * delete paths remove the devInfo service and the device, then notify activityCallback.
 */
package com.huawei.pcassistant.contentshare.intelligentlife;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.profile.profile.DeviceProfile;
import com.huawei.profile.profile.DeviceProfileEx;
import com.huawei.profile.profile.ServiceCharacteristicProfile;
import com.huawei.profile.profile.ServiceProfile;

import app.handoff.ConnectPcManager;
import app.handoff.DeleteDeviceAction;
import app.handoff.PutDeviceAction;
import app.handoff.message3.ConnectionCallback;
import app.handoff.message3.IntelligentLifeHandler;
import app.handoff.service.ServiceCallback;
import app.handoff11.AppLogger;
import app.handoff12.HandoffThread;
import async.AsyncExecutor;
import handoff5.ChannelDataHolder;
import handoff5.PcLogic;
import handoff8.HandoffCallback;
import util.LogUtils;
import util.PairedDeviceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class HandoffIntelligentManager {
    /**
     * Static and shared by all instances; onCredibleDelete checks it against 2, and the value 2
     * forces a full delete instead of a status update.
     */
    public static int mode;

    public ServiceCallback callback;

    public EventReportCallback eventReportCallback;

    public boolean pendingDelete = false;

    public boolean pendingPut = false;

    public String prodId;
    /**
     * Static, so each new instance replaces the value for every caller;
     * AppLogger.hashDeviceId(brMac) is the device id in every record this class writes or deletes.
     */
    public static String brMac;
    public static String deviceName;
    public String deviceType;
    public byte[] pcFeatures;

    public IntelligentManagerHandler handler;

    public Context context;
    /**
     * Looked up from PairedDeviceStore by the raw MAC at construction time.
     */
    public static String hashedId;

    /**
     * Static listener told after every deleteDevice call; when null the deletion still happens and
     * only a log line is written.
     */
    public static ActivityCallback activityCallback;

    public HandoffIntelligentManager(Context context
            , int channelId, String brMac, byte[] pcFeatures
            , ServiceCallback callback
            , EventReportCallback eventReportCallback) {
        LogUtils.logInfo("HandoffInteglligentManagerNew", "start HandoffIntelligentManagerNew");

        this.context = context;
        this.callback = callback;
        this.eventReportCallback = eventReportCallback;
        HandoffIntelligentManager.brMac = brMac;
        // The clone keeps later changes to the caller's array out of the stored copy;
        // PcDeviceManager.init below still gets the caller's original array.
        if (pcFeatures != null) {
            this.pcFeatures = pcFeatures.clone();
        }

        mode = mode;

        // eventCallback is a field initializer, so it is already assigned when the constructor
        // body runs and can be passed here.
        PcDeviceManager.getInstance().init(context, eventCallback, channelId, pcFeatures);
        hashedId = PairedDeviceStore.getDeviceInfoField2(brMac);
        // Messages sent to this handler run on the shared handoff looper, not on the sender's
        // thread.
        handler = new IntelligentManagerHandler(HandoffThread.ensureLooper());
    }

    /**
     * Receives PC-side events; the button handlers assume eventReportCallback is a
     * ChannelDataHolder whose owner is a PcLogic, and only onClickDeleteDevice checks it for null
     * first.
     */
    public PcDeviceManager.IntelligentEventCallback eventCallback = new PcDeviceManager.IntelligentEventCallback() {
        @Override
        public void onCredibleDelete(int credible) {
            LogUtils.logInfo("HandoffInteglligentManagerNew", "Credible delete :" + credible);

            // A trusted device that is not fully credible-deleted (for example credible 0, mode 1)
            // keeps its records and only gets status "0". Credible 1 or mode 2 removes the devInfo
            // service and device.
            if (PcDeviceManager.getInstance().isTrusted()
                    && credible != 1 && mode != 2) {
                putServiceCharacteristic("0");
            } else {
                deleteService();
            }

            // Credible 1 also removes the trust relationship, keyed by the same hashed MAC.
            if (credible == 1) {
                ConnectPcManager.getInstance()
                        .deleteTrustDevice(HandoffIntelligentManager.this.context,
                                AppLogger.hashDeviceId(brMac));
            }
        }

        @Override
        public void onButtonClick(int channelId, int businessType) {
            LogUtils.logInfo("HandoffInteglligentManagerNew", "onClickNfcShareButton");
            ChannelDataHolder channelHolder = (ChannelDataHolder) eventReportCallback;
            ((PcLogic) channelHolder.owner).onClickNfcShareEvent(channelId,
                    businessType, channelHolder.data);
        }

        @Override
        public void onClickPullMultiScreenButton(int channelId) {
            LogUtils.logInfo("HandoffInteglligentManagerNew", "onClickPullMultiScreenButton");
            ChannelDataHolder channelHolder = (ChannelDataHolder) eventReportCallback;
            ((PcLogic) channelHolder.owner).onClickPullMultiScreen(channelId);
        }

        @Override
        public void onClickStopPullMultiScreenButton(int channelId) {
            LogUtils.logInfo("HandoffInteglligentManagerNew", "onClickStopPullMultiScreenButton");
            ChannelDataHolder channelHolder = (ChannelDataHolder) eventReportCallback;
            ((PcLogic) channelHolder.owner).onClickStopPullMultiScreen(channelId);
        }

        @Override
        public void onClickVideoRecordButton(int channelId) {
            ChannelDataHolder channelHolder = (ChannelDataHolder) eventReportCallback;
            ((PcLogic) channelHolder.owner).onClickStartVideoRecording(channelId);
        }

        @Override
        public void onClickDeleteDevice(int channelId, int credible) {
            if (eventReportCallback != null) {
                ChannelDataHolder channelHolder = (ChannelDataHolder) eventReportCallback;
                ((PcLogic) channelHolder.owner).onClickDeleteDevice(channelId);
            } else {
                Log.e("HandoffInteglligentManagerNew", "mEventReportCallback is null");
            }
            // Runs even when the callback is missing, so the profile records still change.
            onCredibleDelete(credible);
        }
    };

    /**
     * Uses the hashed MAC as the device id. When the MAC is null or empty, it falls back to
     * PcDeviceManager's localDeviceId.
     */
    public final void deleteService() {
        LogUtils.logInfo("HandoffInteglligentManagerNew", "start delete service");
        String deviceId = brMac;

        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = PcDeviceManager.getInstance().localDeviceId;
        } else {
            deviceId = AppLogger.hashDeviceId(brMac);
        }

        deleteDevice(deviceId, context);
    }

    /**
     * Queries the cloud_local_domain account for profiles of four service ids, filtered to the
     * peerConnectStatus characteristic, and deletes each returned profile except the one that
     * matches the hash of wanted.
     */
    public static void deleteOtherDevices(String wanted, Context context) {
        ArrayList<String> accountName = new ArrayList<>(16);
        accountName.add("cloud_local_domain");

        ArrayList<String> services = new ArrayList<>(16);
        services.add("00B");
        services.add("00C");
        services.add("A0C");
        services.add("A0D");

        Bundle condition = new Bundle();
        ArrayList<String> charc = new ArrayList<>(16);
        charc.add("peerConnectStatus");
        condition.putStringArrayList("filterCharacteristicIds", charc);

        @SuppressWarnings("unchecked")
        List<DeviceProfileEx> deviceProfiles =
                (List<DeviceProfileEx>) AsyncExecutor.getInstance(context)
                        .execute(new ConnectionCallback(services
                                , accountName, condition, 1));
        // A null result and an empty list both delete nothing and differ only in the log message.
        if (deviceProfiles != null) {
            if (deviceProfiles.size() == 0) {
                LogUtils.logInfo("HandoffInteglligentManagerNew", "no device need delete");
            } else {
                for (int i = 0; i < deviceProfiles.size(); i++) {
                    if (deviceProfiles.get(i).c().equals(AppLogger.hashDeviceId(wanted))) {
                        LogUtils.logInfo("HandoffInteglligentManagerNew", "current device don't delete");
                    } else {
                        deleteDevice(deviceProfiles.get(i).c(), context);
                    }
                }
            }
        } else {
            LogUtils.logInfo("HandoffInteglligentManagerNew", "deviceProfiles is not present");
        }
    }

    /**
     * Two independent store calls: first the devInfo service is removed with action code 6, then
     * DeleteDeviceAction removes the device. The second call runs whatever the first returned.
     */
    public static void deleteDevice(String deviceId, Context context) {
        ArrayList<String> services = new ArrayList<>(16);
        services.add("devInfo");
        Bundle deleteResult = (Bundle) AsyncExecutor.getInstance(context)
                .execute(new HandoffCallback(deviceId, services, 6));

        if (deleteResult != null) {
            LogUtils.logInfo("HandoffInteglligentManagerNew",
                    "result : " + deleteResult.getInt("retCode"));
        } else {
            Log.e("HandoffInteglligentManagerNew", "deleteServiceResult is not present");
        }

        Boolean aBool = (Boolean) AsyncExecutor.getInstance(context)
                .execute(new DeleteDeviceAction(deviceId));

        LogUtils.logInfo("HandoffInteglligentManagerNew",
                "delete servicedelete result : " + aBool);

        // Runs after both deletions, so a listening screen can refresh.
        if (activityCallback != null) {
            activityCallback.onDeviceDelete();
        } else {
            LogUtils.logInfo("HandoffInteglligentManagerNew", "intelligent activity not show");
        }
    }

    /**
     * The parameter names do not match the stored keys: localDeviceId is saved as deviceName, face
     * as prodId and version as devType. The raw and hashed MAC are stored too.
     */
    public final void putDeviceInfo(String localDeviceId, String face, String version) {
        LogUtils.logInfo("HandoffInteglligentManagerNew", "start put device");
        LogUtils.checkModuleLoggable("HandoffInteglligentManagerNew");

        DeviceProfile profile = new DeviceProfile();
        String udid = AppLogger.hashDeviceId(brMac);
        profile.f(udid);

        Map<String, Object> deviceInfoMap = new HashMap<>(16);
        deviceInfoMap.put("udid", udid);
        deviceInfoMap.put("devType", version);
        deviceInfoMap.put("prodId", face);
        deviceInfoMap.put("deviceName", localDeviceId);
        deviceInfoMap.put("brMac", brMac);

        profile.a(deviceInfoMap);

        // Device record first; the service and characteristic written next are attached to this
        // same hashed id.
        Boolean res = (Boolean) AsyncExecutor.getInstance(context)
                .execute(new PutDeviceAction(profile));

        LogUtils.logInfo("HandoffInteglligentManagerNew", "put device info result : " + res);

        LogUtils.checkModuleLoggable("HandoffInteglligentManagerNew");

        // The serviceId and type values are both "devInfo", the same parent id that
        // putServiceCharacteristic and deleteDevice use. A mismatch would leave the characteristic
        // or the delete aimed at a different service.
        ServiceProfile serviceProfile = new ServiceProfile();
        String hashedDeviceId = AppLogger.hashDeviceId(brMac);
        if (!TextUtils.isEmpty(hashedDeviceId)) {
            serviceProfile.a = hashedDeviceId;
        }

        String outerKey = "serviceId";
        String outerValue = "devInfo";
        serviceProfile.e = outerValue;
        if (!TextUtils.isEmpty(outerKey)) {
            serviceProfile.d.put(outerKey, outerValue);
        }

        String innerKey = "type";
        String innerValue = "devInfo";
        serviceProfile.f = innerValue;
        if (!TextUtils.isEmpty(innerKey)) {
            serviceProfile.d.put(innerKey, innerValue);
        }
        // Action code 5 writes the service profile, and its result replaces the device-put result
        // in res.
        res = (Boolean) AsyncExecutor.getInstance(context)
                .execute(new HandoffCallback(hashedDeviceId, serviceProfile, 5));

        LogUtils.logInfo("HandoffInteglligentManagerNew", "put service of device result : " + res);
        // Status "1" is written last, after the device and service exist.
        putServiceCharacteristic("1");
    }

    /**
     * Writes peerConnectStatus under the devInfo service of the hashed MAC, with action code 4.
     * Values seen here are "1" after putDeviceInfo and "0" from onCredibleDelete when the records
     * are kept.
     */
    public final void putServiceCharacteristic(String connectStatus) {
        LogUtils.logInfo("HandoffInteglligentManagerNew",
                "start put service characteristic stutas : " + connectStatus);

        ServiceCharacteristicProfile serviceCharacteristicProfile = new ServiceCharacteristicProfile();

        String deviceId = AppLogger.hashDeviceId(brMac);
        if (!TextUtils.isEmpty(deviceId)) {
            serviceCharacteristicProfile.a = deviceId;
        }

        String parentServiceId = "devInfo";
        if (!TextUtils.isEmpty(parentServiceId)) {
            serviceCharacteristicProfile.e = parentServiceId;
        }

        String key = "peerConnectStatus";
        String value = connectStatus;
        if (!TextUtils.isEmpty(key)) {
            serviceCharacteristicProfile.f.put(key, value);
        }

        // Wall-clock milliseconds, stored with the status so each write carries its own time.
        Long time = System.currentTimeMillis();
        if (!TextUtils.isEmpty("timestamp")) {
            serviceCharacteristicProfile.f.put("timestamp", time);
        }

        Boolean res = (Boolean) AsyncExecutor.getInstance(context)
                .execute(new HandoffCallback(deviceId, serviceCharacteristicProfile, 4));

        LogUtils.logInfo("HandoffInteglligentManagerNew",
                "put service characteristic result : " + res);
    }

    /**
     * Sends each message code to a fixed consumer; the table is built once per handler and cannot
     * be changed afterwards.
     */
    public final class IntelligentManagerHandler extends Handler {
        public Map<Integer, Consumer<Message>> consumers;

        public IntelligentManagerHandler(Looper looper) {
            super(looper);
            // Codes 1 and 2 both go to IntelligentLifeHandler, built with this manager and 0 or 1.
            // The anonymous HashMap subclass holds a reference to the enclosing handler.
            consumers = Collections.unmodifiableMap(
                    new HashMap<Integer, Consumer<Message>>() {
                        {
                            put(1, new IntelligentLifeHandler(
                                    HandoffIntelligentManager.this, 0));
                            put(2, new IntelligentLifeHandler(
                                    HandoffIntelligentManager.this, 1));
                        }
                    });
        }

        @Override
        public void handleMessage(Message message) {
            LogUtils.logInfo("HandoffInteglligentManagerNew",
                    "InteglligentManagerHandler msg.what:" + message.what);
            // Codes not in the table are logged and dropped.
            Consumer<Message> consumer = consumers.get(message.what);
            if (consumer == null) {
                Log.e("HandoffInteglligentManagerNew",
                        "Unknown message what for GalleryHandler");
            } else {
                consumer.accept(message);
            }
        }
    }

    /**
     * Set through the static activityCallback field; called once per deleteDevice.
     */
    public interface ActivityCallback {
        void onDeviceDelete();
    }

    /**
     * Has no methods: the event handlers cast it to ChannelDataHolder to reach PcLogic.
     */
    public interface EventReportCallback {
    }
}
