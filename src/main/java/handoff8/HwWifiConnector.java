/*
 * Runs the sink side of a Wi-Fi P2P handoff. The constructor resets the connection state and
 * registers two callbacks. The first P2P connection info that arrives afterwards resets the IP
 * pool around the group owner's address. It then builds one ConnWifiP2pSetupRequest from the local
 * group info and posts it to `handler` as message 0, or posts message 1 on failure. Wi-Fi state
 * changes and Wi-Fi config notifications are forwarded as messages to the sink recovery and
 * connection managers.
 */
package handoff8;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.util.Log;

import com.huawei.android.net.wifi.WifiManagerEx;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkP2pConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkRecoveryManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import app.device.HandoffUtils;
import app.handoff12.HandoffConnMgr;
import app.handoff2.TextHelper;
import handoff.protocol.ConnWifiP2pSetupRequest;
import handoff7.SysStateManager;
import util.CommUtils;
import util.IpManager;
import util.LogUtils;
import util.WifiP2pHandoffManager;

import java.util.Optional;

public final class HwWifiConnector {
    public static final int[] WIFI_LEVELS = { 161, 157, 153, 149 };

    public Context context;

    public WifiP2pManager.ActionListener actionListener;

    public WifiP2pInfo p2pInfo = null;

    public boolean awaitingP2pInfo = false;

    public boolean cfgInProgress;

    public int channel;

    public int[] channels;

    /**
     * Whether the source reported 5 GHz P2P channels; false until it does.
     */
    public boolean sourceSupport5G = false;

    public Handler handler;

    public P2pListener p2pListener = null;

    /**
     * Forwards a config notification only while `p2pListener` is set; otherwise the notification
     * is logged and dropped.
     */
    public WifiManagerEx.WifiCfgCallback wifiCfgCallback = new WifiManagerEx.WifiCfgCallback() {
        public final void onNotifyWifiCfg(int cfgType, byte[] cfg) {
            TextHelper.logDebugStringInt("onNotifyWifiCfg cfgType:", cfgType, "handoff-HwWifiConnector");
            if (p2pListener == null) {
                Log.e("handoff-HwWifiConnector", "mP2pListener null.");
                return;
            }
            // Forward the Wi-Fi config to the sink connection handler.
            Handler connHandler = HandoffSinkP2pConnManager.getHandler();
            // Message 18 carries the config type as arg1 and the raw config bytes as obj.
            connHandler.sendMessage(connHandler.obtainMessage(18, cfgType, 0, cfg));
        }
    };

    public SysStateManager.WifiP2pListener wifiStateListener = new SysStateManager.WifiP2pListener() {
        @Override
        public final void onStateChanged(int state) {
            TextHelper.logDebugStringInt("onWifiStateChange: state ", state, "handoff-HwWifiConnector");
            // States 3 and 2 both report message 21 to recovery: state 3 with channel -1, state 2
            // with the channel derived from the current Wi-Fi frequency. State 5 drops the cached
            // P2P info before notifying the connection manager, so a later group owner lookup is
            // empty. State 4 returns silently, and any other state only logs.
            switch (state) {
                case 3:
                    HandoffSinkRecoveryManager.getInstance().sendRecoveryMessage(21, -1);
                    return;
                case 2:
                    HandoffSinkRecoveryManager.getInstance().sendRecoveryMessage(21,
                            CommUtils.frequencyToChannel(CommUtils.getWifiFrequency(context)));
                    return;
                case 4:
                    return;
                case 5:
                    p2pInfo = null;
                    HandoffSinkP2pConnManager.getHandler().sendEmptyMessage(7);
                    return;
            }
            LogUtils.logInfo("handoff-HwWifiConnector", "do nothing");
        }

        @Override
        public final void onP2pInfoChanged(WifiP2pInfo info) {
            LogUtils.logInfo("handoff-HwWifiConnector", TextHelper.startBuilder("HandoffConnectTime Sink: [Wifi p2p] onReciveP2PInfo time=").append(CommUtils.getElapsedMillis()).toString());
            // Only the first info after construction is handled, because the flag is cleared once
            // the request is sent; later callbacks only log their time.
            if (!awaitingP2pInfo) {
                return;
            }
            p2pInfo = info;
            if (getGroupOwnerHost().isPresent()) {
                LogUtils.logInfo("handoff-HwWifiConnector", "p2pconnected resetIPServer.");
                // The pool is reset before `sendConnectRequest`, which draws the client IP from
                // this pool with `IpManager.pollIp`.
                IpManager.resetIpPool(getGroupOwnerHost().get());
            }

            sendConnectRequest();
            awaitingP2pInfo = false;
        }
    };

    /**
     * Sets `awaitingP2pInfo` to arm the single connect request and clears any channel left in the
     * recovery manager from a previous connection. `handler` is not assigned here and must be set
     * before P2P info arrives, because `sendConnectRequest` posts to it.
     */
    public HwWifiConnector(Context ctx, WifiP2pManager.ActionListener listener) {
        context = ctx;
        actionListener = listener;

        cfgInProgress = false;
        channel = -1;
        HandoffSinkRecoveryManager.getInstance().p2pConnectedChannel = -1;
        channels = null;
        p2pInfo = null;
        awaitingP2pInfo = true;

        HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
        // Detaches the connection manager's own Wi-Fi state receiver before this instance installs
        // itself as the listener.
        if (connMgr.mWifiStateReceiver != null) {
            LogUtils.logInfo("HandoffConnMgr", "clearWifiStateReceiver");
            SysStateManager.getInstance().removeBluetoothCallback(connMgr.mWifiStateReceiver);
        }
        SysStateManager.getInstance().wifiP2pListener = wifiStateListener;
        WifiP2pHandoffManager.registerCfgCallback(ctx, wifiCfgCallback);
    }

    /**
     * Returns a frequency string and is never empty. A sink channel that is set and 2.4 GHz wins;
     * otherwise a source channel that is set and 2.4 GHz; otherwise the fixed value 2437. For
     * example, a sink channel of -1 and a 2.4 GHz source channel give the source channel's
     * frequency.
     */
    public final Optional<String> chooseP2pFrequency(int sinkChannel, int sourceChannel) {
        if (sinkChannel != -1 && CommUtils.isWifi24GhzChannel(sinkChannel)) {
            LogUtils.logInfo("handoff-HwWifiConnector", "choose4GP2pFrequency, sinkChannel:" + sinkChannel);
            return Optional.of(Integer.toString(CommUtils.channelToFrequency(sinkChannel)));
        }
        if (sourceChannel != -1 && CommUtils.isWifi24GhzChannel(sourceChannel)) {
            LogUtils.logInfo("handoff-HwWifiConnector", "choose4GP2pFrequency, sourceChannel:" + sourceChannel);
            return Optional.of(Integer.toString(CommUtils.channelToFrequency(sourceChannel)));
        }
        LogUtils.logInfo("handoff-HwWifiConnector", "choose4GP2pFrequency, channel:2437");
        return Optional.of(Integer.toString(2437));
    }

    /**
     * Empty when no P2P info is cached, when it has no group owner address, or when that address
     * yields no host string.
     */
    public final Optional<String> getGroupOwnerHost() {
        return (p2pInfo != null && p2pInfo.groupOwnerAddress != null) ? Optional.<String>ofNullable(p2pInfo.groupOwnerAddress.getHostAddress()) : Optional.empty();
    }

    /**
     * Needs `context` for the manager instance and a non-null `handler` for the result message.
     */
    public final void sendConnectRequest() {
        WifiP2pHandoffManager.getInstance(context);
        Optional<String> wifiConfigOptional = WifiP2pHandoffManager.getGroupInfo();
        LogUtils.logInfo("handoff-HwWifiConnector", "get wifiConfig finished.");
        if (!wifiConfigOptional.isPresent()) {
            Log.e("handoff-HwWifiConnector", "wifiConfig is null!");
            handler.sendMessage(handler.obtainMessage(1));
            return;
        }
        String wifiConfig = wifiConfigOptional.get();
        Optional<ConnWifiP2pSetupRequest> request = Optional.empty();
        ConnWifiP2pSetupRequest setupRequest = new ConnWifiP2pSetupRequest();
        // The group info is expected as exactly four line-separated fields: SSID, an unused field,
        // passphrase and frequency. Any other count, or a missing P2P MAC, yields no request.
        String[] config = wifiConfig.split(System.lineSeparator());
        String p2pMacAddress = HandoffUtils.getP2pMacAddress();
        String maskedMacAddress = CommUtils.maskBtAddress(p2pMacAddress);
        if (config.length == 4 && p2pMacAddress != null) {
            // Backslashes in the SSID are doubled before it is sent.
            setupRequest.ssid = config[0].replace("\\", "\\\\");
            setupRequest.goMac = CommUtils.macStringToBytes(p2pMacAddress);
            setupRequest.passphrase = config[2];
            setupRequest.gcIp = IpManager.pollIp();
            setupRequest.goIp = getGroupOwnerHost().orElse(null);
            // If the frequency field is not a number, the error is logged and the request keeps
            // whatever channel it was created with.
            try {
                setupRequest.channel = CommUtils.frequencyToChannel(Integer.parseInt(config[3]));
            } catch (NumberFormatException e) {
                Log.e("handoff-HwWifiConnector", "get freq error! e: " + e.getMessage());
            }
            // Records the chosen frequency and band in the connection manager and the channel in
            // the recovery manager for later recovery.
            HandoffSinkP2pConnManager.getInstance().lastErrorCode = CommUtils.channelToFrequency(setupRequest.channel);
            HandoffSinkP2pConnManager.getInstance().is24G = CommUtils.isWifi24GhzChannel(setupRequest.channel);
            HandoffSinkRecoveryManager.getInstance().p2pConnectedChannel = setupRequest.channel;
            request = Optional.of(setupRequest);
        } else {
            Log.e("handoff-HwWifiConnector", SinkLogHelper.concatStrings("get wrong wifi config. mac: ", maskedMacAddress));
        }

        if (request.isPresent()) {
            handler.sendMessage(handler.obtainMessage(0, request.get()));
        } else {
            Log.e("handoff-HwWifiConnector", "ConnWifiP2pSetupRequest is null!");
            handler.sendMessage(handler.obtainMessage(1));
        }
    }

    /**
     * Carries no methods; it only gates whether Wi-Fi config notifications are forwarded.
     */
    public interface P2pListener {
    }
}
