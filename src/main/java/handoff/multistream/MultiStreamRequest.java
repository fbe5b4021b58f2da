/*
 * Immutable request holding a window name, a display width and height, and a MagicWinType, each
 * set once in the constructor. Name and type are stored as given, null included, and toString then
 * prints "null" for them.
 */
package handoff.multistream;

import com.huawei.pcassistant.collaboration.newarchitecture.model.MagicWinType;

public final class MultiStreamRequest {
    public final String mWindowName;
    public final int mDisplayWidth;
    public final int mDisplayHeight;
    public final MagicWinType mMagicWinType;

    public MultiStreamRequest(String windowName, int displayWidth, int displayHeight, MagicWinType magicWinType) {
        mWindowName = windowName;
        mDisplayWidth = displayWidth;
        mDisplayHeight = displayHeight;
        mMagicWinType = magicWinType;
    }

    @Override
    public String toString() {
        return "MultiStreamRequest{mWindowName=" + this.mWindowName + ", mDisplayWidth=" + this.mDisplayWidth + ", mDisplayHeight=" + this.mDisplayHeight + ", mMagicWinType=" + this.mMagicWinType + '}';
    }
}
