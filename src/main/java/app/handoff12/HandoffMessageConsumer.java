/*
 * Runs one step of a Wi-Fi P2P, USB or Bluetooth handoff connection flow, chosen by a fixed
 * integer code. The step runs against a shared connection manager reached through the holder's
 * outer reference. Each case reads and updates that manager's flags, servers and handler queue,
 * and often cancels or schedules further numbered messages on that handler. The later steps depend
 * on this: for example, the static IP recorded in case 4 is what case 5 needs to rebind its
 * socket. The accepted argument is never read, so the same instance can be reused for any trigger.
 */
package app.handoff12;

import android.net.ConnectivityManager;
import android.util.Log;

import com.huawei.android.net.ConnectivityManagerEx;
import com.huawei.android.net.wifi.WifiManagerEx;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.continuity.ui.showview.DialogViewManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.function.Consumer;

import app.handoff.channel.ModelChannel;
import app.handoff.dfx.HandoffBdReport;
import app.handoff.dfx.NcDfxReporter;
import app.handoff15.HandoffManager;
import app.handoff15.UsbUtils;
import app.handoff2.TextHelper;
import handoff4.PadCommonUtils;
import handoff.auth.HandoffBtAccessory;
import handoff.protocol.ConnWifiP2pSetupRequest;
import handoff.protocol.HeartbeatMessage;
import handoff.protocol.P2pDisconnectRequest;
import handoff.usb.UsbStateListener;
import handoff4.PadCommonUtils;
import handoff10.ConnectionInfoListener;
import handoff10.HandoffWifiAccepter;
import handoff10.UsbAccepter;
import app.handoff11.AppLogger;
import util.CommUtils;
import util.LogUtils;
import util.WifiP2pHandoffManager;

/**
 * Raw Consumer whose behaviour is fixed at construction. Every accept call on one instance runs
 * the same branch, whatever object is passed.
 */
public final class HandoffMessageConsumer implements Consumer {
    /**
     * Selects the switch branch in accept. Values 0 to 20 have their own cases, and any other
     * value only logs a warning.
     */
    public final int messageType;

    /**
     * Gives access to the shared connection manager through its outer field, which is read fresh
     * on each accept call.
     */
    public final HandoffHandlerHolder holder;

    /**
     * Stores the holder and the branch code without validating either. A null holder fails only
     * when a case dereferences it, and the default case never does.
     */
    public HandoffMessageConsumer(HandoffHandlerHolder handoffHandlerHolder, int messageType) {
        this.messageType = messageType;
        this.holder = handoffHandlerHolder;
    }

    /**
     * Dispatches on messageType. Each case returns on its own, so no branch falls through into the
     * next.
     */
    @Override
    public final void accept(Object obj) {
        switch (messageType) {
            // Calls the scan-period extension with false and 0, but only while P2P is not yet
            // marked connected. Once connected, this message has no effect.
            case 0: {
                HandoffConnMgr connMgr = this.holder.outer;
                if (!connMgr.mIsWifiP2pConnected) {
                    LogUtils.checkModuleLoggable("HandoffConnMgr");
                    WifiManagerEx.extendWifiScanPeriodForP2p(connMgr.mContext, false, 0);
                }
                return;
            }
            // Acts only when the reconnect flag is set. It removes any pending 47 and 48 before
            // sending 47 immediately, so repeated triggers leave a single fresh 47 rather than a
            // queue of them.
            case 1: {
                HandoffConnMgr connMgr = this.holder.outer;
                if (connMgr.mIsReconnectFlag) {
                    if (!app.device.HandoffUtils.isScreenOn(connMgr.mContext)) {
                        Log.e("HandoffConnMgr", "screen is off");
                    } else if (connMgr.mConnHandler != null) {
                        connMgr.mConnHandler.removeMessages(47);
                        connMgr.mConnHandler.removeMessages(48);
                        connMgr.mConnHandler.sendEmptyMessage(47);
                    }
                }
                return;
            }
            // Cancels both pending 47 and 48 messages without posting anything, which undoes what
            // case 1 schedules. It does nothing when the handler is null.
            case 2: {
                HandoffConnMgr connMgr = this.holder.outer;
                if (connMgr.mConnHandler != null) {
                    connMgr.mConnHandler.removeMessages(47);
                    connMgr.mConnHandler.removeMessages(48);
                }
                return;
            }
            // The close call is skipped while a P2P setup is still in progress, so this reset
            // cannot tear down a connection that is being built.
            case 3: {
                HandoffConnMgr connMgr = this.holder.outer;
                LogUtils.logInfo("HandoffConnMgr", "reset state machine step 1.");
                if (!connMgr.mIsWifiP2pSetupInProgress) {
                    connMgr.handleWifiClose(false, -1);
                }
                return;
            }
            // Handles the Wi-Fi connected event once. A second delivery while mIsWifiP2pConnected
            // is already true only logs.
            case 4: {
                HandoffConnMgr connMgr = this.holder.outer;
                StringBuilder timeBuilder = new StringBuilder();
                timeBuilder.append("HandoffConnectTime Source: [wifi connected] WIFI_CONNECTED time=");
                timeBuilder.append(CommUtils.getElapsedMillis());
                timeBuilder.append(", isWifiP2PConnected:");
                TextHelper.logDebugBuilderBoolean(timeBuilder, connMgr.mIsWifiP2pConnected, "HandoffConnMgr");
                if (!connMgr.mIsWifiP2pConnected) {
                    StringBuilder stateBuilder = TextHelper.startBuilder("handleWifiConnected: mIsWifiP2pConnected ");
                    stateBuilder.append(connMgr.mIsWifiP2pConnected);
                    stateBuilder.append(" mIsWifiP2pSetupInProgress ");
                    TextHelper.logDebugBuilderBoolean(stateBuilder, connMgr.mIsWifiP2pSetupInProgress, "HandoffConnMgr");
                    // Clears pending 24, 30 and 33, then schedules a single 30 after 30000. A
                    // repeated connected event cannot stack several copies of 30.
                    if (connMgr.mConnHandler != null) {
                        connMgr.mConnHandler.removeMessages(24);
                        connMgr.mConnHandler.removeMessages(30);
                        connMgr.mConnHandler.removeMessages(33);
                        connMgr.mConnHandler.sendEmptyMessageDelayed(30, 30000);
                    }
                    // The flag is set before the server check. Even when the -61 failure path
                    // below runs, later checks in cases 0, 4 and 9 see it as true.
                    connMgr.mIsWifiP2pConnected = true;
                    if (connMgr.mP2pServer == null) {
                        Log.e("HandoffConnMgr", "handleWifiConnected: null mDataAccepter");
                        connMgr.failConnectWifi(-61, true);
                        return;
                    }
                    // Only for remote device types two and eight is the in-progress flag cleared
                    // and a static group-client address configured. Other device types go straight
                    // to the asynchronous IP fetch.
                    if (PadCommonUtils.isTypeTwoOrEight(HandoffManager.getInstance().getRemotePairedDevicesType(connMgr.mContext))) {
                        if (connMgr.mIsWifiP2pSetupInProgress) {
                            connMgr.setNetworkReconnectionState(false);
                            connMgr.mIsWifiP2pSetupInProgress = false;
                        }
                        HandoffWifiAccepter server = connMgr.mP2pServer;
                        if (server instanceof HandoffWifiAccepter) {
                            HandoffWifiAccepter accepter = (HandoffWifiAccepter) server;
                            LogUtils.checkModuleLoggable("HandoffWifiAccepter");
                            ConnWifiP2pSetupRequest setupRequest = accepter.connectInfo;
                            String gcIp = setupRequest.gcIp;
                            boolean staticIpSet = false;
                            // Both gcIp and goIp must be present. If either is null, staticIpSet
                            // stays false and the connection fails with -61 before any IP fetch
                            // starts.
                            if (gcIp != null && setupRequest.goIp != null) {
                                WifiP2pHandoffManager.configIpAddr(accepter.p2pIfName, gcIp, setupRequest.goIp);
                                // Stores the group-client address as an int. Case 5 needs a
                                // nonzero value here to rebind its socket.
                                accepter.selfGcIp = CommUtils.strIpToInt(accepter.connectInfo.gcIp);
                                staticIpSet = true;
                            } else {
                                Log.e("HandoffWifiAccepter", "recive static ip null.");
                            }
                            if (!staticIpSet) {
                                Log.e("HandoffConnMgr", "handleWifiConnected: setStaticIp fail");
                                connMgr.failConnectWifi(-61, true);
                                return;
                            }
                        }
                    }
                    // The PairCallback created from the manager receives the result
                    // asynchronously, so this case returns before any address is known.
                    connMgr.mP2pServer.fetchIpAsync(connMgr.new PairCallback());
                    return;
                }
                return;
            }
            // Rebinds only when the last recorded connect state is exactly 21. For example, a
            // state of 20 logs the step and returns without touching the socket or reporting a
            // failure.
            case 5: {
                HandoffConnMgr connMgr = this.holder.outer;
                if (connMgr.mLastConnectState != 21) {
                    String message = SinkLogHelper.appendIntAndString(
                            TextHelper.startBuilder("reListenWifiSocket: invalid pre service step. step="),
                            connMgr.mLastConnectState, ". return!!!");
                    Log.w("HandoffConnMgr", message);
                    return;
                }
                LogUtils.checkModuleLoggable("HandoffConnMgr");
                // A server that is not a HandoffWifiAccepter is treated like a missing one and
                // fails the connection with -61.
                HandoffWifiAccepter accepter = connMgr.mP2pServer;
                if (!(accepter instanceof HandoffWifiAccepter)) {
                    accepter = null;
                }
                if (accepter == null) {
                    Log.e("HandoffConnMgr", "reListenWifiSocket: accepter is null.");
                    connMgr.failConnectWifi(-61, true);
                } else {
                    // Rebinds the accept-side observer to the manager's Wi-Fi receiver observer
                    // before any rebind attempt. The listener is therefore replaced even if
                    // rebinding later fails.
                    accepter.socketListener = connMgr.mWifiReceiverObserver;
                    LogUtils.checkModuleLoggable("HandoffConnMgr");
                    boolean rebound = false;
                    // Rebinding needs both a local group-client address and a previously bound
                    // port. selfGcIp is set only on the static-IP path of case 4, so if either is
                    // 0 nothing is rebound and the connection fails with -61.
                    if (accepter.selfGcIp != 0 && accepter.serverPort != 0) {
                        LogUtils.checkModuleLoggable("HandoffWifiAccepter");
                        // stop the running accept thread before rebinding the server socket
                        synchronized (accepter) {
                            // Holding the accepter's lock keeps the thread read, close, join and
                            // null-out as one step. The join waits for the old thread to exit, so
                            // it cannot still be using the socket that is replaced below.
                            HandoffWifiAccepter.AcceptThread acceptThread = accepter.acceptThread;
                            if (acceptThread != null) {
                                acceptThread.closeSocket();
                                try {
                                    // An interrupt is logged and the reference is cleared anyway,
                                    // so the old thread may still be finishing when the rebind
                                    // starts.
                                    accepter.acceptThread.join();
                                } catch (InterruptedException | IllegalArgumentException | IndexOutOfBoundsException e) {
                                    Log.e("HandoffWifiAccepter", "stopAcceptThread occur exception." + e.getMessage());
                                }
                                accepter.acceptThread = null;
                            }
                        }
                        LogUtils.checkModuleLoggable("HandoffWifiAccepter");
                        String host = CommUtils.ipIntToString(accepter.selfGcIp);
                        // Up to 20 bind attempts follow one after another with no pause between
                        // them. The first success breaks out, and if all 20 throw, rebound stays
                        // false.
                        for (int attempt = 0; attempt < 20; attempt++) {
                            try {
                                // Any leftover socket from an earlier attempt or session is closed
                                // and dropped first, so each attempt binds a fresh ServerSocket.
                                if (accepter.serverSocket != null) {
                                    Log.e("HandoffWifiAccepter", "reBindServer mServerSocket is already exist. to rebind...");
                                    if (!accepter.serverSocket.isClosed()) {
                                        accepter.serverSocket.close();
                                    }
                                    accepter.serverSocket = null;
                                }
                                ServerSocket socket = accepter.serverSocket = new ServerSocket();
                                int port = accepter.serverPort;
                                // Binds to the stored group-client address and the previous port,
                                // so the peer can reconnect to the same endpoint. The port
                                // actually bound is then read back into serverPort.
                                socket.bind(new InetSocketAddress(host, port));
                                accepter.serverPort = accepter.serverSocket.getLocalPort();
                                LogUtils.checkModuleLoggable("HandoffWifiAccepter");
                                rebound = true;
                                break;
                            } catch (IOException | SecurityException | IllegalArgumentException e) {
                                Log.e("HandoffWifiAccepter", TextHelper.startBuilder("reBindServer mServerSocket.bind exception. ")
                                        .append(e.getMessage()).toString());
                            }
                        }
                    }
                    // The accept thread is restarted only after a successful bind. Any failure,
                    // including a zero address or port, reports -61 instead.
                    if (rebound) {
                        LogUtils.logInfo("HandoffConnMgr", "reListenWifiSocket: reBindServer ok.");
                        accepter.startAcceptThread();
                    } else {
                        Log.e("HandoffConnMgr", "reListenWifiSocket: reBindServer failed.");
                        connMgr.failConnectWifi(-61, true);
                    }
                }
                return;
            }
            // Cancels pending 24 first. It then treats the link as up only when the accepter has a
            // non-empty P2P interface name and its connected flag is set.
            case 6: {
                HandoffConnMgr connMgr = this.holder.outer;
                Log.w("HandoffConnMgr", "handle CHECK_WIFI_CONNECT");
                if (connMgr.mConnHandler != null) {
                    connMgr.mConnHandler.removeMessages(24);
                }
                HandoffWifiAccepter accepter = null;
                HandoffWifiAccepter server = connMgr.mP2pServer;
                if (server instanceof HandoffWifiAccepter) {
                    accepter = server;
                }
                if (accepter != null) {
                    String ifName = accepter.p2pIfName;
                    if (ifName != null && !ifName.isEmpty() && accepter.connectedFlag) {
                        Log.w("HandoffConnMgr", "check success connect to dest ap.");
                        return;
                    }
                }
                // Reached on any failed check. A missing accepter fails with -27, otherwise the
                // current group information is requested asynchronously.
                Log.w("HandoffConnMgr", "WifiP2p connect maybe failed with timeout(ms): 5000, try to request WifiP2p connection info.");
                if (accepter == null) {
                    Log.e("HandoffConnMgr", "request WifiP2p connection info: accepter is null.");
                    connMgr.failConnectWifi(-27, true);
                    return;
                }
                WifiP2pInfoListener infoListener = new WifiP2pInfoListener(connMgr);
                // The WifiP2pInfoListener wraps the manager, and the ConnectionInfoListener wraps
                // the accepter and that listener. This case returns before the callback runs.
                accepter.p2pManager.requestGroupInfo(accepter.p2pChannel, new ConnectionInfoListener(accepter, infoListener));
                return;
            }
            // Case 7 and case 8 make the same close call with true and -1. They differ only in
            // that case 8 logs first.
            case 7:
                this.holder.outer.handleWifiClose(true, -1);
                return;
            case 8: {
                HandoffConnMgr connMgr = this.holder.outer;
                Log.w("HandoffConnMgr", "handle WIFI_DISCONNECT_TIMEOUT");
                connMgr.handleWifiClose(true, -1);
                return;
            }
            // Does nothing unless P2P is marked connected. It disconnects only when no data path
            // user is active and a Bluetooth accessory exists.
            case 9: {
                HandoffConnMgr connMgr = this.holder.outer;
                StringBuilder sizeBuilder = new StringBuilder();
                sizeBuilder.append("checkForWifiP2pDisconnect: mDataPathUserSet size ");
                sizeBuilder.append(connMgr.mDataPathUserSet.size());
                sizeBuilder.append(" mIsWifiP2pConnected ");
                TextHelper.logDebugBuilderBoolean(sizeBuilder, connMgr.mIsWifiP2pConnected, "HandoffConnMgr");
                if (!connMgr.mIsWifiP2pConnected) {
                    Log.w("HandoffConnMgr", "checkForWifiP2pDisconnect: mIsWifiP2pConnected is false");
                    return;
                } else if (!connMgr.isDataPathInUse() && connMgr.mBluetoothAccepterServer != null) {
                    // Marks data path 2 as disconnected before asking the peer over Bluetooth to
                    // drop P2P. If the accessory channel is null, the request is silently not
                    // sent.
                    connMgr.onDataPathDisconnected(2);
                    HandoffBtAccessory btAccessory = connMgr.mBluetoothAccepterServer;
                    AppLogger.info("HandoffBtAcc", "sendP2pDisconnectRequest: reason 0 channel is " + btAccessory.channel);
                    ModelChannel channel = btAccessory.channel;
                    if (channel != null) {
                        channel.send(new P2pDisconnectRequest());
                    }
                    return;
                } else {
                    return;
                }
            }
            // When p2pState is already 1, the begin timestamps and the report event are left
            // unchanged. Both branches still start the P2P setup.
            case 10: {
                HandoffConnMgr connMgr = this.holder.outer;
                LogUtils.checkModuleLoggable("HandoffConnMgr");
                if (HandoffBdReport.getConnectionEntry().p2pState == 1) {
                    connMgr.startWifiP2pSetup();
                    return;
                }
                // Two separate currentTimeMillis calls record the same begin moment for two report
                // entries, so the two values may differ by a millisecond.
                HandoffBdReport.getConnectionEntry().p2pBeginTime = System.currentTimeMillis();
                HandoffBdReport.getContinuityApiEntry().p2pConnBegin = System.currentTimeMillis();
                NcDfxReporter.handleNcDfxSubProcessEvent(NcDfxReporter.getScenario(), "P2P", "begin");
                connMgr.startWifiP2pSetup();
                return;
            }
            // Reports the connect failure for every device type. Only remote types two and eight
            // also close the current command channel.
            case 11: {
                HandoffConnMgr connMgr = this.holder.outer;
                Log.w("HandoffConnMgr", "handle MESSAGE_WIFI_CTRL_START_TIMEOUT");
                connMgr.handleWifiConnectFailed();
                if (PadCommonUtils.isTypeTwoOrEight(HandoffManager.getInstance().getRemotePairedDevicesType(connMgr.mContext))) {
                    connMgr.closeCurrentCmdChannel();
                    return;
                }
                return;
            }
            case 12: {
                HandoffConnMgr connMgr = this.holder.outer;
                LogUtils.logInfo("HandoffConnMgr", "MESSAGE_SYSTEM_SHUTDOWN");
                connMgr.deinit();
                return;
            }
            // Calls deinit on the manager directly. It does not cancel any pending handler
            // messages itself.
            case 13: {
                HandoffConnMgr connMgr = this.holder.outer;
                LogUtils.logInfo("HandoffConnMgr", "handleConnectUsb: requestUsbP2p");
                // Marks data path 4 as starting. It then resets message 68 to fire 3000 later, so
                // a repeated request restarts that delay instead of adding a second one.
                connMgr.onDataPathConnectStart(4);
                if (connMgr.mConnHandler != null) {
                    connMgr.mConnHandler.removeMessages(68);
                    connMgr.mConnHandler.sendEmptyMessageDelayed(68, 3000);
                }
                // The new listener is stored on the manager before it is passed to requestUsbP2p,
                // replacing any earlier callback reference.
                connMgr.mUsbP2pCallback = new UsbStateListener(connMgr, 1);
                ConnectivityManagerEx.getDefault().requestUsbP2p(connMgr.mUsbP2pCallback);
                return;
            }
            // Cases 14 and 15 both report a failed connect result with a null first argument,
            // using -44 and -47 respectively.
            case 14:
                this.holder.outer.onConnectResult(null, -44);
                return;
            case 15: {
                HandoffConnMgr connMgr = this.holder.outer;
                LogUtils.logInfo("HandoffConnMgr", "handleMessage MESSAGE_PAKE_CHANNEL_BUILD_TIMEOUT");
                connMgr.onConnectResult(null, -47);
                return;
            }
            // Stops and drops any existing USB accepter first, so at most one is left accepting
            // after this case.
            case 16: {
                HandoffConnMgr connMgr = this.holder.outer;
                LogUtils.logInfo("HandoffConnMgr", "handlerStartUsbServer");
                if (connMgr.mUsbAccepter != null) {
                    connMgr.mUsbAccepter.stop();
                    connMgr.mUsbAccepter = null;
                }
                boolean startFailed = true;
                ConnectivityManager connectivityManager = null;
                int serverPort = 0;
                // The connectivity service is looked up only to confirm it is a
                // ConnectivityManager. Beyond the null check, the manager itself is never used.
                Object systemService = connMgr.mContext.getSystemService("connectivity");
                if (systemService instanceof ConnectivityManager) {
                    connectivityManager = (ConnectivityManager) systemService;
                } else {
                    LogUtils.logInfo("HandoffConnMgr", "switchUsbRndis  systemService is not instanceof ConnectivityManager");
                }
                if (connectivityManager == null) {
                    LogUtils.logInfo("HandoffConnMgr", "handlerStartUsbServer manager is null !");
                } else {
                    String usbServerIp = UsbUtils.getUsbServerIp();
                    if (usbServerIp == null) {
                        LogUtils.logInfo("HandoffConnMgr", "handlerStartUsbServer usbServerIp is null !");
                    } else {
                        // The port is parsed from a string resource. If the context is null or the
                        // text is not an integer, serverPort stays 0 and the accepter is still
                        // created with it.
                        if (connMgr.mContext != null) {
                            String usbConnectServerPort = connMgr.mContext.getResources().getString(R.string.usb_server_port);
                            try {
                                serverPort = Integer.parseInt(usbConnectServerPort);
                            } catch (NumberFormatException e) {
                                Log.e("HandoffConnMgr", "getUsbConnectServerPort NumberFormatException");
                            }
                        }
                        connMgr.mUsbAccepter = new UsbAccepter(usbServerIp, serverPort);
                        connMgr.mUsbAccepter.setObserver(new UsbReceiverConnectListener(connMgr));
                        connMgr.mUsbAccepter.startAccept();
                        startFailed = false;
                    }
                }
                // A missing connectivity manager or server IP reports -46. On success, message 71
                // is scheduled 20000 later, provided a handler exists.
                if (startFailed) {
                    connMgr.onConnectResult(null, -46);
                    return;
                } else if (connMgr.mConnHandler != null) {
                    connMgr.mConnHandler.sendEmptyMessageDelayed(71, 20000);
                    return;
                } else {
                    return;
                }
            }
            // Only dismisses the dialog activity through its manager and does not touch the
            // connection manager.
            case 17:
                DialogViewManager.getInstance().dismissActivity();
                return;
            // Cases 18 and 19 both run the same auth finish.
            case 18: {
                HandoffConnMgr connMgr = this.holder.outer;
                connMgr.garnetorAuthFinish();
                if (connMgr.mConnHandler != null) {
                    // Message 96 is removed only after garnetorAuthFinish has run. Case 19 runs the
                    // same finish without removing 96.
                    connMgr.mConnHandler.removeMessages(96);
                    return;
                }
                return;
            }
            case 19: {
                HandoffConnMgr connMgr = this.holder.outer;
                LogUtils.logInfo("HandoffConnMgr", "handleMessage WAIT_PAD_SEC_CHANNEL_READY_NOTIFY");
                connMgr.garnetorAuthFinish();
                return;
            }
            // Sends a heartbeat only when a Bluetooth accessory exists and the static connected
            // flag is true. It always reschedules message 47 if a handler is present.
            case 20: {
                HandoffConnMgr connMgr = this.holder.outer;
                LogUtils.checkModuleLoggable("HandoffConnMgr");
                HandoffBtAccessory btAccessory = connMgr.mBluetoothAccepterServer;
                if (btAccessory == null) {
                    Log.e("HandoffConnMgr", "sendHandoffHeartBeatPackageRequest:mBluetoothAccepterServer is null ");
                } else if (HandoffConnMgr.sIsHandoffConnected) {
                    btAccessory.sendParcel(new HeartbeatMessage());
                    LogUtils.checkModuleLoggable("HandoffConnMgr");
                }
                if (connMgr.mConnHandler != null) {
                    // The delay passed is mConnectStartTime, the manager's stored start time,
                    // rather than a fixed interval.
                    connMgr.mConnHandler.sendEmptyMessageDelayed(47, connMgr.mConnectStartTime);
                    return;
                }
                return;
            }
            // Every messageType outside 0 to 20 lands here and only logs.
            default:
                Log.w("HandoffConnMgr", "Not receive the response of heart beat");
                return;
        }
    }
}
