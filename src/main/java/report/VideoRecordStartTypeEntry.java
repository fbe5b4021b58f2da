/*
 * Holds a recording start type, -1 until set, and renders it for logs.
 */
package report;

import app.handoff2.TextHelper;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

public final class VideoRecordStartTypeEntry {
    public int startType;

    public VideoRecordStartTypeEntry() {
        this.startType = -1;
    }

    @Override
    public final String toString() {
        // The prefix comes from TextHelper, and the value and closing brace are passed to
        // appendIntAndChar.
        return SinkLogHelper.appendIntAndChar(TextHelper.startBuilder("VideoRecordStartTypeEntry{startType="), this.startType, '}');
    }
}
