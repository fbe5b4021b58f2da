package com.huawei.pcassistant.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.handoff12.HandoffConnMgr;
import app.handoff12.HandoffThread;
import util.LogUtils;

/**
 * The service that owns the phone-to-PC connection manager. Binding to it creates and starts
 * HandoffConnMgr (context, handler on HandoffThread, Bluetooth listening); clients get a
 * HandoffConnManager.HandoffBinder. Destroying it tears the manager down.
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
        connMgr.listenBluetoothSocket();
        app.handoff11.SourceShareScreenManager.getInstance().init(this);
        handoff.incall.HandoffInCallServiceManager.getInstance().init(this);
        binder = new HandoffConnManager.HandoffBinder(HandoffConnManager.getInstance());
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.logInfo(TAG, "onBind");
        return binder;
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
