/*
 * Routes handoff work between the channel layer and per-device-type adapters, and is created
 * lazily as a single shared instance. Commands from onCommand are wrapped in a CommandRequest and
 * posted to a handler on the trigger thread, so the caller never waits for them. Handoff payloads
 * and connect or cancel intents go to the adapter that DeviceAdapterRegistry returns for the
 * device type. registerDeviceAdapter and unregisterAdapter attach and detach syncCallback on
 * ChannelManager and start or stop the channel, auth and listener managers. enableEventReport
 * installs a listener that turns adapter events into JSON reports.
 */
package app.trigger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants;

import app.handoff.service.ServiceBase;
import app.handoff2.TextHelper;
import app.onehop.DeviceDataUtils;
import app.onehop.handoff.ChannelManager;
import app.veldalin.OneHopServiceBinder;
import handoff.callbacks.CallbackDispatcher;
import handoff8.ActionConsumer;
import handoff.auth2.DeviceListenerManager;
import handoff.auth2.HandoffDeviceAuthManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

import device.DeviceManager2;
import util.CommUtils;
import util.LogUtils;

public final class LocalDevicePhoneManager extends DeviceManager2 {

    /**
     * Monitor for the lazy creation in getInstance.
     */
    public static final Object lock = new Object();

    /**
     * Volatile so that the unlocked first check in getInstance sees a fully constructed object
     * once another thread has published it.
     */
    public static volatile LocalDevicePhoneManager instance;

    /**
     * Bound to the trigger thread's looper, so queued commands run there in the order they were
     * posted, not on the caller's thread.
     */
    public DeviceMessageHandler handler = new DeviceMessageHandler(this, TriggerThread.obtainLooper());

    /**
     * Installed as ChannelManager's external callback while the adapter is registered, and cleared
     * again by unregisterAdapter.
     */
    public CallbackDispatcher syncCallback = new CallbackDispatcher(this, 23);

    public LocalDevicePhoneManager() {
        super(5);
        // Used later by registerDeviceAdapter to start the channel layer and by the event listener
        // to reach the binder.
        context = OneHopApplication.themeContext;
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two racing threads from each building one.
     */
    public static LocalDevicePhoneManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    Log.w("onehop-LocalDevicePhoneManager", "instance is null");
                    instance = new LocalDevicePhoneManager();
                }
            }
        }
        return instance;
    }

    /**
     * Carries the arguments of onCommand as the obj of message 2 to the handler.
     */
    public static final class CommandRequest {
        public int serviceType;
        public int command;
        public String payload;

        public CommandRequest(int serviceType, int command, String payload) {
            this.serviceType = serviceType;
            this.command = command;
            this.payload = payload;
        }
    }

    /**
     * Groups a device id, channel type and device type into one value.
     */
    public static final class ConnectionInfo {
        public String deviceId;
        public OnehopChannelConstants.OnehopChannelType channelType;
        public int deviceType;

        public ConnectionInfo(String deviceId, OnehopChannelConstants.OnehopChannelType channelType, int deviceType) {
            this.deviceId = deviceId;
            this.channelType = channelType;
            this.deviceType = deviceType;
        }
    }

    @Override
    public final int onCommand(int serviceType, int command, String payload) {
        TextHelper.logDebugFiveParts("onCommand serviceType:", serviceType, ", command:", command, "onehop-LocalDevicePhoneManager");

        // Any command other than 2 first asks the listener service to start. Command 2 is only
        // queued.
        if (command != 2) {
            Intent intent = new Intent("com.huawei.iconnect.ACTION_ICONNECT_START_MAIN_SERVICE");
            intent.setComponent(ComponentName.createRelative("com.huawei.pcassistant", ".service.CloseRangeListenerService"));
            ArrayList prefixes = CommUtils.allowedPathPrefixes;
            OneHopApplication.themeContext.startService(intent);
        }

        // Handling is asynchronous, so the returned 0 says nothing about whether the command
        // succeeded.
        Message msg = handler.obtainMessage(2);
        msg.obj = new CommandRequest(serviceType, command, payload);
        handler.sendMessage(msg);
        return 0;
    }

    @Override
    public final void syncHandoffData(String deviceId, String payload, int channelType) {
        int deviceType;
        try {
            // The payload must be a JSON object. A malformed one is logged and dropped, and a
            // missing handoff_device_type falls back to 1. For example, {"handoff_device_type":3}
            // goes to adapter 3 and {} goes to adapter 1.
            JSONObject jsonObject = new JSONObject(payload);
            deviceType = jsonObject.optInt("handoff_device_type", 1);
        } catch (JSONException e) {
            Log.e("onehop-LocalDevicePhoneManager", "syncHandoffData JSONException");
            return;
        }
        LogUtils.logInfo("onehop-LocalDevicePhoneManager", "syncHandoffData " + channelType);
        // If no adapter exists for that type, the Optional is empty and the payload is dropped
        // silently.
        Optional<ServiceBase> adapter = DeviceAdapterRegistry.getAdapter(deviceType);
        HandoffDataConsumer consumer = new HandoffDataConsumer(deviceId, payload, channelType);
        adapter.ifPresent(consumer);
    }

    @Override
    public final void registerDeviceAdapter() {
        ChannelManager channelManager = ChannelManager.getInstance();
        CallbackDispatcher callbackDispatcher = syncCallback;
        // The callback is assigned under the ChannelManager monitor, the same lock
        // unregisterAdapter uses to clear it, so the two cannot interleave on that field.
        synchronized (channelManager) {
            if (callbackDispatcher == null) {
                Log.e("handoff-OnehopChMgr", "registerDeviceAdapterType: cb is null");
            } else {
                LogUtils.logInfo("handoff-OnehopChMgr", "registerDeviceAdapter: cb " + callbackDispatcher);
                channelManager.externalCb = callbackDispatcher;
            }
        }
        // The channel layer (Bluetooth acceptor, session server, USB adapter) starts with the
        // adapter and stops with it.
        channelManager.init(context);
        List<Integer> deviceTypes = HandoffDeviceAuthManager.resultCodes;
        // The auth and listener managers start after the channel layer. unregisterAdapter stops
        // them in the same order.
        HandoffDeviceAuthManager.Holder.INSTANCE.connectDeviceManager(context);
        DeviceListenerManager.InstanceHolder.mInstance.init();
    }

    @Override
    public final void unregisterAdapter() {
        ChannelManager channelManager = ChannelManager.getInstance();
        // The callback is cleared before deinit, so channel events raised during teardown no
        // longer reach syncCallback.
        synchronized (channelManager) {
            LogUtils.logInfo("handoff-OnehopChMgr", "unregisterDeviceAdapterType");
            channelManager.externalCb = null;
        }
        channelManager.deinit();
        List<Integer> deviceTypes = HandoffDeviceAuthManager.resultCodes;
        HandoffDeviceAuthManager.Holder.INSTANCE.disconnectDeviceManager();
        DeviceListenerManager.InstanceHolder.mInstance.deinit();
    }

    @Override
    public final void enableEventReport(long flags) {
        // Only bit 0x4 matters here. For example, flags 5 (binary 101) installs the listener and
        // flags 3 (binary 011) does nothing.
        if ((0x4 & flags) != 0L) {
            DeviceAdapterRegistry.EventReportListener eventReportListener = new DeviceAdapterRegistry.EventReportListener() {
                public final void onEvent(String deviceId, int processState, String brMac, int errorCode) {
                    // If any field fails to serialize, the event is logged and not reported.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("deviceId", deviceId);
                        jsonObject.put("deviceType", "00C");
                        jsonObject.put("processState", processState);
                        jsonObject.put("brMac", brMac);
                        jsonObject.put("errorCode", errorCode);
                    } catch (JSONException e) {
                        Log.e("onehop-LocalDevicePhoneManager", "onEventReport get exception!");
                        return;
                    }

                    String string = jsonObject.toString();
                    LogUtils.checkModuleLoggable("onehop-LocalDevicePhoneManager");
                    OneHopServiceBinder.getInstance(context).reportEvent(string);
                }
            };
            // Key 1 is overwritten on each call, so repeated enabling leaves exactly one listener
            // for that adapter type.
            DeviceAdapterRegistry.listeners.put(1, eventReportListener);
            DeviceAdapterRegistry.getAdapter(1);
        }
    }

    @Override
    public final void handleIntent(Intent intent) {
        String action = intent.getAction();
        // A null or empty action is rejected before any comparison.
        if (TextUtils.isEmpty(action)) {
            Log.w("onehop-LocalDevicePhoneManager", "invalid action");
            return;
        }
        if (action.equals("com.huawei.iconnect.ACTION_CANCEL_CONNECT")
                || action.equals("com.huawei.iconnect.ACTION_CONNECT_DEVICE")) {
            // The module id is mapped to a device type that selects the adapter. Actions other
            // than these two, and types with no adapter, are ignored.
            String deviceModuleId = CollaborationUtils.readStringExtra(intent, "DEVICE_MODULE_ID");
            LogUtils.logInfo("onehop-LocalDevicePhoneManager", "handleHwiConnectEvent, model id is " + deviceModuleId);
            DeviceAdapterRegistry.getAdapter(DeviceDataUtils.convertToDeviceType(deviceModuleId)).ifPresent(new ActionConsumer(action, intent, 5));
        }
    }
}
