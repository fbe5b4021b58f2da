/*
 * Runs on the trigger thread and turns queued messages into adapter calls: what 1 carries a
 * ConnectionInfo for a new connection, and what 2 carries a CommandRequest. Adapters come from
 * DeviceAdapterRegistry, and each call is wrapped in a consumer passed to Optional.ifPresent, so
 * nothing happens when no adapter exists for the type. Messages with other what values or an obj
 * of the wrong class are dropped without logging.
 */
package app.trigger;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.crash.HandlerConsumer;
import app.handoff.service.ServiceBase;
import app.handoff2.TextHelper;
import handoff7.DispatchConsumer;

import java.util.Optional;

public final class DeviceMessageHandler extends Handler {
    private final LocalDevicePhoneManager owner;

    @Override
    public final void handleMessage(Message message) {
        int what = message.what;
        switch (what) {
            case 1:
                Object obj1 = message.obj;
                if (obj1 instanceof LocalDevicePhoneManager.ConnectionInfo) {
                    LocalDevicePhoneManager.ConnectionInfo connectionInfo = (LocalDevicePhoneManager.ConnectionInfo) obj1;
                    TextHelper.logDebugBuilderInt(new StringBuilder().append("handleNewConnection, the real device type is "), connectionInfo.deviceType, "onehop-LocalDevicePhoneManager");
                    if (connectionInfo.deviceType == -1) {
                        Log.e("onehop-LocalDevicePhoneManager", "handleNewConnection: deviceType is invalid");
                    } else {
                        int channelType;
                        Optional<ServiceBase> adapter;
                        // Maps the channel enum to the integer codes adapters receive: BR gives 1,
                        // USB 2 and soft bus 4; any other value is logged and passed on as -1
                        // rather than stopping the dispatch.
                        switch (connectionInfo.channelType) {
                            case CHANNEL_TYPE_BR:
                                channelType = 1;
                                break;
                            case CHANNEL_TYPE_USB:
                                channelType = 2;
                                break;
                            case CHANNEL_TYPE_SOFT_BUS:
                                channelType = 4;
                                break;
                            default:
                                Log.w("onehop-LocalDevicePhoneManager", TextHelper.startBuilder("invalid cmd channelType:").append(connectionInfo.channelType).toString());
                                channelType = -1;
                        }
                        // The adapter is chosen by the device type reported for the connection,
                        // not by the channel, and is created on first use; DispatchConsumer
                        // carries the connection and mapped channel code to it.
                        adapter = DeviceAdapterRegistry.getAdapter(connectionInfo.deviceType);
                        DispatchConsumer dispatchConsumer = new DispatchConsumer(connectionInfo, channelType);
                        adapter.ifPresent(dispatchConsumer);
                    }
                }
                break;
            case 2:
                Object obj2 = message.obj;
                if (obj2 instanceof LocalDevicePhoneManager.CommandRequest) {
                    LocalDevicePhoneManager.CommandRequest commandRequest = (LocalDevicePhoneManager.CommandRequest) obj2;
                    // Only service type 2 is handled, and it always goes to the adapter of device
                    // type 1 whatever device sent it; other service types are only logged.
                    if (commandRequest.serviceType == 2) {
                        Optional<ServiceBase> adapter = DeviceAdapterRegistry.getAdapter(1);
                        HandlerConsumer handlerConsumer = new HandlerConsumer(commandRequest, 14);
                        adapter.ifPresent(handlerConsumer);
                    } else {
                        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("unsupported serviceType "), commandRequest.serviceType, "onehop-LocalDevicePhoneManager");
                    }
                }
                break;
        }
    }

    public DeviceMessageHandler(LocalDevicePhoneManager owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }
}
