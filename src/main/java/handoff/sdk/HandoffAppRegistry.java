/*
 * Keeps a process-wide registry of apps keyed by package name and service type, plus a list of
 * listeners told when an entry is removed. Both collections are static and each has its own lock,
 * and appInfoLock also guards creation of the lazy singleton.
 */
package handoff.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;

public final class HandoffAppRegistry {
    private static final String TAG = "HandoffSdkManager";

    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance.
     */
    public static volatile HandoffAppRegistry instance;

    /**
     * Keys have the form "<package> type:<n>", for example "com.example type:7"; accessed here
     * under appInfoLock.
     */
    public static HashMap<String, AppInfo> appInfoMap = new HashMap<>(5);

    public static final Object appInfoLock = new Object();

    public static final Object listenerLock = new Object();

    public static ArrayList listeners = new ArrayList(5);

    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check stops two threads from both creating one.
     */
    public static HandoffAppRegistry getInstance() {
        if (instance == null) {
            synchronized (appInfoLock) {
                if (instance == null) {
                    instance = new HandoffAppRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * 根据应用包名和应用类型获取注册的应用信息对象
     *
     * @param pkgName 注册的应用包名
     * @param type 注册的应用服务
     * @return 注册的应用信息对象
     */
    public Optional<AppInfo> getAppInfo(String pkgName, int type) {
        if (pkgName == null) {
            Log.e(TAG, "HwHandoff getAppInfoByPkgName: packageName is null");
            return Optional.empty();
        }

        // Same key format as removeAppInfo; a miss yields an empty Optional.
        String key = pkgName + " type:" + type;
        AppInfo info;
        synchronized (appInfoLock) {
            info = appInfoMap.get(key);
        }
        Log.i(TAG, "HwHandoff getAppInfoByPkgName: key = " + key + " " + info);
        return Optional.ofNullable(info);
    }

    /**
     * 注册服务改变事件监听器
     *
     * @param listener 监听器
     * @see AppRegistryListener
     */
    public void addListener(AppRegistryListener listener) {
        Objects.toString(listener);
        synchronized (listenerLock) {
            // Duplicates by equals are skipped, so each listener is notified once per removal.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removes the entry for pkg and type, then calls onAppRemoved on every non-null listener, even
     * when no entry existed.
     */
    public void removeAppInfo(String pkg, int type) {
        String key = pkg + " type:" + type;
        Log.i(TAG, "HwHandoff removeAppInfo:" + key);
        synchronized (appInfoLock) {
            if (appInfoMap.containsKey(key)) {
                appInfoMap.remove(key);
            }
        }
        synchronized (listenerLock) {
            // Iterating a copy keeps a listener that adds or removes listeners during its callback
            // from disturbing the loop; the lock is reentrant for this thread.
            for (Iterator iterator = new ArrayList(listeners).iterator(); iterator.hasNext();) {
                AppRegistryListener listener = (AppRegistryListener) iterator.next();
                if (listener != null) {
                    listener.onAppRemoved(pkg, type);
                }
            }
        }
    }

    /**
     * 去除服务改变事件监听器
     *
     * @param listener 注册时用到的同一个监听器
     */
    public void removeListener(AppRegistryListener listener) {
        Objects.toString(listener);
        synchronized (listenerLock) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }
}
