// Stand-in for the phone's device virtualization (DMSDP) system SDK (not available off the phone): HiPlay virtual audio device adapter
package com.huawei.dmsdpsdk2.hiplay;

import android.content.Context;

import com.huawei.dmsdp.devicevirtualization.Capability;

import java.util.EnumSet;

public class HiPlayAdapter {
    public interface GarneTorAdapterCallback {
        void onAdapterGet(HiPlayAdapter adapter);

        void onBinderDied();
    }

    /** The callback of the last getInstance request, kept; no HiPlay service answers off the phone. */
    public static GarneTorAdapterCallback pendingCallback;

    public static void getInstance(Context context, GarneTorAdapterCallback callback) {
        pendingCallback = callback;
    }

    /** Failure code: no HiPlay device to reach. */
    private static final int ERROR_NO_DEVICE = -1;

    /** Kept so a run can drive the events. */
    public HiPlayListener listener;

    public int registerGarneTorListener(HiPlayListener listener) {
        this.listener = listener;
        return 0;
    }

    public int unRegisterGarneTorListener() {
        this.listener = null;
        return 0;
    }

    public int enableVirtualDevice(HiPlayDevice device, EnumSet<Capability> capabilities) {
        return ERROR_NO_DEVICE;
    }

    public int disableVirtualDevice(HiPlayDevice device, EnumSet<Capability> capabilities) {
        return ERROR_NO_DEVICE;
    }

    public void releaseInstance() {
        this.listener = null;
    }
}
