package com.huawei.pcassistant.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;
import com.huawei.pcassistant.contentshare.intelligentlife.PcDeviceManager;

import app.handoff12.HandoffConnMgr;
import app.handoff12.HandoffThread;
import app.handoff15.HandoffManager;
import app.handoff15.NotificationUtils;
import app.handoff15.OpenFileUtils;
import app.handoff6.NotificationReceiverManager;
import handoff4.PadCommonUtils;
import util.LogUtils;

/**
 * The service that owns the phone-to-PC connection manager. Binding to it creates and starts
 * HandoffConnMgr (context, handler on HandoffThread, Bluetooth listening); clients get a
 * HandoffConnManager.HandoffBinder. Destroying it tears the manager down. Started with an action,
 * it carries out a button of the connected notification or the pad panel.
 */
public class MainService extends Service {
    private static final String TAG = "Handoff-MainService";

    /** The running service, or null while it is not created. */
    public static volatile MainService instance;

    public HandoffConnManager.HandoffBinder binder;

    /**
     * Marks a pairing result receiver of HandoffConnMgr.
     */
    public interface PairResultListener {
    }

    /**
     * The UI side of pairing that HandoffConnMgr reports to.
     */
    public interface ServiceUiListener extends PairResultListener {
        void onRemotePairResponse(String devAddress, int result);

        void onWaitUserConfirmStatus(String devAddress);
    }

    /**
     * Pairing events for the pairing screen, registered through HandoffConnManager.
     */
    public interface PairCallback {
        void onPairResult(String macAddr, int pairResult);

        void onRemotePairResponse(String macAddr, int result);

        void onWaitUserConfirmStatus(String dev, int status);

        void onCancelPairDevice(String dev);

        void onBtConnected(String dev, boolean bResult);

        void onVersionUnMatched(boolean pcGreater, boolean bNeedCancelPair);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.logInfo(TAG, "onCreate");
        instance = this;
        HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
        synchronized (connMgr) {
            connMgr.mContext = this;
            if (connMgr.mConnHandler == null) {
                connMgr.mConnHandler = connMgr.new ConnHandler(HandoffThread.ensureLooper());
                connMgr.mHandlerThread = HandoffThread.instance;
            }
            if (connMgr.mWifiP2PManager == null) {
                connMgr.mWifiP2PManager = util.WifiLockManager.getInstance(getApplicationContext());
            }
        }
        if (connMgr.mSrvReceiverUi == null) {
            connMgr.mSrvReceiverUi = HandoffConnManager.getInstance().uiListener;
        }
        connMgr.registerConnListener(HandoffConnManager.getInstance().uiListener);
        connMgr.listenBluetoothSocket();
        app.handoff11.SourceShareScreenManager.getInstance().init(this);
        handoff.incall.HandoffInCallServiceManager.getInstance().init(this);
        app.handoff10.HandoffCallManager.getInstance().init(this);
        connMgr.registerConnListener(app.handoff.clip.HandoffClipChannelManager.PAD_CHANNEL_LISTENER);
        binder = new HandoffConnManager.HandoffBinder(HandoffConnManager.getInstance());
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.logInfo(TAG, "onBind");
        return binder;
    }

    /**
     * The actions of the connected notification (NotificationUtils) and the pad panel, each handed
     * to the code that does it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        LogUtils.logInfo(TAG, "onStartCommand " + action);
        if (action == null) {
            return START_NOT_STICKY;
        }
        switch (action) {
            case "DISCONNECT":
                // A pad's link is the pair manager's session; any other peer's is the command channel.
                if (PadCommonUtils.isTypeTwoOrEight(HandoffManager.getInstance().getLastConnectDeviceType(this))) {
                    HandoffPairConnManager.InstanceHolder.INSTANCE.disconnectPairDevice();
                } else {
                    HandoffConnMgr.getInstance().discCurrentDeviceConnection();
                }
                break;
            case "MEDIA_SWITCH":
                // "PAD" brings the media to this phone (the source), "PHONE" hands it to the pad.
                app.handoff3.HandoffManager.InstanceHolder.instance.switchVoiceDevice(
                        NotificationUtils.getInstance(this).isMediaSwitchToSource() ? "PHONE" : "PAD");
                break;
            case "START_RECORD":
                PcDeviceManager.getInstance().startVideoRecord();
                break;
            case "CONNECTED_PENDING_CLICK": {
                // The tap on the connected notification opens the user guide, as show_iConnect does.
                Intent guide = new Intent("com.huawei.pcassistant.action.show_iConnect");
                guide.putExtra("com.huawei.pcassistant.action.show_iConnect", intent.getStringExtra("SHOW_ICONNECT"));
                NotificationReceiverManager.getInstance().receiver.onReceive(this, guide);
                break;
            }
            case "RECEIVE_FILE":
                // As the touch-file notification: the received files' folder opens and the notice goes.
                OpenFileUtils.getInstance().openFileManager(this);
                NotificationUtils.getInstance(this).cancelNotification();
                break;
            case "CANCEL_SEND_FILES": {
                // The receive progress's Cancel: the notification receiver hands its id to the share
                // connector (the progress id cancels the download, FileTransportManager code 3), then
                // the progress goes.
                int notifyId = intent.getIntExtra("CANCEL_SEND_FILES", -1);
                Intent cancel = new Intent("com.huawei.pcassistant.action.cancel.send.files");
                cancel.putExtra("com.huawei.pcassistant.action.cancel.send.files", notifyId);
                NotificationReceiverManager.getInstance().receiver.onReceive(this, cancel);
                NotificationUtils.getInstance(this).mNotificationManager.cancel(notifyId);
                break;
            }
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.logInfo(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        LogUtils.logInfo(TAG, "onDestroy");
        instance = null;
        HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
        connMgr.deinit();
        super.onDestroy();
    }
}
