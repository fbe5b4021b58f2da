/*
 * Carries a task id and the previous task id, both fixed at construction, with a display width and
 * height that may be changed later; toString prints all four in that order.
 */
package handoff.multistream;

public final class MultiStreamAppJumpInfo {
    public final int mTaskId;
    public final int mLastTaskId;
    public int mDisplayWidth;
    public int mDisplayHeight;

    public MultiStreamAppJumpInfo(int taskId, int lastTaskId, int displayWidth, int displayHeight) {
        mTaskId = taskId;
        mLastTaskId = lastTaskId;
        mDisplayWidth = displayWidth;
        mDisplayHeight = displayHeight;
    }

    @Override
    public String toString() {
        return "MultiStreamAppJumpInfo{mTaskId=" + this.mTaskId + ", mLastTaskId=" + this.mLastTaskId + ", mDisplayWidth=" + this.mDisplayWidth + ", mDisplayHeight=" + this.mDisplayHeight + '}';
    }

}
