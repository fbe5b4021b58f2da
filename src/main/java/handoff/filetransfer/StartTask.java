/*
 * Stores a path, message type, callback and length at construction. When run, it forwards them to
 * notifySuccess on the owning receive task's outer callbackSender, so the report can be executed
 * later with these fixed values.
 */
package handoff.filetransfer;

import app.handoff2.FileTransferCallback;

public final class StartTask implements Runnable {
    public final FileDataTransportUtil.ReceiveFileTask owner;

    public final String path;

    public final int msgType;

    public final FileTransferCallback callback;

    public final long length;

    public StartTask(FileDataTransportUtil.ReceiveFileTask owner, String path, int msgType,
        FileTransferCallback callback, long length) {
        this.owner = owner;
        this.path = path;
        this.msgType = msgType;
        this.callback = callback;
        this.length = length;
    }

    @Override
    public final void run() {
        this.owner.outer.callbackSender.notifySuccess(this.path, this.msgType, this.callback,
            this.length);
    }
}
