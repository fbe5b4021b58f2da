/*
 * Caches paths of system-generated media thumbnails by media id and turns thumbnails into byte
 * arrays on FileInfo objects. Each instance starts its own HandlerThread, whose handler builds
 * thumbnails: message 0 handles a list of ids, 1 handles one id, and 2 clears the cache and
 * rebuilds everything. The constructor posts message 2 first. queryThumbnailInfo fills the cache
 * from a content query. loadThumbnail reads a cached thumbnail file when one exists; otherwise it
 * asks the subclass for a bitmap and compresses it. Subclasses supply createThumbnail and
 * createAllThumbnails, and access to thumbPaths is synchronized on the instance.
 */
package handoff.share;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.handoff11.AppLogger;
import app.handoff2.FileNameUtils;
import protocol.FileInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * 缩略图存储管理基类，请求系统创建多媒体文件缩略图并缓存缩略图文件路径，
 * 在图片与视频浏览器被引用以提供缩略图
 */
public abstract class ThumbDB {

    public ContentResolver resolver = null;
    /**
     * Raw map from boxed long media id to thumbnail file path; lookups must use a Long key to
     * match.
     */
    public HashMap thumbPaths = new HashMap<>(16);
    public HandlerThread workerThread = null;
    public Handler workerHandler = null;
    public String tag;

    /**
     * Each instance starts its own worker thread here, so creating instances repeatedly adds
     * threads.
     */
    public ThumbDB(String tag, String threadName, Context context) {
        this.tag = tag;
        resolver = context.getContentResolver();

        /* 启动缩略图工作线程 */
        workerThread = new HandlerThread(threadName);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper()) {

            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        // The list must hold Long media ids; any other object is ignored.
                        if (msg.obj instanceof List) {
                            createAllThumbnails((List<Long>) msg.obj);
                        }
                        break;
                    }
                    case 1: {
                        // The id comes from requestThumbnail as a boxed Long.
                        createSingleThumbnail((Long) msg.obj);
                        break;
                    }
                    case 2: {
                        // Clearing under the instance lock keeps loadThumbnail from reading a
                        // half-cleared map; the rebuild then runs without that lock.
                        synchronized (ThumbDB.this) {
                            thumbPaths.clear();
                        }
                        createAllThumbnails();
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        /* 发送启动消息 */
        Message msg = Message.obtain();
        // This full rebuild is queued before any other work posted to the worker.
        msg.what = 2;
        workerHandler.sendMessage(msg);
    }

    /**
     * 根据条件查询缩略图信息, 缓存起来方便查询
     */
    public final synchronized boolean queryThumbnailInfo(String selections, Uri baseUri, String[] columns) {
        Cursor cursor = null;
        try {
            // No selection arguments are used, so any values must already be in the selections
            // string.
            cursor = resolver.query(baseUri, columns, selections, null, null);
            if (null == cursor) {
                Log.w(tag, "getThumbnailInfo: cursor is null");
                return false;
            }
            // The cursor must have the media id in column 0 and the path in column 1.
            cacheThumbnailPaths(cursor);
        } catch (IllegalArgumentException | IndexOutOfBoundsException | SQLiteException e) {
            AppLogger.error(tag, "exception:" + e.getMessage());
            return false;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * 加载指定媒体文件的缩略图，并读取此缩略图文件内容到FileInfo对象的字节数组中
     *
     * @param info 媒体文件信息
     * @return 本次操作是否成功
     */
    public final boolean loadThumbnail(FileInfo info) {
        AppLogger.info(tag, "processBuildThumb loadthumbnail start:" + info.name);
        String thumbPath;
        synchronized (this) {
            // info.id is boxed to Long, matching the keys added by cacheThumbnailPaths.
            thumbPath = (String) thumbPaths.get(info.id);
        }
        File thumbFile = null;
        // A cached path is used only if it passes FileNameUtils.checkExternalFilePath; otherwise
        // the thumbnail is generated.
        if (null != thumbPath && FileNameUtils.checkExternalFilePath(thumbPath)) {
            thumbFile = new File(thumbPath);
        }
        /* 优化读取缩略图方式 */
        if ((null != thumbFile) && thumbFile.exists()) {
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(thumbFile));
                // The array is sized from available() and filled by one read call; the byte count
                // read is only logged.
                info.digest = new byte[bis.available()];
                int readCount = bis.read(info.digest);
                AppLogger.debug(tag, "loadThumbnail read info size:" + readCount);
            } catch (IOException e) {
                AppLogger.error(tag, "exception:" + e.getMessage());
                // On a read error digest is cleared, so callers never see a partly filled array.
                info.digest = null;
                return false;
            } finally {
                if (null != bis) {
                    try {
                        bis.close();
                    } catch (IOException | IllegalArgumentException | IndexOutOfBoundsException e) {
                        AppLogger.error(tag, "exception:" + e.getMessage());
                    }
                }
            }
        } else {
            AppLogger.verbose(tag, "processBuildThumb thumbnail is loading:" + info.name);
            // On a cache miss the bitmap is built synchronously on the caller's thread, and this
            // path adds nothing to thumbPaths.
            Bitmap bitmap = createThumbnail(info.id);
            if (null == bitmap) {
                Log.w(tag, "loadThumbnail: bm is null");
                return false;
            }
            /* 压缩，然后保存起来 */
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 100 gives the largest JPEG output.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            info.digest = baos.toByteArray();
        }

        return true;
    }

    /**
     * 由调用方调用系统方法创建缩略图
     *
     * @param mediaId 媒体文件id编号
     * @return 缩略图
     */
    public abstract Bitmap createThumbnail(Long mediaId);

    /**
     * 由调用方调用系统方法批量创建所有缩略图
     */
    public abstract void createAllThumbnails();

    /**
     * 为列表中尚未缓存路径的编号创建缩略图
     */
    private void createAllThumbnails(List<Long> idList) {
        synchronized (this) {
            // Only ids missing from the cache are built, under the instance lock, so loadThumbnail
            // lookups wait until the whole list is done; this method itself adds nothing to
            // thumbPaths.
            for (Long id : idList) {
                if (!thumbPaths.containsKey(id)) {
                    createThumbnail(id);
                    AppLogger.debug(tag, "createThumbnails ing: " + id);
                }
            }
        }
    }

    /**
     * 调用系统API创建指定ID缩略图并加入管理列表
     *
     * @param mediaId 多媒体文件编号
     */
    private void createSingleThumbnail(long mediaId) {
        // No cache check is made, so a cached id is rebuilt anyway.
        createThumbnail(mediaId);
    }

    /**
     * 缓存当前目录的缩略图文件路径
     *
     * @param cursor 执行查询后的Cursor
     */
    public final void cacheThumbnailPaths(Cursor cursor) {
        // The first path seen for an id is kept and later rows for it are ignored; the method does
        // no locking of its own, and queryThumbnailInfo calls it under the instance lock.
        if (cursor.moveToFirst()) {
            do {
                long hostId = cursor.getLong(0);
                if (!thumbPaths.containsKey(hostId)) {
                    String filePath = cursor.getString(1);
                    thumbPaths.put(hostId, filePath);
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * 通知系统缩略图
     *
     * @param id 缩略图编号
     */
    public final void requestThumbnail(long id) {
        // Queues what 1 for the worker thread and returns at once; no result is reported back.
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = id;
        workerHandler.sendMessage(msg);
    }

}
