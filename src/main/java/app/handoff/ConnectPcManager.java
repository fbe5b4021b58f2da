/*
 * Keeps one shared manager that coordinates connections to a paired PC. It holds the application
 * context, a dedicated handler thread, and flags that decide which connection-state changes are
 * reported to EmcomConnectManager. Removing a trusted device runs in steps: the device's auth id
 * and BR MAC are read from the t_profile_device table, the row is deleted, the nearby-device
 * service is told the device quit networking, an async delete is queued, and trust is dropped
 * through either the device-auth manager or the HiChain adapter. Capability checks require a flag
 * byte in a remote feature array and a matching local chip capability. The database, capability
 * and handler code all depend on the context and handler that init stores, and getInstance runs
 * init with the application theme context before publishing the instance.
 */
package app.handoff;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import app.handoff12.HandoffConnMgr;
import app.decision.DecisionLog;
import app.decision.ResultCallback;
import app.device.HandoffUtils;
import app.handoff.dfx.ConnectionDfxEntry;
import app.handoff.dfx.ConnectionInfo;
import app.handoff.dfx.HandoffBdReport;
import app.handoff.message2.NearbyDeviceManager;
import app.handoff.message2.QuitNetworkingListener;
import app.handoff15.NotificationUtils;
import app.brarilia.BrariLia;
import app.veldalin.ProjectionCallback;
import continuity.DisconnectService;
import handoff.auth.HandoffBtAccessory;
import handoff.auth2.HandoffDeviceAuthManager;
import handoff.protocol.ChipCapabilities;
import handoff4.PadCommonUtils;
import hichain.HiChainPcAdapter;
import async.AsyncExecutor;
import protocol.IntMessageZero;
import util.LogUtils;
import util.PairedDeviceStore;

import com.huawei.decision.DecisionServiceImpl;
import com.huawei.decision.DecisionServiceSdkListener;
import com.huawei.decision.DecisionConnectionListener;
import com.huawei.hwddmp.client.DeviceManager;
import com.huawei.hwddmp.discover.ConnectAddr;
import com.huawei.hwddmp.discover.ConnectType;
import com.huawei.pcassistant.collaboration.util.DeviceDatabaseHelper;
import com.huawei.pcassistant.collaboration.util.DisconnectServiceConnector;
import com.huawei.pcassistant.common.OneHopApplication;

import java.util.HashMap;
import java.util.Map;

public final class ConnectPcManager {
    /**
     * Volatile so the unlocked null check in getInstance sees either null or a manager whose init
     * has already finished.
     */
    public static volatile ConnectPcManager instance;
    public HashMap connectInfos = new HashMap();
    /**
     * When true, updateConnectionState drops the plain disconnect report for state -2;
     * deferDisconnectReport has the same effect.
     */
    public volatile boolean suppressDisconnectReport;
    public volatile boolean deferDisconnectReport;
    /**
     * Chooses the trust-removal path in deleteTrustDevice; while false, removal always goes
     * through HiChainPcAdapter.
     */
    public boolean useDeviceAuth = false;
    public Context context;
    /**
     * Volatile because setIsNeedConnectWifiP2p may write it on a different thread from the one
     * that reads it.
     */
    public volatile boolean needConnectWifiP2p;
    /**
     * Registered with EmcomConnectManager by init; the anonymous class overrides nothing, so it
     * keeps the interface's own behaviour.
     */
    public EmcomConnectManager.ConnectListener defaultCallback = new EmcomConnectManager.ConnectListener() {};
    public DisconnectCallback disconnectCallback = new DisconnectCallback();
    /**
     * Created by the first init on the CONNECT_PC_MANAGER thread's looper; later init calls keep
     * this handler.
     */
    public MessageHandler handler;
    /**
     * Must be set before a message with what 0 reaches MessageHandler; otherwise that message only
     * logs an error.
     */
    public HandoffBtAccessory bluetoothAccepterServer;
    /**
     * When useDeviceAuth is true and this is non-null, deleteTrustDevice unauthenticates this id
     * rather than the deviceId it was given.
     */
    public String authDeviceId;
    public ConnectionListener connectionListener;

    // Flag 21 must be set both in the stored capability bytes and in the local chip capabilities.
    public static boolean isWifiP2pSupported(ConnectPcManager manager) {
        // The length check guards keyBytes, so an array of 21 bytes (last index 20) returns false
        // instead of throwing; the local capability array is indexed directly.
        int featureIndex = 21;
        if(HandoffUtils.keyBytes != null) {
            if(HandoffUtils.keyBytes.length - 1 >= featureIndex && HandoffUtils.keyBytes[featureIndex] == 1) {
                if(ChipCapabilities.getCapabilities(manager.context)[featureIndex] == 1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same pattern as isWifiP2pSupported but reads flag 12, and the local side only needs Wi-Fi
     * Direct to be enabled rather than a capability byte.
     */
    public static boolean isFeatureEnabled(ConnectPcManager manager) {
        int featureIndex = 12;
        if(HandoffUtils.keyBytes != null) {
            if(HandoffUtils.keyBytes.length - 1 >= featureIndex && HandoffUtils.keyBytes[featureIndex] == 1) {
                if(ChipCapabilities.isWifiDirectEnabled(manager.context)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The synchronized static method already holds the class monitor, so the inner block re-enters
     * that same lock. The instance is assigned only after init returns, so no caller gets a
     * manager without a context or handler.
     */
    public static synchronized ConnectPcManager getInstance() {
        if(ConnectPcManager.instance == null) {
            Class lockClass = ConnectPcManager.class;
            synchronized(lockClass) {
                if(ConnectPcManager.instance == null) {
                    ConnectPcManager manager = new ConnectPcManager();
                    manager.init(OneHopApplication.themeContext);
                    ConnectPcManager.instance = manager;
                }
            }
        }

        return ConnectPcManager.instance;
    }

    /**
     * Hands the deletion to the AsyncExecutor pool so the caller does not wait; with no context
     * yet, it only logs and nothing is submitted.
     */
    public final void deleteDevice(String deviceId) {
        LogUtils.logInfo("Handoff-ConnectPcManagerNew", "start deleteDevice");
        if(this.context == null) {
            Log.e("Handoff-ConnectPcManagerNew", "mProfileHelper mContext is null");
        }
        else {
            AsyncExecutor.getInstance(this.context).submit(new DeleteDeviceAction(deviceId));
        }
    }

    /**
     * Deletes every t_profile_device row whose device_id matches. An SQLException is logged and
     * swallowed, and the finally block closes the database whether or not the delete ran.
     */
    public final void deleteDeviceFromDatabase(String deviceId) {
        LogUtils.logInfo("Handoff-ConnectPcManagerNew", "deleteDeviceFromDatabase");
        DeviceDatabaseHelper databaseHelper = new DeviceDatabaseHelper(this.context);
        String[] whereArgs = new String[]{deviceId};
        try {
            databaseHelper.db = databaseHelper.getWritableDatabase();
            databaseHelper.db.delete("t_profile_device", "device_id = ?", whereArgs);
        }
        catch(SQLException e) {
            Log.e(DeviceDatabaseHelper.LOG_TAG, "deleteDevice Exception!");
        }
        finally {
            if(databaseHelper.db != null) {
                databaseHelper.db.close();
            }
        }
    }

    /**
     * Order matters. The auth id and BR MAC are both read from the same table before
     * deleteDeviceFromDatabase removes the row; read afterwards, both lookups would return empty
     * strings. A null context is first filled by init with the caller's context.
     */
    public final void deleteTrustDevice(Context context, String deviceId) {
        if(this.context == null) {
            this.init(context);
        }

        LogUtils.logInfo("Handoff-ConnectPcManagerNew", "deleteTrustDevice");
        String authId = this.getDeviceAuthIdByDevId(deviceId);
        String brMac = this.getDeviceBrMacByDevId(deviceId);
        this.deleteDeviceFromDatabase(deviceId);
        NearbyDeviceManager nearbyDeviceManager = NearbyDeviceManager.getInstance();
        LogUtils.logInfo(NearbyDeviceManager.logTag, "notifyNearbyDeviceOffline");
        // Built from the stored MAC, which is an empty string when no row matched.
        ConnectAddr connectAddr = new ConnectAddr(ConnectType.BR, brMac);
        // If the nearby service is already connected, the quit is triggered now. Otherwise a new
        // DeviceManager is created with a QuitNetworkingListener that carries this address, and
        // bindDevMonitor starts the bind.
        if(nearbyDeviceManager.connected && nearbyDeviceManager.deviceManager != null) {
            nearbyDeviceManager.deviceManager.triggerDeviceQuitNetworking(connectAddr);
        }
        else {
            nearbyDeviceManager.deviceManager = new DeviceManager(nearbyDeviceManager.context, new QuitNetworkingListener(nearbyDeviceManager, connectAddr));
            LogUtils.logInfo(NearbyDeviceManager.logTag, "bindNearbyService");
            nearbyDeviceManager.deviceManager.bindDevMonitor();
        }
        this.deleteDevice(deviceId);
        // Without device auth, HiChain deletes by the stored auth id and falls back to deviceId
        // when it is empty. For example, no row gives authId "", so deviceId is passed.
        if(!this.useDeviceAuth) {
            HiChainPcAdapter.getInstance().deleteDevice(TextUtils.isEmpty(authId) ? deviceId : authId);
            return;
        }

        // With device auth, unAuthenticateDevice runs only if authDeviceId is set and the auth
        // manager has a deviceManager; a null authDeviceId falls back to the HiChain path.
        if(this.authDeviceId != null) {
            HandoffDeviceAuthManager authManager = HandoffDeviceAuthManager.Holder.INSTANCE;
            String authDevice = this.authDeviceId;
            LogUtils.logInfo("HandoffDeviceAuthManager", "start unAuthenticateDevice");
            if(authManager.deviceManager != null) {
                // The call result and a partial network id are logged; no full id appears.
                LogUtils.logInfo("HandoffDeviceAuthManager", "unAuthenticateDevice result:" + authManager.deviceManager.unAuthenticateDevice(authDevice, "com.huawei.pcassistant") + " deviceId:" + PadCommonUtils.getPartNetworkId(authDevice));
            }
        }
        else {
            HiChainPcAdapter.getInstance().deleteDevice(TextUtils.isEmpty(authId) ? deviceId : authId);
        }
    }

    /**
     * Returns device_auth_id from the last matching row, because the loop overwrites authId on
     * each row. Returns "" when there is no cursor, no row, or an SQLException. The finally block
     * closes the cursor and helper even on the early return.
     */
    public final String getDeviceAuthIdByDevId(String deviceId) {
        Cursor result = null;
        LogUtils.logInfo("Handoff-ConnectPcManagerNew", "getDeviceAuthIdByDevId");
        String authId = "";
        DeviceDatabaseHelper deviceDatabaseHelper = new DeviceDatabaseHelper(this.context);
        String[] columnNames = new String[]{"device_auth_id"};
        String whereClause = "device_id = ?";
        String[] selectionArgs = new String[]{deviceId};
        try {
            result = deviceDatabaseHelper.queryDevice(columnNames, whereClause, selectionArgs).orElse(null);
            if (result == null) {
                return authId;
            }
            int columnIndex = result.getColumnIndex("device_auth_id");
            while (result.moveToNext()) {
                authId = result.getString(columnIndex);
            }
        }
        catch (SQLException e) {
            Log.e("Handoff-ConnectPcManagerNew", "getDeviceAuthIdByDevId SQLException!");
        }
        finally {
            if (result != null) {
                result.close();
            }
            deviceDatabaseHelper.close();
        }

        return authId;
    }

    /**
     * Same lookup as getDeviceAuthIdByDevId but for device_br_mac: the last matching row wins, and
     * "" is returned when nothing is found or the query fails.
     */
    public final String getDeviceBrMacByDevId(String deviceId) {
        String brMac = "";
        Cursor cursor = null;
        LogUtils.logInfo("Handoff-ConnectPcManagerNew", "getDeviceBrMacByDevId");
        DeviceDatabaseHelper databaseHelper = new DeviceDatabaseHelper(this.context);
        String[] columnNames = new String[]{"device_br_mac"};
        String whereClause = "device_id = ?";
        String[] selectionArgs = new String[]{deviceId};
        try {
            cursor = databaseHelper.queryDevice(columnNames, whereClause, selectionArgs).orElse(null);
            if(cursor == null) {
                return brMac;
            }

            int columnIndex = cursor.getColumnIndex("device_br_mac");
            while(cursor.moveToNext()) {
                brMac = cursor.getString(columnIndex);
            }
        }
        catch(SQLException e) {
            Log.e("Handoff-ConnectPcManagerNew", "getDeviceBrMacByDevId SQLException!");
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }

            databaseHelper.close();
        }

        return brMac;
    }

    /**
     * Each call stores the context and starts a new CONNECT_PC_MANAGER HandlerThread.
     * ExceptionLogger only logs uncaught exceptions on that thread, so a crash there does not
     * propagate.
     */
    public final void init(Context context) {
        LogUtils.logInfo("Handoff-ConnectPcManagerNew", "init.....");
        this.context = context;
        HandlerThread handlerThread = new HandlerThread("CONNECT_PC_MANAGER");
        handlerThread.start();
        handlerThread.setUncaughtExceptionHandler(new ExceptionLogger());
        // Only the first init creates the handler; a repeated init keeps the existing handler and
        // its looper.
        if(this.handler == null) {
            this.handler = new MessageHandler(handlerThread.getLooper());
        }
        else {
            LogUtils.checkModuleLoggable("Handoff-ConnectPcManagerNew");
        }

        // Registers defaultCallback and sets typeCode on EmcomConnectManager. NearbyDeviceManager
        // then receives the context that deleteTrustDevice's bind path uses for its new
        // DeviceManager.
        EmcomConnectManager emcomConnectManager = EmcomConnectManager.getInstance();
        EmcomConnectManager.ConnectListener listener = this.defaultCallback;
        LogUtils.checkModuleLoggable("Handoff-EmcomManagerExManagerNew");
        emcomConnectManager.connectListener = listener;
        emcomConnectManager.typeCode = "00C";
        NearbyDeviceManager nearbyDeviceManager = NearbyDeviceManager.getInstance();
        LogUtils.logInfo(NearbyDeviceManager.logTag, "init...");
        nearbyDeviceManager.context = this.context;
    }

    /**
     * Same test as isWifiP2pSupported, but on a caller-supplied array (0x15 is index 21). For
     * example, 22 bytes with byte 21 equal to 1 and a local capability byte 21 of 1 gives true; 21
     * bytes gives false without indexing.
     */
    public final boolean isSupportAutoReconnect(byte[] featureBytes) {
        boolean remoteFlagSet;
        boolean bothFlagsSet;
        boolean result = false;
        if (featureBytes.length - 1 >= 21 && featureBytes[0x15] == 1) {
            remoteFlagSet = true;
        } else {
            remoteFlagSet = false;
        }

        if (remoteFlagSet && ChipCapabilities.getCapabilities(this.context)[0x15] == 1) {
            bothFlagsSet = true;
        } else {
            bothFlagsSet = false;
        }

        if (bothFlagsSet) {
            result = true;
        }
        return result;
    }

    /**
     * Pairs the content with a DecisionCallback whose deliverResult does nothing, then binds the
     * decision service. The method is void, so a null context, a missing connection or an existing
     * binding shows only in the logs.
     */
    public final void createDecisionSdk(String content) {
        DecisionCallback decisionCallback = new DecisionCallback();
        DecisionListener decisionListener = new DecisionListener(content, decisionCallback);
        Context sdkContext = this.context;
        DecisionLog.logInfo("DecisionServiceSdk", "create start");
        if(sdkContext == null) {
            DecisionLog.logError("DecisionServiceSdk", "context is null in create");
            DecisionServiceSdkListener.Error.INIT_FAILED_INVALID_PARAMS.getErrorCode();
            DecisionServiceSdkListener.Error.INIT_FAILED_INVALID_PARAMS.getErrorMsg();
        }
        else {
            DecisionServiceImpl decisionService = new DecisionServiceImpl(sdkContext);
            decisionService.logCall("create");
            if(decisionService.context == null) {
                DecisionLog.logWarn("DecisionServiceImpl", "context is null in create decision sdk");
                DecisionServiceSdkListener.Error.INIT_FAILED_INVALID_PARAMS.getErrorCode();
                DecisionServiceSdkListener.Error.INIT_FAILED_INVALID_PARAMS.getErrorMsg();
            }
            else if(decisionService.connection == null) {
                DecisionLog.logWarn("DecisionServiceImpl", "serviceConnection is null in create decision sdk");
                DecisionServiceSdkListener.Error.INIT_FAILED_INVALID_PARAMS.getErrorCode();
                DecisionServiceSdkListener.Error.INIT_FAILED_INVALID_PARAMS.getErrorMsg();
            }
            else {
                // Holding the service lock while checking connected prevents a second bind once
                // one is already bound; the bind result is only logged.
                synchronized(decisionService.lock) {
                    if(decisionService.connected) {
                        DecisionLog.logWarn("DecisionServiceImpl", "decision service has been bound, no need to rebind");
                        DecisionServiceSdkListener.Error.INIT_FAILED_REENTRANT.getErrorCode();
                        DecisionServiceSdkListener.Error.INIT_FAILED_REENTRANT.getErrorMsg();
                    }
                    else {
                        DecisionLog.logInfo("DecisionServiceImpl", "create result:" + decisionService.connection.bind(decisionService.context, decisionListener, new DecisionConnectionListener(decisionService, decisionListener)));
                    }
                }
            }
        }
    }

    /**
     * Saves the MAC as the last device id through PairedDeviceStore; a null or empty MAC only logs
     * and leaves the stored value unchanged.
     */
    public final void receiveOtherDeviceConnect(String deviceMac) {
        if(!TextUtils.isEmpty(deviceMac)) {
            LogUtils.logInfo("Handoff-ConnectPcManagerNew", "receive Other Device Connect set deviceMac");
            PairedDeviceStore.setLastDeviceId(this.context, deviceMac);
        }
        else {
            Log.e("Handoff-ConnectPcManagerNew", "deviceMac is null");
        }
    }

    /**
     * Both checks must pass: the flag helper on the remote featureBytes and Wi-Fi Direct enabled
     * locally.
     */
    public final boolean checkDecisionEnabled(byte[] featureBytes) {
        return BrariLia.isFlag12Set(featureBytes) && ChipCapabilities.isWifiDirectEnabled(this.context);
    }

    /**
     * Records the cancel on the current DFX connection entry, then reports state 3 with code 0.
     */
    public final void reportUserCancelConnection(String deviceId) {
        LogUtils.logInfo("Handoff-ConnectPcManagerNew", "reportUserCancelConnection");
        ConnectionInfo.reportCancel(HandoffBdReport.getConnectionEntry());
        EmcomConnectManager.getInstance().reportConnectionState(deviceId, 3, 0);
    }

    public final void setIsNeedConnectWifiP2p(boolean isWifiP2pDetermined) {
        LogUtils.logInfo("Handoff-ConnectPcManagerNew", "setIsNeedConnectWifiP2p: " + isWifiP2pDetermined);
        this.needConnectWifiP2p = isWifiP2pDetermined;
    }

    /**
     * State -1 reports state 0 with a mapped reason code. State 1 reports 1 with code 0. State -2
     * on any channel except 3 reports 0 with code 0 unless suppressed or deferred. Every other
     * combination, including -2 on channel 3, only logs.
     */
    public final void updateConnectionState(String deviceId, int channelType, int state, int errorCode) {
        LogUtils.logInfo("Handoff-ConnectPcManagerNew", "updateConnectionState : channelType = " + channelType + ",state = " + state + ",reasons = " + errorCode);
        if(state == -1) {
            int reportCode = 7004;
            // An errorCode of 0 reports 0. Any other code starts at 7004 and is replaced only when
            // its name matches a case below.
            if(errorCode == 0) {
                reportCode = 0;
            }
            else {
                Object reasonObj = ConnectionDfxEntry.errorReasonNames.get(errorCode);
                // A code missing from errorReasonNames becomes "" rather than null, so the string
                // switch cannot throw and falls to default, keeping 7004. For example, a code
                // named LOCAL_BT_EXCEPTION reports 7051.
                String reasonName = reasonObj == null ? "" : (String) reasonObj;
                switch(reasonName) {
                case "BOTH_BT_EXCEPTION": {
                    reportCode = 7053;
                    break;
                }
                case "LOCAL_BT_EXCEPTION": {
                    reportCode = 7051;
                    break;
                }
                // Both remote Bluetooth failures share 7052.
                case "REMOTE_BT_EXCEPTION": 
                case "REMOTE_BT_AND_PCMANAGER_EXCEPTION": {
                    reportCode = 7052;
                    break;
                }
                default: {
                    break;
                }
                }
            }

            EmcomConnectManager.getInstance().reportConnectionState(deviceId, 0, reportCode);
        }
        else if(state == 1) {
            EmcomConnectManager.getInstance().reportConnectionState(deviceId, 1, 0);
        }
        else if(state == -2 && channelType != 3) {
            if(!this.suppressDisconnectReport && !this.deferDisconnectReport) {
                EmcomConnectManager.getInstance().reportConnectionState(deviceId, 0, 0);
            }
        }
        else {
            LogUtils.checkModuleLoggable("Handoff-ConnectPcManagerNew");
        }
    }

    public interface ConnectionListener {
    }

    /**
     * Only a fixed message is logged; neither the thread nor the throwable is recorded.
     */
    public static final class ExceptionLogger implements Thread.UncaughtExceptionHandler {
        @Override
        public final void uncaughtException(Thread thread, Throwable throwable) {
            Log.e("Handoff-ConnectPcManagerNew", "uncaughtException");
        }
    }

    public static final class DecisionCallback extends ResultCallback {
        @Override
        public final void deliverResult(Map map) throws RemoteException {
        }
    }

    public static final class DecisionListener implements DecisionServiceSdkListener {
        public final String content;
        public final ResultCallback callback;

        public DecisionListener(String content, ResultCallback callback) {
            this.content = content;
            this.callback = callback;
        }
    }

    /**
     * Handles results from the disconnect flow and starts it once the disconnect service connects.
     */
    public static final class DisconnectCallback implements ProjectionCallback {
        @Override
        public final void onDisconnectDone(int result) {
            LogUtils.logInfo("Handoff-ConnectPcManagerNew", "handle onDeviceDisconnectDone, result is：" + result);
            // A result of 100 means the control center is still disconnecting, so the connector
            // stays bound. Any other result, including 101 and 103 (logged as not supported),
            // releases the service and unbinds it.
            int disconnectingCode = 100;
            if(result != disconnectingCode) {
                if(result != 101 && result != 103) {
                    LogUtils.logInfo("Handoff-ConnectPcManagerNew", "An unknown error, result is：" + result);
                    DisconnectServiceConnector connector = DisconnectServiceConnector.InstanceHolder.INSTANCE;
                    connector.releaseService();
                    connector.unbindDisconnectService();
                }
                else {
                    LogUtils.logInfo("Handoff-ConnectPcManagerNew", "NOT_SUPPORT_DISCONNECT");
                    DisconnectServiceConnector connector = DisconnectServiceConnector.InstanceHolder.INSTANCE;
                    connector.releaseService();
                    connector.unbindDisconnectService();
                }
            }
            else {
                LogUtils.logInfo("Handoff-ConnectPcManagerNew", "controlcenter is disconnecting, result is：" + result);
            }
        }

        @Override
        public final void onConnected() {
            // Runs once the disconnect service is bound and asks it to disconnect the
            // collaboration continuity service. If the service is not yet bound, it only logs.
            DisconnectService disconnectService = DisconnectServiceConnector.InstanceHolder.INSTANCE.disconnectService;
            if(disconnectService == null) {
                Log.e(DisconnectServiceConnector.TAG, "disconnectDevices the service not bind, please bind");
            }
            else {
                try {
                    int ret = disconnectService.disconnectContinuityService("com.huawei.pcassistant.collaboration");
                    LogUtils.logInfo(DisconnectServiceConnector.TAG, "mDisconnectContinuityService ret:" + ret);
                }
                catch(RemoteException | SecurityException e) {
                    Log.e(DisconnectServiceConnector.TAG, "disconnectDevices abnormal");
                }
            }
        }
    }

    /**
     * Runs on the CONNECT_PC_MANAGER thread, so the work below happens off the caller's thread;
     * only what 0 is acted on.
     */
    public final class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            // Guards against a null message before reading what.
            if(message == null) {
                Log.w("Handoff-ConnectPcManagerNew", "handleMessage: msg is null");
                return;
            }

            LogUtils.logInfo("Handoff-ConnectPcManagerNew", "handleMessage message: " + message.what);
            // With an accessory present, a parcel with value 1 is sent first, then
            // discCurrentDeviceConnection tears down the current connection and all notifications
            // are cancelled. Without an accessory, none of these steps run.
            if(message.what == 0) {
                if(ConnectPcManager.this.bluetoothAccepterServer != null) {
                    IntMessageZero parcel = new IntMessageZero();
                    parcel.value = 1;
                    ConnectPcManager.this.bluetoothAccepterServer.sendParcel(parcel);
                    HandoffConnMgr.getInstance().discCurrentDeviceConnection();
                    NotificationUtils.getInstance(ConnectPcManager.this.context).cancelAll();
                }
                else {
                    Log.e("Handoff-ConnectPcManagerNew", "mBluetoothAccepterServer is null");
                }
            }
        }
    }
}
