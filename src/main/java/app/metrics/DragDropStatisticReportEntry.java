/*
 * Plain holder for one device's drag usage counts: key-mouse use, shortcut key use, file drags,
 * failed file transfers and text drags. toString builds them into a single log line. The counts
 * default to zero and device to null until a caller assigns them.
 */
package app.metrics;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

public final class DragDropStatisticReportEntry {

    /**
     * 五个拖拽相关指标统计，其中DragFileErrorCount为文件传输指标中文件传输失败的计数
     */
    public String device;
    public int keyMouseUseCount;
    public int shortcutKeyUseCount;
    public int dragFileUseCount;
    public int dragFileErrorCount;
    public int dragTextUseCount;

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DragDropStatisticReportEntry{");
        sb.append("mDevice=");
        SinkLogHelper.appendStringCharString(sb, device, '\'', ", mKeyMouseUseCount=");
        sb.append(keyMouseUseCount);
        sb.append(", mShortcutKeyUseCount=\'").append(shortcutKeyUseCount);
        sb.append(", mDragFileUseCount=\'").append(dragFileUseCount);
        sb.append(", mDragFileErrorCount=\'").append(dragFileErrorCount);
        sb.append(", mDragTextUseCount=");
        return SinkLogHelper.appendIntAndChar(sb, dragTextUseCount, '}');
    }
}
