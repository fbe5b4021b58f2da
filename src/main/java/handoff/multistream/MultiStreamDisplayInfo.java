/*
 * Immutable display width and height; toString joins them into a MultiStreamDisplayInfo{...}
 * string built from two fixed label pieces.
 */
package handoff.multistream;

public final class MultiStreamDisplayInfo {
    public final int mDisplayWidth;
    public final int mDisplayHeight;

    public MultiStreamDisplayInfo(int displayWidth, int displayHeight) {
        mDisplayWidth = displayWidth;
        mDisplayHeight = displayHeight;
    }

    @Override
    public String toString() {
        String prefix = "MultiStreamDisplayInfo{mDisplayWidth=";
        String comma = ", mDisplayHeight=";

        return prefix + this.mDisplayWidth + comma + this.mDisplayHeight + '}';
    }
}
