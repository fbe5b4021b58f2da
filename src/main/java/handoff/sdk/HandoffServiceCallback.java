/*
 * Serves the handoff service's binder callbacks for SDK apps: registering and unregistering apps,
 * answering bind-relation and support queries for wireless projection, unbinding a device, and
 * routing synced data. syncHandoffData reads the data type from the JSON and passes the payload to
 * the local device, a pooled BelneVex dispatcher, the source or sink continuity manager, or the
 * watch NFC-share path. That last path shares state with HandoffNfcShareHwWatch: notifyHwHealth
 * keeps pending data and schedules a delayed message when the health app does not accept it, and
 * realRegisterHandoff sends the pending data at once when that app registers.
 */
package handoff.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.emcom.IHandoffServiceCallback;
import android.util.Log;

import app.continuity.SinkContinuityManager;
import app.db.RelationDao;
import app.handoff.dfx.BdReporter;
import app.handoff12.CastFeatures;
import app.handoff11.AppLogger;
import handoff4.PadCommonUtils;
import app.handoff2.TextHelper;
import app.onehop2.ContinuityManager;
import app.trigger.LocalDeviceFactory;
import app.veldalin.ProfileManager;
import handoff7.PowerKitManager;
import watch.HandoffNfcShareHwWatch;
import belnevex.BelneVexExecutor;
import belnevex.BelneVexManager;
import util.CommUtils;
import util.HexUtils;
import util.LogUtils;

import com.huawei.pcassistant.adapter.continuity.Continuity;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.continuity.veldalin.VeldaLin;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class HandoffServiceCallback extends IHandoffServiceCallback.Stub {

    private static final String TAG = "OneHop-SdkCallback";

    private static final String DELEGATE_TAG = "HandoffSdkDelegate";

    private static final String NFC_TAG = "CyviNorShareHwWatch";

    /**
     * The batch name and type keys are suffixed with a 1-based index; the count key is not.
     */
    private static final String BATCH_REGISTER_APP_SIZE = "handoff_batchregister_app_num";

    private static final String BATCH_REGISTER_APP_PKG_NAME = "handoff_batchregister_app_name";

    private static final String BATCH_REGISTER_APP_FEATURE_TYPE = "handoff_batchregister_app_type";

    /**
     * Optional batch key naming the foreground package; "UnKnown" in any letter case triggers a
     * local lookup.
     */
    private static final String CUR_FOREGROUND_APP_PKG_NAME = "cur_foreground_pkg_name";

    /**
     * syncHandoffData reads this key first and uses onehop_data_type only when it is absent.
     */
    private static final String HANDOFF_DATA_TYPE = "handoff_data_type";

    private static final String ONEHOP_DATA_TYPE = "onehop_data_type";

    private static final String HANDOFF_DEVICE_TYPE = "handoff_device_type";

    private static final String UNKNOWN = "UnKnown";

    private static final String HEALTH_PACKAGE_NAME = "com.huawei.health";

    private static final String HIMOVIE_PKG = "com.huawei.himovie";

    private static final String TXHIMOVIE_PKG = "com.tencent.qqlivehuawei";

    /**
     * The only service type for which bind relations, support and unbinding are answered.
     */
    private static final int HANDOFF_SERVICE_TYPE_WIRELESS_PROJECTION = 4;

    private static final int HANDOFF_DATA_TYPE_INTERACTION = 1;

    private static final int HANDOFF_DATA_TYPE_NFC_SHARE = 3;

    private static final int HANDOFF_DATA_TYPE_TVPHOTOSHARE = 6;

    private static final int ONEHOP_DATA_TYPE_BUSINESS_CONTINUITY = 7;

    /**
     * Taken from OneHopApplication.themeContext at construction; syncHandoffData refuses to run
     * while it is null.
     */
    public Context context;

    public HandoffServiceCallback() {
        context = OneHopApplication.themeContext;
    }

    /**
     * Registers each app listed in the JSON, so a count of 2 reads name1 and type1, then name2 and
     * type2, and then records the foreground package in PowerKitManager. Returns 0, or -1 on any
     * JSON error, in which case apps registered before the bad entry stay registered.
     */
    @Override
    public int batchRegisterHandoff(String descriptionJson) {
        try {
            JSONObject data = new JSONObject(descriptionJson);
            int appNum = data.getInt(BATCH_REGISTER_APP_SIZE);
            for (int i = 1; i <= appNum; i++) {
                String packageName = data.getString(BATCH_REGISTER_APP_PKG_NAME + i);
                int dataType = data.getInt(BATCH_REGISTER_APP_FEATURE_TYPE + i);
                LogUtils.logInfo(TAG,
                    "batchRegisterHandoff i: " + i + " packageNam: " + packageName + " dataType: "
                        + dataType);
                AppLogger.registerApp(packageName, dataType);
            }
            if (data.has(CUR_FOREGROUND_APP_PKG_NAME)) {
                String curForegroundPkg = data.getString(CUR_FOREGROUND_APP_PKG_NAME);
                if (curForegroundPkg == null
                    || UNKNOWN.equalsIgnoreCase(curForegroundPkg)) {
                    // Falls back to the current package from PadCommonUtils, and to UNKNOWN if
                    // that is null.
                    curForegroundPkg = Optional.ofNullable(PadCommonUtils.getCurrentPackageName())
                        .orElse(UNKNOWN);
                }
                PowerKitManager powerKitManager = PowerKitManager.getInstance();
                synchronized (powerKitManager) {
                    powerKitManager.foregroundPackage = curForegroundPkg;
                }
                LogUtils.logInfo(TAG, "batchRegisterHandoff curForegroundPkg is " + curForegroundPkg);
            }
            return 0;
        } catch (JSONException e) {
            Log.e(TAG, "batchRegisterHandoff JSONException occure.");
            return -1;
        }
    }

    /**
     * Returns the stored bind relations for wireless projection; any other type, or a null
     * package, gets an empty map. When the profile is connected, relations are synced before the
     * read.
     */
    @Override
    public Map getHandoffBindRelationMap(String packageName, int serviceType) {
        if (packageName == null) {
            LogUtils.checkModuleLoggable(TAG);
            return new HashMap(5);
        }
        LogUtils.logInfo(TAG, "getHandoffBindRelationMap: with packageName:" + packageName
            + ", serviceType:" + serviceType);
        Map devicesMap = new HashMap(5);
        if (serviceType
            == HANDOFF_SERVICE_TYPE_WIRELESS_PROJECTION) {
            if (ProfileManager.getInstance().connected) {
                // Profile已连接时先同步绑定关系
                com.huawei.pcassistant.continuity.veldalin.VeldaLin
                    .getInstance(context).syncBindRelation();
            }
            devicesMap = RelationDao.getInstance(context).getAll();
        }
        return devicesMap;
    }

    @Override
    public boolean isHandoffServiceSupported(String packageName, int serviceType) {
        if (packageName == null) {
            LogUtils.checkModuleLoggable(TAG);
            return false;
        }
        LogUtils.logInfo(TAG, "isHandoffServiceSupported: with packageName:" + packageName
            + ", serviceType:" + serviceType);
        if (serviceType
            == HANDOFF_SERVICE_TYPE_WIRELESS_PROJECTION) {
            return CastFeatures.isOneHopCastSupported(context);
        }
        return false;
    }

    /**
     * Registers the app and returns AppLogger's result. When the health app registers successfully
     * while notifyState is 1, the delayed message 1 posted by notifyHwHealth is removed and the
     * pending data is sent now; notifyState becomes -1 so this cannot repeat, and pendingData is
     * cleared after sending.
     */
    @Override
    public int realRegisterHandoff(String packageName, int datatype) {
        LogUtils.logInfo(TAG,
            "realRegisterHandoff: with packageName =  " + packageName + " dataType: " + datatype);
        int registerResult = AppLogger.registerApp(packageName, datatype);
        if (HEALTH_PACKAGE_NAME.equals(packageName)
            && registerResult == 0) {
            HandoffNfcShareHwWatch nfcShareManager = HandoffNfcShareHwWatch.getInstance();
            LogUtils.logInfo(NFC_TAG, "advanceNotifiHwHealth");
            if (nfcShareManager.notifyState == 1) {
                nfcShareManager.notifyState = -1;
                HandoffNfcShareHwWatch.handler.removeMessages(1);
                int notifyResult = AppLogger.notifyDataEvent(HEALTH_PACKAGE_NAME, 5, nfcShareManager.pendingData);
                nfcShareManager.pendingData = null;
                TextHelper.logDebugStringInt("handoff advanceNotifiHwHealth result= ", notifyResult, NFC_TAG);
            }
        }
        return registerResult;
    }

    /**
     * Unbinds a device for wireless projection and returns RelationDao's delete result; other
     * service types and a null package give -1. The local relation is deleted whether or not the
     * profile deletion has happened yet.
     */
    public int unbindHandoffRelation(String packageName, int serviceType, String devicesId) {
        if (packageName == null) {
            LogUtils.checkModuleLoggable(TAG);
            return -1;
        }

        LogUtils.logInfo(TAG, "unbindHandoffRelation: with packageName:" + packageName
            + ", serviceType:" + serviceType);

        if (serviceType
            == HANDOFF_SERVICE_TYPE_WIRELESS_PROJECTION) {
            BdReporter.getInstance().reportOneHop(26);
            String phoneIndication = RelationDao.getInstance(context).getDeviceId(devicesId);
            VeldaLin projection = VeldaLin.getInstance(context);
            LogUtils.logInfo(VeldaLin.TAG, "Enter delete bind relation in Profile.");
            // With the profile connected, the device is removed at once; otherwise VeldaLin stores
            // event 3 with the indication, a 5 s timeout task is posted, and profile init starts
            // with VeldaLin's listener.
            if (ProfileManager.getInstance().connected) {
                ProfileManager.getInstance().deleteDevice(phoneIndication);
            } else {
                projection.mEvent = 3;
                projection.tvIndication = phoneIndication;
                projection.profileConnectTimeout = false;
                projection.btBindThreadHandler.postDelayed(projection.profileTimeoutTask, 5000L);
                ProfileManager.getInstance().init(projection.context, projection.profileListener);
            }
            int unbindResult =
                RelationDao.getInstance(context).delete(devicesId);
            return unbindResult;
        }

        return -1;
    }

    /**
     * Routes a data sync by its type and returns 0 once it is handed on, or -1 for a null argument
     * or context, bad JSON, an unknown type, or a continuity sync that cannot proceed. For example
     * {"onehop_data_type":7} goes to the continuity branch, while JSON with neither type key keeps
     * type -1 and is rejected.
     */
    @Override
    public int syncHandoffData(String packageName, String dataJson) {
        TextHelper.logDebugStrings("syncHandoffData: with processPackageName =  ", packageName, TAG);
        if (context == null || packageName == null || dataJson == null) {
            Log.e(DELEGATE_TAG, "syncHandoffData context is null");
            return -1;
        }

        int dataType = -1;
        int deviceType = -1;
        try {
            JSONObject data = new JSONObject(dataJson);
            if (data.has(HANDOFF_DATA_TYPE)) {
                dataType = data.getInt(HANDOFF_DATA_TYPE);
            } else if (data.has(ONEHOP_DATA_TYPE)) {
                dataType = data.getInt(ONEHOP_DATA_TYPE);
            }
            // A missing device type stays -1, which sends NFC share data to the local device.
            deviceType = data.optInt(HANDOFF_DEVICE_TYPE, -1);
        } catch (JSONException e) {
            return -1;
        }
        switch (dataType) {
            case HANDOFF_DATA_TYPE_INTERACTION:
                LocalDeviceFactory.createLocalDevice().dispatchLocalData(packageName, dataJson,
                    dataType);
                break;
            case HANDOFF_DATA_TYPE_TVPHOTOSHARE:
                LogUtils.logInfo(DELEGATE_TAG, "syncHandoffData: HANDOFF_DATA_TYPE_TVPHOTOSHARE");
                BelneVexManager belneVexManager = BelneVexManager.Holder.instance;
                BelneVexExecutor belneVexExecutor = BelneVexExecutor.InstanceHolder.INSTANCE;
                // Runs on a lazily built pool (core 1, max 5) shared under
                // BelneVexExecutor.LOCK. When the queue is full, DiscardOldestPolicy drops the
                // oldest waiting task instead of rejecting.
                Runnable task = () -> belneVexManager.dispatchData(packageName, dataJson, context);
                synchronized (BelneVexExecutor.LOCK) {
                    if (belneVexExecutor.executor == null) {
                        belneVexExecutor.executor = new ThreadPoolExecutor(1, 5, 0L, TimeUnit.MILLISECONDS,
                            belneVexExecutor.queue, new ThreadPoolExecutor.DiscardOldestPolicy());
                    }
                    belneVexExecutor.executor.execute(task);
                }
                break;
            case ONEHOP_DATA_TYPE_BUSINESS_CONTINUITY:
                LogUtils.logInfo(DELEGATE_TAG, "syncHandoffData ONEHOP_DATA_TYPE_BUSINESS_CONTINUITY");
                // The app must be registered under this package with type 7; otherwise the sync is
                // rejected.
                boolean isRegistered =
                    HandoffAppRegistry.getInstance().getAppInfo(packageName, dataType).isPresent();
                Log.i("HandoffSdkManager", "[" + packageName + "] isAppRegistered: " + isRegistered);
                if (!isRegistered) {
                    Log.e(DELEGATE_TAG, "syncHandoffData [" + packageName + "] wasn't registered!");
                    return -1;
                }
                // An active source-side continuity gets onSessionStart, otherwise an active
                // sink-side one gets onSessionEnd, and with neither the sync returns -1. A null
                // continuity object is skipped but the sync still returns 0.
                if (ContinuityManager.getInstance().businessContinue) {
                    ContinuityManager continuityManager = ContinuityManager.getInstance();
                    LogUtils.logInfo("HandoffContinuityManager",
                        "sendAppPara() called with: packageName = [" + packageName + "]");
                    if (!continuityManager.businessContinue) {
                        LogUtils.logInfo("HandoffContinuityManager", "sendAppPara not business continue");
                    } else {
                        Continuity continuity = continuityManager.continuity;
                        if (continuity != null) {
                            continuity.onSessionStart(packageName, dataJson);
                        }
                    }
                } else {
                    if (!SinkContinuityManager.getInstance().businessContinue) {
                        LogUtils.logInfo(DELEGATE_TAG, "onehop not business continuity");
                        return -1;
                    }
                    SinkContinuityManager sinkContinuityManager = SinkContinuityManager.getInstance();
                    if (!sinkContinuityManager.businessContinue) {
                        LogUtils.logInfo("Handoff-SinkContinuityManager", "not business continue");
                    } else {
                        Continuity sinkContinuity = sinkContinuityManager.continuity;
                        if (sinkContinuity != null) {
                            sinkContinuity.onSessionEnd(packageName, dataJson);
                        }
                    }
                }
                break;
            case HANDOFF_DATA_TYPE_NFC_SHARE:
                // Device type 2 sends the data to the watch notification path; any other device
                // type dispatches locally.
                if (deviceType == 2) {
                    LogUtils.logInfo(DELEGATE_TAG, " syncHandoffData: 2 from hwhealth");
                    notifyHwHealth(dataJson);

                } else {
                    LocalDeviceFactory.createLocalDevice().dispatchLocalData(packageName, dataJson,
                        dataType);
                }
                break;
            default:
                LogUtils.checkModuleLoggable(DELEGATE_TAG);
                return -1;
        }

        return 0;
    }

    /**
     * 将用户选择的图片信息通知给运动健康应用
     *
     * @param dataJson 同步的数据
     */
    private void notifyHwHealth(String dataJson) {
        // notifyState is reset to 0 first, then the method returns without notifying if the watch
        // has no BT MAC or the image selection is invalid.
        HandoffNfcShareHwWatch nfcShareManager = HandoffNfcShareHwWatch.getInstance();
        nfcShareManager.notifyState = 0;
        JSONObject notifyJson = new JSONObject();
        if (nfcShareManager.nfcData.getBtMacAddress() == null) {
            LogUtils.logInfo(NFC_TAG, "NFC Watch BtMac is null");
            return;
        }
        if (!isSelectImage(dataJson)) {
            LogUtils.logInfo(NFC_TAG, "User No Selected Image");
            return;
        }
        try {
            byte[] macAddress = nfcShareManager.nfcData.getMacAddress();
            // btmac takes characters 9 to 11 of the hex text of the MAC bytes; url carries the
            // whole sync JSON.
            notifyJson.put("btmac", HexUtils.bytesToHex(macAddress, macAddress.length).substring(9, 12));
            notifyJson.put("url", dataJson);
        } catch (JSONException e) {
            Log.e(NFC_TAG, "jsonException");
            return;
        }
        // The payload stays in pendingData so realRegisterHandoff can resend it if this attempt
        // fails.
        nfcShareManager.pendingData = notifyJson.toString();
        int notifyResult = AppLogger.notifyDataEvent(HEALTH_PACKAGE_NAME, 5, nfcShareManager.pendingData);
        TextHelper.logDebugStringInt("handoff notifyData health result= ", notifyResult, NFC_TAG);
        // A nonzero result sets notifyState to 1, starts the health app's HandoffService
        // explicitly, gives the manager a context if it lacks one, and posts message 1 on its
        // handler after 3 s; realRegisterHandoff removes that message if the app registers first.
        if (notifyResult != 0) {
            nfcShareManager.notifyState = 1;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(HEALTH_PACKAGE_NAME,
                "com.huawei.health.service.HandoffService"));
            context.startService(intent);
            if (nfcShareManager.context == null) {
                LogUtils.logInfo(NFC_TAG, " mContext == null");
                nfcShareManager.context = context;
            }
            HandoffNfcShareHwWatch.handler.sendEmptyMessageDelayed(1, 3000L);
        }
    }

    /**
     * 校验数据中的所有媒体文件路径
     *
     * @param dataJson 同步的数据
     * @return 文件数量有效且所有路径合法时返回true
     */
    private static boolean isSelectImage(String dataJson) {
        // Accepts only a count of at least 1 in which every indexed path is present, is not the
        // text "null", and passes CommUtils.checkFilePath. For example, a count of 0, a missing
        // key, or path2 failing the check gives false.
        try {
            JSONObject data = new JSONObject(dataJson);
            int mediaFileNum = data.getInt("handoff_media_file_num");
            LogUtils.checkModuleLoggable(NFC_TAG);
            if (mediaFileNum >= 1) {
                for (int i = 1; i <= mediaFileNum; i++) {
                    String mediaFilePath = data.getString("handoff_media_file_path" + i);
                    LogUtils.checkModuleLoggable(NFC_TAG);
                    // org.json returns the text "null" for a JSON null value, so this rejects
                    // paths sent as null.
                    if ("null".equals(mediaFilePath)) {
                        Log.e(NFC_TAG, "mediaFilePath == null ");
                        return false;
                    }
                    if (!CommUtils.checkFilePath(mediaFilePath)) {
                        Log.e(NFC_TAG, "isSelectImage mediaFilePath illegal, mediaFilePath:" + mediaFilePath);
                        return false;
                    }
                }
                return true;
            } else {
                Log.e(NFC_TAG, "isSelectImage. mediaFileNum error,  mediaFileNum: " + mediaFileNum);
            }
        } catch (JSONException e) {
            Log.e(NFC_TAG, "jsonException");
        }
        return false;
    }

    /**
     * Always reports handoff as enabled; the call only makes sure the registry singleton exists.
     */
    @Override
    public boolean isEnableHandoff() {
        Objects.requireNonNull(HandoffAppRegistry.getInstance());
        return true;
    }

    /**
     * Always returns 0. Removing HIMOVIE_PKG under type 7 also removes TXHIMOVIE_PKG under the
     * same type, and each removal notifies the registry's listeners.
     */
    @Override
    public int realUnRegisterHandoff(String packageName, int datatype) {
        LogUtils.logInfo(TAG, "realUnRegisterHandoff.packageName:" + packageName + "datatype:" + datatype);
        if (packageName == null) {
            LogUtils.checkModuleLoggable(DELEGATE_TAG);
        } else {
            HandoffAppRegistry.getInstance().removeAppInfo(packageName, datatype);
            if (datatype == ONEHOP_DATA_TYPE_BUSINESS_CONTINUITY && packageName.equals(
                    HIMOVIE_PKG)) {
                HandoffAppRegistry.getInstance()
                    .removeAppInfo(TXHIMOVIE_PKG, datatype);
            }
        }
        return 0;
    }
}
