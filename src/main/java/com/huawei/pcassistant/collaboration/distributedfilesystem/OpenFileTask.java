package com.huawei.pcassistant.collaboration.distributedfilesystem;

import android.content.Intent;

import handoff.dfs2.HandoffDistributedFileManager;

/**
 * Runs on the distributed file manager's handler: opens the file the intent names through the
 * PC's distributed file system, then lets the activity finish.
 */
public final class OpenFileTask implements Runnable {
    public final HandoffDistributedFileManager manager;
    public final Intent intent;
    public final FileProviderActivity activity;

    public OpenFileTask(HandoffDistributedFileManager manager, Intent intent, FileProviderActivity activity) {
        this.manager = manager;
        this.intent = intent;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // openFile reads the request intent to hand failures back to the caller.
        manager.requestIntent = intent;
        manager.openFile(intent.getData(), intent.getType());
        activity.updateRefCount();
    }
}
