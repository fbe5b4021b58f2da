// Stands in for the phone's service manager where it hands out the distributed file system service: the stand-in com.huawei.mdfs.DistributedFileService, which runs from the start; every other service as Robolectric's service manager has it.
package com.huawei.mdfs.shadows;

import android.os.IBinder;
import android.os.ServiceManager;

import com.huawei.mdfs.DistributedFileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowServiceManager extends org.robolectric.shadows.ShadowServiceManager {
    /** The service comes up with the phone, before anything asks for it. */
    private static final DistributedFileService DISTRIBUTED_FILE_SERVICE = DistributedFileService.instance;

    @Implementation
    protected static IBinder getService(String name) {
        if (DistributedFileService.NAME.equals(name)) {
            return DISTRIBUTED_FILE_SERVICE;
        }
        return org.robolectric.shadows.ShadowServiceManager.getService(name);
    }

    /** Each test's phone starts with the service holding no groups or files. */
    @Resetter
    public static void reset() {
        org.robolectric.shadows.ShadowServiceManager.reset();
        DISTRIBUTED_FILE_SERVICE.groups.clear();
        DISTRIBUTED_FILE_SERVICE.openFiles.clear();
    }
}
