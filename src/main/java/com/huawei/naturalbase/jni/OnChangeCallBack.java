/*
 * Receives store changes as three maps from key to byte value: the added, updated and deleted
 * entries.
 */
package com.huawei.naturalbase.jni;

import java.util.HashMap;

public interface OnChangeCallBack {

    void onStatusChange(HashMap<String, byte[]> addedData, HashMap<String, byte[]> updatedData,
                        HashMap<String, byte[]> deletedData);
}
