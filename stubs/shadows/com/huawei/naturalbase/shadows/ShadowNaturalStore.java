// Stands in for the natural-base library (naturalbase_jni) behind NaturalStore: put/get/remove on the in-memory store of a handle, change callbacks, sync to the peers.
package com.huawei.naturalbase.shadows;

import com.huawei.naturalbase.jni.NaturalStore;
import com.huawei.naturalbase.jni.OnChangeCallBack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Every change is told to the store's callbacks, local-only ones included. A put or remove that is
 * not local-only is synced to the peers online; forceSyncToRemote pushes every entry.
 */
@Implements(NaturalStore.class)
public class ShadowNaturalStore {
    private static int put(long handle, String key, byte[] value, boolean sync) {
        ShadowNaturalBase.Store store = ShadowNaturalBase.openStore(handle);
        if (store == null || key == null || value == null) {
            return -1;
        }
        byte[] old;
        synchronized (store) {
            old = store.entries.put(key, value.clone());
        }
        HashMap<String, byte[]> added = new HashMap<>();
        HashMap<String, byte[]> updated = new HashMap<>();
        (old == null ? added : updated).put(key, value.clone());
        store.notifyChange(added, updated, new HashMap<>());
        if (sync) {
            ShadowNaturalBaseTransport.sync(store.storeId, Collections.singletonMap(key, value.clone()));
        }
        return 0;
    }

    /** Removes the keys matching the pattern, syncing the removal. */
    private static int remove(long handle, Pattern pattern) {
        ShadowNaturalBase.Store store = ShadowNaturalBase.openStore(handle);
        if (store == null) {
            return -1;
        }
        HashMap<String, byte[]> deleted = new HashMap<>();
        synchronized (store) {
            Iterator<Map.Entry<String, byte[]>> entries = store.entries.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, byte[]> entry = entries.next();
                if (pattern.matcher(entry.getKey()).matches()) {
                    deleted.put(entry.getKey(), entry.getValue());
                    entries.remove();
                }
            }
        }
        store.notifyChange(new HashMap<>(), new HashMap<>(), deleted);
        if (!deleted.isEmpty()) {
            Map<String, byte[]> removals = new LinkedHashMap<>();
            for (String key : deleted.keySet()) {
                removals.put(key, null);
            }
            ShadowNaturalBaseTransport.sync(store.storeId, removals);
        }
        return 0;
    }

    @Implementation
    protected int nativePutBinaryData(long naturalStoreHandle, String key, byte[] value) {
        return put(naturalStoreHandle, key, value, true);
    }

    @Implementation
    protected int nativePutLocalOnly(long naturalStoreHandle, String key, byte[] value) {
        return put(naturalStoreHandle, key, value, false);
    }

    @Implementation
    protected int nativeRemove(long naturalStoreHandle, String key) {
        return key == null ? -1 : remove(naturalStoreHandle, Pattern.compile(Pattern.quote(key)));
    }

    @Implementation
    protected int nativeFuzzyRemove(long naturalStoreHandle, String keyPrefix) {
        // The keys starting with the prefix, '%' in it standing for any run of characters.
        return keyPrefix == null ? -1
                : remove(naturalStoreHandle, Pattern.compile(Pattern.quote(keyPrefix).replace("%", "\\E.*\\Q") + ".*"));
    }

    @Implementation
    protected int nativeGetBinaryData(long naturalStoreHandle, String key, NaturalStore.BinaryData binaryData) {
        ShadowNaturalBase.Store store = ShadowNaturalBase.openStore(naturalStoreHandle);
        if (store == null || binaryData == null) {
            return -1;
        }
        synchronized (store) {
            byte[] value = store.entries.get(key);
            if (value != null) {
                binaryData.setValue(value.clone());
            }
        }
        return 0;
    }

    @Implementation
    protected int nativeRegisterCallBack(long naturalStoreHandle, OnChangeCallBack onChangeCallBack) {
        ShadowNaturalBase.Store store = ShadowNaturalBase.openStore(naturalStoreHandle);
        if (store == null || onChangeCallBack == null) {
            return -1;
        }
        if (!store.callbacks.contains(onChangeCallBack)) {
            store.callbacks.add(onChangeCallBack);
        }
        return 0;
    }

    @Implementation
    protected int nativeUnRegisterCallBack(long naturalStoreHandle, OnChangeCallBack onChangeCallBack) {
        ShadowNaturalBase.Store store = ShadowNaturalBase.openStore(naturalStoreHandle);
        if (store == null) {
            return -1;
        }
        store.callbacks.remove(onChangeCallBack);
        return 0;
    }

    @Implementation
    protected int nativeGetAllKeys(long naturalStoreHandle, ArrayList<String> allKeys) {
        ShadowNaturalBase.Store store = ShadowNaturalBase.openStore(naturalStoreHandle);
        if (store == null || allKeys == null) {
            return -1;
        }
        synchronized (store) {
            allKeys.addAll(store.entries.keySet());
        }
        return 0;
    }

    @Implementation
    protected int nativeForceSyncToRemote(long naturalStoreHandle, String peerDevId) {
        ShadowNaturalBase.Store store = ShadowNaturalBase.openStore(naturalStoreHandle);
        if (store == null) {
            return -1;
        }
        Map<String, byte[]> entries;
        synchronized (store) {
            entries = new LinkedHashMap<>(store.entries);
        }
        ShadowNaturalBaseTransport.sync(store.storeId, entries);
        return 0;
    }
}
