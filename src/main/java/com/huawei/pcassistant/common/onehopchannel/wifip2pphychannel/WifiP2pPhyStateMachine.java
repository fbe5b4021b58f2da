/*
 * Drives one device's Wi-Fi P2P link, either as group owner (GO) or as group client (GC), through
 * the states InitState, CreatingGroupState, GoState, GcConnectingState and GcState. After init()
 * builds a StateHandler on the given Looper, requests, platform callbacks and timeouts become
 * Messages that the current state's processMessage handles on that looper's thread. Leaving
 * InitState registers the shared P2P broadcast listener and takes the Wi-Fi lock, and returning to
 * it undoes both. Outcomes go back through the StateMachineListener, and destroy() removes any
 * live group and returns to InitState.
 */
package com.huawei.pcassistant.common.onehopchannel.wifip2pphychannel;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.util.radar.ChType;
import com.huawei.pcassistant.common.util.radar.DataMaskUtil;
import com.huawei.pcassistant.common.util.radar.RadarTableManager;
import com.huawei.pcassistant.common.util.radar.ReqRole;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.callback.ConnectionInfoListener;
import app.callback.GcInfo;
import app.callback.GoCreateResult;
import app.callback.GroupStateListener;
import app.callback.MediaCallback;
import app.callback.RemoveGroupListener;
import app.callback.WifiP2pReceiverManager;
import app.callback.WifiUtils;
import app.device.HandoffUtils;
import app.handoff.dfx.HandoffBdReport;
import handoff.protocol.ConnWifiP2pSetupRequest;
import handoff10.ProxyHandler;
import util.CommUtils;
import util.HexUtils;
import util.LogUtils;
import util.WifiLockManager;
import util.WifiP2pHandoffManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Optional;

/**
 * Message codes used by the states: 3 create GO, 6 failure or timeout with the code in arg1, 7
 * connection-changed intent, 8 remove GO, 9 GC address bundle, 10 remove GC, 11 GC connect
 * request, 12 interface-created intent, 4 static address set-up, 5, 13, 14 and 15 GC progress
 * events, and 1 a status-1 notice from the platform listener. The inner states read and write the
 * outer fields directly.
 */
public final class WifiP2pPhyStateMachine {
    public Context context;

    /**
     * Tracks how far the current GC join has come; once it reaches CONNECTION_CONNECTED_STEP or
     * IP_OBTAINED_STEP, GcConnectingState drops further connection-changed, interface-created,
     * connected and connecting events. It is set to MAGICLINK_START_STEP on each connect request
     * taken in InitState.
     */
    public GcConnectStep gcConnectStep = GcConnectStep.INVALID_STEP;

    /**
     * Shared singleton; init() copies its manager and channel into p2pManager and p2pChannel, so
     * both stay null until init() runs and connect() then reports -3.
     */
    public WifiP2pHandoffManager magicLinkManager;

    /**
     * GO description last built in CreatingGroupState and handed to onGoInfoResult.
     */
    public GoCreateResult goInfo;

    /**
     * Interface name and IP of the GC link; GcState and destroy() read its name for removal, and
     * both paths into GcState set it first.
     */
    public GcInfo gcInfo;

    /**
     * Registered with WifiP2pReceiverManager only while the machine is outside InitState.
     */
    public MagicLinkP2pStateListener magicLinkListener;

    public WifiP2pManager p2pManager;

    public WifiP2pManager.Channel p2pChannel;

    /**
     * Set to the SSID of the most recent connect request.
     */
    public String groupKey = "";

    public Looper looper;

    public StateMachineListener stateListener = null;

    public InitState initState = new InitState();

    public CreatingGroupState creatingGroupState = new CreatingGroupState();

    public GoState goState = new GoState();

    public GcConnectingState gcConnectingState = new GcConnectingState();

    public GcState gcState = new GcState();

    /**
     * Starts as InitState without running its onEnter, so the receiver and Wi-Fi lock are
     * untouched until the first move out of InitState.
     */
    public State currentState = initState;

    /**
     * Null before init() and after destroy(); sendMessage and sendDelayedMessage then only log and
     * drop the message.
     */
    public StateHandler handler;

    /**
     * GO MAC as text, taken from the latest connect request.
     */
    public String peerMac = "";

    /**
     * Session key for the radar reporting calls in InitState; starts at -1.
     */
    public int radarSessionId = -1;

    /**
     * Steps are declared in the order a GC join passes through them; the code compares only
     * against the last two to decide the link is already up.
     */
    public enum GcConnectStep {
        INVALID_STEP(0),
        MAGICLINK_START_STEP(1),
        INTERFACE_CREATED_STEP(2),
        MAGICLINK_CONNECTING_STEP(3),
        MAGICLINK_CONNECTED_STEP(4),
        CONNECTION_CONNECTED_STEP(5),
        IP_OBTAINED_STEP(6); // 标识连接流程执行的步骤

        private int stepValue;

        GcConnectStep(int step) {
            stepValue = step;
        }
    }

    /**
     * Codes seen in this class: 0 for success, negative values for failures (for example -3 for
     * missing input, -6 for Wi-Fi off on connect, -9 for removing a GC with no group), and 3 when
     * the current state did not accept a create or connect request.
     */
    public interface StateMachineListener {
        void onGroupResult(int resultCode);

        void onGoInfoResult(int resultCode, GoCreateResult goInfo);

        void onGcConnectResult(int resultCode, GcInfo gcInfo);

        void onGcError(int errorCode);

        default void onNcDfxError() {
        }
    }

    public WifiP2pPhyStateMachine(Looper looper) {
        this.looper = looper;
    }

    /**
     * Must run before any other call: it creates the handler on the constructor's looper and
     * stores the listener. Returns -2 and leaves the handler null when either is missing, so every
     * later message is dropped with a log; returns 0 otherwise.
     */
    public int init(StateMachineListener listener) {
        context = OneHopApplication.themeContext;
        if (looper == null || listener == null) {
            Log.e("onehop-WifiP2pPhyStateMachine", "listener or looper is null");
            return -2;
        }
        handler = new StateHandler(looper);
        stateListener = listener;

        magicLinkListener = new MagicLinkP2pStateListener();
        magicLinkManager = WifiP2pHandoffManager.getInstance(context);
        p2pManager = magicLinkManager.manager;
        p2pChannel = magicLinkManager.channel;
        Log.i("onehop-WifiP2pPhyStateMachine", "init");
        return 0;
    }

    /**
     * Drops queued failure and timeout messages and nulls the handler first, so no pending timer
     * can fire after teardown and the exit hooks that check the handler take their null branch.
     */
    public void destroy() {
        Log.i("onehop-WifiP2pPhyStateMachine", "destory");
        if (handler != null) {
            handler.removeMessages(6);
        }
        handler = null;
        // A GO is removed both when it is up and while creation is still in flight; a GC group
        // only when an interface name has been recorded.
        if (currentState == goState || currentState == creatingGroupState) {
            removeGo(this);
        } else if (currentState == gcState || currentState == gcConnectingState) {
            if (gcInfo != null) {
                String interfaceName = gcInfo.name;
                if (!TextUtils.isEmpty(interfaceName)) {
                    removeGcGroup(interfaceName);
                }
            }
        }
        // Runs InitState.onEnter, which drops the receiver listener and releases the Wi-Fi lock;
        // if the machine is already in InitState, enterState returns early and neither happens.
        enterState(initState);
        stateListener = null;
    }

    /**
     * Base of the five states; onEnter and onExit do nothing by default, and processMessage
     * returns true when a message was consumed and false to let StateHandler apply its fallback.
     */
    public class State {
        public String stateName;

        public State(String name) {
            stateName = name;
        }

        public void onEnter() {
        }

        public void onExit() {
        }

        /**
         * Throwing null raises a NullPointerException, so a state without its own processMessage
         * fails on its first message.
         */
        public boolean processMessage(Message message) {
            throw null;
        }

        public final void logError(String msg) {
            Log.e("onehop-WifiP2pPhyStateMachine", stateName + " " + msg);
        }

        public final void logInfo(String msg) {
            Log.i("onehop-WifiP2pPhyStateMachine", stateName + " " + msg);
        }

        public final void logWarning(String msg) {
            Log.w("onehop-WifiP2pPhyStateMachine", stateName + " " + msg);
        }
    }

    /**
     * Idle state: no group exists here, and it is the only state that starts create-GO (3) and
     * connect-GC (11) work.
     */
    public final class InitState extends State {
        public final WifiP2pPhyStateMachine stateMachine = WifiP2pPhyStateMachine.this;

        public InitState() {
            super("InitState");
        }

        /**
         * Runs on every return to idle. The listeners set is locked so adds and removes by other
         * users of the shared receiver manager cannot interleave with the empty check that decides
         * whether to unregister the broadcast receiver.
         */
        @Override
        public void onEnter() {
            WifiP2pReceiverManager wifiP2pReceiverManager = WifiP2pReceiverManager.getInstance();
            MagicLinkP2pStateListener listener = magicLinkListener;
            synchronized (wifiP2pReceiverManager.listeners) {
                wifiP2pReceiverManager.listeners.remove(listener);
                // 当最后一个监听者注销时候，需要解注册mReceiver
                if (wifiP2pReceiverManager.listeners.isEmpty()) {
                    wifiP2pReceiverManager.context.unregisterReceiver(wifiP2pReceiverManager.receiver);
                }
            }
            WifiLockManager.getInstance(context).releaseLock();
        }

        /**
         * Mirror of onEnter: the receiver is registered only when the set is empty, this machine's
         * listener is then added under the same lock, and the Wi-Fi lock is held until the machine
         * is idle again.
         */
        @Override
        public void onExit() {
            WifiP2pReceiverManager wifiP2pReceiverManager = WifiP2pReceiverManager.getInstance();
            MagicLinkP2pStateListener listener = magicLinkListener;
            synchronized (wifiP2pReceiverManager.listeners) {
                // 当第一次注册监听时,需要注册mReceiver
                if (wifiP2pReceiverManager.listeners.isEmpty()) {
                    wifiP2pReceiverManager.context.registerReceiver(wifiP2pReceiverManager.receiver,
                        wifiP2pReceiverManager.filter);
                }
                wifiP2pReceiverManager.listeners.add(listener);
            }
            WifiLockManager.getInstance(context).acquireLock();
        }

        /**
         * Example for message 3 with obj "5180": with Wi-Fi on, a 7000 ms failure timer with code
         * -5 is queued, the GO request goes out and the state becomes CreatingGroupState; an empty
         * or non-String obj gives onGoInfoResult(-3) and Wi-Fi off gives -1, both staying idle.
         */
        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
                // 创建go请求
                case 3:
                    String freq = message.obj instanceof String ? (String) message.obj : "";
                    if (TextUtils.isEmpty(freq)) {
                        Log.e("onehop-WifiP2pPhyStateMachine", "freq is empty");
                        if (stateListener != null) {
                            stateListener.onGoInfoResult(-3, null);
                        }
                    } else {
                        boolean bWifiEnabled = WifiUtils.isWifiEnabled(context);
                        Log.i("onehop-WifiP2pPhyStateMachine", "handleCreateGroupMessage " + "bWifiEnabled" + bWifiEnabled);
                        if (!bWifiEnabled) {
                            if (stateListener != null) {
                                stateListener.onGoInfoResult(-1, null);
                            }
                        } else {
                            // 开启创建组超时计时7秒
                            sendDelayedMessage(WifiP2pPhyStateMachine.this, -5, 7000L);
                            // CreatingGroupState.onExit removes the 7000 ms timer queued just
                            // before this, whichever way creation ends.
                            WifiP2pHandoffManager.createGo(p2pChannel, freq, new ActionResultCallback(this));

                            enterState(creatingGroupState);
                        }
                    }
                    break;
                // No GO exists while idle, so a remove-GO request is reported as done (0) without
                // calling the platform.
                case 8:
                    if (stateListener != null) {
                        stateListener.onGroupResult(0);
                    }
                    break;
                // A failure posted while idle, such as the -4 from onResult status 3, is forwarded
                // as a GC connect result with its code.
                case 6:
                    reportGcConnectResult(message.arg1, null);
                    break;
                case 10:
                    // 初始化状态下没有gc组可删除，通知上层失败
                    if (stateListener != null) {
                        stateListener.onGcError(-9);
                    }
                    return true;
                // Connect request: obj must be a ConnWifiP2pSetupRequest, else -3; arg1 travels on
                // as the connect type.
                case 11:
                    ConnWifiP2pSetupRequest p2pRequest =
                            message.obj instanceof ConnWifiP2pSetupRequest ? (ConnWifiP2pSetupRequest) message.obj
                                    : null;
                    if (p2pRequest == null) {
                        reportGcConnectResult(-3, null);
                        break;
                    }
                    peerMac = HexUtils.macToString(p2pRequest.goMac);
                    int freqFromChannel = WifiUtils.getFrequencyFromChannel(p2pRequest.channel);
                    HandoffBdReport.getConnectionEntry().frequency = freqFromChannel;
                    Log.i("onehop-WifiP2pPhyStateMachine", "p2pRequest channel:" + p2pRequest.channel + " gomac:"
                        + CommUtils.maskBtAddress(peerMac));
                    String goMacStringMagic;
                    // The connect string joins five fields with the platform line separator; for
                    // example ssid S, MAC m, passphrase p, frequency 2437 and arg1 0 give
                    // "S\nm\np\n2437\n0" where the separator is "\n". If the SSID, passphrase or
                    // MAC is empty, null is passed to connectGc instead.
                    if (!TextUtils.isEmpty(p2pRequest.ssid) && !TextUtils.isEmpty(p2pRequest.passphrase)
                        && !TextUtils.isEmpty(peerMac)) {
                        goMacStringMagic = p2pRequest.ssid + System.lineSeparator() + peerMac
                            + System.lineSeparator() + p2pRequest.passphrase + System.lineSeparator()
                            + freqFromChannel + System.lineSeparator() + message.arg1;
                    } else {
                        Log.w("onehop-WifiP2pPhyStateMachine", "param error");
                        goMacStringMagic = null;
                    }
                    WifiP2pManager.Channel channel = WifiP2pHandoffManager.getInstance(context).channel;

                    // Code -8 is not a final failure: GcConnectingState answers it by querying
                    // network info and arming a second 500 ms timer with -5.
                    sendDelayedMessage(WifiP2pPhyStateMachine.this, -8, 7000L);
                    WifiP2pHandoffManager.connectGc(channel, goMacStringMagic, null);
                    gcConnectStep = GcConnectStep.MAGICLINK_START_STEP;
                    // The state switches before the address bundle is posted; message 9 is queued
                    // behind this one, so GcConnectingState handles it and stores gcIp, goIp and
                    // the connect type.
                    enterState(gcConnectingState);
                    groupKey = p2pRequest.ssid;

                    Bundle bundle = new Bundle();
                    bundle.putString("gcIp", p2pRequest.gcIp);
                    bundle.putString("goIp", p2pRequest.goIp);
                    sendMessage(9, message.arg1, bundle);

                    // Records the masked peer MAC and IPs plus scene, channel type, role and stage
                    // under radarSessionId, then reports the end of this stage.
                    RadarTableManager manager = RadarTableManager.InstanceHolder.INSTANCE;
                    manager.setField(radarSessionId, "peerWifiMac",
                        DataMaskUtil.maskMacAddress(CommUtils.macBytesToString(p2pRequest.goMac)));
                    manager.setBizScene(radarSessionId, 3);
                    manager.setField(radarSessionId, "localAddr",
                        DataMaskUtil.maskIpv4(p2pRequest.gcIp));
                    manager.setField(radarSessionId, "peerIp",
                        DataMaskUtil.maskIpv4(p2pRequest.goIp));
                    manager.setChType(radarSessionId, ChType.P2P);
                    manager.setReqRole(radarSessionId, ReqRole.GC);
                    manager.setField(radarSessionId, "peerPort",
                        DataMaskUtil.maskIpv4(p2pRequest.port));
                    manager.setBizStage(radarSessionId, 2);
                    manager.reportEndStage(radarSessionId, 41, 1);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Waits for the GO requested in InitState to come up, and leaves on status 1, a failure or
     * timeout, a remove request, or a connection-changed intent that settles the result.
     */
    public final class CreatingGroupState extends State {
        public CreatingGroupState() {
            super("CreatingGroupState");
        }

        /**
         * Cancels the creation timer, and any other queued failure message, on every exit path.
         */
        @Override
        public void onExit() {
            if (handler != null) {
                handler.removeMessages(6);
            }
        }

        @Override
        public boolean processMessage(Message message) {
            GoCreateResult mGoInfo = null;
            switch (message.what) {
                // Status 1 from the platform listener aborts creation with -1.
                case 1:
                    if (stateListener != null) {
                        stateListener.onGoInfoResult(-1, null);
                    }
                    enterState(initState);
                    break;
                // The -5 timer from InitState, or another posted failure, whose code is reported
                // as the GO result.
                case 6:
                    if (stateListener != null) {
                        stateListener.onGoInfoResult(message.arg1, null);
                    }
                    enterState(initState);
                    break;
                // Remove request during creation: the pending group is torn down and reported as
                // removed.
                case 8:
                    removeGo(WifiP2pPhyStateMachine.this);
                    if (stateListener != null) {
                        stateListener.onGroupResult(0);
                    }
                    enterState(initState);
                    break;
                // Connection-changed broadcast. Disconnected gives -4; connected but missing the
                // P2P info, the group or the owner address removes the GO and gives -4; connected
                // as owner builds the GO result. If this device is not the owner, nothing happens
                // and the state waits for a later broadcast or the timer.
                case 7:
                    Intent intent = message.obj instanceof Intent ? (Intent) message.obj : null;
                    if (intent == null) {
                        logError("handleP2pConnectionChanged:intent is null");
                    } else {
                        NetworkInfo info = (NetworkInfo) CollaborationUtils.readParcelableExtra(intent,
                            WifiP2pManager.EXTRA_NETWORK_INFO);
                        boolean mIsP2pConnected = info != null && info.isConnected();
                        logInfo("handleP2pConnectionChanged:P2pConnected:" + mIsP2pConnected);
                        if (!mIsP2pConnected) {
                            if (stateListener != null) {
                                stateListener.onGoInfoResult(-4, null);
                            }
                            enterState(initState);
                        } else {
                            WifiP2pInfo wifiP2pInfo = (WifiP2pInfo) CollaborationUtils.readParcelableExtra(intent,
                                WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                            WifiP2pGroup go = (WifiP2pGroup) CollaborationUtils.readParcelableExtra(intent,
                                WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
                            if (wifiP2pInfo == null || go == null || wifiP2pInfo.groupOwnerAddress == null) {
                                logWarning("wifi P2p Info is null, invalid state, remove go");
                                removeGo(WifiP2pPhyStateMachine.this); // 有可能go是存在的，先删除
                                if (stateListener != null) {
                                    stateListener.onGoInfoResult(-4, null);
                                }
                                enterState(initState);
                            } else if (wifiP2pInfo.isGroupOwner) {
                                // The extra GO details come from the handoff manager as one
                                // line-separated string.
                                Optional<String> mGoInfoToMagicLink = WifiP2pHandoffManager.getGroupInfo();
                                if (!mGoInfoToMagicLink.isPresent()) {
                                    logWarning("null go info, seems failed");
                                    if (stateListener != null) {
                                        stateListener.onGoInfoResult(-4, null);
                                    }
                                    enterState(initState);
                                } else {
                                    logInfo("go info" + mGoInfoToMagicLink);
                                    String goInfoString = mGoInfoToMagicLink.get();
                                    // 每一位表示一项有效的go信息，三项都有效时才生成结果
                                    int validFields = 0;
                                    String gcSIp = null;
                                    String gcCIp = null;
                                    int p2pListenPort = 0;
                                    if (!TextUtils.isEmpty(goInfoString)) {
                                        String[] goInfoParts = goInfoString.split(System.lineSeparator());
                                        // Exactly four fields are required: field 0 becomes gcSIp,
                                        // field 2 gcCIp, field 3 the port, and field 1 is not
                                        // read. Example: "a\nb\nc\n8888" sets validFields to 4
                                        // with port 8888, while "a\nb\nc" or a non-numeric port
                                        // leaves it at 0.
                                        if (goInfoParts.length == 4) {
                                            try {
                                                p2pListenPort = Integer.parseInt(goInfoParts[3]);
                                                gcSIp = goInfoParts[0];
                                                gcCIp = goInfoParts[2];
                                                validFields = 4;
                                            } catch (NumberFormatException e) {
                                                Log.w("WifiP2pGoInfo.Builder",
                                                    "invalid go info " + e.getLocalizedMessage());
                                            }
                                        } else {
                                            Log.w("WifiP2pGoInfo.Builder", "invalid go info");
                                        }
                                    }
                                    String ifName = go.getInterface();
                                    if (TextUtils.isEmpty(ifName)) {
                                        Log.w("WifiP2pGoInfo.Builder", "null ifname");
                                    } else {
                                        // Bit values: 4 for the parsed string, 1 for the interface
                                        // name, 2 for the owner IP; only the full sum 7 builds a
                                        // GoCreateResult.
                                        validFields |= 1;
                                    }
                                    String ip = wifiP2pInfo.groupOwnerAddress.getHostAddress();
                                    if (TextUtils.isEmpty(ip)) {
                                        Log.w("WifiP2pGoInfo.Builder", "null ip");
                                    } else {
                                        validFields |= 2;
                                    }
                                    if (validFields == 7) {
                                        mGoInfo = new GoCreateResult(null);
                                        mGoInfo.goIfName = ifName;
                                        mGoInfo.goIp = ip;
                                        mGoInfo.gcSIp = gcSIp;
                                        mGoInfo.gcCIp = gcCIp;
                                        mGoInfo.p2pListenPort = p2pListenPort;
                                        mGoInfo.wifiMacAddress = HandoffUtils.getP2pMacAddress();
                                    }
                                    // goInfo is overwritten with the result built here before the
                                    // listener runs, so the field and the callback argument are
                                    // the same object.
                                    goInfo = mGoInfo;
                                    if (stateListener != null) {
                                        stateListener.onGoInfoResult(0, goInfo);
                                    }
                                    enterState(goState);
                                }
                            }
                        }
                    }
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * GO is up; it leaves for InitState on status 1 (-1), a remove request (0) or loss of the P2P
     * connection (-4), each reported through onGroupResult.
     */
    public final class GoState extends State {
        public GoState() {
            super("GoState");
        }

        @Override
        public void onEnter() {
        }

        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
                case 1:
                    if (stateListener != null) {
                        stateListener.onGroupResult(-1);
                    }
                    enterState(initState);
                    break;
                case 8:
                    removeGo(WifiP2pPhyStateMachine.this);
                    if (stateListener != null) {
                        stateListener.onGroupResult(0);
                    }
                    enterState(initState);
                    break;
                // Only a disconnect matters here; a connected broadcast keeps the GO as it is.
                case 7:
                    Intent intent = message.obj instanceof Intent ? (Intent) message.obj : null;
                    if (intent == null) {
                        logError("handleP2pConnectionChanged:intent is null");
                    } else {
                        NetworkInfo info = (NetworkInfo) CollaborationUtils.readParcelableExtra(intent,
                            WifiP2pManager.EXTRA_NETWORK_INFO);
                        boolean mIsP2pConnected = info != null && info.isConnected();
                        logInfo("handleP2pConnectionChanged:P2pConnected:" + mIsP2pConnected);
                        if (!mIsP2pConnected) {
                            if (stateListener != null) {
                                stateListener.onGroupResult(-4);
                            }
                            enterState(initState);
                        }
                    }
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Drives the GC join started in InitState, gathering the interface name, addresses and connect
     * type from separate messages until a local IP is known, then moves to GcState.
     */
    public final class GcConnectingState extends State {
        public final WifiP2pPhyStateMachine stateMachine = WifiP2pPhyStateMachine.this;

        /**
         * Set by the interface-created event (12); while empty, the final -5 timeout skips group
         * removal.
         */
        public String interfaceName = "";

        /**
         * Copied from arg1 of message 9; the value 1 makes message 4 do nothing.
         */
        public int connectType;

        /**
         * Peer and local addresses copied from the message 9 bundle for the static address path.
         */
        public String goIp;

        public String gcIp;

        public GcConnectingState() {
            super("GcConnectingState");
        }

        /**
         * Drops both GC timers on leaving, so a late -8 or -5 cannot fail the next session; the
         * null check covers exits driven by destroy().
         */
        @Override
        public void onExit() {
            if (handler == null) {
                Log.e("onehop-WifiP2pPhyStateMachine", "removeMessage but mHandler is null");
                return;
            }
            handler.removeMessages(6);
        }

        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
                case 1:
                    reportGcConnectResult(-1, null);
                    enterState(initState);
                    break;
                // Static address path: when connectType is not 1, gcIp is set on the interface
                // with goIp as peer; on success gcInfo with gcIp is reported and GcState entered,
                // on failure the group is removed and the machine goes idle.
                case 4:
                    if (connectType != 1) {
                        String staticIp = "";
                        if (WifiP2pHandoffManager.configIpAddr(interfaceName, gcIp, goIp)) {
                            staticIp = gcIp;
                        }
                        if (!TextUtils.isEmpty(staticIp)) {
                            gcInfo = new GcInfo(interfaceName, staticIp);
                            reportGcConnectResult(0, gcInfo);
                            enterState(gcState);
                        } else {
                            removeGcGroup(interfaceName);
                            enterState(initState);
                        }
                    }
                    break;
                // Once the link is known to be up, later broadcasts are dropped; before that, a
                // connected broadcast runs handleGcConnected and a disconnected one is only
                // logged.
                case 7:
                    Intent intent = message.obj instanceof Intent ? (Intent) message.obj : null;
                    if (gcConnectStep == GcConnectStep.CONNECTION_CONNECTED_STEP
                        || gcConnectStep == GcConnectStep.IP_OBTAINED_STEP) {
                        logWarning("GcConnectStep is go further, no need to deal handleP2pConnectionChanged");
                        break;
                    }

                    if (intent == null) {
                        logError("handleP2pConnectionChanged:intent is null");
                    } else {
                        NetworkInfo mNetworkInfo = (NetworkInfo) CollaborationUtils.readParcelableExtra(intent,
                            WifiP2pManager.EXTRA_NETWORK_INFO);
                        boolean mIsP2pConnected = mNetworkInfo != null && mNetworkInfo.isConnected();
                        logInfo("handleP2pConnectionChanged:P2pConnected:" + mIsP2pConnected);
                        if (mIsP2pConnected) {
                            handleGcConnected();
                        }
                    }
                    break;
                // Interface-created intent: its p2pInterfaceName extra becomes interfaceName and a
                // GcInfo with an empty IP, so teardown can find the interface before any address
                // exists.
                case 12:
                    if (gcConnectStep == GcConnectStep.CONNECTION_CONNECTED_STEP
                        || gcConnectStep == GcConnectStep.IP_OBTAINED_STEP) {
                        logWarning("GcConnectStep is go further, no need to deal processGcInterfaceCrated");
                        break;
                    }

                    Intent gcInterfaceIntent = message.obj instanceof Intent ? (Intent) message.obj : null;
                    if (gcInterfaceIntent == null) {
                        logError("processGcInterfaceCrated bundle is null");
                    } else {
                        String ifName = CollaborationUtils.readStringExtra(
                            gcInterfaceIntent, "p2pInterfaceName");
                        if (TextUtils.isEmpty(ifName)) {
                            Log.w("onehop-WifiP2pPhyStateMachine",
                                "receive HwWifiP2pManagerEx.MACICLINK_INTERFACE_CREATED_ACTION ifName is null");
                        } else {
                            interfaceName = ifName;
                            gcConnectStep = GcConnectStep.INTERFACE_CREATED_STEP;
                            gcInfo = new GcInfo(ifName, "");
                        }
                    }
                    break;
                // Stores the addresses InitState posted, for use by the static address path.
                case 9:
                    Bundle bundle = message.obj instanceof Bundle ? (Bundle) message.obj : null;
                    if (bundle == null) {
                        logError("processStartMagicLink bundle is null");
                    } else {
                        gcIp = bundle.getString("gcIp", "");
                        goIp = bundle.getString("goIp", "");
                        connectType = message.arg1;
                    }
                    break;
                // Connected notice (onResult status 2): marks the step and asks for group info,
                // whose callback continues the check.
                case 5:
                    if (gcConnectStep == GcConnectStep.CONNECTION_CONNECTED_STEP
                        || gcConnectStep == GcConnectStep.IP_OBTAINED_STEP) {
                        logWarning("GcConnectStep is go further, no need to deal processMagicLinkP2pConntected");
                        break;
                    }
                    gcConnectStep = GcConnectStep.MAGICLINK_CONNECTED_STEP;
                    p2pManager.requestGroupInfo(p2pChannel, new GroupInfoCallback(this));
                    break;
                case 6:
                    // First timer (-8, after 7000 ms): rather than failing, a 500 ms -5 timer is
                    // armed and network info is requested once, with the reply handled by
                    // ProxyHandler.
                    if (message.arg1 == -8) {
                        sendDelayedMessage(WifiP2pPhyStateMachine.this, -5, 500L);
                        logInfo("timeoutRequestNetworkInfo");
                        try {
                            // requestNetworkInfo and its NetworkInfoListener type are reached by
                            // reflection and answered through a dynamic proxy; if lookup or
                            // invocation throws, only an error is logged and the 500 ms timer
                            // still ends the attempt.
                            Class<?> magicLinkListener = Class.forName("android.net.wifi.p2p.WifiP2pManager"
                                + "$NetworkInfoListener");
                            Object requestNetworkListener = Proxy.newProxyInstance(
                                WifiP2pPhyStateMachine.this.getClass().getClassLoader(),
                                new Class[] {magicLinkListener}, new ProxyHandler(this, 1));
                            Method method = Class.forName(WifiP2pManager.class.getName()).getMethod(
                                "requestNetworkInfo", WifiP2pManager.Channel.class, magicLinkListener);
                            method.invoke(p2pManager, p2pChannel, requestNetworkListener);
                        } catch (ClassNotFoundException | NoSuchMethodException
                            | IllegalAccessException | InvocationTargetException e) {
                            logError("timeoutRequestNetworkInfo error" + e.getLocalizedMessage());
                        }
                    } else {
                        // Any other code, such as -5 or -4, is final: it is reported as the GC
                        // result, a DFX error is signalled, and the machine goes idle.
                        reportGcConnectResult(message.arg1, null);

                        StateMachineListener handoffStateListener = stateListener;
                        if (handoffStateListener != null) {
                            handoffStateListener.onNcDfxError();
                        } else {
                            Log.e("onehop-WifiP2pPhyStateMachine",
                                "reportGetNcDfxErrorCode: fail, mStateMachineListener is null");
                        }
                        // The group is removed only for the timeout code -5, and only when an
                        // interface name is known.
                        if (message.arg1 == -5 && !TextUtils
                            .isEmpty(interfaceName)) {
                            removeGcGroup(interfaceName);
                        }
                        enterState(initState);
                    }
                    break;
                // Asks for group info with a ConnectionInfoListener bound to this state.
                case 13:
                    p2pManager.requestGroupInfo(p2pChannel,
                        new ConnectionInfoListener(this));
                    break;
                // Connecting notice (onResult status 1); ignored once the link is up.
                case 15:
                    if (gcConnectStep == GcConnectStep.CONNECTION_CONNECTED_STEP
                        || gcConnectStep == GcConnectStep.IP_OBTAINED_STEP) {
                        logWarning("GcConnectStep is go further, no need to deal changeGcConnectStepToConnecting");
                        break;
                    }
                    gcConnectStep = GcConnectStep.MAGICLINK_CONNECTING_STEP;
                    break;
                // A second connect request during a join is consumed without a result, so
                // StateHandler does not answer it with 3.
                case 11:
                    logWarning(" gc is connecting, no need deal");
                    if (handler.hasMessages(6)) {
                        logWarning("handler has MSG_MAGICLINK_P2P_CONNECTION_FAILED");
                    }

                    break;
                // Runs the connected check directly, without the step guard that message 7
                // applies.
                case 14:
                    handleGcConnected();
                    break;
                default:
                    return false;
            }
            return true;
        }

        /**
         * A group check that failed (no group, no owner, another GO): logged, then failed as
         * message 6 with -4, which returns to InitState.
         */
        public void handleConnectFailure(String reason) {
            logError(reason);
            // Posting instead of handling inline puts this failure behind messages already queued,
            // and it then takes the same final-failure path as other codes in message 6.
            sendMessage(6, -4, null);
        }

        /**
         * Marks the link as up, then looks for the first IPv4 address on interfaceName; if one is
         * found the GC result is reported and GcState entered, otherwise the state waits for
         * message 4 or the timers.
         */
        public void handleGcConnected() {
            // Set before the lookup, so later connection, interface and progress events are
            // dropped even when no address turns up.
            gcConnectStep = GcConnectStep.CONNECTION_CONNECTED_STEP;
            String ifName = interfaceName;
            String localIp = "";
            if (!TextUtils.isEmpty(ifName)) {
                boolean interfaceFound = true;
                try {
                    NetworkInterface networkInterface = NetworkInterface.getByName(ifName);
                    if (networkInterface == null) {
                        interfaceFound = false;
                    } else {
                        // 取该接口上第一个IPv4地址
                        Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                        int index = 0;
                        // Walks the interface addresses until an IPv4 one appears; index counts
                        // addresses seen, for the log. Example: an IPv6 address first and an IPv4
                        // one second stops the loop with index 2.
                        while (inetAddresses.hasMoreElements()) {
                            InetAddress address = inetAddresses.nextElement();
                            if (address instanceof Inet4Address) {
                                localIp = address.getHostAddress();
                            }
                            index++;
                            if (!localIp.isEmpty()) {
                                LogUtils.logInfo(WifiUtils.TAG, "getIpByInterface ok, interface name is " + ifName
                                    + ", index is " + index);
                                break;
                            }
                        }
                    }
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                    Log.e(WifiUtils.TAG, "IllegalArgumentException | IndexOutOfBoundsException fail");
                } catch (IOException e) {
                    Log.e(WifiUtils.TAG, "IOException fail to get info from interface name.");
                }
                // interfaceFound is cleared only when no interface has that name; an exception
                // leaves it true with localIp still empty.
                if (interfaceFound) {
                    Log.i(WifiUtils.TAG, "interface name is " + ifName);
                }
            }
            if (!TextUtils.isEmpty(localIp)) {
                gcConnectStep = GcConnectStep.IP_OBTAINED_STEP;
                // 连接成功并设置了ip地址后,通知上层成功连接信息
                gcInfo = new GcInfo(interfaceName, localIp);
                reportGcConnectResult(0, gcInfo);
                enterState(gcState);
            } else {
                // 还未获取到ip，等上层设置下ip，或者等待超时机制
                logInfo("handleP2pConnected:ip address is null, we can wait next state"
                    + " report until time expired");
            }
        }
    }

    /**
     * Connected GC; it leaves on status 1 (-1), a remove request (0) or a disconnect (-4), each
     * reported through onGcError.
     */
    public final class GcState extends State {
        public GcState() {
            super("GcState");
        }

        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
                case 1:
                    if (stateListener != null) {
                        stateListener.onGcError(-1);
                    }
                    enterState(initState);
                    break;
                // gcInfo is set before each entry into this state, so its name is available for
                // removal here.
                case 10:
                    removeGcGroup(gcInfo.name);
                    if (stateListener != null) {
                        stateListener.onGcError(0);
                    }
                    enterState(initState);
                    break;
                case 7:
                    Intent intent = message.obj instanceof Intent ? (Intent) message.obj : null;
                    if (intent == null) {
                        logError("handleP2pConnectionChanged:intent is null");
                    } else {
                        NetworkInfo mNetworkInfo =
                                (NetworkInfo) CollaborationUtils.readParcelableExtra(intent,
                                        WifiP2pManager.EXTRA_NETWORK_INFO);
                        boolean mIsP2pConnected = mNetworkInfo != null && mNetworkInfo.isConnected();

                        logInfo("handleP2pConnectionChanged:P2pConnected:" + mIsP2pConnected);
                        if (!mIsP2pConnected) {
                            if (stateListener != null) {
                                stateListener.onGcError(-4);
                            }
                            enterState(initState);
                        }
                    }
                    break;
                // A repeat connect request is answered with success and the existing gcInfo;
                // without gcInfo the message falls back to StateHandler, which answers 3.
                case 11:
                    if (gcInfo != null) {
                        logWarning("gc already connected");
                        reportGcConnectResult(0, gcInfo);
                        break;
                    } else {
                        return false;
                    }
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Single dispatch point for every message on the looper thread.
     */
    public final class StateHandler extends Handler {
        public StateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (currentState.processMessage(msg)) {
                return;
            }
            SinkLogHelper.appendAndLogInfo(new StringBuilder("current state:").append(currentState.stateName)
                .append(" no state handle msg "), msg.what, "onehop-WifiP2pPhyStateMachine");
            // Fallback for messages the current state did not consume: create-GO and connect-GC
            // requests get result 3 and other codes are only logged. Example: message 3 in GoState
            // yields onGoInfoResult(3, null).
            switch (msg.what) {
                case 3:
                    if (stateListener != null) {
                        stateListener.onGoInfoResult(3, null);
                    }
                    break;
                case 11:
                    reportGcConnectResult(3, null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Takes the machine explicitly; it needs init() to have set the context and manager, and
     * without a context it only logs and returns.
     */
    public static void removeGo(WifiP2pPhyStateMachine machine) {
        if (machine.context == null) {
            Log.e("onehop-WifiP2pPhyStateMachine", "remove go failed, context is null");
            return;
        }
        machine.magicLinkManager.removeGroup(new RemoveGroupListener(), false);
    }

    /**
     * Turns platform callbacks into handler messages, so each reaction to them runs on the looper
     * thread in the current state.
     */
    public final class MagicLinkP2pStateListener implements MediaCallback {
        @Override
        public void onStatusChanged(int status) {
            if (status == 1) {
                sendMessage(1, 0, null);
            } else if (status == 3) {
                sendMessage(2, 0, null);
            }
        }

        @Override
        public void onResult(int status) {
            // Result 2 becomes the connected message 5, 1 the connecting message 15, and 3 a
            // failure message 6 with -4; other values are only logged.
            if (status == 2) {
                sendMessage(5, 0, null);
            } else if (status == 1) {
                sendMessage(15, 0, null);
            } else if (status == 3) {
                sendMessage(6, -4, null);
            } else {
                Log.w("onehop-WifiP2pPhyStateMachine", "onMagicLinkP2pState, unknow state " + status);
            }
        }

        @Override
        public void onStartIntent(Intent intent) {
            // Connection-changed broadcast, handled as message 7 by whichever state is current.
            sendMessage(7, 0, intent);
        }

        @Override
        public void onStopIntent(Intent intent) {
            // Routed as message 12, which GcConnectingState reads as an interface-created intent.
            sendMessage(12, 0, intent);
        }
    }

    /**
     * Runs onExit of the old state, then onEnter of the new one; states are matched by name
     * ignoring case, so entering the current state does nothing.
     */
    public void enterState(State newState) {
        Log.i("onehop-WifiP2pPhyStateMachine", "enterNewState: currentState " + currentState.stateName
            + " newState " + newState.stateName);
        if (currentState.stateName.equalsIgnoreCase(newState.stateName)) {
            return;
        }
        currentState.onExit();
        currentState = newState;
        currentState.onEnter();
    }

    /**
     * 延时发送连接失败消息，errorCode作为arg1
     */
    public static void sendDelayedMessage(WifiP2pPhyStateMachine machine, int errorCode, long delayTime) {
        StateHandler handler = machine.handler;
        if (handler == null) {
            Log.e("onehop-WifiP2pPhyStateMachine", "sendMessage but mHandler is null");
        } else {
            Log.i("onehop-WifiP2pPhyStateMachine", "send timeout msg");
            // Always message 6; the code in arg1 tells GcConnectingState whether this is the -8
            // first timer or another code that ends the attempt.
            handler.sendMessageDelayed(handler.obtainMessage(6, errorCode, 0, null), delayTime);
        }
    }

    /**
     * Posts to the back of the queue, so the message is handled after the current one, in
     * whichever state is current then.
     */
    public void sendMessage(int what, int arg1, Object obj) {
        Handler handler = this.handler;
        if (handler == null) {
            Log.e("onehop-WifiP2pPhyStateMachine", "sendMessage but mHandler is null");
        } else {
            handler.sendMessage(handler.obtainMessage(what, arg1, 0, obj));
        }
    }

    /**
     * Entry point for a GC join: checks Wi-Fi (-6) and that init() supplied the manager and
     * channel (-3), then asks for the current group info through a GroupStateListener holding the
     * request and autoAccept.
     */
    public void connect(ConnWifiP2pSetupRequest request, int autoAccept) {
        Log.i("onehop-WifiP2pPhyStateMachine", "connect ");
        if (!WifiUtils.isWifiEnabled(context)) {
            Log.e("onehop-WifiP2pPhyStateMachine", "connect p2p fail, wifi disabled");
            reportGcConnectResult(-6, null);
        } else if (p2pManager == null || p2pChannel == null) {
            Log.e("onehop-WifiP2pPhyStateMachine", "checkP2pIsEnable: mWifiP2pManager or mWifiP2pChannel is null");
            reportGcConnectResult(-3, null);
        } else {
            p2pManager.requestGroupInfo(p2pChannel, new GroupStateListener(this, autoAccept, request));
        }
    }

    /**
     * Frees the interface address first, even when the group itself cannot be removed for lack of
     * a context.
     */
    public void removeGcGroup(String interfaceName) {
        WifiP2pHandoffManager.releaseIpAddr(interfaceName);
        if (context == null) {
            Log.e("onehop-WifiP2pPhyStateMachine", "remove gc failed, context is null");
        } else {
            magicLinkManager.removeGc(interfaceName, new RemoveGcGroupListener(), false);
        }
    }

    /**
     * With no listener, as after destroy(), the result is only logged.
     */
    public void reportGcConnectResult(int result, GcInfo gcInfo) {
        StateMachineListener handoffStateListener = stateListener;
        if (handoffStateListener != null) {
            handoffStateListener.onGcConnectResult(result, gcInfo);
        } else {
            Log.e("onehop-WifiP2pPhyStateMachine", "reportGcConnectResult: fail, mStateMachineListener is null");
        }
    }

    /**
     * Posts removal as message 8, so it acts in the current state: removal in CreatingGroupState
     * or GoState, an immediate 0 in InitState, and only the fallback log elsewhere.
     */
    public void sendRemoveGo() {
        sendMessage(8, 0, null);
    }

    /**
     * Posts removal as message 10: removal in GcState, -9 in InitState, and only the fallback log
     * elsewhere.
     */
    public void sendRemoveGc() {
        sendMessage(10, 0, null);
    }
}
