/*
 * Drives a distributed file service over Binder, plus a media library service, for sharing files
 * between this device and a peer. The public start, stop, online and offline methods map a
 * ServiceType to one or more group names and call createGroup, deleteGroup or the notify methods.
 * Each group name is either the base name or one built from the base name, "_" and a ServiceType
 * ordinal. Those calls first wait for the groups directory, then write their arguments into a
 * Parcel and send it through transactService, reading back a status int where 0 means success.
 * Media library cases instead work through the shared MediaLibraryAssistantHelper, whose
 * connection, bound flag and stored request are set here. Enum ordinals are sent as codes, so the
 * order of enum constants is part of the protocol.
 */
package com.huawei.distributed.file;

import app.handoff2.TextHelper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import medialibrary.IMediaLibraryService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class DFSPCAssistantHelper {
    /**
     * Directory that waitForMdfsGroups polls; every service call first waits for it to exist.
     */
    private final String mDfsDirAttr = "/mnt/mdfs/groups";
    /**
     * Number of existence checks waitForMdfsGroups makes before giving up.
     */
    private final int mMaxRetry = 7;
    /**
     * Sleep between checks in milliseconds; with 7 checks a missing directory costs about 7
     * seconds per call.
     */
    private final int mReteInMilli = 1000;
    /**
     * Shared with the media library branches below, which read and write its devInfo, sessionKey,
     * connection, isBound and pendingRemoteOnline fields directly.
     */
    public MediaLibraryAssistantHelper mediaLibraryHelper;

    /**
     * Constructor that initializes with the given application context.
     * @param context The application context.
     */
    public DFSPCAssistantHelper(Context context) {
        mediaLibraryHelper = new MediaLibraryAssistantHelper(context);
    }

    /**
     * Polls until the groups path exists as a directory, sleeping after each failed check. Trace:
     * if the directory appears during the third sleep, checks at count 0 and 1 fail, the check at
     * count 2 succeeds, and it returns true after about 3 seconds. After 7 failed checks it
     * returns false. An interrupt stops the loop at once and also returns false, so callers treat
     * an interrupt as "not ready".
     */
    public final boolean waitForMdfsGroups() {
        boolean ret = false;
        int count = 0;

        File mdfsGroupDir = new File(mDfsDirAttr);
        while (count < mMaxRetry) {
            try {
                if (mdfsGroupDir.exists() && mdfsGroupDir.isDirectory()) {
                    ret = true;
                    break;
                }
                Thread.sleep(mReteInMilli);
                count++;
            } catch (InterruptedException e) {
                Log.e("DFSPcAssistantHelper", "sleep exception");
                break;
            }
        }
        return ret;
    }

    /**
     * Asks the service to create a group, returning true only when the directory is ready, the
     * call completes and the reply status is 0. The write order must match what the service reads:
     * interface token, name, type (a GroupType ordinal), then the fixed caller package string.
     */
    public final boolean createGroup(String groupName, int groupType) {
        boolean ret = false;
        Parcel data = null;
        Parcel reply = null;
        int resultCode = 0;

        if (!waitForMdfsGroups()) {
            return ret;
        }

        data = Parcel.obtain();
        reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.huawei.mdfs.DistributedFileService");
            data.writeString(groupName);
            data.writeInt(groupType);
            data.writeString("com.huawei.pcassistant");
            // The ServiceOpcode ordinal is the Binder transaction code, so moving an enum constant
            // would send a different request.
            transactService(data, reply, ServiceOpcode.OPCODE_CREATE_GROUP.ordinal());
            resultCode = reply.readInt();
            if (resultCode != 0) {
                return ret;
            }
        } finally {
            data.recycle();
            reply.recycle();
        }

        ret = true;
        return ret;
    }

    /**
     * Same request pattern as createGroup, carrying only the group name; true means the service
     * replied 0.
     */
    public final boolean deleteGroup(String groupName) {
        boolean ret = false;
        Parcel data = null;
        Parcel reply = null;
        int resultCode = 0;

        if (!waitForMdfsGroups()) {
            return ret;
        }

        data = Parcel.obtain();
        reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.huawei.mdfs.DistributedFileService");
            data.writeString(groupName);
            transactService(data, reply, ServiceOpcode.OPCODE_DELETE_GROUP.ordinal());
            resultCode = reply.readInt();
            if (resultCode != 0) {
                return ret;
            }
        } finally {
            data.recycle();
            reply.recycle();
        }

        ret = true;
        return ret;
    }

    /**
     * Reports a device leaving a group: group name, address and a DeviceType ordinal, in that
     * order. Returns false if the directory never appears or the status is nonzero.
     */
    public final boolean notifyDeviceOffline(String groupName, String address, int deviceType) {
        boolean ret = false;
        Parcel data = null;
        Parcel reply = null;
        int resultCode = 0;

        if (!waitForMdfsGroups()) {
            return ret;
        }

        data = Parcel.obtain();
        reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.huawei.mdfs.DistributedFileService");
            data.writeString(groupName);
            data.writeString(address);
            data.writeInt(deviceType);
            transactService(data, reply, ServiceOpcode.OPCODE_DEVICE_OFFLINE.ordinal());
            resultCode = reply.readInt();
            if (resultCode != 0) {
                return ret;
            }
        } finally {
            data.recycle();
            reply.recycle();
        }

        ret = true;
        return ret;
    }

    /**
     * Reports a device joining a group with its session key appended after the other fields. The
     * key array is written as given, so callers choose whether to pass all of it or a truncated
     * copy.
     */
    public final boolean notifyDeviceOnline(String groupName, String address, int deviceType, byte[] sessionKey) {
        boolean ret = false;
        Parcel data = null;
        Parcel reply = null;
        int resultCode = 0;

        Arrays.toString(sessionKey);

        if (!waitForMdfsGroups()) {
            return ret;
        }

        data = Parcel.obtain();
        reply = Parcel.obtain();

        try {
            data.writeInterfaceToken("com.huawei.mdfs.DistributedFileService");
            data.writeString(groupName);
            data.writeString(address);
            data.writeInt(deviceType);
            data.writeByteArray(sessionKey);
            transactService(data, reply, ServiceOpcode.OPCODE_DEVICE_ONLINE.ordinal());
            resultCode = reply.readInt();
            if (resultCode != 0) {
                return ret;
            }
        } finally {
            data.recycle();
            reply.recycle();
        }

        ret = true;
        return ret;
    }

    /**
     * Resolves the directory backing a group, returning "" instead of null on every failure path:
     * a null name, a missing groups directory, a nonzero status, or a null string in the reply.
     * The path string is read from the reply only after the status int, matching the order the
     * service writes them.
     */
    public final String getOfficeCollaborationDistributedDir(String groupName) {
        String serviceDir = "";
        Parcel data = null;
        Parcel reply = null;
        int resultCode = 0;

        Log.i("DFSPcAssistantHelper", "getOfficeCollaborationDistributedDir groupName " + groupName);

        if (groupName == null) {
            return serviceDir;
        }

        if (!waitForMdfsGroups()) {
            return serviceDir;
        }

        data = Parcel.obtain();
        reply = Parcel.obtain();
        try {
            data.writeString(groupName);
            transactService(data, reply, ServiceOpcode.OPCODE_GET_GROUP_DIR.ordinal());
            resultCode = reply.readInt();
            if (resultCode != 0) {
                return serviceDir;
            }
            serviceDir = reply.readString();
        } finally {
            data.recycle();
            reply.recycle();
        }

        if (serviceDir == null) {
            serviceDir = "";
        }
        return serviceDir;
    }

    /**
     * Tells the service this device went offline for the groups that belong to serviceType.
     * Returns true only if the office collaboration notify succeeded, or for any type whose notify
     * results are ignored.
     */
    public final boolean localDeviceOffline(String serviceGroupName, String devInfo, ServiceType serviceType) {
        boolean ret = false;
        String ipNetAddress = "";

        Log.i("DFSPcAssistantHelper", "localDeviceOffline serviceType " + serviceType);

        if (devInfo == null) {
            Log.e("DFSPcAssistantHelper", "localDeviceOffline  invalid parameter null");
            return ret;
        } else if (serviceGroupName.isEmpty() || devInfo.isEmpty()) {
            Log.e("DFSPcAssistantHelper", "localDeviceOffline  invalid parameter. isEmpty");
            return ret;
        }

        ipNetAddress = devInfo.substring(0, devInfo.indexOf(':')) + ":0.0.0.0:0";

        switch (serviceType) {
        case OFFICE_COLLABORATION_SERVICE: {
            ret = notifyDeviceOffline(serviceGroupName, devInfo, DeviceType.LOCAL_DEVICE.ordinal());
            break;
        }
        case PC_ACCESS_PHONE_SERVICE: {
            // The result of this notify is discarded and true is returned regardless.
            notifyDeviceOffline(serviceGroupName + "_" + serviceType.ordinal(), ipNetAddress,
                    DeviceType.LOCAL_DEVICE.ordinal());
            ret = true;
            break;
        }
        case PHONE_ACCESS_PC_SERVICE: {
            ret = notifyDeviceOffline(SinkLogHelper.newBuilderWith(serviceGroupName, "_")
                    .append(serviceType.ordinal()).toString(), ipNetAddress, DeviceType.LOCAL_DEVICE.ordinal());
            break;
        }
        // Notifies all three groups: the base name and the two "_"-suffixed groups. The results
        // are ignored and true is returned.
        case ALL_SERVICE: {
            notifyDeviceOffline(serviceGroupName, devInfo, DeviceType.LOCAL_DEVICE.ordinal());
            notifyDeviceOffline(serviceGroupName + "_" + ServiceType.PC_ACCESS_PHONE_SERVICE.ordinal(),
                    ipNetAddress, DeviceType.LOCAL_DEVICE.ordinal());
            notifyDeviceOffline(serviceGroupName + "_" + ServiceType.PHONE_ACCESS_PC_SERVICE.ordinal(),
                    ipNetAddress, DeviceType.LOCAL_DEVICE.ordinal());
            ret = true;
            break;
        }
        // Media library offline is not handled through a group here; the call reports success
        // without contacting the service.
        case PHONE_ACCESS_PC_MEDIA_LIBRARY_SERVICE: {
            ret = true;
            break;
        }
        default: {
            break;
        }
        }

        return ret;
    }

    /**
     * Announces this device as online for the groups of serviceType. For ALL_SERVICE the results
     * are ORed, so true means at least one notify succeeded. A null or empty group name or
     * devInfo, or a null key or alias, returns false before any service call.
     */
    public final boolean localDeviceOnline(String serviceGroupName, String devInfo, byte[] sessionKey,
            String serviceGroupAlias, ServiceType serviceType) {
        boolean ret = false;
        String serviceGroupIdName = null;

        Log.i("DFSPcAssistantHelper", "localDeviceOnline serviceType " + serviceType);

        if (serviceGroupName == null || serviceGroupName.isEmpty() || devInfo == null || devInfo.isEmpty()
                || sessionKey == null || serviceGroupAlias == null) {
            Log.e("DFSPcAssistantHelper", "localDeviceOnline invalid parameter");
            return ret;
        }

        // A length other than 32 is only logged; execution continues with whatever key was given.
        if (sessionKey.length != 32) {
            Log.e("DFSPcAssistantHelper",
                    TextHelper.startBuilder("invalid sessionkey length ").append(sessionKey.length).toString());
        }
        // The office collaboration group is sent only the first 16 bytes of the key, while the
        // "_"-suffixed groups get the full array.
        byte[] sessionKeyInput = new byte[16];
        System.arraycopy(sessionKey, 0, sessionKeyInput, 0, 16);

        String ipNetAddress = devInfo.substring(0, devInfo.indexOf(':')) + ":0.0.0.0:0";
        switch (serviceType) {
        case OFFICE_COLLABORATION_SERVICE: {
            ret = notifyDeviceOnline(serviceGroupName, devInfo, DeviceType.LOCAL_DEVICE.ordinal(), sessionKeyInput);
            break;
        }
        // Both socket service types share this branch; the group name is built from the base name,
        // "_" and the type's own ordinal.
        case PC_ACCESS_PHONE_SERVICE:
        case PHONE_ACCESS_PC_SERVICE: {
            serviceGroupIdName = SinkLogHelper.newBuilderWith(serviceGroupName, "_").append(serviceType.ordinal())
                    .toString();
            ret = notifyDeviceOnline(serviceGroupIdName, ipNetAddress, DeviceType.LOCAL_DEVICE.ordinal(), sessionKey);
            break;
        }
        case ALL_SERVICE: {
            ret = notifyDeviceOnline(serviceGroupName, devInfo, DeviceType.LOCAL_DEVICE.ordinal(), sessionKeyInput);
            serviceGroupIdName = SinkLogHelper.newBuilderWith(serviceGroupName, "_")
                    .append(ServiceType.PC_ACCESS_PHONE_SERVICE.ordinal()).toString();
            ret |= notifyDeviceOnline(serviceGroupIdName, ipNetAddress, DeviceType.LOCAL_DEVICE.ordinal(), sessionKey);
            serviceGroupIdName = SinkLogHelper.newBuilderWith(serviceGroupName, "_")
                    .append(ServiceType.PHONE_ACCESS_PC_SERVICE.ordinal()).toString();
            ret |= notifyDeviceOnline(serviceGroupIdName, ipNetAddress, DeviceType.LOCAL_DEVICE.ordinal(), sessionKey);
            break;
        }
        // Media library online is not handled through a group here; the call reports success
        // without contacting the service.
        case PHONE_ACCESS_PC_MEDIA_LIBRARY_SERVICE: {
            ret = true;
            break;
        }
        default: {
            break;
        }
        }

        return ret;
    }

    /**
     * Opens the URI through the ContentResolver and passes its descriptor to the service. The
     * access mode follows whether this process holds write permission on the URI. Returns true
     * only when the reply status is 0. An IOException, which includes a missing file, or a
     * SecurityException from the resolver returns false.
     */
    public final boolean openUriFile(Context context, Uri uri) {
        ParcelFileDescriptor pfd = null;
        Parcel data = null;
        Parcel reply = null;
        int resultCode = 0;
        int resultMode;

        if (context == null) {
            Log.e("DFSPcAssistantHelper", "openUriFile context is null");
            return false;
        }

        data = Parcel.obtain();
        reply = Parcel.obtain();

        try {
            int permission = context.checkUriPermission(uri, android.os.Process.myPid(), android.os.Process.myUid(),
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // mode passed to the service: 3 for read-write, 1 for read-only
            if (permission == PackageManager.PERMISSION_GRANTED) {
                uri.toString();
                resultMode = 3;
                pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
            } else {
                resultMode = 1;
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            }
            if (pfd == null) {
                Log.e("DFSPcAssistantHelper", "openUriFile openFileDescriptor fail");
                return false;
            }

            // The parcel layout is the URI string, then the descriptor, then the mode; the service
            // reads them in this order.
            FileDescriptor realFd = pfd.getFileDescriptor();
            data.writeString(uri.toString());
            data.writeFileDescriptor(realFd);
            data.writeInt(resultMode);

            transactService(data, reply, ServiceOpcode.OPCODE_OPEN_URI_FILE.ordinal());
            resultCode = reply.readInt();
            if (resultCode != 0) {
                return false;
            }
            return true;
        } catch (IOException | SecurityException e) {
            Log.e("DFSPcAssistantHelper", "openUriFile exception occurred: " + e.getMessage());
            return false;
        } finally {
            // Closing is done after the reply arrives. transactService calls transact with flags
            // 0, which is a blocking call, so the service has already received its copy of the
            // descriptor.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    Log.e("DFSPcAssistantHelper", "ParcelFileDescriptor close exception occurred: " + e.getMessage());
                }
            }
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Reports a peer device going offline. Office collaboration returns true immediately, before
     * any argument check. For the other types the result is true if any one of the underlying
     * calls succeeded.
     */
    public final boolean remoteDeviceOffline(String serviceGroupName, String devInfo, ServiceType serviceType) {
        boolean ret = false;
        boolean serviceRet = false;
        String serviceGroupIdName = null;

        Log.i("DFSPcAssistantHelper", "remoteDeviceOffline serviceType " + serviceType);

        if (serviceType == ServiceType.OFFICE_COLLABORATION_SERVICE) {
            return true;
        }

        if (devInfo == null) {
            Log.e("DFSPcAssistantHelper", "remoteDeviceOffline  invalid parameter null");
            return ret;
        } else if (serviceGroupName.isEmpty() || devInfo.isEmpty()) {
            Log.e("DFSPcAssistantHelper", "remoteDeviceOffline  invalid parameter. isEmpty");
            return ret;
        }

        switch (serviceType) {
        case PC_ACCESS_PHONE_SERVICE: {
            // The media library is notified first, and its result is kept as a fallback for when
            // the group notify fails.
            serviceRet = mediaLibraryHelper.remoteDeviceOffline(devInfo);
            serviceGroupIdName = SinkLogHelper.newBuilderWith(serviceGroupName, "_").append(serviceType.ordinal())
                    .toString();
            ret = notifyDeviceOffline(serviceGroupIdName, devInfo, DeviceType.REMOTE_DEVICE.ordinal());
            if (!ret) {
                ret = serviceRet;
            }
            break;
        }
        case PHONE_ACCESS_PC_SERVICE: {
            serviceGroupIdName = SinkLogHelper.newBuilderWith(serviceGroupName, "_").append(serviceType.ordinal())
                    .toString();
            ret = notifyDeviceOffline(serviceGroupIdName, devInfo, DeviceType.REMOTE_DEVICE.ordinal());
            break;
        }
        // Notifies both "_"-suffixed groups and then the media library; any single success makes
        // the whole call return true.
        case ALL_SERVICE: {
            serviceGroupIdName = SinkLogHelper.newBuilderWith(serviceGroupName, "_")
                    .append(ServiceType.PC_ACCESS_PHONE_SERVICE.ordinal()).toString();
            ret = notifyDeviceOffline(serviceGroupIdName, devInfo, DeviceType.REMOTE_DEVICE.ordinal());
            serviceGroupIdName = SinkLogHelper.newBuilderWith(serviceGroupName, "_")
                    .append(ServiceType.PHONE_ACCESS_PC_SERVICE.ordinal()).toString();
            serviceRet = notifyDeviceOffline(serviceGroupIdName, devInfo, DeviceType.REMOTE_DEVICE.ordinal());
            if (serviceRet) {
                ret = true;
            }
            serviceRet = mediaLibraryHelper.remoteDeviceOffline(devInfo);
            if (serviceRet) {
                ret = true;
            }
            break;
        }
        default: {
            break;
        }
        }

        return ret;
    }

    /**
     * Reports a peer device coming online, with its session key passed unchanged. Office
     * collaboration returns true before validation, so the OFFICE_COLLABORATION_SERVICE case in
     * the switch below is never reached.
     */
    public final boolean remoteDeviceOnline(String serviceGroupName, String devInfo, byte[] sessionKey,
            ServiceType serviceType) {
        boolean ret = false;
        boolean serviceRet = false;
        String serviceGroupIdName = null;

        Log.i("DFSPcAssistantHelper", "remoteDeviceOnline serviceType " + serviceType);

        if (serviceType == ServiceType.OFFICE_COLLABORATION_SERVICE) {
            return true;
        }

        if (serviceGroupName == null || devInfo == null) {
            Log.e("DFSPcAssistantHelper", "remoteDeviceOffline  invalid parameter null");
            return ret;
        } else if (serviceGroupName.isEmpty() || devInfo.isEmpty()) {
            Log.e("DFSPcAssistantHelper", "remoteDeviceOffline  invalid parameter. isEmpty");
            return ret;
        }

        switch (serviceType) {
        case OFFICE_COLLABORATION_SERVICE: {
            ret = true;
            break;
        }
        case PC_ACCESS_PHONE_SERVICE:
        case PHONE_ACCESS_PC_SERVICE: {
            serviceGroupIdName = SinkLogHelper.newBuilderWith(serviceGroupName, "_").append(serviceType.ordinal())
                    .toString();
            ret = notifyDeviceOnline(serviceGroupIdName, devInfo, DeviceType.REMOTE_DEVICE.ordinal(), sessionKey);
            break;
        }
        case ALL_SERVICE: {
            serviceGroupIdName = SinkLogHelper.newBuilderWith(serviceGroupName, "_")
                    .append(ServiceType.PC_ACCESS_PHONE_SERVICE.ordinal()).toString();
            ret = notifyDeviceOnline(serviceGroupIdName, devInfo, DeviceType.REMOTE_DEVICE.ordinal(), sessionKey);
            serviceGroupIdName = SinkLogHelper.newBuilderWith(serviceGroupName, "_")
                    .append(ServiceType.PHONE_ACCESS_PC_SERVICE.ordinal()).toString();
            serviceRet = notifyDeviceOnline(serviceGroupIdName, devInfo, DeviceType.REMOTE_DEVICE.ordinal(), sessionKey);
            if (serviceRet) {
                ret = true;
            }
            break;
        }
        case PHONE_ACCESS_PC_MEDIA_LIBRARY_SERVICE: {
            // The request is stored on the helper before checking the connection, so it stays
            // available if the service is not yet bound.
            MediaLibraryAssistantHelper helper = mediaLibraryHelper;
            Log.i("PCMLAssistantHelper", "remoteDeviceOnline");
            helper.devInfo = devInfo;
            helper.sessionKey = sessionKey;
            // Reading mediaLibraryService and isBound and then calling the service happen under
            // the class-wide lock, so the check and the call are made as one step.
            synchronized (MediaLibraryAssistantHelper.class) {
                Log.i("PCMLAssistantHelper",
                        "remoteDeviceOnline mService whether is null: " + (helper.mediaLibraryService == null));
                if (helper.mediaLibraryService != null && helper.isBound) {
                    try {
                        Log.i("PCMLAssistantHelper", "call remoteDeviceOnline");
                        helper.mediaLibraryService.remoteDeviceOnline(helper.devInfo, helper.sessionKey);
                        ret = true;
                    } catch (RemoteException e) {
                        Log.e("PCMLAssistantHelper", "bindServer RemoteException");
                    }
                } else {
                    // remember the request until the service is connected
                    Log.e("PCMLAssistantHelper", "not connected to MediaLibraryService");
                    helper.pendingRemoteOnline = true;
                }
            }
            break;
        }
        default: {
            break;
        }
        }

        return ret;
    }

    /**
     * Sets up the groups for serviceType, or binds the media library service. Group creation uses
     * GroupType ordinals: a HICOM group for office collaboration and an SDCARD socket group for
     * each "_"-suffixed name. For ALL_SERVICE, true means at least one of the three groups was
     * created.
     */
    public final boolean startHmdfsService(ServiceType serviceType, String serviceGroupName, String mScType) {
        boolean ret = false;
        boolean serviceRet = false;
        String serviceGroupIdName = null;

        Log.i("DFSPcAssistantHelper", "startHmdfsService serviceType " + serviceType);

        if (serviceGroupName == null || mScType == null) {
            Log.e("DFSPcAssistantHelper", "startHmdfsService  invalid parameter null");
            return ret;
        } else if (serviceGroupName.isEmpty() || mScType.isEmpty()) {
            Log.e("DFSPcAssistantHelper", "startHmdfsService  invalid parameter. isEmpty");
            return ret;
        }

        switch (serviceType) {
        case OFFICE_COLLABORATION_SERVICE: {
            ret = createGroup(serviceGroupName, GroupType.GROUP_HICOM.ordinal());
            break;
        }
        case PC_ACCESS_PHONE_SERVICE:
        case PHONE_ACCESS_PC_SERVICE: {
            serviceGroupIdName = SinkLogHelper.newBuilderWith(serviceGroupName, "_").append(serviceType.ordinal())
                    .toString();
            ret = createGroup(serviceGroupIdName, GroupType.GROUP_HMDFS_SDCARD_SOCKET.ordinal());
            break;
        }
        case ALL_SERVICE: {
            ret = createGroup(serviceGroupName, GroupType.GROUP_HICOM.ordinal());
            serviceGroupIdName = SinkLogHelper.newBuilderWith(serviceGroupName, "_")
                    .append(ServiceType.PC_ACCESS_PHONE_SERVICE.ordinal()).toString();
            serviceRet = createGroup(serviceGroupIdName, GroupType.GROUP_HMDFS_SDCARD_SOCKET.ordinal());
            if (serviceRet) {
                ret = true;
            }
            serviceGroupIdName = SinkLogHelper.newBuilderWith(serviceGroupName, "_")
                    .append(ServiceType.PHONE_ACCESS_PC_SERVICE.ordinal()).toString();
            serviceRet = createGroup(serviceGroupIdName, GroupType.GROUP_HMDFS_SDCARD_SOCKET.ordinal());
            if (serviceRet) {
                ret = true;
            }
            break;
        }
        case PHONE_ACCESS_PC_MEDIA_LIBRARY_SERVICE: {
            MediaLibraryAssistantHelper helper = mediaLibraryHelper;
            Log.i("PCMLAssistantHelper", "startMediaLibraryService " + helper.isBound);
            // A new connection object is assigned on every call, even when the helper is already
            // bound.
            helper.connection = new MediaLibraryServiceConnection(helper);
            if (!helper.isBound) {
                int sdkInt = Build.VERSION.SDK_INT;
                TextHelper.logDebugStringInt("SDK_INT version ", sdkInt, "PCMLAssistantHelper");
                // the media provider package name depends on the platform version
                String packageName = sdkInt <= 29 ? "com.android.providers.media"
                        : "com.android.providers.media.module";
                Intent intent = new Intent(IMediaLibraryService.class.getName());
                intent.setComponent(new ComponentName(packageName,
                        "com.huawei.media.medialibrary.MediaLibraryService"));
                boolean bindService = helper.context.bindService(intent, helper.connection, Context.BIND_AUTO_CREATE);
                // The flag follows what bindService returned, so a failed bind is tried again later.
                helper.isBound = bindService;
                Log.i("PCMLAssistantHelper", "bindService " + bindService);
            }
            // Reports true whether or not bindService succeeded; the bind outcome is recorded only
            // in isBound.
            ret = true;
            break;
        }
        default: {
            break;
        }
        }

        return ret;
    }

    /**
     * Removes the groups for serviceType and, for PC_ACCESS_PHONE_SERVICE and ALL_SERVICE, stops
     * the media library service. All results are ignored. A null or empty group name makes it
     * return without doing anything.
     */
    public final void stopHmdfsService(ServiceType serviceType, String serviceGroupName) {
        String serviceGroupIdName = null;

        Log.i("DFSPcAssistantHelper", "stopHmdfsService serviceType " + serviceType);

        if (serviceGroupName == null || serviceGroupName.isEmpty()) {
            Log.i("DFSPcAssistantHelper", "stopHmdfsService invalid parameter");
            return;
        }
        switch (serviceType) {
        case OFFICE_COLLABORATION_SERVICE: {
            deleteGroup(serviceGroupName);
            break;
        }
        case PC_ACCESS_PHONE_SERVICE: {
            mediaLibraryHelper.stopMediaLibraryService();
            // Builds the group name by concatenation, so the name is the base name, "_" and the
            // type ordinal, e.g. "g" with ordinal n gives "g_n".
            deleteGroup(serviceGroupName + "_" + serviceType.ordinal());
            break;
        }
        case PHONE_ACCESS_PC_SERVICE: {
            serviceGroupIdName = SinkLogHelper.newBuilderWith(serviceGroupName, "_").append(serviceType.ordinal())
                    .toString();
            deleteGroup(serviceGroupIdName);
            break;
        }
        case ALL_SERVICE: {
            deleteGroup(serviceGroupName);
            mediaLibraryHelper.stopMediaLibraryService();
            deleteGroup(serviceGroupName + "_" + ServiceType.PC_ACCESS_PHONE_SERVICE.ordinal());
            deleteGroup(serviceGroupName + "_" + ServiceType.PHONE_ACCESS_PC_SERVICE.ordinal());
            break;
        }
        default: {
            break;
        }
        }

        return;
    }

    /**
     * Each constant's ordinal is the transaction code passed to IBinder.transact, so constants may
     * only be appended, never reordered or removed.
     */
    public enum ServiceOpcode {
        OPCODE_GET_APP_DIR, OPCODE_GET_BUNDLE_DIR, OPCODE_GET_SYSTEM_DIR, OPCODE_GET_GROUP_DIR, OPCODE_CREATE_GROUP,
        OPCODE_DELETE_GROUP, OPCODE_DEVICE_ONLINE, OPCODE_DEVICE_OFFLINE, OPCODE_GET_GROUP_NEIGHBOR_DIR,
        OPCODE_OFFICE_COLLABORATION_DIR, OPCEODE_AGENT_FILE_OPS, OPCODE_OPEN_URI_FILE;
    }

    /**
     * Looks up the service by name and sends one synchronous transaction. Failures are logged,
     * and reply then holds a nonzero status for the caller to read.
     */
    public final void transactService(Parcel data, Parcel reply, int opcode) {
        Log.i("DFSPcAssistantHelper", "OpCode " + opcode + " transact invoked");

        boolean done = false;
        try {
            // Looks up the service registry class and its getService(String) method by reflection
            // and calls it with the service name. The object passed to invoke is ignored if
            // getService is static, as Method.invoke ignores the receiver for static methods.
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
            Object construct = serviceManagerClass.newInstance();
            Object retServiceObject = getServiceMethod.invoke(construct, "com.huawei.mdfs.DistributedFileService");
            // A missing service gives null here, which fails the instanceof check. The return
            // still runs the finally block, so the caller reads -1.
            if (!(retServiceObject instanceof IBinder)) {
                Log.e("DFSPcAssistantHelper", "Get Service Error");
                return;
            }
            IBinder remote = (IBinder) retServiceObject;
            // Flags 0 make this a blocking call. A false return means the transaction was not
            // delivered, and done stays false.
            boolean status = remote.transact(opcode, data, reply, 0);
            done = status;
            if (status == false) {
                Log.e("DFSPcAssistantHelper", "Failed to invoke distributed file service, transact failed");
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException
                | RemoteException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
            Log.e("DFSPcAssistantHelper",
                    TextHelper.startBuilder("Failed to invoke distributed file service, exception happened")
                            .append(e.getMessage()).toString());
            return;
        } finally {
            // A call that did not complete leaves a nonzero status for the caller to read.
            if (!done) {
                reply.writeInt(-1);
                reply.setDataPosition(0);
            }
        }
    }

    /**
     * The ordinal is what createGroup sends as the group type, so the declaration order fixes the
     * values.
     */
    public enum GroupType {
        GROUP_SOCKET,
        GROUP_HICOM,
        GROUP_HMDFS_SOCKET,
        GROUP_HMDFS_SDCARD_SOCKET;
    }

    /**
     * The ordinal is sent as the device type in the offline and online notifications: LOCAL_DEVICE
     * from the local methods, REMOTE_DEVICE from the remote ones.
     */
    public enum DeviceType {
        LOCAL_DEVICE, REMOTE_DEVICE;
    }

}
