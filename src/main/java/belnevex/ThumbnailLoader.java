/*
 * Produces a JPEG thumbnail byte array for a FileInfo and stores it in its thumb field.
 * loadThumbnail first asks MediaStore for the system mini thumbnail, using fileId parsed as a
 * long. If that gives nothing, it decodes the file itself through decodeScaledBitmap, downsampled
 * to maxWidth. It then lowers the JPEG quality step by step until the bytes fit in 10 KB or the
 * step limit is reached. A result of either kind that is over 512 KB is replaced by an empty
 * array.
 */
package belnevex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.huawei.pcassistant.common.OneHopApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Optional;

import util.LogUtils;

public final class ThumbnailLoader {
    /**
     * 内部类静态实例类
     */
    public static final class Holder {
        public static ThumbnailLoader INSTANCE = new ThumbnailLoader();
    }

    public static final String LOG_TAG = "BelneVex-"
            + ThumbnailLoader.class.getSimpleName();

    public ThumbnailLoader() {
    }

    /**
     * 按目标宽度解码并缩放图片
     *
     * @param filePath
     *            图片路径
     * @param reqWidth
     *            目标宽度
     * @return 解码后的图片
     */
    public Optional<Bitmap> decodeScaledBitmap(String filePath, int reqWidth) {
        // An empty or null path gives an empty Optional without touching the file system.
        if (TextUtils.isEmpty(filePath)) {
            return Optional.empty();
        }
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight, so the scale can be chosen before
        // any pixels are allocated.
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bitmapOptions);

        // 缩放策略：按宽度优先等比缩放
        if (reqWidth > 0 && bitmapOptions.outWidth > reqWidth) {
            // Adding one keeps the scaled width at or below reqWidth; for example, outWidth 4000
            // and reqWidth 1000 give inSampleSize 5, and an outHeight of 3000 is recorded as 600.
            bitmapOptions.inSampleSize = (bitmapOptions.outWidth / reqWidth) + 1;
            bitmapOptions.outWidth = reqWidth;
            bitmapOptions.outHeight = bitmapOptions.outHeight / bitmapOptions.inSampleSize;
        }

        bitmapOptions.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel and has no alpha channel, which halves the memory of
        // ARGB_8888.
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        // decodeFile gives null on an unreadable file, and that becomes an empty Optional.
        return Optional.ofNullable(BitmapFactory.decodeFile(filePath, bitmapOptions));
    }

    /**
     * 加载当前文件的压缩缩略图
     *
     * @param fileInfo
     *            文件内容item数据
     * @param maxWidth
     *            每组图片的最大宽度
     */
    public void loadThumbnail(FileInfo fileInfo, int maxWidth) {
        // A maxWidth of 0 passes this check; decodeScaledBitmap then skips scaling and decodes at
        // full size.
        if (maxWidth < 0) {
            Log.w(LOG_TAG, "Load thumbnail failed because of file is null.");
            return;
        } else {
            // 当前文件存在，开始加载
            LogUtils.checkModuleLoggable(LOG_TAG);
        }

        // 使用ContentResolver获取系统缩略图
        Bitmap bitmap = null;
        ContextThemeWrapper themeContext;

        try {
                themeContext = OneHopApplication.themeContext;
                if (themeContext != null) {
                    // Stays null when themeContext is null or MediaStore has no thumbnail, which
                    // sends the code to the fallback decode below.
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(themeContext
                            .getContentResolver(), Long.parseLong(fileInfo.fileId),
                            MediaStore.Images.Thumbnails.MINI_KIND, null);
                }
        } catch (NumberFormatException e) {
            // A fileId that is not numeric is logged and treated the same as a missing system
            // thumbnail.
            Log.e(LOG_TAG, "loadThumbnail: Number format exception");
        }

        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            if (bitmap == null) {
                LogUtils.checkModuleLoggable(LOG_TAG);
                // 兼容方案 2：自行透过android.graphics权限下的BitmapFactory对图档动态解码产生缩图
                bitmap = decodeScaledBitmap(fileInfo.filePath, maxWidth).orElse(null);
                if (bitmap == null) {
                    Log.w(LOG_TAG, "Load thumbnail failed because of bitmap is null.");
                    return;
                }

                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                int compressQuality = 90; // 压缩率
                int maxThumbnailSize = 10 * 1024; // 单个图片缩略图最大为10KB
                final int LOWEST_QUALITY_NUM = 9; // 压缩次数上限
                final int COMPRESS_INCREASEMENT = 10; // 压缩阶数
                int compressCount = 1; // 压缩次数

                // 图片大小不满足要求时，压缩图片
                while (outputStream.toByteArray().length > maxThumbnailSize
                        && compressCount < LOWEST_QUALITY_NUM) {
                    // Each pass discards the previous bytes and recompresses at 10 points lower;
                    // with compressCount starting at 1 and stopping at 9, there are at most eight
                    // passes, ending at quality 10, even if the result is still over 10 KB.
                    outputStream.reset();
                    compressQuality -= COMPRESS_INCREASEMENT;
                    bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, outputStream);
                    compressCount++;
                }
            } else {
                // 如果成功获取到缩略图，则直接压缩后缓存
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            }

            // 缩略图太大表示生成失败
            if (outputStream.toByteArray().length > 512 * 1024) {
                // A thumbnail over 512 KB is stored as a zero-length array rather than left unset;
                // either way the bitmap is recycled next, so it cannot be used after this method.
                fileInfo.thumb = new byte[0].clone();
                Log.e(LOG_TAG,
                        "Generate thumbnail failed, thumbnail size too large. File id : "
                                + fileInfo.fileId);
            } else {
                // ItemData保存缩略图
                fileInfo.thumb = outputStream.toByteArray().clone();
            }

            // 释放内存
            bitmap.recycle();
            LogUtils.checkModuleLoggable(LOG_TAG);

        } catch (OutOfMemoryError | IOException e) {
            // OutOfMemoryError from decoding or compressing is caught here, which leaves
            // fileInfo.thumb unchanged.
            Log.e(LOG_TAG, "Load thumbnail failed with exception.");
        }
    }
}
