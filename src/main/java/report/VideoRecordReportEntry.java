/*
 * Report record for a video recording: a result code plus timing values, each with a sentinel
 * default that toString shows.
 */
package report;

import app.handoff2.TextHelper;

public final class VideoRecordReportEntry {
    public int resultCode;
    public long totalDuration;
    public long delayDuration;
    public long startTime;
    public long endTime;
    public long startDelayTime;

    public VideoRecordReportEntry() {
        this.totalDuration = -1;
        this.delayDuration = -1;
        // resultCode uses Integer.MIN_VALUE as its unset marker, and every time and duration field
        // uses -1.
        this.resultCode = Integer.MIN_VALUE;
        this.startTime = -1;
        this.endTime = -1;
        this.startDelayTime = -1;
    }

    @Override
    public final String toString() {
        // mVideoSize comes from the literal -1L, not a field, so it reads -1 for every instance,
        // and startTime is printed under the label mStarTime; defaults begin with
        // mResultCode=-2147483648, mTotalDuration=-1.
        return TextHelper.startBuilder("VideoRecordReportEntry{mResultCode=")
                .append(this.resultCode)
                .append(", mTotalDuration=")
                .append(this.totalDuration)
                .append(", mDelayDuration=")
                .append(this.delayDuration)
                .append(", mStarTime=")
                .append(this.startTime)
                .append(", mEndTime=")
                .append(this.endTime)
                .append(", mStartDelayTime=")
                .append(this.startDelayTime)
                .append(", mVideoSize=")
                .append(-1L)
                .append('}')
                .toString();
    }
}
