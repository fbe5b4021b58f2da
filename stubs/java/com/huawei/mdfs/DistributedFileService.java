// Stand-in for the phone's distributed file system service (the system service "com.huawei.mdfs.DistributedFileService", not available off the phone): keeps the groups it is asked to create or delete, the devices brought online or offline in them and the files opened for the peers, and answers a group's directory from them.
package com.huawei.mdfs;

import android.os.Binder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Transactions (DFSPCAssistantHelper.ServiceOpcode): 3 a group's directory, 4 create a group, 5
 * delete it, 6 a device online in it, 7 offline, 11 a file opened for the peers. The helper's
 * group and device calls begin with the interface token, DistributedFileManager's do not. Every
 * answer begins with a status, 0 for success, -1 for a group the service does not hold.
 */
public class DistributedFileService extends Binder {
    public static final String NAME = "com.huawei.mdfs.DistributedFileService";

    /** The service's mount of the groups: callers wait for it before they call. */
    public static final File GROUPS_MOUNT = new File("/mnt/mdfs/groups");

    public static final DistributedFileService instance = new DistributedFileService();

    private static final String TAG = "DistributedFileService";

    /** The groups by name. */
    public final Map<String, Group> groups = new ConcurrentHashMap<>();

    /** The files opened for the peers: URI and access mode (1 read, 3 read-write). */
    public final Map<String, Integer> openFiles = new ConcurrentHashMap<>();

    /** Where this run's group directories lie. */
    private File groupsRoot;

    /** A group: its type, its directory and the devices online in it (address, device type). */
    public static final class Group {
        public int type;

        public File dir;

        public final Map<String, Integer> devices = new ConcurrentHashMap<>();
    }

    public DistributedFileService() {
        if (!GROUPS_MOUNT.isDirectory() && !GROUPS_MOUNT.mkdirs()) {
            Log.e(TAG, "cannot mount the groups at " + GROUPS_MOUNT);
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 3: {
                Group group = groups.get(data.readString());
                if (group == null) {
                    reply.writeInt(-1);
                } else {
                    reply.writeInt(0);
                    reply.writeString(group.dir.getPath());
                }
                return true;
            }
            case 4: {
                skipInterfaceToken(data);
                String name = data.readString();
                int type = data.readInt();
                Group group = groups.get(name);
                if (group == null) {
                    group = new Group();
                    group.dir = groupDir(name);
                    if (group.dir == null) {
                        reply.writeInt(-1);
                        return true;
                    }
                    groups.put(name, group);
                }
                group.type = type;
                reply.writeInt(0);
                return true;
            }
            case 5:
                skipInterfaceToken(data);
                reply.writeInt(groups.remove(data.readString()) == null ? -1 : 0);
                return true;
            case 6:
            case 7: {
                skipInterfaceToken(data);
                Group group = groups.get(data.readString());
                String address = data.readString();
                int deviceType = data.readInt();
                if (group == null) {
                    reply.writeInt(-1);
                } else {
                    if (code == 6) {
                        group.devices.put(address, deviceType);
                    } else {
                        group.devices.remove(address);
                    }
                    reply.writeInt(0);
                }
                return true;
            }
            case 11: {
                String uri = data.readString();
                ParcelFileDescriptor file = data.readFileDescriptor();
                openFiles.put(uri, data.readInt());
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException e) {
                        Log.w(TAG, "close of an opened file failed");
                    }
                }
                reply.writeInt(0);
                return true;
            }
            default:
                return false;
        }
    }

    private static void skipInterfaceToken(Parcel data) {
        int start = data.dataPosition();
        try {
            data.enforceInterface(NAME);
        } catch (RuntimeException e) {
            data.setDataPosition(start);
        }
    }

    private synchronized File groupDir(String name) {
        try {
            if (groupsRoot == null) {
                groupsRoot = Files.createTempDirectory("mdfs-groups").toFile();
            }
        } catch (IOException e) {
            Log.e(TAG, "no directory for the groups");
            return null;
        }
        File dir = new File(groupsRoot, name);
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }
}
