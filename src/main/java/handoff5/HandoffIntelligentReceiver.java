/*
 * Dispatches model messages for the intelligent-life features by tag. Tag 257 with a
 * DeviceNameMessage and tag 513 with a DeviceInfoMessage go to the HandoffIntelligentManager's
 * handler as messages 1 and 2. Tag 898 goes to the PcDeviceManager singleton's handler as message
 * 9, but only when the external-storage write permission is granted and the payload is a
 * SessionMessage. Other tags and mismatched payloads are logged or dropped.
 */
package handoff5;

import android.os.Handler;
import android.os.Message;

import app.handoff.message3.DeviceInfoMessage;
import app.handoff.message3.DeviceNameMessage;
import app.handoff.message3.SessionMessage;
import app.handoff2.TextHelper;
import app.tlv.TlvItem;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.contentshare.intelligentlife.HandoffIntelligentManager;
import com.huawei.pcassistant.contentshare.intelligentlife.PcDeviceManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import devicelimit.ConnectionManager;
import util.LogUtils;

import java.util.Objects;

public final class HandoffIntelligentReceiver implements ConnectionManager.ModelMessageCallback
{
    @Override
    public void onModelMessage(TlvItem parcaleData) {
        HandoffIntelligentManager manager = mManager;
        // Throws NullPointerException here if built with a null manager, so even unknown tags
        // fail.
        Objects.requireNonNull(manager);
        int id = parcaleData.getTag();
        TextHelper.logDebugStringInt("receive parceable id. id=", id, "HandoffInteglligentManagerNew");
        if (id != 257) {
            if (id != 513) {
                if (id != 898) {
                    app.handoff2.TextHelper.logDebugStringInt("receive invalid parceable id. id = ", id,
                            "HandoffInteglligentManagerNew");
                } else {
                    // The check runs against the application's shared themeContext, not the
                    // manager, and happens before the payload type is checked.
                    int permissionState = OneHopApplication.themeContext.checkSelfPermission(
                            "android.permission.WRITE_EXTERNAL_STORAGE");
                    LogUtils.logInfo("HandoffInteglligentManagerNew",
                            "checkPermission: android.permission.WRITE_EXTERNAL_STORAGE:" + permissionState);
                    // 0 means the permission is granted
                    if (permissionState == 0) {
                        LogUtils.logInfo("HandoffInteglligentManagerNew", "checkPermission WRITE_EXTERNAL_STORAGE is true");
                        // If the permission is granted but the payload is of another type, the
                        // message is dropped without a log line.
                        if (parcaleData instanceof SessionMessage) {
                            SessionMessage sessionMessage = (SessionMessage) parcaleData;
                            // Unlike the other two tags, this one goes to the PcDeviceManager
                            // singleton rather than the manager passed in.
                            PcDeviceManager deviceManager = PcDeviceManager.getInstance();
                            if (deviceManager.handler != null) {
                                LogUtils.logInfo("handoff-pcdeviceManager", "notifyRecvServerInfoNotification");
                                Handler handler = deviceManager.handler;
                                handler.sendMessage(Message.obtain(handler, 9, 0, 0, sessionMessage));
                            }
                        }
                    } else {
                        LogUtils.logInfo("HandoffInteglligentManagerNew", "checkPermission WRITE_EXTERNAL_STORAGE is false");
                    }
                }
            } else if (parcaleData instanceof DeviceInfoMessage) {
                DeviceInfoMessage infoMessage = (DeviceInfoMessage) parcaleData;
                Handler handler = manager.handler;
                if (handler != null) {
                    // obtainMessage sets this handler as the target; what 2 and the payload as obj
                    // are filled in afterwards.
                    Message message = handler.obtainMessage();
                    message.what = 2;
                    message.obj = infoMessage;
                    manager.handler.sendMessage(message);
                }
            } else {
                LogUtils.logInfo("HandoffInteglligentManagerNew", "message is not instance of HandoffChangePcInfoNotification");
            }
        } else if (parcaleData instanceof DeviceNameMessage) {
            DeviceNameMessage nameMessage = (DeviceNameMessage) parcaleData;
            Handler handler = manager.handler;
            // A null handler drops the name message silently, as with the other tags.
            if (handler != null) {
                Message message = handler.obtainMessage();
                message.what = 1;
                message.obj = nameMessage;
                manager.handler.sendMessage(message);
            }
        } else {
            LogUtils.logInfo("HandoffInteglligentManagerNew", "message is not instance of HandoffVideoRecordServerInfoNotfiy");
        }
    }


    public HandoffIntelligentReceiver( HandoffIntelligentManager manager) {
        this.mManager = manager;
    }

    public final HandoffIntelligentManager mManager;
}
