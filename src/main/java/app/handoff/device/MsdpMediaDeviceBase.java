package app.handoff.device;

import android.util.Log;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;

import com.huawei.dmsdpsdk.PadAdapter;

/**
 * The fields are typed Object; they hold the adapter, device and service objects. (The menu-wrapper
 * caches that shared this file are in MenuWrapperBase.)
 */
public abstract class MsdpMediaDeviceBase {
    public Object device;
    public Object adapter;

    public Object deviceService;

    public MsdpMediaDeviceBase(PadAdapter adapter, DMSDPDevice device, DMSDPDeviceService deviceService) {
        this.adapter = adapter;
        this.device = device;
        this.deviceService = deviceService;
    }

    /**
     * True only when all three fields are set and their ids are equal, ignoring case.
     */
    public final boolean checkDeviceMatch() {
        if (adapter == null || deviceService == null || device == null) {
            Log.e("Handoff-MsdpMediaDeviceBase", "mPadAdapter or dmsdpDeviceService is null");

            return false;
        } else {
            if (!((DMSDPDeviceService)deviceService).a.equalsIgnoreCase(((DMSDPDevice)device).a)) {
                Log.e("Handoff-MsdpMediaDeviceBase", "device id is not same");

                return false;
            } else {
                return true;
            }
        }
    }
}
