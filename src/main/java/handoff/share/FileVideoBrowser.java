/*
 * Keeps one shared, in-memory list of the device's MediaStore video rows and serves pages,
 * thumbnails, file bytes, additions and removals to remote requests. refreshFileList queries
 * MediaStore newest-first, resizes items to the row count and then overwrites each entry.
 * getFileList returns slices, optionally as clones carrying thumbnail bytes from VideoThumbDB.
 * addOneFile inserts a newly indexed file at the front and queues its thumbnail, and removeFile
 * drops an entry and its MediaStore row. Most methods lock the instance; those that iterate or
 * index items also lock the list itself. Batch thumbnail requests go to a HandoffContentServer
 * created on first use.
 */
package handoff.share;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import app.handoff.channel.ModelChannel;
import app.handoff15.FileUtils;
import protocol.FileInfo;
import protocol.FileListMessage;
import protocol.StringListMessage;
import util.CommUtils;
import util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 视频浏览器（单例类），用于获取视频文件列表与视频缩略图
 * 这里方法都使用锁来防止文件被并发更新、删除与读取
 */
public final class FileVideoBrowser implements VideoBrowser {
    /**
     * Holds the single instance created by getInstance.
     */
    public static FileVideoBrowser instance = null;
    /**
     * Synchronized wrapper, so single calls are atomic but iteration must hold the list's own
     * lock, as findFileByPath and removeFile do.
     */
    public final List<FileInfo> items = Collections.synchronizedList(new ArrayList<>(16));
    public Context context = null;
    public HandoffContentServer batchServer = null;
    /**
     * Decides how requestBatchContent configures a newly created batchServer.
     */
    public boolean fastMode = false;
    /**
     * Channel passed as the last configure argument when fastMode is on.
     */
    public ModelChannel callback = null;
    /**
     * Set to the list size after each refresh and used by addOneFile as the next position number.
     */
    public int totalCount = 0;

    public FileVideoBrowser(Context context) {
        this.context = context;
    }

    /**
     * 取得本类的唯一实例
     *
     * @param context Android上下文
     * @return 本类的唯一实例
     */
    public static synchronized FileVideoBrowser getInstance(Context context) {
        // Created under the class lock, so concurrent first calls still produce one instance;
        // later calls ignore their context argument.
        if (null == instance) {
            Log.w("Handoff-FileVideoBrowser",
                    "getInstance: file browser is null");

            instance = new FileVideoBrowser(context);
        }
        return instance;
    }

    /**
     * 添加批量获取视频缩略图的请求
     *
     * @param request  缩略图列表请求包
     * @param callback 网络通道会话对象
     * @return 本次操作是否成功
     */
    @Override
    public final synchronized boolean requestBatchContent(StringListMessage request,
                                                         ModelChannel callback) {
        // The batch server is built once, so later calls reuse the channel and context from the
        // first call even when a different callback is passed.
        if (null == batchServer) {
            Log.w("Handoff-FileVideoBrowser",
                    "fileBatchContentRequest: file batch content server is null");
            LogUtils.logInfo("Handoff-FileVideoBrowser",
                    "fileBatchContentRequest:" + fastMode);

            batchServer = new HandoffContentServer();
            // Fast mode passes both channels through configure; otherwise only the request channel
            // and context are set directly.
            if (fastMode) {
                batchServer.configure(callback, context, fastMode, this.callback);
            } else {
                batchServer.channel = callback;
                batchServer.context = context;
            }
        }
        // The result reflects only whether the request was queued.
        return batchServer.addRequest(request);
    }

    /**
     * 加载指定范围的文件数据
     *
     * @param path  文件路径
     * @param start 起始位置
     * @param count 读取个数
     * @return 文件数据
     */
    @Override
    public final synchronized byte[] loadFileData(String path, long start, int count) {
        LogUtils.checkModuleLoggable("Handoff-FileVideoBrowser");
        // Reads count bytes from offset start; the instance lock serializes this with list
        // updates.
        return FileUtils.readFileBytes(path, start, count);
    }

    /**
     * 通过路径取得文件信息
     *
     * @param path 文件路径
     * @return 文件信息对象
     */
    @Override
    public final synchronized FileInfo findFileByPath(String path) {
        // Holds the list lock for the loop; the first case-insensitive match on name (the file
        // path) wins, and null means no match.
        synchronized (items) {
            for (FileInfo item : items) {
                if (item.name != null && item.name.equalsIgnoreCase(path)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * 取得指定范围的信息片段
     *
     * @param begin   起始位置
     * @param count   读取个数
     * @param loadNow 是否立即加载数据
     */
    @Override
    public final synchronized List<FileInfo> getFileList(int begin,
                                                         int count,
                                                         boolean loadNow) {
        LogUtils.checkModuleLoggable("Handoff-FileVideoBrowser");

        // A request for the whole list without thumbnails returns the live list itself, not a
        // copy. For example, with 20 items, getFileList(0, 20, false) returns items, so callers
        // see later refreshes.
        if ((0 == begin) && (items.size() == count) && (!loadNow)) {
            return items;
        }
        // A start at or past the end yields an empty list instead of an exception.
        if (begin >= items.size()) {
            Log.e("Handoff-FileVideoBrowser",
                    "invlaid position. totalSize is " + items.size());
            return new ArrayList<>(0);
        }
        // Clamps the range to the list end. For example, with 20 items, begin 15 and count 10 give
        // count 5.
        if ((begin + count) > items.size()) {
            count = items.size() - begin;
        }
        List<FileInfo> loadFiles = new ArrayList<>(16);
        /* 验证当前文件列表引用指向 */
        synchronized (items) {
            // With loadNow the result holds clones carrying thumbnail bytes; otherwise it holds
            // the same FileInfo objects as items.
            if (loadNow) {
                loadThumbnails(begin, loadFiles, count);
            } else {
                loadFiles.addAll(items.subList(begin, begin + count));
            }
        }
        LogUtils.checkModuleLoggable("Handoff-FileVideoBrowser");

        return loadFiles;
    }

    /**
     * 复制指定范围的文件信息并加载其缩略图
     *
     * @param begin     起始位置
     * @param loadFiles 结果列表
     * @param count     读取个数
     */
    private void loadThumbnails(int begin, List<FileInfo> loadFiles, int count) {
        /* 加载缩略图 */
        for (int idx = begin; idx < begin + count; ++idx) {
            try {
                // Cloning keeps thumbnail bytes out of the cached entry; a failing item is logged
                // and skipped, so the result can be shorter than count.
                FileInfo item = items.get(idx).clone();
                VideoThumbDB.getInstance(context).loadThumbnail(item);
                loadFiles.add(item);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                Log.e("Handoff-FileVideoBrowser",
                        "getFileInfo RuntimeException e: " + e.getMessage());
            }
        }
    }

    /**
     * 调整列表大小的方法
     *
     * @param newSize 新的尺寸大小
     */
    public final synchronized void resizeList(int newSize) {
        // Growing appends empty FileInfo objects and shrinking removes from the front. For
        // example, going from 10 to 7 removes the first 3; refreshFileList then overwrites every
        // remaining entry.
        int oldSize = items.size();
        if (newSize > oldSize) {
            for (int idx = 0; idx < (newSize - oldSize); ++idx) {
                FileInfo item = new FileInfo();
                items.add(item);
            }
        } else if (newSize < oldSize) {
            for (int idx = 0; idx < (oldSize - newSize); ++idx) {
                items.remove(0);
            }
        } else {
            LogUtils.checkModuleLoggable("Handoff-FileVideoBrowser");
        }
    }

    /**
     * 从系统重新更新文件列表
     */
    public final synchronized void refreshFileList() {
        final String[] columns =
                new String[]{"_id", "_data", "date_modified", "duration", "artist", "album", "title", "_size"};

        Cursor cursor = null;
        ContentResolver resolver = context.getContentResolver();
        try {
            // Rows come newest first, with ties ordered by file path.
            cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    columns, null, null, "date_modified desc, _data asc");

            // Returning here skips the totalCount update at the end, although the finally block
            // still runs.
            if (null == cursor) {
                Log.w("Handoff-FileVideoBrowser",
                        "refreshFileInfo: cursor is null");
                return;
            }
            // After resizing there is exactly one entry per row, so items.get(idx) below is in
            // range.
            resizeList(cursor.getCount());
            if (cursor.moveToFirst()) {
                int idx = 0;
                do {
                    // Columns 0 and 1 are _id and _data; name therefore holds the full path that
                    // findFileByPath, removeFile and deleteFiles compare against.
                    items.get(idx).id = cursor.getLong(0);
                    items.get(idx).name = cursor.getString(1);
                    items.get(idx).size = cursor.getLong(2);
                    items.get(idx).path = cursor.getString(3);
                    items.get(idx).mime = cursor.getString(4);
                    items.get(idx).thumb = cursor.getString(5);
                    items.get(idx).owner = cursor.getString(6);
                    items.get(idx).modified = cursor.getLong(7);
                    // Each entry's type is its row index in the newest-first order.
                    items.get(idx).type = idx;
                    idx++;
                } while (cursor.moveToNext());
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException | SQLiteException e) {
            Log.e("Handoff-FileVideoBrowser",
                    "exception:" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        totalCount = items.size();
    }

    /**
     * 从媒体库中删除多个指定的视频条目
     *
     * @param context 上下文对象
     * @param lists   视频文件列表
     */
    @Override
    public final synchronized void deleteFiles(Context context, List<FileInfo> lists) {
        // The cast means callers must pass an ArrayList; any other List type throws
        // ClassCastException.
        ArrayList<FileInfo> fileList = (ArrayList<FileInfo>) lists;
        int total = fileList.size();
        for (int idx = 0; idx < total; ++idx) {
            FileInfo info = fileList.get(idx);
            // Deletes the MediaStore rows whose _data equals each entry's name; items itself is
            // not changed here.
            context.getContentResolver().delete(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media.DATA + "=?", new String[]{info.name});
        }
    }

    /**
     * 通知系统有文件变更（当向目录下添加或删除文件时）
     *
     * @param context  Android上下文
     * @param filePath 文件路径
     */
    @Override
    public final void notifyFileChange(Context context, String filePath) {
        try {
            ContentValues values = new ContentValues(6);
            values.put(MediaStore.Video.Media.TITLE, FileUtils.getFileNameByPath(filePath));
            values.put(MediaStore.Video.Media.DISPLAY_NAME, FileUtils.getFileNameByPath(filePath));
            values.put(MediaStore.Video.Media.DATA, filePath);
            // MediaStore stores date_modified in seconds, so milliseconds are divided by 1000.
            values.put(MediaStore.Video.Media.DATE_MODIFIED,
                    System.currentTimeMillis() / 1000);
            // File.length returns 0 for a path that does not exist.
            values.put(MediaStore.Video.Media.SIZE, new File(filePath).length());
            context.getContentResolver().insert(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

            /* 触发系统扫描 */
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // The scan broadcast uses a file: URI built from the raw path.
            scanIntent.setData(Uri.parse("file://" + filePath));
            context.sendBroadcast(scanIntent);
        } catch (IllegalArgumentException e) {
            Log.e("Handoff-FileVideoBrowser", "notifySystemFileChange error");
        }
    }

    /**
     * 取得当前文件列表条目数量
     *
     * @return 文件列表条目数量
     */
    @Override
    public final synchronized int getFileCount() {
        // Every count request re-queries MediaStore and rebuilds the list first.
        refreshFileList();
        return items.size();
    }

    /**
     * 向列表中加入指定文件
     *
     * @param filePath 新添加路径
     * @return 新添加文件所在位置
     */
    @Override
    public final synchronized int addOneFile(String filePath) {
        LogUtils.checkModuleLoggable("Handoff-FileVideoBrowser");
        final String[] columns = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_MODIFIED
        };

        Cursor cursor = null;
        int position = -1;
        ContentResolver resolver = context.getContentResolver();
        try {
            // Matches the single row whose _data equals the given path exactly.
            cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns,
                    MediaStore.Video.Media.DATA + " = ? ", new String[]{filePath}, null);
            if (null == cursor) {
                Log.w("Handoff-FileVideoBrowser",
                        "addOneFile: cursor is null");
                return -1;
            }
            // Only the first matching row is used; with no match the position stays -1.
            if (cursor.moveToFirst()) {
                FileInfo addInfo = new FileInfo();
                addInfo.id = cursor.getLong(0);
                addInfo.name = cursor.getString(1);
                addInfo.size = cursor.getLong(2);

                // Uses the count before increment. For example, with totalCount 12 the new file
                // gets position 12 and totalCount becomes 13.
                position = totalCount++;
                addInfo.type = position;
                addInfo.modified = CommUtils.getFileSize(addInfo.name);
                // Inserting at index 0 keeps the newest-first order that refreshFileList produces.
                items.add(0, addInfo);
                // Thumbnail creation is only queued on the VideoThumbDB worker thread, so the
                // method returns before it finishes.
                VideoThumbDB.getInstance(context).requestThumbnail(addInfo.id);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException | SQLiteException e) {
            Log.e("Handoff-FileVideoBrowser",
                    "exception:" + e.getLocalizedMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return position;
    }

    /**
     * 从列表中删除指定文件
     *
     * @param entry 需要删除的文件信息
     * @return 是否成功删除文件
     */
    @Override
    public final synchronized boolean removeFile(FileInfo entry) {
        LogUtils.checkModuleLoggable("Handoff-FileVideoBrowser");
        // Matches by case-insensitive path and removes only the first hit; returning right after
        // the removal avoids indexing the shifted list.
        synchronized (items) {
            int total = items.size();
            for (int idx = 0; idx < total; ++idx) {
                if (items.get(idx).name != null && items.get(idx).name.equalsIgnoreCase(entry.name)) {
                    // The MediaStore row is deleted only when the caller's entry has a positive
                    // id, and it is deleted by that id rather than by the list item's id.
                    if (entry.id > 0) {
                        context.getContentResolver().delete(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Video.Media._ID + "=?", new String[]{entry.id + ""});
                    }
                    items.remove(idx);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 请求取消批量获取缩略图
     *
     * @param request  已经请求的缩略图列表
     * @param callback 网络数据发送回调接口
     * @return 操作是否成功
     */
    @Override
    public final synchronized boolean cancelBatchContent(FileListMessage request,
                                                         ModelChannel callback) {
        // With no batch server yet there is nothing to cancel, so false is returned.
        if (null != batchServer) {
            return batchServer.removeRequest(request);
        } else {
            return false;
        }
    }
}
