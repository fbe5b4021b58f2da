/*
 * Removes files from the clipboard folder on its own background thread once they are too old or
 * the folder grows too large. One shared instance, created on first use by getInstance, starts a
 * HandlerThread and binds a CleanHandler to its looper. A clean runs when that handler receives a
 * message whose what is 1. Each run lists the folder's plain files, sorts them with
 * FileModifiedComparator and totals their sizes. It then deletes files in that order until it
 * reaches one that is within the age limit while the folder total is within the size limit.
 */
package com.huawei.naturalbase.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.clipboard.ClipboardPaths;
import app.clipboard.FileModifiedComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ClipboardCleaner {

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes; while the remaining total is above this, files keep
     * being deleted whatever their age.
     */
    private static final long CLEAN_SIZE_LIMIT = 100 * 1024 * 1024;
    /**
     * 60 days in milliseconds: 60 * 24 * 60 * 60 = 5,184,000 still fits in an int, and the
     * trailing 1000L makes the final product 5,184,000,000 a long so it does not overflow.
     */
    private static final long CLEAN_TIME_LIMIT = 60 * 24 * 60 * 60 * 1000L;
    /**
     * Attempts per file; a file that still fails after three tries is logged and passed over, and
     * its size stays in the running total.
     */
    private static final int CLEAN_RETRY_TIMES = 3;

    public static ClipboardCleaner instance = null;
    public static final Object instanceLock = new Object();
    public HandlerThread cleanThread = null;
    public CleanHandler cleanHandler = null;

    public ClipboardCleaner() {
        cleanThread = new HandlerThread("HandoffClipboardCleanThread");
        cleanThread.start();
        // getLooper waits until the thread's looper is ready; a null result leaves cleanHandler
        // null, so this instance never cleans.
        Looper looper = cleanThread.getLooper();
        if (looper != null) {
            cleanHandler = new CleanHandler(cleanThread.getLooper());
        } else {
            cleanHandler = null;
            Log.e("CleanExpiredPictures", "Unable to create object due to getLooper return null.");
        }
    }

    public final class CleanHandler extends Handler {
        public CleanHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            // Only what 1 is handled; dropping any queued copies first folds a burst of requests
            // into this one scan.
            if (message.what == 1) {
                if (cleanHandler != null) {
                    cleanHandler.removeMessages(1);
                }
                File clipboardFolder = new File(ClipboardPaths.clipboardDir);
                List<File> pictures = new ArrayList<>(0);
                if (clipboardFolder.isDirectory()) {
                    // listFiles gives null on an I/O error; subdirectories are skipped, so only
                    // top-level files are counted or deleted.
                    File[] filesInFolder = clipboardFolder.listFiles();
                    if (filesInFolder != null) {
                        for (File file : filesInFolder) {
                            if (!file.isDirectory()) {
                                pictures.add(file);
                            }
                        }
                    }
                }
                if (!pictures.isEmpty()) {
                    Collections.sort(pictures, new FileModifiedComparator());
                }
                if (!pictures.isEmpty()) {
                    long foldSize = 0L;
                    if (!pictures.isEmpty()) {
                        for (File picture : pictures) {
                            foldSize += picture.length();
                        }
                    }
                    long currentTime = System.currentTimeMillis();
                    // Delete files in sorted order until the rest is young enough and fits the size limit.
                    for (File picture : pictures) {
                        // Example: three 60 MB files total 180 MB, so the first in sorted order is
                        // deleted (120 MB left, still over), then the second (60 MB left). The
                        // third goes only if it is older than 60 days; otherwise the loop stops
                        // and later files are not examined.
                        if (currentTime - picture.lastModified() > CLEAN_TIME_LIMIT
                                || foldSize > CLEAN_SIZE_LIMIT) {
                            int retryTime = 0;
                            do {
                                // The size is read before delete because length() no longer gives
                                // it once the file is gone.
                                long fileSize = picture.length();
                                if (picture.delete()) {
                                    foldSize -= fileSize;
                                    break;
                                } else {
                                    retryTime++;
                                    if (retryTime == CLEAN_RETRY_TIMES) {
                                        Log.w("FileUtils", "failed to delete file after retrying 3 times.");
                                    }
                                }
                            } while (retryTime < CLEAN_RETRY_TIMES);
                        } else {
                            break;
                        }
                    }
                } else {
                    Log.w("FileUtils", "the directory of naturalbase clipboard is empty.");
                }
            }
        }
    }

    /**
     * Creates the shared cleaner on the first call; later calls return the same instance with its
     * already running thread.
     */
    public static synchronized ClipboardCleaner getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new ClipboardCleaner();
            }
            return instance;
        }
    }
}
