package compat;

import android.graphics.BlendMode;
import android.graphics.Paint;

/**
 * {@link Paint} compatibility helper class to access methods that were introduced in later versions
 * of the framework.
 *
 */
public final class PaintCompat {

    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
        new ThreadLocal<>();
    }

    public static final class HasGlyphImpl {
        public static boolean hasGlyph(Paint paint, String string) {
            // Paint.hasGlyph requires API 23.
            return paint.hasGlyph(string);
        }
    }

    public static final class BlendModeImpl {
        public static void setBlendMode(Paint paint, Object blendMode) {
            // Paint.setBlendMode requires API 29. An argument that is not a BlendMode throws
            // ClassCastException.
            paint.setBlendMode((BlendMode) blendMode);
        }
    }
}
