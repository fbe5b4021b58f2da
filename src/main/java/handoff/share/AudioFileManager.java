/*
 * Serves the MediaStore audio library to the file-sharing browser. An in-memory list of FileInfo
 * entries, newest first, is rebuilt by getFileCount and grown by addOneFile. Lookups, paging,
 * loadFileData and removeFile all check that list. Batch content requests go to a
 * HandoffContentServer, created lazily, that shares this context. The list is a synchronized
 * wrapper, and the methods that touch it are also synchronized on the instance.
 */
package handoff.share;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.provider.MediaStore;
import android.util.Log;

import app.handoff.channel.ModelChannel;
import app.handoff15.FileUtils;
import protocol.FileInfo;
import protocol.FileListMessage;
import protocol.StringListMessage;
import util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * File browser of the "<AUDIO>" share category: the audio files of MediaStore.
 */
public final class AudioFileManager implements VideoBrowser {
    private static final String TAG = "Handoff-AudioFileManager";

    /**
     * Column order matters: query reads columns 0 to 3 by index as id, path, modification time and
     * size.
     */
    private static final String[] PROJECTION = {"_id", "_data", "date_modified", "_size"};

    public static AudioFileManager instance = null;

    public Context context;

    public final List<FileInfo> files = Collections.synchronizedList(new ArrayList<>(16));

    public HandoffContentServer batchRequest = null;

    public AudioFileManager(Context context) {
        this.context = context;
    }

    /**
     * Lazy singleton. Only the context from the first call is kept.
     */
    public static synchronized AudioFileManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioFileManager(context);
        }
        return instance;
    }

    @Override
    public final synchronized boolean requestBatchContent(StringListMessage request, ModelChannel callback) {
        // The server is created only once, so the callback channel of the first request stays in
        // use and later callbacks are ignored.
        if (batchRequest == null) {
            batchRequest = new HandoffContentServer();
            batchRequest.channel = callback;
            batchRequest.context = context;
        }
        return batchRequest.addRequest(request);
    }

    @Override
    public final synchronized boolean cancelBatchContent(FileListMessage request, ModelChannel callback) {
        // Until a batch request has created the server, every cancel returns false.
        return batchRequest != null && batchRequest.removeRequest(request);
    }

    @Override
    public final byte[] loadFileData(String name, long start, int count) {
        // A path is read only if the cached list holds it, matched without regard to case;
        // otherwise null is returned and the file is not opened.
        if (name == null || findFileByPath(name) == null) {
            Log.w(TAG, "loadFileData: file is not in audio list");
            return null;
        }
        return FileUtils.readFileBytes(name, start, count);
    }

    @Override
    public final synchronized FileInfo findFileByPath(String entry) {
        // Iterating a synchronized list needs the list's own lock, even though the method already
        // holds the instance lock.
        synchronized (files) {
            for (FileInfo info : files) {
                if (info != null && info.name != null && info.name.equalsIgnoreCase(entry)) {
                    return info;
                }
            }
        }
        return null;
    }

    @Override
    public final synchronized List<FileInfo> getFileList(int begin, int count, boolean loadNow) {
        // A begin at or past the end gives an empty list. For example, with 10 files, begin 8 and
        // count 5, end becomes 10 and two entries are returned.
        if (begin >= files.size()) {
            Log.e(TAG, "invlaid position. totalSize is " + files.size());
            return new ArrayList<>(0);
        }
        int end = Math.min(begin + count, files.size());
        synchronized (files) {
            // The sublist is copied so that callers do not keep a view backed by the shared list.
            return new ArrayList<>(files.subList(begin, end));
        }
    }

    @Override
    public final void deleteFiles(Context context, List<FileInfo> fileList) {
        FileUtils.deleteMediaEntries(context, fileList);
    }

    @Override
    public final void notifyFileChange(Context context, String path) {
        // The position returned by addOneFile is discarded here.
        addOneFile(path);
    }

    /**
     * Every call re-queries MediaStore before counting.
     */
    @Override
    public final synchronized int getFileCount() {
        List<FileInfo> result = query(null, null);
        files.clear();
        files.addAll(result);
        return files.size();
    }

    /**
     * Returns the position the file was listed at, or -1 when MediaStore does not hold it.
     */
    @Override
    public final synchronized int addOneFile(String entry) {
        List<FileInfo> result = query("_data = ? ", new String[]{entry});
        if (result.isEmpty()) {
            return -1;
        }
        int position = files.size();
        // The entry is inserted at the front to keep the newest-first order that the query sorts
        // by.
        files.add(0, result.get(0));
        return position;
    }

    @Override
    public final synchronized boolean removeFile(FileInfo entry) {
        FileInfo info = findFileByPath(entry.name);
        if (info == null) {
            return false;
        }
        // The MediaStore row is deleted by path before the cached entry is removed from the list.
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?",
                new String[]{entry.name});
        files.remove(info);
        return true;
    }

    private List<FileInfo> query(String selection, String[] args) {
        List<FileInfo> result = new ArrayList<>(16);
        Cursor cursor = null;
        try {
            // Sorting by date_modified descending puts the newest files first.
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                    selection, args, "date_modified DESC");
            if (cursor == null) {
                Log.w(TAG, "query: cursor is null");
                return result;
            }
            while (cursor.moveToNext()) {
                FileInfo info = new FileInfo();
                info.id = cursor.getLong(0);
                info.name = cursor.getString(1);
                info.modified = cursor.getLong(2);
                info.size = cursor.getLong(3);
                result.add(info);
            }
        } catch (IllegalArgumentException | SQLiteException e) {
            Log.e(TAG, "query exception: " + e.getMessage());
        } finally {
            // This runs on every exit, so any cursor that was opened is closed.
            if (cursor != null) {
                cursor.close();
            }
        }
        LogUtils.logInfo(TAG, "audio files: " + result.size());
        return result;
    }
}
