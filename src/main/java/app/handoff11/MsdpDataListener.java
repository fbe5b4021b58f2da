/*
 * Receives typed data from the DMSDP service for the share-screen session and dispatches on the
 * type code. Type 8 payloads go to the manager's mIMEMgr. For type 11, the first byte tells
 * whether the sink has a keyboard. Null payloads are only logged, and all other types are logged
 * and otherwise ignored.
 */
package app.handoff11;

import android.util.Log;

import com.huawei.android.pc.HwPCManagerEx;

import com.huawei.dmsdpsdk.DataListener;

import util.LogUtils;

/**
 * msdp 数据回调
 *
 */
public final class MsdpDataListener implements DataListener {

    /**
     * {@link DataListener} {@link SourceShareScreenManager}
     */
    public final SourceShareScreenManager manager;

    /**
     * Constructor
     * @param manager {@link SourceShareScreenManager}
     */
    public MsdpDataListener(SourceShareScreenManager manager) {
        this.manager = manager;
    }

    @Override
    public void onDataReceive(int type, byte[] data) {
        SourceShareScreenManager manager = this.manager;
        LogUtils.logInfo(
                "HANDoff-SourceShareScreenMgr", "DataListener.onDataReceive: type=" + type);
        // The type is logged before the null check, so even null or unhandled payloads leave a
        // trace.
        if (data == null) {
            LogUtils.logInfo(
                    "HANDoff-SourceShareScreenMgr",
                    "DataListener.onDataReceive: type: " + type + ", data: null");
        } else {
            // If no mIMEMgr is set, type 8 data is dropped with an error log and is not queued.
            if (type == 8) {
                if (manager.mIMEMgr != null) {
                    manager.mIMEMgr.onData(data);
                } else {
                    Log.e(
                            "HANDoff-SourceShareScreenMgr",
                            "registerMsdpDataListener onDataReceive but mCallback is null !!!");
                }
            }

            if (type == 11) {
                // Only byte 0 is read, and any nonzero value counts as a keyboard. For example,
                // {1} gives true and {0} gives false.
                boolean isExist = data[0] != 0;
                HwPCManagerEx.setIsSinkHasKeyboard(isExist);
                LogUtils.logInfo(
                        "HANDoff-SourceShareScreenMgr", "DATA_TYPE_INPUT_DEVICE_EVNET  isKeyboardExist:" + isExist);
            }
        }
    }
}
