/*
 * Starts a pull connection to a remote sink device and reports the outcome as one integer status
 * to a registered callback. pullSinkDevice reads the remote device's minimum source version from
 * its collaboration characteristic profile, retrying while the profile is unavailable. If that
 * version exceeds 1 it stops with status 5; otherwise it sends a JSON request through the message
 * service. msgCallBack maps the reply to a status, and PullSinkHandler maps messages 0 and 1 to
 * statuses 1 and 0 on its own thread. notifyStatusChanged delivers at most one status per
 * registered callback.
 */
package handoff.single;

import handoff.GarnetorSourceManager;
import handoff.HandoffDeviceBase;
import handoff.auth2.HandoffDeviceAuthManager;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.huawei.hwddmp.msgservice.IMsgCallBack;
import com.huawei.profile.profile.ServiceCharacteristicProfile;

import util.CommUtils;
import util.HandoffSecurity;
import logging.Logger;


import handoff.deviceprofile.DeviceProfileAdapter;

import jsonparse.JsonFunctions;

import handoff4.ConnectionJsonUtils;


import belvolia.MsgServiceAdapter;

import app.handoff2.TextHelper;
import pullsink.HandlerActions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public final class SingleConnectManager {

    /**
     * SingleConnectManagerHolder
     */
    public static final class SingleConnectManagerHolder {
        public static final SingleConnectManager INSTANCE = new SingleConnectManager();
    }

    /**
     * SingleConnectManagerCallBack
     */
    public interface SingleConnectManagerCallBack {
        void onStatusChanged(int status);
    }

    /**
     * Result of a connect started through a ConnectListener: 0 on success, an error code otherwise.
     */
    public interface ResultCallback {
        void onResult(int errorCode);
    }

    /**
     * Receives one status and is then cleared, so it must be set again before each attempt to hear
     * that attempt's outcome.
     */
    public SingleConnectManagerCallBack callback;

    public PullSinkHandler handler;

    public SingleConnectManager() {
        HandlerThread handlerThread = new HandlerThread("SingleConnectManager");
        // The thread is started before getLooper, so the handler is bound to a running looper.
        handlerThread.start();
        handler = new PullSinkHandler(handlerThread.getLooper());
    }

    /**
     * Returns a pair of status and version. Status 0 comes with the version found. Status 3 means
     * the profile or its collaboration key could not be read. Status 4 means the value is not a
     * string, not a JSON object, or has no matching service entry. Every failure carries version
     * 0, and only status 3 is retried by pullSinkDevice.
     */
    public final Pair<Integer, Integer> querySupportMinSourceVersion(String deviceId) {
        final int defaultVersion = 0;
        HandoffDeviceBase adapterManager = GarnetorSourceManager.InstanceHolder.INSTANCE;
        DeviceProfileAdapter profileAdapter = adapterManager.deviceProfileAdapter;
        Optional collaborationCharacteristicOptional;
        if (profileAdapter == null) {
            Log.e(adapterManager.logTag, "deviceProfileAdapter is null");
            collaborationCharacteristicOptional = Optional.empty();
        } else if (profileAdapter.clientAgent == null) {
            Log.e("Handoff-Garnetor-DeviceProfileAdapter", "clientAgent is null");
            collaborationCharacteristicOptional = Optional.empty();
        } else {
            ArrayList<String> trustDomains = new ArrayList<>();
            trustDomains.add("default_trust_domain");
            trustDomains.add("p2p_trust_domain");
            Bundle bundle = new Bundle();
            ServiceCharacteristicProfile profile = profileAdapter.clientAgent.getServiceCharacteristicProfile(
                deviceId, "collaborationFwk", trustDomains, bundle);
            if (profile == null) {
                Log.e("Handoff-Garnetor-DeviceProfileAdapter", "characteristicProfile is null");
                collaborationCharacteristicOptional = Optional.empty();
            } else {
                collaborationCharacteristicOptional =
                    Optional.ofNullable(profile.a().get("collaborationFwkCharacterKey"));
            }
        }
        if (!collaborationCharacteristicOptional.isPresent()) {
            Log.w("Handoff-SingleConnectManager", "collaborationCharacteristics is null");
            return new Pair<>(3, defaultVersion);
        }
        Object object = collaborationCharacteristicOptional.get();
        if (!(object instanceof String)) {
            Log.e("Handoff-SingleConnectManager", "collaborationCharacteristics are not string");
            return new Pair<>(4, defaultVersion);
        }
        JsonObject collaborationCharacteristicJson;
        try {
            // getAsJsonObject throws IllegalStateException for valid JSON that is not an object,
            // such as an array; that case also yields status 4.
            collaborationCharacteristicJson = com.google.gson.JsonParser.parseString((String) object).getAsJsonObject();
        } catch (JsonSyntaxException | IllegalStateException exception) {
            Log.e("Handoff-SingleConnectManager", "parseJson JsonSyntaxException");
            collaborationCharacteristicJson = null;
        }
        if (collaborationCharacteristicJson == null) {
            Log.w("Handoff-SingleConnectManager", "bodyJson is null");
            return new Pair<>(4, defaultVersion);
        }

        try {
            // A map step that yields nothing leaves an empty Optional, so a missing body or
            // service list becomes an empty array and the loop ends with status 4.
            Iterator<JsonElement> iterator = ((JsonArray) Optional.of(collaborationCharacteristicJson)
                .map(JsonFunctions.GET_BODY)
                .map(JsonFunctions.GET_SERVICE_LIST)
                .orElse(new JsonArray()))
                .iterator();
            JsonElement queryResult;
            // look for the DeviceCollaboration service entry that carries a minimum source version
            do {
                if (!iterator.hasNext()) {
                    Logger.info("Handoff-SingleConnectManager", "query key:supportMinSourceVersion fail");
                    return new Pair<>(4, defaultVersion);
                }
                queryResult = iterator.next();
            } while (!isCollaborationCharacterFunIsSupport(queryResult));
            int result = queryResult.getAsJsonObject()
                .get("supportMinSourceVersion")
                .getAsInt();
            Logger.info("Handoff-SingleConnectManager",
                "query targetKey:supportMinSourceVersion targetValue:" + result);
            return new Pair<>(0, result);
        } catch (UnsupportedOperationException | ClassCastException | IllegalStateException exception) {
            Log.e("Handoff-SingleConnectManager", "exception in json parse");
            return new Pair<>(4, defaultVersion);
        }
    }

    /**
     * True only for an object whose serviceName is exactly DeviceCollaboration and that has a
     * supportMinSourceVersion member. A non-object element throws IllegalStateException from
     * getAsJsonObject, which the caller's catch turns into status 4.
     */
    private boolean isCollaborationCharacterFunIsSupport(JsonElement object) {
        if (object == null
            || object.getAsJsonObject().get("serviceName") == null
            || !"DeviceCollaboration".equals(object.getAsJsonObject().get("serviceName").getAsString())) {
            return false;
        }
        return object.getAsJsonObject().get("supportMinSourceVersion") != null;
    }


    public final boolean isRemoteSingleDevice(String subModelId) {
        Logger.info("Handoff-SingleConnectManager", "isRemoteSingleDevice, subModelId:" + subModelId);
        // The comparison ignores case, so ff also matches, and a null id gives false.
        return "FF".equalsIgnoreCase(subModelId);
    }

    /**
     * pullSinkDevice
     *
     * @param remoteDeviceId remoteDeviceId
     */
    public final void pullSinkDevice(String remoteDeviceId) {
        Pair<Integer, Integer> versionPair = querySupportMinSourceVersion(remoteDeviceId);
        int times = 0;
        // Makes up to 10 extra queries one second apart while the status stays 3, about ten
        // seconds at most. Any other status ends the wait at once.
        while (((Integer) versionPair.first).intValue() == 3 && times < 10) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException exception) {
                // An interrupt is only logged and the loop keeps retrying.
                Log.e("Handoff-SingleConnectManager", "delay fail");
            }
            versionPair = querySupportMinSourceVersion(remoteDeviceId);
            times++;
        }

        // Only a successful query with a minimum version above 1 stops here. Version 2 gives
        // status 5, while version 1, version 0, or a failed query with status 3 or 4 still goes on
        // to send.
        if ((((Integer) versionPair.first).intValue() == 0)
            && 1 < ((Integer) versionPair.second).intValue()) {
            notifyStatusChanged(5);
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uri", "com.huawei.pcassistant.service.sink.HandoffPullSinkServiceContentProvider");
            // method gets a fresh random 8-byte value, hex-encoded, for each request.
            byte[] methodBytes = HandoffSecurity.generateRandomBytes(8);
            jsonObject.put("method", HandoffSecurity.toHex(methodBytes, methodBytes.length));
            JSONObject msgObject = new JSONObject();
            msgObject.put("udid", CommUtils.getUdid());
            // msg holds a nested JSON object serialized as a string. peerDeviceId falls back to an
            // empty string when the local id is absent.
            msgObject.put("connectType", 1);

            msgObject.put("peerDeviceId", HandoffDeviceAuthManager.Holder.INSTANCE.getLocalDeviceId().orElse(""));
            jsonObject.put("msg", msgObject.toString());
            // These handler actions run only when the handler exists, and before bindAndSend, so
            // they finish before any reply reaches msgCallBack.
            Optional.ofNullable(handler).ifPresent(HandlerActions.BEFORE_SEND_FIRST);
            Optional.ofNullable(handler).ifPresent(HandlerActions.BEFORE_SEND_SECOND);
            MsgServiceAdapter.getInstance().bindAndSend(remoteDeviceId, jsonObject.toString(), msgCallBack);
        } catch (JSONException exception) {
            Log.e("Handoff-SingleConnectManager", "pullSinkDevice json exception");
            // A request that cannot be built reports status 0, the same status msgCallBack gives
            // an empty or unrecognized reply.
            notifyStatusChanged(0);
        }
    }

    /**
     * Synchronized so reading, calling and clearing the callback happen as one step. When several
     * threads report, the first one wins and later calls find null and do nothing.
     */
    public final synchronized void notifyStatusChanged(int status) {
        if (callback != null) {
            callback.onStatusChanged(status);
        }
        callback = null;
    }

    public IMsgCallBack.Stub msgCallBack = new IMsgCallBack.Stub() {
        public final void onMsgCallBack(String jsonMsg) {
            SingleConnectManager manager;

            // A null reply returns without notifying and leaves the callback registered.
            if (jsonMsg == null) {
                Log.e("Handoff-SingleConnectManager", "onMsgCallBack jsonMsgValue is null");
                return;
            }

            Optional.ofNullable(SingleConnectManager.this.handler).ifPresent(HandlerActions.ON_CALLBACK);
            // The reply's resultValue may itself be a JSON string with its own resultValue. The
            // inner value is used when present, otherwise the outer string as is. For example,
            // {"resultValue":"{\"resultValue\":\"wifiNoOpen\"}"} yields wifiNoOpen and status 8.
            String result = ConnectionJsonUtils.getStringFromJson(jsonMsg, "resultValue");
            String resultValue;
            if (result != null && ConnectionJsonUtils.isValidJson(result)) {
                resultValue = ConnectionJsonUtils.getStringFromJson(result, "resultValue");
                TextHelper.logDebugStrings("resultValue:", resultValue, "Handoff-SingleConnectManager");
            } else {
                Log.w("Handoff-SingleConnectManager", "result is null or not jsonData");
                resultValue = result;
            }

            manager = SingleConnectManager.this;
            if (TextUtils.isEmpty(resultValue)) {
                manager.notifyStatusChanged(0);
                return;
            }

            // deviceState is read from the outer result and matters only when resultValue is
            // neither bluetoothNoOpen nor wifiNoOpen. Those two match ignoring case, but
            // deviceBusy must match exactly.
            String deviceState = ConnectionJsonUtils.getStringFromJson(result, "deviceState");
            Logger.info("Handoff-SingleConnectManager", "deviceState:" + deviceState);
            if ("bluetoothNoOpen".equalsIgnoreCase(resultValue)) {
                manager.notifyStatusChanged(7);
            } else if ("wifiNoOpen".equalsIgnoreCase(resultValue)) {
                manager.notifyStatusChanged(8);
            } else if ("deviceBusy".equals(deviceState)) {
                manager.notifyStatusChanged(6);
            } else {
                manager.notifyStatusChanged(0);
            }
        }
    };

    public final class PullSinkHandler extends Handler {
        public PullSinkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) {
                Log.e("Handoff-SingleConnectManager", "handleMessage ERROR! msg is null");
                return;
            }
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage. msg: "), msg.what,
                "Handoff-SingleConnectManager");

            // what 0 reports status 1 and what 1 reports status 0; any other value leaves the
            // callback registered.
            switch (msg.what) {
                case 0:
                    SingleConnectManager.this.notifyStatusChanged(1);
                    break;
                case 1:
                    SingleConnectManager.this.notifyStatusChanged(0);
                    break;
                default:
                    Log.w("Handoff-SingleConnectManager", "invalid msg");
                    return;
            }
        }
    }
}
