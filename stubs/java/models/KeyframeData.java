// Stand-in for Lottie's gradient color value (com.airbnb.lottie.model.content.GradientColor; Lottie ships as an AAR only): stop positions and their colors.
package models;

public class KeyframeData {
    public final float[] values;
    public final int[] colors;

    public KeyframeData(float[] values, int[] colors) {
        this.values = values;
        this.colors = colors;
    }

    /** The same gradient with stops at the given positions, colors interpolated between stops. */
    public KeyframeData resample(float[] positions) {
        int[] newColors = new int[positions.length];
        for (int i = 0; i < positions.length; i++) {
            newColors[i] = colorAt(positions[i]);
        }
        return new KeyframeData(positions, newColors);
    }

    private int colorAt(float position) {
        if (values.length == 0) {
            return 0;
        }
        if (position <= values[0]) {
            return colors[0];
        }
        for (int i = 1; i < values.length; i++) {
            if (position <= values[i]) {
                float fraction = (position - values[i - 1]) / (values[i] - values[i - 1]);
                return mix(colors[i - 1], colors[i], fraction);
            }
        }
        return colors[colors.length - 1];
    }

    private static int mix(int from, int to, float fraction) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (from >>> shift) & 0xff;
            int b = (to >>> shift) & 0xff;
            result |= (Math.round(a + (b - a) * fraction) & 0xff) << shift;
        }
        return result;
    }
}
