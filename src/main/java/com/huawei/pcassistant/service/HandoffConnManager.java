package com.huawei.pcassistant.service;

import android.bluetooth.BluetoothAdapter;
import android.os.Binder;
import android.os.Handler;
import android.util.Log;

import app.handoff.channel.HandoffChannel;
import app.handoff.model.PairDevice;

import app.handoff12.HandoffConnMgr;
import util.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pairing screen's view of the phone-to-PC connection: it starts and cancels pairing through
 * HandoffConnMgr and hands pairing events to the callbacks the screens registered.
 */
public final class HandoffConnManager {
    private static final String TAG = "Handoff-HandoffConnManager";

    /** HandoffConnMgr message that connects to the PC whose PairDevice is in obj. */
    private static final int MSG_BT_CONNECT_PC = 54;

    private static volatile HandoffConnManager instance;

    public final Map<Class<?>, MainService.PairCallback> callbacks = new LinkedHashMap<>();

    /**
     * Reports of HandoffConnMgr while no trigger service listens; forwards them to the callbacks.
     */
    public final UiListener uiListener = new UiListener();

    private HandoffConnManager() {
    }

    public static HandoffConnManager getInstance() {
        if (instance == null) {
            synchronized (HandoffConnManager.class) {
                if (instance == null) {
                    instance = new HandoffConnManager();
                }
            }
        }
        return instance;
    }

    /**
     * Binder handed out by MainService.
     */
    public static class HandoffBinder extends Binder {
        private final HandoffConnManager manager;

        public HandoffBinder(HandoffConnManager manager) {
            this.manager = manager;
        }

        public HandoffConnManager getManager() {
            return manager;
        }

        public HandoffConnMgr getConnMgr() {
            return HandoffConnMgr.getInstance();
        }
    }

    public void registerCallback(Class<?> owner, MainService.PairCallback callback) {
        synchronized (callbacks) {
            callbacks.put(owner, callback);
        }
    }

    public void unregisterCallback(MainService.PairCallback callback) {
        synchronized (callbacks) {
            callbacks.values().removeIf(registered -> registered == callback);
        }
    }

    private List<MainService.PairCallback> snapshot() {
        synchronized (callbacks) {
            return new ArrayList<>(callbacks.values());
        }
    }

    public boolean isDeviceConnected(String macAddr) {
        return HandoffConnMgr.getInstance().isDeviceConnected(macAddr);
    }

    /** Whether the last PC link reported through notifyBtConnected is up. */
    public volatile boolean btConnected;

    /**
     * The connect state of HandoffConnMgr's link, or its connected value (10) while a PC link that
     * PcLogic runs is up.
     */
    public int getConnectState() {
        return btConnected ? 10 : HandoffConnMgr.getInstance().mLastConnectState;
    }

    public void cancelPair() {
        LogUtils.logInfo(TAG, "cancelPair");
        HandoffConnMgr.getInstance().cancelPairPc();
        for (MainService.PairCallback callback : snapshot()) {
            callback.onCancelPairDevice(null);
        }
    }

    /**
     * Queues the Bluetooth connect to the PC. False when the address is invalid or the connection
     * manager is not running.
     */
    public boolean connectPc(PairDevice pairDev) {
        if (pairDev == null || !BluetoothAdapter.checkBluetoothAddress(pairDev.brMac)) {
            Log.w(TAG, "connectPc: invalid btAddr value");
            return false;
        }
        Handler handler = HandoffConnMgr.getInstance().mConnHandler;
        if (handler == null) {
            Log.w(TAG, "connectPc: connection manager not started");
            return false;
        }
        handler.removeMessages(MSG_BT_CONNECT_PC);
        handler.sendMessage(handler.obtainMessage(MSG_BT_CONNECT_PC, 0, 0, pairDev));
        return true;
    }

    public void notifyPairResult(String macAddr, int result) {
        for (MainService.PairCallback callback : snapshot()) {
            callback.onPairResult(macAddr, result);
        }
        // The screens show how a pairing ended by the answer codes they handle: paired (-123),
        // timed out (-15) for the authentication timeout (-105), failed (-122) for a failed one (-106).
        if (result == 0) {
            notifyRemotePairResponse(macAddr, -123);
        } else if (result == -105 || result == -106) {
            notifyRemotePairResponse(macAddr, result == -105 ? -15 : -122);
        }
    }

    public void notifyRemotePairResponse(String macAddr, int result) {
        for (MainService.PairCallback callback : snapshot()) {
            callback.onRemotePairResponse(macAddr, result);
        }
    }

    public void notifyWaitUserConfirm(String macAddr) {
        for (MainService.PairCallback callback : snapshot()) {
            callback.onWaitUserConfirmStatus(macAddr, 1);
        }
    }

    public void notifyBtConnected(String macAddr, boolean connected) {
        btConnected = connected;
        for (MainService.PairCallback callback : snapshot()) {
            callback.onBtConnected(macAddr, connected);
        }
    }

    public void notifyVersionUnMatched(boolean pcGreater, boolean needCancelPair) {
        for (MainService.PairCallback callback : snapshot()) {
            callback.onVersionUnMatched(pcGreater, needCancelPair);
        }
    }

    /**
     * Receives the reports of HandoffConnMgr in the form its callers cast it to, and its command
     * channel's connect and disconnect as a connection listener.
     */
    public final class UiListener implements CloseRangeListenerService.ServiceUiCallback,
            CloseRangeListenerService.PairResultReceiver, HandoffConnMgr.ConnListener {
        @Override
        public void onCmdChannelReady(HandoffChannel transChannel) {
            notifyBtConnected(HandoffConnMgr.getInstance().mConnectedBtAddress, true);
        }

        @Override
        public void onCmdChannelDisconnected(HandoffChannel transChannel) {
            notifyBtConnected(HandoffConnMgr.getInstance().mConnectedBtAddress, false);
        }

        @Override
        public void onPairAddrChanged(String pairAddr) {
        }

        @Override
        public void onRemotePairResponse(String devAddress, int result) {
            notifyRemotePairResponse(devAddress, result);
        }

        @Override
        public void onWaitUserConfirmStatus(String devAddress) {
            notifyWaitUserConfirm(devAddress);
        }

        @Override
        public void onPairStart(String devAddress) {
            LogUtils.logInfo(TAG, "onPairStart");
        }

        @Override
        public void onPairResult(int result, String devAddress, int deviceType) {
            notifyPairResult(devAddress, result);
        }

        @Override
        public void onPairFailed(String devAddress, int result) {
            notifyRemotePairResponse(devAddress, result);
        }

        @Override
        public void onPairResult(String devAddress, int result) {
            notifyRemotePairResponse(devAddress, result);
        }
    }
}
