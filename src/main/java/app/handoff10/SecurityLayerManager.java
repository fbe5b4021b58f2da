/*
 * Keeps a security flag per task and tells the connected device whether the surface is secure
 * whenever the current task's flag changes. loadTaskFlag replays the stored flag for a task.
 * updateSecurityLayer compares it with the current task's flag and records the switch.
 * sendSecurityLayer encodes the message as UTF-8 JSON and sends it over transport to device. Reads
 * and writes of taskFlags and currentTaskId take the shared lock.
 */
package app.handoff10;

import android.util.Log;
import android.util.SparseIntArray;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenCmdManager;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import com.huawei.dmsdpsdk.PcAdapter;
import app.handoff2.TextHelper;
import util.LogUtils;

public final class SecurityLayerManager {
    public static final Object lock = new Object();
    public int currentTaskId;
    public HandoffShareScreenCmdManager shareScreenService;
    public PcAdapter transport = null;
    public DMSDPDevice device = null;
    public SparseIntArray taskFlags;

    public static final class SecurityLayerHolder {
        public static final SecurityLayerManager INSTANCE = new SecurityLayerManager();
    }

    public final void loadTaskFlag(int taskId) {
        int toggleSecurityLayer;
        synchronized (lock) {
            if (this.taskFlags == null) {
                this.taskFlags = new SparseIntArray();
            }
            // A task with no stored flag reads as 0.
            toggleSecurityLayer = this.taskFlags.get(taskId, 0);
        }
        updateSecurityLayer(taskId, toggleSecurityLayer);
    }

    public final void updateSecurityLayer(int taskId, int toggleSecurityLayer) {
        LogUtils.logInfo("HandOffSecurityLayerManager", TextHelper.startBuilder("checkSendSecurityToDmsdp: mTaskFlagArray = ").append(this.taskFlags)
                .append(", taskId = , toggleLayer = ").append(toggleSecurityLayer).toString());
        synchronized (lock) {
            if (this.taskFlags == null) {
                this.taskFlags = new SparseIntArray();
            }
            // Sends only when the new flag differs from the current task's flag. Example: current
            // task 5 has 0 and task 7 arrives with 1, so true is sent; a further update of task 7
            // with 1 sends nothing.
            if (this.taskFlags.get(this.currentTaskId, 0) != toggleSecurityLayer) {
                sendSecurityLayer(toggleSecurityLayer == 1);
            }
            this.currentTaskId = taskId;
            this.taskFlags.put(taskId, toggleSecurityLayer);
        }
        LogUtils.logInfo("HandOffSecurityLayerManager", TextHelper.startBuilder("checkSendSecurityToDmsdp: mTaskFlagArray = ").append(this.taskFlags).toString());
    }

    public final void sendSecurityLayer(boolean isSecureSurface) {
        JSONObject json = new JSONObject();
        try {
            json.put("MsgType", 2);
            json.put("SecureSurface", isSecureSurface);
        } catch (JSONException e) {
            Log.e("HandOffSecurityLayerManager", "sendSecurityLayer2Dmsdp: create json fail");
        }
        LogUtils.logInfo("HandOffSecurityLayerManager", TextHelper.startBuilder("sendSecurityLayer2Dmsdp: json = ").append(json.toString()).toString());
        String sData = json.toString();
        byte[] dataBytes = sData.getBytes(StandardCharsets.UTF_8);
        CollaborationUtils.sendDataToDevice(this.transport, this.device, dataBytes, 56);
    }
}
