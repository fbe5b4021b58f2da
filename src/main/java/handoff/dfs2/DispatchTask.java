/*
 * Runs one of several deferred operations chosen by an integer action code, with two untyped
 * operands that each branch casts to the types it expects. Depending on the code it installs a
 * connection listener, handles a disconnect command, forwards received bytes, closes a per-device
 * session, sets up power-kit state from a Context, or reacts to a distributed-file action
 * notification. The operands must match the code, because a mismatched pair fails with a
 * ClassCastException when the task runs. As a Runnable, the work happens on whatever thread runs
 * it, not where it is constructed.
 */
package handoff.dfs2;

import android.content.Context;
import android.util.Log;

import app.connection.ConnectionListener;
import app.handoff.session.SessionChannel;
import app.handoff.session.SessionChannelServerManager;
import app.handoff2.TextHelper;
import app.handoff8.HmdfsActionNotification;
import app.onehop.handoff.HandoffChannelAdapter;
import app.tlv.TlvItem;
import app.veldalin.ProfileManager;
import handoff.protocol.DisconnectCommand;

import com.huawei.distributed.file.ServiceType;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import util.LogUtils;
import util.PowerKitController;

public final class DispatchTask implements Runnable {
    /**
     * First operand, whose type depends on action: the distributed-file manager for code 0 and the
     * channel adapter for codes 1 and 2, for example.
     */
    final public Object first;
    /**
     * Selects the branch in run; codes 0 to 4 have their own cases and every other value falls to
     * the listener-installing default.
     */
    final public int action;
    final public Object second;

    @Override
    final public void run() {
        switch (action) {
            // Although it is listed first, default only runs for codes outside 0 to 4, because a
            // Java switch picks its case by value and not by order.
            default:
                ProfileManager pm = (ProfileManager) first;
                ConnectionListener connListener = (ConnectionListener) second;
                pm.profileClient.setConnectionListener(connListener);
                return;
            case 1:
                HandoffChannelAdapter serverHostRef = (HandoffChannelAdapter) first;
                TlvItem commandInt = (TlvItem) second;
                // This cast throws ClassCastException unless the TLV item really is a
                // DisconnectCommand.
                DisconnectCommand disconCommand = (DisconnectCommand) commandInt;
                String tag = serverHostRef.logTag;
                TextHelper.logDebugBuilderInt(TextHelper.startBuilder(
                        "CtrlServerCb.rx CMD_DISC_COMMAND st "), disconCommand.disconnReason, tag);
                // The adapter's own cmdChannelType is passed back, so the channel is torn down
                // with the type it currently records.
                serverHostRef.disconnectCmdChannel(
                        serverHostRef.cmdChannelType, -10);
                return;
            case 2:
                HandoffChannelAdapter dataForwarder = (HandoffChannelAdapter) first;
                byte[] forwardData = (byte[]) second;
                HandoffChannelAdapter.ChannelCallback callback = dataForwarder.externalCmdCallback;
                // Received data is dropped silently when no external command callback is
                // registered.
                if (callback != null) {
                    callback.onDataReceived(forwardData);
                    return;
                }
                return;
            case 3:
                SessionChannelServerManager sessionChannelServerManager =
                        (SessionChannelServerManager) first;
                String deviceId = (String) second;
                SessionChannel session = sessionChannelServerManager.sessions.get(deviceId);
                // An unknown device id is a no-op; otherwise the session is closed before its map
                // entry is removed, so it does not leave the map while still open.
                if (session != null) {
                    session.close();
                    sessionChannelServerManager.sessions.remove(deviceId);
                }
                return;
            case 4:
                PowerKitController powerKitController = (PowerKitController) first;
                Context appContext = (Context) second;
                // Without a context nothing is assigned and initPowerKit is not called.
                if (appContext == null) {
                    Log.e("handoff-PcAssistantPowerKit", "context is null");
                    return;
                }
                // The application context, package name and a new inner AlarmReceiver are all
                // assigned ahead of the initPowerKit call.
                powerKitController.context = appContext.getApplicationContext();
                powerKitController.callingPackage = appContext.getPackageName();
                powerKitController.alarmReceiver = powerKitController.new AlarmReceiver();
                powerKitController.initPowerKit();
                return;
            case 0:
                HandoffDistributedFileManager manager = (HandoffDistributedFileManager) first;
                HmdfsActionNotification hmdfsActionNotification = (HmdfsActionNotification) second;
                // A null notification is only logged, and no state changes.
                if (hmdfsActionNotification == null) {
                    LogUtils.logInfo("handoff-dfs-HandoffDistributedFileManagerNew",
                            "handleHmdfsActionMsg -> response is null.");
                    return;
                }
                String groupName = hmdfsActionNotification.actionName;
                int serviceType = hmdfsActionNotification.actionType;
                // This local shadows the action field, so inside this case action means the
                // notification's flags, not the task code.
                int action = hmdfsActionNotification.actionFlags;
                SinkLogHelper.appendAndLog(TextHelper.buildFiveParts(
                        "actionType: ", action, ", serviceType: ", serviceType, ",groupName: "),
                        groupName, "handoff-dfs-HandoffDistributedFileManagerNew");
                // Flags 0 and 1 take the remount path at the bottom. Flag 2 is ignored. Flags 3, 5
                // and 6 only take the device offline, with last argument 0, 1 and 2. Flag 4 takes
                // it offline and stops the service, flag 7 stops the service without an offline
                // call, and any other flag is ignored.
                if (action != 0 && action != 1) {
                    switch (action) {
                        case 2:
                            return;
                        case 3:
                            manager.deviceOffLine(manager.myIp, manager.remoteDeviceName, serviceType, 0);
                            return;
                        case 4:
                            manager.deviceOffLine(manager.myIp, manager.remoteDeviceName, serviceType, 0);
                            if (manager.hmdfsServer == null) {
                                Log.e("handoff-dfs-HandoffDistributedFileManagerNew", "mHmdfsServer is null.");
                                return;
                            } else if (!isKnownServiceType(serviceType)) {
                                Log.e("handoff-dfs-HandoffDistributedFileManagerNew", "unknown serviceType.");
                                return;
                            } else {
                                manager.hmdfsServer.stopHmdfsService(ServiceType.values()[serviceType], groupName);
                                return;
                            }
                        case 5:
                            manager.deviceOffLine(manager.myIp, manager.remoteDeviceName, serviceType, 1);
                            return;
                        case 6:
                            manager.deviceOffLine(manager.myIp, manager.remoteDeviceName, serviceType, 2);
                            return;
                        case 7:
                            if (manager.hmdfsServer == null) {
                                Log.e("handoff-dfs-HandoffDistributedFileManagerNew", "mHmdfsServer is null.");
                                return;
                            }
                            if (!isKnownServiceType(serviceType)) {
                                Log.e("handoff-dfs-HandoffDistributedFileManagerNew", "unknown serviceType.");
                                return;
                            }
                            manager.hmdfsServer.stopHmdfsService(ServiceType.values()[serviceType], groupName);
                            return;
                        default:
                            return;
                    }
                } else if (manager.hmdfsServer == null) {
                    Log.e("handoff-dfs-HandoffDistributedFileManagerNew", "mHmdfsServer is null.");
                    return;
                } else {
                    // pendingRemount is already true while initHmdfsSystem runs, because it is set
                    // first.
                    manager.pendingRemount = true;
                    manager.initHmdfsSystem();
                    return;
                }
        }
    }

    private static boolean isKnownServiceType(int index) {
        // Valid indices are 0 to length minus 1; with four constants, for example, 3 passes while
        // 4 and -1 fail.
        return index >= 0 && index < ServiceType.values().length;
    }

    /**
     * The argument order is first, second, then action, which differs from the field order.
     */
    public DispatchTask(Object first, Object second, int action) {
        this.action = action;
        this.first = first;
        this.second = second;
    }
}
