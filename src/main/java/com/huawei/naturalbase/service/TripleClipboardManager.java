/*
 * Syncs clipboard text among several devices by suffixing each NaturalStore key with the owning
 * device id, so copy_status, request_data and clipboard_data show which device wrote them.
 * onTransferEvent sets the local id and onDeviceStatusChanged keeps the peer set; both feed
 * buildLocalKey and isLocalDevice. A copy stores the payload locally and publishes a status, and a
 * remote status arms the paste listener. A paste publishes a request, a remote request makes the
 * owner force-sync its payload, and a payload from a peer goes to handleReceivedData.
 * OperationManager records the current operation along the way.
 */
package com.huawei.naturalbase.service;

import app.handoff2.TextHelper;
import app.clipboard.HtmlUtils;
import app.clipboard.report.InfoReporter;
import app.handoff11.AppLogger;
import app.message.tlv.ParserRegistry;
import app.message.tlv.TextMessage;
import app.parcel.Packable;
import app.parcel.ParcelWriter;

import android.text.TextUtils;
import android.util.Log;

import com.huawei.naturalbase.jni.ClipboardOperationType;
import com.huawei.naturalbase.jni.NaturalBaseException;
import com.huawei.naturalbase.jni.NaturalStore;
import com.huawei.naturalbase.jni.OperationManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;

public final class TripleClipboardManager extends HandoffClipboardManager {
    /**
     * Peer ids from onDeviceStatusChanged; at registration time an empty id or the local id is
     * never added.
     */
    public final HashSet<String> peerDeviceIds = new HashSet<>();
    /**
     * Empty until onTransferEvent supplies an id; while empty, buildLocalKey returns bare keys and
     * isLocalDevice is false for every id.
     */
    public String localDeviceId = "";

    public TripleClipboardManager(NaturalStore store) {
        super(store);
    }

    @Override
    public final void onPrimaryClipGeted() {
        Log.i("HandoffTripleClipboardManager", "onPrimaryClipGeted");
        if (naturalStore == null) {
            Log.e("HandoffTripleClipboardManager", "resetLocalKey: please init the NaturalStore instance first.");
        } else {
            try {
                // Clears only this device's payload key, whereas onRequestData passes a wildcard
                // pattern for a base key.
                String key = buildLocalKey("clipboard_data");
                if (key != null) {
                    naturalStore.putStringLocalOnly(key, "value_na");
                    naturalStore.remove(key);
                }
            } catch (NaturalBaseException e) {
                Log.e("HandoffTripleClipboardManager",
                    TextHelper.startBuilder("failed to reset key: ").append(e.getMessage()).toString());
            }
        }
        onRequestData("copy_status");
        if (naturalStore != null) {
            try {
                // The request goes under the local key so peers can tell which device asked; the
                // 8000 ms timeout is cancelled in handleChangedData.
                naturalStore.putString(buildLocalKey("request_data"), "request_data");
                if (InfoReporter.getInstance().handler != null) {
                    InfoReporter.getInstance().handler.postDelayed(HandoffClipboardManager.syncTimeoutTask, 8000L);
                }
            } catch (NaturalBaseException e) {
                Log.e("HandoffTripleClipboardManager",
                    TextHelper.startBuilder("onPrimaryClipGeted Exception: ").append(e.getMessage()).toString());
            }
        }
    }

    @Override
    public final boolean shouldHandleChange(HashMap<String, byte[]> primaryOps, HashMap<String, byte[]> changedOps) {
        String requestData;

        // Empty bytes from getValue mean no suffixed request_data key with a value in either map,
        // so nothing is handled.
        byte[] requestBytes = getValue("request_data", primaryOps, changedOps);
        if (requestBytes == null || requestBytes.length == 0) {
            return false;
        }
        sendStartTime = System.currentTimeMillis();
        requestData = new String(requestBytes, StandardCharsets.UTF_8);
        // get() has a value here: getValue found a key containing request_data_ in one of the
        // maps, and findDeviceId scans the same maps for such a key.
        Optional<String> regDeviceId = findDeviceId("request_data", primaryOps, changedOps);
        String deviceId = regDeviceId.get();
        // Non-placeholder requests are recorded as local or remote, and remote requesters are also
        // added to the peer request list.
        if (!TextUtils.isEmpty(requestData) && !requestData.equals("value_na")) {
            Log.i("HandoffTripleClipboardManager", TextHelper.startBuilder("onRequestDataChange deviceId ：").append(
                AppLogger.maskDeviceId(deviceId)).toString());
            if (isLocalDevice(deviceId)) {
                OperationManager.getInstance().setCurrentOperation(ClipboardOperationType.LOCAL_REQUEST.getType());
            } else {
                OperationManager.getInstance().setCurrentOperation(ClipboardOperationType.REMOTE_REQUEST.getType());
                OperationManager.getInstance().addPeerReqDevices(deviceId);
            }
        }
        deviceId = regDeviceId.get();
        AppLogger.maskDeviceId(deviceId);
        // Only a real request from another device is served; this device's own request, or a
        // cleared one, drops the paste listener instead.
        if (!isLocalDevice(deviceId) && !"value_na".equals(requestData)) {
            onRequestData("copy_status");
            onRequestData("request_data");
            if (naturalStore == null) {
                Log.e("HandoffTripleClipboardManager", "resetPeerKey: please init the NaturalStore instance first.");
            } else {
                try {
                    // Each peer's clipboard data lives under a key suffixed with its device id.
                    for (String peerDeviceId : peerDeviceIds) {
                        String peerKey;
                        if (!TextUtils.isEmpty(peerDeviceId)) {
                            peerKey = "clipboard_data_" + peerDeviceId;
                        } else {
                            peerKey = "clipboard_data";
                        }
                        naturalStore.putStringLocalOnly(peerKey, "value_na");
                        naturalStore.remove(peerKey);
                    }
                } catch (NaturalBaseException e) {
                    Log.e("HandoffTripleClipboardManager",
                        TextHelper.startBuilder("failed to reset key: ").append(e.getMessage()).toString());
                }
            }
            if (naturalStore != null) {
                try {
                    Log.i("HandoffTripleClipboardManager", "onTripleRequestClipboardData: force sync to remote");
                    // Only this device's payload key is force-synced, so the requester gets the
                    // data stored by sendClipText.
                    String destDeviceId = buildLocalKey("clipboard_data");
                    naturalStore.forceSyncToRemote(destDeviceId);
                    sendClipboardData(lastSyncTime, System.currentTimeMillis() - sendStartTime);
                } catch (NaturalBaseException e) {
                    Log.e("HandoffTripleClipboardManager", TextHelper.startBuilder("onTripleRequestClipboardData exception: ").append(e.getMessage()).toString());
                }
            }
        } else {
            Log.w("HandoffTripleClipboardManager", "onTripleRequestClipboardData can not handle request " + requestData);
            reflectRemovePrimaryClipGetedListener();
        }
        // True whenever request bytes were present, including requests that were ignored.
        return true;
    }

    @Override
    public final boolean handleChangedData(HashMap<String, byte[]> primaryOps, HashMap<String, byte[]> changedOps) {
        Log.i("HandoffTripleClipboardManager", "handleReceiveClipboardDataFromHash enter");
        Optional<String> regDeviceId = findDeviceId("clipboard_data", primaryOps, changedOps);
        // A payload key carrying the local id holds this device's own data and is not pasted back.
        if (regDeviceId.isPresent() && isLocalDevice(regDeviceId.get())) {
            Log.w("HandoffTripleClipboardManager", "handleReceiveClipboardDataFromHash is null local");
            return false;
        }
        byte[] clipDataBytes = getValue("clipboard_data", primaryOps, changedOps);
        if (clipDataBytes == null || clipDataBytes.length == 0) {
            Log.w("HandoffTripleClipboardManager", "handleReceiveClipboardDataFromHash clipboardData is null");
            return false;
        }
        // The timeout posted by onPrimaryClipGeted is cancelled before parsing.
        if (InfoReporter.getInstance().handler != null) {
            InfoReporter.getInstance().handler.removeCallbacks(HandoffClipboardManager.syncTimeoutTask);
        }
        return handleReceivedData(clipDataBytes);
    }

    @Override
    public final boolean shouldIgnoreChange(HashMap<String, byte[]> primaryOps, HashMap<String, byte[]> changedOps) {
        String copyStatus;

        byte[] copyStatusBytes = getValue("copy_status", primaryOps, changedOps);
        if (copyStatusBytes == null || copyStatusBytes.length == 0) {
            return false;
        }
        copyStatus = new String(copyStatusBytes, StandardCharsets.UTF_8);
        Optional<String> regDeviceId = findDeviceId("copy_status", primaryOps, changedOps);
        String deviceId = regDeviceId.get();
        // Only a real status from another device sets REMOTE_COPY and records the copying device's
        // id.
        if (!isLocalDevice(deviceId) && !TextUtils.isEmpty(copyStatus) && !copyStatus.equals("value_na")) {
            Log.i("HandoffTripleClipboardManager", TextHelper.startBuilder("REMOTE_COPY localDeviceId ：").append(
                AppLogger.maskDeviceId(deviceId)).toString());
            OperationManager.getInstance().setCurrentOperation(ClipboardOperationType.REMOTE_COPY.getType());
            OperationManager.getInstance().setCopyDevId(deviceId);
        }
        deviceId = regDeviceId.get();
        AppLogger.maskDeviceId(deviceId);
        // value_na drops the paste listener; a remote status resets the keys and the primary clip
        // and arms the listener; this device's own status returns false.
        if ("value_na".equals(copyStatus)) {
            reflectRemovePrimaryClipGetedListener();
        } else if (!isLocalDevice(deviceId)) {
            onRequestData("clipboard_data");
            onRequestData("request_data");
            onRequestData("copy_status");
            resetPrimaryClip();
            reflectAddPrimaryClipGetedListener();
        } else {
            Log.w("HandoffTripleClipboardManager", "copy status is not copy_status or mNA");
            return false;
        }
        return true;
    }

    @Override
    public final void notifyDataChanged(HashMap<String, byte[]> primaryOps, HashMap<String, byte[]> changedOps) {
        Optional<String> regDeviceId = findDeviceId("clipboard_data", primaryOps, changedOps);
        // A non-empty payload under the local id means this device copied, so the paste listener
        // is removed.
        if (regDeviceId.isPresent() && isLocalDevice(regDeviceId.get())) {
            byte[] clipDataBytes = getValue("clipboard_data", primaryOps, changedOps);
            if (clipDataBytes != null && clipDataBytes.length > 0) {
                reflectRemovePrimaryClipGetedListener();
            }
        }
    }

    @Override
    public final void onDeviceStatusChanged(boolean status, String deviceId) {
        // Empty ids and the current local id are ignored, so the local device is not added to the
        // peer set.
        if (!TextUtils.isEmpty(deviceId) && !deviceId.equals(localDeviceId)) {
            if (status) {
                Log.i("HandoffTripleClipboardManager", TextHelper.startBuilder("registerPeerDevice ").append(
                    AppLogger.maskDeviceId(deviceId)).toString());
                peerDeviceIds.add(deviceId);
            } else {
                Log.i("HandoffTripleClipboardManager", TextHelper.startBuilder("unRegisterPeerDevice ").append(
                    AppLogger.maskDeviceId(deviceId)).toString());
                peerDeviceIds.remove(deviceId);
            }
        }
    }

    @Override
    public final void onRequestData(String key) {
        if (!TextUtils.isEmpty(key)) {
            // The reset passes fuzzyRemove a pattern made of the key followed by %, not one exact
            // key; empty keys are skipped.
            String resetKey = SinkLogHelper.concatStrings(key, "%");
            if (naturalStore == null) {
                Log.e("HandoffTripleClipboardManager", "resetFuzzyKey: please init the NaturalStore instance first.");
            } else {
                try {
                    naturalStore.fuzzyRemove(resetKey);
                } catch (NaturalBaseException e) {
                    Log.e("HandoffTripleClipboardManager", TextHelper.startBuilder("failed to reset fuzzy key: ").append(e.getMessage()).toString());
                }
            }
        }
    }

    @Override
    public final void sendClipText(String data) {
        Log.i("HandoffTripleClipboardManager", "sendInfoNotification");
        // A null store or empty text leaves every key untouched.
        if (naturalStore == null || TextUtils.isEmpty(data)) {
            Log.w("HandoffTripleClipboardManager", "sendInfoNotification illegal parameters.");
            return;
        }
        // The three base keys are cleared first, so earlier statuses, requests and payloads do not
        // stand beside the new copy.
        onRequestData("clipboard_data");
        onRequestData("copy_status");
        onRequestData("request_data");
        try {
            ParserRegistry registry = ParserRegistry.getInstance();
            // Parser 257 supplies a message object to carry the text; any other type ends the call
            // without storing anything.
            Packable packable = registry.getParser(257).unpack(new ParcelWriter());
            if (!(packable instanceof TextMessage)) {
                Log.e("HandoffTripleClipboardManager", "sendInfoNotificationFromSource Cast failed");
                return;
            }
            TextMessage message = (TextMessage) packable;
            message.text = data;
            byte[] dataBytes = registry.serialize(message);
            // 20971520 = 20 * 1024 * 1024 bytes; empty or larger payloads, or ones for which
            // AppLogger.hasEnoughSpace fails, are dropped before anything is stored.
            if (dataBytes == null || dataBytes.length == 0 || dataBytes.length > 20971520) {
                Log.w("HandoffTripleClipboardManager", "sendInfoNotificationFromSource. Buffer length is larger than 20M.");
            } else if (!AppLogger.hasEnoughSpace(dataBytes.length)) {
                Log.w("HandoffTripleClipboardManager", "sendInfoNotificationFromSource. collaboration not exist. copy data too large");
            } else {
                Log.i("HandoffTripleClipboardManager", "put Local : clipboard_data_android Buffer length = " + dataBytes.length);
                // Stored locally only; the payload leaves the device when a peer's request
                // triggers forceSyncToRemote in shouldHandleChange.
                naturalStore.putByteArrayLocalOnly(buildLocalKey("clipboard_data"), dataBytes);
                // lastSyncTime holds the payload size in bytes and is passed to sendClipboardData
                // when the data is pushed.
                lastSyncTime = dataBytes.length;
                Log.i("HandoffTripleClipboardManager", "onLocalCopyStatusChange!");
                OperationManager.getInstance().setCurrentOperation(ClipboardOperationType.LOCAL_COPY.getType());
                OperationManager.getInstance().setCopyDevId(localDeviceId);
                // copy_status is written last and with putString, after the payload is already
                // stored locally.
                if (HtmlUtils.isHtmlString(data)) {
                    naturalStore.putString(buildLocalKey("copy_status"), "copy_status_html");
                } else {
                    naturalStore.putString(buildLocalKey("copy_status"), "copy_status_txt");
                }
            }
        } catch (NaturalBaseException e) {
            Log.e("HandoffTripleClipboardManager", TextHelper.startBuilder("sendInfoNotificationFromSource Exception: ").append(e.getMessage()).toString());
        }
    }

    @Override
    public final void onStateChanged() {
        // Resets the patterns of all three base keys.
        onRequestData("request_data");
        onRequestData("copy_status");
        onRequestData("clipboard_data");
    }

    @Override
    public final void onTransferEvent(String deviceId) {
        Log.i("HandoffTripleClipboardManager", TextHelper.startBuilder("registerLocalDeviceId ").append(
            AppLogger.maskDeviceId(deviceId)).toString());
        // An empty id is logged but ignored, so any earlier local id is kept.
        if (!TextUtils.isEmpty(deviceId)) {
            localDeviceId = deviceId;
            OperationManager.getInstance().setLocalDeviceId(localDeviceId);
        }
    }

    // Local keys carry the local device id as a "_" suffix.
    public final String buildLocalKey(String key) {
        // Example: copy_status with local id dev1 gives copy_status_dev1; with no local id the key
        // comes back unchanged, as it does when the key itself is null or empty.
        return (TextUtils.isEmpty(key) || TextUtils.isEmpty(localDeviceId))
            ? key : SinkLogHelper.newBuilderWith(key, "_").append(localDeviceId).toString();
    }

    /**
     * Returns what is left of the first key that contains key plus "_" once every occurrence of
     * that infix is removed, so request_data_dev1 gives dev1. Matching uses contains, not a
     * prefix, and HashMap order is unspecified, so any one of several matching keys may win; a
     * null map or no match gives empty.
     */
    public final Optional<String> findDeviceIdInKeys(String key, HashMap<String, byte[]> ops) {
        if (ops != null) {
            Iterator<String> keySetIterable = ops.keySet().iterator();
            while (keySetIterable.hasNext()) {
                String opKey = keySetIterable.next();
                if (opKey.contains(key + "_")) {
                    return Optional.ofNullable(opKey.replace(key + "_", ""));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Searches primaryOps first and falls back to changedOps only when no key there matches.
     */
    public final Optional<String> findDeviceId(String key, HashMap<String, byte[]> primaryOps, HashMap<String, byte[]> changedOps) {
        Optional<String> deviceIdOptional = findDeviceIdInKeys(key, primaryOps);
        if (!deviceIdOptional.isPresent()) {
            return findDeviceIdInKeys(key, changedOps);
        }
        return deviceIdOptional;
    }

    /**
     * Returns the first non-null value of a key that contains key plus "_", or else an empty array
     * and never null, so callers test the length; a bare key without the suffix never matches.
     */
    public final byte[] getPrefixedValue(String key, HashMap<String, byte[]> primaryOps) {
        if (primaryOps != null) {
            for (String opKey : primaryOps.keySet()) {
                if (opKey.contains(key + "_")) {
                    byte[] value = primaryOps.get(opKey);
                    if (value != null) {
                        return value;
                    }
                }
            }
        }
        return new byte[0];
    }

    /**
     * Prefers primaryOps and turns to changedOps only when primaryOps gives no non-empty value.
     */
    public final byte[] getValue(String key, HashMap<String, byte[]> primaryOps, HashMap<String, byte[]> changedOps) {
        byte[] value = getPrefixedValue(key, primaryOps);
        if (value == null || value.length == 0) {
            return getPrefixedValue(key, changedOps);
        }
        return value;
    }

    /**
     * An empty id is never local, and while localDeviceId is empty no id counts as local.
     */
    public final boolean isLocalDevice(String deviceId) {
        return !TextUtils.isEmpty(deviceId) && deviceId.equals(localDeviceId);
    }
}
