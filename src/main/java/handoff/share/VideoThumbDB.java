/*
 * Video form of ThumbDB, created once through getInstance. createThumbnail asks the MediaStore for
 * a micro thumbnail of one video and caches its file path. createAllThumbnails fills the cache
 * with every video thumbnail path. FileVideoBrowser uses this class to load and request
 * thumbnails.
 */
package handoff.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;

/**
 * 视频的缩略图存储管理类，请求系统创建多媒体文件的缩略图并从数据库查询缩略图文件路径
 */
public final class VideoThumbDB extends ThumbDB {

    public static VideoThumbDB instance = null;

    public VideoThumbDB(Context context) {
        super("Handoff-VideoThumbDB", "VideoThumbDB", context);
    }

    /**
     * 取得本类的唯一实例
     *
     * @param context Android上下文对象
     * @return 本类的唯一实例引用
     */
    public synchronized static VideoThumbDB getInstance(Context context) {
        if (null == instance) {
            Log.w("Handoff-VideoThumbDB",
                    "getInstance: video thumb db is null");

            instance = new VideoThumbDB(context);
        }
        return instance;
    }

    /**
     * 调用系统API创建指定ID缩略图并加入管理列表
     *
     * @param mediaId 多媒体文件编号
     */
    @Override
    public final Bitmap createThumbnail(Long mediaId) {
        // The bitmap may be null; the path lookup runs regardless, and loadThumbnail treats null
        // as failure.
        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, mediaId,
                MediaStore.Video.Thumbnails.MICRO_KIND, null);
        StringBuilder selection = new StringBuilder(16);
        // For id 42 the selection reads (video_id=42), which limits the query to that video's
        // thumbnail rows.
        selection.append("(").append(MediaStore.Video.Thumbnails.VIDEO_ID).append("=")
                .append(mediaId.toString()).append(")");
        String[] columns = new String[]{
                MediaStore.Video.Thumbnails.VIDEO_ID,
                MediaStore.Video.Thumbnails.DATA,
                MediaStore.Video.Thumbnails.KIND
        };
        queryThumbnailInfo(selection.toString(), MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, columns);
        return bitmap;
    }

    /**
     * 查询当前所有的缩略图信息
     */
    @Override
    public final void createAllThumbnails() {
        String[] columns = new String[]{
                MediaStore.Video.Thumbnails.VIDEO_ID,
                MediaStore.Video.Thumbnails.DATA,
                MediaStore.Video.Thumbnails.KIND
        };
        // A null selection returns all rows, so this reloads every path after the worker has
        // cleared the map.
        queryThumbnailInfo(null, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, columns);
    }

}
