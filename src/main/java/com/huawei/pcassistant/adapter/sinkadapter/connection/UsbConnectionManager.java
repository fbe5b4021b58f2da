/*
 * Manages the sink side of a USB P2P link as a singleton reached through InstanceHolder.INSTANCE.
 * init stores the context, the two callbacks and a handler. connect then requests USB P2P and
 * queues a timeout message. close cancels pending messages, unregisters the P2P callback and stops
 * both accepters. The handler's message codes drive the rest: 3 starts the main accepter on the
 * USB server IP and arms a timeout, 1 hands the main channel to connectCallback after starting the
 * bulk accepter, 6 hands a bulk channel to dataCallback, and 2 and 4 report failures through
 * connectCallback.onError.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.huawei.android.net.ConnectivityManagerEx;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.dft.FailInfo;

import util.LogUtils;
import app.handoff15.UsbUtils;
import handoff10.UsbAccepter;
import handoff10.UsbChannel;

public final class UsbConnectionManager {
    public Context context;

    /**
     * Main accepter, created while message 3 is handled; close stops and clears it, and message 3
     * stops any previous one before starting again.
     */
    public UsbAccepter server;

    /**
     * Bulk command accepter, replaced on each initBulkCmdAccepter call and stopped and cleared by
     * close.
     */
    public UsbAccepter bulkServer;

    public UsbConnectCallback connectCallback;

    /**
     * At most one P2P callback is kept here: connect unregisters the previous one before
     * registering a new one, and close unregisters and clears it.
     */
    public UsbP2pStateCallback p2pCallback;

    public UsbConnectCallback dataCallback;

    public UsbHandler handler;

    /**
     * USB server address read while message 3 is handled; initBulkCmdAccepter reuses it, so it
     * stays null until message 3 has run.
     */
    public String ip;

    /**
     * Set once by init and never reset, so a second init call is ignored even with different
     * arguments.
     */
    public boolean initialized;

    public static final class InstanceHolder {
        public static final UsbConnectionManager INSTANCE = new UsbConnectionManager();
    }

    /**
     * Binds the manager to the sink connection manager: the main USB channel goes to
     * connectCallback, the bulk command channel to dataCallback, both through a handler on the
     * given looper. close and connect do nothing until this has run.
     */
    public final synchronized void init(Context appContext, Looper looper, UsbConnectCallback connect,
            UsbConnectCallback data) {
        if (initialized) {
            return;
        }
        context = appContext;
        connectCallback = connect;
        dataCallback = data;
        handler = new UsbHandler(looper);
        initialized = true;
    }

    /**
     * Opens USB P2P: message 2 (USB failure) is armed for 3 s before the P2P request is made.
     * Does nothing unless initialized.
     */
    public final void connect() {
        if (!this.initialized) {
            Log.e("Handoff-UsbConnectionManager", "not initialized");
            return;
        }
        LogUtils.logInfo("Handoff-UsbConnectionManager", "open usb p2p");
        // Dropping any pending message 2 first means repeated connect calls leave only one failure
        // timer queued.
        this.handler.removeMessages(2);
        this.handler.sendEmptyMessageDelayed(2, 3000L);
        if (this.p2pCallback != null) {
            ConnectivityManagerEx.getDefault().unregisterUsbP2pCallback(this.p2pCallback);
        }
        this.p2pCallback = new UsbP2pStateCallback();
        ConnectivityManagerEx.getDefault().requestUsbP2p(this.p2pCallback);
    }

    public final void close() {
        if (!this.initialized) {
            Log.e("Handoff-UsbConnectionManager", "not initialized");
            return;
        }
        LogUtils.logInfo("Handoff-UsbConnectionManager", "close usb p2p");
        // Both pending timeouts are cancelled so a closed link does not later report -44 or -47
        // through connectCallback.
        this.handler.removeMessages(2);
        this.handler.removeMessages(4);
        UsbP2pStateCallback usbP2pStateCallback = this.p2pCallback;
        if (usbP2pStateCallback != null) {
            ConnectivityManagerEx.getDefault().unregisterUsbP2pCallback(usbP2pStateCallback);
            this.p2pCallback = null;
        }
        UsbAccepter usbAccepter = this.server;
        if (usbAccepter != null) {
            usbAccepter.stop();
            this.server = null;
        }
        LogUtils.logInfo("Handoff-UsbConnectionManager", "close bulk usb p2p server socket");
        UsbAccepter bulkAccepter = this.bulkServer;
        if (bulkAccepter != null) {
            bulkAccepter.stop();
            this.bulkServer = null;
        }
    }

    public final void initBulkCmdAccepter() {
        LogUtils.logInfo("Handoff-UsbConnectionManager", "initUsbBulkCmdAccepter");
        // An earlier bulk accepter is stopped before the field is replaced.
        if (this.bulkServer != null) {
            this.bulkServer.stop();
        }
        // Uses the ip from the last message 3 and passes no port, unlike the main accepter.
        UsbAccepter usbAccepter = new UsbAccepter(this.ip);
        this.bulkServer = usbAccepter;
        usbAccepter.setObserver(new com.huawei.pcassistant.adapter.sinkadapter.connection.UsbConnectCallback(this, 0));
        this.bulkServer.startAccept();
    }

    public interface UsbConnectCallback {
        void onChannelReady(UsbChannel usbChannel);

        void onError(int errorCode);
    }

    public final class UsbHandler extends Handler {
        public final UsbConnectionManager owner;

        public UsbHandler(Looper looper) {
            // With a null callback, every message dispatched to this handler reaches handleMessage
            // below.
            super(looper, (Handler.Callback) null);
            // Messages act on the singleton from InstanceHolder rather than on the enclosing
            // instance.
            this.owner = InstanceHolder.INSTANCE;
        }

        @Override // android.os.Handler
        public final void handleMessage(Message msg) {
            int i = msg.what;
            if (i == 1) {
                Object obj = msg.obj;
                // A payload that is not a UsbChannel is ignored without any callback.
                if (obj instanceof UsbChannel) {
                    // The bulk accepter is started before the main channel is handed over, so it
                    // exists by the time connectCallback runs.
                    this.owner.initBulkCmdAccepter();
                    this.owner.connectCallback.onChannelReady((UsbChannel) obj);
                }
            } else if (i == 2) {
                // Fires 3 s after connect unless connect or close removed it; reports sub-code 2,
                // then -44 to connectCallback.
                DftReporter.InstanceHolder.INSTANCE.reportFailType(DftReporter.DFT_EVENT_BASE, FailInfo.FailType.PC_FAIL_TYPE_USB.getId(), 2);
                this.owner.connectCallback.onError(-44);
            } else if (i == 3) {
                UsbConnectionManager manager = this.owner;
                LogUtils.logInfo("Handoff-UsbConnectionManager", "handler start Usb Server");
                UsbAccepter usbAccepter = manager.server;
                ConnectivityManager connectivityManager = null;
                // Stopping the previous accepter first means a repeated message 3 leaves only one
                // main accepter.
                if (usbAccepter != null) {
                    usbAccepter.stop();
                    manager.server = null;
                }
                Object systemService = manager.context.getSystemService("connectivity");
                if (systemService instanceof ConnectivityManager) {
                    connectivityManager = (ConnectivityManager) systemService;
                } else {
                    LogUtils.logInfo("Handoff-UsbConnectionManager",
                            "switchUsbRndis systemService is not instanceof ConnectivityManager");
                }
                boolean started = true;
                int port = 0;
                if (connectivityManager == null) {
                    Log.e("Handoff-UsbConnectionManager", "handlerStartUsbServer manager is null !");
                    started = false;
                } else {
                    String serverIp = UsbUtils.getUsbServerIp();
                    // ip is overwritten on each run, even with null, and initBulkCmdAccepter later
                    // reads it.
                    manager.ip = serverIp;
                    if (serverIp != null) {
                        Context context = manager.context;
                        if (context != null) {
                            // The port comes from a string resource. If context is null, or the
                            // text is not a number such as "abc", port stays 0 and the accepter is
                            // still created with it.
                            String portText = context.getResources().getString(R.string.usb_server_port);
                            try {
                                port = Integer.parseInt(portText);
                            } catch (NumberFormatException e) {
                                Log.e("Handoff-UsbConnectionManager",
                                        "getUsbConnectServerPort NumberFormatException");
                            }
                        }
                        manager.server = new UsbAccepter(serverIp, port);
                        manager.server.setObserver(new com.huawei.pcassistant.adapter.sinkadapter.connection.UsbConnectCallback(manager, 1));
                        manager.server.startAccept();
                    } else {
                        Log.e("Handoff-UsbConnectionManager", "handlerStartUsbServer usbServerIp is null !");
                        started = false;
                    }
                }
                // A missing ConnectivityManager or a missing server IP ends here with -46, and no
                // timeout is armed.
                if (!started) {
                    this.owner.connectCallback.onError(-46);
                } else {
                    // message 4 reports a connection timeout unless a channel arrives first
                    this.owner.handler.sendEmptyMessageDelayed(4, 20000L);
                }
            } else if (i == 4) {
                // Fires 20 s after a successful server start unless close removed it; reports
                // sub-code 1, then -47 to connectCallback.
                DftReporter.InstanceHolder.INSTANCE.reportFailType(DftReporter.DFT_EVENT_BASE, FailInfo.FailType.PC_FAIL_TYPE_USB.getId(), 1);
                this.owner.connectCallback.onError(-47);
            } else if (i != 6) {
                super.handleMessage(msg);
            } else {
                Object payload = msg.obj;
                // Bulk channels go to dataCallback rather than connectCallback, and non-UsbChannel
                // payloads are ignored.
                if (payload instanceof UsbChannel) {
                    this.owner.dataCallback.onChannelReady((UsbChannel) payload);
                }
            }
        }
    }
}
