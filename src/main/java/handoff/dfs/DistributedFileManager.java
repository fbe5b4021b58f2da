/*
 * Wraps binder calls to a distributed file service, which is found at run time through reflection
 * on android.os.ServiceManager. invokeService is the single path to the service: it waits for the
 * groups directory, sends the caller's Parcel under a transaction code and returns the raw reply.
 * Each public operation validates its arguments, writes them into a new Parcel and calls
 * invokeService. It then reads an int status first from the reply, and any non-zero status ends in
 * a DistributedFileException. createGroup sends codes 4 then 6 for one group, and leaveGroup sends
 * codes 7 then 5 for the fixed group name.
 */
package handoff.dfs;

import app.handoff2.TextHelper;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.pcassistant.collaboration.util.bdreport.DistributeFileEventConstant;

import handoff.dfx.DfxReportUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import util.LogUtils;

public final class DistributedFileManager {
    private static final String TAG = "handoff-dfs-DistributedFileManager";
    // Must exist before the distributed file service is called
    public static final String groupsDir =
            File.separator + "mnt" + File.separator + "mdfs" + File.separator + "groups";
    /**
     * Transaction code sent by createGroup for its first call; the other operations pass their
     * codes as literals.
     */
    private static final int DFS_CREATE_GROUP  = 4;

    public DistributedFileManager() {
    }

    /**
     * Blocks the calling thread for up to about seven seconds while it waits for the groups
     * directory. The returned reply is positioned at its start, so callers must read fields in the
     * order the service wrote them.
     */
    public final Parcel invokeService(Parcel data, int transactId) throws DistributedFileException {
        boolean groupsDirReady = false;
        int checkGroupsCount = 0;
        File groups = new File(groupsDir);
        // At most seven checks, with a one-second sleep after each miss. If the directory appears
        // on the third check, two sleeps have passed and the loop exits with groupsDirReady true.
        while (!groupsDirReady && checkGroupsCount < 7) {
            try {
                if (groups.exists() && groups.isDirectory()) {
                    groupsDirReady = true;
                } else {
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                DfxReportUtil.reportFileException("invokeNativeService init dfs",
                    DistributeFileEventConstant.ServiceErrorType.DFS_START_FAILED.getValue(),
                    DistributeFileEventConstant.BusinessErrorType.DEFAULT.getValue(), 0);
                Log.e(TAG, "failed to get distributed file service, exception happened");
                throw new DistributedFileException("Failed to get distributed file service, exception happened", e);
            }
            checkGroupsCount++;
        }
        // Reached only after all seven checks found no directory.
        if (!groupsDirReady) {
            DfxReportUtil.reportFileException("invokeNativeService init dfs",
                DistributeFileEventConstant.ServiceErrorType.DFS_START_FAILED.getValue(),
                DistributeFileEventConstant.BusinessErrorType.DEFAULT.getValue(), 0);
            Log.e(TAG, "failed to get distributed file service, it is not running");
            throw new DistributedFileException("Failed to get distributed file service, it is not running");
        }
        try {
            // Any missing class or method here surfaces as one of the reflection exceptions caught
            // below.
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            Method getService = serviceManager.getMethod("getService", String.class);
            Object mdfsService = getService.invoke(serviceManager.newInstance(),
                    "com.huawei.mdfs.DistributedFileService");
            // A null result fails this test too, so an unregistered service ends here rather than
            // in a NullPointerException.
            if (!(mdfsService instanceof IBinder)) {
                LogUtils.logDfsError("Failed to get distributed file service");
                throw new DistributedFileException("Failed to get distributed file service");
            }
            Parcel reply = Parcel.obtain();
            // With flags 0 the call is synchronous, so reply is filled by the time transact
            // returns. A false return is treated as a failed call.
            if (!((IBinder) mdfsService).transact(transactId, data, reply, 0)) {
                LogUtils.logDfsError("Failed to invoke distributed file service, transact failed");
                throw new DistributedFileException("Failed to invoke distributed file service, transact failed");
            }
            return reply;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InstantiationException | InvocationTargetException | RemoteException
                | SecurityException | IllegalArgumentException e) {
            // Every reflection and binder failure becomes a DistributedFileException that keeps the
            // cause.
            Log.e(TAG, "Failed to invoke distributed file service, exception happened");
            throw new DistributedFileException("Failed to invoke distributed file service, exception happened", e);
        }
    }

    /**
     * Expects a reply laid out as an int status followed by a path string.
     */
    public final String getGroupInfo(String deviceCid) throws DistributedFileException {
        if (deviceCid == null || deviceCid.isEmpty()) {
            Log.e(TAG, "Invalid group name");
            throw new DistributedFileException("Invalid group name");
        }
        Parcel data = Parcel.obtain();
        data.writeString(deviceCid);
        Parcel result = invokeService(data, 3);
        int retCode = result.readInt();
        String filePath = result.readString();
        // A zero status alone is not enough to succeed. For example, status 0 with an empty path
        // still throws, with a message ending in 0.
        if (retCode != 0 || filePath == null || filePath.isEmpty()) {
            Log.e(TAG, TextHelper.concatStringInt("Distributed file service return error ", retCode));
            throw new DistributedFileException(TextHelper.concatStringInt("Distributed file service return error ", retCode));
        }
        return filePath;
    }

    /**
     * Sends two transactions in sequence: code 7 with the device id, then code 5 for the same
     * fixed group name. The second is sent only when the first returns 0.
     */
    public final void leaveGroup(String deviceId) throws DistributedFileException {
        if (deviceId == null || deviceId.isEmpty()) {
            Log.e(TAG, "device is null.");
            throw new DistributedFileException("Invalid device");
        }
        Parcel data = Parcel.obtain();
        // Both transactions in this method address this group name, whatever group createGroup was
        // given.
        data.writeString("OneHop_MDFS_PC");
        data.writeString(deviceId);
        data.writeInt(0);
        Parcel result = invokeService(data, 7);
        int retCode = result.readInt();
        if (retCode != 0) {
            Log.e(TAG, TextHelper.concatStringInt("deviceOffline, Distributed file service return error:",
                    retCode));
            throw new DistributedFileException(TextHelper.concatStringInt("Distributed file service return error ", retCode));
        }
        Parcel deleteData = Parcel.obtain();
        deleteData.writeString("OneHop_MDFS_PC");
        // Reached only after the first step succeeded, so a failure here leaves that step's effect
        // in place.
        Parcel deleteResult = invokeService(deleteData, 5);
        int deleteCode = deleteResult.readInt();
        if (deleteCode != 0) {
            Log.e(TAG, TextHelper.concatStringInt("deleteGroup,distributed file service return error:",
                    deleteCode));
            throw new DistributedFileException(TextHelper.concatStringInt("Distributed file service return error ", deleteCode));
        }

    }

    /**
     * Sends code 4 to create the group, then code 6 with the device id and extraData. The group
     * made by the first call is not removed here if the second call fails.
     */
    public final void createGroup(String groupName, String DeviceId, byte[] extraData) throws DistributedFileException {
        LogUtils.logInfo(TAG, "createGroup");
        //data1 write data for binder invoke
        if (groupName == null || groupName.isEmpty()) {
            Log.e(TAG, "group name is null");
            throw new DistributedFileException("Invalid group name");
        }
        Parcel data = Parcel.obtain();
        data.writeString(groupName);
        data.writeInt(1);
        Parcel result = invokeService(data, DFS_CREATE_GROUP);
        int retCode = result.readInt();
        if (retCode != 0) {
            DfxReportUtil.reportFileException("invokeNativeService create group",
                DistributeFileEventConstant.ServiceErrorType.DFS_CREATE_GROUP_FAILED.getValue(),
                DistributeFileEventConstant.BusinessErrorType.DEFAULT.getValue(), retCode);
            Log.e(TAG, "createGroup,distributed file service return error:" + retCode);
            throw new DistributedFileException(TextHelper.concatStringInt("Distributed file service return error ", retCode));
        }

        //data2 write data for binder invoke
        if (groupName == null || groupName.isEmpty()) {
            Log.e(TAG, "Invalid group name");
            throw new DistributedFileException("Invalid group name");
        }
        // DeviceId is checked only after the group has been created, so an empty id throws after
        // the first transaction has already run.
        if (DeviceId == null || DeviceId.isEmpty()) {
            Log.e(TAG, "Invalid device");
            throw new DistributedFileException("Invalid device");
        }

        Parcel onlineData = Parcel.obtain();
        onlineData.writeString(groupName);
        onlineData.writeString(DeviceId);
        onlineData.writeInt(0);
        // Parcel.writeByteArray records a null array as a length of -1, so a null extraData is
        // still sent.
        onlineData.writeByteArray(extraData);
        Parcel onlineResult = invokeService(onlineData, 6);
        int onlineCode = onlineResult.readInt();
        // Reported separately from the create step, so a report shows which of the two
        // transactions failed.
        if (onlineCode != 0) {
            DfxReportUtil.reportFileException("invokeNativeService device online",
                DistributeFileEventConstant.ServiceErrorType.DFS_DEVICE_ONLINE_FAILED.getValue(),
                DistributeFileEventConstant.BusinessErrorType.DEFAULT.getValue(), onlineCode);
            Log.e(TAG, "deviceOnline, Distributed file service return error:" + onlineCode);
            throw new DistributedFileException(TextHelper.concatStringInt("Distributed file service return error ", onlineCode));
        }
    }

}
