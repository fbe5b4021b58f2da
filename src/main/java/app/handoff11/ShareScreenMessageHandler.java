/*
 * Handles decoded TLV items on the share-screen source side and passes each one, by its tag, to
 * SourceShareScreenManager and other singletons. Application-chosen requests start or stop
 * sharing, and state notifications may start the channel. Resize text is forwarded to the
 * connected device, and projection-switch messages move app stacks between the default display and
 * the virtual "padCast" display while writing a scaling ratio. Bulk-setup replies open a Wi-Fi
 * bulk socket, and display results are copied into connection and radar reports. Each known tag's
 * branch first checks the item's class and drops a mismatch, and all state lives in those
 * singletons.
 */
package app.handoff11;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import protocol.ConnectionConfigPacket;
import protocol.IntMessage;
import protocol.RecordMessage;
import protocol.SessionState;

import app.handoff.message.DetailedMessage;
import app.handoff.message.DisplayResultMessage;
import app.handoff.message.ExtendedDetailedMessage;
import app.handoff.message.QuadIntStringMessage;
import app.handoff.message.StringMessage;

import app.handoff.channel.ModelChannel;
import app.handoff.dfx.ConnectionDfxEntry;
import app.handoff.dfx.HandoffBdReport;
import app.handoff2.TextHelper;
import app.handoff3.HandoffManager;
import app.handoff15.NotificationUtils;
import app.handoff15.FrontPackageUtils;
import app.tlv.TlvItem;

import com.huawei.android.app.ActivityManagerEx;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import com.huawei.dmsdpsdk.PadAdapter;
import handoff.base.HandoffBase;
import handoff4.PadCommonUtils;
import handoff4.PadProjectionCapabilityUtil;
import handoff4.ThreadPoolUtil;
import handoff4.WifiBulkConnector;
import handoff8.ReconnectionManager;
import handoff8.SessionTimer;
import state.RetryState;
import util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.Objects;

/**
 * Declares no fields of its own, so every decision in onDataReceived reads or writes state held by
 * SourceShareScreenManager and the other singletons it calls.
 */
public final class ShareScreenMessageHandler extends HandoffBase {
    public ShareScreenMessageHandler(ModelChannel modelChannel) {
        super(modelChannel);
    }

    @Override
    public final void onDataReceived(TlvItem tlvItem) {
        // The tag picks the branch, and the item must also be of the class that branch expects or
        // nothing is done. Tag 258 expects RecordMessage, 1282 ConnectionConfigPacket, 1537
        // SessionState, 8193 StringMessage, 8449 QuadIntStringMessage, 12930
        // ExtendedDetailedMessage and 13313 DisplayResultMessage; any other tag is only logged as
        // invalid.
        int tag = tlvItem.getTag();
        TextHelper.logDebugStringInt("receive parcelableId = ", tag, "Handoff-SourceShareScreenServer");
        if (tag == 258) {
            if (tlvItem instanceof RecordMessage) {
                RecordMessage recordMessage = (RecordMessage) tlvItem;
                LogUtils.logInfo("Handoff-SourceShareScreenServer", "onRecvApplicationChosenRequest....");
                // Control code 0 starts sharing: an IntMessage with value 0 is sent back as the
                // response first, then the manager gets message 1 with the record's name and
                // count. Code -1 stops sharing through a disconnect message, and any other code is
                // only logged.
                int ctrlCode = recordMessage.id;
                if (ctrlCode == 0) {
                    LogUtils.logInfo("Handoff-SourceShareScreenServer", "onRecvApplicationChosenRequest 0 == request.mCtrlCode start");
                    LogUtils.logInfo("Handoff-SourceShareScreenServer", "sendApplicationChosenResponse...");
                    IntMessage intMessage = new IntMessage();
                    intMessage.value = 0;
                    sendResponse(intMessage);
                    SourceShareScreenManager.getInstance().sendMessageWithArg(1, recordMessage.name, recordMessage.count);
                } else if (ctrlCode != -1) {
                    LogUtils.logInfo("Handoff-SourceShareScreenServer", "invalid mCtrlCode");
                } else {
                    LogUtils.logInfo("Handoff-SourceShareScreenServer", "onRecvApplicationChosenRequest -1 == request.mCtrlCode stop");
                    SourceShareScreenManager.getInstance().sendDisconnectMessage();
                }
                // Runs for every RecordMessage, including one with an invalid control code: flags
                // equal to 1 marks dual display as available, and any other value clears it.
                SourceShareScreenManager manager = SourceShareScreenManager.getInstance();
                boolean dualDisplay = false;
                if (recordMessage.flags == 1) {
                    dualDisplay = true;
                }
                manager.isDualDisplayAvailable = dualDisplay;
            }
        } else if (tag != 1282) {
            if (tag == 1537) {
                LogUtils.logInfo("Handoff-SourceShareScreenServer", "onRecvShareScreenStateNotification");
                if (tlvItem instanceof SessionState) {
                    SessionState sessionState = (SessionState) tlvItem;
                    TextHelper.logDebugBuilderInt(TextHelper.startBuilder("sink screen lock state:"), sessionState.flag, "Handoff-SourceShareScreenServer");
                    // The flag is stored in the shared retry-state holder before the check, so a
                    // value other than 1 still overwrites the previous one; only 1 asks the
                    // manager to start the channel.
                    RetryState.RetryStateHolder.INSTANCE.priority = sessionState.flag;
                    if (sessionState.flag == 1) {
                        SourceShareScreenManager.getInstance().requestStartChannel();
                    }
                }
            } else if (tag == 8193) {
                LogUtils.logInfo("Handoff-SourceShareScreenServer", "onReceiveResizeData");
                if (tlvItem instanceof StringMessage) {
                    String resizeData = ((StringMessage) tlvItem).text;
                    SourceShareScreenManager manager = SourceShareScreenManager.getInstance();
                    Objects.requireNonNull(manager);
                    LogUtils.logInfo("HANDoff-SourceShareScreenMgr", "resizeShareScreenData: " + resizeData);
                    PadAdapter padAdapter = manager.padAdapter;
                    DMSDPDevice connectedDevice = manager.connectedDevice;
                    // Needs both an adapter and a connected device from the manager; if either of
                    // them or the text is null, nothing is sent.
                    if (padAdapter == null || connectedDevice == null || resizeData == null) {
                        Log.e("HANDoff-SourceShareScreenMgr", "resizeShareScreenData get mPadAdapter or mConnectedDevice null error.");
                        return;
                    }
                    try {
                        // The text goes to the currently connected device as UTF-8 bytes under
                        // data type 27.
                        padAdapter.sendData(connectedDevice, 27, resizeData.getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        Log.e("HANDoff-SourceShareScreenMgr", "get UnsupportedEncodingException");
                    }
                }
            } else if (tag == 8449) {
                LogUtils.logInfo("Handoff-SourceShareScreenServer", "onReceiveProjectionSwitchMsg");
                if (tlvItem instanceof QuadIntStringMessage) {
                    QuadIntStringMessage quadIntStringMessage = (QuadIntStringMessage) tlvItem;
                    SourceShareScreenManager manager = SourceShareScreenManager.getInstance();
                    Objects.requireNonNull(manager);
                    LogUtils.logInfo("HANDoff-SourceShareScreenMgr", "onReceiveProjectionSwitchNotify");
                    // The code field names the target display: 1 moves apps to the virtual
                    // "padCast" display, 0 moves them back to the default display, and any other
                    // value is only logged.
                    int displayId = quadIntStringMessage.code;
                    if (displayId != 1 && displayId != 0) {
                        Log.e("HANDoff-SourceShareScreenMgr", "invalid display id");
                    } else {
                        int virtualDisplayId = ActivityManagerEx.getVirtualDisplayId("padCast");
                        // Flags carry the peer's ratio scaled by 10000, so 15000 gives 1.5; a
                        // value of 0 gives a ratio of 0, which later skips the scaling write.
                        float ratio = ((float) quadIntStringMessage.flags) / 10000.0f;
                        LogUtils.logInfo("HANDoff-SourceShareScreenMgr", TextHelper.buildFiveParts("move to display, origin id: ", virtualDisplayId, " move to :", displayId, "width : ").toString() + quadIntStringMessage.mode + "height: " + quadIntStringMessage.level + " ratio: " + ratio);
                        String sinkRatio = quadIntStringMessage.label;
                        float scaleRatio = 1.0f;
                        // The source ratio comes from the "scale_ratio_for_fullscreen" capability;
                        // -1 and text that is not a number both leave it at 1.0.
                        String capabilityValue = PadProjectionCapabilityUtil.getCapabilityValue("scale_ratio_for_fullscreen");
                        float sourceRatio = 1.0f;
                        try {
                            float parseFloat = Float.parseFloat(capabilityValue);
                            sourceRatio = -1.0f != parseFloat ? parseFloat : 1.0f;
                        } catch (NumberFormatException e) {
                            Log.e("Handoff-PadProjectionCapbilityUtil", "param is not number");
                        }
                        // The sink ratio from the label is combined with the source ratio: a
                        // positive sink value takes the smaller of the two, so source 1.2 and sink
                        // "0.8" give 0.8. Empty, non-positive or unparsable text falls back to the
                        // source ratio.
                        if (!TextUtils.isEmpty(sinkRatio)) {
                            try {
                                float sinkValue = Float.parseFloat(sinkRatio);
                                if (sinkValue > 0.0f) {
                                    scaleRatio = Math.min(sourceRatio, sinkValue);
                                } else {
                                    scaleRatio = sourceRatio;
                                }
                                LogUtils.logInfo("HANDoff-SourceShareScreenMgr", "sink: " + sinkValue + ", source: " + sourceRatio + ", min: " + scaleRatio);
                            } catch (NumberFormatException e) {
                                Log.e("HANDoff-SourceShareScreenMgr", "parse float exception");
                                scaleRatio = sourceRatio;
                            }
                        } else {
                            LogUtils.logInfo("HANDoff-SourceShareScreenMgr", "sinkRatioCoefficient is empty");
                            scaleRatio = sourceRatio;
                        }
                        if (displayId == 1) {
                            if (manager.isExtendSupport()) {
                                LogUtils.logInfo("HANDoff-SourceShareScreenMgr", "PadCastMaxSize is enable");
                                // Stores the final ratio divided by the peer ratio, so 0.8 / 1.6
                                // gives 0.5. The write is skipped when the ratio is 0, because
                                // float division would give infinity, and the previous setting
                                // then stays.
                                if (ratio != 0.0f) {
                                    Settings.Global.putFloat(manager.context.getContentResolver(), "multidisplay_scalingratio", scaleRatio / ratio);
                                }
                                // Order here: notify the front app switch, update the window
                                // status with the virtual display and the message's mode and
                                // level, move stacks from display 0 to the virtual one, then run
                                // ShareScreenTask with argument 2 on the thread pool.
                                manager.notifyAppSwitch(FrontPackageUtils.getFrontPackageName(), displayId);
                                PadCommonUtils.updateAppMagicWinStatus(1, virtualDisplayId, quadIntStringMessage.mode, quadIntStringMessage.level);
                                ActivityManagerEx.moveStacksToDisplay(0, virtualDisplayId, true);
                                ThreadPoolUtil.InstanceHolder.INSTANCE.execute(new ShareScreenTask(manager, 2));
                                HandoffManager handoffManager = HandoffManager.InstanceHolder.instance;
                                Context context = handoffManager.context;
                                if (context == null) {
                                    Log.e("g", "putCameraType get mContext null error.");
                                } else {
                                    // Camera rotation is 1 only when media has not switched to the
                                    // source and the camera state is 1, and 0 otherwise; without a
                                    // context the rotation is left unchanged.
                                    handoffManager.setCameraRotation(!NotificationUtils.getInstance(context).isMediaSwitchToSource() && handoffManager.cameraState == 1 ? 1 : 0);
                                }
                                return;
                            }
                            LogUtils.logInfo("HANDoff-SourceShareScreenMgr", "PadCastMaxSize is unable");
                            // Without extended support no stacks are moved and no scaling is
                            // written; only ShareScreenTask with argument 1 runs.
                            ThreadPoolUtil.InstanceHolder.INSTANCE.execute(new ShareScreenTask(manager, 1));
                            return;
                        }
                        LogUtils.logInfo("HANDoff-SourceShareScreenMgr", "move to default display.");
                        // Returning to the default display resets the scaling ratio to 1.0,
                        // reports window status 2 for display 0, moves stacks back from the
                        // virtual display, sends manager message 3 and sets camera rotation to -1.
                        Settings.Global.putFloat(manager.context.getContentResolver(), "multidisplay_scalingratio", 1.0f);
                        PadCommonUtils.updateAppMagicWinStatus(2, 0, quadIntStringMessage.mode, quadIntStringMessage.level);
                        ActivityManagerEx.moveStacksToDisplay(virtualDisplayId, 0, false);
                        SourceShareScreenManager.getInstance().sendMessageWhat(3);
                        HandoffManager.InstanceHolder.instance.setCameraRotation(-1);
                    }
                }
            } else if (tag == 12930) {
                LogUtils.logInfo("Handoff-SourceShareScreenServer", "onReceiveBulkSetupRsp");
                if (tlvItem instanceof ExtendedDetailedMessage) {
                    DetailedMessage extendedDetailedMessage = (ExtendedDetailedMessage) tlvItem;
                    SourceShareScreenManager manager = SourceShareScreenManager.getInstance();
                    Objects.requireNonNull(manager);
                    // Only business id 1 is handled; replies for other ids are logged and ignored.
                    if (extendedDetailedMessage.code != 1) {
                        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("businessId not match. id: "), extendedDetailedMessage.code, "HANDoff-SourceShareScreenMgr");
                        return;
                    }
                    String address = extendedDetailedMessage.name;
                    int port = extendedDetailedMessage.flags;
                    BulkChannelListener bulkChannelListener = new BulkChannelListener(manager);
                    // An empty address or port 0 fails the listener at once, without trying a
                    // connection.
                    if (TextUtils.isEmpty(address) || port == 0) {
                        Log.e("Handoff- BulkChannelUtils", "buildChannelByConnectSocket error, ip or port error!");
                        bulkChannelListener.onChannelFailed();
                        return;
                    }
                    // The connect runs on AsyncTask's serial executor, so it waits behind any
                    // other task queued there; its outcome reaches the manager through the
                    // listener.
                    AsyncTask.SERIAL_EXECUTOR.execute(new WifiBulkConnector(address, port, bulkChannelListener));
                }
            } else if (tag != 13313) {
                SinkLogHelper.logErrorWithCode("receive invalid parceable id. id=", tag, "Handoff-SourceShareScreenServer");
            } else {
                LogUtils.logInfo("Handoff-SourceShareScreenServer", "onRecvDisplayResultState");
                if (tlvItem instanceof DisplayResultMessage) {
                    DisplayResultMessage displayResultMessage = (DisplayResultMessage) tlvItem;
                    // Copies the peer's reported result and timings into the shared connection
                    // entry, and stamps the end time with the local clock when the message
                    // arrives.
                    ConnectionDfxEntry connectionEntry = HandoffBdReport.getConnectionEntry();
                    connectionEntry.hisightEndTime = System.currentTimeMillis();
                    connectionEntry.channelScene = displayResultMessage.displayResult;
                    connectionEntry.sendStartTime = displayResultMessage.sessionId;
                    connectionEntry.pendingTime = displayResultMessage.switchCostTime;
                    connectionEntry.projectionCostTime = displayResultMessage.notifyCostTime;
                    connectionEntry.extraTimeA = displayResultMessage.viewLoadTime;
                    connectionEntry.extraTimeB = displayResultMessage.interactTime;
                    connectionEntry.extraTimeC = displayResultMessage.dmsdpAdvanceTime;
                    connectionEntry.extraTimeD = displayResultMessage.aaStartTime;
                    SessionTimer sessionTimer = SessionTimer.InstanceHolder.INSTANCE;
                    long startMillis = sessionTimer.startMillis;
                    long elapsed = 0;
                    // Startup time counts only when the timer has a start and a later end, so
                    // start 1000 and end 3500 give 2500; otherwise it is 0. Both stamps are then
                    // zeroed, so a later result cannot reuse them.
                    if (startMillis > 0 && sessionTimer.endMillis > startMillis) {
                        elapsed = sessionTimer.endMillis - startMillis;
                    }
                    sessionTimer.startMillis = 0;
                    sessionTimer.endMillis = 0;
                    LogUtils.logInfo("Handoff-TimeRecordManager", "mainService started time:" + elapsed);
                    connectionEntry.extraTimeE = elapsed;
                    // Result 1 means success: the reconnect manager is marked successful, its
                    // pending message 1 is removed and the pending flag cleared. Stages 6 and 7
                    // are then reported as 1 and the connection success report is sent.
                    if (displayResultMessage.displayResult == 1) {
                        ReconnectionManager reconnectionManager = ReconnectionManager.InstanceHolder.INSTANCE;
                        reconnectionManager.projectionSuccess = true;
                        reconnectionManager.reconnectHandler.removeMessages(1);
                        reconnectionManager.reconnectPending = false;
                        RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
                        radarTableManager.putField("bizState", 1);
                        radarTableManager.reportStageResult(6, 1);
                        radarTableManager.reportStageResult(7, 1);
                        HandoffBdReport.reportConnectionSuccess();
                        return;
                    }
                    // Any other result records the peer's error code, reports stage 6 as 2 and
                    // sends an end-to-end failure of the display type with that code.
                    RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
                    radarTableManager.putField("errorCode", displayResultMessage.errorCode);
                    radarTableManager.reportStageResult(6, 2);
                    HandoffBdReport.reportConnectionE2eFail(FailInfo.FailType.FAIL_TYPE_HISIGHT_FAIL, displayResultMessage.errorCode, 0);
                }
            }
        } else if (tlvItem instanceof ConnectionConfigPacket) {
            // The packet's content is not read; its arrival only makes the manager refresh the
            // share-screen state.
            LogUtils.logInfo("Handoff-SourceShareScreenServer", "onRecvPadRequestWidthHeight....");
            SourceShareScreenManager.getInstance().updateShareScreenState();
        }
    }
}
