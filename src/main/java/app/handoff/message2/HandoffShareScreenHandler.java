/*
 * Runs one share-screen action per handler instance against a shared HandoffShareScreenManagerNew.
 * The action is chosen by the fixed what code given at construction; the incoming Message only
 * supplies a payload in obj and arg1. The actions start and stop the share, answer PC requests
 * about codecs, windows, resolution, app resources and display sizes, and bring DMSDP device
 * services up on connect and down on disconnect. Replies to the PC are built as parcels and
 * dispatched through the shareScreenCmdManager's transChannel while that cmd manager's lock is
 * held. Most branches read or replace manager fields such as mMultiCastManager, castMode and
 * mPcAdapter, so handlers that run later see those changes.
 */
package app.handoff.message2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import protocol.ConnectionConfigPacket;
import protocol.IntMessage;
import protocol.IntMessageFiveOneTwoThree;
import protocol.NamedIntMessage;
import protocol.PairMessage;
import protocol.RecordMessage;
import protocol.StatusReport;
import protocol.SummaryMessage;
import protocol.ThreeIntPlainMessage;
import protocol.PcCapabilityPacket;

import com.huawei.android.app.HiTrace;
import com.huawei.android.app.HiTraceId;
import com.huawei.android.app.WindowManagerEx;
import com.huawei.android.fsm.HwFoldScreenManagerEx;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.android.provider.SettingsEx;
import com.huawei.android.view.inputmethod.InputMethodManagerEx;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PhoneKeyMouseConnManager;
import com.huawei.pcassistant.collaboration.newarchitecture.ime.ImeStatusSyncMgrNew;
import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffMultiCastBaseManager;
import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenCmdManager;
import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNew;
import com.huawei.pcassistant.collaboration.newarchitecture.service.MultiStreamCastManager;
import com.huawei.pcassistant.collaboration.newarchitecture.service.ShareScreenCallback;
import com.huawei.pcassistant.collaboration.newarchitecture.service.ShareScreenClickListener;
import com.huawei.pcassistant.collaboration.newarchitecture.service.ShareScreenThread;
import com.huawei.pcassistant.collaboration.newarchitecture.service.SingleStreamCastManager;
import com.huawei.pcassistant.collaboration.service.ControlPanelManager;
import com.huawei.pcassistant.collaboration.util.CharSecretHolder;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.collaboration.util.HiTraceEventPoster;
import com.huawei.pcassistant.collaboration.util.bdreport.SubWindowEntry;
import com.huawei.pcassistant.common.devicemanager.stub.NotificationHelper;
import com.huawei.pcassistant.common.util.radar.RadarTableManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff8.CodecResponse;
import app.handoff8.HandoffEmptyCommand;
import app.handoff8.HandoffEmptyRequest;
import app.handoff8.MultiDisplayAppResourceResponse;
import app.handoff8.MultiDisplayModifyWindowRequest;
import app.handoff8.MultiDisplayModifyWindowResponse;
import app.handoff8.MultiDisplayPCCastServerInfoNotification;
import app.handoff8.MultiDisplayPcResolutionChangeResponse;
import app.handoff8.MultiDisplayRemoteConfigXmlNotification;
import app.handoff8.MultiStreamDisplaySizeResponse;
import app.handoff8.PairIntMessage;
import app.handoff8.TripleIntMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import model.DeviceSwitchEntry;

import app.handoff12.CastFeatures;
import app.brarilia.BrariLia;
import app.device.DragDataReportManager;
import app.device.HandoffUtils;
import app.device.TransferThreadPoolManager;
import app.handoff10.ReportingPanelListener;
import app.handoff15.FrontPackageUtils;
import app.handoff16.TransferServer;
import app.handoff16.TransferSessionServer;
import app.bluetooth.BluetoothUtil;
import app.handoff2.FileTransportManager;
import app.handoff2.TextHelper;
import app.handoff.service.ServiceCallback;
import handoff.callbacks.CallbackDispatcher;
import handoff.protocol.ChipCapabilities;
import handoff3.VirtualDeviceSwitchManager;
import handoff7.ScreenStatusManager;
import handoff.cast.CastReceiver;
import handoff.cast.CastServer;
import cast.CastStateManager;
import handoff.cast.SessionCastChannel;
import handoff.cast.SocketCastChannel;
import handoff5.PcLogic;
import handoff.dfs2.HandoffDistributedFileManager;
import handoff.dfs2.ManagerTask;
import handoff11.HicomApi;
import dragdrop.transfer.DragFileManager;
import util.CommUtils;
import util.HandoffSecurity;
import util.LogUtils;
import com.huawei.dmsdpsdk.AdapterLog;
import com.huawei.dmsdpsdk.DeviceServiceAdapter;
import com.huawei.dmsdpsdk.PcAdapter;
import app.handoff.dmsdp.DmsdpErrorHandler;

/**
 * Implements the ShareScreenThread message callback. Both fields are final, so an instance stays
 * bound to one manager and one action for its whole life.
 */
public final class HandoffShareScreenHandler implements ShareScreenThread.ShareScreenMessageCallback {
    /**
     * Selects the branch of handleMessage. The Message's own what is never read, so values 0 to 25
     * pick a named case and any other value, negative ones included, falls through to
     * notifyAuthAction.
     */
    public final int what;
    /**
     * Owner of all state the branches read and change. Handler instances that share a manager see
     * each other's updates to its fields.
     */
    public final HandoffShareScreenManagerNew manager;

    /**
     * Handles a window change request from the PC. The request's taskId picks one
     * multicast-manager action, and a MultiDisplayModifyWindowResponse carrying the result code is
     * then sent back. The method returns without acting or replying when msg is null, when obj is
     * not a MultiDisplayModifyWindowRequest, when no multicast manager exists, or when that
     * manager has no cmd manager.
     */
    private final void handleModifyWindowFromPc(Message msg) {
        HandoffShareScreenManagerNew manager = this.manager;
        if (msg == null) {
            Log.e("HANDoff-HandoffShareScreenManagerNew", "handleModifyWindowFromPc: msg is null!");
            return;
        }
        LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "handleModifyWindowFromPc: start handle modify window");
        // Both the payload type and an existing multicast manager are required. If either check
        // fails, the method ends before any reply is built, so the PC gets no response to this
        // request.
        if (!(msg.obj instanceof MultiDisplayModifyWindowRequest) || manager.mMultiCastManager == null) {
            Log.e("HANDoff-HandoffShareScreenManagerNew",
                    "handleModifyWindowFromPc: request not instanceof MultiDisplayModifyWindowRequest");
            return;
        }
        MultiDisplayModifyWindowRequest request = (MultiDisplayModifyWindowRequest) msg.obj;
        HandoffMultiCastBaseManager castManager = manager.mMultiCastManager;
        // Checked before the switch rather than only before sending. Without a cmd manager, the
        // window action itself is skipped as well as its reply.
        if (castManager.shareScreenCmdManager == null) {
            Log.e("HANDoff-HandoffMultiCastBaseManager", "handleModifyWindow: handoffShareScreenCmdManager is null");
            return;
        }

        int result;
        if (request == null) {
            Log.e("HANDoff-HandoffMultiCastBaseManager", "handleMessageFromPc: request is null");
            result = -1;
        } else {
            // taskId acts as the event type. Every listed case except 9 fixes the result at 0
            // after calling its action. Any unlisted value, such as 3 or 12, is only logged and is
            // still answered with 0.
            int eventType = request.taskId;
            TextHelper.logDebugStringInt("handleMessageFromPc: eventType = ", eventType, "HANDoff-HandoffMultiCastBaseManager");
            switch (eventType) {
                case 1:
                    castManager.sendCoverNotify(request);
                    result = 0;
                    break;
                case 2:
                    castManager.sendCirculationNotify(request);
                    result = 0;
                    break;
                case 4:
                    castManager.handleCloseWindowRequest(request);
                    result = 0;
                    break;
                case 5:
                    castManager.sendNotifyToDisplay(request.left, request);
                    result = 0;
                    break;
                case 8:
                    castManager.focusPcWindow(request.left);
                    result = 0;
                    break;
                case 9:
                    // The only case whose result comes from the cast manager. Whatever
                    // sendRequestForResult returns, a non-zero code included, goes to the PC
                    // unchanged in resultCode.
                    result = castManager.sendRequestForResult(request);
                    break;
                case 10:
                    castManager.sendDisplayNotify(request);
                    result = 0;
                    break;
                case 11: {
                    // The PC supplies the scan code in the request's top field, and both injected
                    // events carry it. Each event is stamped with a fresh uptime reading, and
                    // uptime is monotonic, so the release is never earlier than the press.
                    int scanCode = request.top;
                    LogUtils.checkModuleLoggable("HANDoff-HandoffMultiCastBaseManager");
                    // Inject a back key press followed by its release
                    castManager.injectKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 0, 4, 0,
                            0, -1431655681, scanCode));
                    castManager.injectKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 1, 4, 0,
                            0, -1431655681, scanCode));
                    result = 0;
                    break;
                }
                case 13:
                    castManager.sendAppNotify(request);
                    result = 0;
                    break;
                case 14:
                    castManager.handleMainWindowNotify(request.left, request.windowName, request.windowMode, request.flags,
                            request.visibility);
                    result = 0;
                    break;
                default:
                    app.handoff2.TextHelper.logDebugStringInt("handleMessageFromPc: can not handle eventType = ", eventType,
                            "HANDoff-HandoffMultiCastBaseManager");
                    result = 0;
                    break;
            }
        }

        // This is the cast manager's own cmd manager, already checked non-null above, so the
        // synchronized statement below cannot fail on a null lock.
        HandoffShareScreenCmdManager cmdManager = castManager.shareScreenCmdManager;
        // Every send in this class locks the cmd manager before reading transChannel. Replies from
        // different handlers are therefore dispatched one at a time, and each reads the channel
        // reference under the same monitor.
        synchronized (cmdManager) {
            LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
            MultiDisplayModifyWindowResponse response = new MultiDisplayModifyWindowResponse();
            response.resultCode = result;
            HandoffShareScreenCmdManager.CommandChannel trans = cmdManager.transChannel;
            // A missing channel drops the response with a log entry. The window action has already
            // run and is not undone.
            if (trans == null) {
                Log.e("HANDoff-HandoffShareScreenCmdManager", "mTrans channel is null.");
            } else {
                ((CallbackDispatcher) trans).dispatchParcel(response);
                LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
            }
        }
    }

    /**
     * Answers a PC codec query. If a multicast manager supports multi-display cast, the reply
     * carries that manager's multiCastMode, possibly overridden, and the manager then adopts the
     * reported mode. Otherwise the manager-level cmd manager sends a reply whose codecResult is
     * always 0. In both paths codecType echoes request.firstValue.
     */
    private final void handleCodecRequestFromPc(Message msg) {
        HandoffShareScreenManagerNew manager = this.manager;
        if (msg == null) {
            Log.e("HANDoff-HandoffShareScreenManagerNew", "handleCodecRequestFromPc: msg is null!");
            return;
        }
        LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "handleCodecRequestFromPc: start handle codec request");
        if (!(msg.obj instanceof PairIntMessage)) {
            Log.e("HANDoff-HandoffShareScreenManagerNew", "handleCodecRequestFromPc: request not instanceof CodecRequest");
            return;
        }

        // firstValue is the only field of the PairIntMessage used: it is echoed as codecType and
        // also decides the platform override below.
        PairIntMessage request = (PairIntMessage) msg.obj;
        if (request == null) {
            Log.e("HANDoff-HandoffShareScreenManagerNew", "sendCodecResponse request is null!");
            return;
        }
        LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenManagerNew");
        // The plain reply below is used when there is no multicast manager or when that manager
        // reports isMultiDisplayCastSupport as false.
        if (manager.mMultiCastManager != null) {
            HandoffMultiCastBaseManager castManager = manager.mMultiCastManager;
            TextHelper.logDebugBuilderBoolean(new StringBuilder().append("getIsMultiDisplaySupport: isMultiDisplayCastSupport: "),
                    castManager.isMultiDisplayCastSupport, "HANDoff-HandoffMultiCastBaseManager");
            if (castManager.isMultiDisplayCastSupport) {
                castManager = manager.mMultiCastManager;
                LogUtils.checkModuleLoggable("HANDoff-HandoffMultiCastBaseManager");
                // Unlike the outer fallback, a missing cmd manager here ends the method, so no
                // reply of either kind is sent.
                if (castManager.shareScreenCmdManager == null) {
                    Log.e("HANDoff-HandoffMultiCastBaseManager", "sendCodecResponse: handoffShareScreenCmdManager is null !");
                    return;
                }

                // Starts from the current mode. Example: multiCastMode 3, firstValue 1 and the
                // isMTKPlatform reflection returning true give codecResult 1, so the reply carries
                // codecType 1 and codecResult 1, and the mode later changes from 3 to 1. A
                // non-Boolean result from the reflection, or any firstValue other than 1, leaves
                // codecResult at 3.
                int codecResult = castManager.multiCastMode;
                Object isMtkPlatform = CollaborationUtils.invokeStaticMethod(
                        "com.android.internal.telephony.HuaweiTelephonyConfigs", "isMTKPlatform");
                if (isMtkPlatform instanceof Boolean && request.firstValue == 1 && (Boolean) isMtkPlatform) {
                    codecResult = 1;
                }

                CodecResponse response = new CodecResponse();
                response.codecType = request.firstValue;
                response.codecResult = codecResult;
                HandoffShareScreenCmdManager cmdManager = castManager.shareScreenCmdManager;
                synchronized (cmdManager) {
                    LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
                    HandoffShareScreenCmdManager.CommandChannel trans = cmdManager.transChannel;
                    if (trans == null) {
                        Log.e("HANDoff-HandoffShareScreenCmdManager", "mTrans channel is null.");
                    } else {
                        ((CallbackDispatcher) trans).dispatchParcel(response);
                        LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
                    }
                }

                LogUtils.checkModuleLoggable("HANDoff-HandoffMultiCastBaseManager");
                // Runs after the reply is dispatched, and only when the value changed. resetState
                // and the pc_config_num update therefore happen once per real mode change, not on
                // every query.
                if (codecResult != castManager.multiCastMode) {
                    castManager.multiCastMode = codecResult;
                    castManager.resetState();
                    Bundle bundle = new Bundle();
                    bundle.putInt("pc_config_num", castManager.multiCastMode);
                    HandoffUtils.setMultiDisplayParamsWithType(2, bundle);
                }
                // Returning here stops the fallback reply below from also being sent.
                return;
            }
        }

        // Reached when there is no multicast manager or multi-display cast is unsupported. This
        // path uses the manager's own cmd manager, not the cast manager's.
        HandoffShareScreenCmdManager cmdManager = manager.shareScreenCmdManager;
        if (cmdManager == null) {
            Log.e("HANDoff-HandoffShareScreenManagerNew", "sendCodecResponse mHandoffShareScreenServer is null !");
        } else {
            CodecResponse response = new CodecResponse();
            response.codecType = request.firstValue;
            response.codecResult = 0;
            synchronized (cmdManager) {
                LogUtils.logInfo("HANDoff-HandoffShareScreenCmdManager", "sendParcelableMessage : mParcelableId = 7042");
                HandoffShareScreenCmdManager.CommandChannel trans = cmdManager.transChannel;
                if (trans != null) {
                    ((CallbackDispatcher) trans).dispatchParcel(response);
                } else {
                    LogUtils.logInfo("HANDoff-HandoffShareScreenCmdManager", "mTrans is null");
                }
            }
            LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenManagerNew");
        }
    }

    /**
     * Runs when the DMSDP device connects. It starts tracing and radar reporting, updates the
     * service callback and control panel, and requests the device service. It then sends the phone
     * IP, sets up drag-and-drop file transfer, starts the PC cast server and sends its address,
     * and finally hooks the input method and phone-operate listeners. A null mPcAdapter stops it
     * right after clearDeviceServices, so nothing from the service request onward runs.
     */
    private final void handleMsdpDeviceConnect() {
        HandoffShareScreenManagerNew manager = this.manager;
        LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "handleMsdpDeviceConnect...");
        // Start time uses elapsed realtime, so later changes to the wall clock do not shift it.
        manager.mStartTime = SystemClock.elapsedRealtime();
        // The trace id is handed to HiTraceEventPoster, so later DeviceSwitchEntry records that
        // copy its traceId, such as those in the service start loop of case 18, carry this chain.
        // The chain is ended further down, before the drag trace begins.
        HiTraceId common = HiTrace.begin("VirtualDeviceChange", 0);
        HiTraceEventPoster.getInstance().traceId = common;
        // The radar operation id is refreshed from PcLogic on every connect and stored on the
        // manager, so reports keyed by mMsdpOperateId use the current PcLogic id.
        int radarId = manager.mMsdpOperateId = PcLogic.getInstance().radarId;
        RadarTableManager.InstanceHolder.INSTANCE.reportEndStage(radarId, 150, 1);
        // The text resource depends on whether media currently plays on the source side. The flag
        // sent with it is true only when castMode is 0 and the manager is in PC media mode.
        int actionText = VirtualDeviceSwitchManager.getInstance().getMediaOnSource()
                ? R.string.info_msg_action_switch_meida_pc
                : R.string.info_msg_action_switch_meida_phone;
        boolean recording = (manager.castMode == 0) && manager.isPcMediaMode();
        ServiceCallback serviceCallback = manager.mServiceCallback;
        if (serviceCallback != null) {
            serviceCallback.onFlags(actionText, recording, false);
        }

        // The panel singleton is stored in capsuleManager even when the device checks below fail.
        // The capsule is configured only on a device reporting type PHONE whose chip capability
        // array holds 1 at index 32.
        if ((manager.capsuleManager = ControlPanelManager.instance) != null) {
            boolean isPhone = "PHONE".equals(CommUtils.getDeviceType());
            boolean capsuleSupported = ChipCapabilities.getCapabilities(manager.context)[32] == 1;
            if (isPhone && capsuleSupported) {
                ControlPanelManager panelManager = manager.capsuleManager;
                if (panelManager == null) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew", "setCapsuleFunction: capsuleManager is null");
                } else {
                    // Clicks on the panel reach a ShareScreenClickListener for this manager,
                    // wrapped in a ReportingPanelListener.
                    panelManager.callback = new ReportingPanelListener(new ShareScreenClickListener(manager));
                }

                boolean isRecording = (manager.castMode == 0) && manager.isPcMediaMode();
                panelManager = manager.capsuleManager;
                panelManager.recording = isRecording;
                // The multi-screen is connected now: the panel shows its switch.
                panelManager.connected = true;
                panelManager.status = manager.mNotifyId;
                // The panel's paused state and the live notification both come from the same
                // capability flag in mPcCapability, so the two agree.
                panelManager.paused = BrariLia.isFlag40Set(manager.mPcCapability);
                NotificationHelper.getInstance().popLiveNotification(BrariLia.isFlag40Set(manager.mPcCapability));
                manager.notifyCapsuleMultiScreenStatus(true);
            }
        } else {
            Log.e("HANDoff-HandoffShareScreenManagerNew", "showCapsule: capsuleManager is null");
        }

        // Cleared before the adapter check, so the old service records are removed even when the
        // method returns just below.
        manager.clearDeviceServices();
        if (manager.mPcAdapter == null) {
            Log.w("HANDoff-HandoffShareScreenManagerNew", "handleMsdpDeviceConnect, mPcAdapter == null!");
            DmsdpErrorHandler.reportError("DMSDP_DEVICE_LOCAL_EXCEPTION", 6);
            return;
        }

        // Service type 8 is the default. Type 783 is requested only when wired windows cast is
        // enabled and PC media mode is on. In that case a castState of 0 is raised to 1, and any
        // other castState is kept.
        int serviceType = 8;
        if (CastFeatures.isWiredWindowsCastEnabled() && manager.isPcMediaMode()) {
            serviceType = 783;
            if (CastStateManager.getInstance().castState == 0) {
                CastStateManager.getInstance().castState = 1;
            }
        }

        DMSDPDevice device = manager.mConnectedDevice;
        Object adapterLock = PcAdapter.adapterLock;
        // Request and update each take the adapter lock separately and read dmsdpAdapter again
        // inside it. If dmsdpAdapter is null at either point, that step is only logged and the
        // method carries on.
        synchronized (adapterLock) {
            AdapterLog.info("PcAdapter", "requestDeviceService start");
            DeviceServiceAdapter dmsdpAdapter = PcAdapter.dmsdpAdapter;
            if (dmsdpAdapter == null) {
                AdapterLog.error("PcAdapter", "mDMSDPAdapter is null");
            } else {
                dmsdpAdapter.requestDeviceService(2, device, serviceType);
            }
        }
        synchronized (adapterLock) {
            DeviceServiceAdapter dmsdpAdapter = PcAdapter.dmsdpAdapter;
            if (dmsdpAdapter == null) {
                AdapterLog.error("PcAdapter", "mDMSDPAdapter is null");
            } else {
                dmsdpAdapter.updateDeviceService(2);
            }
        }

        // The phone IP is sent to the PC with value 0. Without a cmd manager, the message is not
        // built and nothing is logged.
        String phoneIp = manager.phoneIp;
        LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "notifyShareApplicationIpAndPort...");
        HandoffShareScreenCmdManager cmdManager = manager.shareScreenCmdManager;
        if (cmdManager != null) {
            NamedIntMessage ipMessage = new NamedIntMessage();
            ipMessage.name = phoneIp;
            ipMessage.value = 0;
            synchronized (cmdManager) {
                LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
                HandoffShareScreenCmdManager.CommandChannel trans = cmdManager.transChannel;
                if (trans == null) {
                    Log.e("HANDoff-HandoffShareScreenCmdManager", "mTrans channel is null.");
                } else {
                    ((CallbackDispatcher) trans).dispatchParcel(ipMessage);
                }
            }
        }

        // Ending and clearing the connect trace before DragAndDrop begins gives the drag setup its
        // own chain. DragDataReportManager keeps that chain's id for its reports.
        HiTrace.end(common);
        LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew",
                "forDragBindServer isSupportSyraTec: " + manager.mIsSyraTecDmsdp);
        HiTrace.clearId();
        HiTraceId dragTraceId = HiTrace.begin("DragAndDrop", 0);
        DragDataReportManager reportManager = DragDataReportManager.getInstance();
        LogUtils.logInfo("DragDataReportManager", "setTraceId : " + dragTraceId.getChainId());
        reportManager.traceId = dragTraceId;
        // resetState runs before the static DragFileManager settings are assigned. The channel
        // choice, remote device and largeTransfer values set here are therefore the ones in place
        // once this step finishes.
        FileTransportManager.getInstance().init(manager.context);
        DragFileManager.resetState();
        DragFileManager.useNewChannel = manager.mIsSyraTecDmsdp;
        DragFileManager.remoteDevice = manager.mSyraTecDeviceId;
        boolean largeTransfer;
        // largeTransfer needs PC file send support, the sendfile property (default true), non-null
        // capability bytes with isFlag30Set true, and a 1 at index 35. The length check guards
        // that index: a 35-byte array gives false instead of an ArrayIndexOutOfBoundsException,
        // while 36 bytes with byte 35 equal to 1 give true.
        if (ChipCapabilities.isPcFileSendSupported(manager.context)
                && SystemPropertiesEx.getBoolean("hw_mc.multiscreen.collaboration.pc_phone.syratec.sendfile.enable", true)) {
            byte[] capabilityBytes = manager.mPcCapability;
            largeTransfer = capabilityBytes != null && BrariLia.isFlag30Set(capabilityBytes)
                    && capabilityBytes.length > 35 && capabilityBytes[35] == 1;
        } else {
            largeTransfer = false;
        }
        DragFileManager.largeTransfer = largeTransfer;

        // SyraTec connections send their empty drag address on the transfer thread pool. They also
        // always start a TransferSessionServer bound to mSyraTecDeviceId, even when the cmd
        // manager is missing. Other connections look up a socket server on the phone IP and send
        // its address.
        if (manager.mIsSyraTecDmsdp) {
            if (manager.shareScreenCmdManager != null) {
                // As on the cast session path below, no IP or port applies: the PC gets an empty
                // drag server address.
                TransferThreadPoolManager.SingletonHolder.INSTANCE.execute(() -> {
                    SummaryMessage sessionMessage = new SummaryMessage();
                    sessionMessage.title = "";
                    sessionMessage.rank = 0;
                    manager.shareScreenCmdManager.sendTransData(sessionMessage);
                });
            } else {
                Log.e("HANDoff-HandoffShareScreenManagerNew", "startSessionServer mHandoffShareScreenServer is null !");
            }
            (manager.mTransferSessionServer = new TransferSessionServer(manager.mSyraTecDeviceId, ChannelType.DEFAULT_CHANNEL))
                    .start(new SessionInitCallback());
        } else {
            // Set before the drag server lookup, from whether response version 4 is supported.
            HandoffSecurity.enabled = HandoffUtils.supportsResponseVersion(4);
            TransferServer transferServer = TransferServer.InstanceHolder.INSTANCE;
            // queryDragServerInfo yields an Optional, and an empty one becomes null here. The
            // holder carries the IP in its secret, the port in its length field, and the
            // ServerSocket to serve on.
            CharSecretHolder dragServerInfo = (CharSecretHolder) transferServer.queryDragServerInfo(manager.phoneIp)
                    .orElse(null);
            if (dragServerInfo != null) {
                String dragServerIp = dragServerInfo.getSecret();
                int dragServerPort = dragServerInfo.length;
                if (dragServerIp == null) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew", "startSocketServer dragPhoneServerIp is null !");
                } else {
                    SummaryMessage serverMessage = new SummaryMessage();
                    serverMessage.title = dragServerIp;
                    serverMessage.rank = dragServerPort;
                    HandoffShareScreenCmdManager screenCmdManager = manager.shareScreenCmdManager;
                    if (screenCmdManager != null) {
                        // The address is sent to the PC first. Only after that does startServer
                        // begin serving the holder's socket.
                        screenCmdManager.sendTransData(serverMessage);
                        ServerSocket serverSocket = dragServerInfo.serverSocket;
                        if (serverSocket != null) {
                            transferServer.startServer(serverSocket);
                        } else {
                            Log.e("HANDoff-HandoffShareScreenManagerNew", "startSocketServer serverSocket is null !");
                        }
                    } else {
                        Log.e("HANDoff-HandoffShareScreenManagerNew",
                                "startSocketServer mHandoffShareScreenServer is null !");
                    }
                }
            } else {
                Log.e("HANDoff-HandoffShareScreenManagerNew", "startSocketServer: dragServerSocketInfo is null !");
            }
        }

        HiTrace.end(dragTraceId);
        LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "initPcCastBindServer...");
        // Labeled block. An invalid IP or socket on the socket path breaks out to the
        // input-service setup below, skipping the server-info notification while the rest of the
        // method still runs.
        initPcCastBindServer: {
            if (manager.shareScreenCmdManager == null) {
                Log.e("HANDoff-HandoffShareScreenManagerNew", "initPcCastBindServer mShareScreenCmdManager is null !");
            } else if (manager.mMultiCastManager == null) {
                Log.e("HANDoff-HandoffShareScreenManagerNew", "initPcCastBindServer mHandoffMultiCastManager is null !");
            } else {
                String serverIp = "";
                int serverPort;
                // Session path: serverIp stays empty and the port is 0, so the PC receives empty
                // server info. On both paths, CastServer.stopServer is called before the
                // singleton's mCastChannel is replaced, and the listener is attached only after
                // openServer.
                if (manager.mIsSyraTecDmsdp) {
                    LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "Start session server...");
                    CastReceiver listener = manager.castEventListener;
                    LogUtils.logInfo("Handoff-CastServer", "Start pc cast session server.");
                    CastServer.stopServer();
                    CastServer castServer = CastServer.CastServerHolder.INSTANCE;
                    SessionCastChannel channel = new SessionCastChannel();
                    castServer.mCastChannel = channel;
                    channel.openServer();
                    castServer.mCastChannel.value = listener;
                    serverPort = 0;
                } else {
                    LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "Start socket server...");
                    // Socket path: bindServer fills the holder with the bound IP, port and
                    // ServerSocket for the phone IP. The IP and socket are each checked before the
                    // cast channel is built on them.
                    CharSecretHolder serverInfo = new CharSecretHolder();
                    serverInfo.setSecret(manager.phoneIp);
                    CollaborationUtils.bindServer(serverInfo, 20, "HANDoff-HandoffShareScreenManagerNew");
                    serverIp = serverInfo.getSecret();
                    serverPort = serverInfo.length;
                    ServerSocket serverSocket = serverInfo.serverSocket;
                    if (serverIp == null) {
                        Log.e("HANDoff-HandoffShareScreenManagerNew", "initPcCastBindServer: invalid ip");
                        break initPcCastBindServer;
                    }
                    if (serverSocket == null) {
                        Log.e("HANDoff-HandoffShareScreenManagerNew", "initPcCastBindServer: invalid server socket");
                        break initPcCastBindServer;
                    }
                    CastReceiver listener = manager.castEventListener;
                    LogUtils.logInfo("Handoff-CastServer", "Start pc cast socket server.");
                    CastServer.stopServer();
                    CastServer castServer = CastServer.CastServerHolder.INSTANCE;
                    SocketCastChannel channel = new SocketCastChannel(serverSocket);
                    castServer.mCastChannel = channel;
                    channel.openServer();
                    castServer.mCastChannel.value = listener;
                }

                // Sent on both paths, with the IP carried as a char array alongside the port.
                MultiDisplayPCCastServerInfoNotification notification = new MultiDisplayPCCastServerInfoNotification();
                notification.serverInfo = serverIp.toCharArray();
                notification.port = serverPort;
                HandoffShareScreenCmdManager screenCmdManager = manager.shareScreenCmdManager;
                synchronized (screenCmdManager) {
                    LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
                    HandoffShareScreenCmdManager.CommandChannel trans = screenCmdManager.transChannel;
                    if (trans == null) {
                        Log.e("HANDoff-HandoffShareScreenCmdManager", "mTrans channel is null.");
                    } else {
                        ((CallbackDispatcher) trans).dispatchParcel(notification);
                    }
                }
            }
        }

        LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "initRemoteInputService");
        // Input sync needs both the adapter and the connected device. Without either, the method
        // ends here, after all the earlier setup has run.
        if (manager.mPcAdapter == null || manager.mConnectedDevice == null) {
            Log.e("HANDoff-HandoffShareScreenManagerNew", "initRemoteInputService para is null");
            return;
        }
        // The sync manager is created only when absent and is then reused. Its adapter and device
        // are overwritten below on each connect.
        if (manager.mImeStatusSyncMgr == null) {
            LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "initRemoteInputService is null. construct.");
            manager.mImeStatusSyncMgr = new ImeStatusSyncMgrNew();
        }

        ImeStatusSyncMgrNew imeStatusSyncMgr = manager.mImeStatusSyncMgr;
        PcAdapter pcAdapter = manager.mPcAdapter;
        DMSDPDevice imeDevice = manager.mConnectedDevice;
        LogUtils.logInfo("HANDoff-ImeStatusSyncMgrNew", "init.");
        if (pcAdapter == null) {
            Log.e("HANDoff-ImeStatusSyncMgrNew", "adapter is null.");
        } else if (imeDevice == null) {
            Log.e("HANDoff-ImeStatusSyncMgrNew", "device is null.");
        } else {
            imeStatusSyncMgr.pcAdapter = pcAdapter;
            imeStatusSyncMgr.device = imeDevice;
            LogUtils.logInfo("HANDoff-ImeStatusSyncMgrNew", "registerInputMethodListener");
            // Reflection builds an HwInputMethodListenerEx around reflectListener and passes it to
            // registerInputMethodListener. Invoking with a null receiver works only because that
            // method is static. Any reflective failure is logged, and the phone-operate
            // registration below is still attempted.
            try {
                Class<?> imeClazz = Class.forName("com.huawei.android.view.inputmethod.HwInputMethodListenerEx");
                Object imeObject = imeClazz.getConstructor(Object.class).newInstance(imeStatusSyncMgr.reflectListener);
                Method registerMethod = InputMethodManagerEx.class
                        .getDeclaredMethod("registerInputMethodListener", imeClazz);
                LogUtils.logInfo("HANDoff-ImeStatusSyncMgrNew",
                        new StringBuilder().append("methodRegisterInputMethodListener is got ? ")
                                .append(registerMethod != null).toString());
                registerMethod.invoke(null, imeObject);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException | SecurityException | InstantiationException e) {
                Log.e("HANDoff-ImeStatusSyncMgrNew", "registerInputMethodListener exception");
            }

            LogUtils.logInfo("HANDoff-ImeStatusSyncMgrNew", "registerPhoneOperateListener");
            try {
                // Same pattern for the multi-display phone-operate listener, with the same
                // reflectListener as its target.
                Class<?> listenerClazz = Class.forName("com.huawei.android.app.HwMultiDisplayPhoneOperateListenerEx");
                Object listenerObject = listenerClazz.getConstructor(Object.class)
                        .newInstance(imeStatusSyncMgr.reflectListener);
                Method registerMethod = WindowManagerEx.class
                        .getDeclaredMethod("registerPhoneOperateListenerForHwMultiDisplay", listenerClazz);
                LogUtils.logInfo("HANDoff-ImeStatusSyncMgrNew",
                        new StringBuilder().append("methodRegisterPhoneOperateListener is null? ")
                                .append(registerMethod != null).toString());
                registerMethod.invoke(null, listenerObject);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException | SecurityException | InstantiationException e) {
                Log.e("HANDoff-ImeStatusSyncMgrNew", "registerPhoneOperateListener exception");
            }
        }
    }

    /**
     * Tears down the cast. It stops the share, detaches the screen-state and key-mouse listeners,
     * releases the multicast manager and reports onFinish. The key-mouse listener is removed while
     * holding the monitor of the listener collection itself.
     */
    private final void releaseCastResources() {
        HandoffShareScreenManagerNew manager = this.manager;
        manager.handleShareScreenStop();
        ScreenStatusManager.getInstance().removeListener(manager.mScreenStateCallback);
        PhoneKeyMouseConnManager connManager = PhoneKeyMouseConnManager.getInstance();
        PhoneKeyMouseConnManager.KeyMouseModeListener listener = manager.mKeyMouseListener;
        synchronized (connManager.keyMouseListeners) {
            connManager.keyMouseListeners.remove(listener);
        }

        if (manager.mMultiCastManager != null) {
            manager.mMultiCastManager.releaseResources();
            // With the field set to null, later handlers that check mMultiCastManager skip their
            // work rather than call into the released manager.
            manager.mMultiCastManager = null;
        }

        ServiceCallback serviceCallback = manager.mServiceCallback;
        if (serviceCallback != null) {
            serviceCallback.onFinish();
        }
    }

    /**
     * Sends the PC a PairMessage: first is the navigation state, second is the keyguard state (1
     * when locked). When there is no cmd manager, nothing is sent and no navigation settings are
     * read.
     */
    private final void notifyScreenChange() {
        HandoffShareScreenManagerNew manager = this.manager;
        int screenState = HandoffUtils.isKeyguardLocked(manager.context) ? 1 : 0;
        if (manager.shareScreenCmdManager != null) {
            PairMessage notification = new PairMessage();
            Context context = manager.context;
            int otherState = 0;
            if (context == null) {
                Log.e("HANDoff-HandoffShareScreenManagerNew", "default value, no need virtual navigation");
            } else if (SystemPropertiesEx.getBoolean("ro.config.hw_front_fp_navi", false)) {
                otherState = Settings.Global.getInt(manager.context.getContentResolver(), "navigationbar_is_min", 0);
                TextHelper.logDebugStringInt("getNavigationState support hw_front_fp_navi, navigationState:", otherState,
                        "HANDoff-HandoffShareScreenManagerNew");
            } else {
                // Bitwise AND of two settings, each defaulting to 0: enable_navbar 1 with
                // secure_gesture_navigation 1 gives 1, while 1 with 0 gives 0. Devices with the
                // front fingerprint navigation property read navigationbar_is_min instead, and a
                // null context leaves 0.
                otherState = Settings.System.getInt(manager.context.getContentResolver(), "enable_navbar", 0)
                        & Settings.Secure.getInt(manager.context.getContentResolver(), "secure_gesture_navigation", 0);
                TextHelper.logDebugStringInt("getNavigationState not support hw_front_fp_navi, navigationState:", otherState,
                        "HANDoff-HandoffShareScreenManagerNew");
            }

            notification.first = otherState;
            notification.second = screenState;
            HandoffShareScreenCmdManager cmdManager = manager.shareScreenCmdManager;
            synchronized (cmdManager) {
                LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
                HandoffShareScreenCmdManager.CommandChannel trans = cmdManager.transChannel;
                if (trans == null) {
                    Log.e("HANDoff-HandoffShareScreenCmdManager", "mTrans channel is null.");
                } else {
                    ((CallbackDispatcher) trans).dispatchParcel(notification);
                }
            }

            TextHelper.logDebugFiveParts("notifyScreenChange: success ! navigationBarState:", otherState, "  keyguardState:",
                    screenState, "HANDoff-HandoffShareScreenManagerNew");
        }
    }

    /**
     * Forwards the ThreeIntPlainMessage from msg.obj to the PC as the same object, without
     * rebuilding it.
     */
    private final void notifyVideoCallChange(Message msg) {
        HandoffShareScreenManagerNew manager = this.manager;
        if (msg == null) {
            Log.e("HANDoff-HandoffShareScreenManagerNew", "notifyVideoCallChange: msg is null!");
        } else if (!(msg.obj instanceof ThreeIntPlainMessage)) {
            Log.e("HANDoff-HandoffShareScreenManagerNew",
                    "notifyVideoCallChange: request not instanceof ShareCallStateNotification");
        } else {
            ThreeIntPlainMessage notification = (ThreeIntPlainMessage) msg.obj;
            LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew",
                    "notifyVideoCallChange: start notify video call state change");
            if (manager.shareScreenCmdManager == null) {
                Log.e("HANDoff-HandoffShareScreenManagerNew", "notifyVideoCallChange: mHandoffAudioRecordServer is null");
            } else {
                LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew",
                        "notifyVideoCallChange: mHandoffShareScreenServer is ok. Send notification.");
                HandoffShareScreenCmdManager cmdManager = manager.shareScreenCmdManager;
                synchronized (cmdManager) {
                    LogUtils.logInfo("HANDoff-HandoffShareScreenCmdManager",
                            "sendCallStatusNotification : " + notification.toString());
                    HandoffShareScreenCmdManager.CommandChannel trans = cmdManager.transChannel;
                    if (trans == null) {
                        Log.e("HANDoff-HandoffShareScreenCmdManager", "mTrans channel is null.");
                    } else {
                        ((CallbackDispatcher) trans).dispatchParcel(notification);
                    }
                }
            }
        }
    }

    /**
     * Handles an auth action chosen by msg.arg1. authType and flag come from the Intent extras,
     * each -1 when absent. Action 1 passes both to sendSideScreenFlag. Action 2 wraps only
     * authType in an IntMessageFiveOneTwoThree and hands it to the service callback with the
     * connect frame. Any other action is ignored.
     */
    private final void notifyAuthAction(Message msg) {
        HandoffShareScreenManagerNew manager = this.manager;
        if (msg == null) {
            Log.e("HANDoff-HandoffShareScreenManagerNew", "notifyAuthAction: msg is null!");
        } else if (!(msg.obj instanceof Intent)) {
            Log.e("HANDoff-HandoffShareScreenManagerNew", "notifyAuthAction: request not instanceof Intent");
        } else {
            Intent intent = (Intent) msg.obj;
            int action = msg.arg1;
            int authType = CollaborationUtils.readIntExtra(intent, "authType", -1);
            int flag = CollaborationUtils.readIntExtra(intent, "flag", -1);
            if (action == 1) {
                manager.sendSideScreenFlag(authType, flag);
            } else if (action == 2) {
                IntMessageFiveOneTwoThree authMessage = new IntMessageFiveOneTwoThree();
                authMessage.level = authType;
                ServiceCallback serviceCallback = manager.mServiceCallback;
                if (serviceCallback != null) {
                    serviceCallback.onData(HicomApi.getConnectFrame(), authMessage);
                }
            } else {
                LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenManagerNew");
            }
        }
    }

    /**
     * Dispatches on the instance's fixed what, never on the message's, and each case returns
     * directly. Cases 0, 1, 10, 12, 13, 16 and 18 to 24 ignore the message, so a null message does
     * no harm there. All other cases check it before use.
     */
    @Override
    public final void handleMessage(Message message) {
        switch (this.what) {
            case 0:
                this.manager.handleShareScreenStop();
                return;
            // Continues connecting once the wait for the Wi-Fi hotspot to be disabled has timed
            // out. The hotspot receiver is unregistered first.
            case 1: {
                HandoffShareScreenManagerNew manager = this.manager;
                Log.w("HANDoff-HandoffShareScreenManagerNew", "handleWifiApDisableTimeout");
                manager.unregisterWifiApReceiver();
                manager.continueConnectDevice();
                return;
            }
            // Share-screen signal from the PC, keyed by the RecordMessage id. Id 0 starts the
            // share and configures casting, -1 stops it, 1 only starts it, and any other value is
            // logged.
            case 2: {
                HandoffShareScreenManagerNew manager = this.manager;
                if (message == null) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew", "handleShareScreenSignal: msg is null!");
                    return;
                }
                if (!(message.obj instanceof RecordMessage)) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew",
                            "handleShareScreenSignal: request not instanceof ShareScreenChosenRequest");
                    return;
                }
                RecordMessage request = (RecordMessage) message.obj;
                LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew",
                        TextHelper.startBuilder("handleShareScreenSignal: receive share screen signal, ctrl = ")
                                .append(request.id).toString());
                // The radar id is refreshed here as at the other entry points, so the stages below
                // are reported against the current operation.
                int radarId = PcLogic.getInstance().radarId;
                manager.mMsdpOperateId = radarId;
                int ctrlCode = request.id;
                // Start: the PC gets an IntMessage acknowledgement of value 0 before any local
                // state changes. The cast parameters from the record are then stored and the share
                // is started.
                if (ctrlCode == 0) {
                    RadarTableManager radar = RadarTableManager.InstanceHolder.INSTANCE;
                    radar.setField(radarId, "bizStage", 8);
                    radar.reportEndStage(manager.mMsdpOperateId, 110, 1);
                    HandoffShareScreenCmdManager cmdManager = manager.shareScreenCmdManager;
                    if (cmdManager == null) {
                        Log.e("HANDoff-HandoffShareScreenManagerNew", "handleShareScreenSignal: shareScreenCmdManager is null");
                    } else {
                        synchronized (cmdManager) {
                            LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
                            IntMessage response = new IntMessage();
                            response.value = 0;
                            HandoffShareScreenCmdManager.CommandChannel trans = cmdManager.transChannel;
                            if (trans == null) {
                                Log.e("HANDoff-HandoffShareScreenCmdManager", "mTrans channel is null.");
                            } else {
                                ((CallbackDispatcher) trans).dispatchParcel(response);
                            }
                        }
                    }
                    // Fields of the record: name is the cast name, count the cast count, mode the
                    // cast mode, and level and size the large-window width and height.
                    String castName = request.name;
                    int castCount = request.count;
                    int castMode = request.mode;
                    int largeWindowWidth = request.level;
                    int largeWindowHeight = request.size;
                    manager.castMode = castMode;
                    manager.castCount = castCount;
                    manager.castName = castName;
                    // The signal names the PC and the port of its DMSDP server, which the device
                    // connect hands the DMSDP service.
                    manager.mMsdpDevicePcName = castName;
                    manager.mMsdpPcServerPort = castCount;
                    manager.handleShareScreenStart();
                    if (manager.mMultiCastManager == null) {
                        Log.e("HANDoff-HandoffShareScreenManagerNew",
                                "initHandoffMultiCastManager: handoffMultiCastManager is null!");
                    } else {
                        // Large-window size and display mode are applied only when both sides
                        // support multi-display. The size goes only to a MultiStreamCastManager,
                        // which resets after taking it.
                        if (manager.mMultiCastManager.isBothSourceAndSinkMultiDisplaySupport()) {
                            if (manager.mMultiCastManager instanceof MultiStreamCastManager) {
                                MultiStreamCastManager streamManager = (MultiStreamCastManager) manager.mMultiCastManager;
                                streamManager.maxDisplayWidth = largeWindowWidth;
                                streamManager.maxDisplayHeight = largeWindowHeight;
                                LogUtils.logInfo("Handoff-MultiStreamCastManager",
                                        TextHelper.startBuilder("setLargeWindowSize: large window width = ")
                                                .append(streamManager.maxDisplayWidth)
                                                .append(", large window height = ")
                                                .append(streamManager.maxDisplayHeight).toString());
                                streamManager.resetState();
                            }
                            manager.mMultiCastManager.handleDisplayMode(castMode);
                        }
                        HandoffMultiCastBaseManager castManager = manager.mMultiCastManager;
                        LogUtils.logInfo("HANDoff-HandoffMultiCastBaseManager", "initCastSinkFeature: ...");
                        // sinkFeatureRegistered stops the sink listener from being registered
                        // twice across repeated start signals. The sink feature value is still set
                        // on every start: 7 when sinkFeatureFlag is set, otherwise 3.
                        if (!castManager.sinkFeatureRegistered) {
                            HandoffUtils.registerSinkListener(castManager.sinkListener);
                            castManager.sinkFeatureRegistered = true;
                        }
                        HandoffUtils.setCastSinkFeature(!castManager.sinkFeatureFlag ? 3 : 7);
                    }
                } else if (ctrlCode == -1) {
                    // Stop: any pending what 11 message is removed from sHandler before
                    // handleShareScreenStop runs.
                    RadarTableManager radar = RadarTableManager.InstanceHolder.INSTANCE;
                    radar.setField(radarId, "bizStage", 7);
                    radar.reportStartStage(manager.mMsdpOperateId, 103);
                    CollaborationUtils.removeMessageFromHandler(HandoffShareScreenManagerNew.sHandler, 11);
                    manager.handleShareScreenStop();
                } else if (ctrlCode == 1) {
                    manager.handleShareScreenStart();
                } else {
                    TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleShareScreenSignal invalid ctrlCode\uff1a"),
                            request.id, "HANDoff-HandoffShareScreenManagerNew");
                }
                return;
            }
            // Sets up the cast manager from the PC's connection config and answers with the
            // phone's screen capabilities. Any existing multicast manager is released first, then
            // replaced by a single-stream or multi-stream one.
            case 3: {
                HandoffShareScreenManagerNew manager = this.manager;
                if (message == null) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew", "initCastManager: msg is null!");
                    return;
                }
                if (!(message.obj instanceof ConnectionConfigPacket)) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew",
                            "initCastManager: request not instanceof ShareScreenPhoneWidthHeightRequest");
                    return;
                }
                ConnectionConfigPacket request = (ConnectionConfigPacket) message.obj;
                boolean isPhoneSupportMultiStream = SystemPropertiesEx.getBoolean(
                        "hw_mc.multiscreen.collaboration.pc_phone.multi_display_multi_stream.enable", true);
                boolean isPcSupportMultiStream = request.quality == 1;
                int radarId = manager.mMsdpOperateId = PcLogic.getInstance().radarId;
                RadarTableManager radar = RadarTableManager.InstanceHolder.INSTANCE;
                radar.reportEndStage(radarId, 104, 1);
                // Multi-stream needs all four: a SyraTec connection, the phone property (default
                // true), PC quality 1, and a windowcast value above 0. Its default of -1 means an
                // unset property disables multi-stream. Large window also needs the horizontal
                // property (default true) and PC latency 1, so it is never on without
                // multi-stream.
                boolean supportMultiStream = manager.mIsSyraTecDmsdp && isPhoneSupportMultiStream && isPcSupportMultiStream
                        && SystemPropertiesEx.getInt("hw_mc.multiscreen.windowcast.value", -1) > 0;
                boolean isPhoneSupportHorizontalLargeWindow = SystemPropertiesEx.getBoolean(
                        "hw_mc.multiscreen.collaboration.pc_phone.horizontal_large_window.enable", true);
                boolean isPcSupportLargeWindow = request.latency == 1;
                boolean supportLargeWindow = supportMultiStream && isPhoneSupportHorizontalLargeWindow
                        && isPcSupportLargeWindow;
                LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew",
                        TextHelper.startBuilder("initCastManager: isSupportSyratec = ").append(manager.mIsSyraTecDmsdp)
                                .append(", isPhoneSupportMultiStream = ").append(isPhoneSupportMultiStream)
                                .append(", isPcSupportMultiStream = ").append(isPcSupportMultiStream)
                                .append(", isPhoneSupportHorizontalLargeWindow = ").append(isPhoneSupportHorizontalLargeWindow)
                                .append(", isPcSupportHorizontalLargeWindow = ").append(isPcSupportLargeWindow).toString());
                ShareScreenCallback callback = new ShareScreenCallback(manager);
                if (manager.mMultiCastManager != null) {
                    manager.mMultiCastManager.releaseResources();
                }
                if (!supportMultiStream) {
                    manager.mMultiCastManager = new SingleStreamCastManager(manager.context, manager.shareScreenCmdManager,
                            callback);
                    LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew",
                            "initCastManager: create single stream cast manager");
                } else {
                    manager.mMultiCastManager = new MultiStreamCastManager(manager.context, supportLargeWindow,
                            manager.mSyraTecDeviceId, manager.shareScreenCmdManager, callback);
                    LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew",
                            "initCastManager: create multi stream cast manager");
                }
                // The new manager is handed to DragFileManager, FrontPackageUtils and the virtual
                // device switch helper, replacing whatever reference they held before.
                manager.mMultiCastManager.shareScreenManager = manager;
                DragFileManager.service = manager.mMultiCastManager;
                FrontPackageUtils.collabService = manager.mMultiCastManager;
                VirtualDeviceSwitchManager.getInstance().virtualDeviceSwitchHelper.shareManager = manager.mMultiCastManager;
                radar.setField(manager.mMsdpOperateId, "bizStage", 8);
                radar.reportStartStage(manager.mMsdpOperateId, 105);

                HandoffMultiCastBaseManager castManager = manager.mMultiCastManager;
                LogUtils.logInfo("HANDoff-HandoffMultiCastBaseManager", "sendWidthHeightResponse... ");
                // Sink support starts as true, and the checks below can only turn it off.
                castManager.pcScreenWidth = request.width;
                castManager.pcScreenHeight = request.height;
                castManager.isMultiDisplayCastSinkSupport = true;
                castManager.foldDisplayMode = HwFoldScreenManagerEx.getDisplayMode();
                // The config packet's bitRate, codecName and profile carry the PC's config number,
                // its list of excluded phone versions and its foldable setting.
                int pcConfigNum = request.bitRate;
                String phoneConfigVersion = request.codecName;
                int foldableConfig = request.profile;

                // The phone version is the part of the base version after the last '.' and before any '('
                String phoneVersion = "";
                String baseVersion = SystemPropertiesEx.get("ro.comp.hl.product_base_version", "");
                if (baseVersion != null && !TextUtils.isEmpty(baseVersion)) {
                    int lastDot = baseVersion.lastIndexOf('.');
                    int bracket = baseVersion.indexOf('(');
                    if (lastDot != -1 && (lastDot < bracket || bracket == -1)) {
                        if (bracket == -1) {
                            bracket = baseVersion.length();
                        }
                        int start = lastDot + 1;
                        try {
                            phoneVersion = baseVersion.substring(start, bracket);
                        } catch (StringIndexOutOfBoundsException e) {
                            Log.e("HANDoff-VersionUtils", "StringIndexOutOfBoundsException Exception");
                        }
                    }
                } else {
                    phoneVersion = baseVersion;
                }

                StringBuilder builder = TextHelper.startBuilder("handlePcConfigNum: maximumSubWindowNumber = ");
                SinkLogHelper.appendFiveParts(builder, castManager.multiCastMode, ", pcConfigNum", pcConfigNum,
                        ", phoneConfigVersion: ");
                LogUtils.logInfo("HANDoff-HandoffMultiCastBaseManager",
                        builder.append(phoneConfigVersion).append(", phoneVersion: ").append(phoneVersion).toString());
                // pcConfigNum 0 leaves the mode alone, and -1 turns sink support off. Any other
                // value caps the mode: with multiCastMode 4, a pcConfigNum of 2 gives 2, while 6
                // keeps 4.
                if (pcConfigNum != 0) {
                    if (pcConfigNum == -1) {
                        LogUtils.logInfo("HANDoff-HandoffMultiCastBaseManager",
                                "handlePcConfigNum: pc don't support multi cast, set mIsMultiDisplayCastSinkSupport false");
                        castManager.isMultiDisplayCastSinkSupport = false;
                    } else {
                        castManager.multiCastMode = Math.min(castManager.multiCastMode, pcConfigNum);
                    }
                }
                // The PC's comma-separated list names phone versions to exclude. With
                // phoneConfigVersion 140,150 and phoneVersion 150, sink support is turned off, and
                // the loop stops at the first match.
                if (phoneConfigVersion != null && !TextUtils.isEmpty(phoneConfigVersion)) {
                    for (String version : phoneConfigVersion.split(",")) {
                        if (version.equals(phoneVersion)) {
                            castManager.isMultiDisplayCastSinkSupport = false;
                            break;
                        }
                    }
                }
                // Any non-zero foldable config turns off sink support on a foldable phone.
                // Non-foldable phones ignore it.
                if (foldableConfig != 0 && castManager.isFoldable) {
                    LogUtils.logInfo("HANDoff-HandoffMultiCastBaseManager",
                            "handlePcConfigNum: pc don't support foldable phone, set mIsMultiDisplayCastSinkSupport false");
                    castManager.isMultiDisplayCastSinkSupport = false;
                }
                // The final mode is published as pc_config_num before the phone screen is
                // initialised and the sink command is handled.
                Bundle bundle = new Bundle();
                bundle.putInt("pc_config_num", castManager.multiCastMode);
                HandoffUtils.setMultiDisplayParamsWithType(2, bundle);
                castManager.initPhoneScreen();
                castManager.handleSinkCommand(request);
                if (castManager.shareScreenCmdManager != null) {
                    LogUtils.logInfo("HANDoff-HandoffMultiCastBaseManager", "getWidthHeightResponse... ");
                    int largeWindowMode = request.latency;
                    // Carries the phone's capabilities. screenWidth and screenHeight come from
                    // screenResolution, reserved1 holds the navigation bar setting, reserved2 the
                    // fold state and reserved3 the rotation flag. reserved4 and hdrSupport carry
                    // the phone screen width and height.
                    PcCapabilityPacket response = new PcCapabilityPacket();
                    int[] screenSize = castManager.screenResolution;
                    response.screenWidth = screenSize[0];
                    response.screenHeight = screenSize[1];
                    Context context = castManager.context;
                    int navigationBarState;
                    if (context == null) {
                        Log.e("HANDoff-HandoffMultiCastBaseManager", "getNavigationBarState: mContext is null");
                        navigationBarState = 0;
                    } else {
                        navigationBarState = Settings.Global.getInt(context.getContentResolver(), "navigationbar_is_min", 0);
                    }
                    response.reserved1 = navigationBarState;
                    // Fold state is 0 on a non-foldable phone, 1 when foldDisplayMode is 1, and 2
                    // for any other mode of a foldable phone.
                    int foldState = 2;
                    if (!castManager.isFoldable) {
                        foldState = 0;
                    } else if (castManager.foldDisplayMode == 1) {
                        foldState = 1;
                    }
                    response.reserved2 = foldState;
                    response.reserved3 = castManager.rotationFlag ? 1 : 0;
                    response.reserved4 = castManager.phoneScreenWidth;
                    response.hdrSupport = castManager.phoneScreenHeight;
                    // Only when both sides support multi-display are these set: touchSupport to 1,
                    // keyboardSupport to the mode, and maxBitrate to 1 for largeWindowMode 1 or 0
                    // otherwise. Without that support, this code leaves those fields as
                    // constructed.
                    if (castManager.isBothSourceAndSinkMultiDisplaySupport()) {
                        response.touchSupport = 1;
                        response.keyboardSupport = castManager.multiCastMode;
                        if (largeWindowMode == 1) {
                            response.maxBitrate = 1;
                            LogUtils.checkModuleLoggable("HANDoff-HandoffMultiCastBaseManager");
                        } else {
                            response.maxBitrate = 0;
                            LogUtils.checkModuleLoggable("HANDoff-HandoffMultiCastBaseManager");
                        }
                    }
                    response.audioChannels = castManager.sinkFeatureFlag ? 1 : 0;
                    response.videoCodec = castManager.secondarySinkFlag ? 1 : 0;
                    Context dpiContext = castManager.context;
                    if (dpiContext != null) {
                        response.screenDensity = dpiContext.getResources().getDisplayMetrics().densityDpi;
                        TextHelper.logDebugStringInt("getWidthHeightResponse: phone dpi = ", response.screenDensity,
                                "HANDoff-HandoffMultiCastBaseManager");
                    }
                    // The version field is fixed at 8 in every response from this path.
                    response.protocolVersion = 8;
                    LogUtils.logInfo("HANDoff-HandoffMultiCastBaseManager",
                            TextHelper.startBuilder("getWidthHeightResponse: response.mIntWidth:").append(response.screenWidth)
                                    .append("  response.mIntHeight:").append(response.screenHeight)
                                    .append("  response.navigationbarState:").append(navigationBarState).toString());
                    HandoffShareScreenCmdManager cmdManager = castManager.shareScreenCmdManager;
                    synchronized (cmdManager) {
                        LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
                        HandoffShareScreenCmdManager.CommandChannel trans = cmdManager.transChannel;
                        if (trans == null) {
                            Log.e("HANDoff-HandoffShareScreenCmdManager", "mTrans channel is null.");
                        } else {
                            ((CallbackDispatcher) trans).dispatchParcel(response);
                        }
                    }
                } else {
                    Log.e("HANDoff-HandoffMultiCastBaseManager",
                            "sendWidthHeightResponse: mHandoffShareScreenCmdManager is null!");
                }
                return;
            }
            case 4: {
                HandoffShareScreenManagerNew manager = this.manager;
                if (message == null) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew", "handleAppResourceRequestFromPc: msg is null!");
                    return;
                }
                LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew",
                        "handleAppResourceRequestFromPc: start handle app resource request");
                // An app resource request is handled only when a multicast manager exists. The
                // response is sent only while that manager is in multi-display cast and has a cmd
                // manager; otherwise the name and icon lookups still run but nothing is sent.
                if (message.obj instanceof HandoffEmptyRequest && manager.mMultiCastManager != null) {
                    HandoffEmptyRequest request = (HandoffEmptyRequest) message.obj;
                    HandoffMultiCastBaseManager castManager = manager.mMultiCastManager;
                    String packageName = request.name;
                    LogUtils.logInfo("HANDoff-HandoffMultiCastBaseManager", "getAppResource...");
                    MultiDisplayAppResourceResponse response = new MultiDisplayAppResourceResponse();
                    response.appPackage = packageName;
                    response.resourceName = castManager.getApplicationName(packageName);
                    LogUtils.logInfo("HANDoff-HandoffMultiCastBaseManager",
                            "getAppResource: packageName = " + packageName + ", appName = " + response.resourceName);
                    byte[] icon = castManager.parseIconFromApp(packageName);
                    // A missing icon becomes the shared EMPTY_BYTES array. Either way, clone gives
                    // the response its own array, so later changes to the source array do not
                    // reach it.
                    response.resourceData = (icon == null ? MultiDisplayAppResourceResponse.EMPTY_BYTES : icon).clone();
                    HandoffShareScreenCmdManager cmdManager = castManager.shareScreenCmdManager;
                    if (cmdManager != null && castManager.isInMultiDisplayCast) {
                        synchronized (cmdManager) {
                            LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
                            HandoffShareScreenCmdManager.CommandChannel trans = cmdManager.transChannel;
                            if (trans == null) {
                                Log.e("HANDoff-HandoffShareScreenCmdManager", "mTrans channel is null.");
                            } else {
                                ((CallbackDispatcher) trans).dispatchParcel(response);
                            }
                        }
                    }
                } else {
                    Log.e("HANDoff-HandoffShareScreenManagerNew",
                            "handleAppResourceRequestFromPc: request not instanceof MultiDisplayAppResourceRequest");
                }
                return;
            }
            case 5: {
                HandoffShareScreenManagerNew manager = this.manager;
                if (message == null) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew", "handleDisplayChangeFromPc: msg is null!");
                    return;
                }
                LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew",
                        "handleDisplayChangeFromPc: start handle pc display change");
                if (message.obj instanceof TripleIntMessage && manager.mMultiCastManager != null) {
                    TripleIntMessage request = (TripleIntMessage) message.obj;
                    HandoffMultiCastBaseManager castManager = manager.mMultiCastManager;
                    if (request == null) {
                        Log.e("HANDoff-HandoffMultiCastBaseManager", "setPcResolutionChange: request is null!");
                    } else {
                        LogUtils.checkModuleLoggable("HANDoff-HandoffMultiCastBaseManager");
                        // Outside multi-display cast, the new resolution is neither stored nor
                        // acknowledged.
                        if (!castManager.isInMultiDisplayCast) {
                            Log.e("HANDoff-HandoffMultiCastBaseManager",
                                    "setPcResolutionChange: error is not in multiDisplayCast");
                        } else {
                            castManager.pcScreenWidth = request.firstValue;
                            castManager.pcScreenHeight = request.secondValue;
                            HandoffShareScreenCmdManager cmdManager = castManager.shareScreenCmdManager;
                            if (cmdManager == null) {
                                Log.e("HANDoff-HandoffMultiCastBaseManager",
                                        "setPcResolutionChange: handoffShareScreenCmdManager is null!");
                            } else {
                                MultiDisplayPcResolutionChangeResponse response = new MultiDisplayPcResolutionChangeResponse();
                                // Once the size is stored, the acknowledgement always carries
                                // result 0.
                                response.resultCode = 0;
                                synchronized (cmdManager) {
                                    LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
                                    HandoffShareScreenCmdManager.CommandChannel trans = cmdManager.transChannel;
                                    if (trans == null) {
                                        Log.e("HANDoff-HandoffShareScreenCmdManager", "mTrans channel is null.");
                                    } else {
                                        ((CallbackDispatcher) trans).dispatchParcel(response);
                                        LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenCmdManager");
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Log.e("HANDoff-HandoffShareScreenManagerNew",
                            "handleDisplayChangeFromPc: request not instanceof MultiDisplayPcResolutionChangeRequest");
                }
                return;
            }
            case 6:
                this.handleModifyWindowFromPc(message);
                return;
            case 7: {
                HandoffShareScreenManagerNew manager = this.manager;
                if (message == null) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew", "handleConfigXmlFromPc: msg is null!");
                    return;
                }
                LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew",
                        "handleConfigXmlFromPc: start handle remote config xml");
                // The XML is handed to the multicast manager as received. With no manager, or with
                // another payload type, the request is only logged.
                if (message.obj instanceof MultiDisplayRemoteConfigXmlNotification && manager.mMultiCastManager != null) {
                    MultiDisplayRemoteConfigXmlNotification notification = (MultiDisplayRemoteConfigXmlNotification) message.obj;
                    manager.mMultiCastManager.retrieveRemoteConfigXml(notification.configXml);
                } else {
                    Log.e("HANDoff-HandoffShareScreenManagerNew",
                            "handleConfigXmlFromPc: request not instanceof MultiDisplayRemoteConfigXmlNotification");
                }
                return;
            }
            // Virtual device switch command from the PC. Only switchDirection 0 is acted on; every
            // other direction is logged and ignored.
            case 8: {
                HandoffShareScreenManagerNew manager = this.manager;
                if (message == null) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew", "handleVirtualDeviceSwitchFromPc: msg is null!");
                    return;
                }
                LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew",
                        "handleVirtualDeviceSwitchFromPc: start handle virtual device switch");
                if (!(message.obj instanceof HandoffEmptyCommand)) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew",
                            "handleVirtualDeviceSwitchFromPc: request not instanceof VirtualDeviceSwitchRequest");
                    return;
                }
                HandoffEmptyCommand request = (HandoffEmptyCommand) message.obj;
                if (request == null) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew", "onGetVirtualDevSwitchCmd request is null.");
                    return;
                }
                LogUtils.checkModuleLoggable("Handoff-VirtualDeviceSwitchRequest");
                int switchDirection = request.mode;
                TextHelper.logDebugStringInt("onGetVirtualDevSwitchCmd. switchDirection : ", switchDirection,
                        "HANDoff-HandoffShareScreenManagerNew");
                // Direction 0 sets castMode to 0, refreshes the panel's recording state and writes
                // the pause setting as the string false. With no wired or Bluetooth audio
                // connected, the media state is changed to 204, the same value cases 14 and 15
                // compare arg1 against. With a headset connected, only the service callback's
                // flags are refreshed.
                if (switchDirection == 0) {
                    manager.castMode = 0;
                    ControlPanelManager panelManager = manager.capsuleManager;
                    if (panelManager != null) {
                        panelManager.recording = manager.isPcMediaMode();
                    }
                    String paused = Boolean.toString(false);
                    SettingsEx.Systemex.putString(manager.context.getContentResolver(), "hw.multidisplay.mode.pc.pause",
                            paused);
                    if (!BluetoothUtil.isWiredHeadsetConnected(manager.context)
                            && !BluetoothUtil.isBluetoothAudioConnected(manager.context)) {
                        manager.onDeviceMediaModemStateChanged(204);
                    } else {
                        ServiceCallback serviceCallback = manager.mServiceCallback;
                        if (serviceCallback != null) {
                            serviceCallback.onFlags(R.string.info_msg_action_switch_meida_phone, manager.isPcMediaMode(),
                                    false);
                        }
                    }
                } else {
                    app.handoff2.TextHelper.logDebugStringInt("No response for now for : ", switchDirection,
                            "HANDoff-HandoffShareScreenManagerNew");
                }
                return;
            }
            case 9:
                this.handleCodecRequestFromPc(message);
                return;
            // Cases 10, 20 and 21 all finish the share's stop in the same way.
            case 10:
                this.manager.handleShareScreenStopDone();
                return;
            case 11: {
                HandoffShareScreenManagerNew manager = this.manager;
                if (message == null) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew", "handleDisplaySizeFromPc: msg is null!");
                    return;
                }
                LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew",
                        "handleDisplaySizeFromPc: start handle display size from pc");
                // Needs a MultiStreamCastManager. The pending Bundle stored under the response's
                // package name is removed from packageNameToMessage, so it is used at most once. A
                // missing map or entry passes null to handleCreateDisplay.
                if (message.obj instanceof MultiStreamDisplaySizeResponse
                        && manager.mMultiCastManager instanceof MultiStreamCastManager) {
                    MultiStreamDisplaySizeResponse response = (MultiStreamDisplaySizeResponse) message.obj;
                    LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "handleDisplaySizeFromPc: response = " + response);
                    MultiStreamCastManager streamManager = (MultiStreamCastManager) manager.mMultiCastManager;
                    // Displays created on this path are always opened with OPEN_FROM_PHONE.
                    SubWindowEntry.OpenMode mode = SubWindowEntry.OpenMode.OPEN_FROM_PHONE;
                    int displayWidth = response.displayWidth;
                    int displayHeight = response.displayHeight;
                    int appConfig = response.appConfig;
                    String packageName = response.packageName;
                    Bundle bundle = null;
                    HashMap packageNameToMessage = streamManager.packageNameToMessage;
                    if (packageNameToMessage == null) {
                        Log.e("Handoff-MultiStreamCastManager", "getMessageByPackageName: packageNameToMessage is null");
                    } else {
                        bundle = (Bundle) packageNameToMessage.remove(packageName);
                    }
                    streamManager.handleCreateDisplay(mode, displayWidth, displayHeight, appConfig, bundle);
                } else {
                    Log.e("HANDoff-HandoffShareScreenManagerNew",
                            "handleDisplaySizeFromPc: response not instanceof MultiStreamDisplaySizeResponse");
                }
                return;
            }
            case 12:
                this.handleMsdpDeviceConnect();
                return;
            case 13: {
                HandoffShareScreenManagerNew manager = this.manager;
                // Disconnect: message 13 is always posted to sHandler. It is posted right away
                // when there is no adapter, and after the cleanup when there is one.
                LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "handleMsdpDeviceDisconnect...");
                ServiceCallback serviceCallback = manager.mServiceCallback;
                if (serviceCallback != null) {
                    serviceCallback.onFlags(R.string.info_msg_action_switch_meida_phone, false, false);
                }
                if (manager.mPcAdapter == null) {
                    CollaborationUtils.sendSimpleMessage(HandoffShareScreenManagerNew.sHandler, 13);
                    Log.w("HANDoff-HandoffShareScreenManagerNew", "handleMsdpDeviceDisconnect, mPcAdapter == null!");
                } else {
                    manager.deinitRemoteInputService();
                    // Only a successful unregister (0) releases the adapter and drops the
                    // listener. On failure the listener reference is kept, but services are still
                    // cleared and the state reset.
                    int result = manager.mPcAdapter.unregisterDeviceListener(manager.mDeviceEventListener);
                    if (result == 0) {
                        LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "unRegister DMSDPListener success");
                        PcAdapter.releaseAdapter();
                        manager.mDeviceEventListener = null;
                    } else {
                        app.handoff2.TextHelper.logDebugStringInt("unRegister DMSDPListener failed, result = ", result,
                                "HANDoff-HandoffShareScreenManagerNew");
                    }
                    manager.clearDeviceServices();
                    manager.resetState();
                    CollaborationUtils.sendSimpleMessage(HandoffShareScreenManagerNew.sHandler, 13);
                }
                return;
            }
            // Media switch for a DMSDP service. It acts only when the service's device id matches
            // the connected device's, ignoring case.
            case 14: {
                HandoffShareScreenManagerNew manager = this.manager;
                if (message == null) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew", "handleMediaSwitchState: msg is null!");
                } else if (message.obj instanceof DMSDPDeviceService) {
                    LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenManagerNew");
                    DMSDPDeviceService service = (DMSDPDeviceService) message.obj;
                    DMSDPDevice device = manager.mConnectedDevice;
                    if (device == null) {
                        LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenManagerNew");
                    } else if (manager.mPcAdapter != null && service != null) {
                        String deviceId = service.a;
                        if (deviceId != null && deviceId.equalsIgnoreCase(device.a)) {
                            // arg1 205 stops the service and 204 starts it. On success the switch
                            // is reported with true for a stop and false for a start. Any other
                            // state leaves result at -1 and the elapsed time at 0.
                            int state = message.arg1;
                            int result = -1;
                            long startTime = System.currentTimeMillis();
                            long endTime;
                            if (state == 205) {
                                result = manager.mPcAdapter.stopDeviceService(service);
                                endTime = System.currentTimeMillis();
                                if (result == 0) {
                                    manager.reportDeviceSwitchData(service.d, true);
                                } else {
                                    Log.e("HANDoff-HandoffShareScreenManagerNew",
                                            "handleMediaSwitchState: device switch result is failed");
                                }
                            } else if (state == 204) {
                                LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew",
                                        "handleMediaSwitchState: handleMediaSwitchState startDeviceService");
                                result = manager.mPcAdapter.startDeviceService(service);
                                endTime = System.currentTimeMillis();
                                if (result == 0) {
                                    manager.reportDeviceSwitchData(service.d, false);
                                } else {
                                    Log.e("HANDoff-HandoffShareScreenManagerNew",
                                            "handleMediaSwitchState: device switch result is failed");
                                }
                            } else {
                                Log.w("HANDoff-HandoffShareScreenManagerNew",
                                        "handleMediaSwitchState: unknown state of media service : " + service
                                                + " state : " + state);
                                endTime = startTime;
                            }
                            Log.w("HANDoff-HandoffShareScreenManagerNew",
                                    "handleMediaSwitchState: media switch result: " + result);
                            // One entry is posted for every matching service, failed and unknown
                            // states included. Direction is 1 for 204 and 2 otherwise. Elapsed
                            // time is wall-clock milliseconds: a start call taking 120 ms records
                            // 120.
                            DeviceSwitchEntry entry = new DeviceSwitchEntry();
                            entry.mConnectMode = manager.mIsSyraTecDmsdp ? 1 : 0;
                            entry.mDeviceType = service.d;
                            entry.mSwitchDirection = state != 204 ? 2 : 1;
                            entry.mVirtualDeviceElapsedTime = (int) (endTime - startTime);
                            entry.mVirtualDeviceSwitchResults = result;
                            HiTraceEventPoster.getInstance().postEvent(entry);
                        } else {
                            LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenManagerNew");
                        }
                    } else {
                        Log.e("HANDoff-HandoffShareScreenManagerNew",
                                "handleMediaSwitchState: mPcAdapter or dmsdpDeviceService is null");
                    }
                }
                return;
            }
            // Camera switch. It needs the same device-id match and acts only while mCameraStatus
            // is 1, a value case 18 reads from video_camera_state. arg1 204 passes true to
            // switchFrontCameraService, and any other value passes false.
            case 15: {
                HandoffShareScreenManagerNew manager = this.manager;
                if (message == null) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew", "handleCameraSwitchState: msg is null!");
                } else if (message.obj instanceof DMSDPDeviceService) {
                    LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenManagerNew");
                    DMSDPDeviceService service = (DMSDPDeviceService) message.obj;
                    DMSDPDevice device = manager.mConnectedDevice;
                    if (device == null) {
                        Log.e("HANDoff-HandoffShareScreenManagerNew", "handleCameraSwitchState: device is null");
                    } else if (manager.mPcAdapter != null && service != null) {
                        String deviceId = service.a;
                        if (deviceId != null && deviceId.equalsIgnoreCase(device.a)) {
                            if (manager.mCameraStatus != 1) {
                                LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew",
                                        "handleCameraSwitchState: Camera is not being used. Don't switch!");
                            } else {
                                manager.switchFrontCameraService(service, message.arg1 == 204);
                            }
                        } else {
                            LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenManagerNew");
                        }
                    } else {
                        Log.e("HANDoff-HandoffShareScreenManagerNew",
                                "handleCameraSwitchState: mPcAdapter or dmsdpDeviceService is null");
                    }
                }
                return;
            }
            case 16:
                this.manager.releaseMsdp();
                return;
            // Display creation callback; a map with a String windowName is required. An Integer
            // windowDisplay sends a package notify for that display. Any other or missing display
            // id falls back to handlePackageChanged with just the name.
            case 17: {
                HandoffShareScreenManagerNew manager = this.manager;
                if (message == null) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew", "handleCreateDisplay: msg is null!");
                    return;
                }
                LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew",
                        "processEventDeviceServiceSubWindowStart: receive display creation callback");
                if (message.obj instanceof Map) {
                    Map map = (Map) message.obj;
                    Object windowName = map.getOrDefault("windowName", null);
                    Object windowDisplay = map.getOrDefault("windowDisplay", null);
                    if (windowName instanceof String && manager.mMultiCastManager != null) {
                        String name = (String) windowName;
                        if (windowDisplay instanceof Integer) {
                            manager.mMultiCastManager.sendPackageNotify((Integer) windowDisplay, name);
                        } else {
                            Log.e("HANDoff-HandoffShareScreenManagerNew",
                                    "processEventDeviceServiceSubWindowStart: display id sent by dmsdp format error!");
                            manager.mMultiCastManager.handlePackageChanged(name);
                        }
                    }
                }
                return;
            }
            // Starts the DMSDP services recorded for this connection. The adapter, the data path
            // (not required for SyraTec) and a non-empty service map are checked first, and each
            // failed check reports its own error code.
            case 18: {
                HandoffShareScreenManagerNew manager = this.manager;
                if (manager.mPcAdapter == null) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew", "handleStartDisplayService failed !  mPcAdapter is null !");
                    DmsdpErrorHandler.reportError("DMSDP_DEVICE_LOCAL_EXCEPTION", 20);
                    return;
                }
                if (!manager.mIsDataPathConnected && !manager.mIsSyraTecDmsdp) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew", "mIsDataPathCon is false!");
                    DmsdpErrorHandler.reportError("DMSDP_DEVICE_LOCAL_EXCEPTION", 0);
                    return;
                }
                ConcurrentHashMap<String, DMSDPDeviceService> serviceMap = manager.mDmsdpDeviceServiceMap;
                if (serviceMap == null || serviceMap.isEmpty()) {
                    Log.e("HANDoff-HandoffShareScreenManagerNew", "mDmsdpDeviceServiceMap is null or empty !");
                    DmsdpErrorHandler.reportError("DMSDP_DEVICE_SERVICE_EXCEPTION", 21);
                    return;
                }
                for (Map.Entry<String, DMSDPDeviceService> entry : manager.mDmsdpDeviceServiceMap.entrySet()) {
                    String key = entry.getKey();
                    DMSDPDeviceService service = entry.getValue();
                    // A null service, or one belonging to another device, ends the whole loop with
                    // return, so services later in the map are not started.
                    if (service == null || !manager.isSameDevice(service.a)) {
                        Log.e("HANDoff-HandoffShareScreenManagerNew", "DMSDPDeviceService deviceId is invalid !");
                        DmsdpErrorHandler.reportError("DMSDP_DEVICE_SERVICE_EXCEPTION", 1);
                        return;
                    }
                    LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew",
                            "handleStartDmsdpDeviceService, service: " + service);
                    // Only services whose state entry is exactly false are started. A missing
                    // entry or true is skipped with a log.
                    Boolean started = manager.mDmsdpDeviceServiceStateMap.get(key);
                    if (started == null || started) {
                        TextHelper.logDebugStrings(key, " is already started or shareScreen is stopped!",
                                "HANDoff-HandoffShareScreenManagerNew");
                        continue;
                    }
                    if (manager.mPcAdapter == null) {
                        Log.e("HANDoff-HandoffShareScreenManagerNew",
                                "handleStartDisplayService failed !  mPcAdapter is null !");
                        DmsdpErrorHandler.reportError("DMSDP_DEVICE_SERVICE_LOCAL_EXCEPTION", 20);
                        continue;
                    }
                    ConcurrentHashMap<String, DMSDPDeviceService> currentServiceMap = manager.mDmsdpDeviceServiceMap;
                    if (currentServiceMap == null || currentServiceMap.isEmpty()) {
                        Log.e("HANDoff-HandoffShareScreenManagerNew", "mDmsdpDeviceServiceMap is or empty !");
                        DmsdpErrorHandler.reportError("DMSDP_DEVICE_SERVICE_LOCAL_EXCEPTION", 21);
                        continue;
                    }
                    // With audio kept on the phone, only service types 8, 256 and 512 are started.
                    // Each attempt is posted as a DeviceSwitchEntry tagged with the current trace
                    // id, and the state map is left as it was in this branch.
                    if (manager.mIsAudioInPhone) {
                        LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew",
                                "Call or with head sets. keep meida voice and camera on phone");
                        if (manager.mPcAdapter == null) {
                            Log.e("HANDoff-HandoffShareScreenManagerNew", "startOneDmsdpOnPhone: pcAdapter is null!");
                            continue;
                        }
                        int serviceType = service.d;
                        if (serviceType != 8 && serviceType != 256 && serviceType != 512) {
                            String text = SinkLogHelper.appendIntAndString(new StringBuilder(), service.d, " Don't start.");
                            Log.w("HANDoff-HandoffShareScreenManagerNew", text);
                            continue;
                        }
                        DeviceSwitchEntry switchEntry = new DeviceSwitchEntry();
                        switchEntry.mConnectMode = manager.mIsSyraTecDmsdp ? 1 : 0;
                        switchEntry.mTraceId = HiTraceEventPoster.getInstance().traceId;
                        switchEntry.mDeviceType = service.d;
                        switchEntry.mSwitchDirection = 1;
                        long startTime = System.currentTimeMillis();
                        LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "startOneDmsdpOnPhone startDeviceService");
                        int result = manager.mPcAdapter.startDeviceService(service);
                        if (result == -1) {
                            LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew",
                                    service.c + " startDeviceService failed !");
                        }
                        // The elapsed time covers only the startDeviceService call.
                        switchEntry.mVirtualDeviceElapsedTime = (int) (System.currentTimeMillis() - startTime);
                        switchEntry.mVirtualDeviceSwitchResults = result;
                        HiTraceEventPoster.getInstance().postEvent(switchEntry);
                        continue;
                    }
                    LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "keep default meida voice and camera on PC");
                    if (manager.mPcAdapter == null) {
                        Log.e("HANDoff-HandoffShareScreenManagerNew", "startOneDmsdpOnOthers: pcAdapter is null!");
                        continue;
                    }
                    // Camera services (type 1) first refresh the camera state from
                    // video_camera_state (default 2) and read the using package. Camera_0 is
                    // remembered as the front camera, and a camera is started only when its state
                    // is 1.
                    if (service.d == 1) {
                        int cameraState = Settings.Global.getInt(manager.context.getContentResolver(),
                                "video_camera_state", 2);
                        TextHelper.logDebugStringInt("getCameraStatus,status=", cameraState, "HANDoff-HandoffShareScreenManagerNew");
                        manager.mCameraStatus = cameraState;
                        CollaborationUtils.cameraStatus = cameraState;
                        manager.mCameraPackageName = Settings.Global.getString(manager.context.getContentResolver(),
                                "video_camera_using_pkg");
                        service.toString();
                        LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenManagerNew");
                        if ("Camera_0".equals(service.c)) {
                            LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenManagerNew");
                            manager.mFrontCameraService = service;
                        } else {
                            LogUtils.checkModuleLoggable("HANDoff-HandoffShareScreenManagerNew");
                        }
                        manager.updateCameraService(service);
                        if (manager.mCameraStatus != 1) {
                            LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "Camera is no on. Don't start camera.");
                            continue;
                        }
                    }
                    LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "startOneDmsdpOnOthers startDeviceService");
                    int result = manager.mPcAdapter.startDeviceService(service);
                    // Success marks the service as started under its c value. A failure is
                    // reported with the adapter's result code, and the loop moves on to the next
                    // service.
                    if (result == 0) {
                        ConcurrentHashMap<String, Boolean> startedMap = manager.mDmsdpDeviceServiceStateMap;
                        if (startedMap != null) {
                            startedMap.put(service.c, Boolean.TRUE);
                        }
                        continue;
                    }
                    Log.e("HANDoff-HandoffShareScreenManagerNew",
                            service.c + " startDeviceService failed! result is " + result);
                    DmsdpErrorHandler.reportError("DMSDP_START_SERVICE_FAILED", result);
                }
                return;
            }
            // Starts distributed file setup for the current castName by posting a ManagerTask with
            // value 0 to the file manager's handler, so the work runs there rather than in this
            // call.
            case 19: {
                HandoffShareScreenManagerNew manager = this.manager;
                HandoffDistributedFileManager fileManager = HandoffDistributedFileManager.getInstance();
                String castName = manager.castName;
                LogUtils.logInfo("handoff-dfs-HandoffDistributedFileManagerNew", "initPcDistributedFile");
                fileManager.postToHandler(new ManagerTask(fileManager, castName, 0));
                return;
            }
            case 20:
                this.manager.handleShareScreenStopDone();
                return;
            case 21:
                this.manager.handleShareScreenStopDone();
                return;
            case 22:
                this.releaseCastResources();
                return;
            case 23:
                this.notifyScreenChange();
                return;
            // Reports an audio record change to the service callback as a StatusReport with code
            // 1. Without a callback, nothing happens.
            case 24: {
                HandoffShareScreenManagerNew manager = this.manager;
                LogUtils.logInfo("HANDoff-HandoffShareScreenManagerNew", "notifyAudioRecordChange...");
                StatusReport report = new StatusReport();
                report.code = 1;
                ServiceCallback serviceCallback = manager.mServiceCallback;
                if (serviceCallback != null) {
                    serviceCallback.onPacket(report);
                }
                return;
            }
            case 25:
                this.notifyVideoCallChange(message);
                return;
            // Every what outside 0 to 25 ends up here.
            default:
                this.notifyAuthAction(message);
                return;
        }
    }

    /**
     * Any what is accepted, and the manager is stored as given; which action runs is settled here
     * for the instance's lifetime.
     */
    public HandoffShareScreenHandler(HandoffShareScreenManagerNew manager, int what) {
        this.what = what;
        this.manager = manager;
    }
}
