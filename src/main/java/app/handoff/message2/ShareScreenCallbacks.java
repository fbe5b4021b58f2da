/*
 * Turns events from the DMSDP device framework into updates on one HandoffShareScreenManagerNew,
 * which owns all the state these callbacks read and write. onDeviceChange handles the peer's
 * connection. Success sets the usage settings, the data listener and status notifications, while
 * disconnect and failure go to the manager's disconnect path, with one retry case.
 * onDeviceServiceChange tracks services on that device, switches media and audio between phone and
 * PC, reports abnormal services and handles thermal warnings through radar tables. onDataReceive
 * forwards one data type to the input-method sync object, and much follow-up work is posted as
 * numbered messages to the manager's handlers.
 */
package app.handoff.message2;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.huawei.android.emcom.HwErrorCodeParseUtil;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.collaboration.garnetor.GarneTorEvent;
import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNew;
import com.huawei.pcassistant.collaboration.service.ControlPanelManager;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.common.util.radar.FormId;
import com.huawei.pcassistant.common.util.radar.RadarTableManager;
import com.huawei.pcassistant.contentshare.hotspot.HotspotUtils;
import com.huawei.pcassistant.contentshare.intelligentlife.PcDeviceManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import app.handoff.service.ServiceCallback;
import app.handoff.ConnectPcManager;
import app.handoff.EmcomConnectManager;
import app.handoff5.PhoneConnStateMachine;
import app.handoff.dmsdp.DmsdpErrorHandler;
import com.huawei.dmsdpsdk.AdapterLog;
import com.huawei.dmsdpsdk.DmsdpAdapterProxy;
import com.huawei.dmsdpsdk.DataListener;
import com.huawei.dmsdpsdk.DeviceEventListener;
import com.huawei.dmsdpsdk.PcAdapter;
import handoff5.PcLogic;
import app.brarilia.BrariLia;
import app.handoff2.TextHelper;
import util.LogUtils;
import handoff3.VirtualDeviceSwitchManager;
import collab.CollaborationStatusManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One class serves as the device-event listener and, when built in case 101, as the registered
 * data listener.
 */
public final class ShareScreenCallbacks implements DeviceEventListener, DataListener {
    /**
     * Every callback reads and changes this manager's public fields directly, so all instances
     * built on the same manager share its state.
     */
    public final HandoffShareScreenManagerNew manager;

    public ShareScreenCallbacks(HandoffShareScreenManagerNew manager) {
        this.manager = manager;
    }

    /**
     * Dispatches on state. 201 registers a new service, 237 forwards the map to the handler as
     * message 18, and 204 to 206 handle service start, stop and abnormal service. 221 and 222
     * handle audio modem changes and 405 handles a thermal warning; any other state is only
     * logged.
     */
    @Override
    public void onDeviceServiceChange(DMSDPDeviceService dMSDPDeviceService, int state, Map map) {
        HandoffShareScreenManagerNew manager = this.manager;
        LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "onDeviceServiceChange: state:" + state);
        if (state != 201) {
            if (state != 237) {
                switch (state) {
                    case 204: {
                        if (dMSDPDeviceService == null) {
                            Log.e("HANDoff-HandoffShareScreenManagerNew", "processEventDeviceServiceStart: DMSDPDeviceService is null!");
                            return;
                        }
                        // The value in field d picks the branch. 256 or 512 counts switches, 8
                        // closes the radar record for the display start, 4 moves media to the
                        // phone, and anything else is only logged.
                        int serviceType = dMSDPDeviceService.d;
                        if (serviceType != 256 && serviceType != 512) {
                            if (serviceType == 8) {
                                LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "start display.");
                                // The open radar table id comes from the state machine's
                                // pendingStatus and is kept in mMsdpOperateId. The table is
                                // finished with end stage 160 and removed at once.
                                int tableId = manager.mMsdpOperateId = PhoneConnStateMachine.getInstance().pendingStatus;
                                RadarTableManager radarManager = RadarTableManager.InstanceHolder.INSTANCE;
                                radarManager.setField(tableId, "bizState", 1);
                                radarManager.setField(manager.mMsdpOperateId, "bizStage", 10);
                                radarManager.reportEndStage(manager.mMsdpOperateId, 160, 1);
                                radarManager.removeTable(manager.mMsdpOperateId);
                                return;
                            }
                            if (serviceType == 4) {
                                // Value 4 starting means media is on the phone again, so the flag,
                                // the action string and the control panel are all updated to
                                // match. Case 205 does the reverse.
                                VirtualDeviceSwitchManager.getInstance().setMediaOnPc(false);
                                ServiceCallback serviceCallback = manager.mServiceCallback;
                                if (serviceCallback != null) {
                                    serviceCallback.onFlags(R.string.info_msg_action_switch_meida_phone, manager.isSupportMediaSwitch(), false);
                                }
                                ControlPanelManager controlPanelManager = manager.capsuleManager;
                                if (controlPanelManager != null) {
                                    controlPanelManager.refreshPanel();
                                }
                                return;
                            }
                            LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "unknown service type");
                            return;
                        }
                        // The counter goes up on every 256 or 512 start, even during a call. The
                        // modem switches only on the event that brings it to exactly 2, and only
                        // when mCurrentCallState is 0. Starting from 0, the first event gives 1
                        // and no switch, the second gives 2 and a switch if idle, and the third
                        // gives 3 and no switch.
                        if (++manager.mSwitchCount == 2 && manager.mCurrentCallState == 0) {
                            LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "To insure phone Call Continuation.");
                            manager.switchModemDevice(dMSDPDeviceService, 204);
                        }
                        return;
                    }
                    case 205:
                        if (dMSDPDeviceService == null) {
                            Log.e("HANDoff-HandoffShareScreenManagerNew", "processEventDeviceServiceStop: DMSDPDeviceService is null!");
                            return;
                        }
                        // Only a stop of value 4 moves media to the PC, and only when the manager
                        // supports media switching. Other stops are ignored.
                        if (dMSDPDeviceService.d == 4 && manager.isSupportMediaSwitch()) {
                            VirtualDeviceSwitchManager.getInstance().setMediaOnPc(true);
                            ServiceCallback serviceCallback = manager.mServiceCallback;
                            if (serviceCallback != null) {
                                serviceCallback.onFlags(R.string.info_msg_action_switch_meida_pc, manager.isSupportMediaSwitch(), false);
                            }
                            ControlPanelManager controlPanelManager = manager.capsuleManager;
                            if (controlPanelManager != null) {
                                controlPanelManager.refreshPanel();
                            }
                        }
                        return;
                    case 206: {
                        if (dMSDPDeviceService == null) {
                            Log.e("HANDoff-HandoffShareScreenManagerNew", "device service abnormal, DMSDPDeviceService is null!");
                            return;
                        }
                        int serviceType = dMSDPDeviceService.d;
                        // A camera failure while mHasCameraService is set clears the flag and
                        // returns without an error report.
                        if (manager.mHasCameraService && serviceType == 1) {
                            manager.mHasCameraService = false;
                            LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "Disconnect, switch off camera failed.");
                            return;
                        }
                        // ro.secure == 0 marks a rooted phone
                        if (SystemPropertiesEx.getInt("ro.secure", 1) == 0 && (serviceType == 256 || serviceType == 512)) {
                            LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "Phone is root, not support switch.");
                            return;
                        }
                        boolean restrictedMode = manager.mIsSyraTecDmsdp;
                        if (map != null && !map.isEmpty()) {
                            // 5 is the fallback error code and is kept when the value can't be
                            // parsed. For example, a missing key gives String.valueOf(null), which
                            // is "null" and throws NumberFormatException. The same 5 is used when
                            // the map is null or empty.
                            int errorCode = 5;
                            try {
                                errorCode = Integer.parseInt(String.valueOf(map.get("errorCode")));
                            } catch (NumberFormatException unused) {
                                Log.e("HANDoff-ShareScreenDft", "dmsdp device service abnormal, get error code exception! dmsdpErrorCode: 5");
                            }
                            DmsdpErrorHandler.reportServiceAbnormal(serviceType, errorCode, restrictedMode);
                            return;
                        }
                        Log.w("HANDoff-ShareScreenDft", "dmsdp device service abnormal, map is null!");
                        DmsdpErrorHandler.reportServiceAbnormal(serviceType, 5, restrictedMode);
                        return;
                    }
                    case 221:
                        // needRefresh suppresses exactly one 221 or 222 event, since both cases
                        // clear it on every path. Case 221 also does nothing when mAudioRoute is
                        // 1. Otherwise it sets switch-back when the output mode is PC and passes
                        // 205 on.
                        if (manager.mAudioRoute != 1 && !manager.needRefresh) {
                            VirtualDeviceSwitchManager.getInstance().setIsNeedSwitchBackToSink(manager.mAudioOutputMode == HandoffShareScreenManagerNew.AudioOutputMode.PC.getMode());
                            manager.onDeviceMediaModemStateChanged(205);
                        }
                        manager.needRefresh = false;
                        return;
                    case 222:
                        // This mirrors 221 without the mAudioRoute check: switch-back is set when
                        // the output mode is not PC, and 204 is passed on.
                        if (!manager.needRefresh) {
                            VirtualDeviceSwitchManager instance = VirtualDeviceSwitchManager.getInstance();
                            boolean z = true;
                            if (manager.mAudioOutputMode == HandoffShareScreenManagerNew.AudioOutputMode.PC.getMode()) {
                                z = false;
                            }
                            instance.setIsNeedSwitchBackToSink(z);
                            manager.onDeviceMediaModemStateChanged(204);
                        }
                        manager.needRefresh = false;
                        return;
                    case 405: {
                        // mIsPendingStop makes the warning run once. It is set here and not
                        // cleared in this class, so repeated 405 events only log.
                        if (manager.mIsPendingStop) {
                            LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "thermal warning processed already!");
                            return;
                        }
                        manager.mIsPendingStop = true;
                        LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "process thermal warning...");
                        LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "reportDisconnectToRadar...");
                        // The pending table is dropped and replaced with a new PC_PHONE table. Its
                        // id is stored both in mMsdpOperateId and in the state machine's
                        // pendingStatus.
                        RadarTableManager radarManager = RadarTableManager.InstanceHolder.INSTANCE;
                        radarManager.removeTable(PhoneConnStateMachine.getInstance().pendingStatus);
                        manager.mMsdpOperateId = radarManager.createTable(FormId.PC_PHONE_TABLE_ID);
                        radarManager.setField(PhoneConnStateMachine.getInstance().pendingStatus = manager.mMsdpOperateId, "bizScene", 2);
                        radarManager.setField(manager.mMsdpOperateId, "bizState", 0);
                        radarManager.setField(manager.mMsdpOperateId, "bizStage", 1);
                        radarManager.reportStartStage(manager.mMsdpOperateId, 200);
                        int subSysId = HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId();
                        // The error code is the subsystem offset for category 7 plus 151, since
                        // Math.abs(-151) is 151.
                        int theoreticMakeErrorCode = HwErrorCodeParseUtil.getErrorCodeOffset(subSysId, 7) + Math.abs(-151);
                        // Milliseconds since mStartTime, because elapsedRealtime counts
                        // milliseconds since boot.
                        long elapsedRealtime = SystemClock.elapsedRealtime() - manager.mStartTime;
                        radarManager.setField(manager.mMsdpOperateId, "errorCode", theoreticMakeErrorCode);
                        radarManager.setField(manager.mMsdpOperateId, "duration", elapsedRealtime);
                        radarManager.setField(manager.mMsdpOperateId, "bizState", 1);
                        // The record is opened and closed in one pass: start stage 200, end stage
                        // 200 with result 2, then removal.
                        radarManager.reportEndStage(manager.mMsdpOperateId, 200, 2);
                        radarManager.removeTable(manager.mMsdpOperateId);
                        // The PC is told through the channel notifier only after reporting. With
                        // no notifier the warning is logged and nothing is sent.
                        PcLogic.ChannelNotifier channelNotifier = PcLogic.getInstance().castNotifier;
                        if (channelNotifier == null) {
                            Log.e("HANDoff-HandoffShareScreenManagerNew", "process thermal warning, callback is null!");
                            return;
                        } else {
                            channelNotifier.sendChannelEvent();
                            return;
                        }
                    }
                    default:
                        TextHelper.logDebugStringInt("onDeviceServiceChange unknown state : ", state, "HANDoff-HandoffShareScreenManagerNew");
                        return;
                }
            } else {
                // The raw map goes to mDmsdpHandler as message 18 with both int arguments 0.
                CollaborationUtils.sendMessageToHandler(manager.mDmsdpHandler, 18, 0, 0, map);
            }
        } else if (manager.mDmsdpDeviceServiceMap == null) {
            Log.w("HANDoff-HandoffShareScreenManagerNew", "onDeviceServiceChange, mDmsdpDeviceServiceMap == null!");
            DmsdpErrorHandler.reportError("DMSDP_DEVICE_SERVICE_LOCAL_EXCEPTION", 21);
        } else if (dMSDPDeviceService == null || !manager.isSameDevice(dMSDPDeviceService.a)) {
            Log.w("HANDoff-HandoffShareScreenManagerNew", "onDeviceServiceChange: is not same device !");
            DmsdpErrorHandler.reportError("DMSDP_DEVICE_SERVICE_EXCEPTION", 22);
        } else {
            // Field c keys both maps. The first event for a key adds the service and a false entry
            // in the state map, while a repeat only logs. Message 5 is sent in both cases.
            String serviceId = dMSDPDeviceService.c;
            if (!manager.mDmsdpDeviceServiceMap.containsKey(serviceId)) {
                // If two events get past the containsKey check together, putIfAbsent keeps the
                // first service.
                manager.mDmsdpDeviceServiceMap.putIfAbsent(serviceId, dMSDPDeviceService);
                ConcurrentHashMap<String, Boolean> concurrentHashMap = manager.mDmsdpDeviceServiceStateMap;
                if (concurrentHashMap != null) {
                    concurrentHashMap.putIfAbsent(serviceId, false);
                }
            } else {
                LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "onDeviceServiceChange: " + serviceId + " is repeated call !");
            }
            CollaborationUtils.sendSimpleMessage(manager.mDmsdpHandler, 5);
        }
    }

    /**
     * Only type 8 carries work. Its bytes go to mImeStatusSyncMgr when that exists and are dropped
     * with an error log otherwise; type 7 and all other types only log.
     */
    @Override
    public void onDataReceive(int dataType, byte[] data) {
        if (dataType == 7) {
            LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "registerMsdpDataListener onDataReceive dataType = DATA_TYPE_AIRSHARING_PORT");
        } else if (dataType == 8) {
            LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "registerMsdpDataListener onDataReceive dataType = DATA_TYPE_AIRSHARING_INPUT");
            if (this.manager.mImeStatusSyncMgr != null) {
                LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "onData received, mImeStatusSyncMgr is not null.");
                this.manager.mImeStatusSyncMgr.onData(data);
                return;
            }
            Log.e("HANDoff-HandoffShareScreenManagerNew", "registerMsdpDataListener onDataReceive but mCallback is null !!!");
        } else {
            LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "registerMsdpDataListener onDataReceive invalid data type");
        }
    }

    /**
     * Every state is ignored unless the device is non-null and matches the manager's device by
     * field a. 101 sets up a new connection, 102 goes straight to processDeviceDisconnect, and 103
     * may retry before doing the same.
     */
    @Override
    public void onDeviceChange(DMSDPDevice dMSDPDevice, int state, Map map) {
        HandoffShareScreenManagerNew manager = this.manager;
        boolean z;
        LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "onDeviceChange: state = " + state);
        if (dMSDPDevice == null || !manager.isSameDevice(dMSDPDevice.a)) {
            Log.w("HANDoff-HandoffShareScreenManagerNew", "onDeviceChange: is not same device !");
            return;
        }
        switch (state) {
            case 101: {
                DmsdpErrorHandler.reportDeviceConnectState(state, map);
                LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "onDeviceChange: device connect success!");
                Context context = manager.context;
                if (context == null) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew", "setCollaborationUsageState: mContext is null");
                } else if (Settings.System.getInt(context.getContentResolver(), "multiscreen_collaboration_pc_usage_state", 0) != 1) {
                    Settings.System.putInt(manager.context.getContentResolver(), "multiscreen_collaboration_pc_usage_state", 1);
                    LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "setCollaborationUsageState: set PC collaboration usage status: used, value: 1");
                }
                manager.mConnectedDevice = dMSDPDevice;
                // The data listener is registered at most once: a later connect with mDataListener
                // set only logs. mDataListener is assigned before the call, so it stays set even
                // when registration returns an error.
                if (manager.mPcAdapter == null) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew", "registerMsdpDataListener but mPcAdapter == null !!!");
                } else if (manager.mDataListener != null) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew", "start register dataListener but mDataListener != null !!!");
                } else {
                    LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "start register data listener");
                    ShareScreenCallbacks dFTOnDataAvailableCallback = new ShareScreenCallbacks(manager);
                    manager.mDataListener = dFTOnDataAvailableCallback;
                    int result;
                    // The static adapter is read under PcAdapter.LOCK. A null adapter yields -2,
                    // which is logged like any other non-zero result.
                    synchronized (PcAdapter.LOCK) {
                        DmsdpAdapterProxy dmsdpAdapter = PcAdapter.sDmsdpAdapter;
                        if (dmsdpAdapter == null) {
                            AdapterLog.logError("PcAdapter", "mDMSDPAdapter is null");
                            result = -2;
                        } else {
                            result = dmsdpAdapter.registerDataListener(2, dMSDPDevice, 8, dFTOnDataAvailableCallback);
                        }
                    }
                    if (result != 0) {
                        SinkLogHelper.logErrorWithCode("registerMsdpDataListener failed, result = ", result, "HANDoff-HandoffShareScreenManagerNew");
                    }
                }
                EmcomConnectManager.getInstance().updateState(dMSDPDevice.b, 2, 0);
                // Every successful connect sets both disconnect-report flags on ConnectPcManager.
                ConnectPcManager.getInstance().suppressDisconnectReport = true;
                ConnectPcManager.getInstance().deferDisconnectReport = true;
                CollaborationUtils.sendSimpleMessage(manager.mDmsdpHandler, 3);
                ServiceCallback screenshotServiceCallback = manager.mServiceCallback;
                if (screenshotServiceCallback != null) {
                    screenshotServiceCallback.onStatus(GarneTorEvent.CONNECTED_EVENT.getEventType());
                }
                // Message 15 goes to mOtherHandler only when mPcCapability passes isSupportPc and
                // mIsSyraTecDmsdp is false.
                if (!BrariLia.isSupportPc(manager.mPcCapability) || manager.mIsSyraTecDmsdp) {
                    Log.w("HANDoff-HandoffShareScreenManagerNew", "processDeviceConnect, current version don't support dfs!");
                } else {
                    CollaborationUtils.sendSimpleMessage(manager.mOtherHandler, 15);
                }
                PcDeviceManager.getInstance().setMultiScreenExists(true);
                CollaborationStatusManager.getInstance().updateStatus(manager.mPcId, 1, 0);
                // context was read at the top of this case, so this write is skipped when it was
                // null, just as the usage setting was.
                if (context != null) {
                    Settings.Secure.putInt(context.getContentResolver(), "coauth_multidisplay_mode_pc", 0);
                }
                return;
            }
            case 102:
                DmsdpErrorHandler.reportDeviceConnectState(state, map);
                manager.processDeviceDisconnect(dMSDPDevice, state);
                return;
            case 103: {
                // 5 is kept when the map is null or empty. It is also kept when getErrorCode
                // throws NumberFormatException, which breaks out of the labelled block before
                // getDetailErrorCode runs.
                int detailErrCode = 5;
                detailCode:
                {
                    if (map == null || map.isEmpty()) {
                        Log.w("HANDoff-ShareScreenDft", "getDetailErrCode failed, map is invalid!");
                    } else {
                        int errorCode;
                        try {
                            errorCode = DmsdpErrorHandler.getErrorCode(map);
                        } catch (NumberFormatException unused) {
                            Log.e("HANDoff-ShareScreenDft", "getDetailErrCode failed, dmsdp device exception");
                            break detailCode;
                        }
                        detailErrCode = DmsdpErrorHandler.getDetailErrorCode(errorCode, map);
                    }
                }
                boolean isSinglePc = BrariLia.isFlag40Set(manager.mPcCapability);
                // This value is only logged, as isThreeVapConflict, and does not affect the retry
                // decision.
                boolean v = HotspotUtils.isHotspotOpenAndWifiConnected(manager.context);
                StringBuilder startBuilder = TextHelper.startBuilder("handleMsdpConnectFailed, isSinglePc=");
                startBuilder.append(isSinglePc);
                startBuilder.append(", mDmsdpConnectCnt=");
                startBuilder.append(manager.mConnectRetryCount);
                startBuilder.append(", detailErrCode=");
                startBuilder.append(detailErrCode);
                startBuilder.append(", isThreeVapConflict=");
                TextHelper.logDebugBuilderBoolean(startBuilder, v, "HANDoff-HandoffShareScreenManagerNew");
                // A retry needs all three: the isFlag40Set capability, mConnectRetryCount below 2,
                // and exactly this detail code. For example, a count of 1 retries, while a count
                // of 2 reports the failure. This class does not change the counter.
                if (!isSinglePc || manager.mConnectRetryCount >= 2 || detailErrCode != 426449355) {
                    z = false;
                } else {
                    z = true;
                }
                if (z) {
                    LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "disable hotspot and retry");
                    // A retry returns without reporting the failure or running the disconnect
                    // path.
                    manager.connectDevice();
                    return;
                }
                DmsdpErrorHandler.reportDeviceConnectState(state, map);
                manager.processDeviceDisconnect(dMSDPDevice, state);
                return;
            }
            default:
                Log.e("HANDoff-HandoffShareScreenManagerNew", "onDeviceChange, invalid state");
                return;
        }
    }
}
