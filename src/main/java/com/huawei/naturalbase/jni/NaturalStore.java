/*
 * Wraps a native key-value store reached through a numeric handle. Each public operation first
 * calls checkOpen, then passes the handle to a native method. A non-zero native status is logged
 * as a warning and turned into NaturalBaseException. Reads use out-parameters: a BinaryData holder
 * or an ArrayList that the native call receives. The string variants encode and decode with UTF-8.
 * The access property and conflict policy are public fields with defaults, and this class only
 * reports them through getters.
 */
package com.huawei.naturalbase.jni;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class NaturalStore {
    /**
     * Zero means no native store is attached. checkOpen rejects every operation while the handle
     * is zero, and reset puts it back to zero.
     */
    private long mNativeStoreHandle = 0;
    private String mNaturalStoreId;

    /**
     * These defaults are reported by the getters; nothing in this class passes them to native
     * code.
     */
    public NaturalStoreAccessProperty accessProperty = NaturalStoreAccessProperty.PRIVATE;
    public ConflictResolutionPolicy conflictPolicy = ConflictResolutionPolicy.LAST_WRITER_WINS;

    public final void checkOpen() throws NaturalBaseException {
        if (mNativeStoreHandle == 0) {
            Log.w(TAG, "the NaturalStore object maybe has not been created or opened.");
            throw new NaturalBaseException();
        }
    }

    public NaturalStore() {
    }

    public final String getStoreId() {
        return mNaturalStoreId;
    }


    public NaturalStoreAccessProperty getAccessProperty() {
        return accessProperty;
    }

    public ConflictResolutionPolicy getConflictResolutionPolicy() {
        return conflictPolicy;
    }

    public final void reset() {
        mNativeStoreHandle = 0;
        mNaturalStoreId = null;
    }

    /**
     * Goes through nativePutBinaryData, whereas the LocalOnly variants call nativePutLocalOnly;
     * both take the same key and raw bytes.
     */
    public void putByteArray(String key, byte[] value) throws NaturalBaseException {
        checkOpen();
        int ret = nativePutBinaryData(mNativeStoreHandle, key, value);
        if (ret != 0) {
            Log.w(TAG, "failed to put a key-value pair.");
            throw new NaturalBaseException();
        }
    }

    // 将本设备数据更新到指定设备
    public void forceSyncToRemote(String peerDevId) throws NaturalBaseException {
        checkOpen();
        // peerDevId is handed to native code unchanged. Any non-zero status becomes the same
        // exception, so a caller cannot tell which failure occurred.
        int ret = nativeForceSyncToRemote(mNativeStoreHandle, peerDevId);
        if (ret != 0) {
            Log.w(TAG, "failed to sync the key-value pair to remote devices.");
            throw new NaturalBaseException();
        }
    }

    public void putByteArrayLocalOnly(String key, byte[] value) throws NaturalBaseException {
        checkOpen();
        int ret = nativePutLocalOnly(mNativeStoreHandle, key, value);
        if (ret != 0) {
            Log.w(TAG, "failed to put a key-value pair into the local database.");
            throw new NaturalBaseException();
        }
    }

    public void putString(String key, String value) throws NaturalBaseException {
        checkOpen();
        // The string is stored as its UTF-8 bytes, so getString returns the same text. A null
        // value throws NullPointerException in getBytes, after checkOpen but before native code is
        // reached.
        int ret = nativePutBinaryData(mNativeStoreHandle, key, value.getBytes(StandardCharsets.UTF_8));
        if (ret != 0) {
            Log.w(TAG, "failed to put a key-value pair.");
            throw new NaturalBaseException();
        }
    }

    public void putStringLocalOnly(String key, String value) throws NaturalBaseException {
        // There is no checkOpen here: putByteArrayLocalOnly performs it after the string has been
        // encoded.
        putByteArrayLocalOnly(key, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Remove a key-value pair
     *
     * @param key The key to remove
     */
    public void remove(String key) throws NaturalBaseException {
        checkOpen();
        int ret = nativeRemove(mNativeStoreHandle, key);
        if (ret != 0) {
            Log.w(TAG, "failed to remove a key-value pair.");
            throw new NaturalBaseException();
        }
    }

    /**
     * Fuzzy remove key-value pairs
     *
     * @param keyPrefix The key to remove
     */
    public void fuzzyRemove(String keyPrefix) throws NaturalBaseException {
        checkOpen();
        // Takes a key prefix rather than a single key; the status handling matches remove.
        int ret = nativeFuzzyRemove(mNativeStoreHandle, keyPrefix);
        if (ret != 0) {
            Log.w(TAG, "failed to fuzzy remove a key-value pair.");
            throw new NaturalBaseException();
        }
    }

    public ArrayList<String> getAllKeys() throws NaturalBaseException {
        checkOpen();
        // The native call receives this list to fill. On a non-zero status the list is discarded
        // and an exception is thrown instead.
        ArrayList<String> allKeys = new ArrayList<>();
        int ret = nativeGetAllKeys(mNativeStoreHandle, allKeys);
        if (ret != 0) {
            Log.w(TAG, "failed to get all keys.");
            throw new NaturalBaseException();
        }
        return allKeys;
    }

    public byte[] getByteArray(String key) throws NaturalBaseException {
        checkOpen();
        // BinaryData is an out-parameter handed to the native call. After a zero status the method
        // returns whatever mValue holds.
        BinaryData binaryData = new BinaryData();
        int ret = nativeGetBinaryData(mNativeStoreHandle, key, binaryData);
        if (ret != 0) {
            Log.w(TAG, "failed to get a key-value pair.");
            throw new NaturalBaseException();
        }
        return binaryData.getValue();
    }

    public String getString(String key) throws NaturalBaseException {
        checkOpen();
        BinaryData binaryData = new BinaryData();
        int ret = nativeGetBinaryData(mNativeStoreHandle, key, binaryData);
        if (ret != 0) {
            Log.w(TAG, "failed to get a key-value pair.");
            throw new NaturalBaseException();
        }
        // Decodes with UTF-8, matching putString and putStringLocalOnly. Malformed byte sequences
        // stored through putByteArray are replaced rather than rejected.
        return new String(binaryData.getValue(), StandardCharsets.UTF_8);
    }

    public void registerCallBack(OnChangeCallBack callBack) throws NaturalBaseException {
        checkOpen();
        // The callback object itself is passed to native code. unRegisterCallBack takes the same
        // object.
        int ret = nativeRegisterCallBack(mNativeStoreHandle, callBack);
        if (ret != 0) {
            Log.w(TAG, "failed to register a callback to NaturalStore.");
            throw new NaturalBaseException();
        }
    }

    public void unRegisterCallBack(OnChangeCallBack callBack) throws NaturalBaseException {
        checkOpen();
        int ret = nativeUnRegisterCallBack(mNativeStoreHandle, callBack);
        if (ret != 0) {
            Log.w(TAG, "failed to unregister a callback to NaturalStore.");
            throw new NaturalBaseException();
        }
    }

    private native int nativePutBinaryData(long naturalStoreHandle, String key, byte[] value);

    private native int nativePutLocalOnly(long naturalStoreHandle, String key, byte[] value);

    private native int nativeRemove(long naturalStoreHandle, String key);

    private native int nativeFuzzyRemove(long naturalStoreHandle, String keyPrefix);

    private native int nativeGetBinaryData(long naturalStoreHandle, String key, BinaryData binaryData);

    private native int nativeRegisterCallBack(long naturalStoreHandle, OnChangeCallBack onChangeCallBack);

    private native int nativeUnRegisterCallBack(long naturalStoreHandle, OnChangeCallBack onChangeCallBack);

    private native int nativeGetAllKeys(long naturalStoreHandle, ArrayList<String> allKeys);

    private native int nativeForceSyncToRemote(long naturalStoreHandle, String peerDevId);

    /**
     * The types used for getByteArray.
     */
    public static class BinaryData {
        /**
         * Holds one value read from the store; getValue returns this reference as set, without
         * copying.
         */
        public byte[] mValue;

        public byte[] getValue() {
            return mValue;
        }

        public void setValue(byte[] value) {
            this.mValue = value;
        }
    }

    /**
     * the access property of NaturalStore
     */
    public enum NaturalStoreAccessProperty {
        PRIVATE, PUBLIC
    }

    /**
     * the conflict Resolution Policy of NaturalStore
     */
    public enum ConflictResolutionPolicy {
        /**
         * Only LAST_WRITER_WINS is used in this class, as the default of conflictPolicy.
         */
        LAST_WRITER_WINS, AUTOMATIC_WITH_FALLBACK
    }

    /**
     * Declared last but usable above, because static fields are initialised before any method
     * runs.
     */
    private static final String TAG = "NaturalStore";
}
