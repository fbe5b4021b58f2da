/*
 * Collects drag-and-drop statistics in one pending DragDropReportEntry and hands it to BdReporter.
 * The setters create the entry lazily with "unknown" and zero defaults, then fill in the packages,
 * sizes, speed and file suffixes. reportDragDropData or reportCastData fills in the remaining
 * fields, reports the entry under event 75 and then discards it, so the next setter starts a fresh
 * entry. One shared instance is obtained through getInstance.
 */
package app.metrics;

import android.util.Log;

import app.device.DragFileTypeRecorder;
import app.handoff.dfx.BdReporter;
import util.LogUtils;
import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class DragDropReportManager {

    private static final String TAG = "HANDoff-DragDropReportManager";

    /**
     * Holds eight fixed pairs, with keys 1, 2 and 4 to 9 each mapping to a distinct value from 1
     * to 8. It is filled once when the class loads.
     */
    public static final HashMap<Integer, Integer> COMMAND_MAP = new HashMap<>();

    /**
     * These running totals are incremented by reportDragDropData and are never reset by the code
     * here.
     */
    public final AtomicInteger fileSuccessCount = new AtomicInteger(0);
    public final AtomicInteger fileFailureCount = new AtomicInteger(0);
    public final AtomicInteger textCount = new AtomicInteger(0);
    public DragDropReportEntry entry;
    /**
     * Volatile together with the double check in getInstance, so a thread that sees a non-null
     * instance also sees it fully constructed.
     */
    public static volatile DragDropReportManager instance;

    static {
        COMMAND_MAP.put(6, 1);
        COMMAND_MAP.put(7, 2);
        COMMAND_MAP.put(1, 3);
        COMMAND_MAP.put(2, 4);
        COMMAND_MAP.put(5, 5);
        COMMAND_MAP.put(4, 6);
        COMMAND_MAP.put(9, 7);
        COMMAND_MAP.put(8, 8);
    }

    public static DragDropReportManager getInstance() {
        if (instance == null) {
            synchronized (DragDropReportManager.class) {
                if (instance == null) {
                    instance = new DragDropReportManager();
                }
            }
        }
        return instance;
    }

    /**
     * 添加文件后缀到集合中
     */
    public final void addDragFileType(String fileName) {
        if (entry == null) {
            LogUtils.logInfo(TAG,"addDragFileTypeSet mEntry is null");
            // The entry is created even when the check below then returns early because fileName
            // is null.
            initEntry();
        }
        if (fileName == null) {
            Log.e(TAG,"addDragFileTypeSet fileName is null");
            return;
        }

        String canonicalPath;
        try {
            canonicalPath = new File(fileName).getCanonicalPath();
        } catch (IOException e) {
            Log.e(TAG,"get canonical path failed");
            return;
        }

        int index = canonicalPath.lastIndexOf(".");
        // Only a dot in the last path component counts. "/x/Doc.PDF" adds ".pdf", while
        // "/a.b/file" has its dot before the last separator and adds nothing. The set ignores
        // repeated suffixes.
        if (index > canonicalPath.lastIndexOf(File.separator) && entry.fileSuffixSet != null) {
            String extension = canonicalPath.substring(index).toLowerCase(Locale.ENGLISH);
            entry.fileSuffixSet.add(extension);
        }
    }

    public final void initEntry() {
        entry = new DragDropReportEntry();
        entry.dragType = "unknown";
        entry.dragPackage = "unknown";
        entry.dropPackage = "unknown";
        entry.fileSuffixs = "unknown";
        entry.connectionType = 0;
        entry.dragDirection = 0;
        entry.dragFileCount = 0;
        entry.dragTotalSize = 0;
        entry.dragDuration = 0;
        entry.fileSpeed = "0.0";

        Set<String> set = new HashSet<>();
        // Suffixes gather here from addDragFileType until setTransferFileMsg joins them into
        // fileSuffixs.
        entry.fileSuffixSet = set;

        entry.dragFileSuccessCount = 0;
        entry.deviceAssociateMode = "unknown";
        entry.connectDevNum = 0;
        entry.result = "unknown";
    }

    /**
     * 上报拖拽链路数据，进行拼装输出
     */
    public final void reportDragDropData(DragDropReportEntry param) {
        if (param == null) {
            Log.e(TAG,"reportDragDropData param entry is null, return");
            return;
        }

        if (entry == null) {
            LogUtils.logInfo(TAG,"reportDragDropData mEntry is null");
            initEntry();
        }

        if ("text".equals(param.dragType)) {
            textCount.incrementAndGet();
        }

        // For file drags, any result other than "success", including null, counts as a failure.
        if ("file".equals(param.dragType)) {
            if ("success".equals(param.result)) {
                fileSuccessCount.incrementAndGet();
            } else {
                fileFailureCount.incrementAndGet();
            }
        }
        // Fields that are not copied, namely fileSuffixs, fileSpeed and dragDuration, keep the
        // values set earlier by the setters or their defaults.
        entry.connectionType = param.connectionType;
        entry.dragDirection = param.dragDirection;
        entry.dragType = param.dragType;
        entry.dragPackage = param.dragPackage;
        entry.dropPackage = param.dropPackage;
        entry.dragFileCount = param.dragFileCount;
        entry.dragTotalSize = param.dragTotalSize;
        entry.dragFileSuccessCount = param.dragFileSuccessCount;
        entry.deviceAssociateMode = param.deviceAssociateMode;
        entry.connectDevNum = param.connectDevNum;
        entry.result = param.result;

        BdReporter.getInstance().reportDragDrop(75, entry);

        // Discarding the entry after reporting means each report starts from a new entry.
        entry = null;
    }

    /**
     * 计算连接方式，上报投屏数据
     */
    public final void reportCastData(String dragType, int dragDirection) {
        if (entry == null) {
            LogUtils.logInfo(TAG,"reportDragDropData mEntry is null");
            initEntry();
        }
        entry.dragType = dragType;
        entry.dragDirection = dragDirection;
        // Direction 1 asks the sink connection manager about USB, and direction 2 asks the pair
        // manager about a wired link. Each gives 1 when connected and 2 otherwise, and any other
        // direction gives 0.
        switch (dragDirection) {
            case 1:
                entry.connectionType = HandoffSinkConnManager.getInstance().usbConnected ? 1 : 2;
                break;
            case 2:
                entry.connectionType = HandoffPairConnManager.InstanceHolder.INSTANCE.wiredConnected ? 1 : 2;
                break;
            default:
                entry.connectionType = 0;
                break;
        }
        // Cast reports count every file as having succeeded.
        entry.dragFileSuccessCount = entry.dragFileCount;
        entry.deviceAssociateMode = "cast";
        entry.connectDevNum = 2;
        entry.result = "success";

        BdReporter.getInstance().reportDragDrop(75, entry);

        entry = null;
    }

    /**
     * 设置拖拽来源包名
     */
    public final void setDragPackage(byte[] dragPackage) {
        if (entry == null) {
            initEntry();
        }
        // The whole array is decoded as UTF-8, with no trimming or length check.
        entry.dragPackage = new String(dragPackage, StandardCharsets.UTF_8);
    }

    /**
     * The device the current drop comes from, kept with the report data.
     */
    public volatile String remoteDeviceId;

    public final void setRemoteDeviceId(String deviceId) {
        remoteDeviceId = deviceId;
    }

    /**
     * 设置放下的包名
     */
    public final void setDropPackage(String dropPackage) {
        if (entry == null) {
            LogUtils.checkModuleLoggable(TAG);
            initEntry();
        }
        entry.dropPackage = dropPackage;
    }

    /**
     * 设置文件相关类型
     */
    public final void setTransferFileMsg(int fileCount, long size, long time) {
        if (entry == null) {
            LogUtils.logInfo(TAG,"setTransferFileMsg mEntry is null");
            initEntry();
        }
        entry.dragTotalSize = size;
        entry.dragDuration = time;
        entry.dragFileCount = fileCount;
        if (time > 0) {
            // For example, 2097152 bytes over a time of 1000 gives 2097152 * 1000 / 1048576 =
            // 2000, and 2000 / 1000 is formatted as "2.00". A time of 0 or less skips the division
            // and keeps "0.0".
            float sizeKb = size * 1000F / 1024 / 1024;
            String fileSpeed = new DecimalFormat("0.00").format(sizeKb / time);
            entry.fileSpeed = fileSpeed;
        } else {
            entry.fileSpeed = "0.0";
        }

        if (entry.fileSuffixSet != null) {
            String fileSuffixs = DragFileTypeRecorder.joinFileTypes(new ArrayList<>(entry.fileSuffixSet));
            // A null or empty join leaves the previous value, which is "unknown" by default.
            if (fileSuffixs != null && !fileSuffixs.isEmpty()) {
                entry.fileSuffixs = fileSuffixs;
            }
        }
    }

    /**
     * 设置文本相关类型
     */
    public final void setTransferTextMsg(long size) {
        if (entry == null) {
            LogUtils.logInfo(TAG,"setTransferTextMsg mEntry is null");
            initEntry();
        }
        // A text drag clears the file fields, so a report that follows does not carry file counts
        // or speed from earlier file setters. The suffix set itself is kept, but fileSuffixs goes
        // back to "unknown".
        entry.dragTotalSize = size;
        entry.fileSuffixs = "unknown";
        entry.dragDuration = 0;
        entry.dragFileCount = 0;
        entry.fileSpeed = "0.0";
        entry.dragFileSuccessCount = 0;
    }
}
