/*
 * Bridges the system clipboard service to a handoff link. The constructors build a
 * HandoffClipChannelTransferManager and wire this object in as its data listener. Where the
 * session manager exists, they also make this object its receive listener and the adapter its
 * transfer callback. startClipboard then registers the two callbacks with NBClipboardManager. The
 * service hands outgoing clipboard bytes to dataCallback.sendData. Small payloads go straight to
 * the ServiceCallback as a BinaryMessage. Larger ones first take a handshake, then go over a
 * soft-bus session or an init request, blocking on the transfer manager's latches.
 * PAD_CHANNEL_LISTENER creates one manager per pad link and unregisters its callbacks when the
 * link drops.
 */
package app.handoff.clip;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.handoff11.AppLogger;

import handoff.auth2.HandoffDeviceAuthManager;

import com.huawei.naturalbase.service.Availability;
import com.huawei.naturalbase.service.HandoffClipboardManager;
import com.huawei.naturalbase.service.IDataHandleCallback;
import com.huawei.naturalbase.service.NBClipboardManager;
import com.huawei.pcassistant.common.OneHopApplication;

import app.projection.device.OneHopDeviceStatus;

import app.handoff15.HandoffManager;

import protocol.BinaryMessage;
import protocol.ValueMessage;

import app.handoff.service.ServiceCallback;
import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff12.HandoffConnMgr;
import app.tlv.TlvItem;
import handoff11.HicomApi;
import handoff4.PadCommonUtils;
import handoff5.HandoffClipChannelListener;
import protocol.MessageRegistry2;
import singletons.SingletonHolder;

import session.SessionConfig;

import app.handoff2.TextHelper;

import util.LogUtils;

import java.util.concurrent.CountDownLatch;

public final class HandoffClipChannelManager implements HandoffClipChannelTransferManager.DataReceiveListener {
    /**
     * Set by both constructors before startClipboard runs. sendData and startClipboard read its
     * serverName, and sendData also uses its status, latches and started flag.
     */
    public HandoffClipChannelTransferManager channel = null;
    public NBClipboardManager clipboardManager;
    /**
     * Registered by startClipboard and unregistered by PAD_CHANNEL_LISTENER on disconnect.
     * sendData may block the calling thread for minutes on the large-payload path.
     */
    public IDataHandleCallback dataCallback = new IDataHandleCallback() {
        @Override
        public final String getScenario() {
            return OneHopDeviceStatus.getDeviceTypePair();
        }

        @Override
        public final boolean sendData(byte[] data, int datalen, String deviceId) {
            // Only in triple mode: an empty deviceId, or one different from the channel's
            // serverName, rejects the send before the data is checked.
            if (HandoffClipChannelManager.this.isTripleMode && (TextUtils.isEmpty(deviceId) || !deviceId.equals(HandoffClipChannelManager.this.channel.serverName))) {
                Log.w("HandoffClipChannelManager", "triple deviceId is null or is not match!");
            } else if (data == null || data.length == 0 || datalen <= 0) {
                Log.w("HandoffClipChannelManager", "Send data failed, error data param");
            } else {
                // A non-positive configured limit falls back to 1024. With that limit, an 800-byte
                // payload goes direct and a 2000-byte payload takes the transfer path.
                int maxSize = AppLogger.maxDirectSendSize;
                if (maxSize <= 0) {
                    maxSize = 1024;
                }
                // payloads above the limit go through the handshake-based transfer channel
                if (datalen > maxSize) {
                    LogUtils.checkModuleLoggable("HandoffClipChannelManager");
                    HandoffClipChannelTransferManager transferManager = HandoffClipChannelManager.this.channel;
                    TextHelper.logDebugBuilderInt(new StringBuilder().append("(debugcomm) REQUEST send. length = "), data.length, "HandoffClipChannelTransferManager");
                    // Cleared up front so that the checks after each handshake wait only pass for
                    // a start reported during this call, not an earlier transfer.
                    transferManager.started = false;
                    // At most three attempts, and every attempt after the first sleeps 500 ms
                    // first. remainingRetryTimes2 is the number left after the current attempt and
                    // is what the handshake warning logs.
                    int remainingRetryTimes = 3;
                    CountDownLatch doneLatch = transferManager.sendDoneLatch;
                    while (remainingRetryTimes > 0) {
                        int remainingRetryTimes2 = remainingRetryTimes - 1;
                        if (remainingRetryTimes < 3) {
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                                Log.w("HandoffClipChannelTransferManager", e.getMessage());
                            }
                        }
                        // Re-read on each attempt so the waits below use the latch of the current
                        // transfer rather than one from an earlier attempt.
                        doneLatch = transferManager.sendDoneLatch;
                        // Status 0 proceeds at once. Status 2, or status 3 with a nonzero expected
                        // receive length, first waits up to 60 s on the send latch. Any other
                        // status ends the whole send with false.
                        int transferStatus = transferManager.transferStatus;
                        boolean waitingResult;
                        if (transferStatus == 0) {
                            LogUtils.checkModuleLoggable("HandoffClipChannelTransferManager");
                            waitingResult = true;
                        } else if (transferStatus != 2 && (transferStatus != 3 || transferManager.expectedRecvLength == 0)) {
                            Log.w("HandoffClipChannelTransferManager", "checkAndWaitingReceiverTransfer - wait failed.");
                            waitingResult = false;
                        } else {
                            LogUtils.checkModuleLoggable("HandoffClipChannelTransferManager");
                            transferManager.waitForLatch(doneLatch, 60000L);
                            LogUtils.checkModuleLoggable("HandoffClipChannelTransferManager");
                            waitingResult = true;
                        }
                        if (!waitingResult) {
                            Log.w("HandoffClipChannelTransferManager", TextHelper.startBuilder("(debugcomm) END send - res FALSE. length = ").append(data.length).append("(Waiting Recive Exception)").toString());
                            return false;
                        }
                        // When the status cannot be set, the attempt is used up without a
                        // handshake. Otherwise a ValueMessage carrying the length goes out over
                        // bleTransport, followed by a wait of up to 1 s for recvDoneLatch.
                        if (transferManager.setTransferStatusAndData(1, data.length, data, true)) {
                            if (transferManager.started) {
                                break;
                            }
                            int length = data.length;
                            LogUtils.checkModuleLoggable("HandoffClipChannelTransferManager");
                            LogUtils.checkModuleLoggable("HandoffClipChannelTransferManager");
                            ValueMessage handShakeMsg = new ValueMessage();
                            handShakeMsg.value = length;
                            // Captured after setting status 1 and before the handshake; this is
                            // the latch the final 60 s wait watches.
                            doneLatch = transferManager.sendDoneLatch;
                            transferManager.bleTransport.onPacket(handShakeMsg);
                            transferManager.waitForLatch(transferManager.recvDoneLatch, 1000L);
                            if (transferManager.started) {
                                break;
                            }
                            TextHelper.logWarnStringInt("HandShakeFailed. remainingRetryTimes = ", remainingRetryTimes2, "HandoffClipChannelTransferManager");
                            // Resetting a status still at 1 back to 0 matters. The next attempt
                            // would otherwise read status 1 and abort the send as a failed wait.
                            if (transferManager.transferStatus == 1) {
                                transferManager.setTransferStatusAndData(0, 0, (byte[]) null, false);
                            }
                        }
                        remainingRetryTimes = remainingRetryTimes2;
                    }
                    // After three failed handshakes, event 3 is posted and control falls through
                    // to the false at the end.
                    if (!transferManager.started) {
                        LogUtils.logInfo("HandoffClipChannelTransferManager", TextHelper.startBuilder("(debugcomm) END send - res FALSE. length = ").append(data.length).append("(Handshake failed)").toString());
                        transferManager.postClipboardTransferEvent(3);
                    } else {
                        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("(debugcomm) START send. length = "), data.length, "HandoffClipChannelTransferManager");
                        // The soft-bus path is taken only when the session manager exists and its
                        // config has transport set. There the data is handed over and message 1 is
                        // posted to start the session; otherwise a transfer init request is sent.
                        HandoffClipSyraTecManager syraTecManager = transferManager.syraTecManager;
                        boolean isTransport = false;
                        if (syraTecManager != null) {
                            SessionConfig sessionInfo = syraTecManager.config;
                            isTransport = sessionInfo != null && sessionInfo.transport;
                        }
                        if (isTransport) {
                            LogUtils.logInfo("HandoffClipChannelTransferManager", "clip board support soft bus!");
                            syraTecManager.setTransportType(1);
                            syraTecManager.setSendData(data);
                            HandoffClipSyraTecManager sessionManager = transferManager.syraTecManager;
                            Log.i("HandoffClipSyraTecManager", "openSession!");
                            if (sessionManager.config == null) {
                                Log.e("HandoffClipSyraTecManager", "mSessionInfo is null!");
                            } else {
                                Handler sessionHandler = sessionManager.handler;
                                if (sessionHandler != null) {
                                    sessionHandler.sendEmptyMessage(1);
                                }
                            }
                        } else {
                            transferManager.sendTransferInitRequest();
                        }
                        // The result is lastTransferResult once this transfer's latch opens, and
                        // false when the 60 s wait ends first.
                        transferManager.waitForLatch(doneLatch, 60000L);
                        boolean sendResult = doneLatch.getCount() == 0 && transferManager.lastTransferResult;
                        TextHelper.logDebugBuilderBoolean(new StringBuilder().append("(debugcomm) END send. res "), sendResult, "HandoffClipChannelTransferManager");
                        return sendResult;
                    }
                } else {
                    // The whole data array is wrapped and passed to handler without waiting for
                    // any reply.
                    LogUtils.checkModuleLoggable("HandoffClipChannelManager");
                    BinaryMessage msg = new BinaryMessage();
                    msg.data = data;
                    HandoffClipChannelManager.this.handler.onPacket(msg);
                    return true;
                }
            }
            // Reached after a deviceId mismatch, invalid data or length, or a handshake that never
            // started.
            return false;
        }
    };
    /**
     * Receives outgoing packets on the direct path and is also passed to the transfer manager.
     */
    public ServiceCallback handler;
    /**
     * True only from the three-argument constructor. It turns on the deviceId check in sendData
     * and is passed to the clipboard service's init.
     */
    public boolean isTripleMode;
    /**
     * isAvailable reads the byte at index 10 of this array.
     */
    public byte[] remoteData;
    /**
     * Available when the remote data has at least 11 bytes and byte 10 equals 1, or when the
     * peer's SGI value (posted by the pad's connect) has the pad clipboard bit set.
     */
    public Availability zenleNexCallback = new Availability() {
        @Override
        public final boolean isAvailable() {
            byte[] data = HandoffClipChannelManager.this.remoteData;
            boolean isClipboard = data != null && data.length + -1 >= 10 && data[10] == 1;
            // Both checks run and are logged on every call, even when the first already decides
            // the result.
            boolean isSupportPadClipBoard = SingletonHolder.getInstance().delegate.hasCapability(0, 2097152L, HandoffManager.getInstance().getRemotePairedDevicesType(OneHopApplication.themeContext));
            LogUtils.logInfo("HandoffClipChannelManager", "Source isSupportPadClipBoard:" + isSupportPadClipBoard + ", isRemoteSupportPcClip:" + isClipboard);
            return isClipboard || isSupportPadClipBoard;
        }
    };

    /**
     * A pad's link (HandoffConnMgr's channel, the paired device a pad): the clipboard runs over it
     * on the find frame, as on a PC's session; the link going down unregisters it from the
     * clipboard.
     */
    public static final HandoffConnMgr.ConnListener PAD_CHANNEL_LISTENER = new HandoffConnMgr.ConnListener() {
        // Holds the manager for the current pad link. It is set on ready and cleared on
        // disconnect, so a disconnect without a prior pad ready does nothing.
        private HandoffClipChannelManager manager;

        @Override
        public void onCmdChannelReady(HandoffChannel channel) {
            // a PC's clipboard runs on its own session (PcLogic)
            if (!PadCommonUtils.isTypeTwoOrEight(HandoffManager.getInstance().getRemotePairedDevicesType(OneHopApplication.themeContext))) {
                return;
            }
            // The model channel carries the manager's outgoing TlvItems through model.send.
            // Incoming model messages go to a HandoffClipChannelListener bound to the same
            // manager.
            ModelChannel model = HandoffConnMgr.buildChannelTransport(channel, MessageRegistry2.INSTANCE,
                    HicomApi.getFindFrame());
            // The two-argument constructor starts the clipboard and registers callbacks at once,
            // before the receiver below is set.
            manager = new HandoffClipChannelManager(OneHopApplication.themeContext, new ServiceCallback() {
                @Override
                public void onFinish() {
                }

                @Override
                public void onPacket(TlvItem item) {
                    model.send(item);
                }
            });
            model.setReceiver(new HandoffClipChannelListener(manager)::onModelMessage);
        }

        @Override
        public void onCmdChannelDisconnected(HandoffChannel channel) {
            if (manager != null) {
                // Undoes the two registrations made by startClipboard, leaving the clipboard
                // service without this manager's callbacks.
                manager.clipboardManager.unRegisterDataCallback(manager.dataCallback);
                manager.clipboardManager.unRegisterZenleNexCallback(manager.zenleNexCallback);
                manager = null;
            }
        }

        @Override
        public void onPairAddrChanged(String pairAddr) {
        }
    };

    /**
     * Builds the non-triple variant: the clipboard service is initialised with false and the
     * transfer manager gets only the handler. The channel is wired before startClipboard, which
     * reads its serverName.
     */
    public HandoffClipChannelManager(Context context, ServiceCallback handler) {
        this.handler = handler;
        this.clipboardManager = NBClipboardManager.getInstance();
        this.isTripleMode = false;
        this.clipboardManager.init(context.getApplicationContext(), false);
        HandoffClipChannelTransferManager channel = new HandoffClipChannelTransferManager(handler);
        this.channel = channel;
        channel.dataListener = this;
        HandoffClipSyraTecManager syraTecManager = channel.syraTecManager;
        // The session manager may be absent; only when present are received data and transfer
        // callbacks routed back through this object and the adapter.
        if (syraTecManager != null) {
            syraTecManager.recvListener = this;
            syraTecManager.transferCallback = new ChannelCallbackAdapter(channel);
        }
        startClipboard();
    }

    /**
     * Builds the triple variant, passing ssConfig to the transfer manager. Before starting, it
     * reports the local device id, or "" when none is known, to the handoff clipboard manager if
     * one exists.
     */
    public HandoffClipChannelManager(Context context, ServiceCallback handler, SessionConfig ssConfig) {
        this.handler = handler;
        this.clipboardManager = NBClipboardManager.getInstance();
        this.isTripleMode = true;
        this.clipboardManager.init(context.getApplicationContext(), true);
        HandoffClipChannelTransferManager channel = new HandoffClipChannelTransferManager(handler, ssConfig);
        this.channel = channel;
        channel.dataListener = this;
        HandoffClipSyraTecManager syraTecManager = channel.syraTecManager;
        if (syraTecManager != null) {
            syraTecManager.recvListener = this;
            syraTecManager.transferCallback = new ChannelCallbackAdapter(channel);
        }
        HandoffClipboardManager handoffClipBoardManager = this.clipboardManager.getHandOffClipBoarManager();
        if (handoffClipBoardManager != null) {
            handoffClipBoardManager.onTransferEvent(HandoffDeviceAuthManager.Holder.INSTANCE.getLocalDeviceId().orElse(""));
        }
        startClipboard();
    }

    /**
     * Registers both callbacks before announcing the device as connected, passing the channel's
     * serverName, or "" when there is no channel.
     */
    public final void startClipboard() {
        HandoffClipChannelTransferManager handoffClipChannelTransferManager = this.channel;
        String str = "";
        if (handoffClipChannelTransferManager != null) {
            str = handoffClipChannelTransferManager.serverName;
        }
        this.clipboardManager.start();
        this.clipboardManager.registerDataCallback(this.dataCallback);
        this.clipboardManager.registerZenleNexCallback(this.zenleNexCallback);
        this.clipboardManager.notifyDeviceStatusChanged(true, str);
    }
}
