/*
 * Implements DeviceLimitProvider.sendFile: on each call it fetches the FileShareManager from the
 * LogicContext and asks it to bind a server socket for the file name with argument 3. It returns
 * the manager's result, or -1 when no manager is available.
 */
package devicelimit;

import android.util.Log;

import app.onehop.handoff.DeviceLimitProvider;
import handoff.share.FileShareManager;

public final class FileTransferBridge implements DeviceLimitProvider {
    public final ConnectionManager.LogicContext context;

    public FileTransferBridge(ConnectionManager.LogicContext context) {
        this.context = context;
    }

    @Override
    public final int sendFile(String fileName) {
        FileShareManager fileShareManager = context.getFileShareManager();
        int result;
        if (fileShareManager == null) {
            Log.e("handoff-PcLogic", "null fileShareManager, abort");
            result = -1;
        } else {
            result = fileShareManager.bindServerSocket(fileName, 3);
        }
        return result;
    }
}
