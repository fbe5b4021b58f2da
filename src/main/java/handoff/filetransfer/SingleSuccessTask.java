/*
 * Captures one file's input and four numbers at construction. When run, it forwards them unchanged
 * to notifyProgress on the owning receive task's outer callbackSender, so a queued task reports
 * the values from when it was created.
 */
package handoff.filetransfer;

import app.handoff2.FileInput;

public final class SingleSuccessTask implements Runnable {

    public final FileDataTransportUtil.ReceiveFileTask owner;

    public final FileInput localInput;

    public final long finished;

    public final long total;

    public final int progress;

    public final int count;

    public SingleSuccessTask(FileDataTransportUtil.ReceiveFileTask receiveFileTask,
        FileInput fileInput, long finished, long total, int progress, int count) {
        owner = receiveFileTask;
        localInput = fileInput;
        this.finished = finished;
        this.total = total;
        this.progress = progress;
        this.count = count;
    }

    @Override
    public final void run() {
        owner.outer.callbackSender.notifyProgress(this.localInput, this.finished, this.total, this.progress,
            this.count);
    }
}
