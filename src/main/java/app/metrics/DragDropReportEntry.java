/*
 * Mutable record of one drag-and-drop transfer. DragDropReportManager fills it through its setters
 * and hands it to the reporter. The comments on the fields give their codes, such as connection 0
 * invalid, 1 wired, 2 wireless. fileSuffixSet gathers extensions one at a time, and they are
 * joined into fileSuffixs before reporting. toString builds a one-line log form that labels each
 * field with an m prefix.
 */
package app.metrics;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.util.Set;

public final class DragDropReportEntry {

    /**
     * 连接方式:0 无效 ,1有线 ,2无线
     */
    public int connectionType;
    /**
     * 传输方向,0 默认值
     */
    public int dragDirection;
    /**
     * 传输内容 ,text  file
     */
    public String dragType;
    /**
     * 拖的app包名
     */
    public String dragPackage;
    /**
     * 放下的应用包名
     */
    public String dropPackage;
    /**
     * 文件个数，text不用填
     */
    public int dragFileCount = 0;
    /**
     * 文本/文件传输大小
     */
    public long dragTotalSize = 0;
    /**
     * 文件后缀
     */
    public String fileSuffixs;
    /**
     * 文件传输速率
     */
    public String fileSpeed;
    /**
     * 传输耗时
     */
    public long dragDuration = 0;
    /**
     * 文件传输成功文件个数
     */
    public long dragFileSuccessCount;
    /**
     * 关联方式，如 cast
     */
    public String deviceAssociateMode;
    /**
     * 连接数
     */
    public int connectDevNum;
    /**
     * 结果，如 success
     */
    public String result;

    /**
     * 保存传输的文件后缀，内部使用，上报前通过 mFileSuffixs 进行拼接
     */
    public Set<String> fileSuffixSet;
    /**
     * Leaves the strings and fileSuffixSet null; DragDropReportManager.initEntry is what sets the
     * "unknown" defaults and an empty suffix set.
     */
    public DragDropReportEntry() {
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DragDropReportEntry{");
        // deviceAssociateMode and result are printed without the quote handling the other string
        // fields get.
        sb.append("mConnectionType=").append(connectionType);
        sb.append(", mDragDirection=").append(dragDirection);
        sb.append(", mDragType='");
        SinkLogHelper.appendStringCharString(sb, dragType, '\'', ", mDragPackage='");
        SinkLogHelper.appendStringCharString(sb, dragPackage, '\'', ", mDropPackage='");
        SinkLogHelper.appendStringCharString(sb, dropPackage, '\'', ", mDragFileCount=");
        sb.append(dragFileCount);
        sb.append(", mDragTotalSize=").append(dragTotalSize);
        sb.append(", mFileSuffixs='");
        SinkLogHelper.appendStringCharString(sb, fileSuffixs, '\'', ", mFileSpeed='");
        SinkLogHelper.appendStringCharString(sb, fileSpeed, '\'', ", mDragDuration=");
        sb.append(dragDuration);
        sb.append(", mDragFileSuccessCount=").append(dragFileSuccessCount);
        sb.append(", mDeviceAssociateMode=").append(deviceAssociateMode);
        sb.append(", mConnectDevNum=").append(connectDevNum);
        sb.append(", mResult=").append(result);
        sb.append('}');
        return sb.toString();
    }
}
