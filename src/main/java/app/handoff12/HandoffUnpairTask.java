/*
 * Runs the unpair sequence for a connection manager. It reads the last paired address, unpairs and
 * posts a status message when acting as initiator, then unpairs the device if the addresses match.
 * Finally it cancels every listed notification and takes the service out of the foreground. All
 * state it touches lives in the owning manager: its context, listeners and pending timestamp.
 */
package app.handoff12;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.util.Log;

import com.huawei.pcassistant.service.CloseRangeListenerService;

import app.handoff15.HandoffManager;
import app.handoff15.NotificationUtils;
import app.handoff2.TextHelper;
import util.CommUtils;
import util.LogUtils;

public final class HandoffUnpairTask implements Runnable {
    public final HandoffConnMgr owner;
    public final String unpairDevice;
    public final boolean isInitiator;

    @Override // java.lang.Runnable
    public final void run() {
        HandoffConnMgr handoffConnMgr = this.owner;
        String unpairDevice = this.unpairDevice;
        boolean isInitiator = this.isInitiator;
        String lastPairedDeviceMacAddress = HandoffManager.getInstance().getLastPairedDeviceMacAddress(handoffConnMgr.mContext);
        LogUtils.logInfo("HandoffConnMgr",
                TextHelper.startBuilder("handle handleHandoffDeviceUnpair pairedDev ").append(CommUtils.maskBtAddress(lastPairedDeviceMacAddress)).append(" unpairDev ")
                .append(CommUtils.maskBtAddress(unpairDevice)).append(" isInitiator ").append(isInitiator).toString());
        // The address used below was read before unpairLastDevice runs, so the comparison still
        // sees the earlier paired device.
        if (isInitiator) {
            handoffConnMgr.unpairLastDevice();
            if (handoffConnMgr.mStateListener != null) {
                LogUtils.checkModuleLoggable("HandoffConnMgr");
                handoffConnMgr.mStateListener.postStatusMessage();
            }
        }
        long pairedMac = CommUtils.strMacToLong(lastPairedDeviceMacAddress);
        long unpairedMac = CommUtils.strMacToLong(unpairDevice);
        // Addresses are compared as longs. A zero paired value means nothing is paired, so no
        // unpair is done, but notifications are still cleared. A zero unpaired value matches any
        // paired device, while a different non-zero one returns early and leaves notifications in
        // place.
        if (pairedMac == 0L) {
            Log.w("HandoffConnMgr", "handleHandoffDeviceUnpair: No paired device");
        } else {
            if (unpairedMac != 0L && pairedMac != unpairedMac) {
                Log.w("HandoffConnMgr", "handleHandoffDeviceUnpair: different dev - ignore cancel pair end !");
                return;
            }
            handoffConnMgr.unPairDevice();
            handoffConnMgr.mPendingTimestamp = 0L;
        }
        if (handoffConnMgr.mSrvReceiverUi != null) {
            int serviceState = CloseRangeListenerService.serviceState;
            CommUtils.maskBtAddress(lastPairedDeviceMacAddress);
            LogUtils.checkModuleLoggable("Handoff-CloseRangeListenerService");
        } else {
            Log.w("HandoffConnMgr",
                    TextHelper.startBuilder("handleHandoffDeviceUnpair: IConnectUtils.notifyDisconnected: ").append(CommUtils.maskBtAddress(lastPairedDeviceMacAddress))
                    .toString());
        }
        Context context = handoffConnMgr.mContext;
        LogUtils.logInfo(NotificationUtils.TAG, "cancelAllNotification: context " + context);
        // The service lookup is type-checked, so an unexpected result just skips cancelling; each
        // id in NOTIFICATION_IDS is cancelled in turn.
        Object systemService = context.getSystemService("notification");
        if (systemService instanceof NotificationManager) {
            NotificationManager manager = (NotificationManager) systemService;
            int[] notificationIds = NotificationUtils.NOTIFICATION_IDS;
            for (int id : notificationIds) {
                manager.cancel(id);
            }
        }
        // The foreground state is dropped only when the context is a Service, and passing true
        // also removes its notification.
        if (context instanceof Service) {
            ((Service) context).stopForeground(true);
        }
        LogUtils.logInfo("HandoffConnMgr", "handleHandoffDeviceUnpair: cancel pair end !");
    }

    /**
     * The only constructor fixes unpairDevice to null and isInitiator to true, so run always takes
     * the initiator branch.
     */
    public HandoffUnpairTask(HandoffConnMgr handoffConnMgr) {
        this.owner = handoffConnMgr;
        this.unpairDevice = null;
        this.isInitiator = true;
    }
}
