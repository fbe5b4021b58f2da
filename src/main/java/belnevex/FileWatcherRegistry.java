/*
 * Keeps one started MediaObserver per canonical directory path in a map keyed by that path,
 * reached through the shared instance in Holder.INSTANCE. startWatchDir resolves a path to its
 * canonical form, ignores a path that is already in the map, and otherwise registers a newly
 * started observer for it. stopWatchingPath resolves its argument the same way, then stops and
 * removes every observer for that directory or anything beneath it. MediaObserver calls back into
 * this same instance when a watched directory is moved away or disappears.
 */
package belnevex;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import util.LogUtils;

/**
 * 多目录的监听器，通用的文件监听类
 * 目前监听基于linux的inotify能力，对应android的android.os.FileObserver类
 * 该程式的目的是管理多个文件监听器
 */
public final class FileWatcherRegistry {
    /**
     * 内部类静态实例类
     */
    public static final class Holder {
        /**
         * Created when Holder is first loaded, so the registry is built on first access to
         * INSTANCE, not when the outer class loads.
         */
        public static FileWatcherRegistry INSTANCE = new FileWatcherRegistry();
    }

    public static final String TAG = "BelneVex-"
            + FileWatcherRegistry.class.getSimpleName();
    /**
     * Keys are canonical paths, so two different spellings of one directory share a single entry.
     */
    public HashMap<String, FileObserver> observers;

    public FileWatcherRegistry() {
        this.observers = new HashMap<>(10);
    }

    /**
     * 停止对指定路径的文件监听
     * @param path
     *          待停止的文件目录
     */
    public void stopWatchingPath(String path) {
        String cancelDir;
        try {
            File tempFile = new File(path);
            // Canonicalising here makes the key comparisons below match the form that
            // startWatchDir stored.
            cancelDir = tempFile.getCanonicalPath();
        } catch (IOException e) {
            Log.e(TAG, "Failed to parse path.");
            return;
        }

        Iterator<Map.Entry<String, FileObserver>> iterator = this.observers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, FileObserver> thisEntry = iterator.next();
            String stopMonitor = thisEntry.getKey();
            FileObserver thisRunningObserver = thisEntry.getValue();

            // 当监听字符串的起始部分匹配
            if (stopMonitor.equals(cancelDir) || stopMonitor.startsWith(
                    cancelDir.endsWith(File.separator) ? cancelDir : cancelDir + File.separator)) {
                // With cancelDir "/a/b", the test matches "/a/b" and "/a/b/c" but not "/a/bc",
                // because the separator is appended before the prefix test.
                thisRunningObserver.stopWatching();
                // Removing through the iterator lets entries be dropped while the map is being
                // walked, without a ConcurrentModificationException.
                iterator.remove();
                LogUtils.logInfo(TAG, "Stop watch path success.");
            }
        }
    }

    /**
     * 开始监听指定目录的文件变化，已在监听的目录不再重复添加
     * @param path
     *          待监听的文件目录
     */
    public void startWatchDir(String path) {
        String watchDir;
        try {
            watchDir = new File(path).getCanonicalPath();
        } catch (IOException e) {
            Log.e(TAG, "Failed to parse path.");
            return;
        }
        // A second call for the same directory leaves the running observer alone and creates no
        // new one.
        if (this.observers.containsKey(watchDir)) {
            return;
        }
        FileObserver observer = new MediaObserver(watchDir);
        observer.startWatching();
        this.observers.put(watchDir, observer);
        LogUtils.logInfo(TAG, "Start watch path success.");
    }
}
