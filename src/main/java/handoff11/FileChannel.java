package handoff11;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import app.handoff11.AppLogger;
import app.handoff2.TextHelper;
import util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends file descriptors as type 2 data through the owning device adapter.
 */
public final class FileChannel {
    public FileChannelCallback callback = null;
    public String deviceId = null;
    public DeviceModuleAdapter moduleAdapter;

    public interface FileChannelCallback {
        void onFileError(String str);

        void onSendFileUpdate(String str, int i);
    }

    public FileChannel(DeviceModuleAdapter adapter, FileChannelCallback channelCb) {
        this.moduleAdapter = adapter;
        this.deviceId = adapter.deviceId;
        this.callback = channelCb;
        LogUtils.logInfo("handoff-OnehopFileChannel", "OnehopFileChannel-new: this " + this + " moduleName " + this.moduleAdapter.moduleName + " devid " + AppLogger.maskDeviceId(this.deviceId) + " channelCb " + channelCb);
    }

    /**
     * Example: "a.txt" and "/dst" give "a.txt;/dst\0", which is 11 UTF-8 bytes. The byte count,
     * not the character count, is passed as the length. Returns -1 for an unencrypted adapter or on
     * an encoding or JSON failure, and -127 with no adapter.
     */
    public final int sendFile(String fileName, String dstPath, String extInfo) {
        DeviceModuleAdapter adapter = this.moduleAdapter;
        int ret;
        if (adapter != null) {
            // Path info is sent as "name;path" terminated by a NUL character
            String fileInfo = fileName + ";" + dstPath + "\0";
            // An unencrypted adapter is logged here and nothing is sent.
            if (!adapter.encrypted) {
                String msg = TextHelper.startBuilder("sendFile failed: enc ").append(adapter.encrypted).toString();
                Log.w("handoff-OnehopDeviceModuleAdapter", msg);
                return -1;
            }
            ret = -1;
            byte[] bytes;
            JSONObject extJson;
            try {
                bytes = fileInfo.getBytes("utf-8");
                extJson = new JSONObject();
                extJson.put("extFileInfo", extInfo);
            } catch (JSONException e) {
                Log.e("handoff-OnehopDeviceModuleAdapter", "sendFile failed : JSONException exception.");
                return ret;
            } catch (UnsupportedEncodingException e) {
                Log.e("handoff-OnehopDeviceModuleAdapter", "sendFile failed : get bytes exception.");
                return ret;
            }
            // If the file channel is not connected, the data is queued and a connect is started,
            // and that connect result is returned.
            ret = adapter.hicomSendData(2, bytes, bytes.length, extJson.toString());
        } else {
            ret = -127;
        }
        return ret;
    }

    /**
     * Requests the file channel (type 2) ahead of the first send, so it is up when a file goes
     * out. Returns -127 with no adapter.
     */
    public final int preConnect() {
        DeviceModuleAdapter adapter = this.moduleAdapter;
        if (adapter == null) {
            return -127;
        }
        LogUtils.logInfo("handoff-OnehopFileChannel", "preConnect file channel");
        return adapter.connectDevice(2);
    }
}
