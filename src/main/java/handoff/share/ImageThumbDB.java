/*
 * Image form of ThumbDB, created once through getInstance. createThumbnail asks the MediaStore for
 * a micro thumbnail of one image and then caches that image's thumbnail file path.
 * createAllThumbnails loads the paths of all image thumbnails into the cache that the base class
 * reads.
 */
package handoff.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import util.LogUtils;

/**
 * 图片的缩略图存储管理类，请求系统创建多媒体文件的缩略图并从数据库查询缩略图文件路径
 */
public final class ImageThumbDB extends ThumbDB {

    public static ImageThumbDB instance = null;

    public ImageThumbDB(Context context) {
        super("Handoff-ImageThumbDB", "ImageThumbDB", context);
    }

    /**
     * 取得本类的唯一实例
     *
     * @param context Android上下文对象
     * @return 本类的唯一实例引用
     */
    public synchronized static ImageThumbDB getInstance(Context context) {
        if (null == instance) {
            LogUtils.checkModuleLoggable("Handoff-ImageThumbDB");
            instance = new ImageThumbDB(context);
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
        // The bitmap may be null; the path query below runs either way.
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, mediaId,
                MediaStore.Images.Thumbnails.MICRO_KIND, null);
        StringBuilder selection = new StringBuilder(16);
        // For id 42 the selection reads (image_id=42). Only the first row per id is cached, so a
        // path already cached is kept.
        selection.append("(").append(MediaStore.Images.Thumbnails.IMAGE_ID).append("=")
                .append(mediaId.toString()).append(")");
        String[] columns = new String[]{
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.DATA,
                MediaStore.Images.Thumbnails.KIND
        };
        queryThumbnailInfo(selection.toString(), MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, columns);
        return bitmap;
    }

    /**
     * 查询当前所有的缩略图信息
     */
    @Override
    public final void createAllThumbnails() {
        String[] columns = new String[]{
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.DATA,
                MediaStore.Images.Thumbnails.KIND
        };
        queryThumbnailInfo(null, MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, columns);
    }

}
