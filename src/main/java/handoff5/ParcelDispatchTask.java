/*
 * Runs one of two deferred jobs, chosen by kind and packaged as a Runnable. Kind 0 treats owner as
 * PcLogic and payload as a received TLV parcel. It builds a reply for some parcel ids, posts any
 * reply back to PcLogic's handler, and for id 773 records the authentication outcome. Any other
 * kind treats owner as a close-range listener, payload as a device address and parcelId as a
 * pairing result code. That code then drives reporting, UI notification, retry and reconnect
 * paths.
 */
package handoff5;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import protocol.StatusCode;
import protocol.IntMessageEightThreeTwoTwo;
import protocol.IntMessageMinusOne;
import protocol.ModeMessage;
import protocol.PairInfo;
import protocol.AuthInfoPacket;
import handoff.protocol.PairResponse;
import protocol.Marker;
import protocol.Quota;
import protocol.Settings2;
import protocol.EmptyMessage;
import protocol.StorageInfoResponse;
import protocol.BinaryPayloadMessage;

import com.huawei.android.emcom.HwErrorCodeParseUtil;
import com.huawei.android.net.wifi.WifiManagerEx;
import com.huawei.pcassistant.adapter.continuity.BusinessType;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.CloseRangeListenerService;

import app.handoff11.AppLogger;
import handoff4.PadCommonUtils;
import app.handoff12.HandoffConnMgr;
import app.onehop2.ContinuityManager;
import app.device.HandoffUtils;
import app.handoff.dfx.BdReporter;
import app.handoff.dfx.ConnectionDfxEntry;
import app.handoff.dfx.HandoffBdReport;
import handoff.dfx.DfxReporter;
import app.handoff.EmcomConnectManager;
import app.handoff2.TextHelper;
import app.handoff6.SystemControlManager;
import handoff.protocol.HeartbeatMessage;
import app.garnetor.GarneTorManager;
import app.handoff15.IConnectUtils;
import app.onehop.handoff.ConnDfxUtil;
import handoff.protocol.AckMessage;
import app.tlv.TlvItem;
import util.CommUtils;
import util.LogUtils;
import util.StorageUtils;
import wifi.ApInfoConverter;

import java.lang.reflect.InvocationTargetException;

public final class ParcelDispatchTask implements Runnable {
    /**
     * Selects the branch in run: 0 for the parcel handler, any other value for the pairing-result
     * handler.
     */
    public final int kind;
    /**
     * Must be a PcLogic when kind is 0 and a CloseRangeListenerService.ServiceUiListener
     * otherwise, or the cast in run throws ClassCastException.
     */
    public final Object owner;
    /**
     * A TLV parcel id for kind 0, but a pairing result code in the other branch, where 0 is
     * handled as success and negative values as failures.
     */
    public final int parcelId;
    /**
     * A TlvItem for kind 0, a Bluetooth address String otherwise; a null address is rejected up
     * front, while a null parcel simply matches no instanceof check.
     */
    public final Object payload;
    /**
     * Returned as arg1 of the reply message in kind 0; in the other branch the value 2 (logged as
     * a pad) suppresses the EmcomConnectManager state notifications and the reconnect intent.
     */
    public final int deviceType;

    public ParcelDispatchTask(Object owner, int parcelId, Object payload, int deviceType, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.parcelId = parcelId;
        this.payload = payload;
        this.deviceType = deviceType;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                PcLogic logic = (PcLogic) owner;
                int id = parcelId;
                TlvItem parcelable = (TlvItem) payload;
                int devType = deviceType;
                // Stays null unless a case below builds a response, and null means nothing is
                // posted back.
                TlvItem reply = null;
                switch (id) {
                    // These ids are accepted without a reply or log, so they do not reach the
                    // invalid-id default.
                    case 258:
                    case 259:
                    case 386:
                    case 514:
                    case 1410:
                    case 4099:
                    case 4609:
                    case 8961:
                        break;

                    case 772:
                        // Each reply case checks the payload type first; a mismatched or null
                        // payload leaves reply null, which for id 773 counts as an authentication
                        // failure further down.
                        if (parcelable instanceof AuthInfoPacket) {
                            LogUtils.checkModuleLoggable("MiscOldMsgProcessor");
                            reply = new PairResponse();
                        }
                        break;

                    case 773:
                        if (parcelable instanceof PairInfo) {
                            LogUtils.checkModuleLoggable("MiscOldMsgProcessor");
                            reply = new ModeMessage();
                        }
                        break;

                    case 1282:
                        if (parcelable instanceof HeartbeatMessage) {
                            LogUtils.checkModuleLoggable("MiscOldMsgProcessor");
                            // A heartbeat is answered with an AckMessage whose code is 0.
                            AckMessage pingResponse = new AckMessage();
                            reply = pingResponse;
                            pingResponse.code = 0;
                            LogUtils.checkModuleLoggable("MiscOldMsgProcessor");
                        }
                        break;

                    // Status codes here and heartbeats on id 37890 are only checked for logging
                    // and get no reply.
                    case 1921:
                        if (parcelable instanceof StatusCode) {
                            LogUtils.checkModuleLoggable("MiscOldMsgProcessor");
                        }
                        break;

                    case 2050:
                        if (parcelable instanceof Marker) {
                            LogUtils.checkModuleLoggable("MiscOldMsgProcessor");
                            // The reply limit is always 0, whatever the Marker carries.
                            Quota paramsResponse = new Quota();
                            reply = paramsResponse;
                            paramsResponse.limit = 0;
                        }
                        break;

                    case 2562:
                        if (parcelable instanceof EmptyMessage) {
                            LogUtils.checkModuleLoggable("MiscOldMsgProcessor");
                            // Filled from live device figures: memory totals from the app context,
                            // total storage from StorageUtils and free bytes on the data partition
                            // via StatFs, with resultCode 0 set last.
                            StorageInfoResponse storageInfo = new StorageInfoResponse();
                            reply = storageInfo;
                            storageInfo.totalMemory = StorageUtils.getTotalMemory(OneHopApplication.themeContext);
                            storageInfo.availableMemory = StorageUtils.getAvailableMemory(OneHopApplication.themeContext);
                            storageInfo.totalStorage = StorageUtils.getTotalStorageBytes();
                            storageInfo.availableStorage = new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
                            storageInfo.resultCode = 0;
                            LogUtils.checkModuleLoggable("MiscOldMsgProcessor");
                        }
                        break;

                    case 5121: // HANDOFF_CONN_WLAN_INFO_UPDATE_NOTIFY
                        if (parcelable instanceof BinaryPayloadMessage) {
                            LogUtils.logInfo("MiscOldMsgProcessor", "HANDOFF_CONN_WLAN_INFO_UPDATE_NOTIFY ");
                            BinaryPayloadMessage notify = (BinaryPayloadMessage) parcelable;
                            LogUtils.logInfo("MiscOldMsgProcessor", "onRecvWifiInfoUpdateNotify");
                            if (notify == null) {
                                Log.e("MiscOldMsgProcessor", "notify null.");
                                break;
                            }
                            try {
                                // Invoked by reflection so that a missing platform method is caught.
                                LogUtils.logInfo("MiscOldMsgProcessor", "setPeerWifiCfgInfo: " + WifiManagerEx.class
                                        .getDeclaredMethod("setPeerWifiCfgInfo", Context.class, int.class, byte[].class)
                                        .invoke(WifiManagerEx.class, OneHopApplication.themeContext, notify.id, notify.data));
                            } catch (NoSuchMethodException | SecurityException | IllegalAccessException
                                    | InvocationTargetException | IllegalArgumentException e) {
                                // Any reflection failure is only logged, and this id never builds
                                // a reply, so the peer gets no answer either way.
                                Log.e("MiscOldMsgProcessor", "Exception occurred when setPeerWifiCfgInfo:" + e);
                            }
                        }
                        break;

                    case 8194:
                        if (parcelable instanceof IntMessageMinusOne) {
                            LogUtils.checkModuleLoggable("MiscOldMsgProcessor");
                            LogUtils.logInfo("MiscOldMsgProcessor", "onRecvDevStatusRequest  devStatusValue : " + ((IntMessageMinusOne) parcelable).index);
                            // The answer carries the current control switch status in channel; the
                            // index sent by the peer is only logged and does not change the reply.
                            IntMessageEightThreeTwoTwo resp = new IntMessageEightThreeTwoTwo();
                            reply = resp;
                            int connectSwitch = new SystemControlManager().getControlSwitchStatus(OneHopApplication.themeContext);
                            resp.channel = connectSwitch;
                            TextHelper.logDebugStringInt("deviceStatusSyncResponse connectSwitch : ", connectSwitch, "MiscOldMsgProcessor");
                        }
                        break;

                    // Id 8322 is accepted with no payload check and no reply.
                    case 8322:
                        LogUtils.checkModuleLoggable("MiscOldMsgProcessor");
                        break;

                    case 8449: // PC_CONNECT_WIFI_AP_INFO_NOTIFY
                        if (parcelable instanceof Settings2) {
                            LogUtils.logInfo("MiscOldMsgProcessor", "PC_CONNECT_WIFI_AP_INFO_NOTIFY");
                            Settings2 msg = (Settings2) parcelable;
                            LogUtils.logInfo("MiscOldMsgProcessor", "start onRecvPcConnectApInfo");
                            // The AP settings are serialized by ApInfoConverter and passed with a
                            // fixed second argument of 1, whereas id 5121 passes the id field
                            // carried in its message.
                            byte[] wifiCfgInfo = ApInfoConverter.toBytes(msg);
                            try {
                                LogUtils.logInfo("MiscOldMsgProcessor", "onRecvPcConnectApInfo result : "
                                        + WifiManagerEx.setPeerWifiCfgInfo(OneHopApplication.themeContext, 1, wifiCfgInfo));
                            } catch (NoSuchMethodError unused) {
                                // This call is direct rather than reflective, so a platform
                                // lacking the method fails at call time with NoSuchMethodError,
                                // which is caught and logged.
                                Log.e("MiscOldMsgProcessor", "onRecvPcConnectApInfo NoSuchMethodError");
                            }
                        }
                        break;

                    case 37890:
                        if (parcelable instanceof HeartbeatMessage) {
                            LogUtils.checkModuleLoggable("MiscOldMsgProcessor");
                        }
                        break;

                    default:
                        // Unknown ids are logged and otherwise dropped with reply left null.
                        Log.e("MiscOldMsgProcessor", TextHelper.concatStringInt("receive invalid parcel id. id=", id));
                        break;
                }
                if (reply != null) {
                    // Posted as MSG_PARCEL_REPLY with arg1 = device type, arg2 = the incoming id
                    // and obj = the reply; for example a 2562 request from device type 1 yields
                    // arg1 = 1, arg2 = 2562 and a StorageInfoResponse.
                    Message message = logic.handler.obtainMessage(PcLogic.MSG_PARCEL_REPLY, devType, id, reply);
                    logic.handler.sendMessage(message);
                }
                // The auth outcome follows from whether a ModeMessage reply was built: a PairInfo
                // payload means success, any other or null payload reports failure -106. Each
                // break leaves the outer switch, which ends run just as the return below does.
                if (id == 773) {
                    if (reply instanceof ModeMessage) {
                        ConnDfxUtil.getInstance().onAuthResult(true, 0);
                        HandoffBdReport.getConnectionEntry().authEndTime = System.currentTimeMillis();
                        HandoffBdReport.getConnectionEntry().authReason = 1;
                        break;
                    } else {
                        ConnDfxUtil.getInstance().onAuthResult(false, -106);
                        int errorCodeOffset = HwErrorCodeParseUtil.getErrorCodeOffset(HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(), 5);
                        // Math.abs(-106) gives 106, so the reported code is positive plus the
                        // subsystem offset, while onAuthResult above receives the raw -106.
                        HandoffBdReport.reportConnectionAuthPairFail(Math.abs(-106) + errorCodeOffset, false);
                        break;
                    }
                }
                return;
            }

            default: {
                // In this branch parcelId is a pairing result code and payload the peer's
                // Bluetooth address; the owning service is reached through the listener's outer
                // field.
                CloseRangeListenerService.ServiceUiListener outer = (CloseRangeListenerService.ServiceUiListener) owner;

                int parcelId = this.parcelId;
                String devAddr = (String) payload;
                int deviceType = this.deviceType;

                CloseRangeListenerService service = outer.outer;

                // Without an address nothing at all is reported, not even the statistics below.
                if (devAddr == null) {
                    Log.e("Handoff-CloseRangeListenerService", "get macAddr value is null");
                    return;
                }

                // Every non-zero result clears DfxReporter's enabled flag; -4 and -15 first also
                // report phone connection statistics with 1.
                if (parcelId != 0) {
                    if (parcelId == -4 || parcelId == -15) {
                        DfxReporter.getInstance().reportPhoneConnectionStatistics(1);
                    }
                    DfxReporter.getInstance().enabled = false;
                }

                LogUtils.logInfo("Handoff-CloseRangeListenerService", TextHelper.buildStringIntString("handleMessage MESSAGE_COMPLETE ", parcelId, " dev ")
                        .append(CommUtils.maskBtAddress(devAddr)).append(" deviceType ").append(deviceType).toString());
                LogUtils.logInfo("Handoff-CloseRangeListenerService", "handlePairResult:" + parcelId);

                // Results fall into four groups: -106 and -105 end the attempt as a failure, 0 is
                // success, -3 only re-reports the pair entry, and every other code goes to the
                // switch below.
                if (parcelId == -106 || parcelId == -105) {
                    service.connectRequested = false;
                    HandoffBdReport.reportConnectionType(parcelId);
                    HandoffBdReport.reportConnectionAuthPairFail(parcelId, false);

                    // The failure state code differs by cause: 7006 here, 7003 for -102 and 7008
                    // for exhausted retries and generic failures; device type 2 skips it in every
                    // case.
                    if (deviceType != 2) {
                        EmcomConnectManager.getInstance().notifyConnectState(devAddr, 0, 7006);
                    }

                    // With a continuity business active the failure goes to ContinuityManager
                    // instead of the connect-failed UI notification, a choice repeated in most
                    // failure cases below.
                    if (ContinuityManager.getInstance().businessContinue) {
                        ContinuityManager.getInstance().notifyConnFail();
                    } else {
                        AppLogger.notifyConnectFailed(service, devAddr);
                    }
                } else if (parcelId != -3) {
                    if (parcelId == 0) {
                        // Success stamps resultCode 1 on the shared connection entry, then reads
                        // the entry field directly under connectionLock and skips the pair report
                        // if it is null.
                        HandoffBdReport.getConnectionEntry().resultCode = 1;
                        synchronized (HandoffBdReport.connectionLock) {
                            if (HandoffBdReport.connectionEntry != null) {
                                BdReporter.getInstance().reportPair(HandoffBdReport.connectionEntry);
                            }
                        }

                        service.connectRequested = false;
                        // Pair type 5 selects the sink-connected notification; every other type
                        // uses the normal connected one.
                        if (service.mainService.mPairType == 5) {
                            AppLogger.notifySinkConnected(devAddr);
                        } else {
                            AppLogger.notifyConnected(devAddr);
                        }

                        // Both pending-pair fields are cleared together under stateLock, so code
                        // holding that lock sees them change as one step.
                        synchronized (service.stateLock) {
                            service.lastPairedDevice = null;
                            service.waitingForBind = false;
                        }
                    } else {
                        switch (parcelId) {
                            // For -102 a share-screen pair failure is reported; under an active
                            // continuity business it stops after notifyConnFail, so neither the
                            // 7003 state nor the UI failure is sent.
                            case -102:
                                service.connectRequested = false;
                                HandoffBdReport.reportConnectionType(-102);
                                HandoffBdReport.reportShareScreenBtPairFail(-102, false);

                                if (ContinuityManager.getInstance().businessContinue) {
                                    ContinuityManager.getInstance().notifyConnFail();
                                    break;
                                }
                                if (deviceType != 2) {
                                    EmcomConnectManager.getInstance().notifyConnectState(devAddr, 0, 7003);
                                }
                                AppLogger.notifyConnectFailed(service, devAddr);
                                break;

                            case -101: {
                                // -101 is retryable: the retry count from HandoffConnMgr is stored
                                // first, and only when retries are expired and someone is waiting
                                // (same account or an explicit connect request) is a final failure
                                // reported.
                                boolean needNotify = GarneTorManager.getInstance().isSameAccount() || service.connectRequested;
                                int retryTime = HandoffConnMgr.getInstance().mRetryTimes;
                                service.updateRetryTime(retryTime);

                                if (needNotify && service.isRetryExpired()) {
                                    int faultCode = PadCommonUtils.getErrorCodeWithOffset(
                                            HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(),
                                            12,
                                            -101
                                    );
                                    // The same offset-adjusted fault code goes to the radar table
                                    // and to reportConnectFailure, so both carry an identical
                                    // value.
                                    RadarTableManager radarManager = RadarTableManager.InstanceHolder.INSTANCE;
                                    radarManager.putField("errorCode", faultCode);
                                    radarManager.reportStageResult(3, 2);
                                    service.reportConnectFailure(deviceType, faultCode);
                                    HandoffBdReport.reportConnectionType(-101);
                                    HandoffBdReport.reportShareScreenBtPairFail(-101, false);

                                    service.connectRequested = false;
                                    if (ContinuityManager.getInstance().businessContinue) {
                                        ContinuityManager.getInstance().notifyConnFail();
                                        break;
                                    }
                                    // 7008 is recorded on GarneTorManager only when no continuity
                                    // business took the failure.
                                    GarneTorManager.getInstance().errorCode = 7008;
                                    if (deviceType != 2) {
                                        EmcomConnectManager.getInstance().notifyConnectState(devAddr, 0, 7008);
                                    }
                                    AppLogger.notifyConnectFailed(service, devAddr);
                                    break;
                                }

                                // While retries remain, the PC is asked to reconnect via an
                                // IConnect intent unless the same-account user API path is in use
                                // or the peer is type 2; rePairPc runs in each of these sub-cases.
                                boolean userApi = GarneTorManager.getInstance().isSameAccount() && IConnectUtils.useUserApi;
                                if (userApi) {
                                    LogUtils.logInfo("IConnectUtils", "do not need to notifyReconnectPC");
                                } else if (deviceType == 2) {
                                    Log.w("IConnectUtils", "remote device type is pad, no need to notify iconnect to reconnect");
                                } else {
                                    LogUtils.logInfo("IConnectUtils", "notifyReconnectPC");
                                    // notifyCount acts as a last-status guard: after the first
                                    // intent it holds 3, so later -101 results only log it. An
                                    // invalid address leaves it unchanged, so the next -101 tries
                                    // again.
                                    if (IConnectUtils.notifyCount != 3) {
                                        if (!BluetoothAdapter.checkBluetoothAddress(devAddr)) {
                                            Log.e("IConnectUtils", "Invaild bluetooth address!");
                                        } else {
                                            Intent intent = IConnectUtils.createIntent("com.huawei.pcassistant.ACTION_DEVICE_STATUS");
                                            // The device id travels encrypted by HandoffUtils,
                                            // with device status 3.
                                            intent.putExtra("DEVICE_ID", HandoffUtils.encrypt(devAddr));
                                            intent.putExtra("PC_DEVICE_STATUS", 3);
                                            IConnectUtils.startIConnectService(service, intent);
                                            IConnectUtils.notifyCount = 3;
                                        }
                                    } else {
                                        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("notifyPCDeviceStatus curStatus == lastStatus lastStatus:"),
                                                IConnectUtils.notifyCount, "IConnectUtils");
                                    }
                                }
                                service.rePairPc();
                                break;
                            }

                            // -100 mirrors -101, except that the final failure skips the
                            // share-screen pair report and, while retries remain, PC state 6 is
                            // sent (only when connectStatus is 0) instead of the reconnect intent.
                            case -100: {
                                boolean needNotify = GarneTorManager.getInstance().isSameAccount() || service.connectRequested;
                                int retryTime = HandoffConnMgr.getInstance().mRetryTimes;
                                service.updateRetryTime(retryTime);

                                if (needNotify && service.isRetryExpired()) {
                                    int faultCode = PadCommonUtils.getErrorCodeWithOffset(
                                            HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(),
                                            12,
                                            -100
                                    );
                                    RadarTableManager radarManager = RadarTableManager.InstanceHolder.INSTANCE;
                                    radarManager.putField("errorCode", faultCode);
                                    radarManager.reportStageResult(3, 2);
                                    service.reportConnectFailure(deviceType, faultCode);
                                    HandoffBdReport.reportConnectionType(-100);

                                    service.connectRequested = false;
                                    if (ContinuityManager.getInstance().businessContinue) {
                                        ContinuityManager.getInstance().notifyConnFail();
                                        break;
                                    }
                                    GarneTorManager.getInstance().errorCode = 7008;
                                    if (deviceType != 2) {
                                        EmcomConnectManager.getInstance().notifyConnectState(devAddr, 0, 7008);
                                    }
                                    AppLogger.notifyConnectFailed(service, devAddr);
                                    break;
                                }

                                if (GarneTorManager.getInstance().isSameAccount() && IConnectUtils.useUserApi) {
                                    LogUtils.logInfo("handoff-ConnectStateManager", "do not need to notifyPCBluetoothMayTurnOff");
                                } else {
                                    LogUtils.logInfo("handoff-ConnectStateManager", "notifyPCBluetoothMayTurnOff");
                                    if (AppLogger.connectStatus == 0) {
                                        AppLogger.notifyPcConnectState(6, devAddr);
                                    }
                                }
                                service.rePairPc();
                                break;
                            }

                            default:
                                switch (parcelId) {
                                    // Codes -48 to -44 notify an authentication failure and report
                                    // it, but unlike the other failures they leave
                                    // connectRequested as it was.
                                    case -48:
                                    case -47:
                                    case -46:
                                    case -45:
                                    case -44:
                                        AppLogger.notifyAuthFailed(devAddr);
                                        HandoffBdReport.setRemotePackage(devAddr);
                                        HandoffBdReport.reportConnectionAuthPairFail(parcelId, false);
                                        break;
                                    default:
                                        // Any other code is a generic failure; with a continuity
                                        // business active only a VIDEO business gets
                                        // notifyConnFail, and the rest end with no notification.
                                        service.connectRequested = false;
                                        if (ContinuityManager.getInstance().businessContinue) {
                                            if (ContinuityManager.getInstance().businessType == BusinessType.VIDEO) {
                                                ContinuityManager.getInstance().notifyConnFail();
                                            }
                                            break;
                                        }
                                        if (deviceType != 2) {
                                            EmcomConnectManager.getInstance().notifyConnectState(devAddr, 0, 7008);
                                        }
                                        AppLogger.notifyConnectFailed(service, devAddr);
                                        break;
                                }
                                break;
                        }
                    }
                } else {
                    // -3 only re-reports the shared connection entry with connectType 0; no
                    // notification is sent and connectRequested stays unchanged.
                    ConnectionDfxEntry cde = HandoffBdReport.getConnectionEntry();
                    cde.connectType = 0;
                    BdReporter.getInstance().reportPair(cde);
                }
                return;
            }
        }
    }
}
