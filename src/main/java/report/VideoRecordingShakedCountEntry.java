/*
 * Counts shakes during a recording; it starts at 0 rather than a -1 sentinel, so an unset count
 * reads the same as no shakes.
 */
package report;

import app.handoff2.TextHelper;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

public final class VideoRecordingShakedCountEntry {
    public int shakedCount;

    public VideoRecordingShakedCountEntry() {
        this.shakedCount = 0;
    }

    @Override
    public final String toString() {
        // The prefix comes from TextHelper, and the count and closing brace are passed to
        // appendIntAndChar.
        return SinkLogHelper.appendIntAndChar(TextHelper.startBuilder("VideoRecordingShakedCountEntry{shakedCount="), this.shakedCount, '}');
    }
}
