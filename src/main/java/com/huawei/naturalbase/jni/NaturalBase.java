/*
 * Keeps a native handle in a lazily created singleton and opens, closes and deletes named stores
 * through native calls on that handle. Each operation throws NaturalBaseException when its native
 * call returns non-zero. After a successful close or delete, the passed NaturalStore is reset, so
 * its later checked operations throw.
 */
package com.huawei.naturalbase.jni;

import android.util.Log;

public class NaturalBase {
    private static final String TAG = "NaturalBase";

    /**
     * volatile lets the unlocked first check in getInstance read only a fully constructed
     * instance.
     */
    public static volatile NaturalBase instance;

    // 用于标记C++侧的内容
    public long handle;

    public NaturalBase(long handle) {
        this.handle = handle;
    }

    public static NaturalBase getInstance() {
        long handle;
        // Double-checked locking: nativeGetInstance runs only inside the lock, and only while
        // instance is still null, so concurrent first callers share one handle.
        if (instance == null) {
            synchronized (NaturalBase.class) {
                if (instance == null) {

                    handle = nativeGetInstance();
                    instance = new NaturalBase(handle);
                }
            }
        }
        return instance;
    }

    public final NaturalStore openNaturalStore(String appId, String storeId) throws NaturalBaseException {
        // The empty store is handed to the native call and returned only after a zero result.
        // openMode is always passed as true here.
        NaturalStore naturalStore = new NaturalStore();
        // Any non-zero result is reported as failure.
        int result = nativeOpenNaturalStore(handle, appId, storeId, true, naturalStore);
        if (result != 0) {
            Log.w(TAG, "failed to create an object of NaturalStore");
            throw new NaturalBaseException();
        }
        return naturalStore;
    }

    public void closeNaturalStore(NaturalStore naturalStore) throws NaturalBaseException {
        String naturalStoreId = naturalStore.getStoreId();
        int result = nativeCloseNaturalStore(handle, naturalStoreId);
        if (result != 0) {
            Log.w(TAG, "failed to close an object of NaturalStore");
            throw new NaturalBaseException();
        }
        // Reset happens only after a successful close, so a failed close leaves the store's handle
        // and id in place.
        naturalStore.reset();
    }

    public void deleteNaturalStore(NaturalStore naturalStore) throws NaturalBaseException {
        String naturalStoreId = naturalStore.getStoreId();
        int result = nativeDeleteNaturalStore(handle, naturalStoreId);
        if (result != 0) {
            Log.w(TAG, "failed to deleteNaturalStore an object of NaturalStore");
            throw new NaturalBaseException();
        }
        naturalStore.reset();
    }


    private native static long nativeGetInstance();

    private native int nativeOpenNaturalStore(long databaseHandle, String holder, String delegate, boolean openMode,
                                              NaturalStore naturalStore);

    private native int nativeCloseNaturalStore(long databaseHandle, String naturalStoreId);

    private native int nativeDeleteNaturalStore(long databaseHandle, String naturalStoreId);
}
