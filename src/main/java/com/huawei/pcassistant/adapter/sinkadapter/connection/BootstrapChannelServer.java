/*
 * Receives typed TLV messages from a ModelChannel and dispatches them by tag to the connection
 * singletons. Tag 258 drives key-mouse mode on a phone; on other devices it updates the closed
 * flag and then either stops or starts the pad assist app. Tag 514 records the closed flag and the
 * communicate type, and tag 1537 reacts to the result of opening the command channel. Tag 1282
 * prepares a bulk command listener over USB or Wi-Fi and answers with its port. stop() detaches
 * the channel and clears the field; stop is synchronized but onDataReceived is not.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;

import handoff4.PadCommonUtils;
import app.projection.device.OneHopDeviceStatus;
import app.handoff.message.BulkChannelSetupRequest;
import app.handoff.message.BulkChannelSetupResponse;
import app.handoff.message.OpenCmdChannelResultMessage;
import app.handoff.message.ServiceStartRequest;
import app.handoff.message.StartBusinessRequest;
import app.handoff2.TextHelper;
import app.tlv.TlvItem;
import app.handoff.channel.ModelChannel;
import handoff10.UsbAccepter;
import com.huawei.pcassistant.adapter.model.PcPadInitAssociateMode;
import com.huawei.pcassistant.adapter.model.StartReason;
import com.huawei.pcassistant.adapter.util.bdreport.BdReportUtil;
import com.huawei.pcassistant.collaboration.util.CharSecretHolder;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;
import util.LogUtils;

import java.net.ServerSocket;

public final class BootstrapChannelServer implements ModelChannel.Receiver {
    /**
     * Log tag built from the "HANDoff-" prefix and this class's simple name; it is public so other
     * classes can log under it.
     */
    public static final String TAG = TextHelper.appendSimpleName(BootstrapChannelServer.class,
            TextHelper.startBuilder("HANDoff-"));

    /**
     * Set by the constructor and cleared by stop(); after stop() a second call finds null and only
     * logs.
     */
    public ModelChannel channel;

    public BootstrapChannelServer(ModelChannel modelChannel) {
        this.channel = modelChannel;
    }

    /**
     * Reads the field once into a local, so the null check and the detach act on the same channel
     * even if the field changes in between.
     */
    public final synchronized void stop() {
        LogUtils.logInfo(TAG, "stop...");
        ModelChannel current = channel;
        if (current != null) {
            current.detach();
            channel = null;
        }
    }

    @Override
    public final void onDataReceived(TlvItem item) {
        // Each case checks the item's runtime class before casting. An item whose class does not
        // match its tag, or an unknown tag, is dropped without any effect beyond the log line.
        int tag = item.getTag();
        LogUtils.logInfo(TAG,
                "BootstrapChannelServer get data. msg: " + item + " id: " + tag);
        switch (tag) {
            case 258:
                if (item instanceof ServiceStartRequest) {
                    ServiceStartRequest request = (ServiceStartRequest) item;
                    // On a phone the request controls key-mouse mode instead of the pad assist
                    // app, and setClosedFlagByPcCmd is not called on this path.
                    if (OneHopDeviceStatus.isPhoneDevice()) {
                        // ctrlCode 1 stops key-mouse mode and returns at once; any other value
                        // starts it.
                        if (request.ctrlCode == 1) {
                            PhoneKeyMouseConnManager.getInstance().stopPhoneKeyMouseMode(7);
                            return;
                        }
                        LogUtils.logInfo(TAG, "Start pc-phone: ");
                        PhoneKeyMouseConnManager keyMouseManager = PhoneKeyMouseConnManager.getInstance();
                        ContextThemeWrapper context = OneHopApplication.themeContext;
                        Intent intent = new Intent("com.huawei.associateassistant.KEY_MOUSE");
                        intent.setComponent(new ComponentName("com.huawei.associateassistant",
                                "com.huawei.associateassistant.MainActivity"));
                        intent.putExtra("cmd", 0);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        LogUtils.logInfo("handoff-PhoneKeyMouseConnManager",
                                "Going to start activity: com.huawei.associateassistant, command(0-start,1-stop): 0");
                        try {
                            PadCommonUtils.startActivitySafely(context, intent);
                        } catch (ActivityNotFoundException e) {
                            // If the activity is missing, message 2 goes to the key-mouse handler,
                            // provided that handler exists.
                            if (keyMouseManager.handler != null) {
                                Handler failHandler = keyMouseManager.handler;
                                failHandler.sendMessage(failHandler.obtainMessage(2));
                            }
                            Log.e("handoff-PhoneKeyMouseConnManager",
                                    "com.huawei.associateassistant.MainActivity is not exist");
                        }
                        // The catch does not return, so delayed message 1 is posted 10000 ms later
                        // whether or not the activity started.
                        Handler keyMouseHandler = keyMouseManager.handler;
                        if (keyMouseHandler != null) {
                            keyMouseHandler.sendMessageDelayed(keyMouseHandler.obtainMessage(1), 10000L);
                        }
                        return;
                    }
                    // The closed flag is set before branching: ctrlCode 1 sets it true and any
                    // other value clears it.
                    PcPadConnManager.getInstance().setClosedFlagByPcCmd(258, request.ctrlCode);
                    if (request.ctrlCode == 1) {
                        // While a preemptive connection task is pending, the stop command is not
                        // forwarded. Message 31 is removed before it is sent again, so at most one
                        // copy stays queued.
                        if (HandoffSinkConnManager.getInstance().connectCompleteTask != null) {
                            LogUtils.logInfo(TAG, "preemptive connection task no need handle stop cmd from pc");
                            Handler connHandler = HandoffSinkConnManager.getConnHandler();
                            if (connHandler != null) {
                                connHandler.removeMessages(31);
                                connHandler.sendEmptyMessage(31);
                                return;
                            }
                            return;
                        }
                        LogUtils.logInfo(TAG, "stop pc-pad assist request");
                        PcPadConnManager pcPadConnManager = PcPadConnManager.getInstance();
                        // Otherwise the service is told the PC sent a stop, and the report timing
                        // is reset.
                        pcPadConnManager.sendServiceMessage(OnehopSdkServiceMessage.MESSAGE_STOP_CMD_FROM_PC, null);
                        BdReportUtil.resetTimeInfo();
                        return;
                    }
                    if (request.startReason == StartReason.RECONNECT.getId()) {
                        // A reconnect start sets remotePairState to 2, which startAssistApp copies
                        // into the "remotePairState" intent extra.
                        PcPadConnManager.getInstance().remotePairState = 2;
                    }
                    LogUtils.logInfo(TAG, "Start pc-pad assist request: " + request);
                    // CONNECTED mode ends up in the "pc_pad_init_mode" extra; startAssistApp
                    // branches on request.startReason.
                    PcPadConnManager.getInstance().startAssistApp(request, PcPadInitAssociateMode.CONNECTED.getMode());
                    return;
                }
                return;
            case 514:
                if (item instanceof StartBusinessRequest) {
                    StartBusinessRequest request2 = (StartBusinessRequest) item;
                    PcPadConnManager.getInstance().setClosedFlagByPcCmd(514, request2.cmdCode);
                    // Any cmdCode other than 2 overwrites communicateType with the request's mode.
                    // cmdCode 2 only sets the closed flag through setClosedFlagByPcCmd.
                    if (request2.cmdCode != 2) {
                        HandoffBootstrapManager.getInstance().communicateType = request2.mode;
                        return;
                    }
                    return;
                }
                return;
            case 1537:
                if (!(item instanceof OpenCmdChannelResultMessage)) {
                    return;
                }
                PcPadConnManager pcPadConnManager = PcPadConnManager.getInstance();
                OpenCmdChannelResultMessage resultMessage = (OpenCmdChannelResultMessage) item;
                TextHelper.logDebugBuilderInt(new StringBuilder().append("notifyOpenCmdChannelResult, result:"),
                        resultMessage.result, "handoff-PcPadConnManager");
                // Only result 1 sets m2_4GConnectCodeFlag and drops a garnetor connection. Other
                // results are only logged.
                if (resultMessage.result == 1) {
                    // The flag is only ever set here; nothing in this code clears it.
                    pcPadConnManager.m2_4GConnectCodeFlag.set(true);
                    pcPadConnManager.disconnectGarnetorIfConnected();
                }
                return;
            case 1282:
                if (item instanceof BulkChannelSetupRequest) {
                    BulkChannelSetupRequest bulkChannelSetupRequest = (BulkChannelSetupRequest) item;
                    HandoffBootstrapManager instance = HandoffBootstrapManager.getInstance();
                    LogUtils.logInfo(HandoffBootstrapManager.TAG, "sendBulkChannelSetupResponse...");
                    BulkChannelSetupResponse bulkChannelSetupResponse = new BulkChannelSetupResponse();
                    // The response echoes the request's extraInt as code and its text as label, so
                    // the PC can match answer to request.
                    bulkChannelSetupResponse.code = bulkChannelSetupRequest.extraInt;
                    bulkChannelSetupResponse.label = bulkChannelSetupRequest.text;
                    // Stays 0 when no listener could be bound. The PC receives this port in flags.
                    int port = 0;
                    if (HandoffSinkConnManager.getInstance().usbConnected) {
                        UsbConnectionManager usbConn = UsbConnectionManager.InstanceHolder.INSTANCE;
                        // USB path: the accepter is initialised first, then its port is read; a
                        // null accepter leaves the port at 0.
                        usbConn.initBulkCmdAccepter();
                        UsbAccepter usbAccepter = usbConn.bulkServer;
                        if (usbAccepter != null) {
                            port = usbAccepter.port;
                        }
                    } else {
                        Handler p2pHandler = HandoffSinkP2pConnManager.getInstance().handler;
                        if (p2pHandler != null) {
                            // Wi-Fi path: pending message 22 is dropped and the old bulk channel
                            // is closed before a new server socket is bound on the manager's
                            // localIp.
                            p2pHandler.removeMessages(22);
                        }
                        HandoffSinkP2pConnManager.getInstance().closeBulkCmdChannel();
                        HandoffSinkP2pConnManager p2pConnManager = HandoffSinkP2pConnManager.getInstance();
                        LogUtils.logInfo("HandoffSinkP2pConnManager", "buildWifiBulkCmdSocket...");
                        CharSecretHolder socketInfo = new CharSecretHolder();
                        socketInfo.setSecret(p2pConnManager.localIp);
                        CollaborationUtils.bindServer(socketInfo, 3, "HandoffSinkP2pConnManager");
                        ServerSocket mBulkChannelServerSocket = socketInfo.serverSocket;
                        // The result is stored even when it is null, so a failed bind also clears
                        // the manager's previous socket reference.
                        p2pConnManager.bulkCmdServerSocket = mBulkChannelServerSocket;
                        if (mBulkChannelServerSocket == null) {
                            Log.e("HandoffSinkP2pConnManager", "buildWifiBulkCmdSocket mBulkChannelServerSocket is null, return!");
                        } else {
                            port = mBulkChannelServerSocket.getLocalPort();
                        }
                        HandoffSinkP2pConnManager listenManager = HandoffSinkP2pConnManager.getInstance();
                        LogUtils.logInfo("HandoffSinkP2pConnManager", "listenWifiBulkCmdSocket...");
                        // The listener runs on AsyncTask's serial executor, so it queues behind
                        // other tasks there and does not block this receive callback.
                        AsyncTask.SERIAL_EXECUTOR.execute(new BulkCmdSocketListener(listenManager));
                    }
                    bulkChannelSetupResponse.flags = port;
                    // The reply goes out through HandoffBootstrapManager, not through this
                    // object's channel field.
                    instance.sendParcelable(bulkChannelSetupResponse);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
