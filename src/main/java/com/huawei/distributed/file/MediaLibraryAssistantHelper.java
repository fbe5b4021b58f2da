package com.huawei.distributed.file;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import medialibrary.IMediaLibraryService;

/**
 * Keeps the binding to the media library service for the PC's access to the phone's media. A
 * remote device that goes online before the service is connected is remembered and reported on
 * connect. The class lock guards the service reference and the pending flag.
 */
public final class MediaLibraryAssistantHelper {
    private static final String TAG = "PCMLAssistantHelper";

    public final Context context;

    public IMediaLibraryService mediaLibraryService;

    public MediaLibraryServiceConnection connection;

    public boolean isBound = false;

    public boolean pendingRemoteOnline = false;

    public String devInfo;

    public byte[] sessionKey;

    public MediaLibraryAssistantHelper(Context context) {
        this.context = context;
    }

    /**
     * Called under the class lock when the service connects; replays a pending remoteDeviceOnline.
     */
    public static void handleServiceConnected(MediaLibraryAssistantHelper helper, IBinder service) {
        Log.i(TAG, "onServiceConnected");
        helper.mediaLibraryService = IMediaLibraryService.Stub.asInterface(service);
        if (helper.pendingRemoteOnline && helper.mediaLibraryService != null) {
            helper.pendingRemoteOnline = false;
            try {
                Log.i(TAG, "call pending remoteDeviceOnline");
                helper.mediaLibraryService.remoteDeviceOnline(helper.devInfo, helper.sessionKey);
            } catch (RemoteException e) {
                Log.e(TAG, "remoteDeviceOnline RemoteException");
            }
        }
    }

    /**
     * Returns true when the service took the device offline (status 0).
     */
    public boolean remoteDeviceOffline(String deviceInfo) {
        synchronized (MediaLibraryAssistantHelper.class) {
            pendingRemoteOnline = false;
            if (mediaLibraryService == null || !isBound) {
                Log.e(TAG, "remoteDeviceOffline: not connected to MediaLibraryService");
                return false;
            }
            try {
                return mediaLibraryService.remoteDeviceOffline(deviceInfo) == 0;
            } catch (RemoteException e) {
                Log.e(TAG, "remoteDeviceOffline RemoteException");
                return false;
            }
        }
    }

    /**
     * Unbinds the service if bound and forgets a pending online request.
     */
    public void stopMediaLibraryService() {
        synchronized (MediaLibraryAssistantHelper.class) {
            Log.i(TAG, "stopMediaLibraryService " + isBound);
            pendingRemoteOnline = false;
            if (isBound && connection != null) {
                try {
                    context.unbindService(connection);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "unbindService: service not registered");
                }
            }
            isBound = false;
            mediaLibraryService = null;
        }
    }
}
