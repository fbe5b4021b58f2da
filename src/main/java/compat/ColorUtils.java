package compat;

import android.graphics.Color;

/**
 * {@link ColorUtils} contains methods dealing with color manipulation and conversion.
 *
 * <p>Unless otherwise stated, methods in this class expect sRGB colors: the red, green and blue
 * components are stored in the first 24 bits and the alpha component is stored in the last 8 bits
 * of the integer, {@code 0xAARRGGBB}. RGB colors are stored in the first 24 bits.
 */
public final class ColorUtils {

    static {
        new ThreadLocal<>();
    }

    /**
     * Converts CIE XYZ components to an sRGB color with each channel clamped to 0-255.
     */
    public static int xyzToColor(double x, double y, double z) {
        double r = ((3.2406 * x) + (-1.5372 * y) + (-0.4986 * z)) / 100.0;
        double g = ((-0.9689 * x) + (1.8758 * y) + (0.0415 * z)) / 100.0;
        double b = ((0.0557 * x) + (-0.2040 * y) + (1.0570 * z)) / 100.0;

        // sRGB transfer curve: linear below 0.0031308, power 1/2.4 above. Negative values stay
        // negative here and are clamped to 0 below.
        r = r > 0.0031308 ? (1.055 * Math.pow(r, 1 / 2.4)) - 0.055 : 12.92 * r;
        g = g > 0.0031308 ? (1.055 * Math.pow(g, 1 / 2.4)) - 0.055 : 12.92 * g;
        b = b > 0.0031308 ? (1.055 * Math.pow(b, 1 / 2.4)) - 0.055 : 12.92 * b;

        // Out-of-gamut channels are clamped to 0-255. Alpha is always 255.
        return Color.rgb(
                constrain((int) Math.round(r * 0xff)),
                constrain((int) Math.round(g * 0xff)),
                constrain((int) Math.round(b * 0xff)));
    }

    /**
     * Composite two potentially translucent colors over each other and returns the result.
     *
     * <p>alpha of the {@code foreground} color is taken into account.
     */
    public static int compositeColors(int foreground, int background) {
        int bgAlpha = Color.alpha(background);
        int fgAlpha = Color.alpha(foreground);
        // Alpha is 1-(1-a)(1-b) in 0-255 integers. Two alphas of 128 give 255 - 127*127/255 = 192.
        int tmpAlpha = 255 - ((255 - fgAlpha) * (255 - bgAlpha) / 255);
        int alphaChannel = tmpAlpha;
        int redChannel =
                blendChannel(
                        Color.red(foreground),
                        fgAlpha,
                        Color.red(background),
                        bgAlpha,
                        alphaChannel);
        int greenChannel =
                blendChannel(
                        Color.green(foreground),
                        fgAlpha,
                        Color.green(background),
                        bgAlpha,
                        alphaChannel);
        int blueChannel =
                blendChannel(
                        Color.blue(foreground),
                        fgAlpha,
                        Color.blue(background),
                        bgAlpha,
                        alphaChannel);
        return Color.argb(alphaChannel, redChannel, greenChannel, blueChannel);
    }

    public static int blendChannel(int fa, int faModifier, int fb, int fbModifier, int alphaChannel) {
        // Zero alpha returns 0 so there is no division by zero. Red 255 at alpha 128 over red 0 at
        // alpha 255 gives 128. The largest product, 255^3, fits in an int.
        return (alphaChannel == 0) ? 0 : (fa * 255 * faModifier + ((255 - faModifier) * (fb * fbModifier))) / (alphaChannel * 255);
    }

    public static int constrain(int amount) {
        // Values below 0 become 0 and values above 255 become 255.
        return amount < 0 ? 0 : Math.min(amount, 255);
    }

    /**
     * Returns a new {@code color} which is {@code color} with its alpha set to {@code alpha}.
     *
     * @param color Color to set alpha on
     * @param alpha alpha value in the range 0-255
     * @see Color#alpha(int)
     */
    public static int withAlpha(int color, int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        // Keeps the RGB bits and replaces the top 8 bits. An alpha of 128 or more makes the int
        // negative.
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
