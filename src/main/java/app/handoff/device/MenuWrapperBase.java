package app.handoff.device;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import collection.CompactMap;

import menu.CompatMenuItem;
import menu.CompatSubMenu;

/**
 * Menu-wrapper caches, moved out of MsdpMediaDeviceBase where they shared the file: adapter holds
 * the Context, device and deviceService the lazily created CompactMap caches for wrapped menu items
 * and submenus. Nothing in the app calls it.
 */
public abstract class MenuWrapperBase {
    public Object device;
    public Object adapter;

    public Object deviceService;

    public MenuWrapperBase(Context context) {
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
}
