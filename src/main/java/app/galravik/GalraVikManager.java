/*
 * Shares this device's internet connection with a peer over a point-to-point link. Requests arrive
 * as messages on a private handler thread. The handler checks the active network, asks the
 * distributed gateway API to enable or disable sharing on the interface that holds the handoff
 * data-path address, and reports results to the listener as GalraVikResponse objects. Enable and
 * disable attempts retry through handler messages, one second apart, up to three times. A gateway
 * state callback and a ConnectivityManager callback post back into the same handler, either
 * scheduling a network-type report, a delayed exit-type response or a delayed disable.
 */
package app.galravik;

import app.handoff2.TextHelper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.app.HiTrace;
import com.huawei.distributedgw.DistributedGatewayManagerEx;
import com.huawei.distributedgw.DistributedGatewayStateCallback;
import com.huawei.distributedgw.InternetBorrowingRequestEx;
import com.huawei.distributedgw.InternetSharingRequestEx;
import com.huawei.pcassistant.adapter.dft.PadCastHitraceManager;
import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.contentshare.hotspot.HotspotUtils;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff.channel.ModelChannel;
import app.handoff12.HandoffConnMgr;
import handoff4.PadCommonUtils;
import handoff8.HandoffActionConsumer;
import util.IpManager;
import util.LogUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Optional;

public final class GalraVikManager {
    public ConnectivityManager connectivityManager;
    public Context context;
    /**
     * Counts failed enable calls. enableSharing gives up once this reaches 3, and it is reset on
     * success, on giving up, on an already-running share and when the gateway API is missing.
     */
    public int enableRetryCount = 0;
    /**
     * Counts failed disable calls, with the same limit of 3 as enabling; every terminal disable
     * path resets it to 0.
     */
    public int disableRetryCount = 0;
    /**
     * Set by onSharingStarted and nulled when sharing stops; message 6 sends nothing while it is
     * null.
     */
    public String p2pIfName;
    /**
     * Gateway address given to onSharingStarted; disableSharing puts it back on the stop request
     * as the request IP.
     */
    public String hostIp;
    /**
     * Receiver of every response; while it is null, sendResponse builds the response and drops it.
     */
    public ModelChannel listener = null;
    /**
     * Marks that networkCallback is registered, so registerNetworkCallback can unregister it
     * before registering again.
     */
    public boolean callbackRegistered = false;
    /**
     * True from a successful enable until a stop; onSharingStateChanged only reacts to transitions
     * while it is set.
     */
    public boolean isNetSharing = false;
    /**
     * Exit type before and after the latest state-1 gateway notification, -1 meaning none; the
     * pair chooses the callback's reaction.
     */
    public int prevExitType = -1;
    public int exitIfaceType = -1;
    public GalraVikHandler handler = null;
    public WifiManager wifiManager;
    public static final String TAG = TextHelper.appendSimpleName(GalraVikManager.class, TextHelper.startBuilder("GalraVikSourceManager."));

    static {
        Collections.unmodifiableList(Arrays.asList("p2p-wlan", "p2p-eth0", "p2p-p2p", "p2p0", "wlan", "eth0"));
    }

    public static GalraVikManager instance = null;

    /**
     * Either system service stays null if the returned object is not the expected type. The
     * handler thread is started and the handler assigned before the callback is registered,
     * because onAvailable posts to the handler and would find it null otherwise.
     */
    public GalraVikManager(Context mContext) {
        context = mContext;
        Object systemService = mContext.getSystemService("wifi");
        if (systemService instanceof WifiManager) {
            wifiManager = (WifiManager) systemService;
        }
        Object connectivityService = context.getSystemService("connectivity");
        if (connectivityService instanceof ConnectivityManager) {
            connectivityManager = (ConnectivityManager) connectivityService;
        }
        HandlerThread thread = new HandlerThread("sourceGalraVik");
        thread.setUncaughtExceptionHandler(new UncaughtHandler());
        thread.start();
        handler = new GalraVikHandler(thread.getLooper());
        if (!callbackRegistered) {
            registerNetworkCallback();
        }
    }

    /**
     * Debounces network changes: each call cancels a pending message 8 and posts a new one 15
     * seconds out. A burst of changes therefore yields a single report of the network type, sent
     * with request type 8.
     */
    public static void notifyNetworkChanged(GalraVikManager manager) {
        manager.handler.removeMessages(8);
        manager.handler.sendEmptyMessageDelayed(8, 15000L);
        LogUtils.logInfo(TAG, "notifyNetWorkStateChanged");
    }

    /**
     * Maps the active network to the codes used in responses. It returns -1 with no connectivity
     * manager, no capabilities or no internet capability (12). It returns 1 for Wi-Fi (transport
     * 1) that HotspotUtils allows sharing, 9 for other Wi-Fi, 0 for cellular (transport 0), and -1
     * otherwise. Wi-Fi is tested first, so a network with both transports yields 1 or 9.
     */
    public final int getActiveNetType() {
        ConnectivityManager manager = connectivityManager;
        if (manager == null) {
            Log.e(TAG, "mConnectivityManager is null");
            return -1;
        }
        Network activeNetwork = manager.getActiveNetwork();
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        if (networkCapabilities == null) {
            Log.e(TAG, "networkCapabilities is null");
            return -1;
        } else if (!networkCapabilities.hasCapability(12)) {
            return -1;
        } else {
            if (networkCapabilities.hasTransport(1)) {
                return HotspotUtils.isSupportShareWlan(wifiManager) ? 1 : 9;
            }
            if (networkCapabilities.hasTransport(0)) {
                return 0;
            }
            return -1;
        }
    }

    /**
     * arg2 captures exitIfaceType now, not when the message runs. Removing any pending 6 first
     * means only the latest exit type is sent, five seconds after the last change.
     */
    public final void scheduleSendResponse() {
        Message obtainMessage = Message.obtain();
        obtainMessage.what = 6;
        obtainMessage.arg1 = 6;
        obtainMessage.arg2 = exitIfaceType;
        handler.removeMessages(6);
        handler.sendMessageDelayed(obtainMessage, 5000L);
    }

    /**
     * When a callback is marked registered it is unregistered first, and an
     * IllegalArgumentException from the platform is only logged. Then networkCallback is
     * registered for a request built with no added criteria.
     */
    public final void registerNetworkCallback() {
        ConnectivityManager manager;
        if (callbackRegistered && (manager = connectivityManager) != null) {
            try {
                manager.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "stop IllegalArgumentException");
            }
            callbackRegistered = false;
        }
        callbackRegistered = true;
        NetworkRequest request = new NetworkRequest.Builder().build();
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    /**
     * Message 10 sends code 0 for request type 1. The retry count is reset so a later enable
     * starts from zero.
     */
    public final void onSharingStarted(String p2pIfName, String hostIp) {
        this.p2pIfName = p2pIfName;
        this.hostIp = hostIp;
        isNetSharing = true;
        TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("start net sharing successfully! mIsNetSharing = "), isNetSharing, TAG);
        handler.sendEmptyMessage(10);
        enableRetryCount = 0;
    }

    /**
     * For example, a successful enable goes out as code 0 and type 1, and a failed one as code -1
     * and type 1.
     */
    public final void sendResponse(int responseCode, int requestType) {
        GalraVikResponse response = new GalraVikResponse();
        response.responseCode = responseCode;
        response.requestType = requestType;
        if (listener != null) {
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("send net sharing response requestType:").append(response.requestType).append(" responseCode"), response.responseCode, TAG);
            listener.send(response);
        }
    }

    /**
     * Runs on the handler thread, both for request type 1 and for retry message 12. It finds the
     * interface whose IPv4 address equals the handoff data-path address and takes that interface's
     * first IPv4 address. From that address it derives the gateway IP, then asks the gateway API
     * to share on the interface. Any lookup failure posts message 11, which sends code -1 for type
     * 1.
     */
    public final void enableSharing() {
        String ifName;
        PadCastHitraceManager.PadCastHitraceManagerHolder.INSTANCE.getTraceId(PadCastHitraceManager.TraceBusinessId.GALRAVIK_TRACE).ifPresent(HandoffActionConsumer.HIGH_TRACE_SET_ID);
        String dataPathIp = HandoffConnMgr.getInstance().mDataPathAddr;
        ChannelType channelType = PadCommonUtils.DEFAULT_CHANNEL;
        // find the interface that carries the data path address
        Optional<NetworkInterface> p2pInterface = Optional.empty();
        // An empty address leaves p2pInterface empty, which ends in failure message 11 below.
        if (TextUtils.isEmpty(dataPathIp)) {
            Log.e("Handoff-PAD-CommonUtils", "ip is null or empty");
        } else {
            try {
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                // The label lets the first match leave both loops, so the earliest interface in
                // enumeration order wins.
                search:
                while (networkInterfaces.hasMoreElements()) {
                    NetworkInterface iface = networkInterfaces.nextElement();
                    LogUtils.logInfo("Handoff-PAD-CommonUtils", "network interface: " + iface.getDisplayName());
                    Enumeration<InetAddress> inetAddresses = iface.getInetAddresses();
                    while (inetAddresses.hasMoreElements()) {
                        InetAddress inetAddress = inetAddresses.nextElement();
                        if (inetAddress instanceof Inet4Address && TextUtils.equals(dataPathIp, inetAddress.getHostAddress())) {
                            p2pInterface = Optional.of(iface);
                            break search;
                        }
                    }
                }
            } catch (SocketException e) {
                // A socket failure is treated as no matching interface.
                Log.e("Handoff-PAD-CommonUtils", "findNetworkInterfaceByIp exception");
            }
        }
        if (!p2pInterface.isPresent()) {
            Log.e(TAG, "p2pIf is null");
            ifName = "";
        } else {
            ifName = p2pInterface.get().getName();
        }
        LogUtils.logInfo(TAG, "try to enable Internet sharing. p2pIfName:" + ifName);
        // An empty name covers both a missing interface and a blank name; either way only message
        // 11 is posted.
        if (TextUtils.isEmpty(ifName)) {
            Log.e(TAG, "p2pIfName is null,please check it.");
            handler.sendEmptyMessage(11);
            return;
        }
        // The empty-name check above returns whenever the Optional is empty, so it holds an
        // interface here.
        NetworkInterface p2pIf = p2pInterface.get();
        Optional<String> ifAddress = Optional.empty();
        if (p2pIf != null) {
            // The first IPv4 entry in the interface's address list is used; IPv6 entries are
            // skipped.
            Iterator<InterfaceAddress> it = p2pIf.getInterfaceAddresses().iterator();
            while (it.hasNext()) {
                InterfaceAddress interfaceAddress = it.next();
                if (interfaceAddress.getAddress() instanceof Inet4Address) {
                    ifAddress = Optional.ofNullable(interfaceAddress.getAddress().getHostAddress());
                    break;
                }
            }
        } else {
            Log.e(TAG, "fail to get ip address");
        }
        if (!ifAddress.isPresent()) {
            Log.e(TAG, "nfa is null");
            handler.sendEmptyMessage(11);
            return;
        }
        // IpManager derives the gateway address from the interface address. On success it is
        // stored as hostIp for the later stop request.
        String gatewayIp = IpManager.getGatewayIp(ifAddress.get());
        InternetSharingRequestEx request = new InternetSharingRequestEx(1, ifName);
        request.setRequestIp(gatewayIp);
        // Here the name only feeds the log line: 0 maps to rmnet0, 1 to wlan0, and anything else
        // stays invalid.
        String exitIfaceName = "invalid";
        switch (getActiveNetType()) {
            case 0:
                exitIfaceName = "rmnet0";
                break;
            case 1:
                exitIfaceName = "wlan0";
                break;
        }
        LogUtils.logInfo(TAG, "active If is " + exitIfaceName);
        // A share that is already running counts as success. It posts message 10 and resets the
        // retry count, with no enable call and no state callback registration.
        if (DistributedGatewayManagerEx.isInternetSharing(request)) {
            handler.sendEmptyMessage(10);
            enableRetryCount = 0;
            Log.e(TAG, "network sharing is already running");
            return;
        }
        // stateCallback is registered before the enable call, so state changes caused by that call
        // can reach onSharingStateChanged.
        DistributedGatewayManagerEx.regStateCallback(stateCallback);
        TextHelper.logDebugBuilderInt(new StringBuilder().append("enableGalraVikRetryTime = "), enableRetryCount, TAG);
        // With counts 0, 1 and 2 an enable call is made, and each failure increments the count and
        // reposts 12 after one second. That allows three calls; on the entry with count 3, failure
        // is reported and the count reset.
        if (enableRetryCount < 3) {
            try {
                if (DistributedGatewayManagerEx.enableInternetSharing(1, ifName)) {
                    onSharingStarted(ifName, gatewayIp);
                } else {
                    enableRetryCount++;
                    handler.sendEmptyMessageDelayed(12, 1000L);
                }
            } catch (NoSuchMethodError | NoClassDefFoundError e) {
                Log.e(TAG, "DistributedGatewayManagerEx enableInternetSharing method not exist.");
                handler.sendEmptyMessage(11);
                enableRetryCount = 0;
            }
        } else {
            handler.sendEmptyMessage(11);
            enableRetryCount = 0;
            Log.e(TAG, "start net sharing failed");
            HiTrace.clearId();
        }
    }

    /**
     * Stops sharing using the stored interface and address, with the current exit interface name
     * set on the request. The stopFromMobile flag travels in the message obj through retry message
     * 15 into success message 13. There it selects response type 4 when true and 2 when false. If
     * sharing is not running, the stop counts as already done: state is cleared and success is
     * posted. Three failed calls end in message 14, which sends -1 for type 2.
     */
    public final void disableSharing(Boolean stopFromMobile) {
        SinkLogHelper.appendAndLog(TextHelper.startBuilder("try to stop Internet sharing. p2pif:"), p2pIfName, TAG);
        PadCastHitraceManager.PadCastHitraceManagerHolder.INSTANCE.getTraceId(PadCastHitraceManager.TraceBusinessId.GALRAVIK_TRACE).ifPresent(HandoffActionConsumer.HIGH_TRACE_SET_ID_ALT2);
        // If sharing was never started, p2pIfName and hostIp are null and the request is built
        // from those nulls.
        InternetSharingRequestEx request = new InternetSharingRequestEx(1, p2pIfName);
        request.setRequestIp(hostIp);
        String exitIfaceName = "invalid";
        switch (getActiveNetType()) {
            case 0:
                exitIfaceName = "rmnet0";
                break;
            case 1:
                exitIfaceName = "wlan0";
                break;
        }
        request.setExitIfaceName(exitIfaceName);
        if (!DistributedGatewayManagerEx.isInternetSharing(request)) {
            Log.e(TAG, "net sharing is already shutdown");
            disableRetryCount = 0;
            Message obtainMessage = Message.obtain();
            obtainMessage.what = 13;
            obtainMessage.obj = stopFromMobile;
            handler.sendMessage(obtainMessage);
            disableRetryCount = 0;
            // Clearing these makes any pending message 6 send nothing and restarts exit-type
            // tracking from -1 for the next share.
            p2pIfName = null;
            hostIp = null;
            prevExitType = -1;
            exitIfaceType = -1;
            isNetSharing = false;
        } else if (disableRetryCount < 3) {
            try {
                if (DistributedGatewayManagerEx.disableInternetSharing(request)) {
                    DistributedGatewayManagerEx.regStateCallback(stateCallback);
                    p2pIfName = null;
                    hostIp = null;
                    prevExitType = -1;
                    exitIfaceType = -1;
                    isNetSharing = false;
                    LogUtils.logInfo(TAG, "stop net sharing successfully mIsNetSharing = " + isNetSharing);
                    disableRetryCount = 0;
                    Message stoppedMessage = Message.obtain();
                    stoppedMessage.what = 13;
                    stoppedMessage.obj = stopFromMobile;
                    handler.sendMessage(stoppedMessage);
                    return;
                }
            } catch (NoSuchMethodError | NoClassDefFoundError e) {
                Log.e(TAG, "DistributedGatewayManagerEx enableInternetSharing method not exist.");
                disableRetryCount = 0;
                handler.sendEmptyMessage(14);
                return;
            }
            // Reached only when disableInternetSharing returns false; the flag is kept in obj for
            // the retry.
            disableRetryCount++;
            Message retryMessage = Message.obtain();
            retryMessage.what = 15;
            retryMessage.obj = stopFromMobile;
            handler.sendMessageDelayed(retryMessage, 1000L);
        } else {
            disableRetryCount = 0;
            handler.sendEmptyMessage(14);
            HiTrace.clearId();
            Log.e(TAG, "stop net sharing failed");
        }
    }

    /**
     * Processes every posted message on the sourceGalraVik thread. Message 1 carries a
     * GalraVikRequest, 5 and 15 disable sharing, and 6 sends a delayed exit-type response. Message
     * 8 reports the network type, 10 and 11 report enable success or failure, 12 retries enabling,
     * and 13 and 14 report stop success or failure.
     */
    public final class GalraVikHandler extends Handler {
        public GalraVikHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("MobileServerHandler receive message "), msg.what, TAG);
            switch (msg.what) {
                case 1:
                    Object obj = msg.obj;
                    if (obj instanceof GalraVikRequest) {
                        GalraVikRequest request = (GalraVikRequest) obj;
                        if (request == null) {
                            Log.e(TAG, "GalraVikRequest request is null");
                            return;
                        }
                        PadCastHitraceManager.PadCastHitraceManagerHolder.INSTANCE.getTraceId(PadCastHitraceManager.TraceBusinessId.GALRAVIK_TRACE).ifPresent(HandoffActionConsumer.HIGH_TRACE_SET_ID_ALT);
                        int netType = getActiveNetType();
                        LogUtils.logInfo(TAG, TextHelper.startBuilder("handle wifi direct. requestType is ").append(request.requestType).append(" netType = ").append(netType).toString());
                        int requestType = request.requestType;
                        // Type 1 enables only on cellular (type 0) where Wi-Fi sharing is
                        // supported; in every other case -1 is returned for type 1.
                        if (requestType == 1) {
                            if (netType != 0) {
                                Log.e(TAG, "current net work is not cell. not support share");
                                sendResponse(-1, request.requestType);
                                return;
                            } else if (!HotspotUtils.isSupportShareWlan(wifiManager)) {
                                Log.e(TAG, "error: this network can't be shared to other device");
                                sendResponse(-1, request.requestType);
                            } else {
                                enableSharing();
                                if (!callbackRegistered) {
                                    registerNetworkCallback();
                                }
                            }
                        } else if (requestType == 2) {
                            // Passing false means a successful stop answers with request type 2
                            // rather than 4.
                            disableSharing(false);
                            SinkLogHelper.appendAndLog(new StringBuilder().append("stop internet sharing: p2pIfName:"), p2pIfName, TAG);
                        } else if (requestType == 3) {
                            LogUtils.logInfo(TAG, "get mobile net work type.");
                            // The network type code itself becomes the response code, for example
                            // 0 for cellular or -1 for no usable network.
                            sendResponse(getActiveNetType(), request.requestType);
                            return;
                        } else {
                            LogUtils.logInfo(TAG, "the network is not to share to pad.");
                            // Any unrecognised request type gets code -90.
                            sendResponse(-90, request.requestType);
                        }
                        HiTrace.clearId();
                        return;
                    }
                    Log.e(TAG, "MSG_HOTSPOT_RESPONSE object not instanceof HotspotResponse");
                    return;
                case 5:
                    // Posted by the state callback five seconds after sharing stops or the exit
                    // moves off Wi-Fi. Passing true makes a successful stop answer with type 4.
                    disableSharing(true);
                    return;
                case 6:
                    int pendingRequestType = msg.arg1;
                    int exitType = msg.arg2;
                    // A response scheduled before a stop is dropped, because stopping nulls
                    // p2pIfName.
                    if (p2pIfName != null) {
                        LogUtils.logInfo(TAG, "phone onSharingStateChanged, sendNetSharingResponse");
                        sendResponse(exitType, pendingRequestType);
                        return;
                    }
                    return;
                case 8:
                    int phoneNetWorkType = getActiveNetType();
                    LogUtils.logInfo(TAG, "send mobile netWork type to pad netType :" + phoneNetWorkType);
                    sendResponse(phoneNetWorkType, 8);
                    return;
                case 10:
                    sendResponse(0, 1);
                    return;
                case 11:
                    sendResponse(-1, 1);
                    return;
                case 12:
                    enableSharing();
                    return;
                case 13:
                    LogUtils.logInfo(TAG, "handleStopSuccessMsg");
                    Object stopFlag = msg.obj;
                    boolean stopFromMobile;
                    if (stopFlag instanceof Boolean) {
                        stopFromMobile = (Boolean) stopFlag;
                        SinkLogHelper.logStringAndFlag("handleStopSuccessMsg stopFromMobile = ", stopFromMobile, TAG);
                    } else {
                        // A missing or non-Boolean obj counts as not from mobile, so the answer
                        // uses type 2.
                        stopFromMobile = false;
                    }
                    if (stopFromMobile) {
                        LogUtils.logInfo(TAG, "phone onSharingStateChanged, sendNetSharingResponse");
                        sendResponse(0, 4);
                        return;
                    }
                    sendResponse(0, 2);
                    return;
                case 14:
                    sendResponse(-1, 2);
                    return;
                case 15:
                    Object retryFlag = msg.obj;
                    boolean retryFromMobile = retryFlag instanceof Boolean ? ((Boolean) retryFlag).booleanValue() : false;
                    disableSharing(retryFromMobile);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Every non-null notification first restarts the 15-second network-type report. State 1 shifts
     * the exit types. While sharing, state 0 schedules a disable in five seconds, as does Wi-Fi
     * moving to cellular or to type 9. A first exit of 0 (-1 to 0) or a move from cellular to
     * Wi-Fi (0 to 1) schedules the exit-type response. For example, after enabling on cellular,
     * state 1 with exit 0 gives -1 to 0, and code 0 is sent five seconds later.
     */
    public final DistributedGatewayStateCallback stateCallback = new DistributedGatewayStateCallback() {
        public final void onSharingStateChanged(InternetSharingRequestEx internetSharingRequestEx, int state) {
            if (internetSharingRequestEx == null) {
                Log.e(TAG, "internetSharingRequestEx is null");
                return;
            }
            notifyNetworkChanged(GalraVikManager.this);
            int exitType = internetSharingRequestEx.getExitIfaceType();
            TextHelper.logDebugStringInt("phone sharing state changed, state = ", state, TAG);
            if (state == 1) {
                prevExitType = exitIfaceType;
                exitIfaceType = exitType;
            }
            if (isNetSharing) {
                if (state == 0) {
                    LogUtils.logInfo(TAG, "phone sharing stop");
                    handler.removeMessages(5);
                    handler.sendEmptyMessageDelayed(5, 5000L);
                } else if (prevExitType == -1 && exitIfaceType == 0) {
                    LogUtils.logInfo(TAG, "after net share request success");
                    scheduleSendResponse();
                } else if (prevExitType == 0 && exitIfaceType == 1) {
                    LogUtils.logInfo(TAG, "phone sharing type changed CELL-WIFI");
                    scheduleSendResponse();
                } else if (prevExitType == 1 && (exitIfaceType == 0 || exitIfaceType == 9)) {
                    LogUtils.logInfo(TAG, "WIFI- CELL and WIFI - ENTRY_WIFI");
                    handler.removeMessages(5);
                    handler.sendEmptyMessageDelayed(5, 5000L);
                } else if (prevExitType == 1 && exitIfaceType == 1) {
                    LogUtils.logInfo(TAG, "WIFI- WIFI ignore this scene");
                } else {
                    LogUtils.logInfo(TAG, "un care state change");
                }
            }
        }

        // Borrowing changes are only logged.
        public final void onBorrowingStateChanged(InternetBorrowingRequestEx borrowRequest, int state) {
            TextHelper.logDebugStringInt("phone borrowing state changed, state =", state, TAG);
        }
    };
    /**
     * Availability and loss of any network both restart the debounced network-type report.
     */
    public final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public final void onAvailable(Network nw) {
            super.onAvailable(nw);
            notifyNetworkChanged(GalraVikManager.this);
        }

        @Override
        public final void onLost(Network network) {
            super.onLost(network);
            LogUtils.logInfo(TAG, "network onLost");
            notifyNetworkChanged(GalraVikManager.this);
        }
    };
}
