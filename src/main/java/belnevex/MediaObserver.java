/*
 * Receives inotify events for one directory and turns create, delete and move events on image
 * files into a JSON change notice sent through ResponseSender.broadcastToAll. onEvent joins the
 * event's relative name to the watched path and drops names that do not end in one of the first
 * six HandoffUtils.IMAGE_EXTENSIONS entries. It then masks the event code and maps removals and
 * moves out to "delete", and creations and moves in to "update". On a move out it also asks the
 * shared FileWatcherRegistry to stop the observers for the moved entry, or for this directory once
 * it no longer exists.
 */
package belnevex;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.HandoffUtils;
import util.LogUtils;

/**
 * Inner FileObserver of media watcher
 */
public final class MediaObserver extends FileObserver {
    public static final String TAG = "BelneVex-"
            + MediaObserver.class.getSimpleName();
    /**
     * The watched directory as passed in; FileWatcherRegistry passes its canonical form, which is
     * also the form its stopWatchingPath call matches against.
     */
    public String path;

    /**
     * constructor
     *
     * @param path
     *            watch target path
     */
    public MediaObserver(String path) {
        super(path);
        this.path = path;
    }

    /**
     * Send message when media file has changed
     *
     * @param filePath
     *            full path of image
     * @param eventType
     *            image change type, 2 means delete, others mean update
     */
    public void notifyMediaChanged(String filePath, int eventType) {
        LogUtils.logInfo(TAG, "Notify home vision media has changed.");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("filePath", filePath);
            // Only the value 2 yields "delete"; onEvent passes 2 for DELETE and MOVED_FROM, and 1
            // for CREATE and MOVED_TO.
            jsonObject.put("changeType", eventType == 2 ? "delete" : "update");
            ResponseSender.broadcastToAll(9, jsonObject);
        } catch (JSONException e) {
            Log.e(TAG, "Occur json error when notify media changed.");
        }
    }

    @Override
    public void onEvent(int event, String path) {
        String fullPath;

        // A null name means there is no child path to report, so the event is ignored.
        if (path == null) {
            return;
        }

        fullPath = this.path + File.separator + path;
        // 当前文件不是图片格式时，不发送通知
        boolean isImageFile = false;
        if (fullPath != null && !fullPath.isEmpty()) {
            String[] suffixes = HandoffUtils.IMAGE_EXTENSIONS;
            // The extension is compared against the lower-cased path, so "IMG.JPG" matches a
            // lower-case entry; only indexes 0 to 5 of the array are checked.
            for (int index = 0; index < 6; index++) {
                if (fullPath.toLowerCase(Locale.ROOT).endsWith(suffixes[index])) {
                    isImageFile = true;
                    break;
                }
            }
        }
        if (!isImageFile) {
            return;
        }

        File tempFile = new File(fullPath);
        File watchFile = new File(this.path);

        // 0xFFF的含义是用于保留event的后12位（低12位用于标识不同事件）
        switch (event & 0xFFF) {
            case FileObserver.MOVED_FROM:
                // 如果被移走的是目录，停止对其的监控
                if ((event & 0x40000000) != 0) { // inotify IN_ISDIR flag
                    FileWatcherRegistry.Holder.INSTANCE.stopWatchingPath(fullPath);
                }

                // 如果被监听的目录已不存在，则停止监听该目录
                if (!watchFile.exists()) {
                    // this.path is the registry's own key, so this stops and removes this observer
                    // itself.
                    FileWatcherRegistry.Holder.INSTANCE.stopWatchingPath(this.path);
                }
                // The move out is reported as a deletion even after the observers have been
                // stopped.
                notifyMediaChanged(fullPath, 2);
                LogUtils.checkModuleLoggable(TAG);
                break;
            case FileObserver.MOVED_TO:
                // 文件移入时触发
                notifyMediaChanged(fullPath, 1);
                LogUtils.checkModuleLoggable(TAG);
                break;
            case FileObserver.CREATE:
                // 文件创建时触发
                notifyMediaChanged(fullPath, 1);
                LogUtils.checkModuleLoggable(TAG);
                break;
            case FileObserver.DELETE:
                // 文件或目录删除时触发
                notifyMediaChanged(fullPath, 2);
                LogUtils.checkModuleLoggable(TAG);
                break;
            default:
                break;
        }
    }
}
