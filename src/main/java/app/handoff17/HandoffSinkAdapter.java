/*
 * Runs the sink side of HiChain device authentication for handoff: it opens a HiChain connection,
 * starts PAKE or STS sessions toward a peer, and turns their results into a session key, stored
 * pairing data and messages to the sink connection handler. getInstance hands out one lazily
 * created instance, and that instance holds the manager, pin, MAC, session key and failure count
 * that its callbacks read and write. The expected order is connectHichain first, which creates the
 * manager, then setPin for PAKE, then initHichainPairing. After that, the chosen HiChainCallback
 * receives outgoing auth data, the session key and the bind or auth result. Type-C links report as
 * pad-pc and go through handlePcVerificationResult, while other links report as pad-phone.
 */
package app.handoff17;

import app.handoff2.TextHelper;

import android.content.Context;
import android.os.Handler;
import android.util.Log;


import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.util.bdreport.BdReportUtil;
import com.huawei.pcassistant.adapter.util.bdreport.PcPadConnectReportEntry;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import com.huawei.security.deviceauth.UserInfo;

import handoff.HandoffComponentInitiator;
import handoff.garnetor.AllConnectAdapter;
import handoff.garnetor.GarnetorSinkManager;
import handoff.trustcircle2.TrustCircleServer;
import handoff.security.AuthDataMessage;
import handoff.security.DataListener;
import handoff.security.HiChainManager;
import handoff.callbacks.CallbackDispatcher;
import app.handoff15.HandoffManager;
import app.handoff.channel.ModelChannel;
import app.handoff.dfx.NcDfxReporter;
import handoff4.PadCommonUtils;
import util.CommUtils;
import util.HandoffSecurity;
import util.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public final class HandoffSinkAdapter {
    public static volatile HandoffSinkAdapter instance;
    public Context context;
    public TrustCircleServer connectServer;
    public HiChainManager hiChainManager;
    public String macAddress;
    public String pin;
    public String sessionKey;
    public byte[] pairKey;
    /**
     * Counts failed PAKE results on non-USB links. handlePcVerificationResult increments it, and
     * from the fifth failure on it asks for the pin activity to be removed.
     */
    public AtomicInteger pakeFailCount = new AtomicInteger(0);
    /**
     * Written by HiChainCallback.onConnectionState and read by connectDevice to decide whether the
     * component initiator must run before verifying.
     */
    public volatile boolean isConnected = false;
    public ModelChannel modelChannel = null;

    /**
     * True from the first outgoing auth message seen in onDataReceived until recordAuthResult
     * clears it, so the begin event is reported once per authentication.
     */
    public boolean isAuthenticating;
    public VerifyResultCallback verifyResultCallback = null;
    public HiChainManager.ConnectResultCallback statusCallback;
    public HiChainCallback pairCallback = new HiChainCallback();
    public PinPairCallback pinPairCallback = new PinPairCallback();
    /**
     * Feeds bytes received from the peer into the current manager; data that arrives while the
     * manager is null is logged and dropped.
     */
    public DataListener connectHiChainDataCallback = new DataListener() {
        @Override
        public final void onData(byte[] data) {
            HiChainManager hiChainManager = HandoffSinkAdapter.this.hiChainManager;
            if (hiChainManager == null) {
                Log.e("Handoff-HiChainSinkAdapter", "onReceiveHiChainData, but hiChainManager is null");
                return;
            }
            hiChainManager.processReceivedData(data);
        }
    };

    /**
     * Replaces any earlier manager with a fresh one for the oneHop service and connects it with
     * pairCallback, so connection-state changes reach onConnectionState. sendUserInfo,
     * verifyDevice, initHichainPairing and removeAuthData all return early until this has run.
     */
    public final void connectHichain(Context context) {
        LogUtils.logInfo("Handoff-HiChainSinkAdapter", "connHichain...");
        this.context = context;
        this.isAuthenticating = false;
        this.hiChainManager = new HiChainManager("oneHop");
        this.hiChainManager.connectHiChain(context, this.pairCallback);
    }

    /**
     * Deletes the local auth info stored for authId under the fixed oneHop service with user type
     * 0. removeAuthData does the same but takes the service type from the manager.
     */
    public final void sendUserInfo(byte[] authId) {
        if (this.hiChainManager == null) {
            Log.e("Handoff-HiChainSinkAdapter", "mHichainManager is null");
            return;
        }
        UserInfo userInfo = new UserInfo();
        userInfo.setAuthId(authId);
        userInfo.setServiceType("oneHop");
        userInfo.setUserType(0);
        this.hiChainManager.removeLocalAuthInfo(userInfo);
    }

    public final synchronized void connectDevice(Context context, String deviceId) {
        if (deviceId == null) {
            Log.w("Handoff-HiChainSinkAdapter", "device id is null");
            return;
        }
        // While the HiChain service is not connected, verification is handed as a callback to
        // HandoffComponentInitiator instead of being called here. The null check above keeps a
        // null id out of both paths.
        if (!this.isConnected) {
            new HandoffComponentInitiator(context, 3, () -> verifyDevice(deviceId), true);
        } else {
            verifyDevice(deviceId);
        }
    }

    /**
     * Forgets a device in three steps: it removes the device from GarnetorSinkManager, deletes its
     * local auth info keyed by the UTF-8 bytes of the id, then deletes it from the
     * PAD_HICHAIN_GROUP trusted group.
     */
    public final void verifyDevice(String deviceId) {
        if (this.hiChainManager == null) {
            Log.e("Handoff-HiChainSinkAdapter", "mHichainManager is null");
        } else if (deviceId == null) {
            Log.e("Handoff-HiChainSinkAdapter", "device id is null");
        } else {
            GarnetorSinkManager.ManagerHolder.instance.deleteDevice(deviceId);
            sendUserInfo(deviceId.getBytes(StandardCharsets.UTF_8));
            this.hiChainManager.deleteTrustedDevice("PAD_HICHAIN_GROUP", deviceId);
        }
    }

    /**
     * macAddress is the peer MAC, and pinPairing selects pin pairing. Preconditions: a
     * manager exists, and a PAKE session needs a pin set through setPin.
     */
    public final void initHichainPairing(String macAddress, String sessionType, boolean pinPairing) {
        LogUtils.logInfo("Handoff-HiChainSinkAdapter", "init...");
        if (this.hiChainManager == null) {
            Log.e("Handoff-HiChainSinkAdapter", "mHichainManager or sessionId is null");
            return;
        }
        // Only PAKE sessions require the pin; other session types pass a null pin on when setPin
        // was never called.
        if ("PAKE_SESSION".equals(sessionType) && this.pin == null) {
            Log.e("Handoff-HiChainSinkAdapter", "mPin is null");
            return;
        }
        // Stored before the session starts so the bind callbacks can record it as the last paired
        // device.
        this.macAddress = macAddress;
        // The local auth id is the device UDID in UTF-8; the peer auth id below stays null except
        // on Type-C links.
        byte[] bytes = CommUtils.getUdid().getBytes(StandardCharsets.UTF_8);
        byte[] bArr = null;
        if (AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
            ChannelType defaultChannel = PadCommonUtils.DEFAULT_CHANNEL;
            // The auth id is the MAC address with spaces and colons removed
            String authId = "";
            if (macAddress == null) {
                Log.e("Handoff-PAD-CommonUtils", "rawMacAddress is null");
            } else {
                // For example "AA:BB: CC" yields "AABBCC"; a null MAC leaves the id empty, so a
                // zero-length array is passed on.
                String[] parts = macAddress.replaceAll(" ", "").split(":");
                StringBuilder builder = new StringBuilder();
                for (String part : parts) {
                    builder.append(part);
                }
                authId = builder.toString();
            }
            bArr = authId.getBytes(StandardCharsets.UTF_8);
        }
        HiChainManager hiChainManager = this.hiChainManager;
        // pinPairCallback differs only in onBindFinished, which reports to verifyResultCallback
        // instead of the connection handler. The listener is swapped here, ahead of initSession,
        // so this session's callbacks go to the chosen handler.
        HiChainCallback hiChainCallback = pinPairing ? this.pinPairCallback : this.pairCallback;
        if (hiChainCallback != null) {
            hiChainManager.mListener = hiChainCallback;
        } else {
            Log.e("Handoff-HiChainManager", "securityCallback is null");
        }
        this.hiChainManager.initSession(sessionType, 32, this.pin, bytes, bArr);
        this.hiChainManager.registerClientGroup("PAD_HICHAIN_GROUP");
    }

    /**
     * Logs and returns the flag last set by onConnectionState.
     */
    public final synchronized boolean isConnected() {
        LogUtils.logInfo("Handoff-HiChainSinkAdapter", "mIsConnectFlag :" + this.isConnected);
        return this.isConnected;
    }

    /**
     * A null pin is ignored and the previous one is kept; the value is also mirrored into
     * HandoffSecurity.pcName.
     */
    public final void setPin(String pin) {
        if (pin != null) {
            this.pin = pin;
            HandoffSecurity.pcName = pin;
        }
    }

    /**
     * Handles PAKE and STS results on Type-C links. On success it records the peer MAC as last
     * paired, publishes the hex session key to HandoffSecurity, resumes the model channel and
     * posts message 4 to the connection handler.
     */
    public static void handlePcVerificationResult(HandoffSinkAdapter adapter, int result, String sessionType) {
        if (result == 0) {
            HandoffManager.getInstance().setLastPairedDeviceMacAddress(adapter.context, adapter.macAddress);
            HandoffSecurity.setSessionKey(adapter.sessionKey);
            if (adapter.modelChannel != null) {
                adapter.modelChannel.setPaused(false);
            } else {
                Log.e("Handoff-HiChainSinkAdapter", "onPcVerificationFinished:setIsNeedEncrypt: mModelChannel is null!");
            }
            if (HandoffSinkConnManager.getConnHandler() != null) {
                HandoffSinkConnManager.getConnHandler().sendEmptyMessage(4);
                return;
            }
            return;
        }
        // Every failure except this one code is reported to DftReporter and BdReportUtil; all
        // failures still reach the log and the PAKE counter check below.
        if (result != -268435443) {
            DftReporter reporter = DftReporter.InstanceHolder.INSTANCE;
            FailInfo.FailType failType = FailInfo.FailType.PC_FAIL_TYPE_AUTH;
            reporter.reportFailType(DftReporter.DFT_EVENT_BASE, failType.getId(), result);
            BdReportUtil.reportResult(failType.getId(), 2);
        }
        LogUtils.logInfo("Handoff-HiChainSinkAdapter", "onPcVerification failed. result " + result);
        // Because of short-circuiting, the counter only grows for PAKE failures without a USB
        // connection. With >= the fifth such failure notifies, for example when the count goes
        // from 4 to 5, and so does each later one.
        if (!HandoffSinkConnManager.getInstance().usbConnected && "PAKE_SESSION".equals(sessionType) && adapter.pakeFailCount.incrementAndGet() >= 5) {
            HandoffSinkConnManager.getInstance().notifyAaRemovePinActivity(true);
        }
    }

    /**
     * Closes the reporting window opened in onDataReceived. On Type-C, any result clears
     * isAuthenticating and ends the pad-pc AUTH step, but only an STS failure is reported.
     * Otherwise only STS results end the pad-phone step, while a failure of either session is
     * reported.
     */
    public static void recordAuthResult(HandoffSinkAdapter adapter, String sessionType, int result) {
        if (AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
            adapter.isAuthenticating = false;
            NcDfxReporter.handleNcDfxSubProcessEvent("pad-pc", "AUTH", "end");
            if ("STS_SESSION".equals(sessionType) && result != 0) {
                NcDfxReporter.handleNcDfxConnectFailEvent("pad-pc", "AUTH", "02");
                return;
            }
            return;
        }
        if ("STS_SESSION".equals(sessionType)) {
            adapter.isAuthenticating = false;
            NcDfxReporter.handleNcDfxSubProcessEvent("pad-phone", "AUTH", "end");
        }
        if (result != 0) {
            NcDfxReporter.handleNcDfxConnectFailEvent("pad-phone", "AUTH", "02");
        }
    }

    /**
     * Deletes the stored local auth info of the pairing (the PAKE
     * result kept in pairKey) from HiChain.
     */
    public final void removeAuthData(byte[] authId) {
        LogUtils.logInfo("Handoff-HiChainSinkAdapter", "removeAuthData");
        if (this.hiChainManager == null) {
            Log.e("Handoff-HiChainSinkAdapter", "mHichainManager is null");
            return;
        }
        UserInfo userInfo = new UserInfo();
        userInfo.setAuthId(authId);
        // Uses the manager's own service type, where sendUserInfo hard-codes oneHop.
        userInfo.setServiceType(this.hiChainManager.serviceType);
        userInfo.setUserType(0);
        this.hiChainManager.removeLocalAuthInfo(userInfo);
    }

    /**
     * Creates the shared instance on first use, under the class lock.
     */
    public static synchronized HandoffSinkAdapter getInstance() {
        if (instance == null) {
            instance = new HandoffSinkAdapter();
        }
        return instance;
    }

    /**
     * Marker type. PinPairCallback casts it to CallbackDispatcher, so any value assigned to
     * verifyResultCallback must be one.
     */
    public interface VerifyResultCallback {
    }

    /**
     * Listener for the HiChain connection and for non-pin sessions; PinPairCallback reuses
     * everything here except onBindFinished.
     */
    public class HiChainCallback implements HiChainManager.HiChainListener {
        public HiChainCallback() {
        }

        @Override
        public void onBindFinished(int result, byte[] key) {
            TextHelper.logDebugStringInt("onPairResult, result:", result, "Handoff-HiChainSinkAdapter");
            HandoffSinkAdapter.this.pairKey = key;
            recordAuthResult(HandoffSinkAdapter.this, "PAKE_SESSION", result);
            if (AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
                handlePcVerificationResult(HandoffSinkAdapter.this, result, "PAKE_SESSION");
                return;
            }
            HandoffManager.getInstance().setLastPairedDeviceMacAddress(HandoffSinkAdapter.this.context, HandoffSinkAdapter.this.macAddress);
            HandoffSinkConnManager.getInstance();
            Handler handler = HandoffSinkConnManager.getConnHandler();
            if (handler != null) {
                handler.sendMessageDelayed(handler.obtainMessage(2, result, 0, HandoffSinkAdapter.this.macAddress), 200L);
            }
        }

        @Override
        public final void onDataReceived(AuthDataMessage authDataMessage) {
            LogUtils.logInfo("Handoff-HiChainSinkAdapter", "mConnectServer write notify id:8193");
            if (HandoffSinkAdapter.this.connectServer != null) {
                LogUtils.logInfo("Handoff-HiChainSinkAdapter", "mConnectServer.write(notify)");
                HandoffSinkAdapter.this.connectServer.sendMessage(authDataMessage);
            }
            // Only the first outgoing message of an authentication marks the start: it reports
            // begin for pad-pc or pad-phone and, on Type-C, starts the auth duration timer.
            if (!HandoffSinkAdapter.this.isAuthenticating) {
                HandoffSinkAdapter.this.isAuthenticating = true;
                AllConnectAdapter allConnectAdapter = AllConnectAdapter.AdapterHolder.instance;
                NcDfxReporter.handleNcDfxSubProcessEvent(allConnectAdapter.isTypeC() ? "pad-pc" : "pad-phone", "AUTH", "begin");
                if (allConnectAdapter.isTypeC()) {
                    BdReportUtil.markStart(PcPadConnectReportEntry.ConsumeTimeEnum.AUTH_CONSUME_TIME);
                }
            }
        }

        @Override
        public final void onConnectionState(boolean connected) {
            SinkLogHelper.logStringAndFlag("onServiceStatuChanged isConnect:", connected, "Handoff-HiChainSinkAdapter");
            // Also mirrors the state into the manager's initialized flag, which needs
            // hiChainManager to be set.
            HandoffSinkAdapter.this.isConnected = connected;
            HandoffSinkAdapter.this.hiChainManager.initialized = connected;
            if (HandoffSinkAdapter.this.statusCallback != null) {
                HandoffSinkAdapter.this.statusCallback.onResult(connected);
            } else {
                Log.e("Handoff-HiChainSinkAdapter", "mStatusCallback is null");
            }
        }

        @Override
        public final void onAuthFinished(int result) {
            TextHelper.logDebugStringInt("onAuthenticationResult : ", result, "Handoff-HiChainSinkAdapter");
            recordAuthResult(HandoffSinkAdapter.this, "STS_SESSION", result);
            if (AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
                handlePcVerificationResult(HandoffSinkAdapter.this, result, "STS_SESSION");
                return;
            }
            HandoffSinkConnManager.getInstance();
            HandoffSinkConnManager.ConnHandler handler = HandoffSinkConnManager.getConnHandler();
            if (result == 0) {
                HandoffSecurity.setSessionKey(HandoffSinkAdapter.this.sessionKey);
                if (HandoffSinkAdapter.this.modelChannel != null) {
                    HandoffSinkAdapter.this.modelChannel.setPaused(false);
                } else {
                    Log.e("Handoff-HiChainSinkAdapter", "onAuthenticationResult: setIsNeedEncrypt: mModelChannel is null!");
                }
                if (handler != null) {
                    handler.sendEmptyMessage(4);
                    LogUtils.logInfo("Handoff-HiChainSinkAdapter", "send Verify STS session key response end");
                    return;
                }
                return;
            }
            SinkLogHelper.logErrorWithCode("Verify STS session key error: ", result, "Handoff-HiChainSinkAdapter");
            if (handler != null) {
                handler.sendFailMessage("stsVerifyFail");
            }
            int eventBase = DftReporter.DFT_EVENT_BASE;
            DftReporter.InstanceHolder.INSTANCE.reportConnectFail("stsVerifyFail");
        }

        @Override
        public final void onSessionKeyReturned(String sessionName, byte[] key) {
            // sessionName must not be null because equals is called on it, and other session names
            // are ignored. The key is stored as a hex string that the success paths above hand to
            // HandoffSecurity.
            if (sessionName.equals("STS_SESSION") || sessionName.equals("PAKE_SESSION")) {
                LogUtils.logInfo("Handoff-HiChainSinkAdapter", "onSessionKeyReturned setSessionKey");
                if (key == null) {
                    Log.e("Handoff-HiChainSinkAdapter", "onSessionKeyReturned, but sessionKey is null");
                } else {
                    HandoffSinkAdapter.this.sessionKey = HandoffSecurity.toHex(key, key.length);
                }
            }
        }
    }

    public final class PinPairCallback extends HiChainCallback {
        @Override
        public final void onBindFinished(int result, byte[] key) {
            TextHelper.logDebugStringInt("onPinPairResult, result:", result, "Handoff-HiChainSinkAdapter");
            HandoffSinkAdapter.this.pairKey = key;
            recordAuthResult(HandoffSinkAdapter.this, "PAKE_SESSION", result);
            HandoffManager.getInstance().setLastPairedDeviceMacAddress(HandoffSinkAdapter.this.context, HandoffSinkAdapter.this.macAddress);
            VerifyResultCallback verifyResultCallback = HandoffSinkAdapter.this.verifyResultCallback;
            if (verifyResultCallback != null) {
                ((CallbackDispatcher) verifyResultCallback).onPinVerifyResult(result);
            } else {
                Log.e("Handoff-HiChainSinkAdapter", "mHichainVerifyResultCallback is null");
            }
        }

        public PinPairCallback() {
            super();
        }
    }
}
