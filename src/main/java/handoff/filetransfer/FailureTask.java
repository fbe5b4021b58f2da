/*
 * Holds a path, message type, callback, index and length fixed at construction. When run, it
 * passes them to notifySingleSuccess on the callbackSender reached through the owning receive
 * task's outer instance, so the report carries the values from creation time.
 */
package handoff.filetransfer;

import app.handoff2.FileTransferCallback;

public final class FailureTask implements Runnable {
    public final FileDataTransportUtil.ReceiveFileTask owner;

    public final String path;

    public final int msgType;

    public final FileTransferCallback callback;

    public final int index;

    public final long length;

    public FailureTask(FileDataTransportUtil.ReceiveFileTask owner, String path, int msgType,
        FileTransferCallback callback, int index, long length) {
        this.owner = owner;
        this.path = path;
        this.msgType = msgType;
        this.callback = callback;
        this.index = index;
        this.length = length;
    }

    @Override
    public final void run() {
        this.owner.outer.callbackSender.notifySingleSuccess(this.path, this.msgType, this.callback,
            this.index, this.length);
    }
}
