/*
 * Processes distributed-file messages on a given Looper by dispatching on Message.what and calling
 * into the shared HandoffDistributedFileManager. Code 6 enables the file-provider component, opens
 * a trace and brings the remote device online, starting the hmdfs service when the peer supports
 * it. Code 7 undoes that, but only if code 6 marked the manager initialised. Code 8 starts or
 * stops the hmdfs service for ServiceType index 1, with hmdfsMounted keeping starts and stops
 * paired, and codes 9 and 10 take service type 3 offline. Codes 2 and 11 build an open-file
 * request and a group notification and hand them to the ServiceCallback registered under the
 * manager's pendingState.
 */
package handoff.dfs2;

import android.content.ComponentName;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.handoff.service.ServiceCallback;
import app.handoff2.TextHelper;
import app.handoff8.HandoffDFSCreateGroupNotification;
import app.handoff8.HandoffDFSOpenFileRequest;
import app.brarilia.BrariLia;
import handoff.dfx.DfxReportUtil;
import handoff.protocol.ChipCapabilities;

import com.huawei.android.app.HiTrace;
import com.huawei.android.app.HiTraceId;
import com.huawei.android.app.PackageManagerEx;
import com.huawei.distributed.file.ServiceType;
import com.huawei.pcassistant.collaboration.distributedfilesystem.FileProviderActivity;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.collaboration.util.bdreport.CollaborationBussinessType;
import com.huawei.pcassistant.collaboration.util.bdreport.DistributeFileEventConstant;

import util.LogUtils;

public final class DistributedFileHandler extends Handler {
    /**
     * Shared manager whose flags and fields every case reads and writes; a null value makes
     * handleMessage log and drop all messages.
     */
    public HandoffDistributedFileManager manager;

    public DistributedFileHandler(Looper looper, HandoffDistributedFileManager instance) {
        // A null Handler.Callback means every message reaches handleMessage below.
        super(looper, null);
        manager = instance;
    }

    @Override
    public final void handleMessage(Message message) {
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage msg.what = "), message.what,
                "handoff-dfs-DistributedFileHandler");
        if (this.manager == null) {
            Log.e("handoff-dfs-DistributedFileHandler", "mDistributedFileManager is null");
            return;
        }

        // Codes 2, 6, 7 and 11 are handled directly; any other code goes to default, where an
        // inner switch handles 8, 9 and 10 and ignores the rest.
        switch (message.what) {
            default:
                LogUtils.logInfo("handoff-dfs-DistributedFileHandler", "processHmdfsCase enter.");
                switch (message.what) {
                    case 8:
                        HandoffDistributedFileManager handoffDistributedFileManager3 = this.manager;
                        LogUtils.logInfo("handoff-dfs-HandoffDistributedFileManagerNew", "startRemoteVisitLocalService");
                        if (handoffDistributedFileManager3.distributedFileManager == null) {
                            Log.e("handoff-dfs-HandoffDistributedFileManagerNew", "mDistributedFileManager is null.");
                            return;
                        } else if (handoffDistributedFileManager3.isRemoteSystemSupportHmdfs()
                                && handoffDistributedFileManager3.hmdfsState == 1) {
                            if (!handoffDistributedFileManager3.hmdfsMounted
                                    && handoffDistributedFileManager3.hmdfsServer != null) {
                                LogUtils.logInfo("handoff-dfs-HandoffDistributedFileManagerNew",
                                        "start Hmdfs SERVICE_TYPE_LOOKUP_PHONE_HMDFS");
                                handoffDistributedFileManager3.hmdfsServer
                                        .startHmdfsService(ServiceType.values()[1],
                                                handoffDistributedFileManager3.deviceId,
                                                handoffDistributedFileManager3.peerDeviceId);
                                handoffDistributedFileManager3.hmdfsMounted = true;
                            }
                            handoffDistributedFileManager3.deviceOnLine(handoffDistributedFileManager3.myIp,
                                    handoffDistributedFileManager3.remoteDeviceName, 1);
                            return;
                        } else if (!handoffDistributedFileManager3.hmdfsMounted
                                || handoffDistributedFileManager3.hmdfsServer == null) {
                            LogUtils.logInfo("handoff-dfs-HandoffDistributedFileManagerNew",
                                    "startRemoteVisitLocalService not need to stop.");
                            return;
                        } else {
                            LogUtils.logInfo("handoff-dfs-HandoffDistributedFileManagerNew",
                                    "stop Hmdfs SERVICE_TYPE_LOOKUP_PHONE_HMDFS");
                            // The device is taken offline before the service is stopped, and
                            // hmdfsMounted is cleared afterwards so the next start is allowed.
                            handoffDistributedFileManager3.deviceOffLine(handoffDistributedFileManager3.myIp,
                                    handoffDistributedFileManager3.remoteDeviceName, 1, 0);
                            handoffDistributedFileManager3.hmdfsServer
                                    .stopHmdfsService(ServiceType.values()[1],
                                            handoffDistributedFileManager3.deviceId);
                            handoffDistributedFileManager3.hmdfsMounted = false;
                            return;
                        }
                    case 9:
                    case 10:
                        // Both codes share the same offline call, with service type 3 and last
                        // argument 0.
                        this.manager.deviceOffLine(this.manager.myIp, this.manager.remoteDeviceName, 3, 0);
                        return;
                    default:
                        return;
                }
            case 6:
                ComponentName componentName = new ComponentName(this.manager.context, FileProviderActivity.class);
                // The two 1 arguments are PackageManager's COMPONENT_ENABLED_STATE_ENABLED and
                // DONT_KILL_APP, so FileProviderActivity is enabled without killing the app.
                this.manager.context.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
                HandoffDistributedFileManager handoffDistributedFileManager2 = this.manager;
                LogUtils.checkModuleLoggable("handoff-dfs-HandoffDistributedFileManagerNew");
                // setVersionMatchFlag may be absent on some platform builds; the linkage errors
                // are caught and reported as a version-match failure, and initialisation
                // continues.
                try {
                    PackageManagerEx.setVersionMatchFlag(1, 1, true);
                } catch (NoSuchMethodError | NoClassDefFoundError e) {
                    Log.e("handoff-dfs-HandoffDistributedFileManagerNew", "setVersionMatchFlag exception!");
                    DfxReportUtil.reportFileException("setVersionMatchFlag",
                            DistributeFileEventConstant.ServiceErrorType.VERSION_MATCH_FAILED.getValue(),
                            DistributeFileEventConstant.BusinessErrorType.DEFAULT.getValue(), 0);
                }
                String identity2 = this.manager.localIdentity;
                LogUtils.logInfo("handoff-dfs-HandoffDistributedFileManagerNew",
                        "onInitPcDistributedFile");
                // Any current trace id is cleared so a fresh trace begins here; the new id is
                // attached to exception reporting and ended after the branch below.
                HiTrace.clearId();
                HiTraceId traceId = HiTrace.begin(CollaborationBussinessType.MDFS.getName(), 0);
                DfxReportUtil.getExceptionInfo().setTraceId(traceId);
                // A null localIdentity skips all device work, but the trace is still ended.
                if (identity2 == null) {
                    Log.e("handoff-dfs-HandoffDistributedFileManagerNew", "ip is null!");
                } else {
                    // The remote device is first taken offline for type 0, and only then brought
                    // online with the same identity.
                    handoffDistributedFileManager2.deviceOffLine(identity2,
                            handoffDistributedFileManager2.remoteDeviceName, 0, 0);
                    if (handoffDistributedFileManager2.isRemoteSystemSupportHmdfs()) {
                        // isInitialized is set only on this hmdfs-capable path, and case 7 relies
                        // on it to decide whether there is anything to tear down.
                        handoffDistributedFileManager2.isInitialized = true;
                        // A session key is generated only when the local feature and the remote
                        // capability flag are both set, and either no key exists yet or the
                        // current key length is 16.
                        if (ChipCapabilities.isFeature22Enabled(handoffDistributedFileManager2.context)
                                && BrariLia.isFlag22Set(handoffDistributedFileManager2.remoteCapabilities)
                                && (handoffDistributedFileManager2.sessionKey == null
                                || handoffDistributedFileManager2.keyLength == 16)) {
                            handoffDistributedFileManager2.generateSessionKey();
                        }
                        // A missing server skips the service start but not the deviceOnLine call
                        // that follows.
                        if (handoffDistributedFileManager2.hmdfsServer != null) {
                            handoffDistributedFileManager2.hmdfsServer
                                    .startHmdfsService(ServiceType.values()[0],
                                            handoffDistributedFileManager2.deviceId,
                                            handoffDistributedFileManager2.localDeviceId);
                        }
                    }
                    // deviceOnLine runs whether or not the peer supports hmdfs; when it returns
                    // false, -35 is reported to the manager and also recorded as the open-file
                    // result.
                    if (!handoffDistributedFileManager2
                            .deviceOnLine(identity2, handoffDistributedFileManager2.remoteDeviceName, 0)) {
                        handoffDistributedFileManager2.reportResult(-35);
                        CollaborationUtils.setOpenFileResult(null, -35);
                    }
                }
                HiTrace.end(traceId);
                return;
            case 7:
                String identity3 = this.manager.localIdentity;
                LogUtils.checkModuleLoggable("handoff-dfs-HandoffDistributedFileManagerNew");
                // Teardown only happens after case 6 set isInitialized and while the peer still
                // supports hmdfs; otherwise the message does nothing.
                if (this.manager.isInitialized && this.manager.isRemoteSystemSupportHmdfs()) {
                    this.manager.deviceOffLine(identity3, this.manager.remoteDeviceName, 0, 0);
                    if (this.manager.hmdfsServer != null) {
                        this.manager.hmdfsServer.stopHmdfsService(ServiceType.values()[0], this.manager.deviceId);
                    }
                    // Clearing the flag makes a second teardown message a no-op.
                    this.manager.isInitialized = false;
                    return;
                }
                return;
            case 2:
                BaseBundle data = message.getData();
                if (data == null) {
                    return;
                } else {
                    String filePath = data.getString("filePath");
                    // Bundle.getInt yields 0 when fileType is missing, and getString yields null
                    // for absent string keys.
                    int fileType = data.getInt("fileType");
                    String mimeType = data.getString("fileMimeType");
                    HandoffDistributedFileManager handoffDistributedFileManager4 = this.manager;
                    LogUtils.checkModuleLoggable("handoff-dfs-HandoffDistributedFileManagerNew");
                    CallbackHolder holder = handoffDistributedFileManager4.transferTask;
                    // Without a transfer task the request is dropped silently, while a task
                    // without a callback is logged.
                    if (holder == null) {
                        return;
                    } else if (holder.callback == null) {
                        Log.w("handoff-dfs-HandoffDistributedFileCmdManager",
                                "sendFilePath: mCallBack is null");
                        return;
                    } else {
                        LogUtils.checkModuleLoggable("handoff-dfs-HandoffDistributedFileCmdManager");
                        HandoffDFSOpenFileRequest handoffDFSOpenFileRequest = new HandoffDFSOpenFileRequest();
                        handoffDFSOpenFileRequest.filePath = mimeType;
                        handoffDFSOpenFileRequest.fileName = filePath;
                        handoffDFSOpenFileRequest.openMode = fileType;
                        // This cast assumes the holder's callback is a CmdCallback; any other
                        // Callback implementation throws ClassCastException.
                        HandoffDistributedFileManager.CmdCallback callback =
                                (HandoffDistributedFileManager.CmdCallback) holder.callback;
                        LogUtils.checkModuleLoggable("handoff-dfs-HandoffDistributedFileManagerNew");
                        // The target is looked up by the callback's manager's pendingState; when
                        // no ServiceCallback is registered there, the request is logged and
                        // dropped.
                        ServiceCallback serviceCallback = callback.manager.channelSessions
                                .get(callback.manager.pendingState);
                        if (serviceCallback != null) {
                            serviceCallback.onPacket(handoffDFSOpenFileRequest);
                            return;
                        } else {
                            Log.e("handoff-dfs-HandoffDistributedFileManagerNew", "sendCmd: businessCallback is null");
                            return;
                        }
                    }
                }
            case 11:
                HandoffDFSCreateGroupNotification handoffDFSCreateGroupNotification = new HandoffDFSCreateGroupNotification();
                handoffDFSCreateGroupNotification.groupName = this.manager.deviceId;
                // The seed is cloned so later changes to the manager's array do not alter the
                // packet; with no seed, groupKey is left unset.
                byte[] bArr = this.manager.sessionKeySeed;
                if (bArr != null) {
                    handoffDFSCreateGroupNotification.groupKey = bArr.clone();
                }
                // arg1 of the message carries the group flags chosen by the sender.
                handoffDFSCreateGroupNotification.groupFlags = message.arg1;
                handoffDFSCreateGroupNotification.groupToken = this.manager.myIp;
                // Uses the same pendingState lookup as case 2, and the notification is only sent
                // when a callback is registered.
                ServiceCallback serviceCallback = this.manager.channelSessions
                        .get(this.manager.pendingState);
                if (serviceCallback == null) {
                    Log.e("handoff-dfs-HandoffDistributedFileManagerNew",
                            "messageSendHmdfsServiceInfo: businessCallback is null");
                    return;
                }
                serviceCallback.onPacket(handoffDFSCreateGroupNotification);
                return;
        }
    }
}
