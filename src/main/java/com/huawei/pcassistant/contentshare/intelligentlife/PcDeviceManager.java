/*
 * Holds singleton state about the connected PC and turns requests into messages handled on a
 * "device-thread" looper. init, called from HandoffIntelligentManager's constructor, stores the
 * event callback, channel id and features, and starts that thread. The start and stop multi-screen
 * requests each post a command plus a release timeout, which setMultiScreenExists cancels once the
 * PC reports its state. DeviceHandler handles codes 1 to 6 and passes the rest to the private
 * handleMessage, which relays delete, click, image-download and credible-delete events. isTrusted
 * decides trust from the HiChain group or from a stored credible value.
 */
package com.huawei.pcassistant.contentshare.intelligentlife;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.security.deviceauth.HichainAuthManager;

import app.handoff.ConnectPcManager;
import app.handoff.dfx.BdReporter;
import app.handoff.message3.HiChainGroupManager;
import app.handoff.message3.SessionMessage;
import app.handoff11.AppLogger;
import app.handoff2.TextHelper;
import handoff.auth2.DeviceListenerManager;
import report.VideoRecordStartTypeEntry;
import util.CommUtils;
import util.LogUtils;
import util.PairedDeviceStore;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.util.List;

public final class PcDeviceManager {

    public Bitmap bitmap = null;

    /**
     * A node id that isTrusted maps to a udid for the HiChain check; when it is empty, that path
     * returns false.
     */
    public String peerDeviceId;

    /**
     * Cloned by init, and cloned again by getDeviceFeatures, which returns an empty array while
     * this field is unset.
     */
    public byte[] deviceFeatures;

    public Context context;

    /**
     * setMultiScreenExists dereferences this directly, so init or startHandlerThread must run
     * before it.
     */
    public DeviceHandler handler;

    /**
     * While this is null, DeviceHandler drops codes 3 to 7, 9 and 10; code 8 instead deletes the
     * device locally.
     */
    public IntelligentEventCallback eventCallback;

    public int channelId;

    /**
     * Volatile so the double-checked locking in getInstance cannot publish a partly constructed
     * instance.
     */
    public static volatile PcDeviceManager instance;

    /**
     * Set only by init, and only after a non-null context.
     */
    public boolean ready = false;

    public boolean multiScreen = false;

    public String deviceTypeId = "";

    /**
     * Selects the HiChain trust check in isTrusted instead of the stored credible value.
     */
    public boolean useHichain = false;

    /**
     * Every loop below synchronizes on this list, so no iteration runs while another holder of
     * that lock changes it.
     */
    public final List<DeviceListener> listeners = TextHelper.synchronizedArrayList();

    /**
     * Fallback id for deletion when no MAC or last-device id is available.
     */
    public String localDeviceId;

    public static PcDeviceManager getInstance() {
        if (instance == null) {
            synchronized (PcDeviceManager.class) {
                if (instance == null) {
                    instance = new PcDeviceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Calling this again keeps the existing thread, so a repeated init does not start a second
     * looper.
     */
    public final void startHandlerThread() {
        if (handler != null) {
            return;
        }
        HandlerThread thread = new HandlerThread("device-thread");
        thread.setUncaughtExceptionHandler(new ThreadExceptionHandler());
        thread.start();
        handler = new DeviceHandler(thread.getLooper());
    }

    public String downloadPath;

    /**
     * Called with the PC's reported state. Pending timeouts 1 and 2 are cancelled first, so a
     * report within 10 s of a start, or 8 s of a stop, keeps listeners from getting onRelease.
     */
    public final void setMultiScreenExists(boolean hwMultiScreenExist) {
        SinkLogHelper.logStringAndFlag("hwMultiScreenExist : ", hwMultiScreenExist,
                "handoff-pcdeviceManager");

        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        if (handler.hasMessages(2)) {
            handler.removeMessages(2);
        }

        if (hwMultiScreenExist) {
            synchronized (listeners) {
                for (DeviceListener listener : listeners) {
                    listener.onMultiScreenStarted();
                }
            }
        } else {
            synchronized (listeners) {
                for (DeviceListener listener : listeners) {
                    listener.onMultiScreenStopped();
                }
            }
        }
        multiScreen = hwMultiScreenExist;
    }

    /**
     * Listeners receive the stored device-info field for the shared MAC, not the deviceTypeId just
     * set.
     */
    public final void setDeviceTypeId(String deviceTypeId) {
        LogUtils.logInfo("handoff-pcdeviceManager",
                "get receive device phone deviceTypeId : "
                        + deviceTypeId);
        this.deviceTypeId = deviceTypeId;
        synchronized (listeners) {
            for (DeviceListener listener : listeners) {
                listener.onDeviceIdChanged(
                        PairedDeviceStore.getDeviceInfoField2(HandoffIntelligentManager.brMac));
            }
        }
    }

    public final byte[] getDeviceFeatures() {
        if (deviceFeatures != null) {
            return deviceFeatures.clone();
        }
        return new byte[0];
    }

    /**
     * Used by both timeout codes to tell every listener to release.
     */
    public static void releaseAll(PcDeviceManager deviceManager) {
        synchronized (deviceManager.listeners) {
            for (DeviceListener listener : deviceManager.listeners) {
                listener.onRelease();
            }
        }
    }

    /**
     * Example: a call at t=0 schedules timeout 1 for t=10 s; a second call at t=4 s removes it and
     * reschedules it for t=14 s. Command 3 is posted at once and reaches
     * onClickPullMultiScreenButton on the device thread.
     */
    public final void startHwMultiScreen() {
        LogUtils.logInfo("handoff-pcdeviceManager", "startHwMultiScreen");
        if (handler != null) {
            if (handler.hasMessages(1)) {
                handler.removeMessages(1);
            }
            ConnectPcManager.getInstance().setIsNeedConnectWifiP2p(true);
            handler.sendMessageDelayed(handler.obtainMessage(1), 10000);
            postMessage(3);
        } else {
            Log.e("handoff-pcdeviceManager", "pullUpHwMultiScreen mAccountHandler is null.");
        }
    }

    public final void startVideoRecord() {
        LogUtils.logInfo("handoff-pcdeviceManager", "startVideoRecord");
        // Code 5 relays to onClickVideoRecordButton on the device thread; the report below does
        // not wait for it.
        postMessage(5);
        VideoRecordStartTypeEntry entry = new VideoRecordStartTypeEntry();
        entry.startType = 3;
        BdReporter.getInstance().reportVideoRecordStartType(entry);
    }

    /**
     * Unlike the start path, this returns early without a context, uses an 8 s release timeout and
     * sets the Wi-Fi P2P flag to false.
     */
    public final void stopHwMultiScreen() {
        LogUtils.logInfo("handoff-pcdeviceManager", "stopHwMultiScreen");
        if (context == null) {
            Log.e("handoff-pcdeviceManager", "context is null.");
            return;
        }
        if (handler != null) {
            if (handler.hasMessages(2)) {
                handler.removeMessages(2);
            }
            ConnectPcManager.getInstance().setIsNeedConnectWifiP2p(false);
            handler.sendMessageDelayed(handler.obtainMessage(2), 8000);
            postMessage(4);
        } else {
            Log.e("handoff-pcdeviceManager", "pullUpHwMultiScreen mAccountHandler is null.");
        }
    }

    /**
     * With HiChain, account types 3 and 1 are trusted at once. Otherwise the peer node id is
     * mapped to a udid for HiChainGroupManager, and an empty id or udid gives false. Without
     * HiChain, only a stored credible value of 1 is trusted; for example, credible 0 returns
     * false.
     */
    public final boolean isTrusted() {
        boolean getTrustStatus = false;
        if (useHichain) {
            int accountType = PairedDeviceStore
                    .getAccountType(HandoffIntelligentManager.brMac);
            LogUtils.logInfo("handoff-pcdeviceManager", "peer accountType:" + accountType);
            boolean isSameAccount = accountType == 3 || accountType == 1;
            if (isSameAccount) {
                LogUtils.logInfo("handoff-pcdeviceManager", "getTrustStatus isSameAccount");
                return true;
            } else {
                if (context == null) {
                    Log.e("handoff-pcdeviceManager", "CONTENT IS NULL");
                    // Falls back to the application's themeContext and keeps it for later calls.
                    context = OneHopApplication.themeContext;
                }
                if (TextUtils.isEmpty(peerDeviceId)) {
                    Log.e("handoff-pcdeviceManager", "mPeerDeviceId IS NULL");
                    return false;
                }

                HiChainGroupManager.Holder.INSTANCE.authManager = HichainAuthManager.getInstance(context);
                String udid = DeviceListenerManager.InstanceHolder.mInstance.getUdidByNodeId(
                        peerDeviceId).orElse(null);
                if (TextUtils.isEmpty(udid)) {
                    Log.e("handoff-pcdeviceManager", "deviceId IS NULL");
                    return false;
                }
                getTrustStatus = HiChainGroupManager.Holder.INSTANCE.isDeviceTrusted(udid);
            }
        } else {
            int credible = PairedDeviceStore
                    .getCredibleValue(HandoffIntelligentManager.brMac);
            getTrustStatus = (credible == 1);
        }
        SinkLogHelper.logStringAndFlag("getTrustStatus isTrust:", getTrustStatus,
                "handoff-pcdeviceManager");
        return getTrustStatus;
    }

    /**
     * Starts the thread on first use, so messages sent before init still get a looper.
     */
    public final void postMessage(int what) {
        if (handler == null){
            LogUtils.logInfo("handoff-pcdeviceManager","handler is null");
            startHandlerThread();
        }
        Message.obtain(handler, what).sendToTarget();
    }

    public final void sendDeleteDevice(int caseType) {
        if (handler == null){
            LogUtils.logInfo("handoff-pcdeviceManager","handler is null");
            startHandlerThread();
        }
        // caseType rides in arg1 and reaches onClickDeleteDevice as its credible value, where 1
        // also drops the trust relationship.
        Message message = Message.obtain(handler, 8);
        message.arg1 = caseType;
        message.sendToTarget();
    }

    /**
     * A null context returns before anything is stored, leaving ready false and no callback set.
     * Listeners receive the caller's array, while the field keeps a clone.
     */
    void init(Context context, IntelligentEventCallback eventCallback, int channelId, byte[] deviceFeatures) {
        LogUtils.logInfo("handoff-pcdeviceManager", "init");
        if (context == null){
            return;
        }
        this.context = context;
        this.eventCallback = eventCallback;

        this.channelId = channelId;
        startHandlerThread();
        ready = true;

        if (deviceFeatures != null) {
            this.deviceFeatures = deviceFeatures.clone();
        }

        synchronized (listeners) {
            for (DeviceListener listener : listeners) {
                listener.onFeaturesUpdated(deviceFeatures);
            }
        }
    }

    public interface IntelligentEventCallback {
        void onCredibleDelete(int credible);

        void onButtonClick(int channelId, int businessType);

        void onClickPullMultiScreenButton(int channelId);

        void onClickStopPullMultiScreenButton(int channelId);

        void onClickVideoRecordButton(int channelId);

        void onClickDeleteDevice(int channelId, int credible);
    }

    /**
     * Runs on the device thread. Codes 1 and 2 are the multi-screen timeouts and release all
     * listeners; codes 3 to 6 relay pull, stop, video and a business-type-3 click to
     * eventCallback.
     */
    public final class DeviceHandler extends Handler {
        public DeviceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    LogUtils.checkModuleLoggable("handoff-pcdeviceManager");
                    releaseAll(PcDeviceManager.this);
                    break;
                case 2:
                    LogUtils.checkModuleLoggable("handoff-pcdeviceManager");
                    releaseAll(PcDeviceManager.this);
                    break;
                case 3:
                    if (eventCallback != null) {
                        LogUtils.logInfo("handoff-pcdeviceManager", "send pull up hw multi screen cmd.");
                        eventCallback.onClickPullMultiScreenButton(channelId);
                    }
                    break;
                case 4:
                    if (eventCallback != null) {
                        LogUtils.logInfo("handoff-pcdeviceManager", "send pull up hw multi screen cmd.");
                        eventCallback.onClickStopPullMultiScreenButton(channelId);
                    }
                    break;
                case 5:
                    if (eventCallback != null) {
                        eventCallback.onClickVideoRecordButton(channelId);
                    }
                    break;
                case 6:
                    if (eventCallback != null) {
                        eventCallback.onButtonClick(channelId, 3);
                    }
                    break;
                default:
                    // Every other code, including 0 and negative ones, goes to the outer
                    // handleMessage.
                    PcDeviceManager.this.handleMessage(msg);
                    break;
            }
        }
    }

    private void handleMessage(Message msg) {
        switch (msg.what) {
            case 7:
                if (eventCallback != null) {
                    eventCallback.onButtonClick(channelId, 2);
                }
                break;
            case 8:
                int caseType = msg.arg1;
                if (eventCallback != null) {
                    // onClickDeleteDevice notifies PcLogic first and then runs the credible-based
                    // cleanup.
                    eventCallback.onClickDeleteDevice(channelId, caseType);
                } else {
                    Log.e("handoff-pcdeviceManager", "mIntelligentEventCallback is null");

                    LogUtils.logInfo("handoff-pcdeviceManager", "deleteDevice delete: " + caseType);

                    if (context == null) {
                        Log.e("handoff-pcdeviceManager", "CONTENT IS NULL");
                        context = OneHopApplication.themeContext;
                    }
                    // Without a callback, the last device id from PairedDeviceStore is hashed and
                    // deleted through the same static deleteDevice; localDeviceId is used when
                    // that id is empty.
                    String device = PairedDeviceStore.getLastDeviceId(context);
                    LogUtils.logInfo("handoff-pcdeviceManager",
                            "deleteDevice device: " + CommUtils.maskMacString(device));


                    String deviceId;
                    if (device == null || device.isEmpty()) {
                        deviceId = localDeviceId;
                    } else {
                        deviceId = AppLogger.hashDeviceId(device);
                    }

                    HandoffIntelligentManager.deleteDevice(deviceId, context);

                    // caseType 1 also removes the trust relationship, keyed by the id just
                    // deleted.
                    if (caseType == 1) {
                        LogUtils.logInfo("handoff-pcdeviceManager", "delete hichain trust relationship");
                        ConnectPcManager.getInstance().deleteTrustDevice(context, deviceId);
                    }
                }
                break;
            case 9:
                // SessionMessage fields carry the gallery status: state is the picture count,
                // flags the NFC share state, timeout the file type, retries the business type,
                // version the support status, and sessionId the download path. Any other obj is
                // ignored.
                if (msg.obj instanceof SessionMessage) {
                    SessionMessage sessionMessage = (SessionMessage) msg.obj;
                    int picNum = sessionMessage.state;
                    int nfcShareState = sessionMessage.flags;
                    int fileType = sessionMessage.timeout;
                    int businessType = sessionMessage.retries;
                    int supportStatus = sessionMessage.version;

                    LogUtils.logInfo("handoff-pcdeviceManager",
                            "RecvInfoNotifcation recv Gallery status :  The picNum is " + picNum
                                    + " NFCShare_P2P_STATE is " + nfcShareState + " fileType:" + fileType +
                                    " businessType:" + businessType + " supportStatus:" + supportStatus);

                    // A value of -1 is logged as a failed Wi-Fi P2P link and stops here; any other
                    // value triggers the business-type-10 click.
                    if (nfcShareState == -1) {
                        Log.e("handoff-pcdeviceManager", "nfcShare wifi p2p failed");
                    } else {
                        LogUtils.logInfo("handoff-pcdeviceManager",
                                "nfc share business enabled for intelligent life device image download");
                        if (eventCallback == null) {
                            Log.e("handoff-pcdeviceManager",
                                    "intelligent life device image download error: mIntelligentEventCallback is null");
                        } else {
                            eventCallback.onButtonClick(channelId, 10);
                            // Assigned after onButtonClick returns, so the callback sees the
                            // previous path.
                            downloadPath = sessionMessage.sessionId;
                        }
                    }
                }
                break;
            case 10:
                if (eventCallback != null) {
                    // Credible 0 never drops the trust relationship; a trusted peer is only marked
                    // disconnected unless mode is 2.
                    eventCallback.onCredibleDelete(0);
                }
                break;
            default:
                Log.e("handoff-pcdeviceManager", "unknow msg what : " + msg.what);
                break;
        }
    }

    /**
     * Listeners are called on whichever thread triggers the change, while it holds the list lock.
     */
    public interface DeviceListener {

        void onMultiScreenStarted();

        void onMultiScreenStopped();

        void onDeviceDeleted();

        void onRelease();

        void onFeaturesUpdated(byte[] features);

        void onDeviceIdChanged(String brMacHash);
    }

}
