package com.huawei.pcassistant.service;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;

import app.handoff12.HandoffConnMgr;
import util.LogUtils;

/**
 * The service that owns the phone-to-PC connection manager. Binding to it creates and starts
 * HandoffConnMgr (context, handler thread, Bluetooth listening); clients get a
 * HandoffConnManager.HandoffBinder. Destroying it tears the manager down.
 */
public class MainService extends Service {
    private static final String TAG = "Handoff-MainService";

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
        HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
        synchronized (connMgr) {
            connMgr.mContext = this;
            if (connMgr.mHandlerThread == null) {
                connMgr.mHandlerThread = new HandlerThread("HandoffConnMgr");
                connMgr.mHandlerThread.start();
                connMgr.mConnHandler = connMgr.new ConnHandler(connMgr.mHandlerThread.getLooper());
            }
        }
        if (connMgr.mSrvReceiverUi == null) {
            connMgr.mSrvReceiverUi = HandoffConnManager.getInstance().uiListener;
        }
        connMgr.listenBluetoothSocket();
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
        HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
        connMgr.deinit();
        synchronized (connMgr) {
            if (connMgr.mHandlerThread != null) {
                connMgr.mHandlerThread.quitSafely();
                connMgr.mHandlerThread = null;
                connMgr.mConnHandler = null;
            }
        }
        super.onDestroy();
    }
}
