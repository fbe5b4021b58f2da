/*
 * Drives the sink side of a Wi-Fi P2P connection: each instance is bound at construction to one
 * handler message kind and, when accepted, reads and updates the shared HandoffSinkP2pConnManager
 * reached through callback.connHandler.manager. A setup request is re-posted to the manager's
 * handler. A later request builds a HandoffWifiAccepter, registers a Wi-Fi listener and starts
 * joining the peer's AP. Wi-Fi state changes and the obtained local IP then lead to binding a
 * server socket and answering the peer with its address. The flags mIsWifiP2pConnected,
 * mIsWifiP2pSetupInProgress and mIsWifiP2pDisconnecting decide whether a new request connects now
 * or is parked in mPendingP2pConnectReq. Outcomes reach registered P2pConnectCallbacks under the
 * lock of their list, and reach HandoffSinkRecoveryManager.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.bluetooth.BluetoothAdapter;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import protocol.IndexPair;

import com.huawei.android.net.wifi.WifiManagerEx;
import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.util.bdreport.BdReportUtil;
import com.huawei.pcassistant.adapter.util.bdreport.PcPadConnectReportEntry;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;

import handoff10.HandoffWifiAccepter;
import handoff8.HwWifiConnector;
import app.projection.device.OneHopDeviceStatus;
import app.handoff.dfx.HandoffBdReport;
import app.handoff.dfx.NcDfxReporter;
import app.handoff11.AppLogger;
import app.handoff15.HandoffManager;
import handoff.garnetor.GarnetorDeviceStateManager;
import handoff.protocol.ConnWifiP2pSetupRequest;
import handoff.protocol.ConnWifiP2pSetupResponse;
import handoff.protocol.HandoffSetupCommand;
import handoff.protocol.RemoteServerStatus;
import handoff7.SysStateManager;
import app.handoff2.TextHelper;
import handoff.trustcircle.TrustCirclePadAdapter;
import util.CommUtils;
import util.HandoffRadioUtil;
import util.LogUtils;
import util.WifiP2pHandoffManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Consumer is used raw, so accept receives a plain Object; every branch casts it to
 * android.os.Message, and any other argument type throws ClassCastException before the branch does
 * any work.
 */
public final class HandoffSinkP2pMessageHandler implements Consumer {
    /**
     * Fixed for the life of the instance; values 0 through 20 have their own branches, and any
     * other value falls through to the default branch, which resets the connection mode and
     * recovery channel.
     */
    public final int index;
    /**
     * Every branch except 15 reaches the shared manager through callback.connHandler.manager. The
     * consumer keeps no state of its own beyond these two final fields, so all effects land on the
     * manager, its handlers, or the singletons it calls.
     */
    public final HandoffSinkP2pConnManager.ConnHandler.Callback callback;

    /**
     * Neither argument is checked here; a null callback only shows up as a NullPointerException
     * the first time accept dereferences it.
     */
    public HandoffSinkP2pMessageHandler(HandoffSinkP2pConnManager.ConnHandler.Callback callback, int index) {
        this.index = index;
        this.callback = callback;
    }

    // The index selects which connection handler message this consumer processes.
    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        switch (this.index) {
            // Handles the peer's ConnWifiP2pSetupResponse; a payload of any other type is ignored.
            // A result of 0 is success. A failure before 3 attempts schedules message 6 in 2000
            // ms. At 3 or more attempts the manager gives up. For example, after case 20 has run
            // three times connectAttempts is 3, so the next failed response takes the give-up
            // branch instead of retrying.
            case 0: {
                HandoffSinkP2pConnManager.ConnHandler.Callback callback = this.callback;
                Message message = (Message) obj;
                HandoffSinkP2pConnManager.ConnHandler connHandler = callback.connHandler;
                int defaultFlag = HandoffSinkP2pConnManager.ConnHandler.DEFAULT_FLAG;
                // The requireNonNull calls in these branches only make a null handler or manager
                // fail fast with NullPointerException; their return values are not used.
                Objects.requireNonNull(connHandler);
                Object payload = message.obj;
                if (payload instanceof ConnWifiP2pSetupResponse) {
                    ConnWifiP2pSetupResponse response = (ConnWifiP2pSetupResponse) payload;
                    HandoffSinkP2pConnManager manager = connHandler.manager;
                    // Cancels the message 4 that case 20 posts 10 s after sending a connect
                    // request, so it cannot fire after an answer has already arrived, whichever
                    // way the answer went.
                    manager.handler.removeMessages(4);
                    boolean success = response.result == 0;
                    if (success) {
                        LogUtils.logInfo("HandoffSinkP2pConnManager", "MSG_P2P_GO_RCV_RESPONSE connect success.");
                        // connectionMode becomes 1 on this response path, 2 on the IP-obtained
                        // path of case 10, and 0 when system Wi-Fi is disabled or in the default
                        // branch.
                        manager.connectionMode = 1;
                        manager.onP2pConnectSuccess(response);
                        manager.setWifiP2pState(true);
                    } else if (manager.connectAttempts >= 3) {
                        Log.e("HandoffSinkP2pConnManager", "handleWifiP2pSetupFail, retry max time.");
                        HandoffWifiConnClient client = manager.btConnector;
                        if (client != null) {
                            // Tells the peer-facing client the setup failed before the counter is
                            // cleared and the failure callbacks run.
                            client.notifySetupResult(false);
                        }
                        manager.connectAttempts = 0;
                        // The failing result code is kept as the last reported error before
                        // listeners are told.
                        NcDfxReporter.lastErrorCode = response.result;
                        LogUtils.logInfo("HandoffSinkP2pConnManager", "onP2pConnectFail");
                        // Iteration holds the list's own monitor and skips null entries, so a null
                        // callback in the list cannot abort delivery to the others.
                        synchronized (manager.p2pConnectCallbacks) {
                            for (HandoffSinkP2pConnManager.P2pConnectCallback p2pConnectCallback : manager.p2pConnectCallbacks) {
                                if (p2pConnectCallback != null) {
                                    p2pConnectCallback.onConnectFail();
                                }
                            }
                        }
                    } else {
                        Log.w("HandoffSinkP2pConnManager", "handleWifiP2pSetupFail, reconect.");
                        // Removing before sending keeps at most one retry pending, so repeated
                        // failures within 2000 ms still produce a single delayed retry.
                        manager.handler.removeMessages(6);
                        manager.handler.sendEmptyMessageDelayed(6, 2000L);
                    }
                    // Recovery bookkeeping runs after every response, success or not, and always
                    // ends with the recovery state set back to 0.
                    HandoffSinkRecoveryManager recoveryManager = HandoffSinkRecoveryManager.getInstance();
                    if (success) {
                        recoveryManager.scheduleChannelJudge();
                    } else if (recoveryManager.isRecovering()) {
                        recoveryManager.notifyRecoveryFail();
                    }
                    recoveryManager.setRecoveryState(0);
                }
                return;
            }
            // Sends this device's Wi-Fi configuration to the peer over btConnector, only when the
            // feature check for the running device type passes; otherwise nothing happens.
            case 1: {
                HandoffSinkP2pConnManager.ConnHandler.Callback callback = this.callback;
                Message message = (Message) obj;
                HandoffSinkP2pConnManager manager = callback.connHandler.manager;
                Objects.requireNonNull(manager);
                if (AppLogger.isFeatureEnabled(1, 16777216L, OneHopDeviceStatus.getRunningDeviceType())) {
                    // The configuration type is 2 when the trust-circle adapter reports an
                    // authenticated device and 1 otherwise, and it selects which form of the self
                    // Wi-Fi info is queried.
                    int cfgType = !TrustCirclePadAdapter.getInstance().isAuthDevice() ? 1 : 2;
                    byte[] wifiCfgInfo = WifiP2pHandoffManager.querySelfWifiCfgInfo(manager.context, cfgType);
                    LogUtils.logInfo("HandoffSinkP2pConnManager", "p2p connected, notifyWifiConnectionInfo");
                    manager.btConnector.notifyWifiConnectionInfo(1, wifiCfgInfo);
                }
                return;
            }
            // If the delayed message 21 (named MSG_P2P_GO_START_CREATE_DELAY in the log) is still
            // pending, it is cancelled and message 3 is sent at once, so network availability cuts
            // the wait short; with none pending the event is only logged.
            case 2: {
                HandoffSinkP2pConnManager.ConnHandler.Callback callback = this.callback;
                Message message = (Message) obj;
                HandoffSinkP2pConnManager manager = callback.connHandler.manager;
                if (manager.handler.hasMessages(21)) {
                    LogUtils.logInfo("HandoffSinkP2pConnManager", "notifyP2pNetworkAvailable, and MSG_P2P_GO_START_CREATE_DELAY exist.");
                    manager.handler.removeMessages(21);
                    manager.handler.sendEmptyMessage(3);
                    return;
                }
                LogUtils.logInfo("HandoffSinkP2pConnManager", "notifyP2pNetworkAvailable, but no MSG_P2P_GO_START_CREATE_DELAY exist.");
                return;
            }
            // Reports a Wi-Fi failure with reason "p2pAbnormalDisconnect" through the phone-pad
            // sink connection manager; the P2P manager itself is only null-checked and left
            // unchanged.
            case 3: {
                HandoffSinkP2pConnManager.ConnHandler.Callback callback = this.callback;
                Message message = (Message) obj;
                Objects.requireNonNull(callback.connHandler.manager);
                PhonePadSinkConnManager.SingletonHolder.instance.sendFailMessage(FailInfo.FailType.FAIL_TYPE_WIFI.getId(), 0, "p2pAbnormalDisconnect");
                return;
            }
            // Tells the peer which P2P channels this device can use, then sends this device's
            // Bluetooth name, then pushes Wi-Fi connection info. The last step runs even when
            // btConnector is null.
            case 4: {
                HandoffSinkP2pConnManager.ConnHandler.Callback callback = this.callback;
                Message message = (Message) obj;
                HandoffSinkP2pConnManager manager = callback.connHandler.manager;
                Objects.requireNonNull(manager);
                LogUtils.logInfo("HandoffSinkP2pConnManager", "notifyPadSupportWifiChannelInfo...");
                if (manager.btConnector != null) {
                    IndexPair indexPair = new IndexPair();
                    // The 2.4 GHz channel list goes into the secondary slot and the 5 GHz list
                    // into the primary slot of the IndexPair.
                    indexPair.secondary = CommUtils.getP2pAvailableChannels(CommUtils.getWifi24GhzBand());
                    indexPair.primary = CommUtils.getP2pAvailableChannels(CommUtils.getWifi5GhzBand());
                    manager.btConnector.sendPadSupportWifiChannelNotify(indexPair);
                }
                // getDefaultAdapter returns null on hardware without Bluetooth, in which case the
                // name is simply not sent.
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                if (!(defaultAdapter == null || manager.btConnector == null)) {
                    manager.btConnector.sendPadNameInfo(defaultAdapter.getName());
                }
                manager.notifyWifiConnectionInfo();
                return;
            }
            // Entry point for a ConnWifiP2pSetupRequest; other payload types are ignored. Wi-Fi
            // must be enabled, else the attempt fails with -110. The request is then re-posted to
            // the manager's handler as message 10 rather than handled inline.
            case 5: {
                HandoffSinkP2pConnManager.ConnHandler.Callback callback = this.callback;
                Message message = (Message) obj;
                HandoffSinkP2pConnManager.ConnHandler connHandler = callback.connHandler;
                int defaultFlag = HandoffSinkP2pConnManager.ConnHandler.DEFAULT_FLAG;
                Objects.requireNonNull(connHandler);
                Object payload = message.obj;
                if (payload instanceof ConnWifiP2pSetupRequest) {
                    ConnWifiP2pSetupRequest request = (ConnWifiP2pSetupRequest) payload;
                    HandoffSinkP2pConnManager manager = connHandler.manager;
                    Objects.requireNonNull(manager);
                    LogUtils.logInfo("HandoffSinkP2pConnManager", "connectToDestWifi");
                    // The disconnecting flag is cleared before any check, so a new request is not
                    // later parked behind an earlier teardown.
                    manager.mIsWifiP2pDisconnecting = false;
                    if (!HandoffRadioUtil.isWifiEnabled(manager.context)) {
                        Log.w("HandoffSinkP2pConnManager", "connectToDestWifi...wifi disabled");
                        manager.onConnectFailed(-110, false);
                        return;
                    } else if (request == null) {
                        Log.w("HandoffSinkP2pConnManager", "connectToDestWifi: null request");
                        manager.onConnectFailed(-19, false);
                        return;
                    } else {
                        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("request.freq : "), request.channel, "HandoffSinkP2pConnManager");
                        Handler handler = manager.handler;
                        if (handler != null) {
                            // Any earlier queued message 10 is removed first, so only the newest
                            // request stays pending when several arrive quickly.
                            handler.removeMessages(10);
                            Handler connHandlerRef = manager.handler;
                            connHandlerRef.sendMessage(connHandlerRef.obtainMessage(10, 0, 0, request));
                            return;
                        }
                        Log.e("HandoffSinkP2pConnManager", "connectToDestWifi mConnHandler = null");
                        return;
                    }
                } else {
                    return;
                }
            }
            // Performs the connect for a ConnWifiP2pSetupRequest. If a link is already up, being
            // set up, or being torn down, the request is stored in mPendingP2pConnectReq and
            // handleWifiClose(false) is called instead. The stored request is held rather than
            // dropped; otherwise a fresh accepter is built and started.
            case 6: {
                HandoffSinkP2pConnManager.ConnHandler.Callback callback = this.callback;
                Message message = (Message) obj;
                HandoffSinkP2pConnManager.ConnHandler connHandler = callback.connHandler;
                int defaultFlag = HandoffSinkP2pConnManager.ConnHandler.DEFAULT_FLAG;
                Objects.requireNonNull(connHandler);
                Object payload = message.obj;
                if (payload instanceof ConnWifiP2pSetupRequest) {
                    ConnWifiP2pSetupRequest request = (ConnWifiP2pSetupRequest) payload;
                    HandoffSinkP2pConnManager manager = connHandler.manager;
                    Objects.requireNonNull(manager);
                    TextHelper.logDebugBuilderBoolean(new StringBuilder().append("handleWifiConnect mIsWifiP2pConnected ").append(manager.mIsWifiP2pConnected).append(" mIsWifiP2pDisconnecting "), manager.mIsWifiP2pDisconnecting, "HandoffSinkP2pConnManager");
                    if (manager.mIsWifiP2pConnected || manager.mIsWifiP2pSetupInProgress || manager.mIsWifiP2pDisconnecting) {
                        Log.w("HandoffSinkP2pConnManager", TextHelper.startBuilder("handleWifiConnect: mIsWifiP2pConnected ").append(manager.mIsWifiP2pConnected).append(" mIsWifiP2pSetupInProgress ").append(manager.mIsWifiP2pSetupInProgress).append(" mIsWifiP2pDisconnecting ").append(manager.mIsWifiP2pDisconnecting).toString());
                        manager.mPendingP2pConnectReq = request;
                        manager.handleWifiClose(false);
                        return;
                    } else if (manager.mIsWifiP2pDisconnecting) {
                        Log.w("HandoffSinkP2pConnManager", TextHelper.startBuilder("handleWifiConnect: mIsWifiP2pDisconnecting ").append(manager.mIsWifiP2pDisconnecting).toString());
                        manager.mPendingP2pConnectReq = request;
                        manager.handleWifiClose(false);
                        return;
                    } else {
                        // Marked before the later checks, so a second request arriving while this
                        // one is running takes the parking branch above; the invalid device type
                        // path clears it again before failing.
                        manager.mIsWifiP2pSetupInProgress = true;
                        BdReportUtil.markStart(PcPadConnectReportEntry.ConsumeTimeEnum.P2P_SESSION_OPEN_TIME);
                        // A null SSID is replaced with an empty string before the request is
                        // handed to the accepter.
                        if (request.ssid == null) {
                            request.ssid = "";
                        }
                        int remotePairedDevicesType = HandoffManager.getInstance().getRemotePairedDevicesType(manager.context);
                        String devTypeFlag;
                        // Paired type 2 maps to flag "0" and type 1 maps to "1". Any other value
                        // fails the attempt with -19 without creating an accepter.
                        if (remotePairedDevicesType == 2) {
                            devTypeFlag = "0";
                        } else if (remotePairedDevicesType == 1) {
                            devTypeFlag = "1";
                        } else {
                            Log.e("HandoffSinkP2pConnManager", TextHelper.concatStringInt("devType is invalid:", remotePairedDevicesType));
                            manager.mIsWifiP2pSetupInProgress = false;
                            manager.onConnectFailed(-19, false);
                            return;
                        }
                        // Stored on the manager so later branches (Wi-Fi connected, IP obtained,
                        // connection check) act on this same accepter.
                        HandoffWifiAccepter accepter = new HandoffWifiAccepter(manager.context, request, devTypeFlag);
                        manager.p2pAccepter = accepter;
                        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("connectWifi...p2pChannel is "), request.channel, "HandoffSinkP2pConnManager");
                        // The previous listener is unregistered before the new one is added, so
                        // this path leaves one WifiEventListener per manager registered with
                        // SysStateManager.
                        if (manager.gcListener != null) {
                            SysStateManager.getInstance().removeWifiCallback(manager.gcListener);
                        }
                        manager.gcListener = new WifiEventListener(manager, accepter);
                        SysStateManager.getInstance().addWifiCallback(manager.gcListener);
                        // The scan period is extended for P2P before the AP join starts, with the
                        // arguments true and 50.
                        WifiManagerEx.extendWifiScanPeriodForP2p(manager.context, true, 50);
                        // A false return from connectWifi ends the attempt with -53 before the
                        // lock is taken or the delayed message is posted.
                        if (!accepter.connectWifi()) {
                            Log.e("HandoffSinkP2pConnManager", "fail to connect pc ap");
                            manager.onConnectFailed(-53, false);
                            return;
                        }
                        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("WIFI_CONNECT started.. - "), request.channel, "HandoffSinkP2pConnManager");
                        // lastErrorCode receives the channel converted to a frequency. is24G is
                        // true only when CommUtils classifies the channel as 2.4 GHz.
                        manager.lastErrorCode = CommUtils.channelToFrequency(request.channel);
                        manager.is24G = CommUtils.isWifi24GhzChannel(request.channel);
                        // The helper lock is taken only after the join has started, and message 11
                        // is posted 10 s later; the disconnected branch of case 7 removes message
                        // 11 again.
                        manager.wifiP2pHelper.acquireLock();
                        manager.handler.sendEmptyMessageDelayed(11, 10000L);
                        return;
                    }
                } else {
                    return;
                }
            }
            // Handles a system Wi-Fi state in arg1, with the accepter, possibly null, in obj.
            // While the handoff command channel is down, only state 5 is recorded and everything
            // else is dropped. Otherwise: 1 handles Wi-Fi disabled; 2 pushes connection info; 3
            // tells the service Wi-Fi is disabled and pushes info; 4 requests connection info; 5
            // handles disconnection; 6 refreshes info; any other value is only logged.
            case 7: {
                HandoffSinkP2pConnManager.ConnHandler.Callback callback = this.callback;
                Message message = (Message) obj;
                HandoffSinkP2pConnManager.ConnHandler connHandler = callback.connHandler;
                int defaultFlag = HandoffSinkP2pConnManager.ConnHandler.DEFAULT_FLAG;
                Objects.requireNonNull(connHandler);
                int state = message.arg1;
                // The cast accepts null, but an obj of any other type throws ClassCastException
                // here, before the state is examined.
                HandoffWifiAccepter accepter = (HandoffWifiAccepter) message.obj;
                HandoffSinkP2pConnManager manager = connHandler.manager;
                Objects.requireNonNull(manager);
                LogUtils.logInfo("HandoffSinkP2pConnManager", "handleWifiStateChange state " + state);
                // With the command channel down, state 5 still updates sysWifiP2pState so the
                // manager's view of P2P stays current, but no teardown or notification runs.
                if (!HandoffSinkConnManager.getInstance().cmdConnected) {
                    if (state == 5) {
                        manager.sysWifiP2pState = 5;
                    }
                    return;
                } else {
                    if (state != 1) {
                        if (state == 2) {
                            manager.notifyWifiConnectionInfo();
                        } else if (state == 3) {
                            Handler serviceHandler = manager.serviceHandler;
                            if (serviceHandler != null) {
                                serviceHandler.sendMessage(serviceHandler.obtainMessage(OnehopSdkServiceMessage.MESSAGE_WIFI_DISABLED.getMsgCode()));
                            }
                            manager.notifyWifiConnectionInfo();
                        } else if (state == 4) {
                            // State 4 is recorded before the null check, so sysWifiP2pState is 4
                            // even when the attempt then fails with -19 and the link is closed.
                            manager.sysWifiP2pState = 4;
                            if (accepter == null) {
                                Log.e("HandoffSinkP2pConnManager", "onSysWifiP2pConnected: null accepter");
                                manager.onConnectFailed(-19, false);
                                manager.handleWifiClose(false);
                                return;
                            }
                            // Connection details arrive asynchronously through a
                            // SysWifiP2pListener bound to this manager.
                            accepter.requestConnectionInfo(new SysWifiP2pListener(manager));
                        } else if (state != 5) {
                            if (state != 6) {
                                TextHelper.logWarnStringInt("onWifiStateChange unknow state ", state, "HandoffSinkP2pConnManager");
                                return;
                            } else {
                                // State 6 only records the state and refreshes the accepter's
                                // connection info; no message or callback is sent.
                                manager.sysWifiP2pState = 6;
                                if (accepter != null) {
                                    accepter.refreshConnectionInfo();
                                }
                                return;
                            }
                        } else {
                            // State 5 records the state, refreshes info, and cancels message 11
                            // from the connect step. The remote side is told only if a link had
                            // been established. It then posts message 13 and informs the service
                            // of the disconnect.
                            manager.sysWifiP2pState = 5;
                            if (accepter != null) {
                                accepter.refreshConnectionInfo();
                            }
                            LogUtils.logInfo("HandoffSinkP2pConnManager", "onWifiStateChange WIFI_P2P_STATE_DISCONNECTED, return RESPONSE_FAIL_CONNECT_WIFI to pc.");
                            Handler handler = manager.handler;
                            if (handler != null) {
                                handler.removeMessages(11);
                            }
                            if (manager.mIsWifiP2pConnected) {
                                manager.notifyRemoteWifiDisconnected();
                            }
                            Handler checkHandler = manager.handler;
                            if (checkHandler != null) {
                                checkHandler.sendEmptyMessage(13);
                            }
                            manager.sendServiceMessage(OnehopSdkServiceMessage.MESSAGE_WIFI_P2P_DISCONNECTED.getMsgCode());
                            return;
                        }
                        return;
                    } else {
                        // State 1 informs the remote side only if a link was up. It fails any
                        // setup in progress with -111 and clears that flag first. It then posts
                        // message 13, resets connectionMode to 0, and tells the service Wi-Fi is
                        // disabled.
                        LogUtils.logInfo("HandoffSinkP2pConnManager", "onSysWifiDisabled");
                        if (manager.mIsWifiP2pConnected) {
                            manager.notifyRemoteWifiDisconnected();
                        }
                        if (manager.mIsWifiP2pSetupInProgress) {
                            manager.mIsWifiP2pSetupInProgress = false;
                            manager.onConnectFailed(-111, false);
                        }
                        Handler handler = manager.handler;
                        if (handler != null) {
                            handler.sendEmptyMessage(13);
                        }
                        manager.connectionMode = 0;
                        Handler serviceHandler = manager.serviceHandler;
                        if (serviceHandler != null) {
                            serviceHandler.sendMessage(serviceHandler.obtainMessage(OnehopSdkServiceMessage.MESSAGE_WIFI_DISABLED.getMsgCode()));
                        }
                        return;
                    }
                }
            }
            // Runs when the Wi-Fi link comes up. It marks the manager connected and starts an
            // asynchronous IP fetch on the current accepter, with the result delivered to a
            // DataCallback bound to this manager.
            case 8: {
                HandoffSinkP2pConnManager.ConnHandler.Callback callback = this.callback;
                Message message = (Message) obj;
                HandoffSinkP2pConnManager.ConnHandler connHandler = callback.connHandler;
                int defaultFlag = HandoffSinkP2pConnManager.ConnHandler.DEFAULT_FLAG;
                Objects.requireNonNull(connHandler);
                LogUtils.logInfo("HandoffSinkP2pConnManager", "HandoffConnectTime Source: [wifi connected] WIFI_CONNECTED time=" + CommUtils.getElapsedMillis());
                HandoffSinkP2pConnManager manager = connHandler.manager;
                Objects.requireNonNull(manager);
                TextHelper.logDebugBuilderBoolean(new StringBuilder().append("handleWifiConnected: mIsWifiP2pConnected ").append(manager.mIsWifiP2pConnected).append(" mIsWifiP2pSetupInProgress "), manager.mIsWifiP2pSetupInProgress, "HandoffSinkP2pConnManager");
                // The connected flag is set before the accepter null check, so it stays true even
                // when the branch then fails with -61.
                manager.mIsWifiP2pConnected = true;
                HandoffWifiAccepter accepter = manager.p2pAccepter;
                if (accepter != null) {
                    accepter.fetchIpAsync(manager.new DataCallback());
                    return;
                } else {
                    Log.e("HandoffSinkP2pConnManager", "handleWifiConnected: null mDataAccepter");
                    manager.onConnectFailed(-61, true);
                    return;
                }
            }
            // Closes the Wi-Fi link with handleWifiClose(true), unlike the parking path of case 6,
            // which passes false.
            case 9: {
                Message message = (Message) obj;
                this.callback.connHandler.manager.handleWifiClose(true);
                return;
            }
            // Handles the local IP as a String payload; other types are ignored. If the handoff
            // command channel is down, the attempt fails with -61. An empty string fails with -60
            // and restarts a 10 s message 24. Otherwise the branch records the IP, binds the
            // server, starts accepting, and answers the peer.
            case 10: {
                HandoffSinkP2pConnManager.ConnHandler.Callback callback = this.callback;
                Message message = (Message) obj;
                HandoffSinkP2pConnManager.ConnHandler connHandler = callback.connHandler;
                int defaultFlag = HandoffSinkP2pConnManager.ConnHandler.DEFAULT_FLAG;
                Objects.requireNonNull(connHandler);
                Object payload = message.obj;
                if (payload instanceof String) {
                    String localIp = (String) payload;
                    HandoffSinkP2pConnManager manager = connHandler.manager;
                    Objects.requireNonNull(manager);
                    if (!HandoffSinkConnManager.getInstance().cmdConnected) {
                        Log.w("HandoffSinkP2pConnManager", "handleIpObtained...handoff disconnected!");
                        manager.onConnectFailed(-61, true);
                        return;
                    } else if (localIp.isEmpty()) {
                        Log.w("HandoffSinkP2pConnManager", "handleIpObtained...get ip failed");
                        manager.onConnectFailed(-60, true);
                        DftReporter.InstanceHolder.INSTANCE.reportFailType(DftReporter.DFT_EVENT_BASE, FailInfo.FailType.PC_FAIL_TYPE_WIFI_CONNECT.getId(), 1);
                        Handler handler = manager.handler;
                        if (handler != null) {
                            handler.removeMessages(24);
                            // Remove-then-send keeps a single message 24 pending, and each
                            // empty-IP result restarts its 10 s delay.
                            manager.handler.sendEmptyMessageDelayed(24, 10000L);
                            return;
                        }
                        return;
                    } else {
                        LogUtils.logInfo("HandoffSinkP2pConnManager", "handleIpObtained...");
                        // Setup is considered finished only on a non-empty IP, and connectionMode
                        // 2 marks this accepter-based path.
                        manager.mIsWifiP2pSetupInProgress = false;
                        manager.apLocalIp = localIp;
                        manager.connectionMode = 2;
                        LogUtils.logInfo("HandoffSinkP2pConnManager", "to listen wifi socket.");
                        boolean listenSuccess;
                        HandoffWifiAccepter accepter = manager.p2pAccepter;
                        if (accepter == null) {
                            Log.e("HandoffSinkP2pConnManager", "listenWifiSocket: accepter is null.");
                            manager.onConnectFailed(-61, true);
                            listenSuccess = false;
                        } else {
                            // The manager's listener is attached before bindServer and the accept
                            // thread start, so accepted sockets are reported from the first
                            // connection.
                            accepter.socketListener = manager.connectListener;
                            RemoteServerStatus serverStatus = accepter.bindServer();
                            // A null status from bindServer fails the attempt with -25, and no
                            // reply is sent to the peer.
                            if (serverStatus == null) {
                                Log.e("HandoffSinkP2pConnManager", "fail bind server.");
                                manager.onConnectFailed(-25, true);
                                listenSuccess = false;
                            } else {
                                // The accept thread is started and given 20 ms before the peer is
                                // told where to connect. An interrupt during the wait is only
                                // logged, and the reply is still sent.
                                accepter.startAcceptThread();
                                try {
                                    LogUtils.logInfo("HandoffSinkP2pConnManager", "wait accept thread running...");
                                    Thread.sleep(20L);
                                    LogUtils.logInfo("HandoffSinkP2pConnManager", "wait finish.");
                                } catch (InterruptedException e) {
                                    Log.e("HandoffSinkP2pConnManager", "listenWifiSocket sleep error");
                                }
                                HandoffWifiConnClient client = manager.btConnector;
                                if (client != null) {
                                    // The peer receives the server's own response code, IP and
                                    // port, while the local success notice is built separately
                                    // with result 0 and this device's AP IP converted from its
                                    // dotted string by strIpToInt.
                                    ConnWifiP2pSetupResponse setupResponse = new ConnWifiP2pSetupResponse();
                                    setupResponse.result = serverStatus.responseCode;
                                    setupResponse.ip = serverStatus.ip;
                                    setupResponse.port = serverStatus.port;
                                    client.sendWifiP2pSetupResponse(setupResponse);
                                }
                                ConnWifiP2pSetupResponse localResponse = new ConnWifiP2pSetupResponse();
                                localResponse.result = 0;
                                localResponse.ip = CommUtils.strIpToInt(manager.apLocalIp);
                                manager.onP2pConnectSuccess(localResponse);
                                manager.setWifiP2pState(true);
                                HandoffBdReport.getConnectionEntry().p2pState = 1;
                                HandoffBdReport.getConnectionEntry().channelConnectedTime = System.currentTimeMillis();
                                BdReportUtil.markEnd(PcPadConnectReportEntry.ConsumeTimeEnum.P2P_SESSION_OPEN_TIME);
                                LogUtils.logInfo("HandoffSinkP2pConnManager", "success to bind server and response pc.");
                                listenSuccess = true;
                            }
                        }
                        if (listenSuccess) {
                            LogUtils.logInfo("HandoffSinkP2pConnManager", "listenWifiSocket success.");
                        }
                        // Runs whether or not listening succeeded: message 22 is posted after 5000
                        // ms, and any pending message 24 from an earlier empty IP is cancelled.
                        Handler handler = manager.handler;
                        if (handler != null) {
                            handler.sendEmptyMessageDelayed(22, 5000L);
                            manager.handler.removeMessages(24);
                            return;
                        }
                        return;
                    }
                } else {
                    return;
                }
            }
            // Stores an Integer payload as the manager's retryCount; other payload types leave it
            // unchanged. Case 16 reads this value when a start command arrives.
            case 11: {
                HandoffSinkP2pConnManager.ConnHandler.Callback callback = this.callback;
                Message message = (Message) obj;
                HandoffSinkP2pConnManager.ConnHandler connHandler = callback.connHandler;
                int defaultFlag = HandoffSinkP2pConnManager.ConnHandler.DEFAULT_FLAG;
                Objects.requireNonNull(connHandler);
                Object payload = message.obj;
                if (payload instanceof Integer) {
                    connHandler.manager.retryCount = ((Integer) payload).intValue();
                    return;
                }
                return;
            }
            // Only reports the PC Wi-Fi connect failure type with sub-result 1; no connection
            // state changes.
            case 12: {
                HandoffSinkP2pConnManager.ConnHandler.Callback callback = this.callback;
                Message message = (Message) obj;
                Objects.requireNonNull(callback.connHandler.manager);
                BdReportUtil.reportResult(FailInfo.FailType.PC_FAIL_TYPE_WIFI_CONNECT.getId(), 1);
                return;
            }
            // Checks that the AP join really succeeded. The instanceof test also skips the check
            // when no accepter exists. The link counts as up only when p2pIfName is non-null and
            // non-empty and connectedFlag is set. For example, an accepter with connectedFlag set
            // but an empty interface name fails with -27 and sub-result 2 in both reports.
            case 13: {
                HandoffSinkP2pConnManager.ConnHandler.Callback callback = this.callback;
                Message message = (Message) obj;
                HandoffSinkP2pConnManager manager = callback.connHandler.manager;
                Objects.requireNonNull(manager);
                LogUtils.logInfo("HandoffSinkP2pConnManager", "handle CHECK_WIFI_CONNECT");
                HandoffWifiAccepter accepter = manager.p2pAccepter;
                if (accepter instanceof HandoffWifiAccepter) {
                    String ifName = accepter.p2pIfName;
                    boolean apConnected;
                    if (ifName == null || ifName.isEmpty() || !accepter.connectedFlag) {
                        apConnected = false;
                    } else {
                        apConnected = true;
                    }
                    if (!apConnected) {
                        Log.e("HandoffSinkP2pConnManager", "check fail to connect ap.");
                        DftReporter.InstanceHolder.INSTANCE.reportFailType(DftReporter.DFT_EVENT_BASE, FailInfo.FailType.PC_FAIL_TYPE_WIFI_CONNECT.getId(), 2);
                        manager.onConnectFailed(-27, true);
                        BdReportUtil.reportResult(FailInfo.FailType.PC_FAIL_TYPE_WIFI_CONNECT.getId(), 2);
                        return;
                    }
                    LogUtils.logInfo("HandoffSinkP2pConnManager", "check success connect to dest ap.");
                    return;
                }
                return;
            }
            // Closes the Wi-Fi link with handleWifiClose(true) after the logged disconnect
            // timeout.
            case 14: {
                HandoffSinkP2pConnManager.ConnHandler.Callback callback = this.callback;
                Message message = (Message) obj;
                HandoffSinkP2pConnManager.ConnHandler connHandler = callback.connHandler;
                int defaultFlag = HandoffSinkP2pConnManager.ConnHandler.DEFAULT_FLAG;
                Objects.requireNonNull(connHandler);
                Log.w("HandoffSinkP2pConnManager", "handle WIFI_DISCONNECT_TIMEOUT");
                connHandler.manager.handleWifiClose(true);
                return;
            }
            // Only marks the Garnetor device state as failed; the P2P manager is not touched.
            case 15: {
                HandoffSinkP2pConnManager.ConnHandler.Callback callback = this.callback;
                Message message = (Message) obj;
                HandoffSinkP2pConnManager.ConnHandler connHandler = callback.connHandler;
                int defaultFlag = HandoffSinkP2pConnManager.ConnHandler.DEFAULT_FLAG;
                Objects.requireNonNull(connHandler);
                GarnetorDeviceStateManager.getInstance().markFailed();
                return;
            }
            // Handles a HandoffSetupCommand; other payload types are ignored. Control code 1
            // starts the link: it flags a config in progress when retryCount is 1, then asks the
            // platform for P2P network info. Control code 2 stops it and notifies callbacks of a
            // remote disconnect unless a recovery is running. Any other code is only logged.
            case 16: {
                HandoffSinkP2pConnManager.ConnHandler.Callback callback = this.callback;
                Message message = (Message) obj;
                HandoffSinkP2pConnManager.ConnHandler connHandler = callback.connHandler;
                int defaultFlag = HandoffSinkP2pConnManager.ConnHandler.DEFAULT_FLAG;
                Objects.requireNonNull(connHandler);
                Object payload = message.obj;
                if (payload instanceof HandoffSetupCommand) {
                    HandoffSetupCommand setupCommand = (HandoffSetupCommand) payload;
                    HandoffSinkP2pConnManager manager = connHandler.manager;
                    Objects.requireNonNull(manager);
                    TextHelper.logDebugBuilderInt(new StringBuilder().append("get message MSG_P2P_GO_SETUP_CMD, ctrlcode = "), setupCommand.ctrlCode, "HandoffSinkP2pConnManager");
                    int ctrlCode = setupCommand.ctrlCode;
                    if (ctrlCode == 1) {
                        HandoffWifiConnClient client = manager.btConnector;
                        if (client != null) {
                            int retryCount = manager.retryCount;
                            HwWifiConnector wifiConnector = client.connector;
                            if (wifiConnector != null) {
                                // cfgInProgress becomes true only for retryCount 1; for example, a
                                // retryCount of 0 or 2 leaves it false.
                                wifiConnector.cfgInProgress = retryCount == 1;
                            }
                        }
                        LogUtils.logInfo("HandoffSinkP2pConnManager", "requestP2pConnectionInfo");
                        WifiP2pHandoffManager p2pHandoffManager = WifiP2pHandoffManager.getInstance(manager.context);
                        WifiP2pManager wifiP2pManager = p2pHandoffManager.manager;
                        WifiP2pManager.Channel channel = p2pHandoffManager.channel;
                        // Without a class loader, the network-info request is skipped silently and
                        // no failure is reported.
                        ClassLoader classLoader = HandoffSinkP2pConnManager.class.getClassLoader();
                        if (classLoader != null) {
                            // requestNetworkInfo is called through reflection with a proxied NetworkInfoListener
                            try {
                                Class<?> managerClass = classLoader.loadClass("android.net.wifi.p2p.WifiP2pManager");
                                Class<?> listenerClass = classLoader.loadClass("android.net.wifi.p2p.WifiP2pManager$NetworkInfoListener");
                                Method method = managerClass.getMethod("requestNetworkInfo", WifiP2pManager.Channel.class, listenerClass);
                                // Passing this object to Proxy.newProxyInstance makes it the
                                // proxy's InvocationHandler, so every call the framework makes on
                                // the listener interface arrives at its invoke method.
                                HandoffSinkP2pConnManager.NetworkInfoListener networkInfoListener = manager.new NetworkInfoListener();
                                method.invoke(wifiP2pManager, channel, Proxy.newProxyInstance(classLoader, new Class[]{listenerClass}, networkInfoListener));
                            } catch (ClassNotFoundException e) {
                                Log.e("HandoffSinkP2pConnManager", "ClassNotFoundException");
                            } catch (NoSuchMethodException e) {
                                Log.e("HandoffSinkP2pConnManager", "NoSuchMethodException");
                            } catch (IllegalAccessException e) {
                                Log.e("HandoffSinkP2pConnManager", "IllegalAccessException");
                            } catch (InvocationTargetException e) {
                                Log.e("HandoffSinkP2pConnManager", "InvocationTargetException");
                            }
                        }
                    } else if (ctrlCode == 2) {
                        // Comparing from the literal keeps a null reason from throwing. The
                        // user-click notice is sent even when a recovery is in progress.
                        if ("userClose".equals(setupCommand.reason)) {
                            PhonePadSinkConnManager.SingletonHolder.instance.sendMessageWithString(OnehopSdkServiceMessage.MESSAGE_USER_CLICK_DISCONNECT.getMsgCode(), null);
                        }
                        // During recovery the stop command does not tear anything down or notify
                        // the callbacks.
                        if (HandoffSinkRecoveryManager.getInstance().isRecovering()) {
                            LogUtils.logInfo("HandoffSinkP2pConnManager", "CONN_CONTROL_STOP, recovering state, do nothing.");
                            return;
                        }
                        LogUtils.logInfo("HandoffSinkP2pConnManager", "onP2pRemoteDisconnect");
                        synchronized (manager.p2pConnectCallbacks) {
                            for (HandoffSinkP2pConnManager.P2pConnectCallback p2pConnectCallback : manager.p2pConnectCallbacks) {
                                if (p2pConnectCallback != null) {
                                    p2pConnectCallback.onDisconnect();
                                }
                            }
                        }
                    } else {
                        Log.e("HandoffSinkP2pConnManager", "code no support.");
                    }
                }
                return;
            }
            // Handles the logged GO connect timeout. During recovery it reports recovery failure
            // and resets the recovery state to 0, and does not touch the error code or the
            // callbacks. Otherwise it records -143 as the last error and calls onError on each
            // non-null callback under the list's lock.
            case 17: {
                HandoffSinkP2pConnManager.ConnHandler.Callback callback = this.callback;
                Message message = (Message) obj;
                HandoffSinkP2pConnManager manager = callback.connHandler.manager;
                Objects.requireNonNull(manager);
                Log.e("HandoffSinkP2pConnManager", "handleP2pGoConnectTimeout.");
                if (HandoffSinkRecoveryManager.getInstance().isRecovering()) {
                    HandoffSinkRecoveryManager.getInstance().notifyRecoveryFail();
                    HandoffSinkRecoveryManager.getInstance().setRecoveryState(0);
                    return;
                }
                NcDfxReporter.lastErrorCode = -143;
                LogUtils.logInfo("HandoffSinkP2pConnManager", "onP2pConnectTimeout");
                synchronized (manager.p2pConnectCallbacks) {
                    for (HandoffSinkP2pConnManager.P2pConnectCallback p2pConnectCallback : manager.p2pConnectCallbacks) {
                        if (p2pConnectCallback != null) {
                            p2pConnectCallback.onError();
                        }
                    }
                }
                return;
            }
            // Starts the Wi-Fi P2P connection on the manager; case 19 does exactly the same.
            case 18: {
                Message message = (Message) obj;
                this.callback.connHandler.manager.startWifiP2pConnect();
                return;
            }
            case 19: {
                Message message = (Message) obj;
                this.callback.connHandler.manager.startWifiP2pConnect();
                return;
            }
            // Sends a connect request through the client's connector when one exists, posts
            // message 4 after 10 s, and counts one attempt. The attempt is counted even without a
            // connector, as long as the client exists. With a null client nothing is sent or
            // counted. Case 0 cancels message 4 and compares connectAttempts with 3.
            case 20: {
                HandoffSinkP2pConnManager.ConnHandler.Callback callback = this.callback;
                Message message = (Message) obj;
                HandoffSinkP2pConnManager manager = callback.connHandler.manager;
                HandoffWifiConnClient client = manager.btConnector;
                if (client != null) {
                    HwWifiConnector wifiConnector = client.connector;
                    if (wifiConnector != null) {
                        wifiConnector.sendConnectRequest();
                    }
                    manager.handler.sendEmptyMessageDelayed(4, 10000L);
                    manager.connectAttempts++;
                    return;
                }
                return;
            }
            // Any index outside 0 to 20 resets connectionMode to 0, posts message 23 to the
            // recovery handler when it exists, and sets the recovery manager's p2pConnectedChannel
            // to -1.
            default: {
                HandoffSinkP2pConnManager.ConnHandler.Callback callback = this.callback;
                Message message = (Message) obj;
                HandoffSinkP2pConnManager manager = callback.connHandler.manager;
                manager.connectionMode = 0;
                Handler recoveryHandler = HandoffSinkRecoveryManager.getInstance().recoveryHandler;
                if (recoveryHandler != null) {
                    recoveryHandler.sendEmptyMessage(23);
                }
                HandoffSinkRecoveryManager.getInstance().p2pConnectedChannel = -1;
                return;
            }
        }
    }
}
