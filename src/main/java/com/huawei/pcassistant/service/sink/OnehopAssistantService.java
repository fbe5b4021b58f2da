/*
 * Runs the service that the one-hop SDK starts and binds to on a phone or sink device. onCreate
 * creates one ServiceHandler and hands it to the connection managers for the device type:
 * key-mouse and drag-drop on a phone, and on other devices the sink managers, the command-channel
 * receivers and a desktop-mode receiver. The handler turns each message into an
 * OnehopSdkServiceMessage action. A start or bind with the listen action checks Bluetooth. If it
 * is off, the intent is parked in pendingIntent, a state receiver is registered and a dialog is
 * shown, and BluetoothListener posts work once the adapter is on. If it is on, a connect intent
 * goes straight to CloseRangeListenerService. Unbinding with the SDK action, or destroying the
 * service, tears down connections unless business continuity is set, and always leaves basic mode.
 * Remote calls arrive through OnehopBinder, whose table maps integer message codes to consumers.
 */
package com.huawei.pcassistant.service.sink;

import app.handoff2.TextHelper;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.pc.HwPCManagerEx;
import com.huawei.pcassistant.adapter.connection.BusinessParallelManager;
import com.huawei.pcassistant.adapter.connection.SuspendTaskObject;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkRecoveryManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PcPadConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PhoneKeyMouseConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PhonePadSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.SinkConnectionHandler;
import com.huawei.pcassistant.adapter.sinkadapter.connection.SinkMessageConsumer;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkP2pConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PinConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.ui.BluetoothDialogActivity;
import com.huawei.pcassistant.service.CloseRangeListenerService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import app.handoff11.AppLogger;

import util.LogUtils;

import handoff.dragdrop.DragDropService;

import veltelio.IOnehopCallback2;
import veltelio.OnehopSdkStub;

import app.onehop.AppLifeManager;

import app.projection.device.OneHopDeviceStatus;

import app.continuity.SinkContinuityManager;

import app.intent.ExtractorFunction;

import app.bluetooth.BluetoothUtil;

import handoff.garnetor.AllConnectAdapter;
import handoff.garnetor.GarnetorDeviceStateManager;
import handoff.garnetor.GarnetorSinkManager;

import handoff.sink.screen.ShareScreenManager;
import handoff.sink2.HandoffSinkManager;
import handoff9.HandoffSinkZenleNexManager;
import app.handoff14.ChannelServiceManager;

import handoff.task.TaskRunnable;

public class OnehopAssistantService extends Service {

    private static final String TAG = "HANDoff-OnehopSdkService";

    /**
     * Created in onCreate and shared with the managers. It is null before then, which is why
     * onStartCommand and BluetoothListener check it before posting.
     */
    public ServiceHandler handler;
    /**
     * Set to the service itself in onCreate. Receiver registration, activity starts and permission
     * checks go through it, and each treats null as an error.
     */
    public OnehopAssistantService context;

    public boolean pendingStart;

    /**
     * Static, so one value is shared by every instance of the service. disconnectSink resets it to
     * null, after which isSessionActive reports no session.
     */
    public static IOnehopCallback2 sCurrentSession;

    /**
     * Holds the listen intent, including any garneTorRandom extra, while Bluetooth is off.
     */
    public Intent pendingIntent;
    public PcModeReceiver pcModeReceiver;

    /**
     * Tracks whether bluetoothReceiver is registered, so it is registered at most once and
     * unregistered only when registered. Unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    public boolean receiverRegistered;

    /**
     * get whether a session is active
     *
     * @return whether the session callback is set
     */
    public static boolean isSessionActive() {
        return sCurrentSession != null;
    }

    @Override
    public final void onCreate() {
        LogUtils.logInfo(TAG, "onCreate...");
        super.onCreate();
        AppLifeManager.getInstance().addBusiness(2);
        context = this;
        handler = new ServiceHandler();
        // The device type decides which managers get the handler. Only the sink branch registers
        // the desktop-mode receiver and the recovery and pad handlers.
        if (OneHopDeviceStatus.isPhoneDevice()) {
            PhoneKeyMouseConnManager.getInstance().assistantServiceHandler = handler;
            DragDropService.Holder.instance.listener = handler;
            AppLifeManager.getInstance().addBusiness(1);
        } else {
            AppLifeManager.getInstance().addBusiness(2);
            HandoffSinkConnManager manager = HandoffSinkConnManager.getInstance();
            manager.serviceHandler = handler;
            // Reads back the field just set, so both sink connection managers post to the same
            // handler.
            HandoffSinkP2pConnManager.getInstance().serviceHandler = manager.serviceHandler;
            PhonePadSinkConnManager.SingletonHolder.instance.serviceHandler = handler;
            // The sink's businesses are told of the command channel from the sink's start on:
            // magic window (its manager registers itself), clipboard and the SDK's data channel.
            HandoffSinkManager.getInstance();
            // Both command-channel receivers are registered on the pad sink manager once per
            // onCreate.
            PhonePadSinkConnManager.SingletonHolder.instance.registerCmdChannelReceiver(
                    HandoffSinkZenleNexManager.getInstance().bleCallback);
            PhonePadSinkConnManager.SingletonHolder.instance.registerCmdChannelReceiver(
                    ChannelServiceManager.SingletonHolder.INSTANCE.channelListener);

            ShareScreenManager.getInstance().serviceCallback = handler;
            PinConnManager.InstanceHolder.instance.serviceHandler = handler;
            pcModeReceiver = new PcModeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.android.server.pc.action.desktop_mode");
            try {
                // Only senders that hold the named permission can deliver the desktop-mode
                // broadcast to this receiver. A registration failure is only logged, and
                // pcModeReceiver stays non-null.
                context.registerReceiver(pcModeReceiver, filter, "com.huawei.permission.VASSIST_DESKTOP", null);
            } catch (IllegalArgumentException e) {
                String message = TextHelper.startBuilder("unregisterReceiver exception. msg:")
                                             .append(e.getMessage())
                                             .toString();
                Log.e(TAG, message);
            }
            DragDropService.Holder.instance.listener = handler;
            HandoffSinkRecoveryManager.getInstance().assistantHandler = handler;
            PcPadConnManager.getInstance().serviceHandler = handler;
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.logInfo(TAG, "onStartCommand...");

        // Null intents and null actions fall back to the base class result instead of
        // START_REDELIVER_INTENT.
        if (intent == null) {
            Log.w(TAG, "onStartCommand null intent");
            return super.onStartCommand(null, flags, startId);
        }

        String action = intent.getAction();
        if (action == null) {
            Log.w(TAG, "onStartCommand null action");
            return super.onStartCommand(intent, flags, startId);
        }

        if (TextUtils.equals(action, "com.huawei.onehopassistantsdk.ACTION_START_LISTENER")) {
            if (!startBluetoothListener(intent)) {
                // When Bluetooth is off the start is deferred, so the base result is returned
                // rather than asking for redelivery.
                return super.onStartCommand(intent, flags, startId);
            }
        } else if (TextUtils.equals(action, "com.huawei.onehopassistantsdk.ACTION_OPEN_BLUETOOTH")) {
            if (handler != null) {
                // The task runs later on the handler's queue, not inside this call, and nothing is
                // posted if onCreate has not yet set the handler.
                handler.post(new TaskRunnable(this, 10));
            }
        } else {
            Log.w(TAG, "unknow action: " + action);
        }

        // START_REDELIVER_INTENT tells the system to restart the service with this same intent if
        // its process is killed before the start finishes. Unknown actions also get this result.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public final void onDestroy() {
        LogUtils.logInfo(TAG, "onDestroy...");
        AppLifeManager.getInstance().removeBusiness(2);
        try {
            if (context == null) {
                Log.e(TAG, "context is null");
            } else {
                // Guarded by the flag, so a service that never had to wait for Bluetooth skips the
                // unregister call.
                if (receiverRegistered) {
                    context.unregisterReceiver(bluetoothReceiver);
                    receiverRegistered = false;
                }
            }
            // Only the sink branch of onCreate creates and registers it; a phone has none.
            if (pcModeReceiver != null) {
                context.unregisterReceiver(pcModeReceiver);
            }
            SinkConnectionHandler.needRebind = false;
            // While business continuity is set, the connections and the sink windows cast mode
            // survive destruction.
            if (!SinkContinuityManager.getInstance().businessContinue) {
                HandoffSinkConnManager manager = HandoffSinkConnManager.getInstance();
                // The disconnected state is sent only while the all-connect adapter reports a
                // connection, and before the connections are closed.
                if (AllConnectAdapter.AdapterHolder.instance.isConnected()) {
                    Handler workHandler = manager.connHandler;
                    // The Garnetor state is pushed only when no message with what 24 is already
                    // queued.
                    if (workHandler != null && !workHandler.hasMessages(24)) {
                        GarnetorDeviceStateManager.getInstance().notifyDisconnected(0);
                    }
                }
                manager.closeAllConnections();
                HwPCManagerEx.setIsInSinkWindowsCastMode(false);
            }
            // Leaving basic mode and resetting drag-drop statistics run whether or not continuity
            // is set.
            sendBasicModeExit();
            DragDropService.Holder.instance.resetStatistics();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, TextHelper.startBuilder("unregisterReceiver exception. msg:")
                                         .append(e.getMessage())
                                         .toString());
        }
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        LogUtils.logInfo(TAG, "onBind...");
        // A null intent maps to an empty action, which matches no branch below.
        String action = (String) Optional.ofNullable(intent).map(ExtractorFunction.INTENT_ACTION_DEFAULT).orElse("");
        if (TextUtils.equals(action, "com.huawei.onehopassistantsdk.ACTION_START_LISTENER")) {
            // The result is ignored, so the bind succeeds even when the start waits for Bluetooth.
            startBluetoothListener(intent);
        }
        // Each bind creates a new binder, and with it a new handler table.
        return new OnehopBinder();
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        String action = "";
        if (intent != null) {
            action = intent.getAction();
        }
        LogUtils.logInfo(TAG, "onUnbind... action " + action);
        // Only the SDK's aidl action tears anything down; other actions unbind with no side
        // effects. Both paths return true, which asks the system to call onRebind for later binds.
        if (TextUtils.equals(action, "com.onehopassistantsdk.aidl")) {
            if (!SinkContinuityManager.getInstance().businessContinue) {
                disconnectSink();
            }
            sendBasicModeExit();
            DragDropService.Holder.instance.resetStatistics();
        } else {
            return true;
        }
        return true;
    }

    public final void sendBasicModeExit() {
        // The mode flag is cleared before the broadcast goes out.
        HwPCManagerEx.setIsInBasicMode(false);
        LogUtils.logInfo(TAG, "sendBasicModeBroadCast. isEnter: false");
        Intent intentBasicMode = new Intent("com.huawei.associateassistant.action.BASICMODE_ENTER");
        intentBasicMode.putExtra("isEnter", false);
        // The broadcast is limited to the system UI package and carries isEnter false.
        intentBasicMode.setPackage("com.android.systemui");
        this.sendBroadcast(intentBasicMode);
    }

    public final void disconnectSink() {
        // Asks CloseRangeListenerService to clear the sink connection. Then it drops the session,
        // reports the STRAT_AA task node as false and clears the cast mode.
        Intent intent = new Intent(context, CloseRangeListenerService.class);
        intent.setAction("com.huawei.pcassistant.ACTION_SINK_CLEAR_CONNECT");
        startService(intent);
        sCurrentSession = null;
        BusinessParallelManager.InstanceHolder.INSTANCE.notifyTaskNodeState(SuspendTaskObject.TaskNode.STRAT_AA, false);
        // The device name is cleared only if the pad sink manager currently holds sink info.
        PhonePadSinkConnManager.SingletonHolder.instance.getSinkInfo().ifPresent(SinkMessageConsumer.onClearDeviceName);
        HwPCManagerEx.setIsInSinkWindowsCastMode(false);
    }

    public final boolean startBluetoothListener(Intent intent) {
        LogUtils.logInfo(TAG, "onStartBtListener");
        boolean isStarted = true;
        // With Bluetooth off, the method registers the receiver, keeps the intent, opens the
        // dialog and returns false. With Bluetooth on, it connects at once and returns true.
        if (!BluetoothUtil.isBluetoothEnabled()) {
            IntentFilter intentFilterBt = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            if (context == null) {
                Log.e(TAG, "context is null");
            } else {
                if (!receiverRegistered) {
                    context.registerReceiver(bluetoothReceiver, intentFilterBt);
                    receiverRegistered = true;
                }
            }
            // The listen intent (with its garneTorRandom) is kept for the start deferred until
            // Bluetooth is on.
            pendingIntent = intent;
            Intent dialogIntent = new Intent();
            dialogIntent.setClass(context, BluetoothDialogActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
            // non-activity context.
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(dialogIntent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "startActivityApi ActivityNotFoundException");
            }
            // Returns false even if the dialog failed to start, because the connect step still
            // waits for Bluetooth.
            isStarted = false;
        } else {
            startConnectService(intent);
        }
        return isStarted;
    }

    /**
     * Builds the intent CloseRangeListenerService receives to connect a device, with the BLE flag
     * and model ids passed in as extras.
     */
    public final Intent buildConnectIntent(boolean needBle, String modelId, String subModelId) {
        Intent intent = new Intent(this, CloseRangeListenerService.class);
        intent.setAction("com.huawei.pcassistant.ACTION_SINK_CONNECT_DEVICE");
        intent.putExtra("model_id", modelId);
        intent.putExtra("sub_model_id", subModelId);
        intent.putExtra("isNeedBle", needBle);
        return intent;
    }

    public final void startConnectService(Intent intent) {
        // This path always asks for no BLE and uses fixed model and sub-model ids.
        Intent intentConnect = buildConnectIntent(false, "000051", "00");
        // garneTorRandom is forwarded only when the incoming intent carries it.
        String random = intent != null ? AppLogger.getIntentExtra(intent, "garneTorRandom") : null;
        if (random != null) {
            intentConnect.putExtra("garneTorRandom", random);
        }
        startService(intentConnect);
    }

    /**
     * Created with the service but registered only while a start waits for Bluetooth.
     */
    public BroadcastReceiver bluetoothReceiver = new BluetoothListener();

    /**
     * Starts a connection that waited for Bluetooth once Bluetooth is on.
     */
    public final class BluetoothListener extends BroadcastReceiver {
        public final OnehopAssistantService service = OnehopAssistantService.this;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "mBluetoothReceiver: intent is null");
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                Log.e(TAG, "mBluetoothReceiver: action is null ");
                return;
            }
            LogUtils.logInfo(TAG, "mBluetoothReceiver action:" + action);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing state extra reads as 0, which is not STATE_ON, so that broadcast is
                // ignored.
                int isConnected = AppLogger.getIntExtra(intent, BluetoothAdapter.EXTRA_STATE, 0);
                // Only the change to STATE_ON posts work, and only once the handler exists. Other
                // adapter states do nothing.
                if (isConnected == BluetoothAdapter.STATE_ON && handler != null) {
                    handler.post(new TaskRunnable(this, 12));
                }
            }
        }
    }

    public final class PcModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.logInfo(TAG, "onReceive PcModeReceiver...");
            if (intent == null) {
                Log.w(TAG, "PcModeReceiver onReceive intent is null");
                return;
            }

            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                Log.w(TAG, "PcModeReceiver action is null");
                return;
            }
            // Missing extras read as false.
            boolean lastMode = intent.getBooleanExtra("lastMode", false);
            boolean mode = intent.getBooleanExtra("mode", false);
            LogUtils.logInfo(TAG, "lastMode:" + lastMode + " mode:" + mode);
            // Disconnects only when desktop mode actually changed. A broadcast whose mode equals
            // lastMode, such as false and false, is ignored.
            if ("com.android.server.pc.action.desktop_mode".equals(action) && lastMode != mode) {
                disconnectSink();
            }
        }
    }

    /**
     * SDK binder
     */
    public final class OnehopBinder extends OnehopSdkStub {
        public static final int DEFAULT_TYPE = 0;

        public final OnehopAssistantService service = OnehopAssistantService.this;

        /**
         * The handler table; its handlers reach the binder through it.
         */
        public class Entry extends HashMap<Integer, Consumer<String>> {
            public final OnehopBinder binder = OnehopBinder.this;
        }

        /**
         * Wrapped as unmodifiable, so the table cannot change after the binder is built. A code
         * that is not listed has no entry. Inside the initializer, this is the Entry being filled,
         * so each SinkEventHandler gets the table, each SinkCommandHandler gets the binder and
         * each OnehopMessageDispatcher gets the service. Two codes map straight to shared
         * SinkMessageConsumer functions.
         */
        public Map<Integer, Consumer<String>> handlers = Collections.unmodifiableMap(
            new Entry() {
                {
                    put(102, new SinkEventHandler(this, 0));
                    put(10, new OnehopMessageDispatcher(OnehopAssistantService.this, 1));
                    put(194, new OnehopMessageDispatcher(OnehopAssistantService.this, 4));
                    put(12, new OnehopMessageDispatcher(OnehopAssistantService.this, 8));
                    put(203, new SinkEventHandler(this, 14));
                    put(204, new OnehopMessageDispatcher(OnehopAssistantService.this, 9));
                    put(205, new SinkEventHandler(this, 15));
                    put(116, new OnehopMessageDispatcher(OnehopAssistantService.this, 10));
                    put(207, new SinkCommandHandler(OnehopBinder.this, 4));
                    put(208, new SinkCommandHandler(OnehopBinder.this, 5));
                    put(216, new OnehopMessageDispatcher(OnehopAssistantService.this, 0));
                    put(123, new SinkCommandHandler(OnehopBinder.this, 0));
                    put(31, new SinkEventHandler(this, 1));
                    put(32, new SinkEventHandler(this, 2));
                    put(16, new SinkEventHandler(this, 3));
                    put(19, new SinkEventHandler(this, 4));
                    put(55, new SinkCommandHandler(OnehopBinder.this, 1));
                    put(56, new SinkCommandHandler(OnehopBinder.this, 2));
                    put(214, new SinkCommandHandler(OnehopBinder.this, 3));
                    put(197, new SinkEventHandler(this, 5));
                    put(222, new OnehopMessageDispatcher(OnehopAssistantService.this, 2));
                    put(227, new SinkEventHandler(this, 6));
                    put(228, new SinkEventHandler(this, 7));
                    put(230, SinkMessageConsumer.onBusinessIdsRegistered);
                    put(231, new SinkEventHandler(this, 8));
                    put(232, SinkMessageConsumer.onDefaultMessage);
                    put(234, new OnehopMessageDispatcher(OnehopAssistantService.this, 3));
                    put(34, new SinkEventHandler(this, 9));
                    put(235, new SinkEventHandler(this, 10));
                    put(252, new SinkEventHandler(this, 11));
                    put(254, new OnehopMessageDispatcher(OnehopAssistantService.this, 5));
                    put(255, new OnehopMessageDispatcher(OnehopAssistantService.this, 6));
                    put(256, new OnehopMessageDispatcher(OnehopAssistantService.this, 7));
                    put(259, new SinkEventHandler(this, 12));
                    put(262, new SinkEventHandler(this, 13));
                }
            });

        /**
         * Checks the permission of the process making the current binder call. Android returns
         * PERMISSION_DENIED when no incoming IPC is being handled, so a local call is refused too.
         */
        public final boolean hasPermission() {
            if (context == null) {
                Log.e(TAG, "mContext is null!");
                return false;
            } else if (context.checkCallingPermission("com.huawei.pcassistant.permisssion.ONEHOP_ASSISTANT_SERVICE")
                != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG,
                    "permission is not allowed. require permission: "
                        + "com.huawei.pcassistant.permisssion.ONEHOP_ASSISTANT_SERVICE");
                return false;
            }
            return true;
        }
    }

    /**
     * Static, so it holds no reference to the service. It is built in onCreate on the main thread,
     * so it uses that thread's looper.
     */
    public static final class ServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("OnehopSdkServiceHandler handle message id :"),
                msg.what, TAG);
            // The message id picks the OnehopSdkServiceMessage constant that processes the whole
            // message.
            OnehopSdkServiceMessage.valueOf(msg.what).processMsg(msg);
        }
    }

}
