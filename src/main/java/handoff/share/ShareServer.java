/*
 * Receives a multi-file share on one background HandlerThread: a start request opens a batch,
 * slice requests write bytes into files under the external share directory, and an end or cancel
 * request closes the batch, sends a CodeMessage back over the channel and shows a notification.
 * addRequest is the entry point; slice and end requests wait in queuedRequests and RequestHandler
 * takes them in arrival order, while a cancel is posted as its own message. Batches are kept in
 * startRequests, and slice handling edits the oldest batch's FileInfo entries in place; their type
 * values later decide success counting, deletion and media registration. startRequests and
 * queuedRequests are changed under the instance lock because addRequest runs on the caller's
 * thread. start supplies the channel, context and notifier that the end and cancel paths use.
 */
package handoff.share;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import app.handoff.channel.ModelChannel;
import app.handoff11.AppLogger;
import app.handoff15.FileUtils;
import app.handoff15.NotificationUtils;
import app.handoff2.FileNameUtils;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import protocol.CodeMessage;
import protocol.DetailMessage;
import protocol.FileInfo;

import util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public final class ShareServer {
    private static final String TAG = "Handoff-ShareServer";
    public Context context;
    public ModelChannel channel;
    public NotificationUtils notifier = null;
    public RequestHandler handler;
    /**
     * Open batches, oldest first; slice handling reads index 0 without removing it, and end or
     * cancel removes it, so every slice is booked against the earliest unfinished start request.
     */
    public ArrayList startRequests = new ArrayList(16);
    /**
     * Slice and end requests waiting for the worker, each matched by one 22136 message;
     * cancelShare may remove some, in which case a later 22136 finds the list empty and only logs.
     */
    public ArrayList queuedRequests = new ArrayList(16);
    /**
     * Canonical path of the latest slice write, set after every slice request; it stays empty when
     * the write failed or no batch was open, and the end handler shows it in the receive
     * notification.
     */
    public String lastFilePath = null;
    public HandlerThread workerThread;
    /**
     * Files written by slices of the current batch, held once each; cleared when a batch ends, and
     * on cancel only its last element is deleted.
     */
    public ArrayList createdFiles = new ArrayList(16);
    /**
     * Maps a sender's label to the file name getUniqueFile chose for slice 0 when the two differ,
     * so later slices of that label append to the renamed file; the entry is removed after the
     * last slice.
     */
    public HashMap<String, String> fileNameMap = new HashMap<>(16);

    /**
     * Runs on workerThread, so the slice, end and cancel work it dispatches is carried out one
     * message at a time.
     */
    public final class RequestHandler extends Handler {
        RequestHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                // Takes the oldest queued request under the lock; it can be gone if cancelShare
                // removed it after the message was posted.
                case 22136:
                    DetailMessage request = null;
                    synchronized (ShareServer.this) {
                        if (!ShareServer.this.queuedRequests.isEmpty()) {
                            request = (DetailMessage) ShareServer.this.queuedRequests.remove(0);
                        }
                    }
                    if (request == null) {
                        Log.e(TAG, "handleMessage:reques is null");
                        return;
                    }
                    // Every kind except 1 and 4 can reach this switch; anything other than 2 or 3
                    // is only logged.
                    switch (request.kind) {
                        case 2:
                            ShareServer.this.onRecvFileShareOngoingRequest(request);
                            return;
                        case 3:
                            ShareServer.this.onRecvFileShareEndRequest(request);
                            return;
                        default:
                            StringBuilder sb = new StringBuilder();
                            sb.append("unknown request.ShareState ");
                            sb.append(request.kind);
                            Log.e(TAG, sb.toString());
                            return;
                    }
                case 22137:
                    // message.obj is the response code boxed by addRequest; it is unboxed when
                    // passed to cancelShare.
                    ShareServer.this.cancelShare((Integer) message.obj);
                    return;
                default:
                    LogUtils.checkModuleLoggable(TAG);
                    return;
            }
        }
    }

    /**
     * The thread is started before the handler is created, because the handler needs the thread's
     * looper.
     */
    public ShareServer() {
        this.workerThread = new HandlerThread("Handoff-ShareServer");
        this.workerThread.start();
        this.handler = new RequestHandler(this.workerThread.getLooper());
    }

    /**
     * Call before end or cancel requests are processed: those paths use notifier and channel, and
     * markFileState and deleteAllFiles use context.
     */
    public final synchronized void start(ModelChannel channel, Context context) {
        this.channel = channel;
        this.context = context;
        this.notifier = NotificationUtils.getInstance(context);
    }

    /**
     * A start request (state 1) opens a batch; slice (2) and end (3) requests are queued for the
     * worker, one 22136 message each; a cancel (4) posts 22137 with its response code.
     */
    public final void addRequest(DetailMessage request) {
        AppLogger.info(TAG, "add file share request. state is " + request.kind);
        switch (request.kind) {
            case 1:
                synchronized (this) {
                    this.startRequests.add(request);
                }
                return;
            case 4:
                // Posted on the same handler queue, so slice messages sent earlier are handled
                // first; cancelShare then removes any matching requests still waiting.
                this.handler.sendMessage(this.handler.obtainMessage(22137, request.code));
                return;
            default:
                synchronized (this) {
                    this.queuedRequests.add(request);
                }
                this.handler.sendEmptyMessage(22136);
                return;
        }
    }

    /**
     * Writes one slice: priority is the slice index, retries the slice count, endTime the byte
     * offset and body the bytes. With retries 3, priority 0 creates the file and priorities 1 and
     * 2 append to it; a single slice with priority 0 and retries 1 both creates and finishes its
     * file.
     */
    private void onRecvFileShareOngoingRequest(DetailMessage request) {
        AppLogger.info(TAG, "begin recv file slice share request. name is " + request.label + ", curSliceIndex is " + request.priority + ", totalSliceNum is " + request.retries);
        String fileName = request.label;
        boolean isAppend = false;
        // Only an index from 1 up to the count minus one appends and looks up the renamed file;
        // slice 0, or an index at or past the count, picks a fresh unique file.
        if (request.priority != 0 && request.priority < request.retries) {
            isAppend = true;
            String recFileName = (String) this.fileNameMap.get(fileName);
            if (recFileName != null) {
                fileName = recFileName;
            }
        }
        if (fileName == null) {
            fileName = request.label;
        }
        // In append mode getUniqueFile returns the path without probing for a free name, so the
        // slice lands in the file slice 0 created.
        File file = getUniqueFile(FileNameUtils.blockBigFileName(fileName), isAppend);
        if (file == null) {
            Log.e(TAG, "file is null");
            return;
        }
        if (!this.createdFiles.contains(file)) {
            this.createdFiles.add(file);
        }
        // The mapping is stored only when the chosen name differs from the label, e.g. a.txt
        // mapped to a_1.txt because a.txt already existed.
        if (!isAppend) {
            String actualFileName = file.getName();
            if (!actualFileName.equals(request.label)) {
                this.fileNameMap.put(request.label, actualFileName);
            }
        }
        RandomAccessFile rf = null;
        boolean result = false;
        String realFilePath = "";
        try {
            rf = new RandomAccessFile(file, "rw");
            FileUtils.setFileSecurityLabel(file.getCanonicalPath());
            // The offset must lie within the current file length, so slices have to come in order:
            // with a 1000-byte file, offset 1000 extends it and offset 1500 fails the slice.
            if (request.endTime < 0 || request.endTime > rf.length()) {
                throw new IOException("slice offset out of range");
            }
            rf.seek(request.endTime);
            if (request.body != null) {
                rf.write(request.body);
            } else {
                LogUtils.logInfo(TAG, "request.curSliceContent is null");
            }
            // Closed inside the try so that a failing close also leaves result false.
            rf.close();
            result = true;
        } catch (IOException e) {
            Log.e(TAG, "onRecvFileShareOngoingRequest write error");
            if (rf != null) {
                try {
                    rf.close();
                } catch (IOException e2) {
                    Log.e(TAG, "onRecvFileShareOngoingRequest file close error");
                }
            }
        } catch (Throwable th) {
            if (rf != null) {
                try {
                    rf.close();
                } catch (IOException e3) {
                    Log.e(TAG, "onRecvFileShareOngoingRequest file close error");
                }
            }
            throw th;
        }
        AppLogger.debug(TAG, "result is " + result + ", curSliceIndex is " + request.priority + ", totalSlicesNum is " + request.retries);
        // Bookkeeping happens only after a successful write and only while a batch is open; the
        // oldest start request is changed in place under the lock.
        if (result) {
            synchronized (this) {
                if (this.startRequests.size() > 0) {
                    DetailMessage startRequest = (DetailMessage) this.startRequests.get(0);
                    try {
                        realFilePath = file.getCanonicalPath();
                    } catch (IOException e4) {
                        Log.e(TAG, "get realFilePath unkown error" + e4.getMessage());
                    }
                    // For a first slice this swaps the matching entry's name for the canonical
                    // path and marks it -1; appending slices leave the entries as they are.
                    updateRequestFilePath(startRequest, request.body != null ? (long) request.body.length : 0, isAppend, request.label, realFilePath);
                    // The entry is finalized after the last slice, or on any slice whose startTime
                    // is 0; markFileState finds it by the canonical path stored just above.
                    if (request.retries == request.priority + 1 || request.startTime == 0) {
                        markFileState(startRequest, realFilePath, result);
                    }
                }
            }
        }
        // The mapping is dropped after the last slice even when its write failed, so a later share
        // with the same label gets a fresh unique name.
        if (request.priority + 1 == request.retries) {
            this.fileNameMap.remove(request.label);
        }
        AppLogger.verbose(TAG, "end recv file slice share request. name is " + request.label + ", curSliceIndex is " + request.priority + ", totalSliceNum is " + request.retries);
        this.lastFilePath = realFilePath;
    }

    /**
     * Closes the oldest batch: entries are counted and the peer gets 0 when none failed, or -1
     * after the batch's written files are deleted.
     */
    private void onRecvFileShareEndRequest(DetailMessage request) {
        int code;
        DetailMessage startRequest;
        AppLogger.info(TAG, "begin recv fie share end request.");
        synchronized (this) {
            if (this.startRequests.size() > 0) {
                startRequest = (DetailMessage) this.startRequests.remove(0);
                AppLogger.debug(TAG, "file share end request, start request is " + startRequest);
            } else {
                startRequest = null;
            }
        }
        // With no open batch the end request is only logged and no response goes back to the peer.
        if (startRequest != null) {
            int failNum = 0;
            int successNum = 0;
            int size = startRequest.entries.size();
            for (int index = 0; index < size; index++) {
                FileInfo fileInfo = (FileInfo) startRequest.entries.get(index);
                AppLogger.debug(TAG, "item.fileSize : " + fileInfo.modified + ", request.getVersion() : " + request.version);
                // Entries whose modified field is 0, with version 0 on the end request, are
                // created here from the end request's body, or left empty when body is null; a
                // free name is chosen so no existing file is overwritten.
                if (fileInfo.modified == 0 && request.version == 0) {
                    FileOutputStream fos = null;
                    try {
                        File emptyFile = getUniqueFile(FileNameUtils.blockBigFileName(FileUtils.getFileNameByPath(fileInfo.name)), false);
                        if (emptyFile == null) {
                            throw new IOException("empty file is null");
                        }
                        fos = new FileOutputStream(emptyFile, false);
                        if (request.body == null) {
                            fos.write(new byte[0], 0, 0);
                        } else {
                            fos.write(request.body, 0, request.body.length);
                        }
                        fileInfo.type = 0;
                    } catch (IOException e) {
                        Log.e(TAG, "fail to create empty file. ", e);
                        fileInfo.type = -2;
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            } else {
                                Log.w(TAG, "finally : fos is null ");
                            }
                        } catch (IOException e2) {
                            Log.e(TAG, "finally is run : IOException " + e2.getMessage());
                        }
                    }
                }
                // Any entry not marked -2 counts as a success, including one still at -1; for
                // types 0, -1 and -2 the counts are 2 and 1 and the response code is -1.
                if (fileInfo.type == -2) {
                    failNum++;
                } else {
                    successNum++;
                }
            }
            if (failNum != 0) {
                code = -1;
                deleteAllFailedFile(startRequest);
            } else {
                code = 0;
            }
            // Cleared for every finished batch, so a cancel of the next batch deletes only a file
            // from that batch.
            this.createdFiles.clear();
            AppLogger.debug(TAG, "file share end. successNum=" + successNum + ", failNum=" + failNum);
            if (this.channel != null) {
                CodeMessage response = new CodeMessage();
                response.code = code;
                this.channel.send(response);
                AppLogger.debug(TAG, "response file share request.");
            }
            // notifier comes from start, so start must have run before any end request is handled.
            this.notifier.showFileShareEndNotification(true);
            if (failNum == 0) {
                // The notification shows lastFilePath, the file of the last slice, with the count
                // of successful entries.
                NotificationUtils.getInstance(this.context).showReceiveFileNotification(this.lastFilePath, successNum);
            }
        }
        AppLogger.verbose(TAG, "end recv fie share end request.");
    }

    /**
     * Builds the path under external storage plus shareDirName and, unless appending, probes
     * numbered names until one is free: with photo.jpg and photo_1.jpg present it returns
     * photo_2.jpg. It returns null for a null name or a path outside the share directory, and the
     * directory itself when the directory cannot be created.
     */
    public final File getUniqueFile(String fileName, boolean isAppend) {
        String shareFilePath = SinkLogHelper.appendTwoStrings(new StringBuilder().append(Environment.getExternalStorageDirectory().toString()).append(File.separator), FileUtils.shareDirName, File.separator);
        File shareDir = new File(shareFilePath);
        if (!shareDir.exists() && !shareDir.mkdirs()) {
            Log.e(TAG, "file.mkdirs failed");
            return shareDir;
        }
        File file = null;
        if (shareFilePath == null || fileName == null) {
            Log.e(FileUtils.tag, "fileName or path is null!");
        } else {
            String filePath = SinkLogHelper.concatStrings(shareFilePath, fileName);
            // A name whose resulting path is not under the share directory is refused and null is
            // returned.
            if (!FileNameUtils.checkFilePathUnder(shareFilePath, filePath)) {
                Log.e(FileUtils.tag, "filePath is illegal");
            } else {
                String suffix = "";
                String prefix = fileName;
                // The split is at the last dot, so a.tar.gz gets the counter before gz
                // (a.tar_1.gz) and .bashrc becomes _1.bashrc; a name with no dot gets the counter
                // at the end.
                int index = fileName.lastIndexOf(".");
                if (index != -1) {
                    try {
                        prefix = fileName.substring(0, index);
                        suffix = fileName.substring(index + 1);
                    } catch (StringIndexOutOfBoundsException e) {
                        Log.e(FileUtils.tag, "getUniqueFile: e:" + e.getMessage());
                    }
                }
                String fileNamePrefix = SinkLogHelper.concatStrings(shareFilePath, prefix);
                file = new File(filePath);
                int i = 1;
                // appends _1, _2, ... to the name until it is free
                while (!isAppend && file.exists()) {
                    String newFilePath;
                    if (index != -1) {
                        newFilePath = String.format(Locale.ENGLISH, "%s_%d.%s", new Object[]{fileNamePrefix, Integer.valueOf(i), suffix});
                    } else {
                        newFilePath = String.format(Locale.ENGLISH, "%s_%d", new Object[]{fileNamePrefix, Integer.valueOf(i)});
                    }
                    i++;
                    file = new File(newFilePath);
                }
            }
        }
        return file;
    }

    /**
     * Matches each entry by the part after its last backslash, since entry names can carry a
     * sender-side path. Only the first match is updated, and its new canonical path no longer
     * matches a label, so two entries with the same base name are claimed in turn by successive
     * first slices.
     */
    public final void updateRequestFilePath(DetailMessage startRequest, long fileLen, boolean isAppend, String label, String newFilePath) {
        if (startRequest == null || startRequest.entries == null) {
            Log.e(TAG, "update start request file state failed.");
            return;
        }
        if (!isAppend) {
            int index = 0;
            int size = startRequest.entries.size();
            while (true) {
                if (index < size) {
                    FileInfo infoItem = (FileInfo) startRequest.entries.get(index);
                    String fileName = infoItem.name;
                    int position = fileName.lastIndexOf('\\');
                    if (position != -1) {
                        try {
                            fileName = fileName.substring(position + 1);
                        } catch (StringIndexOutOfBoundsException e) {
                            Log.e(TAG, "updateStartRequestFileState: e:" + e.getMessage());
                        }
                    }
                    if (fileName.equals(label)) {
                        infoItem.type = -1;
                        infoItem.name = newFilePath;
                        break;
                    }
                    index++;
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Finds the entry whose name equals filePath exactly, which is only true after
     * updateRequestFilePath stored the canonical path, and sets 0 on success or -2 on failure; the
     * slice handler calls it only after a successful write.
     */
    public final void markFileState(DetailMessage startRequest, String filePath, boolean result) {
        if (startRequest == null || startRequest.entries == null) {
            Log.e(TAG, "end start request file state failed.");
            return;
        }
        int i = 0;
        int size = startRequest.entries.size();
        while (true) {
            if (i >= size) {
                break;
            }
            FileInfo item = (FileInfo) startRequest.entries.get(i);
            if (item.name.equals(filePath)) {
                item.type = result ? 0 : -2;
                break;
            } else {
                i++;
            }
        }
        // Images are added to the media store directly; audio and video files are passed to their
        // managers' notifyFileChange, and other types only log.
        if (result) {
            if (FileUtils.isImageFile(filePath)) {
                FileImageBrowser.getInstance(this.context);
                FileUtils.addPictureToMediaStore(this.context, filePath);
            } else if (FileUtils.isAudioFile(filePath)) {
                AudioFileManager.getInstance(this.context).notifyFileChange(this.context, filePath);
            } else if (FileUtils.isVideoFile(filePath)) {
                FileVideoBrowser.getInstance(this.context).notifyFileChange(this.context, filePath);
            } else {
                LogUtils.checkModuleLoggable(TAG);
            }
        }
    }

    /**
     * Deletes the files of entries marked -1 or 0, the states updateRequestFilePath and
     * markFileState set after a written slice; entries with other type values are skipped. Each
     * path must pass checkExternalFilePath before it is deleted.
     */
    private boolean deleteAllFailedFile(DetailMessage endReuest) {
        if (endReuest == null || endReuest.entries == null) {
            Log.w(TAG, "deleteAllFailedFile: delete All Failed File is fail");
            return false;
        }
        int size = endReuest.entries.size();
        for (int index = 0; index < size; index++) {
            FileInfo item = (FileInfo) endReuest.entries.get(index);
            if (item.type == -1 || item.type == 0) {
                if (item.name != null) {
                    if (!FileNameUtils.checkExternalFilePath(item.name)) {
                        Log.w(TAG, "deleteAllFailedFile. path is null or illegal.");
                    } else {
                        File file = new File(item.name);
                        if (file.exists() && file.delete()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("delete file ");
                            sb.append(item.name);
                            sb.append(", state is ");
                            sb.append(item.type);
                            AppLogger.debug(TAG, sb.toString());
                        }
                    }
                } else {
                    Log.w(TAG, "deleteAllFailedFile. path is null or illegal.");
                }
            }
        }
        return true;
    }

    /**
     * On cancel, deletes the files of entries marked -1, 0 or -2 and removes their MediaStore
     * rows, so images registered by markFileState leave the gallery as well. Then only the most
     * recently created file in createdFiles is deleted and the list is cleared.
     */
    private boolean deleteAllFiles(DetailMessage startRequest) {
        if (startRequest == null || startRequest.entries == null) {
            Log.w(TAG, "deleteAllFiles: delete All File");
            return false;
        }
        int size = startRequest.entries.size();
        for (int index = 0; index < size; index++) {
            FileInfo item = (FileInfo) startRequest.entries.get(index);
            if (item == null) {
                LogUtils.checkModuleLoggable(TAG);
            } else if (item.type == -1 || item.type == 0 || item.type == -2) {
                if (item.name == null) {
                    Log.w(TAG, "deleteAllFiles. path is illegal.");
                } else if (!FileNameUtils.checkExternalFilePath(item.name)) {
                    Log.w(TAG, "deleteAllFiles. path is illegal.");
                } else {
                    File file = new File(item.name);
                    if (file.exists() && file.delete()) {
                        if (FileUtils.isImageFile(item.name)) {
                            // _data=? selects rows by absolute path, the same canonical path the
                            // entry holds.
                            this.context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{item.name});
                        } else if (FileUtils.isAudioFile(item.name)) {
                            this.context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{item.name});
                        } else if (FileUtils.isVideoFile(item.name)) {
                            this.context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{item.name});
                        } else {
                            LogUtils.checkModuleLoggable(TAG);
                        }
                    }
                }
            }
        }
        int fileNum = this.createdFiles.size();
        if (fileNum > 0) {
            File lastFile = (File) this.createdFiles.get(fileNum - 1);
            if (lastFile != null && lastFile.exists() && lastFile.delete()) {
                LogUtils.checkModuleLoggable(TAG);
            }
            this.createdFiles.clear();
        }
        return true;
    }

    /**
     * Takes the oldest batch, removes its pending slices from the queue, answers the peer, deletes
     * what was written and shows the end notification with false, where the end path passes true.
     */
    public final void cancelShare(int code) {
        AppLogger.verbose(TAG, "begin recv fie share cancel request. responseCode:" + code);
        DetailMessage startRequest = null;
        synchronized (this) {
            if (this.startRequests.size() > 0) {
                startRequest = (DetailMessage) this.startRequests.remove(0);
            }
        }
        if (startRequest == null) {
            Log.w(TAG, "onRecvFileShareCancelRequest: atart request is null");
        } else {
            AppLogger.debug(TAG, "recv file share cancel request, startRequest is " + startRequest);
            synchronized (this) {
                // Removes queued requests whose label matches an entry's file name. j advances only when
                // nothing was removed, since removal shifts the rest down.
                int size = startRequest.entries.size();
                for (int i = 0; i < size; i++) {
                    FileInfo fileInfo = (FileInfo) startRequest.entries.get(i);
                    String entryName = FileUtils.getFileNameByPath(fileInfo.name);
                    int j = 0;
                    while (j < this.queuedRequests.size()) {
                        DetailMessage request = (DetailMessage) this.queuedRequests.get(j);
                        // A request matches by its own label or by the renamed file in
                        // fileNameMap: an entry renamed to a_1.txt reduces to a_1.txt, which
                        // equals fileNameMap.get("a.txt") for queued slices labelled a.txt.
                        if (entryName.equals(request.label) || entryName.equals(this.fileNameMap.get(request.label))) {
                            this.queuedRequests.remove(j);
                        } else {
                            j++;
                        }
                    }
                }
            }
            // No response is sent for code -6; any other code is sent back to the peer unchanged.
            if (!(this.channel == null || code == -6)) {
                CodeMessage response = new CodeMessage();
                response.code = code;
                this.channel.send(response);
            }
            deleteAllFiles(startRequest);
            this.notifier.showFileShareEndNotification(false);
        }
        AppLogger.debug(TAG, "end recv fie share cancel request.");
    }
}
