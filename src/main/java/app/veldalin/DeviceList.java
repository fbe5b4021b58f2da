/*
 * Keeps a synchronized list of projection devices and merges each newly reported device into it.
 * addDevice walks the entries in order. A PC device with a matching address gets its transport
 * bits ORed in and keeps the longer address. An exact address match is ignored. Otherwise
 * checkDevice compares the marker-swapped address, which either skips the add or removes the old
 * entry so the new one is appended. removeDevice mirrors this by clearing transport bits and
 * dropping the entry when none remain, while markError tags the first match with an event id.
 */
package app.veldalin;

import android.util.Log;

import app.handoff2.TextHelper;
import com.huawei.pcassistant.continuity.veldalin.ProjectionDeviceData;
import util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Known device list
 *
 */
public final class DeviceList {
    /**
     * Shared log tag used by every log call in this class.
     */
    public static final String tag = TextHelper.appendSimpleName(DeviceList.class,
            TextHelper.startBuilder("VeldaLin:"));

    /**
     * Individual list calls lock the list itself, but size-then-get sequences rely on the
     * synchronized methods below; getDevices hands out this same object.
     */
    public List<ProjectionDeviceData> devices = Collections.synchronizedList(new ArrayList<>(10));

    /**
     * check Device
     *
     * @param data data
     * @param index index
     * @return 0 if the mirror device is known, 1 if a known entry was replaced, -1 otherwise
     */
    public synchronized int checkDevice(ProjectionDeviceData data, int index) {
        // An out-of-range index, including any index on an empty list, is logged and treated as no
        // match.
        if (index < 0 || index >= this.devices.size()) {
            Log.e(tag, "invalid index : " + index);
            return -1;
        }
        // A device without an address matches no entry.
        if (data.deviceAddress == null) {
            return -1;
        }

        // The address marker is swapped one way before comparing with that entry: capability 4 maps
        // 1111 to 3333, capability 2 maps 3333 to 1111. Only a capability 2 match removes the entry.
        if (data.capability == 4) {
            String dataRemovedPrefix = data.deviceAddress.replace("1111", "3333");
            // Example: capability 4 data at "ab1111" becomes "ab3333" and matches an entry stored
            // as "ab3333", so the caller adds nothing.
            if (dataRemovedPrefix.equals(this.devices.get(index).deviceAddress)) {
                LogUtils.checkModuleLoggable(tag);
                return 0;
            }
        } else if (data.capability == 2) {
            String dataRemovedPrefix = data.deviceAddress.replace("3333", "1111");
            if (dataRemovedPrefix.equals(this.devices.get(index).deviceAddress)) {
                LogUtils.checkModuleLoggable(tag);
                // The entry is removed here, so the caller must stop iterating after a return of 1
                // because later indices have shifted.
                this.devices.remove(index);
                return 1;
            }
        } else {
            LogUtils.logVerbose(tag, "addHwMirrorDevice:data capability is not dlna or hwmirror");
        }

        return -1;
    }

    /**
     * Plain address equality. It is false when either device or the first address is null, and
     * also when only the second address is null, because equals(null) is false.
     */
    public boolean isSameDevice(ProjectionDeviceData data1, ProjectionDeviceData data2) {
        if (data1 == null || data1.deviceAddress == null || data2 == null) {
            LogUtils.checkModuleLoggable(tag);
            return false;
        }

        if (data1.deviceAddress.equals(data2.deviceAddress)) {
            LogUtils.checkModuleLoggable(tag);
            return true;
        }
        return false;
    }

    /**
     * add Device
     *
     * @param data data
     */
    public synchronized void addDevice(ProjectionDeviceData data) {
        LogUtils.checkModuleLoggable(tag);
        int size = this.devices.size();
        ProjectionDeviceData projectionDeviceData;
        for (int i = 0; i < size; i++) {
            projectionDeviceData = this.devices.get(i);
            if (data.isPcDevice() && data.deviceAddress != null &&
                    ProjectionDeviceData.isSameDevice(data.deviceAddress, projectionDeviceData.deviceAddress)) {

                // OR merges transport bits; for example, stored 0x01 with new 0x10 gives 0x11.
                projectionDeviceData.transportLevel = projectionDeviceData.transportLevel | data.transportLevel;
                LogUtils.checkModuleLoggable(tag);

                // Keeps whichever address string is longer; on equal length the stored one wins.
                projectionDeviceData.deviceAddress = data.deviceAddress.length()
                        > projectionDeviceData.deviceAddress.length() ? data.deviceAddress
                        : projectionDeviceData.deviceAddress;

                // A null device reference never overwrites the stored one.
                if (data.device == null) {
                    return;
                }
                projectionDeviceData.device = data.device;
                return;
            }

            if (isSameDevice(data, projectionDeviceData)) {
                return;
            }

            // Only reached when the addresses differ. A result of 0 means the device is already
            // known, so nothing is added; 1 means the stale entry was removed, so the loop stops
            // and the new data is appended.
            int ret = checkDevice(data, i);
            if (ret == 0) {
                return;
            } else if (ret == 1) {
                break;
            } else {
                LogUtils.logVerbose(tag, "checkDevice is not HAVE_KNOWN_HWMIRROR or HAVE_KNOWN_DLNA");
            }
        }
        // Reached when no entry matched, after a replacement, or when the list was empty.
        this.devices.add(data);
        LogUtils.checkModuleLoggable(tag);
    }

    /**
     * mark Error
     *
     * @param data data
     */
    public synchronized void markError(ProjectionDeviceData data) {
        int size = this.devices.size();
        for (int i = 0; i < size; i++) {
            if (isSameDevice(data, this.devices.get(i))) {
                // Only the first matching entry gets event id 3004; later duplicates stay
                // untouched.
                this.devices.get(i).eventId = 3004;
                return;
            }
        }
    }

    /**
     * Remove Device
     *
     * @param data data
     */
    public synchronized void removeDevice(ProjectionDeviceData data) {
        LogUtils.checkModuleLoggable(tag);
        int size = this.devices.size();

        for (int i = 0; i < size; i++) {
            ProjectionDeviceData item = this.devices.get(i);

            if (data.isPcDevice() && data.deviceAddress != null &&
                    ProjectionDeviceData.isSameDevice(data.deviceAddress, item.deviceAddress)) {
                // Clears only the bits the caller reports; for example, stored 0x11 minus 0x01
                // leaves 0x10 and keeps the entry, while clearing every bit drops it.
                int transportLevel = item.transportLevel & (~data.transportLevel);
                if (transportLevel == 0) {
                    LogUtils.checkModuleLoggable(tag);
                    this.devices.remove(i);
                } else {
                    LogUtils.checkModuleLoggable(tag);

                    item.transportLevel = transportLevel;
                    // When bit 0x10 is no longer set, the device reference is dropped but the
                    // entry remains.
                    if ((transportLevel & 0x10) != 16) {
                        item.device = null;
                    }
                }

                LogUtils.checkModuleLoggable(tag);
                return;
            }

            // Data that fails the PC check is removed only on exact address equality, and only the
            // first match.
            if (isSameDevice(data, item)) {
                this.devices.remove(i);
                return;
            }
        }
    }

    /**
     * Returns the live backing list, not a copy, so edits through it are seen by every method
     * here.
     */
    public synchronized List<ProjectionDeviceData> getDevices() {
        return this.devices;
    }

    public synchronized void clear() {
        LogUtils.checkModuleLoggable(tag);
        this.devices.clear();
    }
}
