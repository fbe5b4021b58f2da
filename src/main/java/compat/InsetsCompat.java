/*
 * Immutable holder for four pixel insets with value equality. A factory reuses one shared zero
 * instance, and the class converts from a Rect's edges and to the platform Insets type. Equal
 * values give equal hash codes, so instances can serve as map keys.
 */
package compat;

import android.graphics.Insets;
import android.graphics.Rect;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff2.TextHelper;

/**
 * Immutable Insets object to host insets, outsets etc. of a rectangle.
 *
 */
public final class InsetsCompat {

    /**
     * Shared all-zero instance that of and fromRect return for zero input.
     */
    public static final InsetsCompat NONE = new InsetsCompat(0, 0, 0, 0);

    /**
     * @return {@link #NONE} when all values are zero, otherwise an Insets instance with the given
     * coordinates.
     */
    public static InsetsCompat of(int left, int top, int right, int bottom) {
        // Only (0, 0, 0, 0) returns NONE; any nonzero side yields a new instance. The public
        // constructor can still make other zero instances, which equals treats as equal to NONE.
        if (left == 0 && top == 0 && right == 0 && bottom == 0) {
            return NONE;
        }
        return new InsetsCompat(left, top, right, bottom);
    }

    /**
     * The left Inset in pixels.
     */
    public final int left;

    /**
     * The top Inset in pixels.
     */
    public final int top;

    /**
     * The right Inset in pixels.
     */
    public final int right;

    /**
     * The bottom Inset in pixels.
     */
    public final int bottom;

    public InsetsCompat(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class must match exactly, so only another InsetsCompat with the same four values is
        // equal.
        if (o == null || InsetsCompat.class != o.getClass()) {
            return false;
        }
        InsetsCompat insets = (InsetsCompat) o;
        return bottom == insets.bottom
                && left == insets.left
                && right == insets.right
                && top == insets.top;
    }

    @Override
    public int hashCode() {
        // Hash built with the multiplier 31 over left, top, right and bottom in that order,
        // matching the fields equals compares.
        int result = left;
        result = 31 * result + top;
        result = 31 * result + right;
        result = 31 * result + bottom;
        return result;
    }

    @Override
    public String toString() {
        return SinkLogHelper.appendIntAndChar(
                TextHelper.startBuilder("Insets{left=").append(left)
                        .append(", top=").append(top)
                        .append(", right=").append(right)
                        .append(", bottom="),
                bottom,
                '}');
    }

    /**
     * Copies the rect's edge coordinates, not its width or height; an all-zero rect gives NONE.
     */
    public static InsetsCompat fromRect(Rect r) {
        return of(r.left, r.top, r.right, r.bottom);
    }

    /**
     * Relies on the platform Insets class, which exists from API 29.
     */
    public Insets toInsets() {
        return Api29Impl.of(left, top, right, bottom);
    }

    /**
     * Keeps the API 29 platform call in a class of its own.
     */
    public static final class Api29Impl {
        public static Insets of(int left, int top, int right, int bottom) {
            return Insets.of(left, top, right, bottom);
        }
    }
}
