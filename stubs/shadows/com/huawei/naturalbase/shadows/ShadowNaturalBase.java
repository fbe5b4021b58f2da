// Stands in for the natural-base library (naturalbase_jni) behind NaturalBase: an in-memory database of stores, kept by handle.
package com.huawei.naturalbase.shadows;

import android.util.Log;

import com.huawei.naturalbase.jni.NaturalBase;
import com.huawei.naturalbase.jni.NaturalStore;
import com.huawei.naturalbase.jni.OnChangeCallBack;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(NaturalBase.class)
public class ShadowNaturalBase {
    private static final String TAG = "NaturalBaseStub";

    /** The one database of the process. */
    static final long DATABASE_HANDLE = 1L;

    /** A store: its entries and the change callbacks registered on it. */
    static final class Store {
        final String storeId;
        final Map<String, byte[]> entries = new LinkedHashMap<>();
        final List<OnChangeCallBack> callbacks = new CopyOnWriteArrayList<>();
        long handle;

        Store(String storeId) {
            this.storeId = storeId;
        }

        /** Tells every registered callback what changed: added, updated, deleted. */
        void notifyChange(HashMap<String, byte[]> added, HashMap<String, byte[]> updated,
                HashMap<String, byte[]> deleted) {
            if (added.isEmpty() && updated.isEmpty() && deleted.isEmpty()) {
                return;
            }
            for (OnChangeCallBack callBack : callbacks) {
                callBack.onStatusChange(added, updated, deleted);
            }
        }
    }

    /** Stores by id (kept across a close, as on disk) and the open ones by handle. */
    private static final Map<String, Store> storesById = new HashMap<>();
    private static final Map<Long, Store> openStores = new HashMap<>();
    private static long nextHandle = 100L;

    static synchronized Store openStore(long storeHandle) {
        return openStores.get(storeHandle);
    }

    static synchronized Store openStore(String storeId) {
        Store store = storesById.get(storeId);
        return store != null && store.handle != 0 ? store : null;
    }

    @Implementation
    protected static long nativeGetInstance() {
        return DATABASE_HANDLE;
    }

    @Implementation
    protected int nativeOpenNaturalStore(long databaseHandle, String holder, String delegate, boolean openMode,
            NaturalStore naturalStore) {
        if (databaseHandle != DATABASE_HANDLE || delegate == null) {
            return -1;
        }
        long handle;
        synchronized (ShadowNaturalBase.class) {
            Store store = storesById.computeIfAbsent(delegate, Store::new);
            if (store.handle == 0) {
                store.handle = nextHandle++;
                openStores.put(store.handle, store);
            }
            handle = store.handle;
        }
        ReflectionHelpers.setField(naturalStore, "mNativeStoreHandle", handle);
        ReflectionHelpers.setField(naturalStore, "mNaturalStoreId", delegate);
        Log.i(TAG, "open store " + delegate + " of " + holder + " handle " + handle);
        return 0;
    }

    @Implementation
    protected int nativeCloseNaturalStore(long databaseHandle, String naturalStoreId) {
        synchronized (ShadowNaturalBase.class) {
            Store store = openStore(naturalStoreId);
            if (databaseHandle != DATABASE_HANDLE || store == null) {
                return -1;
            }
            openStores.remove(store.handle);
            store.handle = 0;
            store.callbacks.clear();
            return 0;
        }
    }

    @Implementation
    protected int nativeDeleteNaturalStore(long databaseHandle, String naturalStoreId) {
        synchronized (ShadowNaturalBase.class) {
            if (databaseHandle != DATABASE_HANDLE || naturalStoreId == null || !storesById.containsKey(naturalStoreId)) {
                return -1;
            }
            Store store = storesById.remove(naturalStoreId);
            openStores.remove(store.handle);
            store.handle = 0;
            return 0;
        }
    }
}
