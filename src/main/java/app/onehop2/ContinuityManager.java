/*
 * Coordinates source-side business continuity through one shared manager. It picks one Continuity
 * implementation (video, reader or web) for the requested business type, wires it to file transfer
 * callbacks and to the connection manager's listener, and answers which front app can continue.
 * Connection events reach the active Continuity through connectionListener, but only while
 * businessContinue is set. Disconnects are followed by notifyConnFail, posted to a handler on the
 * looper from HandoffThread. setContinuityBusiness must run first, since it sets continuity and
 * the gating flag and registers the listener.
 */
package app.onehop2;

import app.handoff2.FileTransferCallback;
import app.handoff2.TextHelper;
import app.handoff12.HandoffConnMgr;
import app.handoff12.HandoffThread;
import app.handoff.channel.HandoffChannel;
import handoff.filetransfer.ReceiveTransfer;
import handoff.sdk.HandoffAppRegistry;
import handoff4.PadCommonUtils;
import handoff7.PowerKitManager;
import util.LogUtils;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.pcassistant.adapter.continuity.BusinessType;
import com.huawei.pcassistant.adapter.continuity.Continuity;
import com.huawei.pcassistant.adapter.continuity.ReaderContinuity;
import com.huawei.pcassistant.adapter.continuity.VideoContinuity;
import com.huawei.pcassistant.adapter.continuity.WebContinuity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ContinuityManager {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built manager to
     * other threads.
     */
    public static volatile ContinuityManager instance = null;
    /**
     * Package names treated as reader apps; isReaderFront and isVideoFront split registered front
     * apps by whether they are in this list.
     */
    public static final List<String> READER_PACKAGES =
            Arrays.asList("com.huawei.hwread.dz", "com.huawei.hwireader");

    /**
     * Active continuity for the current business; null for DEFAULT or before
     * setContinuityBusiness, and each use here checks for null.
     */
    public Continuity continuity;

    /**
     * Gate for every connection callback: when false they log and return without touching
     * continuity.
     */
    public boolean businessContinue = false;

    /**
     * Transfer object built by registerFileTransportCallback, which only the READER and WEB cases
     * call; reset to null on each setContinuityBusiness.
     */
    public ReceiveTransfer fileTransferCallback;

    public Context context;

    /**
     * Cleared by notifyConnFail and when no front package can be read.
     */
    public boolean connected = false;

    public BusinessType businessType = BusinessType.DEFAULT;

    /**
     * Created in the constructor, so it is non-null on the singleton; new Continuity and
     * ReceiveTransfer objects get it as their message target.
     */
    public ManagerHandler handler;

    /**
     * Runs messages on the HandoffThread looper; only what == 2 has meaning here, and it tears
     * down the current device connection.
     */
    public static final class ManagerHandler extends Handler {

        public ManagerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                Log.e("HandoffContinuityManager", "current msg is null");
                return;
            }
            TextHelper.logDebugBuilderInt(new StringBuilder("HandoffContinuityManagerHandler msg.what:"), msg.what,
                    "HandoffContinuityManager");
            // 2: notify disconnect
            if (msg.what == 2) {
                LogUtils.logInfo("HandoffContinuityManager", "MESSAGE_NOTIFY_DISCONNECT");
                HandoffConnMgr.getInstance().discCurrentDeviceConnection();
            } else {
                Log.e("HandoffContinuityManager", "Unknown message what for HandoffContinuityManager");
            }
        }
    }

    /**
     * Registered with the connection manager by setContinuityBusiness; each callback returns early
     * unless businessContinue is true.
     */
    public final HandoffConnMgr.ConnListener connectionListener = new HandoffConnMgr.ConnListener() {

        /**
         * Called when the connection data channel is built successfully.
         * @param channel communication channel
         */
        @Override
        public void onCmdChannelReady(HandoffChannel channel) {
            LogUtils.logInfo("HandoffContinuityManager", "onBuildBusinessChannel");
            if (!businessContinue) {
                LogUtils.logInfo("HandoffContinuityManager", "onBuildBusinessChannel no business continue");
                return;
            }

            if (continuity != null) {
                continuity.startHandoffChannel(channel);
            }
        }

        /**
         * When the connection cmdChannel is disconnected
         * @param channel communication channel
         */
        @Override
        public void onCmdChannelDisconnected(HandoffChannel channel) {
            LogUtils.logInfo("HandoffContinuityManager", "onCmdChannelDisconnected");
            if (!businessContinue) {
                LogUtils.logInfo("HandoffContinuityManager", "no business continue");
                return;
            }
            // Let the current continuity handle the disconnect
            if (continuity != null) {
                // Continuity cleanup runs first, then the failure notice is queued on the handler
                // thread instead of running on the callback's thread.
                continuity.handleBluetoothDisconnect(channel);
            }
            if (handler != null) {
                handler.post(ContinuityManager.this::notifyConnFail);
            }
        }

        @Override
        public void onPairAddrChanged(String pairedAddress) {
            LogUtils.logInfo("HandoffContinuityManager", "onHandoffConnected");
            if (!businessContinue) {
                LogUtils.logInfo("HandoffContinuityManager", "onHandoffConnected no business continue");
                return;
            }
            if (continuity != null) {
                // The paired address goes into the continuity's filePath field before the transfer
                // starts, so startTransfer sees it.
                continuity.filePath = pairedAddress;
                continuity.startTransfer();
            }
        }
    };

    public ContinuityManager() {
        // The handler is bound to the looper from ensureLooper, so its messages run there and not
        // on the caller's thread.
        handler = new ManagerHandler(HandoffThread.ensureLooper());
    }

    /**
     * Get HandoffContinuityManager Instance
     *
     * @return ContinuityManager
     */
    public static ContinuityManager getInstance() {
        LogUtils.checkModuleLoggable("HandoffContinuityManager");
        // First check skips locking once set; the second check inside the lock stops two racing
        // threads from each creating a manager.
        if (instance == null) {
            synchronized (ContinuityManager.class) {
                if (instance == null) {
                    instance = new ContinuityManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the front package, or the null/empty value as read, in which case connected is also
     * cleared. If the front package is this app itself, PowerKitManager's previousPackage is
     * returned instead, so decisions target the app in use before.
     */
    public String getCurrentPackageName() {
        String curPackageName = PadCommonUtils.getCurrentPackageName();
        if (TextUtils.isEmpty(curPackageName)) {
            Log.e("HandoffContinuityManager", "curPackageName is null or empty");
            connected = false;
            return curPackageName;
        }
        if (!"com.huawei.pcassistant".equals(curPackageName)) {
            return curPackageName;
        }

        // When this app itself is in front, use the package recorded by PowerKitManager.
        PowerKitManager powerKitManager = PowerKitManager.getInstance();
        // The read holds the PowerKitManager object's monitor.
        synchronized (powerKitManager) {
            curPackageName = powerKitManager.previousPackage;
        }
        return curPackageName;
    }

    /**
     * Get local file path
     *
     * @return fileUrl list
     */
    public List<Uri> getLocalFilePaths() {
        if (continuity != null) {
            LogUtils.logInfo("HandoffContinuityManager", "getLocalFilePaths");
            return continuity.getLocalFilePaths();
        } else {
            // An empty list rather than null, so callers can iterate without a null check.
            return Collections.emptyList();
        }
    }

    /**
     * Set Handoff Continuity business.
     *
     * @param context context
     * @param businessType business type
     * @param minSmallFileSize file size limit; values not above 0 use the default.
     */
    public void setContinuityBusiness(Context context, BusinessType businessType,
                                      long minSmallFileSize) {
        LogUtils.checkModuleLoggable("HandoffContinuityManager");
        this.context = context;
        this.businessType = businessType;
        LogUtils.logInfo("HandoffContinuityManager", "setContinuitybusiness: " + businessType);
        // Each call starts from a clean state: flag off, no continuity, no transfer. DEFAULT has
        // no case, so it stays that way but still registers the listener below.
        businessContinue = false;
        continuity = null;
        fileTransferCallback = null;
        switch (businessType) {
            case VIDEO:
                continuity = new VideoContinuity(this.context, handler);
                businessContinue = true;
                break;
            case READER:
                continuity = new ReaderContinuity(this.context, handler);
                businessContinue = true;
                // Must follow the assignment of continuity, because registerFileTransportCallback
                // reads its local and remote device callbacks.
                registerFileTransportCallback();
                break;
            case WEB: {
                WebContinuity webContinuity = new WebContinuity(this.context, handler);
                // Bind the content sensor service used by the web continuity
                LogUtils.logInfo("Handoff-WebContinuity", "bindContentSensorService");
                try {
                    Intent intent = new Intent("huawei.intent.action.CONTENT_SENSOR_SERVICE");
                    intent.setPackage("com.huawei.contentsensor");
                    WebContinuity.ContentSensorConnection connection =
                            webContinuity.connection = webContinuity.new ContentSensorConnection();
                    Context webContext = webContinuity.context;
                    if (webContext != null) {
                        boolean bindService = webContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                        if (!bindService) {
                            // A false return means the bind did not happen; status 112 is reported
                            // and no timeout is scheduled.
                            webContinuity.notifyStatus(112, null);
                        } else {
                            Handler webHandler = webContinuity.handler;
                            if (webHandler != null) {
                                // Any earlier message 1 is removed first so only one 5000 ms
                                // timeout is pending after a bind.
                                webHandler.removeMessages(1);
                                webContinuity.handler.sendEmptyMessageDelayed(1, 5000L);
                            }
                        }
                        LogUtils.logInfo("Handoff-WebContinuity", "bind ContentSensor service result:" + bindService);
                    } else {
                        Log.e("Handoff-WebContinuity", "mContext is null..");
                    }
                } catch (SecurityException e) {
                    // On Android, bindService throws SecurityException when the caller may not
                    // bind; status 108 is reported and continuityState set to 3, yet the web
                    // continuity is still installed below.
                    webContinuity.notifyStatus(108, null);
                    webContinuity.continuityState = 3;
                    Log.e("Handoff-WebContinuity", "bind ContentSensor service exception");
                }
                continuity = webContinuity;
                businessContinue = true;
                // Same ordering as READER: continuity is set before the callback is registered.
                registerFileTransportCallback();
                break;
            }
            default:
                break;
        }
        if (continuity != null) {
            // Defaults and caps the limit: 0 or -5 gives 300, 500 stays 500, 2000 becomes 1024.
            // The result is stored in lastEventTime.
            long minSize = minSmallFileSize <= 0 ? 300 : minSmallFileSize;
            minSize = Math.min(minSize, 1024);
            continuity.lastEventTime = minSize;
            TextHelper.logDebugBuilderLong(new StringBuilder("mMaxFileSize:"), continuity.lastEventTime, "Handoff-Continuity");
        }
        // Runs on every call, including DEFAULT.
        HandoffConnMgr.getInstance().registerConnListener(connectionListener);
    }

    /**
     * Check whether the reading application is in the front.
     *
     * @return true is in the front, false otherwise
     */
    public boolean isReaderFront() {
        LogUtils.logInfo("HandoffContinuityManager", "isReaderFront.");
        String pkgName = getCurrentPackageName();
        // True only when the front package is registered for app type 7 and is also in
        // READER_PACKAGES.
        if (!HandoffAppRegistry.getInstance().getAppInfo(pkgName, 7)
                .isPresent()) {
            return false;
        }
        if (READER_PACKAGES.contains(pkgName)) {
            return true;
        }
        return false;
    }

    /**
     * Check if the video application is in the front.
     *
     * @return true is in the front, false otherwise
     */
    public boolean isVideoFront() {
        String pkgName = getCurrentPackageName();
        // Registered for type 7 and not a reader package; together with isReaderFront this puts
        // each registered front app into exactly one of the two.
        boolean videoFront = HandoffAppRegistry.getInstance()
                .getAppInfo(pkgName, 7).isPresent()
                && !READER_PACKAGES.contains(pkgName);
        SinkLogHelper.logStringAndFlag("isVideoFront : ", videoFront, "HandoffContinuityManager");
        return videoFront;
    }

    /**
     * Continuity can be offered when an app registered for business continuity is in front, a
     * reader or a video app.
     *
     * @return true when the front app supports continuity
     */
    public boolean isHandoffContinuitySupport() {
        // So true exactly when the front app is registered for type 7, reader or not; when it is
        // not a reader the package is looked up twice.
        return isReaderFront() || isVideoFront();
    }

    /**
     * Notify that the connection failed.
     */
    public void notifyConnFail() {
        LogUtils.logInfo("HandoffContinuityManager", "notifyConnFail");
        connected = false;
        // connected is cleared before the retouch activity is started.
        OneHopViewManager.getInstance().startRetouchActivity();
    }

    /**
     * Replaces any earlier fileTransferCallback with a new ReceiveTransfer on handler. The remote
     * device callback becomes receiveCallback and the local one sendCallback; an empty Optional
     * leaves that callback null, and with no continuity both stay unset.
     */
    public void registerFileTransportCallback() {
        LogUtils.logInfo("HandoffContinuityManager", "source registeFileTransportCallback");
        ReceiveTransfer transfer = new ReceiveTransfer(handler);
        fileTransferCallback = transfer;
        if (continuity != null) {
            FileTransferCallback remoteListener = continuity.getRemoteDevice().orElse(null);
            FileTransferCallback localListener = continuity.getLocalDevice().orElse(null);
            transfer.receiveCallback = remoteListener;
            transfer.sendCallback = localListener;
        }
    }

    /**
     * Set businessType. Used to determine the type of business delivered when sinking.
     *
     * @param handoffBusinessType business type
     */
    public void setBusinessType(int handoffBusinessType) {
        // Updates type and flag only. Unlike setContinuityBusiness, it does not build a continuity
        // or register the listener, so callbacks pass the gate but act on whatever continuity is
        // already set. A value that maps to DEFAULT turns the flag off.
        businessType = BusinessType.valueOf(handoffBusinessType);
        businessContinue = businessType != BusinessType.DEFAULT;
        LogUtils.logInfo("HandoffContinuityManager", "isBusinessContinue is changed to: "
                + businessContinue + " businessType:" + businessType);
    }
}
