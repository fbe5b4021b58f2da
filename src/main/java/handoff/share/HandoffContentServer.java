package handoff.share;

import android.content.Context;

import app.handoff.channel.ModelChannel;
import app.handoff15.FileUtils;
import protocol.FileChunk;
import protocol.FileInfo;
import protocol.FileListMessage;
import protocol.StringListMessage;
import util.LogUtils;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Batch content server of the file browsers: the files named by a batch content request (0x702)
 * are read on a worker thread and sent to the peer chunk by chunk (FileChunk, 0x202). A cancel
 * request (0x802) drops the files not sent yet and marks them with type -1.
 */
public final class HandoffContentServer {
    private static final String TAG = "Handoff-BatchContentServer";

    private static final int CHUNK_SIZE = 65536;

    public ModelChannel channel;

    public Context context;

    public boolean isSupportSyratec;

    public ModelChannel syratecChannel;

    private final LinkedList<FileInfo> pending = new LinkedList<>();

    private Thread worker;

    private boolean stopped;

    /**
     * Syratec mode: the content goes out on the syratec channel instead of the request channel.
     */
    public void configure(ModelChannel channel, Context context, boolean isSupportSyratec,
            ModelChannel syratecChannel) {
        this.channel = channel;
        this.context = context;
        this.isSupportSyratec = isSupportSyratec;
        this.syratecChannel = syratecChannel;
    }

    public synchronized boolean addRequest(StringListMessage request) {
        if (request == null || request.items == null || stopped) {
            LogUtils.logInfo(TAG, "addRequest: invalid request or server stopped");
            return false;
        }
        for (Object item : request.items) {
            if (item instanceof FileInfo) {
                pending.add((FileInfo) item);
            }
        }
        if (worker == null) {
            worker = new Thread(this::sendPending, TAG);
            worker.start();
        }
        notifyAll();
        return true;
    }

    /**
     * Removes the listed files that are still waiting; each one removed is marked with type -1.
     */
    public synchronized boolean removeRequest(FileListMessage request) {
        if (request == null || request.files == null) {
            return false;
        }
        boolean removed = false;
        for (Object item : request.files) {
            if (!(item instanceof FileInfo)) {
                continue;
            }
            FileInfo cancel = (FileInfo) item;
            Iterator<FileInfo> it = pending.iterator();
            while (it.hasNext()) {
                FileInfo info = it.next();
                if (info.name != null && info.name.equals(cancel.name)) {
                    it.remove();
                    cancel.type = -1;
                    removed = true;
                }
            }
        }
        return removed;
    }

    /**
     * Stops the server when it serves the given channel; returns whether it stopped.
     */
    public synchronized boolean stop(ModelChannel modelChannel) {
        if (modelChannel != null && modelChannel != channel && modelChannel != syratecChannel) {
            return false;
        }
        stopped = true;
        pending.clear();
        notifyAll();
        return true;
    }

    private synchronized FileInfo nextFile() {
        return pending.poll();
    }

    private void sendPending() {
        FileInfo info = nextFile();
        while (info != null) {
            sendFile(info);
            info = nextFile();
        }
        synchronized (this) {
            worker = null;
            if (!pending.isEmpty() && !stopped) {
                worker = new Thread(this::sendPending, TAG);
                worker.start();
            }
        }
    }

    private void sendFile(FileInfo info) {
        long size = info.size;
        int offset = 0;
        do {
            synchronized (this) {
                if (stopped) {
                    return;
                }
            }
            byte[] data = FileUtils.readFileBytes(info.name, offset, (int) Math.min(CHUNK_SIZE, size - offset));
            FileChunk chunk = new FileChunk();
            chunk.name = info.name;
            chunk.offset = offset;
            chunk.length = data.length;
            chunk.data = data;
            ModelChannel out = isSupportSyratec ? syratecChannel : channel;
            if (out == null) {
                LogUtils.logInfo(TAG, "sendFile: channel is null");
                return;
            }
            out.send(chunk);
            if (data.length == 0) {
                return;
            }
            offset += data.length;
        } while (offset < size);
    }
}
