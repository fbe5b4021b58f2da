/*
 * Geometry helpers: building an android Path from ShapeData curves, collecting matching key paths,
 * integer floor modulus, point addition and clamping.
 */
package app.lottie.util;

import android.graphics.Path;
import android.graphics.PointF;

import app.lottie.content.KeyPathElement;

import app.lottie.model.CubicCurveData;
import app.lottie.model.KeyPath;

import app.lottie.shape.ShapeData;

import java.util.List;

public final class LottieUtils {
    /**
     * Holds the previous vertex while buildPath runs. Every caller shares this one static
     * instance.
     */
    public static final PointF tempPoint = new PointF();

    /**
     * Truncates both arguments to int, then returns a remainder that takes the divisor's sign. For
     * -30 and 100: r is 0, the signs differ and the mod is nonzero, so the result is -30 -
     * 100*(-1) = 70. A y below 1 truncates to 0, and the integer division then throws
     * ArithmeticException.
     */
    public static int floorMod(float x, float y) {
        int m = (int) x;
        int n = (int) y;
        int r = m / n;
        boolean sameSigns = (m ^ n) >= 0;
        int mod = m % n;
        boolean mightBeAdjustedMod = mod != 0;
        if (sameSigns || !mightBeAdjustedMod) {
            return m - (n * r);
        }
        return m - (n * (r - 1));
    }

    public static void buildPath(ShapeData shape, Path path) {
        path.reset();
        PointF initialPoint = shape.initialPoint;
        path.moveTo(initialPoint.x, initialPoint.y);
        tempPoint.set(initialPoint.x, initialPoint.y);
        int i = 0;
        while (i < shape.curves.size()) {
            CubicCurveData curveData = (CubicCurveData) shape.curves.get(i);
            PointF cp1 = curveData.controlPoint1;
            PointF cp2 = curveData.controlPoint2;
            PointF vertex = curveData.vertex;
            // A curve whose first control point sits on the previous vertex and whose second sits
            // on its own vertex is a straight line, so it is drawn with lineTo.
            if (!cp1.equals(tempPoint) || !cp2.equals(vertex)) {
                path.cubicTo(cp1.x, cp1.y, cp2.x, cp2.y, vertex.x, vertex.y);
            } else {
                path.lineTo(vertex.x, vertex.y);
            }
            tempPoint.set(vertex.x, vertex.y);
            i++;
        }
        if (shape.closed) {
            path.close();
        }
    }

    /**
     * When the element's name matches keyPath at depth2, adds kp extended with that name and
     * resolved to the element.
     */
    public static void addMatchingKeyPath(KeyPath keyPath, int depth2, List<KeyPath> matches, KeyPath kp, KeyPathElement element) {
        if (keyPath.matches(element.getName(), depth2)) {
            matches.add(kp.withKey(element.getName()).resolve(element));
        }
    }

    public static PointF addPoints(PointF p1, PointF p2) {
        return new PointF(p1.x + p2.x, p1.y + p2.y);
    }

    public static float clampFloat(float element, float minElement, float maxElement) {
        return Math.max(minElement, Math.min(maxElement, element));
    }

    /**
     * Clamps to the 0..255 range, so 300 gives 255 and -5 gives 0.
     */
    public static int clampInt(int progressToAdjust) {
        return Math.max(0, Math.min(255, progressToAdjust));
    }
}
