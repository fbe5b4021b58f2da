/*
 * Reference-counts the start and stop of one DeviceManager2 from LocalDeviceFactory, so nested
 * init and deInit pairs register and unregister its adapter only once. Intents passed to
 * onStartIntent are posted as message 1 to a handler on the trigger thread, which hands them to
 * the device manager's handleIntent. Intents are accepted only while the count is positive.
 */
package app.trigger;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.handoff2.TextHelper;
import device.DeviceManager2;

public final class TriggerManager {
    public static volatile TriggerManager instance;

    public static final Object lock = new Object();

    /**
     * Number of init calls not yet matched by deInit. For example, init, init, deInit leaves 1,
     * and the adapter stays registered.
     */
    public int initCount = 0;

    public Handler handler;

    public DeviceManager2 deviceManager;

    public static TriggerManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new TriggerManager();
                }
            }
        }
        return instance;
    }

    public TriggerManager() {
        // The handler runs on the trigger thread's looper, so handleIntent always executes there,
        // whichever thread called onStartIntent.
        handler = new Handler(TriggerThread.obtainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg == null) {
                    return;
                }
                TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage, msg is "), msg.what, "onehop-BusinessTriggerManager");
                // Only message 1 carrying an Intent is forwarded. Any other message is just
                // logged.
                if (msg.what == 1 && msg.obj instanceof Intent) {
                    TriggerManager.this.deviceManager.handleIntent((Intent)msg.obj);
                }
            }
        };
        // The same manager instance is both registered and unregistered for the life of this
        // object.
        deviceManager = LocalDeviceFactory.createLocalDevice();
    }

    // Reference-counted: only the first init registers the device manager.
    public void init() {
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("init num is "), initCount, "onehop-BusinessTriggerManager");
        if (initCount < 0) {
            return;
        }
        initCount++;
        // The first call raises the count from 0 to 1 and registers. A second call raises it from
        // 1 to 2 and returns early.
        if (initCount > 1) {
            return;
        }

        deviceManager.registerDeviceAdapter();
    }

    // Only the last deInit unregisters the device manager.
    public void deInit() {
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("deInit num is "), initCount, "onehop-BusinessTriggerManager");
        // Extra deInit calls at zero are ignored, which keeps the count from going negative.
        if (initCount <= 0) {
            return;
        }
        initCount--;
        if (initCount > 0) {
            return;
        }
        deviceManager.unregisterAdapter();
    }

    public void onStartIntent(Intent intent) {
        // Intents that arrive before init are dropped, not queued.
        if (initCount <= 0) {
            Log.w("onehop-BusinessTriggerManager", "onStartIntent error, BusinessTriggerManager is not inited");
            return;
        }

        Message msg = handler.obtainMessage(1);
        msg.obj = intent;
        handler.sendMessage(msg);
    }
}
