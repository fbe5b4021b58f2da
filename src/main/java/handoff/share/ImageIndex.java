/*
 * Keeps an in-memory list of the images that a MediaStore query finds, and serves pages of that
 * list with thumbnails. loadImageInfos appends one FileInfo per matching row to fileInfos and that
 * row's path to imgPaths, so the two lists stay parallel. refreshImageInfos empties both lists
 * before reloading, and getPhotoInfos reads entries by position. All three methods synchronize on
 * the shared instance, so a page is never read from a list that is half reloaded.
 */
package handoff.share;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import app.handoff15.FileUtils;

import protocol.FileInfo;

import util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public final class ImageIndex {
    /**
     * Process-wide singleton. The Context passed to the first getInstance call is the one kept for
     * all later queries.
     */
    public static ImageIndex instance;
    /**
     * fileInfos and imgPaths describe the same image at the same index, and each entry's type
     * equals that index.
     */
    public ArrayList fileInfos;
    public ArrayList imgPaths;
    public Context mContext;

    public ImageIndex(Context context) {
        this.mContext = context;
        this.fileInfos = new ArrayList(16);
        this.imgPaths = new ArrayList(16);
    }

    public static synchronized ImageIndex getInstance(Context context) {
        ImageIndex imageIndex;
        synchronized (ImageIndex.class) {
            // The instance is created lazily. Once it exists, the context argument of later calls
            // is ignored.
            if (instance == null) {
            	instance = new ImageIndex(context);
            	LogUtils.checkModuleLoggable("d");
            }
            imageIndex = instance;
        }
        return imageIndex;
    }

    public final synchronized boolean loadImageInfos() {
        String localPath;
        localPath = Environment.getExternalStorageDirectory().toString();
        // Builds a WHERE clause that keeps rows whose _data starts with the storage root followed
        // by DCIM/Camera, Pictures/, Download/ or the share directory, and whose mime_type is
        // JPEG, PNG or BMP. The trailing % turns each LIKE into a prefix match.
        StringBuilder buf = new StringBuilder(16);
        buf.append("(");
        buf.append("_data");
        buf.append(" like '");
        buf.append(localPath);
        buf.append("/DCIM/Camera");
        buf.append("%' ");
        buf.append(" or ");
        buf.append("_data");
        buf.append(" like '");
        buf.append(localPath);
        buf.append("/Pictures/");
        buf.append("%' ");
        buf.append(" or ");
        buf.append("_data");
        buf.append(" like '");
        buf.append(localPath);
        buf.append("/Download/");
        buf.append("%' ");
        buf.append(" or ");
        buf.append("_data");
        buf.append(" like '");
        buf.append(localPath);
        buf.append(FileUtils.shareDirPath);
        buf.append("%')");
        buf.append(" and (");
        buf.append("mime_type");
        buf.append("='image/jpeg'");
        buf.append(" or ");
        buf.append("mime_type");
        buf.append("='image/png'");
        buf.append(" or ");
        buf.append("mime_type");
        buf.append("='image/bmp')");
        Cursor c = null;
        try {
            // Rows come back newest first by date_modified, with ties ordered by path, so index 0
            // is the most recently modified image.
            c = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data", "date_modified"}, buf.toString(), null, "date_modified desc, _data asc");
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        FileInfo fi = new FileInfo();
                        // Columns are read by position in projection order: 0 is _id, 1 is _data
                        // (the path) and 2 is date_modified.
                        fi.id = c.getLong(0);
                        fi.name = c.getString(1);
                        fi.size = c.getLong(2);
                        // type records the entry's position: after three rows have been added, the
                        // fourth row gets type 3. This method appends without clearing, so reloads
                        // go through refreshImageInfos.
                        fi.type = this.fileInfos.size();
                        this.fileInfos.add(fi);
                        this.imgPaths.add(fi.name);
                    } while (c.moveToNext());
                }
            } else {
                Log.w("d", "getImageInfo: cursor is null");
                // A null cursor is the only case that returns false. A caught query exception
                // still returns true and keeps any rows added before it.
                return false;
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException | SQLiteException e) {
            Log.e("d", "excpetion:" + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return true;
    }

    public final synchronized void refreshImageInfos() {
        LogUtils.logInfo("d", "start refreshFileInfo");
        this.fileInfos.clear();
        this.imgPaths.clear();
        loadImageInfos();
        LogUtils.logInfo("d", "end refreshFileInfo");
    }

    /**
     * Returns the entries at indices beginIndex through beginIndex+count-1. Indices out of range
     * are caught and skipped, so with 10 entries, beginIndex 8 and count 5 return only entries 8
     * and 9, and a count of zero or less returns an empty list.
     */
    public final synchronized List<FileInfo> getPhotoInfos(int beginIndex, int count) {
        ArrayList<FileInfo> retList;
        LogUtils.checkModuleLoggable("d");
        retList = new ArrayList<>(16);
        for (int MsgIndex = beginIndex; MsgIndex < beginIndex + count; MsgIndex++) {
            try {
                // The clone, not the stored entry, is what goes to loadThumbnail and into the
                // result.
                FileInfo photoInfo = ((FileInfo) this.fileInfos.get(MsgIndex)).clone();
                ImageThumbDB.getInstance(this.mContext).loadThumbnail(photoInfo);
                retList.add(photoInfo);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                Log.e("d", "getPhotoInfoWithThumb RuntimeException : " + e.getMessage());
            }
        }
        LogUtils.checkModuleLoggable("d");
        return retList;
    }
}
