/*
 * Static drawing helpers for trimming a path to part of its length, reading the scale of a matrix,
 * resizing a bitmap, saving a canvas layer and reading screen density. The path and matrix helpers
 * reuse per-thread PathMeasure, Path and float-array instances from the ThreadLocal caches, so
 * they allocate nothing per call and threads never share them. trimPath builds its result in the
 * cached paths and then copies it into outPath, so the caller's path is changed in place.
 */
package app.lottie.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import com.airbnb.lottie.AsyncUpdates;

import java.io.Closeable;

public final class GraphicsUtils {

    /**
     * One PathMeasure per thread, created on the first get, so trimPath can measure a path without
     * allocating.
     */
    public static final ThreadLocal<PathMeasure> pathMeasureCache = new ThreadLocal() {
        public PathMeasure initialValue() {
            return new PathMeasure();
        }
    };
    /**
     * Per-thread path that receives the main trimmed segment before it is copied back to the
     * caller.
     */
    public static final ThreadLocal<Path> pathCache = new ThreadLocal() {
        public Path initialValue() {
            return new Path();
        }
    };

    /**
     * Per-thread path for the second segment when the trimmed range wraps past the end of the
     * path.
     */
    public static final ThreadLocal<Path> tempPathCache = new ThreadLocal() {
        public Path initialValue() {
            return new Path();
        }
    };

    /**
     * Two x,y pairs that getScale maps through a matrix.
     */
    public static final ThreadLocal<float[]> matrixPointsCache = new ThreadLocal<float[]>() {
        public float[] initialValue() {
            return new float[4];
        }
    };

    /**
     * About 0.7071, so the point (SQRT_2_OVER_2, SQRT_2_OVER_2) lies at distance 1 from the
     * origin.
     */
    public static final float SQRT_2_OVER_2 = ((float) (Math.sqrt(2.0d) / 2.0d));

    /**
     * startValue and endValue are fractions of the path length, and contentLength is an extra
     * offset that is also multiplied by the length. The kept range may wrap past the end of the
     * path back to its start.
     */
    public static void trimPath(Path outPath, float startValue, float endValue, float contentLength) {
        AsyncUpdates asyncUpdates = com.airbnb.lottie.c_2.a;
        PathMeasure measureToTrim = pathMeasureCache.get();
        Path modifiedPath = pathCache.get();
        Path segmentPath = tempPathCache.get();
        measureToTrim.setPath(outPath, false);
        float length = measureToTrim.getLength();
        // A start of 1 with an end of 0 leaves the path untouched.
        if (startValue != 1.0f || endValue != 0.0f) {
            // Paths shorter than 1 unit, and ranges within 0.01 of the whole length, are also left
            // as they are.
            if (length < 1.0f || Math.abs((endValue - startValue) - 1.0f) < 0.01d) {
                return;
            }
            float start = startValue * length;
            float end = endValue * length;
            boolean endShortened = true;
            // Taking min and max keeps the range ordered even when start and end are given
            // reversed.
            float newStart = Math.min(start, end) + (contentLength * length);
            float newEnd = Math.max(start, end) + (contentLength * length);
            // floorMod works on ints, so fractions are dropped. For example, with length 100, a
            // range of 130.5 to 170 becomes 30 to 70.
            if (newStart >= length && newEnd >= length) {
                newStart = LottieUtils.floorMod(newStart, length);
                newEnd = LottieUtils.floorMod(newEnd, length);
            }
            if (newStart < 0.0f) {
                newStart = LottieUtils.floorMod(newStart, length);
            }
            if (newEnd < 0.0f) {
                newEnd = LottieUtils.floorMod(newEnd, length);
            }
            // A range that wraps to zero width empties the path.
            if (newStart == newEnd) {
                outPath.reset();
                return;
            }
            if (newStart < newEnd) {
                endShortened = false;
            }
            // If the start now lies after the end, the range crosses the end of the path. For
            // length 100, 90 to 20 becomes -10 to 20.
            if (endShortened) {
                newStart -= length;
            }
            modifiedPath.reset();
            // PathMeasure pins distances to 0..length, so a negative start or an overlong end
            // gives only the part inside the path. The blocks below add the wrapped part.
            measureToTrim.getSegment(newStart, newEnd, modifiedPath, true);
            // For length 100 and a range of 80 to 130, this adds 0 to 30 to the 80 to 100 already
            // taken.
            if (newEnd > length) {
                segmentPath.reset();
                measureToTrim.getSegment(0.0f, newEnd % length, segmentPath, true);
                modifiedPath.addPath(segmentPath);
            } else if (newStart < 0.0f) {
                segmentPath.reset();
                measureToTrim.getSegment(newStart + length, length, segmentPath, true);
                modifiedPath.addPath(segmentPath);
            }
            outPath.set(modifiedPath);
        }
    }

    /**
     * Ignores a null argument, rethrows unchecked exceptions and swallows checked ones from close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Maps a vector of length 1 and returns its mapped length. Subtracting the mapped origin
     * cancels any translation, so a uniform scale of 2 gives points (0,0) and (1.414,1.414) and a
     * result of 2.
     */
    public static float getScale(Matrix matrix) {
        float[] points = matrixPointsCache.get();
        points[0] = 0.0f;
        points[1] = 0.0f;
        float f = SQRT_2_OVER_2;
        points[2] = f;
        points[3] = f;
        matrix.mapPoints(points);
        return (float) Math.hypot(points[2] - points[0], points[3] - points[1]);
    }

    /**
     * Returns the same bitmap when the size already matches. Otherwise the original is recycled,
     * so the caller must use only the returned bitmap.
     */
    public static Bitmap resizeBitmapIfNeeded(Bitmap originalBitmap, int requestedWidth, int requestedHeight) {
        if (originalBitmap.getWidth() == requestedWidth && originalBitmap.getHeight() == requestedHeight) {
            return originalBitmap;
        }
        Bitmap newBitmap = Bitmap.createScaledBitmap(originalBitmap, requestedWidth, requestedHeight, true);
        originalBitmap.recycle();
        return newBitmap;
    }

    public static void saveLayer(Canvas canvas, RectF bounds, Paint paint) {
        AsyncUpdates asyncUpdates = com.airbnb.lottie.c_2.a;
        canvas.saveLayer(bounds, paint);
    }

    /**
     * Density of the system resources, which is the same for every context.
     */
    public static float getDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }
}
