/*
 * Receives sink intents, makes sure MainService is bound before work that needs it, and runs that
 * work on a Handler tied to the constructing thread's looper. dispatchAction maps each action to a
 * direct call or to a handler message. The discovery, active-connect and iConnect paths, when
 * unbound, store a PadIntentAction with its intent and call bindMainService. Once the binding
 * arrives, message 2 replays and clears that action. A null binding unbinds and retries through
 * message 4 up to 10 times, one second apart, and a locked screen defers binding by setting
 * needRebind, which the screen listener turns into a retry after unlock.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.BadParcelableException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import app.device.HandoffUtils;
import app.handoff.message.IntOnlyMessage;
import app.handoff15.FileUtils;
import app.handoff15.IConnectUtils;
import app.handoff2.TextHelper;
import app.handoff11.AppLogger;
import app.projection.device.OneHopDeviceStatus;
import handoff4.ThreadPoolUtil;
import handoff4.PadCommonUtils;
import handoff7.ScreenStatusManager;
import handoff10.BluetoothChannel;
import handoff.garnetor.AllConnectAdapter;
import handoff.garnetor.GarnetorDeviceStateManager;
import handoff10.WifiChannel;
import stream.ControlChannel;
import util.LogUtils;

import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.service.MainService;

import java.util.Objects;

public final class SinkConnectionHandler {
    /**
     * Static, so every instance shares it; set when binding is put off on a locked screen and
     * cleared once a binding succeeds.
     */
    public static boolean needRebind;
    public Context context;
    /**
     * Holds at most one waiting action, so a newer unbound request replaces an older one.
     */
    public PadIntentAction pendingAction;
    /**
     * The intent handed to pendingAction; it is not cleared when the action runs.
     */
    public Intent pendingIntent;
    /**
     * Counts null-binding retries; it is 0 at construction, reset to 0 on a successful binding and
     * stops retries at 10.
     */
    public int retryCount;
    /**
     * True only between onServiceConnected with a non-null binder and either onServiceDisconnected
     * or unbindMainService; every path that needs the service checks it.
     */
    public boolean serviceBound;
    // what: 1 starts discovery, 2 and 4 run the pending action, 3 closes all connections
    @SuppressLint({"HandlerLeak"})
    public Handler messageHandler = new Handler() {
        @SuppressLint({"HandlerLeak"})
        public final void handleMessage(Message message) {
            int i = message.what;
            if (i == 1) {
                Object obj = message.obj;
                if (obj instanceof Intent) {
                    startDiscovery((Intent) obj);
                    return;
                } else {
                    Log.e("handoff SinkCloseRange", "msg.obj is not Intent class");
                    return;
                }
            }
            if (i != 2) {
                if (i != 3) {
                    if (i != 4) {
                        return;
                    }
                    PadIntentAction padIntentAction = pendingAction;
                    if (padIntentAction != null) {
                        // The action is not cleared here; message 2 clears it once it runs after
                        // the service connects.
                        padIntentAction.accept(pendingIntent);
                        return;
                    }
                    return;
                }
                // Without the binding the clear request is dropped, not queued.
                if (!serviceBound) {
                    Log.e("handoff SinkCloseRange", "MainService not bind!");
                    return;
                } else {
                    HandoffSinkConnManager.getInstance().closeAllConnections();
                    return;
                }
            }
            // Cleared before accept runs, so a new pending action stored during accept is kept.
            PadIntentAction padIntentAction = pendingAction;
            if (padIntentAction != null) {
                pendingAction = null;
                padIntentAction.accept(pendingIntent);
            }
        }
    };
    public ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceDisconnected(ComponentName componentName) {
            LogUtils.logInfo("handoff SinkCloseRange", "onServiceDisconnected " + componentName);
            serviceBound = false;
        }

        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            if (iBinder == null) {
                // The current serviceBound value is appended to the log; no state changes and no
                // retry is scheduled.
                String concat = "ServiceConnection error,reason:IBinder interface is error".concat(String.valueOf(serviceBound));
                Log.e("handoff SinkCloseRange", concat);
            } else {
                LogUtils.logInfo("handoff SinkCloseRange", "onServiceConnected");
                serviceBound = true;
                retryCount = 0;
                SinkConnectionHandler.needRebind = false;
                // Posted after the flags above are set, so the replayed action runs on the handler
                // thread with serviceBound already true.
                messageHandler.sendEmptyMessage(2);
            }
        }

        public final void onNullBinding(ComponentName componentName) {
            Log.w("handoff SinkCloseRange", "service binding null.");
            Context context = SinkConnectionHandler.this.context;
            if (context == null || messageHandler == null) {
                return;
            }
            // The null binding is released before any retry, and message 4 runs the pending action
            // again one second later.
            context.unbindService(serviceConnection);
            // With retryCount 9 one more retry is scheduled and the count becomes 10; the next
            // null binding only logs.
            if (retryCount < 10) {
                messageHandler.sendEmptyMessageDelayed(4, 1000L);
                retryCount++;
            } else {
                Log.e("handoff SinkCloseRange", "bind error, retry max count.");
            }
        }
    };
    public final ScreenStatusManager.ScreenStateListener screenStateListener = new ScreenStatusManager.ScreenStateListener() {
        public final void onUserPresent() {
            // After unlock, a bind that was put off is retried one second later.
            TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("unLockScreen, need rebind:"), SinkConnectionHandler.needRebind, "handoff SinkCloseRange");
            if (SinkConnectionHandler.needRebind) {
                messageHandler.sendEmptyMessageDelayed(4, 1000L);
            }
        }

        public final void onScreenOn() {
            // Screen on while still locked does nothing; onUserPresent covers the later unlock.
            if (HandoffUtils.isKeyguardLocked(context)) {
                LogUtils.logInfo("handoff SinkCloseRange", "screenOn, do nothing.");
                return;
            }
            TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("screenOn unlock, need rebind:"), SinkConnectionHandler.needRebind, "handoff SinkCloseRange");
            if (SinkConnectionHandler.needRebind) {
                messageHandler.sendEmptyMessageDelayed(4, 1000L);
            }
        }

        public final void onScreenOff() {
            LogUtils.logInfo("handoff SinkCloseRange", "screenOff, do nothing.");
        }
    };

    public SinkConnectionHandler(Context context) {
        this.context = context;
        this.retryCount = 0;
        // Registers the screen listener so deferred binds can be retried once the screen unlocks.
        ScreenStatusManager.getInstance().addListener(this.screenStateListener);
        // The sink connection manager and what it owns are created before any sink intent runs.
        HandoffSinkConnManager.getInstance().init(context);
    }

    /**
     * Routes an intent by its action; a null intent, a null action or an unknown action ends after
     * logging at most.
     */
    public final void dispatchAction(Intent intent) {
        if (intent == null) {
            Log.e("handoff SinkCloseRange", "intent is null!");
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            Log.w("handoff SinkCloseRange", "action is null!");
            return;
        }
        action.hashCode();
        switch (action) {
            case "com.huawei.associateassistant.ACTION_CANCEL_CONNECT":
                // Only quit values 0 and 1 cancel the confirm; the default -1 for a missing extra,
                // and any other value, do nothing.
                int intExtra = AppLogger.getIntExtra(intent, "quit", -1);
                TextHelper.logDebugStringInt("ACTION_AA_CANCEL_CONNECT, errorCode", intExtra, "handoff SinkCloseRange");
                if (intExtra == 1 || intExtra == 0) {
                    PhonePadSinkConnManager.SingletonHolder.instance.onConfirmResult("cancel");
                    return;
                }
                return;
            case "com.huawei.pcassistant.ACTION_SINK_CONNECT_DEVICE":
                LogUtils.logInfo("handoff SinkCloseRange", "onStartCommand ACTION_SINK_CONNECT_DEVICE. ");
                DftReporter.InstanceHolder.INSTANCE.reportUuidBeforeConnect();
                // Discovery is posted as message 1 instead of being called here, so it runs on the
                // handler thread.
                Message messageObtainMessage = messageHandler.obtainMessage();
                messageObtainMessage.obj = intent;
                messageObtainMessage.what = 1;
                messageHandler.sendMessage(messageObtainMessage);
                return;
            case "com.huawei.pcassistant.ACTION_SINK_CLEAR_CONNECT":
                LogUtils.logInfo("handoff SinkCloseRange", "onStartCommand ACTION_SINK_CLEAR_CONNECT");
                Message messageObtainMessage2 = messageHandler.obtainMessage();
                messageObtainMessage2.what = 3;
                messageHandler.sendMessage(messageObtainMessage2);
                return;
            case "com.huawei.pcassistant.PAD_ACTIVE_CONNECT_PC":
                onPadActiveConnect(intent);
                return;
            case "com.huawei.iconnect.ACTION_CONNECT_DEVICE":
                LogUtils.logInfo("handoff SinkCloseRange", "onStartCommand ACTION_ICONNECT_CONNECT_DEVICE");
                onIconnectConnectDevice(intent);
                return;
            case "com.huawei.iconnect.ACTION_CANCEL_CONNECT":
                LogUtils.logInfo("handoff SinkCloseRange", "onStartCommand ACTION_ICONNECT_CANCEL_CONNECT");
                // The iConnect cancel is not deferred; without a binding it is dropped.
                if (serviceBound) {
                    HandoffSinkConnManager.getInstance().cancelUsbConnection();
                    return;
                } else {
                    Log.e("handoff SinkCloseRange", "mService is null");
                    return;
                }
            default:
                return;
        }
    }

    /**
     * When bound, the active connect is signalled to the connection handler as message 24 and the
     * intent's extras are not read.
     */
    public final void onPadActiveConnect(Intent intent) {
        if (intent == null) {
            return;
        }
        if (!serviceBound) {
            pendingAction = new PadIntentAction(this, 1);
            pendingIntent = intent;
            bindMainService();
        } else if (HandoffSinkConnManager.getConnHandler() != null) {
            HandoffSinkConnManager.getConnHandler().sendEmptyMessage(24);
        }
    }

    /**
     * Connects to a PC over USB using the DEVICE_ID extra, decrypted into a mac.
     */
    public final void onIconnectConnectDevice(Intent intent) {
        if (intent == null) {
            return;
        }
        if (!serviceBound) {
            pendingAction = new PadIntentAction(this, 2);
            pendingIntent = intent;
            bindMainService();
            return;
        }
        String stringExtra = null;
        try {
            stringExtra = intent.getStringExtra("DEVICE_ID");
        } catch (BadParcelableException unused) {
            Log.e("handoff SinkCloseRange", "BadParcelableException when get mac");
        }
        if (stringExtra != null) {
            HandoffSinkConnManager manager = HandoffSinkConnManager.getInstance();
            String mac = HandoffUtils.decrypt(stringExtra);
            Objects.requireNonNull(manager);
            LogUtils.logInfo("handoff Sink BtConnMgr", "pad starts to connect pc with usb");
            ControlChannel pairChannel = manager.pairBtChannel;
            // The direct USB path runs when the pair channel is neither Bluetooth nor Wi-Fi, or
            // when the adapter is not Type-C; only a wireless channel on Type-C takes the deferred
            // branch.
            if (!(pairChannel instanceof BluetoothChannel) && !(pairChannel instanceof WifiChannel)
                    || !AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
                // Existing connections are closed and the state reset to 0 before the USB connect
                // starts.
                manager.closeAllConnections();
                manager.updateState(0);
                manager.connectPcWithUsb(mac);
            } else {
                // a wireless connection is active: close it first and connect over usb afterwards
                LogUtils.logInfo("handoff Sink BtConnMgr",
                        TextHelper.startBuilder("close wireless connection before connect with usb, stage ").append(manager.connectionStage).toString());
                // The USB connect is stored as the completion task, so it runs after the wireless
                // link is down rather than now.
                manager.connectCompleteTask = () -> manager.connectPcWithUsb(mac);
                if (manager.connectionStage == HandoffSinkConnManager.ConnectionStage.CONNECTED) {
                    // A fully connected link is stopped by request, a physical-only link with a
                    // pair channel gets IntOnlyMessage code 4 on the pool's write path, and any
                    // other stage only logs.
                    manager.sendConnectStopRequest();
                } else if (manager.connectionStage == HandoffSinkConnManager.ConnectionStage.PHYSICAL_CONNECTED && manager.pairBtChannel != null) {
                    HandoffSecConnectorClient client = manager.secConnectorClient;
                    if (client != null) {
                        IntOnlyMessage message = new IntOnlyMessage();
                        message.code = 4;
                        ThreadPoolUtil.InstanceHolder.INSTANCE.postWrite(client.channel, message);
                    }
                } else {
                    LogUtils.logInfo("handoff Sink BtConnMgr", TextHelper.startBuilder("connection stage ").append(manager.connectionStage).toString());
                }
                Handler handler = manager.connHandler;
                if (handler != null) {
                    // Any earlier message 31 is removed, so only one is pending, due 2000 ms after
                    // this call.
                    handler.removeMessages(31);
                    manager.connHandler.sendEmptyMessageDelayed(31, 2000L);
                }
            }
            return;
        }
        Log.e("handoff SinkCloseRange", "mac is null");
    }

    /**
     * Binds when external storage is mounted or the keyguard is unlocked; with storage unmounted
     * and a locked screen it sets needRebind and waits for the screen listener.
     */
    public final void bindMainService() {
        LogUtils.logInfo("handoff SinkCloseRange", "bind main service");
        if (FileUtils.isExternalStorageMounted() || !HandoffUtils.isKeyguardLocked(context)) {
            IConnectUtils.bindIConnectService(context, new Intent(context, MainService.class), serviceConnection);
        } else {
            LogUtils.logInfo("handoff SinkCloseRange", "screenlock, wait.");
            needRebind = true;
        }
    }

    /**
     * True only when PadCommonUtils.isSpecialState holds or the device is a car, and the
     * PC_BUSINESS_TYPE byte read unsigned equals 161; a missing extra reads as 0 and gives false.
     */
    public final boolean isBusinessIntent(Intent intent) {
        if (intent == null) {
            Log.e("handoff SinkCloseRange", "intent is null");
            return false;
        }
        if (!PadCommonUtils.isSpecialState() && !OneHopDeviceStatus.isCarDevice()) {
            LogUtils.logInfo("handoff SinkCloseRange", "not running on pad");
            return false;
        }
        try {
            // Byte.toUnsignedInt turns the signed byte -95 into 161, so the extra must hold that
            // bit pattern.
            if (Byte.toUnsignedInt(intent.getByteExtra("PC_BUSINESS_TYPE", (byte) 0)) == 161) {
                return true;
            }
        } catch (BadParcelableException unused) {
            Log.e("handoff SinkCloseRange", "bad parcelable exception");
        }
        return false;
    }

    public final void startDiscovery(Intent intent) {
        if (intent == null) {
            Log.e("handoff SinkCloseRange", "procStartDiscovery intent null.");
            return;
        }
        if (!serviceBound) {
            pendingAction = new PadIntentAction(this, 0);
            pendingIntent = intent;
            bindMainService();
            return;
        }
        try {
            // isNeedBle defaults to true, so an intent without it asks for BLE.
            boolean needBle = intent.getBooleanExtra("isNeedBle", true);
            String modelId = intent.getStringExtra("model_id");
            String subModelId = intent.getStringExtra("sub_model_id");
            String garnetorRandom = intent.getStringExtra("garneTorRandom");
            // With nearbyAbility set, the assistant is launched and the model extras read above go
            // unused.
            if (intent.getBooleanExtra("nearbyAbility", false)) {
                PhonePadSinkConnManager.SingletonHolder.instance.launchAssociateAssistant();
            } else {
                PhonePadSinkConnManager.SingletonHolder.instance.startConnect(needBle, modelId, subModelId, garnetorRandom);
                LogUtils.logInfo("handoff SinkCloseRange", "start discovery. isNeedBle: " + needBle + " model id: " + modelId + " sub model id: " + subModelId);
            }
        } catch (BadParcelableException unused) {
            Log.e("handoff SinkCloseRange", "bad parcelable exception");
        }
    }

    public final void unbindMainService() {
        LogUtils.logInfo("handoff SinkCloseRange", "stopAndUnBindService unbindService " + this.serviceBound);
        try {
            // serviceBound is cleared before unbinding, so it ends false even when unbindService
            // throws IllegalArgumentException.
            if (this.serviceBound) {
                this.serviceBound = false;
                this.context.unbindService(this.serviceConnection);
            }
        } catch (IllegalArgumentException e) {
            Log.w("handoff SinkCloseRange", "unbindService exception " + e + " " + this.serviceConnection);
        }
    }
}
