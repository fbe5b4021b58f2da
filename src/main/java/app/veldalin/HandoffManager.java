/*
 * Turns an NFC tag read into a projection request and decides how to start it. handleNfcData pulls
 * a device id, a token and a MAC from the message extras, hex-encodes them into an NfcData and
 * hands it to startProjection. startProjection checks feature support, reports the event and
 * starts the profile connection. Outside the China region it then passes the request to VeldaLin's
 * system path. In the China region it parks the request on VeldaLin and checks existing
 * connections: an active cast or collaboration task stops the start through a handler message;
 * otherwise the continuity disconnect service is bound, or, when already bound, the tag's target
 * is compared with the currently connected devices.
 */
package app.veldalin;

import android.allconnect.DistributedTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.airsharing.client.PlayerClient;
import com.huawei.android.allconnect.AllConnectManagerEx;
import com.huawei.pcassistant.continuity.veldalin.DisconnectCallback;
import com.huawei.pcassistant.continuity.veldalin.VeldaLin;

import java.util.List;

import app.deviceid.DeviceIdUtils;
import app.handoff9.DmsdpController;
import app.handoff9.ProjectionManager;
import app.projection.device.ProjectionCommonDevice;
import app.handoff.dfx.BdReporter;
import app.handoff2.TextHelper;
import app.handoff12.CastFeatures;
import app.handoff11.AppLogger;
import app.projection.NfcData;
import org.json.JSONException;
import org.json.JSONObject;
import util.CommUtils;
import util.HexUtils;
import util.LogUtils;
import util.MessageData;

/**
 * Project Handoff Manager
 *
 */
public final class HandoffManager {
    public static final String tag = TextHelper.appendSimpleName(HandoffManager.class, TextHelper.startBuilder("Handoff - "));
    /**
     * Created lazily by getInstance; the Context given on the first call is kept for the life of
     * the instance, and contexts passed later are ignored.
     */
    public static volatile HandoffManager instance = null;
    public Context context;

    public HandoffManager(Context context) {
        LogUtils.checkModuleLoggable(tag);
        this.context = context;
    }

    /**
     * Synchronized on the class, so concurrent first calls still build only one instance.
     */
    public static synchronized HandoffManager getInstance(Context context) {
        if (instance == null) {
            instance = new HandoffManager(context);
        }
        return instance;
    }

    /**
     * Handle Nfc Data
     *
     * @param messageData messageData
     * @return result of startProjection
     */
    public boolean handleNfcData(MessageData messageData) {
        // Extras are looked up by numeric key; the key-16 id is preferred and the key-20 one is
        // used only when key 16 yields no bytes, while both empty leaves nfcId as "" and the
        // request still proceeds.
        byte[] udidArray = messageData.getExtraBytes(16);
        byte[] legacyUdidArray = messageData.getExtraBytes(20);
        String nfcId = "";
        if (udidArray.length > 0) {
            nfcId = HexUtils.bytesToHexCompact(udidArray, udidArray.length);
        } else if (legacyUdidArray.length > 0) {
            nfcId = HexUtils.bytesToHexCompact(legacyUdidArray, legacyUdidArray.length);
        } else {
            Log.e("ProjectionNfcData", "Udid value is empty.");
        }
        String safeToken = "";
        // A missing token is only logged; safeToken stays "" and the request still proceeds.
        byte[] safeTokenArray = messageData.getExtraBytes(2);
        if (safeTokenArray.length > 0) {
            safeToken = HexUtils.bytesToHexCompact(safeTokenArray, safeTokenArray.length);
        } else {
            Log.e("ProjectionNfcData", "SafeToken is empty.");
        }
        String macAddress = "";
        // The key-133 MAC is tried first whatever the message tag is.
        byte[] ipMacArray = messageData.getExtraBytes(133);
        macAddress = HexUtils.bytesToHexCompact(ipMacArray, ipMacArray.length);
        NfcData nfcDataTemp;
        // Only a "BT" message with no key-133 MAC falls back to the key-3 bytes; if those are
        // empty too, the unsupported broadcast is sent and a type-1 request with all fields empty
        // is started instead.
        if ("BT".equals(messageData.tag) && TextUtils.isEmpty(macAddress)) {
            byte[] btMacArray = messageData.getExtraBytes(3);
            if (btMacArray.length > 0) {
                macAddress = HexUtils.bytesToHexCompact(btMacArray, btMacArray.length);
            } else {
                Log.e("ProjectionNfcData", "macAddress is empty.");
                CommUtils.notifyUnsupported("com.huawei.pcassistant.ACTION_UNSUPPORTED");
                nfcDataTemp = new NfcData(1, "", "", "", "");
                return startProjection(nfcDataTemp);
            }
        }
        // The trimmed raw payload travels as hex next to the parsed fields, so the whole tag
        // content reaches the request.
        byte[] dataTemp = messageData.getTrimmedData();
        String dataBackup = HexUtils.bytesToHexCompact(dataTemp, dataTemp.length);
        nfcDataTemp = new NfcData(2, macAddress, nfcId, safeToken, dataBackup);
        return startProjection(nfcDataTemp);
    }

    /**
     * Returns false only when one-hop cast is unsupported; every other path, including one stopped
     * by an active task or waiting on a bind, returns true, so true means accepted rather than
     * projecting.
     */
    public final boolean startProjection(NfcData projectionRequest) {
        if (!CastFeatures.isOneHopCastSupported(context)) {
            CommUtils.notifyUnsupported("com.huawei.pcassistant.ACTION_UNSUPPORTED");
            return false;
        }
        BdReporter.getInstance().reportOneHop(20);
        // ProfileManager.init returns at once after its first successful run, so repeating it on
        // every tap connects only once.
        ProfileManager.getInstance().init(context, VeldaLin.getInstance(context).profileListener);
        if (CastFeatures.isChinaRegion()) {
            VeldaLin projection = VeldaLin.getInstance(context);
            // Stored before the connection checks, so the request is set on VeldaLin even when
            // this call stops early.
            projection.pendingRequest = projectionRequest;
            AllConnectManagerEx allConnectManager = AllConnectManagerEx.getInstance();
            // a cast or collaboration task that is already connected stops this projection
            boolean isConnecting = false;
            // A null manager or task list is logged and treated as having no active task, so the
            // start continues.
            if (allConnectManager == null) {
                Log.e(VeldaLin.TAG, "allConnectManagerEx is null.");
            } else {
                List distributedTaskInfos = allConnectManager.getDistributedTaskInfos();
                if (distributedTaskInfos != null) {
                    for (DistributedTaskInfo info : (List<DistributedTaskInfo>) distributedTaskInfos) {
                        if (info == null) {
                            Log.w(VeldaLin.TAG, "info is null.");
                            continue;
                        }
                        String serviceType = info.getServiceType();
                        // A task in state 1 with one of these three service types counts as
                        // active; message 15 goes to VeldaLin's handler and the first match ends
                        // the scan.
                        if (info.getState() == 1 && ("DmsdpTvCollaboration".equals(serviceType)
                                || "CASTPLUS".equals(serviceType) || "MIRACAST".equals(serviceType))) {
                            Message message = Message.obtain();
                            message.what = 15;
                            projection.handler.sendMessage(message);
                            LogUtils.logInfo(VeldaLin.TAG, "current device is connecting, return.");
                            isConnecting = true;
                            break;
                        }
                    }
                } else {
                    Log.e(VeldaLin.TAG, "distributedTaskInfos is null.");
                }
            }
            if (!isConnecting) {
                // The callback is replaced on every call, so the disconnect manager works against
                // the latest request.
                DisconnectCallback callback = new DisconnectCallback(projection, projectionRequest);
                ContinuityDisconnectManager client = ContinuityDisconnectManager.Holder.INSTANCE;
                client.callback = callback;
                // Not yet connected: this call only starts the bind and does nothing more.
                if (!client.isConnected) {
                    Context projectionContext = projection.context;
                    // Skips binding while a bind is in flight or the service is already held, so
                    // bindService is not called twice.
                    if (client.disconnectService == null && !client.isBinding) {
                        client.context = projectionContext;
                        String clientTag = ContinuityDisconnectManager.TAG;
                        LogUtils.logInfo(clientTag, "binding start.");
                        boolean isBound = false;
                        if (client.context == null) {
                            Log.e(clientTag, "bindDisconnectService: mContext is null");
                        } else {
                            Intent intent = new Intent();
                            intent.setClassName("com.huawei.controlcenter",
                                    "com.huawei.controlcenter.continuity.service.ContinuityService");
                            try {
                                // Flag 1 is Context.BIND_AUTO_CREATE; a SecurityException leaves
                                // isBound false, so isBinding is cleared and the next tap tries
                                // again.
                                boolean bindResult = client.context.bindService(intent, client.serviceConnection, 1);
                                LogUtils.logInfo(clientTag, "bind service ret:" + bindResult);
                                isBound = bindResult;
                            } catch (SecurityException e) {
                                Log.e(ContinuityDisconnectManager.TAG, "bind service abnormal");
                            }
                        }
                        client.isBinding = isBound;
                    } else {
                        LogUtils.logInfo(ContinuityDisconnectManager.TAG, "mDisconnectContinuityService has already init.");
                    }
                } else {
                    // Already connected: the ids of the tag's TV, of the DMSDP-connected device
                    // and of the current cast device are each passed through
                    // DeviceIdUtils.normalize before they are compared.
                    DmsdpController dvManager = ProjectionManager.getInstance(projection.context).dmsdpController;
                    String dvDeviceId = "";
                    if (dvManager != null) {
                        ProjectionCommonDevice dvDevice = dvManager.getConnectedDeviceInfo();
                        if (dvDevice != null) {
                            String deviceInfo = dvDevice.toJsonString();
                            if (!TextUtils.isEmpty(deviceInfo)) {
                                try {
                                    // A parse failure leaves dvDeviceId as "", which is still
                                    // normalized below.
                                    dvDeviceId = new JSONObject(deviceInfo).optString("DeviceId", "");
                                } catch (JSONException e) {
                                    Log.e("b", "Failed to format the jsonObjectStr.");
                                }
                            }
                            dvDeviceId = DeviceIdUtils.normalize(dvDeviceId);
                        }
                    }
                    String dataBaseDeviceId = DeviceIdUtils.normalize(
                            projection.getTvIdBySn(projectionRequest.nfcSn));
                    String castDeviceId = DeviceIdUtils.normalize(PlayerClient.getInstance().getCurrentDeviceId());
                    LogUtils.logInfo(VeldaLin.TAG,
                            TextHelper.startBuilder("Is the same target device, dataBaseDeviceId:")
                            .append(AppLogger.maskDeviceId(dataBaseDeviceId))
                            .append(",dvDeviceId:").append(AppLogger.maskDeviceId(dvDeviceId))
                            .append(",castDeviceId:").append(AppLogger.maskDeviceId(castDeviceId)).toString());
                    // An empty database id never matches, so a tag with no known TV always
                    // disconnects the current devices; matching either connected id shows the
                    // in-progress toast instead of reconnecting to the same target.
                    if (!TextUtils.isEmpty(dataBaseDeviceId)
                            && (dataBaseDeviceId.equals(castDeviceId) || dataBaseDeviceId.equals(dvDeviceId))) {
                        projection.showProjectionInProgressToast(projection.context);
                    } else {
                        ContinuityDisconnectManager.Holder.INSTANCE.disconnectDevices();
                    }
                }
            }
        } else {
            // Outside the China region none of the connection checks run here.
            VeldaLin.getInstance(context).startSysProjection(projectionRequest);
        }
        return true;
    }
}
