/*
 * Serves a PC's requests to share the phone's internet, either through the phone's own Wi-Fi
 * hotspot or through a Wi-Fi Direct link whose sharing is turned on and off with
 * DistributedGatewayManagerEx. Each request is posted to a dedicated handler thread, which
 * dispatches on the request mode to open, close or query a share, and every result goes back to
 * the PC as a packet through the ServiceCallback. Broadcast receivers, a gateway state callback, a
 * network callback, a phone state listener and a settings observer update shared fields such as
 * the sharing state, exit interface type, pending flag and capability. Those fields decide when
 * sharing is re-enabled, retried or reported as a network type. startListening must register these
 * listeners before their events can arrive, and stopListening removes them again.
 */
package com.huawei.pcassistant.contentshare.hotspot;

import app.handoff11.AppLogger;
import handoff4.ChannelConfig;
import handoff4.PadCommonUtils;
import com.huawei.pcassistant.adapter.session.ChannelType;
import handoff.protocol.ChipCapabilities;
import app.handoff.ConnectPcManager;
import app.handoff2.TextHelper;
import pcinfo.PcDeviceInfo;
import protocol.CounterMessage;
import protocol.HotspotRequest;
import protocol.TripleStringMessage;
import app.handoff.service.ServiceCallback;
import app.session.SessionServerManager;
import util.CryptoException;
import util.HandoffSecurity;
import util.LogUtils;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.distributedgw.DistributedGatewayManagerEx;
import com.huawei.distributedgw.DistributedGatewayStateCallback;
import com.huawei.distributedgw.InternetBorrowingRequestEx;
import com.huawei.distributedgw.InternetSharingRequestEx;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One instance owns a HandlerThread and a HotspotHandler bound to it, and the MSG_ ids and other
 * message ids below are the what values that handler switches on.
 */
public final class HotspotServer {
    private static final String TAG = "Handoff-HotspotServerNew";

    // judge hotspot network type time
    private static final int CLOSE_HOTSPOT_REQUEST_DELAY = 5000;

    // retry time
    private static final int INTERVAL_RETRY_TIME = 3000;

    /**
     * Delay in milliseconds between starting Wi-Fi Direct sharing and the
     * MSG_SEND_HOTSPOT_CONNECT_PC_ERROR timeout; the sharing callback removes that message if a
     * usable answer arrives first.
     */
    private static final int OPEN_FAIL_REQUEST_DELAY = 5000;

    // begin the retry time
    private static final int RETRY_MESSAGE = 11;

    /**
     * Handler message that carries in arg1 a network type to forward to the PC;
     * handleConnectivityChange posts it while sharing is on.
     */
    private static final int WIFI_DIRECT_MESSAGE = 12;

    // default data subscription action
    private static final String ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED =
            "android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED";

    /**
     * Number of default-data-subscription broadcasts counted in simState while sharing is on
     * before sharing is re-enabled; for example the second such broadcast resets simState to 0 and
     * calls sendCapabilitiesChanged.
     */
    private static final int DATA_ENABLE_CHANGE_COUNTER = 2;

    /**
     * Message id to close wifi ap.
     */
    private static final int MSG_CLOSE_WIFI_AP = 1;

    // Message id to close wifi ap automatically.
    private static final int MSG_CLOSE_WIFI_AP_END = 2;

    // Message id to process hotspot request.
    private static final int MSG_ON_RECEIVE_HOTSPOT_REQUEST = 3;

    // hotspot connect message
    private static final int MSG_ON_RECEIVE_HOTSPOT_STATE_CHANGED = 8;

    // Message id to judge hotspot network type .
    private static final int MSG_JUDGE_HOTSPOT_NETWORK_TYPE = 5;

    /**
     * Handler message that calls enableInternetSharingEx with the current p2pIfName, both from the
     * settings observer and from the capability and re-enable paths.
     */
    private static final int MSG_SEND_CAPABILITIES_CHANGED = 10;

    /**
     * Handled the same way as MSG_JUDGE_HOTSPOT_NETWORK_TYPE, sending network type -1 to the PC.
     */
    private static final int MSG_JUDGE_HOTSPOT_NETWORK_TYPE_FAIL = 6;

    /**
     * Timeout message posted when Wi-Fi Direct sharing is started; if it is handled,
     * responseWifiDirectOpenError reports -85 and disables sharing on the interface.
     */
    private static final int MSG_SEND_HOTSPOT_CONNECT_PC_ERROR = 7;

    // the field of judge hotspot network type retry
    private static final int MSG_JUDGE_HOTSPOT_NETWORK_TYPE_RETRY = 9;
    /**
     * Handler message that stops listening and then releases whatever hotspot or Wi-Fi Direct
     * share is recorded in shareType.
     */
    private static final int MSG_REMOVE_LISTENING = 13;

    /**
     * Value written into the name, host and path fields of every response built by
     * sendShareNetworkResponse.
     */
    private static final String NA = "NA";

    // default error response
    private static final int DEFAULT_ERROR_RESPONSE = -80;

    /**
     * Wi-Fi Direct interface name passed to every DistributedGatewayManagerEx call; it is static
     * and is not assigned anywhere in this class. Null, "none" or empty means no interface, which
     * handleWifiDirectRequest answers with -87.
     */
    public static String p2pIfName;

    /**
     * Set when the PC reports a successful hotspot connection
     * (MSG_ON_RECEIVE_HOTSPOT_STATE_CHANGED with sequence 0) and cleared by stopListening;
     * judgeHotspotNetworkType does nothing while it is false.
     */
    public boolean isPcHotspotOpen = false;
    public boolean isWifiDirectOpen = false;
    /**
     * Set when the gateway reports state 1 for a share this class started; releaseHotspotResource
     * disables sharing only while it is true.
     */
    public boolean isWifiDirectSharing = false;
    /**
     * Network type last chosen by judgeHotspotNetworkType: 2 for exit type 1 and 1 for exit type
     * 0. startListening resets it to 0, and onSharingStateChanged checks it for 2 when deciding
     * whether to re-enable.
     */
    public int networkType;

    public WifiManager wifiManager = null;
    public ConnectivityManager connectivityManager = null;

    public Context context = null;
    /**
     * Receives every outgoing packet through onPacket, plus the onConnect and onDisconnect notices
     * sent around opening and closing Wi-Fi Direct sharing.
     */
    public ServiceCallback eventSink;

    /**
     * Last state from onSharingStateChanged; the code treats 1 as sharing on and 0 as sharing off
     * when it decides on retries and pending re-enables.
     */
    public int sharingState;
    /**
     * Exit interface type from the last sharing callback, kept so that a later PC success message
     * can judge the network type with it.
     */
    public int exitIfaceType;

    // the network type of mobile data net
    public int sharingNetType;
    /**
     * Obtained in startListening; stopListening uses it to stop phoneListener.
     */
    public TelephonyManager telephonyManager;
    /**
     * A new listener is created on each startListening and registered with the telephony manager
     * when one is available.
     */
    public HotspotPhoneStateListener phoneListener;

    public boolean isRunning;

    /**
     * Counts default-data-subscription broadcasts while sharing is on; it goes back to 0 once it
     * reaches DATA_ENABLE_CHANGE_COUNTER.
     */
    public int simState;
    /**
     * Marks that sharing should be re-enabled once the network callback sees the capability while
     * sharingState is 0; connectivity and subscription changes set it.
     */
    public boolean pendingSharing;
    /**
     * Remaining re-enable attempts for RETRY_MESSAGE. Retries happen only while it is above zero,
     * and this class only decrements it or sets it to zero.
     */
    public int retryTime;
    /**
     * Latest result of hasCapability(16) from the network callback; it keeps its previous value
     * when the callback passes null capabilities.
     */
    public boolean hasNetworkCapability;

    public boolean isMobileDataEnabled;

    /**
     * True once Wi-Fi Direct sharing is known to be on, either already on or state 1 with exit
     * type 0 or 1. It switches onSharingStateChanged to its re-enable branch, and closing or
     * stopListening clears it.
     */
    public boolean isInternetSharing;

    /**
     * Rebuilt on every startListening call with the set of actions wifiStateReceiver handles.
     */
    public IntentFilter intentFilter;
    /**
     * Station count from the last hotspot join or leave broadcast; a nonzero count makes an
     * automatic close leave the hotspot running.
     */
    public int mWifiConnectNum;
    /**
     * PC parameter bytes: index 15 equal to 1 selects Wi-Fi Direct for mode 0, and index 29
     * chooses between -91 and -90 when WLAN sharing is unsupported.
     */
    public byte[] paramBytes;
    /**
     * The share that is currently open, or null when none is; releaseHotspotResource uses it to
     * choose how to close and then clears it.
     */
    public OneHopNetworkShareType shareType;
    /**
     * Taken from OneHopApplication.themeContext in startListening; stopListening unregisters the
     * observer only when this is set.
     */
    public ContentResolver contentResolver;
    /**
     * When true, the hotspot password is sent to the PC unencrypted, and mode 3 opens a client
     * session to syratecDeviceId.
     */
    public boolean isSupportSyratec;
    public String syratecDeviceId;

    /**
     * Watches the preferred_network_mode setting; each change schedules a re-enable of internet
     * sharing on the handler 5000 ms later.
     */
    public ContentObserver settingsObserver = new ContentObserver(new Handler()) {
        @Override
        public final void onChange(boolean selfChange) {
            super.onChange(selfChange);
            LogUtils.logInfo(TAG, "mNavigationBarObserver onChange");
            if (null != handler) {
                Message msg = handler.obtainMessage();
                msg.what = MSG_SEND_CAPABILITIES_CHANGED;
                handler.sendMessageDelayed(msg, 5000L);
            }
        }
    };

    /**
     * Registered by startListening for hotspot state, station join and leave, connectivity and
     * default-data-subscription broadcasts.
     */
    public final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        /**
         * onReceive
         *
         * @param context context
         * @param intent intent
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A null intent or a null action is logged and ignored.
            if (intent == null) {
                Log.w(TAG, "intent is null ");
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                Log.w(TAG, "action is null");
                return;
            }

            // Hotspot state changes are only logged here; no field is changed.
            if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                AppLogger.debug(TAG, "onReceive WifiManager.WIFI_AP_STATE_CHANGED_ACTION.");
                int wifiApState = AppLogger.getIntExtra(intent, "wifi_state", -1);
                int wifiState = AppLogger.getIntExtra(intent, "previous_wifi_state", -1);
                AppLogger.info(TAG,
                        "BroadcastReceiver wifiAp state change, wifiApState = " + wifiApState + " -- wifiState = " + wifiState);
                if (wifiApState == 13 || wifiApState == 12) {
                    AppLogger.debug(TAG, "wifiApState == WifiManager.WIFI_AP_STATE_ENABLED");
                }
                if (wifiApState == 11 && wifiState == 4) {
                    AppLogger.debug(TAG, "wifiApState == WifiManager.WIFI_AP_STATE_DISABLED");
                }
            } else if ("com.huawei.net.wifi.WIFI_AP_STA_JOIN".equals(action)
                      || "com.huawei.net.wifi.WIFI_AP_STA_LEAVE".equals(action)) {
                // A missing staCount extra reads as 0, and negative counts are dropped so
                // mWifiConnectNum keeps its last valid value.
                int wifiConnectNum = AppLogger.getIntExtra(intent, "staCount", 0);
                AppLogger.debug(TAG,
                        "onReceive action=" + action + " ,wifiConnectNum=" + wifiConnectNum + " ,mWifiConnectNum=" + mWifiConnectNum);
                if (wifiConnectNum < 0) {
                    AppLogger.warn(TAG, "onReceive: wifiConnectNum < 0");
                    return;
                }
                if (mWifiConnectNum != wifiConnectNum) {
                    mWifiConnectNum = wifiConnectNum;
                    AppLogger.info(TAG, "mWifiConnectNum:" + mWifiConnectNum);
                }

                AppLogger.debug(TAG,
                        "sendMessage action=" + action + " ,wifiConnectNum=" + wifiConnectNum + " ,mWifiConnectNum=" + mWifiConnectNum);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                handleConnectivityChange();
            } else if (ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED.equals(action)) {
                TextHelper.logDebugBuilderInt(new StringBuilder("sim state changed mIsInternetSharing : ")
                        .append(isInternetSharing).append(" mSimState : "), simState, TAG);
                if (isInternetSharing) {
                    simState++;
                }
                if (isInternetSharing && simState == DATA_ENABLE_CHANGE_COUNTER) {
                    simState = 0;
                    pendingSharing = true;
                    sendCapabilitiesChanged();
                }
            } else {
                // Registered actions that have no branch here, such as tether state changes, end
                // up in this log line.
                AppLogger.error(TAG, "unknown action: " + action);
            }
        }
    };

    public boolean isHotspotOpen = false;
    public boolean isReceiverRegistered = false;
    public boolean isPcOpen = false;

    public HotspotHandler handler = null;
    public HandlerThread handlerThread = null;

    /**
     * Registered with DistributedGatewayManagerEx in startListening; it receives the sharing state
     * of the Wi-Fi Direct share and keeps the shared fields up to date.
     */
    public DistributedGatewayStateCallback sharingCallback = new DistributedGatewayStateCallback() {
        @Override
        public final void onSharingStateChanged(InternetSharingRequestEx request, final int state) {
            int netType;
            // getExitIfaceType may be missing at runtime, in which case exit type 0 is assumed.
            try {
                netType = request.getExitIfaceType();
            } catch (NoSuchMethodError e) {
                Log.e(TAG, "getExitIfaceType method not exist.");
                netType = 0;
            }
            TextHelper.logDebugFiveParts("onSharingStateChanged state: ", state, ", netType : ", netType, TAG);
            // Stored before any branching so that handleConnectivityChange, the network callback
            // and RETRY_MESSAGE always see the latest state and type.
            sharingState = state;
            sharingNetType = netType;
            // When sharing was already on, only a drop to state 0 acts here; any other state falls
            // through to the exit-type update and the network-type judgement at the end.
            if (isInternetSharing) {
                LogUtils.logInfo(TAG, "onSharingStateChanged already open p2p share network.");
                if (state == 0) {
                    try {
                        // Sharing is turned off on the interface before the code decides whether
                        // to turn it back on.
                        DistributedGatewayManagerEx.disableInternetSharing(2, p2pIfName);
                    } catch (NoSuchMethodError | NoClassDefFoundError e) {
                        Log.e(TAG, "DistributedGatewayManagerEx disableInternetSharing method not exist.");
                    }
                    boolean isSupportShareWifi = HotspotUtils.isSupportShareWlan(wifiManager);
                    SinkLogHelper.logStringAndFlag("onSharingStateChanged isSupportShareWifi : ", isSupportShareWifi, TAG);

                    // With network type 2 and no WLAN sharing support the share counts as ended;
                    // returning here skips the exit-type update and the judgement.
                    if (!isSupportShareWifi && networkType == 2) {
                        isInternetSharing = false;
                        return;
                    }
                    // With network type 2 and the capability present, re-enable immediately.
                    // Either way the delayed judge message is queued and reports -1 unless a later
                    // judgement removes it.
                    if (hasNetworkCapability && networkType == 2) {
                        LogUtils.logInfo(TAG, "onSharingStateChanged mNetworkCapability");
                        Message message = handler.obtainMessage();
                        message.what = MSG_SEND_CAPABILITIES_CHANGED;
                        handler.sendMessage(message);
                    }
                    sendCloseHotspotRequest();
                    return;
                }
            } else {
                // Not yet sharing: state 1 means the open succeeded and 0 is sent to the PC; any
                // other state cancels the timeout, calls onConnect and reports -85.
                boolean isOpenWifiDirectSuccess = state == 1;
                LogUtils.checkModuleLoggable(TAG);
                if (isOpenWifiDirectSuccess) {
                    isWifiDirectSharing = true;
                    sendShareNetworkResponse(0, OneHopNetworkShareType.WIFI_DIRECT.getShareType());
                } else {
                    handler.removeMessages(MSG_SEND_HOTSPOT_CONNECT_PC_ERROR);
                    eventSink.onConnect();
                    sendShareNetworkResponse(-85, OneHopNetworkShareType.WIFI_DIRECT.getShareType());
                }
                // Only exit types 0 and 1 mark sharing as active and cancel the open timeout.
                if (isOpenWifiDirectSuccess && (netType == 0 || netType == 1)) {
                    isInternetSharing = true;
                    handler.removeMessages(MSG_SEND_HOTSPOT_CONNECT_PC_ERROR);
                }
            }

            // judgeHotspotNetworkType maps the exit type for the PC, but it does nothing until the
            // PC has reported its hotspot connection.
            exitIfaceType = netType;
            judgeHotspotNetworkType(netType);
        }

        @Override
        public final void onBorrowingStateChanged(InternetBorrowingRequestEx requestEx, int state) {
            // do nothing
        }
    };

    /**
     * Registered in startListening for the network request built there; its capability updates
     * drive pending re-enables.
     */
    public ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            if (null != networkCapabilities) {
                hasNetworkCapability = networkCapabilities.hasCapability(16);
            }

            TextHelper.logDebugBuilderBoolean(new StringBuilder("onCapabilitiesChanged mNetworkCapability "),
                    hasNetworkCapability, TAG);
            // A pending re-enable fires only when the capability is present and sharing is off;
            // pendingSharing is cleared first so later capability callbacks don't repeat it.
            if (hasNetworkCapability && pendingSharing && sharingState == 0) {
                pendingSharing = false;
                LogUtils.logInfo(TAG, "onSharingStateChanged mNetworkCapability");
                sendCapabilitiesChanged();
            }
        }
    };

    /**
     * Registered for Wi-Fi Direct interface-created broadcasts in startListening and unregistered
     * together with wifiStateReceiver.
     */
    public P2pInterfaceReceiver p2pReceiver = new P2pInterfaceReceiver();

    /**
     * HotspotServer constructor.
     *
     * @param appContext context of the application
     * @param eventListener callback interface to listen event
     */
    public HotspotServer(Context appContext, ServiceCallback eventListener) {
        // init context
        context = appContext;
        eventSink = eventListener;

        // init wifi manager and wifi.
        Object wifiSystemService = context.getSystemService(Context.WIFI_SERVICE);
        // A service of the wrong type leaves the field null; handleHotspot, isNetworkConnected,
        // openHotspot and closeHotspot try to fetch it again later.
        if (wifiSystemService instanceof WifiManager) {
            LogUtils.logInfo(TAG, "HotspotServerNew: mWifiManager");
            wifiManager = (WifiManager) wifiSystemService;
        }

        Object connectivitySystemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivitySystemService instanceof ConnectivityManager) {
            connectivityManager = (ConnectivityManager) connectivitySystemService;
        }
        // create handler thread.
        if (null == handlerThread) {
            // handlerThread is null on a new instance, so this block always runs; uncaught
            // exceptions on the thread go to HotspotUncaughtHandler.
            handlerThread = new HandlerThread("hotspot-server");
            handlerThread.start();
            handlerThread.setUncaughtExceptionHandler(new HotspotUncaughtHandler());
        }
        // get looper.
        Looper myLooper = handlerThread.getLooper();
        // HandlerThread.getLooper waits until the started thread has prepared its looper, so all
        // handler messages run one at a time on that thread.
        handler = new HotspotHandler(myLooper);
    }

    /**
     * On a connectivity broadcast: without WLAN sharing support and with sharing on, the PC is
     * told network type 3. Otherwise, with sharing on, state 0 marks a pending re-enable and state
     * 1 resends the mapped network type.
     */
    private void handleConnectivityChange() {
        LogUtils.logInfo(TAG, "handle ACTION_CONNECTIVITY_CHANGE action.");
        if (!HotspotUtils.isSupportShareWlan(wifiManager) && isInternetSharing) {
            if (handler != null) {
                handler.sendEmptyMessage(MSG_JUDGE_HOTSPOT_NETWORK_TYPE_RETRY);
            }
        } else {
            if (isInternetSharing && sharingState == 0) {
                pendingSharing = true;
            }
            if (isInternetSharing && sharingState == 1) {
                TextHelper.logDebugBuilderInt(new StringBuilder("mSharingNetType : "), sharingNetType, TAG);
                int hotspotNetworkType;
                // For example sharingNetType 1 posts WIFI_DIRECT_MESSAGE with arg1 2, which the
                // handler sends to the PC unchanged.
                if (sharingNetType == 0) {
                    hotspotNetworkType = 1;
                } else if (sharingNetType == 1) {
                    hotspotNetworkType = 2;
                } else {
                    hotspotNetworkType = 0;
                }
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = WIFI_DIRECT_MESSAGE;
                    msg.arg1 = hotspotNetworkType;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Runs on the handler thread for MSG_ON_RECEIVE_HOTSPOT_REQUEST and dispatches on
     * request.mode. The mode blocks are separate ifs, but none of them changes the mode, so at
     * most one runs and any other mode does nothing.
     */
    private void handleRecvHotspotRequest(HotspotRequest request) {
        if (request == null) {
            Log.e(TAG, "handleRecvHotspotRequest request is null");
            return;
        }
        TextHelper.logDebugBuilderInt(new StringBuilder("handleRecvHotspotRequest: request.hotspotType :"), request.mode, TAG);
        // Mode 2 starts listening, makes sure mobile data is on through hidden TelephonyManager
        // methods reached by reflection, then starts Wi-Fi Direct sharing directly, without the
        // WLAN support check that handleWifiDirect does.
        if (request.mode == 2) {
            startListening();

            boolean isMobileDataState;
            Context contexta = context;
            try {
                if (contexta.getSystemService(Context.TELEPHONY_SERVICE) instanceof TelephonyManager) {
                    TelephonyManager telephoneM = (TelephonyManager) contexta.getSystemService(Context.TELEPHONY_SERVICE);
                    Method getDataEnabled = null;
                    if (telephoneM != null) {
                        // getDeclaredMethod looks only at the runtime class itself and not its
                        // superclasses; a lookup failure counts as mobile data off.
                        getDataEnabled = telephoneM.getClass().getDeclaredMethod("getDataEnabled");
                    }
                    // invoke runs twice here; the first call only checks that the result is a
                    // Boolean.
                    if (getDataEnabled != null && getDataEnabled.invoke(telephoneM) instanceof Boolean) {
                        isMobileDataState = (Boolean) getDataEnabled.invoke(telephoneM);
                    } else {
                        isMobileDataState = false;
                    }
                } else {
                    isMobileDataState = false;
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                Log.e(TAG, "Error getting mobile data state");
                isMobileDataState = false;
            }
            if (!isMobileDataState) {
                LogUtils.logInfo(TAG, "setMobileDataState");
                TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                try {
                    // A failure to turn mobile data on is only logged, and the Wi-Fi Direct
                    // request still goes ahead.
                    Method dataEanbled = telManager.getClass().getDeclaredMethod("setDataEnabled", boolean.class);
                    if (dataEanbled != null) {
                        dataEanbled.invoke(telManager, Boolean.TRUE);
                    }
                } catch (InvocationTargetException e) {
                    Log.e(TAG, "Error setting mobile data state");
                } catch (NoSuchMethodException e) {
                    Log.e(TAG, "Error setting mobile data state");
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "Error setting mobile data state");
                }
            }
            handleWifiDirectRequest(request);
        }

        // Mode 0 uses Wi-Fi Direct only when both the phone's capability byte 15 and the PC's
        // paramBytes[15] are 1. Otherwise it takes the phone hotspot path, setting shareType first
        // so that errors report the hotspot type.
        if (request.mode == 0) {
            startListening();
            boolean isDeviceSupportWifiDirect;
            byte[] capabilities = ChipCapabilities.getCapabilities(context);
            // byte 15 of the capabilities marks wifi direct support
            byte capability = capabilities[15];
            if (capability == 1) {
                isDeviceSupportWifiDirect = true;
            } else {
                isDeviceSupportWifiDirect = false;
            }
            if (isDeviceSupportWifiDirect
                    && paramBytes != null && paramBytes.length - 1 >= 15 && paramBytes[15] == 1) {
                handleWifiDirect(request);
            } else {
                shareType = OneHopNetworkShareType.HOT_SPOT;
                LogUtils.checkModuleLoggable(TAG);
                handleHotspot(request);
            }
        }
        // Mode 1 closes: if either side lacks Wi-Fi Direct support (the phone's byte 15 or
        // PcDeviceInfo.capabilityBytes[15] not 1), the open share is released first. The Wi-Fi
        // Direct close request always follows, and then listening stops.
        if (request.mode == 1) {
            boolean isDeviceSupportWifiDirect;
            byte[] capabilities = ChipCapabilities.getCapabilities(context);
            byte capability = capabilities[15];
            if (capability == 1) {
                isDeviceSupportWifiDirect = true;
            } else {
                isDeviceSupportWifiDirect = false;
            }
            if (isDeviceSupportWifiDirect) {
                byte[] pcCapabilities = PcDeviceInfo.capabilityBytes;
                if (!(pcCapabilities != null && pcCapabilities.length - 1 >= 15 && pcCapabilities[15] == 1)) {
                    LogUtils.logInfo(TAG, "handleHotspot REQUEST_CLOSE_WIFI_AP, type = " + request.mode);
                    releaseHotspotResource();
                }
            } else {
                LogUtils.logInfo(TAG, "handleHotspot REQUEST_CLOSE_WIFI_AP, type = " + request.mode);
                releaseHotspotResource();
            }
            LogUtils.logInfo(TAG, "handleRecvHotspotRequest: stop");

            // With mode 1 this disables sharing on p2pIfName, or answers -87 when there is no
            // interface.
            handleWifiDirectRequest(request);
            stopListening();
        }

        // Mode 3 acts only when isSupportSyratec is set, opening a client session on the default
        // channel to syratecDeviceId; no response is sent from here.
        if (request.mode == 3) {
            TextHelper.logDebugBuilderBoolean(new StringBuilder("handleRecvHotspotRequest isSupportSyratec:"),
                    isSupportSyratec, TAG);
            if (isSupportSyratec) {
                ChannelConfig config = new ChannelConfig(syratecDeviceId, "com.huawei.pcassistant.pc-hotspot-session",
                        ChannelType.DEFAULT_CHANNEL, new int[] {3});
                SessionServerManager.createClientSession(config, new HotspotSessionCallback());
            }
        }

        // Mode 4 goes through handleWifiDirect, which checks WLAN sharing support before it starts
        // sharing.
        if (request.mode == 4) {
            LogUtils.logInfo(TAG, "enabling the distributed gateway");
            startListening();
            handleWifiDirect(request);
        }
        // Mode 5 only sets the Wi-Fi P2P connect flag and answers success with the other-type
        // code.
        if (request.mode == 5) {
            LogUtils.logInfo(TAG, "set p2p connect switch true");
            ConnectPcManager.getInstance().setIsNeedConnectWifiP2p(true);
            sendShareNetworkResponse(0, OneHopNetworkShareType.OTHER_TYPE.getShareType());
        }
    }

    /**
     * Maps a gateway exit type to the network type sent to the PC: 1 becomes 2 and 0 becomes 1,
     * and both cancel any pending MSG_JUDGE_HOTSPOT_NETWORK_TYPE. Any other value schedules that
     * message, which reports -1 after 5000 ms. Does nothing until the PC has reported its hotspot
     * connection.
     */
    public final void judgeHotspotNetworkType(final int networkUseType) {
        if (!isPcHotspotOpen) {
            Log.e(TAG, "judgeSharingState " + isPcHotspotOpen);
            return;
        }
        TextHelper.logDebugStringInt("judgeSharingState networkUseType: ", networkUseType, TAG);
        if (networkUseType == 1) {
            networkType = 2;
            sendHotspotNetworkType(2);
            handler.removeMessages(MSG_JUDGE_HOTSPOT_NETWORK_TYPE);
        } else if (networkUseType == 0) {
            networkType = 1;
            sendHotspotNetworkType(1);
            handler.removeMessages(MSG_JUDGE_HOTSPOT_NETWORK_TYPE);
        } else {
            LogUtils.logInfo(TAG, "judgeSharingState: " + "CLOSE_HOTSPOT_REQUEST_DELAY");
            sendCloseHotspotRequest();
        }
    }

    /**
     * Posts MSG_JUDGE_HOTSPOT_NETWORK_TYPE after CLOSE_HOTSPOT_REQUEST_DELAY; when handled it
     * sends network type -1 unless a judgement with exit type 0 or 1 removes it first.
     */
    public final void sendCloseHotspotRequest() {
        LogUtils.logInfo(TAG, "sendCloseHotspotRequest");
        Message message = handler.obtainMessage();
        message.what = MSG_JUDGE_HOTSPOT_NETWORK_TYPE;
        handler.sendMessageDelayed(message, CLOSE_HOTSPOT_REQUEST_DELAY);
    }

    /**
     * Sends the type to the PC as a CounterMessage with sequence 0 and the type in offset; for
     * example -1 reports that no type was judged.
     */
    public final void sendHotspotNetworkType(int networkType) {
        LogUtils.logInfo(TAG, "sendHotspotNetworkType" + networkType);
        CounterMessage hotspotNetworkType = new CounterMessage();
        hotspotNetworkType.sequence = 0;
        hotspotNetworkType.offset = networkType;
        eventSink.onPacket(hotspotNetworkType);
    }

    /**
     * Re-enables sharing now and schedules a RETRY_MESSAGE 3000 ms later, which keeps retrying
     * while sharing stays off and retryTime is above zero.
     */
    public final void sendCapabilitiesChanged() {
        LogUtils.logInfo(TAG, "sendMsgCapabilitiesChanged");
        if (null != handler) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_SEND_CAPABILITIES_CHANGED;
            handler.sendMessage(msg);
        }
        if (null != handler) {
            Message msg = handler.obtainMessage();
            msg.what = RETRY_MESSAGE;
            handler.sendMessageDelayed(msg, INTERVAL_RETRY_TIME);
        }
    }

    /**
     * Asks the gateway to share internet over the given interface, with the same first argument 2
     * as every other gateway call here; a missing method or class at runtime is logged and
     * ignored.
     */
    public final void enableInternetSharingEx(String ifName) {
        LogUtils.logInfo(TAG, "enableInternetSharing p2pIfName : " + ifName);
        try {
            DistributedGatewayManagerEx.enableInternetSharing(2, ifName);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            Log.e(TAG, "DistributedGatewayManagerEx enableInternetSharing method not exist.");
        }
    }

    /**
     * Runs when MSG_SEND_HOTSPOT_CONNECT_PC_ERROR was not removed in time: notifies onConnect,
     * reports -85 for Wi-Fi Direct and disables sharing on p2pIfName.
     */
    private void responseWifiDirectOpenError() {
        LogUtils.logInfo(TAG, "responseWifiDirectOpenError");
        eventSink.onConnect();
        sendShareNetworkResponse(-85, OneHopNetworkShareType.WIFI_DIRECT.getShareType());
        String ifName = p2pIfName;
        try {
            DistributedGatewayManagerEx.disableInternetSharing(2, ifName);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            Log.e(TAG, "DistributedGatewayManagerEx disableInternetSharing method not exist.");
        }
    }

    /**
     * Returns the password to send to the PC: unchanged when isSupportSyratec is set, otherwise
     * AES-CBC encrypted with the hex-decoded session key and byteKey, then hex-encoded. On failure
     * it sends -82 itself and returns null, so the caller must stop without answering again.
     */
    public final String getHotspotPswInfo(WifiConfiguration configuration, byte[] byteKey) {
        LogUtils.logInfo(TAG, "getHotspotPswInfo isSupportSyratec:" + isSupportSyratec);
        try {
            if (isSupportSyratec) {
                return configuration.preSharedKey;
            } else {
                byte[] engBytes = configuration.preSharedKey.getBytes("UTF-8");
                String keyAssist = HandoffSecurity.sessionKey;
                byte[] encrypted =
                        HandoffSecurity.aesCbcEncrypt(engBytes, HandoffSecurity.hexToBytes(keyAssist, keyAssist.length()), byteKey);
                if (null != encrypted) {
                    keyAssist = HandoffSecurity.toHex(encrypted, encrypted.length);
                    return keyAssist;
                } else {
                    Log.e(TAG, "openHotspot enpsw is null");
                    sendShareNetworkResponse(-82, OneHopNetworkShareType.HOT_SPOT.getShareType());
                    return null;
                }
            }
        } catch (CryptoException | UnsupportedEncodingException error) {
            Log.e(TAG, "openHotspot SecurityUtilsException:" + error.getMessage());
            sendShareNetworkResponse(-82, OneHopNetworkShareType.HOT_SPOT.getShareType());
            return null;
        }
    }

    /**
     * Reports only whether mobile data is enabled, read through the hidden getMobileDataEnabled
     * method; any reflection failure or non-Boolean result counts as false.
     */
    private boolean isNetworkConnected() {
        if (connectivityManager == null) {
            LogUtils.logInfo(TAG, "isNetworkConnected:mConnectivityManager is null ");
            Object connectmanager = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectmanager instanceof ConnectivityManager) {
                connectivityManager = (ConnectivityManager) connectmanager;
            } else {
                Log.w(TAG, "isNetworkConnected systemService is not instanceof");
            }
        }
        boolean isMobileDataEnabled;
        try {
            Method getMobileDataEnabled = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            // setAccessible allows invoking the non-public method found by getDeclaredMethod.
            getMobileDataEnabled.setAccessible(true);
            Object enabled = getMobileDataEnabled.invoke(connectivityManager);
            if (enabled instanceof Boolean) {
                isMobileDataEnabled = (Boolean) enabled;
            } else {
                isMobileDataEnabled = false;
            }
        } catch (NoSuchMethodException | IllegalAccessException exception) {
            AppLogger.error(TAG, "isNetworkConnected Exception:" + exception.getMessage());
            isMobileDataEnabled = false;
        } catch (IllegalArgumentException | InvocationTargetException exception) {
            AppLogger.error(TAG, "isNetworkConnected Exception1:" + exception.getMessage());
            isMobileDataEnabled = false;
        }
        return isMobileDataEnabled;
    }

    /**
     * Reads the hotspot configuration through the hidden getWifiApConfiguration method, returning
     * null on any reflection failure or an unexpected result type.
     */
    private WifiConfiguration getWifiApConfig(WifiManager manager) {
        try {
            Object config = manager.getClass().getDeclaredMethod("getWifiApConfiguration").invoke(manager);
            if (config instanceof WifiConfiguration) {
                return (WifiConfiguration) config;
            }
            return null;
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException exception) {
            AppLogger.error(TAG, "getWifiApConfiguration Exception:" + exception.getMessage());
            return null;
        }
    }

    /**
     * Reads 5 GHz support the same way; false on failure, and openHotspot then writes band 0.
     */
    private boolean is5GhzBandSupported(WifiManager manager) {
        try {
            Object supported = manager.getClass().getDeclaredMethod("is5GHzBandSupported").invoke(manager);
            if (supported instanceof Boolean) {
                return (Boolean) supported;
            }
            AppLogger.error(TAG, "getWifiApConfig ivObject is not instanceof");
            return false;
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException exception) {
            AppLogger.error(TAG, "getWifiApConfig Exception:" + exception.getMessage());
            return false;
        }
    }

    /**
     * Uses getMethod, which finds public methods including inherited ones, unlike the
     * getDeclaredMethod lookups above; false on failure makes openHotspot try to start tethering.
     */
    private boolean isHotspotEnabled(WifiManager manager) {
        try {
            Method isWifiApEnabled = manager.getClass().getMethod("isWifiApEnabled");
            isWifiApEnabled.setAccessible(true);
            Object enabled = isWifiApEnabled.invoke(manager);
            if (enabled instanceof Boolean) {
                return (Boolean) enabled;
            }
            Log.w(TAG, "isHotspotEnabled object is not instanceof");
            return false;
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException exception) {
            AppLogger.error(TAG, "isHotspotEnabled Exception:" + exception.getMessage());
            return false;
        }
    }

    /**
     * Opens the phone hotspot for the PC in this order: require mobile data (-84), load and adjust
     * the AP config, require a password (-83), start tethering unless the hotspot is already on
     * (-81 on failure), then send the SSID, a random key and the encrypted password.
     */
    public final void openHotspot() {
        // judge whether the network is connected.
        // isNetworkConnectFlag : true mean network is connected.
        // isNetworkConnectFlag : false mean network is disconnected.
        boolean isNetworkConnectFlag = isNetworkConnected();
        AppLogger.info(TAG, "judge mobile data state. result is " + isNetworkConnectFlag);
        // mobile must connect.
        if (!isNetworkConnectFlag) {
            AppLogger.error(TAG, "isNetworkConnected return false");
            sendShareNetworkResponse(-84, OneHopNetworkShareType.HOT_SPOT.getShareType());
            return;
        }

        WifiConfiguration configuration = null;
        WifiConfiguration apConfig = getWifiApConfig(wifiManager);
        // The config is used only when it has a non-empty SSID; otherwise configuration stays null
        // and the password check below answers -83.
        if ((null == apConfig) || (apConfig.SSID == null) || TextUtils.isEmpty(apConfig.SSID)) {
            AppLogger.error(TAG, "getWifiApConfig failed SSID is null");
        } else {
            // Make sure the auth type is wpapsk and wpa2psk
            apConfig.allowedAuthAlgorithms.clear();
            apConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            apConfig.allowedProtocols.clear();
            apConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            apConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            apConfig.allowedKeyManagement.clear();

            // get the 5g band, configutation.apband is hidden by system. AP_BAND_5GHZ = 1
            boolean is5GBandSupported = is5GhzBandSupported(wifiManager);
            // apBand is set to 1 when 5 GHz is supported and to 0 otherwise; a reflection failure
            // is logged and the band is left unchanged.
            Field aPband;
            try {
                aPband = apConfig.getClass().getDeclaredField("apBand");
                if (!is5GBandSupported) {
                    AppLogger.debug(TAG, "not support 5G wifi band.");
                    aPband.setAccessible(true);
                    aPband.setInt(apConfig, 0);
                    aPband.setAccessible(false);
                } else {
                    aPband.setAccessible(true);
                    aPband.setInt(apConfig, 1);
                    aPband.setAccessible(false);
                }
            } catch (IllegalAccessException | IllegalArgumentException | NoSuchFieldException exception) {
                AppLogger.error(TAG, "apBand Exception:" + exception.getMessage());
            }

            // if there is no password, set secure none.if there is password , set secure wpa.
            int WPA2_PSK = -1;
            if (!TextUtils.isEmpty(apConfig.preSharedKey)) {
                try {
                    // The field is static, so getInt takes null as the instance.
                    Field declaredFieldWPA2_PSK = WifiConfiguration.KeyMgmt.class.getDeclaredField("WPA2_PSK");
                    WPA2_PSK = declaredFieldWPA2_PSK.getInt(null);
                } catch (IllegalAccessException | IllegalArgumentException | NoSuchFieldException exception) {
                    AppLogger.error(TAG, "WPA2_PSK Exception:" + exception.getMessage());
                }

                if (WPA2_PSK >= 0) {
                    apConfig.allowedKeyManagement.set(WPA2_PSK);
                } else {
                    apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                }
            } else {
                apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            apConfig.allowedPairwiseCiphers.clear();
            apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

            apConfig.allowedGroupCiphers.clear();
            apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

            apConfig.hiddenSSID = false;
            configuration = apConfig;
        }
        // A missing config or an empty password answers -83 and stops before any tethering is
        // attempted.
        if (null == configuration || null == configuration.preSharedKey || TextUtils.isEmpty(configuration.preSharedKey)) {
            AppLogger.error(TAG, "getWifiApConfig failed preSharedKey is null");
            sendShareNetworkResponse(-83, OneHopNetworkShareType.HOT_SPOT.getShareType());
            return;
        }
        AppLogger.debug(TAG, "open hotspot misOpen is " + isHotspotOpen);
        boolean issuccess = true;
        // isHotspotOpen is set before tethering is tried; releaseHotspotResource closes the
        // hotspot only while it is set.
        isHotspotOpen = true;
        boolean isHotSpotEnabled = isHotspotEnabled(wifiManager);

        AppLogger.info(TAG, "enable hotspot result is " + isHotSpotEnabled);

        // isPcOpen records that the PC turned the hotspot on, so a later release closes it; if the
        // hotspot was already on, isPcOpen is cleared and the hotspot is left to the user.
        if (!isHotSpotEnabled) {
            isPcOpen = true;
            AppLogger.info(TAG, "openHotspot by PC. SDK_INT:" + Build.VERSION.SDK_INT + ", isWifiEnabled:" +
                    wifiManager.isWifiEnabled());
            boolean isServiceReady = true;
            try {
                if (connectivityManager == null) {
                    Log.w(TAG, "openHotspot: connectivity manager is null");
                    Object connectmanager = context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectmanager instanceof ConnectivityManager) {
                        connectivityManager = (ConnectivityManager) connectmanager;
                    } else {
                        Log.w(TAG, "openHotspot: systemService is not instanceof");
                        isServiceReady = false;
                    }
                }
                if (isServiceReady) {
                    // Reaches the connectivity service object through the hidden mService field
                    // and looks up startTethering on its class; when HotspotUtils reports no Wi-Fi
                    // Direct chip, HotspotUtils.startTethering is used instead.
                    Field mService = connectivityManager.getClass().getDeclaredField("mService");
                    mService.setAccessible(true);
                    Object mObject = mService.get(connectivityManager);
                    Class<?> classType = Class.forName(mObject.getClass().getName());
                    if (!HotspotUtils.isSupportWifiDirectChip()) {
                        AppLogger.debug(TAG, "HotspotUtils is not support WifiDirectChipPhone");
                        HotspotUtils.startTethering(context);
                    } else {
                        Method startTethering = classType.getMethod("startTethering",
                                int.class, ResultReceiver.class, boolean.class, String.class);
                        // new Handler() binds to the calling thread's looper, so the tethering
                        // result is delivered on that thread to TetheringResultReceiver.
                        ResultReceiver resultReceiver = new TetheringResultReceiver(this, new Handler());
                        startTethering.invoke(mObject, 0, resultReceiver, Boolean.TRUE, context.getPackageName());
                    }
                    AppLogger.debug(TAG, "sdk is bigger than 8.0. result is " + true);
                }
            } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException | ClassNotFoundException error) {
                AppLogger.error(TAG, "openHotspot Exception:" + error.getMessage());
                issuccess = false;
            }

            if (isServiceReady) {
                AppLogger.debug(TAG, "open hotspot misOpen is " + isHotspotOpen);
            } else {
                issuccess = false;
            }
        } else {
            AppLogger.info(TAG, "mIsPcOpen " + isPcOpen);
            isPcOpen = false;
            AppLogger.debug(TAG, "open hotspot misOpen is " + isHotspotOpen);
        }

        // On success the PC gets kind 0, the SSID in name, a fresh 16-byte random value
        // hex-encoded in path, and the password in host; the same random bytes are passed into the
        // password encryption.
        boolean result = issuccess;
        if (result) {
            TripleStringMessage msgHotspotResponse = new TripleStringMessage();
            msgHotspotResponse.kind = 0;
            msgHotspotResponse.name = configuration.SSID;
            byte[] byteKey = HandoffSecurity.generateRandomBytes(16);
            msgHotspotResponse.path = HandoffSecurity.toHex(byteKey, 16);

            String psw = getHotspotPswInfo(configuration, byteKey);
            // getHotspotPswInfo has already sent -82, so nothing more is sent here.
            if (psw == null) {
                Log.e(TAG, "openHotspot getHotspotPswInfo is null");
                return;
            }
            msgHotspotResponse.host = psw;
            eventSink.onPacket(msgHotspotResponse);
        } else {
            Log.e(TAG, "openHotspot issuccess:" + result);
            sendShareNetworkResponse(-81, OneHopNetworkShareType.HOT_SPOT.getShareType());
        }
    }

    /**
     * Performs the Wi-Fi Direct part of a request over p2pIfName: mode 1 disables sharing, modes
     * 0, 2 and 4 start it unless it is already on, and any other mode answers -89.
     */
    public final void handleWifiDirectRequest(HotspotRequest request) {
        String p2pInterfaceName = p2pIfName;
        LogUtils.checkModuleLoggable(TAG);
        if (null == p2pInterfaceName || p2pInterfaceName.equals("none")
                || p2pInterfaceName.equals("")) {
            Log.e(TAG, "p2pIfName is null,please check it.");
            sendShareNetworkResponse(-87, OneHopNetworkShareType.WIFI_DIRECT.getShareType());
            return;
        }
        int type = request.mode;

        switch (type) {
            case 1: {
                eventSink.onConnect();
                // Clears the global hotspot setting that a PC success message sets to 1.
                Settings.Global.putInt(context.getContentResolver(), "hotspot", 0);
                LogUtils.checkModuleLoggable(TAG);
                boolean isCloseWifiDirectSuccess;
                try {
                    // A missing gateway method or class ends the close here with no response to
                    // the PC.
                    isCloseWifiDirectSuccess = DistributedGatewayManagerEx.disableInternetSharing(2, p2pInterfaceName);
                } catch (NoSuchMethodError | NoClassDefFoundError e) {
                    Log.e(TAG, "DistributedGatewayManagerEx disableInternetSharing method not exist.");
                    return;
                }
                LogUtils.checkModuleLoggable(TAG);
                // Only a successful disable resets the sharing flags and shareType; a failure
                // answers -88 and keeps them.
                if (isCloseWifiDirectSuccess) {
                    sendShareNetworkResponse(0, OneHopNetworkShareType.WIFI_DIRECT.getShareType());
                    isWifiDirectSharing = false;
                    shareType = null;
                    isInternetSharing = false;
                } else {
                    sendShareNetworkResponse(-88, OneHopNetworkShareType.WIFI_DIRECT.getShareType());
                }
                break;
            }
            case 0:
            case 2:
            case 4: {
                boolean isInternetSharingSuccess;
                try {
                    isInternetSharingSuccess = DistributedGatewayManagerEx.isInternetSharing(2, p2pInterfaceName);
                } catch (NoSuchMethodError | NoClassDefFoundError e) {
                    Log.e(TAG, "DistributedGatewayManagerEx isInternetSharing method not exist.");
                    isInternetSharingSuccess = false;
                }
                // When sharing is already on, -86 is sent, yet the share is then still treated as
                // active.
                if (isInternetSharingSuccess) {
                    Log.e(TAG, "already open p2p share network.");
                    sendShareNetworkResponse(-86, OneHopNetworkShareType.WIFI_DIRECT.getShareType());
                }

                // This local shadows the field of the same name, hence this.isInternetSharing
                // below.
                boolean isInternetSharing = isInternetSharingSuccess;
                if (isInternetSharing) {
                    this.isInternetSharing = true;
                    LogUtils.logInfo(TAG, "handOpenWifiDirectEvent already open p2p share network.");
                } else {
                    // Opening posts the failure timeout before asking the gateway; the sharing
                    // callback removes it on a failure state, or on state 1 with exit type 0 or 1.
                    eventSink.onDisconnect();
                    LogUtils.logInfo(TAG, "wifi direct open start");
                    Message message = handler.obtainMessage();
                    message.what = MSG_SEND_HOTSPOT_CONNECT_PC_ERROR;
                    handler.sendMessageDelayed(message, OPEN_FAIL_REQUEST_DELAY);
                    enableInternetSharingEx(p2pInterfaceName);
                }
                break;
            }
            default: {
                AppLogger.debug(TAG, "onRecvHotspotRequest default, type=" + request.mode + " ignore.");
                sendShareNetworkResponse(-89, OneHopNetworkShareType.OTHER_TYPE.getShareType());
                break;
            }
        }
    }

    /**
     * Sets shareType to Wi-Fi Direct, then starts sharing only if WLAN sharing is supported;
     * otherwise it answers -91 when paramBytes[29] is 1 and -90 when not.
     */
    public final void handleWifiDirect(HotspotRequest request) {
        LogUtils.logInfo(TAG, "handle wifi dirct.");
        shareType = OneHopNetworkShareType.WIFI_DIRECT;

        if (HotspotUtils.isSupportShareWlan(wifiManager)) {
            handleWifiDirectRequest(request);
        } else {
            LogUtils.logInfo(TAG, "the network is not to share to pc.");
            // byte 29 of the pc parameters marks eap wifi sharing over mobile network
            if (paramBytes != null && paramBytes.length - 1 >= 29 && paramBytes[29] == 1) {
                LogUtils.logInfo(TAG, "isSupportHotspotEapWifiUseMobile");
                sendShareNetworkResponse(-91, OneHopNetworkShareType.WIFI_DIRECT.getShareType());
            } else {
                sendShareNetworkResponse(-90, OneHopNetworkShareType.WIFI_DIRECT.getShareType());
            }
        }
    }

    /**
     * Fetches the WifiManager again if construction did not get one; without it the PC gets
     * DEFAULT_ERROR_RESPONSE with shareType, which the mode 0 path sets to HOT_SPOT before
     * calling.
     */
    private void handleHotspot(HotspotRequest request) {
        if (wifiManager == null && context != null) {
            Log.w(TAG, "handleHotspot onRecvHotspotRequest: wifi manger is null");
            Object wifiSystemService = context.getSystemService(Context.WIFI_SERVICE);
            if (wifiSystemService instanceof WifiManager) {
                wifiManager = (WifiManager) wifiSystemService;
            } else {
                Log.w(TAG, "handleHotspot systemService is not instanceof");
            }
        }
        if (wifiManager == null || null == context) {
            Log.w(TAG, "handleHotspot: wifi manager or context is null");
            sendShareNetworkResponse(DEFAULT_ERROR_RESPONSE, shareType.getShareType());
            return;
        }

        // Only modes 0 and 1 act here, and handleRecvHotspotRequest calls this method only for
        // mode 0.
        int type = request.mode;
        switch (type) {
            case 0: {
                AppLogger.info(TAG, "handleHotspot REQUEST_OPEN_WIFI_AP, type = " + request.mode);
                openHotspot();
                break;
            }
            case 1: {
                AppLogger.info(TAG, "handleHotspot REQUEST_CLOSE_WIFI_AP, type = " + request.mode);
                releaseHotspotResource();
                break;
            }
            default: {
                AppLogger.debug(TAG, "handleHotspot default, type=" + request.mode);
                break;
            }
        }
    }

    /**
     * Closes whatever shareType says is open and then clears shareType; with nothing open it
     * returns at once.
     */
    public final void releaseHotspotResource() {
        if (shareType == null) {
            LogUtils.logInfo(TAG, "the hotspot or wifi direct is not open.");
            return;
        }
        LogUtils.logInfo(TAG, "mOneHopNetworkShareType type value:" + shareType.getShareType());
        switch (shareType) {
            case HOT_SPOT: {
                // When isHotspotOpen is false this returns with shareType still set; a hotspot the
                // PC did not open is left running but shareType is cleared.
                if (!isHotspotOpen) {
                    return;
                }
                if (isPcOpen) {
                    closeHotspot(false);
                    break;
                }
                Log.w(TAG, "hotspot is opened by user !");
                break;
            }
            case WIFI_DIRECT: {
                String ifName = p2pIfName;
                // Without an interface name the method returns before clearing shareType.
                if (ifName != null && !ifName.equals("none") && !ifName.equals("")) {
                    ConnectPcManager.getInstance().setIsNeedConnectWifiP2p(false);
                    LogUtils.checkModuleLoggable(TAG);
                    if (!"none".equals(ifName) && !"".equals(ifName)) {
                        try {
                            boolean isSharing = isWifiDirectSharing;
                            LogUtils.checkModuleLoggable(TAG);
                            // Sharing is disabled only if this instance saw it start, and the P2P
                            // connect flag is cleared either way.
                            if (isSharing) {
                                DistributedGatewayManagerEx.disableInternetSharing(2, ifName);
                            }
                            isWifiDirectSharing = false;
                        } catch (NoSuchMethodError | NoClassDefFoundError e) {
                            Log.e(TAG, "DistributedGatewayManagerEx isInternetSharing method not exist.");
                        }
                        LogUtils.checkModuleLoggable(TAG);
                    } else {
                        Log.e(TAG, "releaseHotspotResource ifName is null");
                    }
                    LogUtils.checkModuleLoggable(TAG);
                    break;
                }
                Log.e(TAG, "p2pIfName is null.");
                return;
            }
            default:
                LogUtils.checkModuleLoggable(TAG);
                break;
        }
        shareType = null;
    }

    /**
     * Stops tethering, then marks the hotspot closed and stops listening whatever the result,
     * except when the connectivity service cannot be obtained. With isCloseAuto true and stations
     * still connected nothing is stopped and false is returned.
     */
    public final boolean closeHotspot(boolean isCloseAuto) {
        boolean result = false;
        isPcOpen = false;
        AppLogger.debug(TAG, "closehotspot, isOpen is " + isHotspotOpen);
        // when closing automatically, keep the hotspot while devices are still connected
        if (isCloseAuto && mWifiConnectNum != 0) {
            AppLogger.warn(TAG, "closeHotspot mWifiConnectNum=" + mWifiConnectNum);
            result = false;
        } else {
            AppLogger.info(TAG, "closeHotspot SDK_INT:" + Build.VERSION.SDK_INT);
            try {
                if (connectivityManager == null) {
                    Log.w(TAG, "closeHotspot: connectivity manager is null");
                    Object connectmanager = context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectmanager instanceof ConnectivityManager) {
                        connectivityManager = (ConnectivityManager) connectmanager;
                    } else {
                        Log.w(TAG, "closeHotspot: systemService is not instanceof");
                        return false;
                    }
                }
                Field mService = connectivityManager.getClass().getDeclaredField("mService");
                mService.setAccessible(true);
                Object iConnectObject = mService.get(connectivityManager);
                Class<?> iConnectMngClass = Class.forName(iConnectObject.getClass().getName());
                // Devices with a Wi-Fi Direct chip stop tethering through the hidden stopTethering
                // on the service object; others use HotspotUtils.stopTethering, which an automatic
                // close skips while result is still set to true.
                if (HotspotUtils.isSupportWifiDirectChip()) {
                    LogUtils.logInfo(TAG, "HotspotUtils is support WifiDirectChipPhone");
                    Method stopTethering = iConnectMngClass.getMethod("stopTethering", int.class, String.class);
                    stopTethering.invoke(iConnectObject, 0, context.getPackageName());
                } else {
                    LogUtils.logInfo(TAG, "HotspotUtils is not support WifiDirectChipPhone,autoclose \uff1a"
                            + isCloseAuto);
                    if (!isCloseAuto) {
                        HotspotUtils.stopTethering(context);
                    }
                }
                result = true;
            } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException | ClassNotFoundException error) {
                AppLogger.error(TAG, "stopTethering Exception:" + error.getMessage());
                result = false;
            }
        }

        AppLogger.info(TAG, "closehotspot, result is " + result);
        isHotspotOpen = false;
        stopListening();
        return result;
    }

    /**
     * sendShareNetworkResponse
     *
     * @param sharingResultCode sharingResultCode
     * @param shareType shareType
     */
    public final void sendShareNetworkResponse(int sharingResultCode, int shareType) {
        Log.e(TAG, "sendShareNetworkResponse type = " + shareType + ", resultCode = " + sharingResultCode);
        // The result code goes in kind and the share type in port; for example an open failure
        // sends kind -81 with the hotspot share type in port and NA in the text fields.
        TripleStringMessage msgResponse = new TripleStringMessage();
        msgResponse.kind = sharingResultCode;
        msgResponse.name = NA;
        msgResponse.host = NA;
        msgResponse.path = NA;
        msgResponse.port = shareType;
        eventSink.onPacket(msgResponse);
    }

    /**
     * Calls stopListening first so that repeated calls don't register receivers, callbacks and
     * observers twice; this also resets isPcHotspotOpen and isInternetSharing when receivers were
     * registered.
     */
    public final void startListening() {
        stopListening();

        intentFilter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
        intentFilter.addAction("android.net.conn.TETHER_STATE_CHANGED");
        intentFilter.addAction("com.huawei.net.wifi.WIFI_AP_STA_JOIN");
        intentFilter.addAction("com.huawei.net.wifi.WIFI_AP_STA_LEAVE");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED);
        context.registerReceiver(wifiStateReceiver, intentFilter);
        // The system's P2P interface name, which the Wi-Fi direct share needs.
        context.registerReceiver(p2pReceiver, new IntentFilter("android.net.wifi.p2p.INTERFACE_CREATED"));

        // Marks the receivers as registered so that stopListening knows to unregister them.
        isReceiverRegistered = true;
        // networkType starts at 0 for each listening session, so onSharingStateChanged does not
        // see 2 until a judgement sets it.
        networkType = 0;
        // Registering the gateway callback lets onSharingStateChanged update sharing state for the
        // requests that follow.
        DistributedGatewayManagerEx.regStateCallback(sharingCallback);
        if (null != context && (context.getSystemService(Context.TELEPHONY_SERVICE) instanceof TelephonyManager)) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        phoneListener = new HotspotPhoneStateListener(this);
        if (null != telephonyManager) {
            // Listens with the event mask 524288; stopListening passes 0 to stop the same
            // listener.
            telephonyManager.listen(phoneListener, 524288);
        }
        // Uses the resolver of OneHopApplication.themeContext rather than the constructor's
        // context, and stopListening unregisters through this same resolver.
        contentResolver = OneHopApplication.themeContext.getContentResolver();
        if (contentResolver == null) {
            Log.e(TAG, "init contentResolver == null");
        } else {
            Uri preNetworkModeUri = Settings.Global.getUriFor("preferred_network_mode");
            if (preNetworkModeUri == null) {
                Log.e(TAG, "navigationbar state uri is null");
            } else {
                LogUtils.logInfo(TAG, "PREFERRED_NETWORK_MODE");
                // notifyForDescendants is true, so changes under this setting URI also reach
                // settingsObserver.
                contentResolver.registerContentObserver(preNetworkModeUri, true, settingsObserver);
            }
        }
        // The request asks for capability 12 on transport types 0 and 1; onCapabilitiesChanged for
        // matching networks drives pending re-enables.
        NetworkRequest request = new NetworkRequest.Builder().addCapability(12).addTransportType(0).addTransportType(1).build();
        if (null != connectivityManager) {
            connectivityManager.registerNetworkCallback(request, networkCallback);
        }
    }

    /**
     * Undoes startListening. Receivers are unregistered only when registered, and the sharing
     * flags are reset with them; the gateway callback, hotspot setting, phone listener, network
     * callback and observer are released on every call.
     */
    public final void stopListening() {

        if (isReceiverRegistered) {
            try {
                context.unregisterReceiver(wifiStateReceiver);
                context.unregisterReceiver(p2pReceiver);
            } catch (IllegalArgumentException e) {
                AppLogger.error(TAG, "stop IllegalArgumentException");
            }
            isReceiverRegistered = false;
            isPcHotspotOpen = false;
            isInternetSharing = false;
        }

        DistributedGatewayManagerEx.unregStateCallback(sharingCallback);
        // Writes 0 to the global hotspot setting on every stop, matching the 1 written when the PC
        // reports success.
        Settings.Global.putInt(context.getContentResolver(), "hotspot", 0);

        isRunning = false;
        if (null != telephonyManager) {
            telephonyManager.listen(phoneListener, 0);
        }

        if (null != connectivityManager) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Unregister network callback exception");
            }
        }
        if (contentResolver != null) {
            contentResolver.unregisterContentObserver(settingsObserver);
        }
    }

    /**
     * Runs every posted message on the hotspot-server thread, so request handling, timeouts and
     * retries run one at a time in posting order.
     */
    public final class HotspotHandler extends Handler {
        public HotspotHandler(Looper myLooper) {
            super(myLooper);
        }

        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                // Closes at once, whether or not stations are connected.
                case MSG_CLOSE_WIFI_AP:
                    AppLogger.info(TAG,
                            "handle message id. id=" + message.what + " mWifiConnectNum=" + mWifiConnectNum);
                    closeHotspot(false);
                    break;
                // Automatic close, which keeps the hotspot running while stations are connected.
                case MSG_CLOSE_WIFI_AP_END:
                    AppLogger.info(TAG,
                            "handle message id. id=" + message.what + " mWifiConnectNum=" + mWifiConnectNum);
                    closeHotspot(true);
                    break;
                case MSG_ON_RECEIVE_HOTSPOT_REQUEST: {
                    // Requests arrive in message.obj; anything else is logged and dropped.
                    Object requestTemp = message.obj;
                    if (requestTemp instanceof HotspotRequest) {
                        HotspotRequest request = (HotspotRequest) requestTemp;
                        handleRecvHotspotRequest(request);
                    } else {
                        Log.e(TAG, "MSG_ON_RECEIVE_HOTSPOT_REQUEST object is not instanceof.");
                    }
                    break;
                }
                // Both ids send network type -1 to the PC.
                case MSG_JUDGE_HOTSPOT_NETWORK_TYPE:
                case MSG_JUDGE_HOTSPOT_NETWORK_TYPE_FAIL:
                    LogUtils.logInfo(TAG, "handleMessage: judgeHotspotNetworkType: INVALID_NETWOR");
                    sendHotspotNetworkType(-1);
                    break;
                case MSG_SEND_HOTSPOT_CONNECT_PC_ERROR:
                    responseWifiDirectOpenError();
                    break;
                case MSG_ON_RECEIVE_HOTSPOT_STATE_CHANGED: {
                    TextHelper.logDebugBuilderInt(new StringBuilder("handle message id. id="), message.what, TAG);
                    Object msgObject = message.obj;
                    if (msgObject instanceof CounterMessage) {
                        CounterMessage state = (CounterMessage) msgObject;
                        // sequence 0 marks a successful PC hotspot connection; it enables
                        // network-type judgement and sets the global hotspot setting to 1.
                        if (state.sequence == 0) {
                            isPcHotspotOpen = true;
                            if (connectivityManager != null) {
                                // Judges with the exit type from the last sharing callback; this
                                // step is skipped when there is no connectivity manager.
                                judgeHotspotNetworkType(exitIfaceType);
                            }
                            Settings.Global.putInt(context.getContentResolver(), "hotspot", 1);
                            LogUtils.logInfo(TAG, "pc open hotspot success.");
                        } else {
                            Log.e(TAG, "pc open hotspot error.");
                        }
                    } else {
                        Log.e(TAG, "error: msgObject is not object of HotspotInfoNotice.");
                    }
                    break;
                }
                case MSG_JUDGE_HOTSPOT_NETWORK_TYPE_RETRY:
                    // Posted when WLAN sharing is unsupported while sharing is on; see
                    // handleConnectivityChange.
                    sendHotspotNetworkType(3);
                    break;
                case WIFI_DIRECT_MESSAGE: {
                    TextHelper.logDebugBuilderInt(new StringBuilder("sendHotspotNetworkType msg.arg1 : "), message.arg1, TAG);
                    sendHotspotNetworkType(message.arg1);
                    break;
                }
                case MSG_SEND_CAPABILITIES_CHANGED:
                    LogUtils.logInfo(TAG, "onCapabilitiesChanged enableInternetSharing");
                    enableInternetSharingEx(p2pIfName);
                    break;
                case RETRY_MESSAGE: {
                    TextHelper.logDebugBuilderInt(new StringBuilder("sendRetryEnableInternetSharingMsg mSharingState :")
                            .append(sharingState).append(" mRetryTime : "), retryTime, TAG);
                    // Trace with retryTime 2 and sharingState 0: two messages each reschedule,
                    // re-enable and decrement, and the third sees 0 and stops. State 1 stops
                    // retries at once and zeroes the counter.
                    if (sharingState == 1) {
                        retryTime = 0;
                        LogUtils.logInfo(TAG, "Internet is already enabled , do not need retry");
                        return;
                    }
                    if (retryTime > 0 && sharingState == 0) {
                        if (handler != null) {
                            Message messagee = handler.obtainMessage();
                            messagee.what = RETRY_MESSAGE;
                            handler.sendMessageDelayed(messagee, INTERVAL_RETRY_TIME);
                        }
                        LogUtils.logInfo(TAG, "onCapabilitiesChanged enableInternetSharing");
                        enableInternetSharingEx(p2pIfName);
                        retryTime--;
                    }
                    break;
                }
                case MSG_REMOVE_LISTENING:
                    // Stops listening before releasing, so the release runs with receivers and
                    // callbacks already removed.
                    LogUtils.checkModuleLoggable(TAG);
                    stopListening();
                    releaseHotspotResource();
                    break;
                default:
                    AppLogger.info(TAG, "handle invalid message id. id=" + message.what);
                    break;
            }
        }
    }
}
