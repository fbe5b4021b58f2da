/*
 * Handles three sink connection callbacks, and the kind given at construction picks which one: 0
 * for a request waiting on user confirmation, 1 for the pin screen closing, and any other value
 * for the active pairing result. Each branch casts its input to an android Message and reads arg1,
 * arg2 and obj from it. Kind 0 moves the manager to state 5 and records the remote id. It then
 * either auto-confirms or sends the prompt to a dialog or to the phone-pad handler. Kind 1
 * notifies the peer over the security channel and tears down all connections, while the default
 * branch continues pairing on success or raises a failure on -2.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.handoff.channel.ModelChannel;
import app.handoff.dfx.NcDfxReporter;
import app.handoff.message.IntOnlyMessage;
import app.handoff11.AppLogger;
import app.handoff17.HandoffSinkAdapter;
import app.handoff18.SinkConnector;
import app.handoff2.TextHelper;
import app.projection.device.OneHopDeviceStatus;
import config.ConnectConfig;
import handoff.protocol.DeviceInfoMessage;
import handoff.trustcircle.TrustCirclePadAdapter;
import util.LogUtils;

import com.huawei.pcassistant.service.sink.OnehopAssistantService;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;

import java.util.Objects;
import java.util.function.Consumer;

public final class ConnectResultConsumer implements Consumer {
    /**
     * Picks the branch in accept and is fixed for the life of the object.
     */
    public final int kind;
    public final HandoffSinkConnManager manager;

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0: {
                // waiting for the user to confirm the connection
                HandoffSinkConnManager handoffSinkConnManager = this.manager;
                // The cast expects a Message; any other object throws ClassCastException here.
                Message message = (Message) obj;
                handoffSinkConnManager.updateState(5);
                // A fresh DeviceInfoMessage is the fallback when obj carries no device info, so
                // the fields read below then hold that instance's defaults.
                DeviceInfoMessage deviceInfo = new DeviceInfoMessage();
                Object messageObj = message.obj;
                if (messageObj instanceof DeviceInfoMessage) {
                    deviceInfo = (DeviceInfoMessage) messageObj;
                }
                // The remote id is stored before any confirm path runs, so later work on the
                // manager sees the peer that is asking.
                handoffSinkConnManager.remoteDeviceId = deviceInfo.extraD;
                LogUtils.logInfo("handoff Sink BtConnMgr", TextHelper.startBuilder("onWaitUserConfirm ").append(deviceInfo.deviceName).toString());
                // With auto-confirm on, no dialog is shown and no dialog event is reported; the
                // confirm goes straight to the phone-pad manager.
                if (ConnectConfig.getInstance().autoConfirm) {
                    PhonePadSinkConnManager.SingletonHolder.instance.onConfirmResult("confirm");
                } else {
                    PhonePadSinkConnManager phonePadSinkConnManager = PhonePadSinkConnManager.SingletonHolder.instance;
                    int arg1 = message.arg1;
                    int arg2 = message.arg2;
                    Objects.requireNonNull(phonePadSinkConnManager);
                    int connectType = deviceInfo.channel;
                    // Connect type 3 gets the NFC window. Types 6 and 7 get the GarneTor window
                    // unless this is an SDK connect with the assistant service alive. Otherwise
                    // the NFC window shows when the service is down, and if it is up the confirm
                    // goes to the phone-pad handler with arg1 and arg2.
                    if (connectType == 3) {
                        phonePadSinkConnManager.showConnectDialog("com.huawei.associateassistant.NFC_CONNECT_WINDOW_EXPAND", arg1, arg2, deviceInfo);
                    } else if ((connectType == 6 || connectType == 7) && (!HandoffSinkConnManager.getInstance().isSdkConnect
                            || HandoffSinkConnManager.getInstance().isSdkConnect && !OnehopAssistantService.isSessionActive())) {
                        phonePadSinkConnManager.showConnectDialog("com.huawei.associateassistant.GARNETOR_CONNECTING_WINDOW", arg1, arg2, deviceInfo);
                    } else if (!OnehopAssistantService.isSessionActive()) {
                        phonePadSinkConnManager.showConnectDialog("com.huawei.associateassistant.NFC_CONNECT_WINDOW_EXPAND", arg1, arg2, deviceInfo);
                    } else {
                        Handler handler = phonePadSinkConnManager.handler;
                        if (handler != null) {
                            // The handler message carries arg1, arg2 and the device info
                            // unchanged, so its receiver gets the same values a dialog would.
                            handler.sendMessage(handler.obtainMessage(OnehopSdkServiceMessage.MESSAGE_PROCESS_USR_CONFIRM_NOTIFICATION.getMsgCode(),
                                    arg1, arg2, deviceInfo));
                        }
                    }
                    // Reported on every path that is not auto-confirm, even when the handler is
                    // null and nothing was sent.
                    NcDfxReporter.handleNcDfxSinkDialogEvent("pad-phone");
                }
                return;
            }
            case 1: {
                // pin activity closed
                HandoffSinkConnManager handoffSinkConnManager = this.manager;
                Message message = (Message) obj;
                // Nothing happens unless a security client exists, the message is not null and obj
                // is Boolean true; false or any other type is ignored.
                if (handoffSinkConnManager.secConnectorClient != null && message != null) {
                    Object messageObj = message.obj;
                    if (messageObj instanceof Boolean) {
                        Boolean closed = (Boolean) messageObj;
                        if (closed) {
                            HandoffSecConnectorClient client = handoffSinkConnManager.secConnectorClient;
                            boolean booleanValue = closed;
                            Objects.requireNonNull(client);
                            LogUtils.logInfo("handoff SecConnectorClient", "send pin activity closed");
                            IntOnlyMessage intOnlyMessage = new IntOnlyMessage();
                            // Inside this branch booleanValue is true, so the code sent is 2.
                            intOnlyMessage.code = booleanValue ? 2 : 1;
                            ModelChannel channel = client.channel;
                            // Without a channel the peer is not told, but the cancel event and the
                            // teardown still run.
                            if (channel != null) {
                                channel.send(intOnlyMessage);
                            }
                            NcDfxReporter.handleNcDfxUserCancelEvent("pad-pc");
                            handoffSinkConnManager.closeAllConnections();
                        }
                    }
                }
                return;
            }
            default: {
                // result of the active pairing
                HandoffSinkConnManager handoffSinkConnManager = this.manager;
                Message message = (Message) obj;
                Objects.requireNonNull(handoffSinkConnManager);
                TextHelper.logDebugBuilderInt(new StringBuilder().append("onActivePairResult:"), message.arg1, "handoff Sink BtConnMgr");
                int arg1 = message.arg1;
                // 0 is success and -2 leads to the unSupportShareScreenFail failure; any other
                // value is only logged.
                if (arg1 == 0) {
                    // The phone-pad connector hears of the auth success before the trust-circle
                    // check, so it is told even when no further pairing follows.
                    SinkConnector connector = PhonePadSinkConnManager.SingletonHolder.instance.sinkConnection;
                    if (connector != null) {
                        connector.onAuthSuccess();
                    }
                    if (TrustCirclePadAdapter.getInstance().isAuthDevice()) {
                        LogUtils.logInfo("handoff Sink BtConnMgr", "authDev ok, do nothing");
                    } else if (handoffSinkConnManager.pairBtChannel == null) {
                        Log.e("handoff Sink BtConnMgr", "mPairBtChannel is null");
                    } else {
                        Objects.requireNonNull(HandoffSinkAdapter.getInstance());
                        // Pairing starts only when the feature check accepts mask 131072 against
                        // the device feature value; otherwise the success leaves the pair channel
                        // as it is.
                        if (AppLogger.isFeatureEnabled(1, 131072L, OneHopDeviceStatus.getFeatureValue())) {
                            handoffSinkConnManager.startPairing(false);
                        }
                    }
                } else if (arg1 == -2) {
                    Handler sdkHandler = handoffSinkConnManager.serviceHandler;
                    if (sdkHandler != null) {
                        Object messageObj = message.obj;
                        if (messageObj instanceof DeviceInfoMessage) {
                            DeviceInfoMessage deviceInfo = (DeviceInfoMessage) messageObj;
                            // The SDK service gets the confirm notification, with both ints 0,
                            // only when obj is device info; the failure message below is sent in
                            // every -2 case, even without a service handler.
                            sdkHandler.sendMessage(sdkHandler.obtainMessage(OnehopSdkServiceMessage.MESSAGE_PROCESS_USR_CONFIRM_NOTIFICATION.getMsgCode(),
                                    0, 0, deviceInfo));
                        }
                    }
                    handoffSinkConnManager.connHandler.sendFailMessage("unSupportShareScreenFail");
                } else {
                    TextHelper.logErrorBuilderInt(TextHelper.startBuilder("onActivePairResult not correct :"), message.arg1, "handoff Sink BtConnMgr");
                }
                return;
            }
        }
    }

    /**
     * kind picks the accept branch, and manager is the sink manager each branch reads and changes.
     */
    public ConnectResultConsumer(HandoffSinkConnManager handoffSinkConnManager, int kind) {
        this.kind = kind;
        this.manager = handoffSinkConnManager;
    }
}
