/*
 * Binding callback created by startHmdfsService for the media library service. On connect it
 * delegates to MediaLibraryAssistantHelper.handleServiceConnected, and on disconnect it clears
 * mediaLibraryService, both under the class lock remoteDeviceOnline also holds.
 */
package com.huawei.distributed.file;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public final class MediaLibraryServiceConnection implements ServiceConnection {
    public final MediaLibraryAssistantHelper helper;

    public MediaLibraryServiceConnection(MediaLibraryAssistantHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        synchronized (MediaLibraryAssistantHelper.class) {
            MediaLibraryAssistantHelper.handleServiceConnected(helper, service);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        synchronized (MediaLibraryAssistantHelper.class) {
            Log.i("PCMLAssistantHelper", "onServiceDisconnected");
            // With the service cleared, remoteDeviceOnline records its request as pending instead
            // of calling.
            helper.mediaLibraryService = null;
        }
    }
}
