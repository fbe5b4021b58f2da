/*
 * Creates and deletes symbolic links to media files under per-device directories inside the
 * "photokit" distributed directory, and does the work asynchronously. Each instance describes one
 * request: a device id, a source path, a relative path and a handle type. HandleLinksTask jobs
 * take requests from the shared static pendingQueue and run them on a four-thread pool. A
 * LazyHandleWorker, started by the static initializer, sizes and submits those jobs and waits for
 * them to finish, then waits on lockCondition for up to ten minutes before checking the queue
 * again. The same lock also guards reloading photoDistributedDir when the cached directory cannot
 * be found.
 */
package com.huawei.distributed.data.client;

import com.huawei.distributed.data.kvstore.common.StringUtils;
import com.huawei.distributed.data.utils.DeviceUtils;
import com.huawei.distributed.data.utils.log.LogUtils;
import com.huawei.distributed.file.DistributedFileException;
import com.huawei.distributed.file.DistributedFileManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 媒体文件操作，建立和删除软链接，异步处理
 */
public final class PhotoFileHandler {
    /**
     * Shared by the directory reload in getLocalDevicePath and the worker's timed wait; await
     * releases it, so the worker does not hold it while it sleeps.
     */
    private static final Lock lock = new ReentrantLock();
    /**
     * The worker waits on this between queue checks; the wait ends after ten minutes even if
     * nothing signals it.
     */
    private static final Condition lockCondition = lock.newCondition();
    /**
     * Only the worker thread touches this list: it holds the futures of one round and is cleared
     * once all of them have completed.
     */
    private static final List<Future<Boolean>> futures = new ArrayList<>();
    /**
     * LazyHandleWorker never returns and keeps one of the four threads, so at most three
     * HandleLinksTask jobs run at the same time.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    // 待处理的软链接队列
    private static final BlockingQueue<PhotoFileHandler> pendingQueue = new LinkedBlockingQueue<>();
    /**
     * Set by the static initializer and reloaded in getLocalDevicePath; it stays null if the first
     * lookup throws.
     */
    private static String photoDistributedDir;
    private static DistributedFileManager fileHelper = new DistributedFileManager();

    /**
     * For create requests, sourcePath is both the link target and the name appended to the device
     * path; for DELETE_LINK it is a file name, or the literal "all" to clear the whole device
     * directory.
     */
    String deviceId;
    String sourcePath;
    String relativePath;
    PhotoFileHandleType handleType;

    static {
        // If the directory lookup throws, execute is never reached and the worker is not started,
        // so nothing drains pendingQueue.
        try {
            photoDistributedDir = DistributedFileManager.getSystemDistributedDir("photokit");
            executor.execute(new LazyHandleWorker());
        } catch (DistributedFileException e) {
            LogUtils.error("PhotoFileHandler", "createMediaDistributedPath getSystemDistributedDir failed " +
                    e.getMessage());
        }
    }

    /**
     * 获取特定设备下多媒体资源文件的完整路径
     */
    public static Optional<String> getMediaDistributedFullPath(
            String deviceId, String relativePath, String fileName) {
        // The file name is appended with no separator, so "/d/net1/dir" plus "a.jpg" gives
        // "/d/net1/dira.jpg" unless one side supplies the slash.
        Optional<String> devicePath = getLocalDevicePath(deviceId, relativePath);
        if (!devicePath.isPresent()) {
            LogUtils.error("PhotoFileHandler", "getMediaDistributedFullPath fail to get device path");
            return Optional.empty();
        }

        return Optional.of(devicePath.get() + fileName);
    }

    /**
     * Returns photoDistributedDir/networkId/relativeDevicePath; it is empty when the directory
     * cannot be reloaded, the network id is absent, or the relative path maps to null.
     */
    static Optional<String> getLocalDevicePath(String deviceId, String relativePath) {
        String tmpPhotoDistributedDir = photoDistributedDir;
        if (!StringUtils.isEmpty(tmpPhotoDistributedDir)) {
            // Only this local-view copy is checked for existence; the returned path is still built
            // from photoDistributedDir.
            tmpPhotoDistributedDir = tmpPhotoDistributedDir.replaceFirst("merge_view", "device_view/local");
            LogUtils.logInfo("PhotoFileHandler",
                    "getMediaDistributedLocalDevicePath  tmp from photoDistributedDir: "
                            + tmpPhotoDistributedDir);
        }
        // && binds before ||, so the directory is reloaded when the cached value is empty or when
        // its local-view form does not exist on disk.
        if (StringUtils.isEmpty(tmpPhotoDistributedDir) || !StringUtils.isEmpty(tmpPhotoDistributedDir)
                && !new File(tmpPhotoDistributedDir).exists()) {
            try {
                // Serializes concurrent reloads of the static field; a failed reload returns
                // empty, and the finally block still releases the lock.
                lock.lock();
                photoDistributedDir = DistributedFileManager.getSystemDistributedDir("photokit");
            } catch (DistributedFileException e) {
                LogUtils.error("PhotoFileHandler",
                        "createMediaDistributedPath getSystemDistributedDir failed " +
                                e.getMessage());
                return Optional.empty();
            } finally {
                lock.unlock();
            }
        }

        Optional<String> localNetworkId = DeviceUtils.getNetworkId(deviceId);
        if (!localNetworkId.isPresent()) {
            return Optional.empty();
        }

        String devicePath = DeviceUtils.getRelativeDevicePath(relativePath);
        if (devicePath == null) {
            return Optional.empty();
        }

        // Gives, for example, dir + "/" + net1 + "/" + relDir; no trailing separator is added
        // after the device path.
        StringBuffer pathBuffer = new StringBuffer();
        pathBuffer.append(photoDistributedDir).append(File.separator).
                append(localNetworkId.get()).append(File.separator).append(devicePath);
        return Optional.of(pathBuffer.toString());
    }

    /**
     * 根据设备号和相对路径，建立资源的独立路径，多个设备对同一个资源的访问
     * 在各自目录下建立软链接，互不影响
     */
    final String handleCreateLink(boolean isLocal) {
        // The link is placed at the device path plus the full source path, so each device gets its
        // own copy of the source's path layout.
        Optional<String> deviceFullPath =
                getMediaDistributedFullPath(deviceId, relativePath, sourcePath);
        if (!deviceFullPath.isPresent()) {
            LogUtils.error("PhotoFileHandler", "handleCreateLink get path failed " + sourcePath);
            return "";
        }

        String res = deviceFullPath.get();
        // Local links use the first "merge_view" segment replaced by "device_view/local"; remote
        // links keep the merged path.
        if (isLocal) {
            res = res.replaceFirst("merge_view", "device_view/local");
            LogUtils.logInfo("PhotoFileHandler", "handleCreateLink local path changed to : " + res);
        }

        File resFile = new File(res);
        // An existing local link is kept and only its timestamp is synced to the source; a remote
        // link, or a local one whose sync throws, is deleted and created again.
        if (resFile.exists()) {
            LogUtils.logInfo("PhotoFileHandler", "handleCreateLink file already exist");
            if (isLocal) {
                try {
                    Path originPath = Paths.get(sourcePath);
                    long timeStamp = Files.getLastModifiedTime(originPath).toMillis();
                    long resLastModifyTime = resFile.lastModified();
                    if (timeStamp != resLastModifyTime) {
                        // The return value of setLastModified is not checked; the existing path is
                        // returned either way.
                        resFile.setLastModified(timeStamp);
                        LogUtils.logInfo("PhotoFileHandler", "handle already exist local link, refresh time");
                    }
                    return res;
                } catch (IOException | SecurityException e) {
                    LogUtils.error("PhotoFileHandler", "fail to update it, try to delete it");
                    //fall through
                }
            }

            // 先将已存在的链接删除
            resFile.delete();
        }

        File parentFile = resFile.getParentFile();
        // A parent that already exists is used as is; only a failed mkdirs returns "".
        if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
            LogUtils.error("PhotoFileHandler", "handleCreateLink mkdirs failed");
            return "";
        }

        LogUtils.logInfo("PhotoFileHandler", "handleCreateLink res: " + res);
        try {
            Path linkPath = Paths.get(res);
            Path originPath = Paths.get(sourcePath);
            // Creates the link at res pointing to sourcePath.
            Files.createSymbolicLink(linkPath, originPath);
        } catch (IOException e) {
            // On failure only a log entry is written, and the method still returns res.
            LogUtils.error("PhotoFileHandler", "handleCreateLink createSymbolicLink failed " +
                    e.getMessage());
        }

        LogUtils.logInfo("PhotoFileHandler", "handleCreateLink return res: " + res);
        return res;
    }

    /**
     * 删除指定路径下的所有文件和目录
     */
    final String deleteAllLinks(String localDevicePath) {
        File devicePathFile = new File(localDevicePath);
        if (!devicePathFile.exists()) {
            LogUtils.error("PhotoFileHandler", "deleteSingleLink file not exist " + sourcePath);
            return "success";
        }

        try {
            // walkFileTree does not follow symbolic links by default, so visitFile receives the
            // links themselves and Files.delete removes the links, not their targets.
            Files.walkFileTree(Paths.get(localDevicePath), new SimpleFileVisitor<Path>() {
                // 文件访问失败时会调用
                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                    // Entries that cannot be read are skipped instead of ending the walk.
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                // 目录被访问完成后会调用
                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    // This runs after the directory's contents are visited, so children go first
                    // and the root itself is removed last; a directory that is still not empty
                    // throws, which ends the walk and lands in the catch.
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            LogUtils.error("PhotoFileHandler", "deleteAllLinks fail to delete path " + e.getMessage());
        }

        return "success";
    }

    // 队列的处理任务
    static final class HandleLinksTask implements Callable<Boolean> {
        /**
         * An upper bound on how many requests this job takes; it stops early once the queue is
         * empty.
         */
        private int count = 0; // 处理的任务数

        HandleLinksTask(int count) {
            this.count = count;
        }

        @Override
        public Boolean call() throws Exception {
            for (int i = 0; i < count; ++i) {
                // poll does not block, and the queue is thread-safe, so jobs running at the same
                // time each get distinct requests.
                PhotoFileHandler element = pendingQueue.poll();
                if (element == null) {
                    break;
                }

                switch (element.handleType) {
                    case CREATE_REMOTE_LINK:
                        element.handleCreateLink(false);
                        break;
                    case CREATE_LOCAL_LINK:
                        element.handleCreateLink(true);
                        break;
                    case DELETE_LINK:
                        if (Objects.equals(element.sourcePath, "all")) {
                            Optional<String> localDevicePath =
                                    getLocalDevicePath(element.deviceId, element.relativePath);
                            if (!localDevicePath.isPresent()) {
                                LogUtils.error("PhotoFileHandler", "deleteAllLinks fail to get local device path");
                                // Skipped requests still count against count.
                                continue;
                            }
                            element.deleteAllLinks(localDevicePath.get());
                        } else {
                            Optional<String> deviceFullPath =
                                    getMediaDistributedFullPath(
                                            element.deviceId, element.relativePath, element.sourcePath);
                            if (!deviceFullPath.isPresent()) {
                                LogUtils.error("PhotoFileHandler", "deleteSingleLink get path failed " +
                                        element.sourcePath);
                                continue;
                            }

                            String res = deviceFullPath.get();
                            File resFile = new File(res);
                            if (!resFile.exists()) {
                                LogUtils.logInfo("PhotoFileHandler", "deleteSingleLink file not exist " + res);
                                continue;
                            }

                            if (!resFile.delete()) {
                                LogUtils.error("PhotoFileHandler", "deleteSingleLink fail to delete local file " +
                                        resFile.getName());
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            // Always returns true; an exception thrown from a request ends the job and comes back
            // through its future.
            return true;
        }
    }

    /**
     * CREATE_LOCAL_LINK and CREATE_REMOTE_LINK map to handleCreateLink(true) and
     * handleCreateLink(false); DELETE_LINK removes one link, or the whole device directory when
     * sourcePath is "all".
     */
    enum PhotoFileHandleType {
        CREATE_LOCAL_LINK,
        CREATE_REMOTE_LINK,
        DELETE_LINK
    }

    // 定时队列驱动
    static final class LazyHandleWorker implements Runnable {
        /**
         * Blocks until the job finishes; if the wait is interrupted or the job threw, the error is
         * logged and the future is cancelled.
         */
        private static void waitForFuture(Future future) {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                LogUtils.error("PhotoFileHandler", "LazyHandleTrigger future get " + e.getMessage());
                future.cancel(true);
            }
        }

        @Override
        public void run() {
            int queueSize = 0;
            while (true) {
                // This size is a snapshot; requests added after it are left for the next round,
                // unless a job's count has spare room.
                queueSize = pendingQueue.size();
                if (queueSize > 0) {
                    if (queueSize < 1000) {
                        futures.add(executor.submit(new HandleLinksTask(queueSize)));
                    } else {
                        // 队列较大时拆分为多个任务处理
                        int taskCount = 3, singleCount = (queueSize / taskCount) + 1;
                        for (int i = 0; i < taskCount; ++i) {
                            futures.add(executor.submit(new HandleLinksTask(singleCount)));
                        }
                    }
                    // Every job of a round finishes before the worker waits again, so rounds never
                    // overlap.
                    futures.forEach(future -> waitForFuture(future));
                    futures.clear();
                }

                lock.lock();
                try {
                    // Waits at most ten minutes per round; an interrupt or spurious wakeup only
                    // leads to another queue check.
                    lockCondition.await(10, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    LogUtils.error("PhotoFileHandler", "LazyHandleTrigger " + e.getMessage());
                } finally {
                    lock.unlock();
                }
            }
        }
    }
}
