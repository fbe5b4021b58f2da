package handoff5;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.handoff2.TextHelper;
import app.handoff8.HandoffDFSOpenFileResponse;
import app.handoff8.HandoffDfsSwitchCommand;
import app.handoff8.HmdfsMessageNotification;
import app.handoff8.HmdfsRemoteSwitchStateResponse;
import com.huawei.distributed.file.ServiceType;
import handoff.dfs2.HandoffDistributedFileManager;
import util.LogUtils;

/**
 * Runs one PC distributed-file command on the manager's handler thread (posted by
 * HandoffDfsCommandListener): 26 open-file response, 27 switch command, 28 remote switch state,
 * 29 hmdfs message.
 */
public final class HandoffDfsTask implements Runnable {
    private static final String TAG = "handoff-dfs-HandoffDistributedFileManagerNew";

    public final HandoffDistributedFileManager manager;
    public final Object message;
    public final int kind;

    public HandoffDfsTask(HandoffDistributedFileManager manager, Object message, int kind) {
        this.manager = manager;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 26: {
                // The PC's answer to an open-file request: the result for the intent kept under the path.
                HandoffDFSOpenFileResponse response = (HandoffDFSOpenFileResponse) message;
                LogUtils.logInfo(TAG, "open file response " + response.fileId);
                manager.sendPmsIntent(response.fileId, response.filePath);
                break;
            }
            case 27: {
                // The PC switched the phone-file access on (1) or off: start or stop the lookup service.
                HandoffDfsSwitchCommand command = (HandoffDfsSwitchCommand) message;
                TextHelper.logDebugStringInt("dfs switch command state ", command.switchState, TAG);
                manager.hmdfsState = command.switchState;
                Message msg = Message.obtain();
                msg.what = 8;
                manager.sendMessageToHandler(msg);
                break;
            }
            case 28: {
                // Initialises only when both resultCode and switchState equal 1.
                HmdfsRemoteSwitchStateResponse response = (HmdfsRemoteSwitchStateResponse) message;
                TextHelper.logDebugStringInt("Pc Hmdfs switchStatus: ", response.switchState, TAG);
                if (response.resultCode == 1 && response.switchState == 1) {
                    manager.initHmdfsSystem();
                }
                break;
            }
            case 29:
                handleMessageNotification((HmdfsMessageNotification) message);
                break;
            default:
                Log.w(TAG, "unknown dfs task " + kind);
                break;
        }
    }

    /**
     * Text layout: one service-type digit, one skipped character, then the peer's ip and port, for
     * example "2#ip:port". The service of that type is started for the peer.
     */
    private void handleMessageNotification(HmdfsMessageNotification notify) {
        String text = notify.messageText;
        if (TextUtils.isEmpty(text) || text.length() < 2) {
            Log.e(TAG, "HmdfsMessageNotification too short");
            return;
        }
        int serviceType;
        try {
            serviceType = Integer.parseInt(text.substring(0, 1));
        } catch (NumberFormatException e) {
            Log.e(TAG, "NumberFormatException.");
            return;
        }
        if (serviceType >= ServiceType.values().length) {
            Log.e(TAG, TextHelper.concatStringInt("service type is error, serviceType: ", serviceType));
            return;
        }
        manager.peerIp = text.substring(2);
        if (manager.hmdfsServer == null) {
            Log.e(TAG, "hmdfsServer is null.");
            return;
        }
        manager.hmdfsServer.startHmdfsService(ServiceType.values()[serviceType], manager.deviceId,
                manager.peerDeviceId);
        manager.deviceOnLine(manager.myIp, manager.remoteDeviceName, serviceType);
    }
}
