/*
 * Turns an image or video file into a bitmap scaled to fit the screen and hands it to
 * CrossingAnimManager to start the crossing animation. The result passes through the static
 * AnimationUtils2.cachedPath and cachedBitmap fields, which run fills, then reads and clears in
 * the same call, so each stored bitmap is used once. When no bitmap can be produced, the default
 * send-file drawable is drawn into a 3:2 bitmap sized from the real display instead. If that
 * drawable is not a vector drawable, no animation starts.
 */
package app.handoff15;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.media.MediaMetadataRetriever;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.contentshare.pictureshare.ui.animation.CrossingAnimManager;

import java.io.IOException;

import util.CommUtils;
import util.LogUtils;

public final class FileThumbnailTask implements Runnable {
    private static final String TAG = "anim-AnimationUtils";

    /**
     * Used for display metrics, the window service and resource lookup, so it must stay valid
     * until run finishes.
     */
    public final Context context;
    public final String filePath;
    public FileThumbnailTask(final Context context,
        final String filePath) {
        this.context = context;
        this.filePath = filePath;
    }

    @Override
    public final void run() {
        // Every path through run clears cachedPath before it ends, so a match here means another
        // caller, or a run still in progress, recorded this path; its cachedBitmap is then used
        // without decoding again.
        if (AnimationUtils2.cachedPath != null && AnimationUtils2.cachedPath.equals(filePath)) {
            LogUtils.logInfo(TAG, "cacheBitmap no need to cache :end !!!");
        } else {
            // The path is recorded before decoding, even if decoding later fails.
            AnimationUtils2.cachedPath = filePath;
            Bitmap bitmap = null;
            if (FileTypes.isImage(filePath)) {
                LogUtils.logInfo(TAG, "cacheBitmap filePath : Image");
                try {
                    // decodeFile returns null rather than throwing when the file cannot be
                    // decoded, so the sampled loader gets a second chance on null too.
                    bitmap = BitmapFactory.decodeFile(filePath);
                    if (bitmap == null) {
                        bitmap = AnimationUtils2.loadSampledBitmap(filePath);
                    }
                } catch (OutOfMemoryError outOfMemoryError) {
                    // The sampled retry always happens. If it also fails, bitmap stays null and
                    // the default background is used.
                    // if too big for memory,
                    // we calculate SampleSize and small it first
                    bitmap = AnimationUtils2.loadSampledBitmap(filePath);
                    if (bitmap == null) {
                        Log.e(TAG, "getImageThumbnail error2");
                    }
                }
            } else if (FileTypes.isVideo(filePath)) {
                LogUtils.logInfo(TAG, "cacheBitmap filePath : Video");
                // The retriever is released whether or not setDataSource succeeded, because its
                // runtime exceptions are caught below.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(filePath);
                    // The no-argument getFrameAtTime returns a representative frame chosen by the
                    // retriever, not a specific timestamp; it may return null, which leads to the
                    // default background.
                    bitmap = retriever.getFrameAtTime();
                } catch (IllegalArgumentException ex) {
                    Log.e(TAG,
                        "mediaMetadataRetriever.setDataSource exception" + ex.getMessage());
                } catch (IndexOutOfBoundsException e) {
                    Log.e(TAG,
                        "mediaMetadataRetriever.setDataSource exception" + e.getMessage());
                } catch (RuntimeException e) {
                    Log.e(TAG,
                        "mediaMetadataRetriever.setDataSource exception" + e.getMessage());
                }
                try {
                    retriever.release();
                } catch (IOException ioException) {
                    Log.e(TAG,
                        "mediaMetadataRetriever.release exception" + ioException);
                }
            } else {
                LogUtils.logInfo(TAG, "cacheBitmap filePath : UnKnown");
            }

            Bitmap newBitmap = null;
            if (bitmap == null) {
                Log.e(TAG, "compressBitmap bitmap is null");
            } else {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;
                // Guards the divisions below; with a zero dimension newBitmap stays null.
                if (screenWidth == 0 || screenHeight == 0) {
                    Log.e(TAG, "compressBitmap: screenWidth "
                        + screenWidth + " screenHeight " + screenHeight);
                } else {
                    int imageWidth = bitmap.getWidth();
                    int imageHeight = bitmap.getHeight();
                    if (imageHeight == 0 || imageWidth == 0) {
                        Log.e(TAG, "compressBitmap: imageHeight "
                            + imageHeight + " imageWidth " + imageWidth);
                    } else {
                        float rate;
                        // Aspect ratios are compared in float so integer division does not
                        // truncate them; the image is scaled by whichever side fills the screen
                        // first, so it fits inside the screen. Example: a 4000x3000 image (1.33)
                        // on a 1080x2340 screen (0.46) is relatively wider, so rate = 1080/4000 =
                        // 0.27, giving 1080x810.
                        if ((imageWidth * 1.0f) / (imageHeight) >= (screenWidth * 1.0f)
                            / (screenHeight)) {
                            rate = (screenWidth * 1.0f) / (imageWidth);
                        } else {
                            // Taller images scale to screen height instead; e.g. 1000x3000 on
                            // 1080x2340 gives rate 0.78, about 780x2340. Images smaller than the
                            // screen are enlarged, since rate can exceed 1.
                            rate = (screenHeight * 1.0f) / (imageHeight);
                        }
                        LogUtils.logInfo(TAG, "compress bitmap Rate = " + rate);
                        Matrix matrix = new Matrix();
                        matrix.postScale(rate, rate);
                        // With filter set to true, the scaled copy is smoothed rather than
                        // nearest-neighbour sampled.
                        newBitmap = Bitmap.createBitmap(bitmap,
                            0, 0, imageWidth, imageHeight, matrix, true);
                    }
                }
            }
            // Stored even when null, so the read below falls through to the default background.
            AnimationUtils2.cachedBitmap = newBitmap;
        }

        // Read into a local and then clear both shared fields, so a later run for the same path
        // decodes again.
        Bitmap cachedBitmapInner = AnimationUtils2.cachedBitmap;
        AnimationUtils2.cachedPath = null;
        AnimationUtils2.cachedBitmap = null;

        if (cachedBitmapInner == null) {
            Log.e(TAG, "Get File Thumb bitmap is null ");
            Drawable defaultThumbPictureBg = ContextCompat.getDrawable(context, R.drawable.default_send_file_bg);
            Bitmap defaultThumbPictureBgBitmap = null;
            // Only vector drawables are rendered; any other type leaves the bitmap null and run
            // returns at the check below without animating.
            if (defaultThumbPictureBg instanceof VectorDrawable
                || defaultThumbPictureBg instanceof VectorDrawableCompat) {
                DisplayMetrics outMetrics = new DisplayMetrics();
                Object object = context.getSystemService(Context.WINDOW_SERVICE);
                if (object instanceof WindowManager) {
                    WindowManager windowManager = (WindowManager) object;
                    Display display = windowManager.getDefaultDisplay();
                    // getRealMetrics includes system decoration areas, unlike the resource display
                    // metrics used for scaling above.
                    display.getRealMetrics(outMetrics);
                    int windowRealHeight = outMetrics.heightPixels;
                    int windowRealWidth = outMetrics.widthPixels;
                    // Keeps a 3:2 shape: portrait 1080x2340 gives 1080x720; landscape 2340x1080
                    // gives 1620x1080.
                    if (windowRealHeight > windowRealWidth) {
                        defaultThumbPictureBgBitmap = Bitmap.createBitmap(windowRealWidth,
                            CommUtils.floatToInt((windowRealWidth / 1.5f)),
                            Bitmap.Config.ARGB_8888);
                    } else {
                        defaultThumbPictureBgBitmap = Bitmap.createBitmap(
                            CommUtils.floatToInt(1.5f * windowRealHeight),
                            windowRealHeight, Bitmap.Config.ARGB_8888);
                    }
                    Canvas canvas = new Canvas(defaultThumbPictureBgBitmap);
                    // Bounds must match the canvas, or the drawable would draw at its own size.
                    defaultThumbPictureBg.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    defaultThumbPictureBg.draw(canvas);
                }
            }

            if (defaultThumbPictureBgBitmap == null) {
                Log.e(TAG, "default bitmap is null");
                return;
            }
            cachedBitmapInner = defaultThumbPictureBgBitmap;
        }

        LogUtils.logInfo(TAG, "Going to start CrossingAnim !!!");
        // Reached with a non-null bitmap: either the scaled file bitmap or the drawn default.
        CrossingAnimManager.getInstance().startAnim(context, cachedBitmapInner);
    }
}
