/*
 * Process-wide entry point that loads the native library, opens the store and drives one
 * HandoffClipboardManager through init, start, stop and deInit. init builds the reporter's handler
 * thread, picks the multi-device or single-device manager and registers that manager's change
 * callback on the store; deInit removes the callback and quits the reporter thread. Most public
 * calls test the initialized flag first and return early when it is false, and each call on the
 * manager is skipped while it is null. Device status, received data and data callbacks go to the
 * shared NaturalBaseTransport.
 */
package com.huawei.naturalbase.service;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.handoff11.AppLogger;
import app.clipboard.report.InfoReporter;

import com.huawei.naturalbase.jni.NaturalBase;
import com.huawei.naturalbase.jni.NaturalBaseException;
import com.huawei.naturalbase.jni.NaturalBaseTransport;
import com.huawei.naturalbase.jni.NaturalStore;
import com.huawei.naturalbase.jni.OperationManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class NBClipboardManager {
    private static final String TAG = "NBClipboardManager";

    private static final String HANDOFF_TAG = "HandoffClipboardManager";

    /**
     * volatile so the double-checked getInstance never sees a partly built object.
     */
    public static volatile NBClipboardManager instance;

    public static final Object instanceLock = new Object();

    /**
     * Cleared by the static block when the native library fails to load; init then returns at
     * once.
     */
    public static boolean nativeLoaded = true;

    /**
     * Cleared when the manager classes are missing from the framework, so every later init fails
     * early.
     */
    public boolean enabled = true;

    static {
        try {
            System.loadLibrary("naturalbase_jni");
        } catch (UnsatisfiedLinkError error) {
            Log.e(TAG, error.getMessage());
            Log.e(TAG, "Your application should be preset in system/app or system/priv-app");
            nativeLoaded = false;
        }
    }

    public InfoReporter reporter;

    public NaturalBaseTransport naturalBaseTransport;

    public HandoffClipboardManager handOffClipboardManager;

    public NaturalStore naturalStore = null;

    /**
     * Set true by init and false by deInit; most public calls return early while it is false.
     */
    public AtomicBoolean initialized = new AtomicBoolean(false);

    public HandoffClipboardManager getHandOffClipBoarManager() {
        return handOffClipboardManager;
    }

    /**
     * A failure to open the store is only logged and leaves naturalStore null; the manager built
     * in init then gets a null store and no callback is registered.
     */
    public NBClipboardManager() {
        Log.i(TAG, "constructor in.");
        try {
            NaturalBase naturalBase = NaturalBase.getInstance();
            naturalStore = naturalBase.openNaturalStore("com.huawei.pcassistant", "shenzhen_D2_4B36");
        } catch (NaturalBaseException exception) {
            Log.e(TAG, "init natural store failed!");
        }
        this.naturalBaseTransport = NaturalBaseTransport.getInstance();
        this.reporter = InfoReporter.getInstance();
    }

    /**
     * Singleton instance returned context required when initializing
     */
    public static NBClipboardManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new NBClipboardManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only logs; each caller still tests the flag itself and returns.
     */
    public final void checkInitialized() {
        if (!initialized.get()) {
            Log.w(TAG, "natural base model should be initialized first");
        }
    }

    /**
     * to receive data clean up
     */
    public void deInit() {
        checkInitialized();
        if (!initialized.get()) {
            return;
        }
        // Quitting the looper ends the reporter thread started in init.
        Handler reportHandler = reporter.handler;
        if (reportHandler != null) {
            reportHandler.getLooper().quit();
        }
        if (handOffClipboardManager != null) {
            Log.i(HANDOFF_TAG, "ClipboardManager deInit.");
            NaturalStore store = handOffClipboardManager.naturalStore;
            if (store != null) {
                try {
                    store.unRegisterCallBack(handOffClipboardManager.naturalChangeCallback);
                } catch (NaturalBaseException exception) {
                    Log.e(HANDOFF_TAG, "deInit clipboard manager failed: " + exception.getMessage());
                }
            } else {
                Log.e(HANDOFF_TAG, "ClipboardManager deInit mNaturalStore is null. ");
            }
        }
        initialized.set(false);
    }

    /**
     * Receive data initialization
     */
    public void init(Context context, boolean isSupportMultiDevices) {
        // A repeat call only warns; the setup block below is skipped while the flag is true.
        if (initialized.get()) {
            Log.w(TAG, "natural base model has been initialized");
        }
        if (!nativeLoaded || !enabled) {
            initialized.set(false);
            Log.e(TAG, "init nb clipboard failed");
            return;
        }

        if (!initialized.get()) {
            reporter.contextRef = new WeakReference<>(context);
            HandlerThread reporterThread = new HandlerThread("HandoffClipboardReporter");
            reporterThread.start();
            if (reporterThread.getLooper() != null) {
                reporter.handler = reporter.new ReportHandler(reporterThread.getLooper());
            } else {
                reporter.handler = null;
                Log.e("d", "Unable to create object due to HandlerThread.getLooper return null.");
            }
            Log.i(TAG, "registerHandOffClipBoardManager isTripleAbility " + isSupportMultiDevices);
            OperationManager.getInstance().setIsSupportMultiDevices(isSupportMultiDevices);
            try {
                // The flag chooses TripleClipboardManager or NBClipboardManager2. If the class is
                // missing, enabled is cleared and the field keeps its earlier value, which is null
                // on the first init.
                this.handOffClipboardManager = isSupportMultiDevices ? new TripleClipboardManager(naturalStore) : new NBClipboardManager2(naturalStore);
            } catch (NoClassDefFoundError e) {
                enabled = false;
                Log.e(TAG, "Framework don't support NaturalBase Clipboard");
            }
            if (handOffClipboardManager != null) {
                Log.i(HANDOFF_TAG, "ClipboardManager init.");
                handOffClipboardManager.context = context;
                NaturalStore store = handOffClipboardManager.naturalStore;
                if (store != null) {
                    try {
                        store.registerCallBack(handOffClipboardManager.naturalChangeCallback);
                    } catch (NaturalBaseException exception) {
                        Log.e(HANDOFF_TAG, "init clipboard manager failed: " + exception.getMessage());
                    }
                } else {
                    Log.e(HANDOFF_TAG, "ClipboardManager init mNaturalStore is null. ");
                }
                handOffClipboardManager.onStateChanged();
            }
        }
        // Also reached when no manager could be created, so later calls pass the flag test and
        // rely on their null checks.
        initialized.set(true);
    }

    /**
     * user the nodification when connection status may have changed
     *
     * @param isConnectOk : true for connected, false for disconnect
     * @param peerDeviceId peerDeviceId
     */
    public void notifyDeviceStatusChanged(boolean isConnectOk, String peerDeviceId) {
        checkInitialized();
        if (!initialized.get()) {
            return;
        }

        Log.i(TAG, "notifyDeviceStatusChanged:" + isConnectOk + "," + AppLogger.maskDeviceId(peerDeviceId));

        // A null id becomes the empty string before it reaches the transport and the manager.
        if (peerDeviceId == null) {
            peerDeviceId = "";
        }

        naturalBaseTransport.onConnectStatus(isConnectOk, peerDeviceId);
        if (handOffClipboardManager != null) {
            handOffClipboardManager.onDeviceStatusChanged(isConnectOk, peerDeviceId);
        }
    }

    /**
     * notify data has been received
     *
     * @param buffer : received data
     * @param size : size of the buffer
     */
    public void onDataReceived(byte[] buffer, int size) {
        checkInitialized();
        if (!initialized.get()) {
            return;
        }
        naturalBaseTransport.onReceiverData(buffer, size);
    }

    /**
     * Skips a callback already in the list, so each is held once; it does not test the flag, so it
     * works before init.
     */
    public void registerDataCallback(IDataHandleCallback callBack) {
        NaturalBaseTransport transport = this.naturalBaseTransport;
        if (!transport.callbacks.contains(callBack)) {
            transport.callbacks.add(callBack);
        }
    }

    /**
     * Has no effect before init has created the manager.
     */
    public void registerZenleNexCallback(Availability zenleNexCallback) {
        if (handOffClipboardManager != null) {
            Log.i(HANDOFF_TAG, "ClipboardManager registerZenleNexCallback");
            handOffClipboardManager.zenleNexCallback = zenleNexCallback;
        }
    }

    public void start() {
        checkInitialized();
        if (!initialized.get()) {
            return;
        }
        if (handOffClipboardManager != null) {
            Log.i(HANDOFF_TAG, "ClipboardManager start.");
            handOffClipboardManager.started = true;
            handOffClipboardManager.registerClipboardListener();
            // Message 1 goes to the cleaner handler only when that handler exists.
            Handler cleanerHandler = ClipboardCleaner.getInstance().cleanHandler;
            if (cleanerHandler != null) {
                cleanerHandler.sendEmptyMessage(1);
            }
        }
    }

    public void stop() {
        checkInitialized();
        if (!initialized.get()) {
            return;
        }
        if (handOffClipboardManager != null) {
            Log.i(HANDOFF_TAG, "ClipboardManager stop.");
            handOffClipboardManager.started = false;
            // Both clip listeners are removed, then the cleaner thread is stopped and the shared
            // cleaner instance is cleared under its lock.
            handOffClipboardManager.reflectRemovePrimaryClipGetedListener();
            handOffClipboardManager.unregisterClipboardListener();
            handOffClipboardManager.onStateChanged();
            ClipboardCleaner.getInstance().cleanThread.quit();
            synchronized (ClipboardCleaner.instanceLock) {
                ClipboardCleaner.instance = null;
            }
        }
    }

    public void unRegisterDataCallback(IDataHandleCallback callBack) {
        naturalBaseTransport.callbacks.remove(callBack);
    }

    public void unRegisterZenleNexCallback(Availability zenleNexCallback) {
        // Cleared only when the given object is the one registered, compared by reference.
        if (handOffClipboardManager != null && handOffClipboardManager.zenleNexCallback == zenleNexCallback) {
            Log.i(HANDOFF_TAG, "ClipboardManager unRegisterZenleNexCallback");
            handOffClipboardManager.zenleNexCallback = null;
        }
    }
}
