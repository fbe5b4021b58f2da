/*
 * Syncs clipboard text between two paired devices through shared NaturalStore keys, and each step
 * branches on whether the transport reports this side as the sink. The sink writes
 * clipboard_data_windows and the other side writes clipboard_data_android. A copy stores the
 * payload locally and announces it through copy_status, and the receiver then arms a paste
 * listener. A paste writes request_data, so the owner force-syncs its payload key to the remote.
 * The handlers read the changed and primary op maps, preferring changed values, and an 8-second
 * timeout task covers the gap between request and data.
 */
package com.huawei.naturalbase.service;

import app.handoff2.TextHelper;
import app.clipboard.HtmlUtils;
import app.clipboard.report.InfoReporter;
import app.message.tlv.ParserRegistry;
import app.message.tlv.TextMessage;
import app.parcel.Packable;
import app.parcel.ParcelWriter;

import android.text.TextUtils;
import android.util.Log;

import com.huawei.naturalbase.jni.NaturalBaseException;
import com.huawei.naturalbase.jni.NaturalBaseTransport;
import com.huawei.naturalbase.jni.NaturalStore;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public final class NBClipboardManager2 extends HandoffClipboardManager {
    public NBClipboardManager2(NaturalStore store) {
        super(store);
    }

    @Override
    public final void onPrimaryClipGeted() {
        // Sink and source mirror each other: each clears its own payload key and copy_status, then
        // writes the request value that the other side's shouldHandleChange accepts.
        if (NaturalBaseTransport.getInstance().isSink()) {
            Log.i("HandoffNBClipboardManager", "onPrimaryClipGeted on Sink");
            onRequestData("clipboard_data_windows");
            onRequestData("copy_status");
            if (naturalStore != null) {
                try {
                    naturalStore.putString("request_data", "request_data_windows");
                    // The timeout is posted only after the request was written; handleChangedData
                    // removes the same task when data arrives within 8000 ms.
                    if (InfoReporter.getInstance().handler != null) {
                        InfoReporter.getInstance().handler.postDelayed(
                            HandoffClipboardManager.syncTimeoutTask, 8000L);
                    }
                } catch (NaturalBaseException e) {
                    Log.e("HandoffNBClipboardManager", TextHelper.startBuilder("onPrimaryClipGetedOnSink Exception: ").append(e.getMessage()).toString());
                }
            }
        } else {
            Log.i("HandoffNBClipboardManager", "onPrimaryClipGetedOnSource");
            onRequestData("clipboard_data_android");
            onRequestData("copy_status");
            if (naturalStore != null) {
                try {
                    naturalStore.putString("request_data", "request_data_android");
                    if (InfoReporter.getInstance().handler != null) {
                        InfoReporter.getInstance().handler.postDelayed(
                            HandoffClipboardManager.syncTimeoutTask, 8000L);
                    }
                } catch (NaturalBaseException e) {
                    Log.e("HandoffNBClipboardManager", TextHelper.startBuilder("NaturalStore putLocalOnly Exception: ").append(e.getMessage()).toString());
                }
            }
        }
    }

    @Override
    public final boolean shouldHandleChange(HashMap<String, byte[]> primaryOps, HashMap<String, byte[]> changedOps) {
        String requestData;
        // A value in changedOps wins over primaryOps; when neither has one, the change is not a
        // request and false is returned.
        byte[] requestBytes = changedOps.get("request_data");
        if (requestBytes == null) {
            requestBytes = primaryOps.get("request_data");
        }
        if (requestBytes == null) {
            return false;
        }
        // Start of the request-to-send interval; the time elapsed after forceSyncToRemote is what
        // sendClipboardData receives.
        sendStartTime = System.currentTimeMillis();
        requestData = new String(requestBytes, StandardCharsets.UTF_8);
        if (NaturalBaseTransport.getInstance().isSink()) {
            // The sink serves only the source's request: copy_status, request_data and the other
            // side's payload key are cleared before the sink's own payload is pushed.
            if ("request_data_android".equals(requestData)) {
                onRequestData("copy_status");
                onRequestData("request_data");
                onRequestData("clipboard_data_android");
                if (naturalStore != null) {
                    try {
                        naturalStore.forceSyncToRemote("clipboard_data_windows");
                        // lastSyncTime holds the serialized byte length stored by sendClipText and
                        // is reported together with the elapsed milliseconds.
                        sendClipboardData(lastSyncTime, System.currentTimeMillis() - sendStartTime);
                    } catch (NaturalBaseException e) {
                        Log.e("HandoffNBClipboardManager", TextHelper.startBuilder("onRequestClipboardDataOnSink exception: ").append(e.getMessage()).toString());
                    }
                }
            } else {
                // An unmatched request still returns true, so the change counts as handled while
                // the paste listener is dropped.
                Log.w("HandoffNBClipboardManager", "onRequestClipboardDataOnSink can not handle request " + requestData + " on Sink");
                reflectRemovePrimaryClipGetedListener();
            }
        } else if ("request_data_windows".equals(requestData)) {
            onRequestData("copy_status");
            onRequestData("request_data");
            onRequestData("clipboard_data_windows");
            if (naturalStore != null) {
                try {
                    naturalStore.forceSyncToRemote("clipboard_data_android");
                    sendClipboardData(lastSyncTime, System.currentTimeMillis() - sendStartTime);
                } catch (NaturalBaseException e) {
                    Log.e("HandoffNBClipboardManager", TextHelper.startBuilder("onRequestClipboardDataOnSource exception: ").append(e.getMessage()).toString());
                }
            }
        } else {
            Log.w("HandoffNBClipboardManager", "onRequestClipboardDataOnSource can not handle request " + requestData + " on Source");
            reflectRemovePrimaryClipGetedListener();
        }
        return true;
    }

    @Override
    public final boolean handleChangedData(HashMap<String, byte[]> stageOps, HashMap<String, byte[]> changedOps) {
        byte[] clipDataBytes;
        // Each side reads only the key the other side writes; when it is missing from both maps
        // there is nothing to paste.
        if (NaturalBaseTransport.getInstance().isSink()) {
            clipDataBytes = changedOps.get("clipboard_data_android");
            if (clipDataBytes == null) {
                clipDataBytes = stageOps.get("clipboard_data_android");
            }
            if (clipDataBytes == null) {
                Log.w("HandoffNBClipboardManager", "handleReceiveClipboardDataFromHash clipboardDatas is null");
                return false;
            }
        } else {
            clipDataBytes = changedOps.get("clipboard_data_windows");
            if (clipDataBytes == null) {
                clipDataBytes = stageOps.get("clipboard_data_windows");
            }
            if (clipDataBytes == null) {
                Log.w("HandoffNBClipboardManager", "handleReceiveClipboardDataFromHash clipboardDatas is null");
                return false;
            }
        }
        // The timeout is cancelled before parsing, so a payload that handleReceivedData rejects
        // still does not fire the timeout task.
        if (InfoReporter.getInstance().handler != null) {
            InfoReporter.getInstance().handler.removeCallbacks(HandoffClipboardManager.syncTimeoutTask);
        }
        return handleReceivedData(clipDataBytes);
    }

    @Override
    public final boolean shouldIgnoreChange(HashMap<String, byte[]> primaryOps, HashMap<String, byte[]> changedOps) {
        byte[] clipStatus = changedOps.get("copy_status");
        if (clipStatus == null) {
            clipStatus = primaryOps.get("copy_status");
        }
        if (clipStatus == null) {
            return false;
        }
        // Returns true when copy_status carries a value this side acts on, and false when it is
        // absent or unknown.
        String copyStatus = new String(clipStatus, StandardCharsets.UTF_8);
        if (NaturalBaseTransport.getInstance().isSink()) {
            // A copy announced by the source: all four keys and the primary clip are reset and the
            // paste listener is added, so the data is fetched only on paste.
            if ("copy_status_android_txt".equals(copyStatus) || "copy_status_android_html".equals(copyStatus)) {
                onRequestData("clipboard_data_windows");
                onRequestData("clipboard_data_android");
                onRequestData("request_data");
                onRequestData("copy_status");
                resetPrimaryClip();
                reflectAddPrimaryClipGetedListener();
            } else if ("value_na".equals(copyStatus)) {
                reflectRemovePrimaryClipGetedListener();
            } else {
                Log.w("HandoffNBClipboardManager", "copy status is not copy_status_client_txt or copy_status_client_html or mNA");
                return false;
            }
        } else if ("copy_status_windows".equals(copyStatus)) {
            onRequestData("clipboard_data_windows");
            onRequestData("clipboard_data_android");
            onRequestData("request_data");
            onRequestData("copy_status");
            resetPrimaryClip();
            reflectAddPrimaryClipGetedListener();
        } else if ("value_na".equals(copyStatus)) {
            reflectRemovePrimaryClipGetedListener();
        } else {
            Log.w("HandoffNBClipboardManager", "copy status is not copy_status_windows or mNA");
            return false;
        }
        return true;
    }

    @Override
    public final void notifyDataChanged(HashMap<String, byte[]> stageOps, HashMap<String, byte[]> changedOps) {
        // Each side watches its own payload key; when that key appears in either map the paste
        // listener is removed.
        if (NaturalBaseTransport.getInstance().isSink()) {
            if (stageOps.get("clipboard_data_windows") != null || changedOps.get("clipboard_data_windows") != null) {
                reflectRemovePrimaryClipGetedListener();
            }
        } else if (stageOps.get("clipboard_data_android") != null || changedOps.get("clipboard_data_android") != null) {
            reflectRemovePrimaryClipGetedListener();
        }
    }

    @Override
    public final void onRequestData(String key) {
        // Resets a key by writing value_na locally and then removing it; a failure in either call
        // is logged and not rethrown.
        if (naturalStore == null) {
            Log.e("HandoffNBClipboardManager", "resetKey: please init the NaturalStore instance first.");
        } else {
            try {
                naturalStore.putStringLocalOnly(key, "value_na");
                naturalStore.remove(key);
            } catch (NaturalBaseException e) {
                Log.e("HandoffNBClipboardManager", TextHelper.startBuilder("failed to reset key: ").append(e.getMessage()).toString());
            }
        }
    }

    @Override
    public final void sendClipText(String data) {
        if (NaturalBaseTransport.getInstance().isSink()) {
            // A null store or empty text is refused before any key is touched.
            if (naturalStore == null || TextUtils.isEmpty(data)) {
                Log.w("HandoffNBClipboardManager", "sendInfoNotificationFromSink illegal parameters.");
            } else {
                // All four keys are cleared first, so no status, request or payload from an
                // earlier copy remains beside the new one.
                onRequestData("clipboard_data_android");
                onRequestData("clipboard_data_windows");
                onRequestData("copy_status");
                onRequestData("request_data");
                try {
                    ParserRegistry registry = ParserRegistry.getInstance();
                    // A message object is taken from parser 257 and filled with the text; any
                    // other type is logged as a cast failure and nothing is sent.
                    Packable packable = registry.getParser(257).unpack(new ParcelWriter());
                    if (packable instanceof TextMessage) {
                        TextMessage message = (TextMessage) packable;
                        message.text = data;
                        byte[] dataBytes = registry.serialize(message);
                        // 20971520 = 20 * 1024 * 1024; empty or larger payloads are refused and no
                        // status is published.
                        if (dataBytes == null || dataBytes.length == 0 || dataBytes.length > 20971520) {
                            Log.w("HandoffNBClipboardManager", "sendInfoNotificationFromSink. Buffer length is larger than 20M.");
                        } else {
                            // The payload is stored locally only and reaches the peer when a
                            // request triggers forceSyncToRemote; copy_status, written with
                            // putString, is the announcement.
                            naturalStore.putByteArrayLocalOnly("clipboard_data_windows", dataBytes);
                            lastSyncTime = dataBytes.length;
                            naturalStore.putString("copy_status", "copy_status_windows");
                        }
                    } else {
                        Log.e("HandoffNBClipboardManager", "Cast failed");
                    }
                } catch (NaturalBaseException e) {
                    Log.e("HandoffNBClipboardManager", TextHelper.startBuilder("sendInfoNotificationFromSink Exception: ").append(e.getMessage()).toString());
                }
            }
        } else if (naturalStore == null || TextUtils.isEmpty(data)) {
            Log.w("HandoffNBClipboardManager", "sendInfoNotificationFromSource illegal parameters.");
        } else {
            onRequestData("clipboard_data_android");
            onRequestData("clipboard_data_windows");
            onRequestData("copy_status");
            onRequestData("request_data");
            try {
                ParserRegistry registry = ParserRegistry.getInstance();
                Packable packable = registry.getParser(257).unpack(new ParcelWriter());
                if (packable instanceof TextMessage) {
                    TextMessage message = (TextMessage) packable;
                    message.text = data;
                    byte[] dataBytes = registry.serialize(message);
                    if (dataBytes == null || dataBytes.length == 0 || dataBytes.length > 20971520) {
                        Log.w("HandoffNBClipboardManager", "sendInfoNotificationFromSource. Buffer length is larger than 20M.");
                    } else {
                        naturalStore.putByteArrayLocalOnly("clipboard_data_android", dataBytes);
                        lastSyncTime = dataBytes.length;
                        // The source tells the sink whether the text is HTML, and each of the two
                        // values it writes is one the sink accepts.
                        if (HtmlUtils.isHtmlString(data)) {
                            naturalStore.putString("copy_status", "copy_status_android_html");
                        } else {
                            naturalStore.putString("copy_status", "copy_status_android_txt");
                        }
                    }
                } else {
                    Log.e("HandoffNBClipboardManager", "sendInfoNotificationFromSource Cast failed");
                }
            } catch (NaturalBaseException e) {
                Log.w("HandoffNBClipboardManager", TextHelper.startBuilder("sendInfoNotificationFromSource Exception: ").append(e.getMessage()).toString());
            }
        }
    }

    @Override
    public final void onStateChanged() {
        // Clears every key this class uses, so no half-finished exchange survives the state
        // change.
        onRequestData("request_data");
        onRequestData("copy_status");
        onRequestData("clipboard_data_windows");
        onRequestData("clipboard_data_android");
    }
}
