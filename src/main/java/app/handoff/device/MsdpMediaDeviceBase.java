package app.handoff.device;

import android.content.Context;
import android.util.Log;
import android.view.MenuItem;
import android.view.SubMenu;

import collection.CompactMap;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;

import menu.CompatMenuItem;
import menu.CompatSubMenu;

import com.huawei.dmsdpsdk.PadAdapter;

/**
 * The fields are typed Object because their contents depend on the constructor. They hold either
 * adapter, device and service objects, or a Context plus lazily created CompactMap caches for menu
 * wrappers.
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

    public MsdpMediaDeviceBase(Context context) {
        this.adapter = context;
    }

    /**
     * Each CompatMenuItem always gets the same cached wrapper, and other items are returned
     * unchanged. This requires adapter to be a Context and device to be null or a CompactMap.
     */
    public final MenuItem getMenuItemWrapper(MenuItem menuItem) {
        if (menuItem instanceof CompatMenuItem) {
            final CompatMenuItem item = (CompatMenuItem) menuItem;
            if (this.device == null) {
                this.device = new CompactMap<>();
            }
            MenuItem res = (MenuItem)((CompactMap) this.device).getOrDefault(item, null);
            if (res == null) {
                res = new WrappedMenuItem((Context)adapter, item);
                ((CompactMap) this.device).put(item, res);
            }
            return res;
        }
        return menuItem;
    }

    /**
     * Works the same way as getMenuItemWrapper, with deviceService as the CompactMap cache for
     * wrapped submenus.
     */
    public final SubMenu getSubMenuWrapper(SubMenu subMenu) {
        if (subMenu instanceof CompatSubMenu) {
            final CompatSubMenu subMenu2 = (CompatSubMenu) subMenu;
            if (this.deviceService == null) {
                this.deviceService = new CompactMap<>();
            }
            final CompactMap hashMap = (CompactMap) this.deviceService;
            SubMenu res = (SubMenu) hashMap.getOrDefault(subMenu2, (Object) null);
            if (res == null) {
                res = new WrappedSubMenu((Context) adapter, subMenu2);
                ((CompactMap) this.deviceService).put(subMenu2, res);
            }
            return res;
        }
        return subMenu;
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
