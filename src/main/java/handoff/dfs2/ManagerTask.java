/*
 * Runs one of two deferred updates on the shared distributed-file manager, chosen by action, with
 * a single string argument.
 */
package handoff.dfs2;

import android.os.Message;
import android.util.Log;

import app.handoff.service.ServiceCallback;

public final class ManagerTask implements Runnable {
    final public int action;
    final public HandoffDistributedFileManager manager;
    final public String argument;

    @Override
    final public void run() {
        switch (action) {
            case 0:
                HandoffDistributedFileManager m = manager;
                String deviceId = argument;
                // When the session server is registered the peer IP wins over the passed device
                // id. Either way, localIdentity is set before message 6 is queued, and
                // DistributedFileHandler's case 6 reads it.
                if (m.sessionServerRegistered) {
                    m.localIdentity = m.peerIp;
                } else {
                    m.localIdentity = deviceId;
                }
                Message reportDistributedFileDevice = Message.obtain();
                reportDistributedFileDevice.what = 6;
                m.sendMessageToHandler(reportDistributedFileDevice);
                return;
            case 1:
                // myIp is stored before onConnect fires; the handler's online, offline and
                // group-notification paths read it.
                manager.myIp = argument;
                ServiceCallback serviceCallback = manager.channelSessions.get(manager.pendingState);
                if (serviceCallback != null) {
                    serviceCallback.onConnect();
                } else {
                    Log.e("handoff-dfs-HandoffDistributedFileManagerNew",
                            "notifyDataPhyChannelReady: businessCallback is null");
                }
                return;
            default:
                return;
        }
    }

    public ManagerTask(HandoffDistributedFileManager manager, String argument, int action) {
        this.action = action;
        this.manager = manager;
        this.argument = argument;
    }
}
