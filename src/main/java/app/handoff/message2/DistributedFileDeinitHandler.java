/*
 * A shared, stateless callback that logs the deinit and forwards a fresh message with what set to
 * 7 to the distributed file manager's handler. The incoming message is never read.
 */
package app.handoff.message2;

import android.os.Message;

import handoff.dfs2.HandoffDistributedFileManager;
import util.LogUtils;

public final class DistributedFileDeinitHandler implements com.huawei.pcassistant.collaboration.newarchitecture.service.ShareScreenThread.ShareScreenMessageCallback {
    public static final DistributedFileDeinitHandler instance = new DistributedFileDeinitHandler();

    @Override
    public void handleMessage(Message msg) {
        HandoffDistributedFileManager distributedFileManager = HandoffDistributedFileManager.getInstance();
        LogUtils.logInfo("handoff-dfs-HandoffDistributedFileManagerNew", "deInitPcDistributedFile");
        // Message.obtain takes a message from the global pool instead of reusing msg.
        Message message = Message.obtain();
        message.what = 7;
        distributedFileManager.sendMessageToHandler(message);
    }
}
