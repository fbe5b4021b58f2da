/*
 * Holds a one-slot thumbnail cache (cachedPath, cachedBitmap) shared with FileThumbnailTask. It
 * also has helpers that decode large images with subsampling and take a screenshot of the whole
 * display. A single background HandlerThread starts when the class loads and runs queued work in
 * order. startAnimation cancels any queued clearTask and then posts the crossing animation to that
 * thread, and clearTask empties the cache.
 */
package app.handoff15;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.huawei.pcassistant.contentshare.pictureshare.ui.animation.CrossingAnimManager;
import com.huawei.screenrecorder.activities.SurfaceControlEx;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import util.CommUtils;
import util.LogUtils;

/**
 * AnimationUtils
 */
public final class AnimationUtils2 {
    private static final String TAG = "anim-AnimationUtils";

    /**
     * Written by FileThumbnailTask.run and cleared by clearTask; a path equal to the task's file
     * lets that task skip decoding and use cachedBitmap.
     */
    public static String cachedPath = null;
    public static Bitmap cachedBitmap = null;
    public static Handler handler;
    static {
        HandlerThread handlerThread = new HandlerThread("AnimationUtilsThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

    }
    /**
     * Converts the file size to whole megabytes and derives a subsample factor of six per full 50
     * MB. For example, 120 MB gives 120 / 50 = 2, so inSampleSize is 12 and each side shrinks by
     * that factor. Files under 50 MB give 0, which BitmapFactory treats as no subsampling.
     */
    public static Bitmap loadSampledBitmap(final String path) {
        // original byte size
        final long originSize = CommUtils.getFileSize(path);

        // size in MB, formatted with a fixed decimal separator so it can be parsed back
        final int bitmapSize = (int) (Double.valueOf(
            new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US))
                .format(originSize / 1048576.0))).doubleValue();

        int imageInSampleSize = bitmapSize / 50;

        LogUtils.logInfo(TAG, "image inSampleSize is:"
            + imageInSampleSize * 6 + "bitmap size is:" + bitmapSize);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = imageInSampleSize * 6;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Returns null when the window service is not a WindowManager. Otherwise it requests a
     * screenshot of the full real display area, at its real pixel size and current rotation.
     */
    public static Bitmap captureScreen(final Context context) {
        Bitmap returnBitmap = null;
        Object object = context.getSystemService(Context.WINDOW_SERVICE);
        if (!(object instanceof WindowManager)) {
            Log.e(TAG, "getAnimBitmap getPhoneScreen wm is null !");
            return returnBitmap;
        }
        WindowManager wm = (WindowManager) object;
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(outMetrics);
        int height = outMetrics.heightPixels;
        int width = outMetrics.widthPixels;
        Rect rect = new Rect(0, 0, width, height);
        return SurfaceControlEx.screenshot(rect, width, height,
            wm.getDefaultDisplay().getRotation());
    }

    /**
     * startAnimation
     *
     * @param context context
     * @param originalBitmap originalBitmap
     */
    public synchronized static void startAnimation(final Context context,
        final Bitmap originalBitmap) {
        // Both null checks return before anything is queued, so no animation starts.
        if (originalBitmap == null) {
            Log.e(TAG, "processAnimation : originalBitmap is null !");
            return;
        }
        if (context == null) {
            Log.e(TAG, "processAnimation : context is null !");
            return;
        }
        handler.removeCallbacks(clearTask);
        handler.post(new Runnable() {
            @Override
            public final void run() {
                LogUtils.logInfo(TAG, "Going to start CrossingAnim !!!");
                CrossingAnimManager.getInstance().startAnim(context, originalBitmap);
            }
        });
    }

    /**
     * Resets the shared cache so the next FileThumbnailTask decodes its file again.
     */
    public static Runnable clearTask = new Runnable() {
        @Override
        public final void run() {
            cachedPath = null;
            cachedBitmap = null;
        }
    };

}
