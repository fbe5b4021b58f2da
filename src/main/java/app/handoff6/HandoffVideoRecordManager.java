/*
 * Runs a phone-side video recording session that is requested over a handoff link to a PC. Before
 * starting, it checks authorization, call state and whether the data path is busy, then drives a
 * message handshake on RecordHandler. A start (message 21) increments videoRecordNo and sends a
 * ready packet through callback. The remote's start response (3) and server info (14) must carry
 * the same number; the code then opens either a stream session or a socket and launches the
 * recording activity. Timeouts 10, 17 and 20 are armed at each step and cancelled when the next
 * reply arrives, and failures end in stopVideoRecord, usually followed by a stop packet.
 */
package app.handoff6;

import app.handoff2.FileTransportManager;
import app.handoff2.TextHelper;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telecom.TelecomManager;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import protocol.Blob;
import protocol.Position;
import protocol.IntMessageTwoFiveEight;
import protocol.IntMessageFiveOneFive;
import protocol.TwoIntPairMessage;

import com.huawei.android.app.StatusBarManagerEx;
import com.huawei.hwddmp.servicebus.SessionAttribute;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.contentshare.pictureshare.service.player.PlayerView;
import com.huawei.pcassistant.contentshare.pictureshare.ui.RecordVideoActivity;
import com.huawei.pcassistant.contentshare.pictureshare.ui.animation.CrossingAnimManager;
import com.huawei.pcassistant.continuity.ui.showview.BussAuthType;
import com.huawei.pcassistant.continuity.ui.showview.DialogViewManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff.ConnectPcManager;
import app.handoff.connect.HandoffCallback;
import app.handoff.dfx.BdReporter;
import app.handoff.service.ServiceCallback;
import app.handoff11.AppLogger;
import app.handoff12.HandoffConnMgr;
import app.handoff12.HandoffThread;
import app.handoff15.DialogUtils;
import app.handoff15.HandoffManager;
import app.handoff15.NotificationUtils;
import app.handoff15.ShakeDetector;
import app.handoff15.VideoRecordAuthUtils;
import app.device.HandoffUtils;
import app.syratec.session.SessionServer;
import app.syratec.session.SyncMapHolder;
import app.syratec.session.StreamSession;
import handoff4.PadCommonUtils;
import handoff4.PadProjectionCapabilityUtil;
import handoff.protocol.ChipCapabilities;
import report.VideoRecordReportEntry;
import report.VideoRecordStartTypeEntry;
import report.VideoRecordingShakedCountEntry;
import util.HandoffRadioUtil;
import util.LogUtils;
import util.ServerInfo;

import java.io.IOException;
import java.util.Optional;

/**
 * Holds the state of one recording flow. The fields are public and are read and written both by
 * callers and by the handler thread. The start decision in checkVideoRecordingCondition and the
 * start handling in message 21 both lock on this instance, so the two run one at a time.
 */
public final class HandoffVideoRecordManager {
    /**
     * Sends packets to the PC and receives link notifications. onDisconnect is called when a
     * recording starts and onConnect when it stops, so the two calls stay paired. Message 3,
     * message 21 and stopVideoRecord dereference it without a null check, so it must be assigned
     * before any recording starts.
     */
    public ServiceCallback callback;

    /**
     * Number of the current recording attempt. Message 21 increments it, and it is sent in the
     * ready, Position and stop packets. Replies in messages 2, 3 and 14 are acted on only when
     * they carry this same number, so replies to an earlier attempt are ignored.
     */
    public int videoRecordNo = 0;

    /**
     * Set to true when message 21 starts an attempt, and set again on a 0 response in message 3.
     * Only stopVideoRecord clears it. The busy checks and the stop path read it.
     */
    public boolean isVideoRecording = false;

    /**
     * Passed to the recording activity multiplied by 1000. A value of 60 becomes 60000 in the
     * "video_recorder_time" extra.
     */
    public long duration = 0;

    /**
     * Holds the server ip and port for the socket path in message 14. It is reset on server
     * errors, on message 12 and when a stream session is closed.
     */
    public ServerInfo socketHelper = new ServerInfo();

    /**
     * Selects which authorization switch VideoRecordAuthUtils checks and which device it marks as
     * authorizing.
     */
    public final int deviceType;

    public Context context;

    /**
     * In checkVideoRecordingCondition with type 0, a start needs this detector to report shaking.
     * Message 21 clears its shaking state and drops its own pending message 1.
     */
    public ShakeDetector shakeUtil;

    /**
     * Collects timestamps for the result report. startTime is set in message 21, startDelayTime
     * when the activity is launched, and endTime in the type 1 stop broadcast. The receiver
     * derives the durations from these three values.
     */
    public VideoRecordReportEntry recordEntry;

    public VideoRecordStartTypeEntry stateEntry;

    public VideoRecordingShakedCountEntry shakeEntry;

    /**
     * Runs every message of the handshake on the looper returned by HandoffThread.ensureLooper.
     * Most methods check it for null before posting.
     */
    public RecordHandler handler;

    public IntentFilter intentFilter;

    /**
     * Handles the local stop and disconnect broadcasts. The constructor registers it through
     * broadcastManager.
     */
    public RecordStopReceiver stopReceiver;

    public LocalBroadcastManager broadcastManager;

    /**
     * A non-null value means a recording screen is considered active, and isHandoffDataPathBusy
     * then refuses a new start. It is set after the activity is launched and cleared by
     * stopVideoRecord and sendPcStopRecordNotification.
     */
    public RecordVideoActivity recordActivity;

    /**
     * Capability bytes from the PC. Only index 17 is read, to decide whether the PC supports the
     * privacy dialog path.
     */
    public byte[] pcFeatures;

    /**
     * Peer device id. Message 14 uses it to open and look up the stream session.
     */
    public String deviceId;

    /**
     * Wall-clock time at which startBtVideoRecord posted message 21. It is passed to the recording
     * activity as "start_video_recorder_time".
     */
    public long startTime = 0;

    /**
     * Marker type only. Wherever it is used it is cast to HandoffCallback, so the assigned object
     * must also implement that interface, or the cast in message 18 and in the privacy-dialog
     * start path throws.
     */
    public RecordSender sender;

    /**
     * Stream opened in message 14 when the isSyraTec flag is set. It is closed and cleared by
     * closeStreamSession, and only closed by a type 2 broadcast.
     */
    public StreamSession streamSession;

    /**
     * The handler is created before the receiver is registered, so a stop broadcast that arrives
     * at once can already be posted as message 1. pcFeatures is optional; when it is null, the
     * privacy-dialog path is never taken.
     */
    public HandoffVideoRecordManager(Context context, int deviceType, String devId,
        byte[] pcFeatures) {
        HandoffVideoRecordManager.this.videoRecordNo = 0;
        TextHelper.logDebugBuilderInt(new StringBuilder("HandoffVideoRecordManager init.mVideoRecordNo = "),
            HandoffVideoRecordManager.this.videoRecordNo, "HandoffVideoRecordManagerNew");
        HandoffVideoRecordManager.this.context = context;
        HandoffVideoRecordManager.this.shakeUtil = new ShakeDetector(context);
        HandoffVideoRecordManager.this.recordEntry = new VideoRecordReportEntry();
        HandoffVideoRecordManager.this.stateEntry = new VideoRecordStartTypeEntry();
        HandoffVideoRecordManager.this.shakeEntry = new VideoRecordingShakedCountEntry();
        // All handshake messages run on this shared looper rather than on the caller's thread.
        HandoffVideoRecordManager.this.handler = new RecordHandler(HandoffThread.ensureLooper());
        HandoffVideoRecordManager.this.intentFilter = new IntentFilter();
        // Only broadcasts with this action reach RecordStopReceiver; the broadcast_type extra then
        // selects the action.
        HandoffVideoRecordManager.this.intentFilter.addAction("com.huawei.pcassistant_stop_video_record");
        HandoffVideoRecordManager.this.stopReceiver = new RecordStopReceiver();
        HandoffVideoRecordManager.this.broadcastManager = LocalBroadcastManager.getInstance(context);
        HandoffVideoRecordManager.this.broadcastManager.registerReceiver(HandoffVideoRecordManager.this.stopReceiver,
            HandoffVideoRecordManager.this.intentFilter);
        this.deviceType = deviceType;
        HandoffVideoRecordManager.this.deviceId = devId;
        if (pcFeatures != null) {
            // An array clone copies the bytes, so later changes to the caller's array do not
            // affect the feature check.
            HandoffVideoRecordManager.this.pcFeatures = pcFeatures.clone();
        }
    }

    /**
     * Routes an authorization request from the PC by its value. A value of 14 shows the
     * authorization dialog and marks this device type as authorizing. A value of 127 is stored as
     * the business authorization. Any other value shows the dialog only when the auth feature
     * switch is on and all permissions are held; otherwise the feature and permission flags are
     * just logged.
     */
    public static void handleAuthorRequest(int deviceType, Context context, long authResult) {
        boolean oldArchSwitch = AppLogger.isAuthFeatureEnabled();
        // A stored value of 127 has bit 64 set (127 & 64 = 64), so a later startBtVideoRecord
        // treats video recording as authorized.
        if (authResult == 14L) {
            DialogUtils.getInstance().startAuthorDialog(context, authResult);
            VideoRecordAuthUtils.markAuthorizing(deviceType);
        } else if (authResult == 127L) {
            LogUtils.logInfo("HandoffVideoRecordUtils",
                "handleAuthorFromPcReqest SEC_AUTHORZATION_ALL_BUSINESS");
            // Preferences are opened in private mode (0). commit writes synchronously, so the
            // value is readable as soon as this method returns.
            SharedPreferences sp = context.getSharedPreferences("coffee_mate_preference", 0);
            android.content.SharedPreferences.Editor sharedPreferencesEditor = sp.edit();
            sharedPreferencesEditor.putLong("key_authorization_new_arch", authResult);
            sharedPreferencesEditor.commit();
        } else if (oldArchSwitch && HandoffUtils.hasAllPermissions(context)) {
            LogUtils.logInfo("HandoffVideoRecordUtils",
                "SEC_AUTHORIZATION_REQ AppAuthorFeatures : "
                    + HandoffUtils.hasPermissionFlag1(context)
                    + "," + HandoffUtils.hasPermissionFlag5(context)
                    + "," + HandoffUtils.hasPermissionFlag0(context)
                    + "," + HandoffUtils.hasPermissionFlag3(context)
                    + "," + HandoffUtils.hasPermissionFlag2(context)
                    + "," + HandoffUtils.hasPermissionFlag4(context));
            DialogUtils.getInstance().startAuthorDialog(context, authResult);
            VideoRecordAuthUtils.markAuthorizing(deviceType);
        } else {
            Log.e("HandoffVideoRecordUtils",
                "SEC_AUTHORIZATION_REQ pcManagerAuthorFeatures : "
                    + AppLogger.getPcManagerFeature0()
                    + "," + AppLogger.getPcManagerFeature1()
                    + "," + AppLogger.getPcManagerFeature2()
                    + "," + AppLogger.getPcManagerFeature3()
                    + "," + AppLogger.getPcManagerFeature4()
                    + "," + AppLogger.getPcManagerFeature5()
                    + ",AppAuthorFeatures : "
                    + HandoffUtils.hasPermissionFlag1(context)
                    + "," + HandoffUtils.hasPermissionFlag5(context)
                    + "," + HandoffUtils.hasPermissionFlag0(context)
                    + "," + HandoffUtils.hasPermissionFlag3(context)
                    + "," + HandoffUtils.hasPermissionFlag2(context)
                    + "," + HandoffUtils.hasPermissionFlag4(context));
        }
    }

    /**
     * Entry point for starting a recording from the phone. It does nothing if context is null, and
     * isInCall refuses the start during a call (showing a toast). When authorized, with Wi-Fi on
     * or pair type 5, and the data path free, it records startTime and posts message 21. When not
     * authorized and not recording, it instead starts the authorization round trip.
     */
    public final void startBtVideoRecord() {
        LogUtils.logInfo("HandoffVideoRecordManagerNew", "btStartVideoRecord");
        if (HandoffVideoRecordManager.this.context == null) {
            Log.e("HandoffVideoRecordManagerNew", "btStartVideoRecord : context is null!");
        } else if (!HandoffVideoRecordManager.this.isInCall()) {
            SharedPreferences sp = HandoffVideoRecordManager.this.context.getSharedPreferences("coffee_mate_preference", 0);
            long businessAuthorStatus = sp.getLong("key_authorization_new_arch", 0);
            // bit 64 marks the video record business as authorized
            long videoRecordAuthorStauts = businessAuthorStatus & 64;
            TextHelper.logDebugBuilderBoolean(new StringBuilder(
                "btStartVideoRecord businessAuthor : "
                    + businessAuthorStatus + ",videoRecordAuthorStauts : "
                    + videoRecordAuthorStauts + "VideoRecordAuthorization : "
                    + HandoffManager.getInstance().isVideoRecordAuthorized(
                        HandoffVideoRecordManager.this.context) + ",mIsVideoRecording : "),
                HandoffVideoRecordManager.this.isVideoRecording, "HandoffVideoRecordManagerNew");
            if (videoRecordAuthorStauts == 64L
                || HandoffManager.getInstance().isVideoRecordAuthorized(HandoffVideoRecordManager.this.context)) {
                // Pair type 5 skips the Wi-Fi requirement. Any other pair type needs Wi-Fi
                // enabled, otherwise the Wi-Fi dialog is shown.
                if (HandoffConnMgr.getInstance().mPairType == 5 || HandoffRadioUtil.isWifiEnabled(
                    HandoffVideoRecordManager.this.context)) {
                    // isHandoffDataPathBusy shows its own toast when it returns true, so this
                    // branch only logs.
                    if (!HandoffVideoRecordManager.this.isHandoffDataPathBusy()) {
                        LogUtils.logInfo("HandoffVideoRecordManagerNew",
                            "[Syratec VideoRecord] send MESSAGE_START_VIDEO_RECORD");
                        HandoffVideoRecordManager.this.startTime = System.currentTimeMillis();
                        // The actual start runs on the handler as message 21, which bumps
                        // videoRecordNo and sends the ready packet.
                        HandoffVideoRecordManager.this.handler.sendEmptyMessage(21);
                    } else {
                        LogUtils.logInfo("HandoffVideoRecordManagerNew",
                            "handoff datePath is using !!");
                    }
                } else {
                    Log.w("HandoffVideoRecordManagerNew", "btStartVideoRecord : wifi disable");
                    DialogUtils.getInstance().startDialog(HandoffVideoRecordManager.this.context,
                        "showWifiDialog");
                }
            } else if (!HandoffVideoRecordManager.this.isVideoRecording) {
                DialogUtils.getInstance().startDialog(HandoffVideoRecordManager.this.context,
                    "showStartVideoAuthorDialog");
                HandoffVideoRecordManager.this.sendMessageToHandler(18);
                // Removing any earlier pending 20 first keeps a single timeout, measured from this
                // request.
                HandoffVideoRecordManager.this.handler.removeMessages(20);
                RecordHandler recordHandler = HandoffVideoRecordManager.this.handler;
                recordHandler.sendMessageDelayed(
                    recordHandler.obtainMessage(20), 20000L);
            } else {
                String string = HandoffVideoRecordManager.this.context.getResources().getString(
                    R.string.toast_local_video_recording);
                HandoffVideoRecordManager.this.sendUiToast(string);
            }
        }
    }

    /**
     * The status is only logged. The 15 s timeout (10) and the 8 s server timeout (17) are
     * cancelled before stopping, so neither fires later to show an error tip or send a second stop
     * packet.
     */
    public final void changeVideoRecordFlag(int status) {
        TextHelper.logDebugBuilderBoolean(new StringBuilder("status: " + status + " ; mIsVideoRecording : "),
            HandoffVideoRecordManager.this.isVideoRecording, "HandoffVideoRecordManagerNew");
        RecordHandler recordHandler = HandoffVideoRecordManager.this.handler;
        if (recordHandler == null) {
            Log.e("HandoffVideoRecordManagerNew", "changeVideoRecordFlag mHandler is null");
            return;
        }
        recordHandler.removeMessages(10);
        HandoffVideoRecordManager.this.handler.removeMessages(17);
        HandoffVideoRecordManager.this.stopVideoRecord();
    }

    /**
     * Decides whether a shake-triggered or other start may proceed, and returns -1 or 0. It
     * returns -1 when type is 0 and no shake was seen, or when a recording is already running with
     * a context present. It returns 0 for a busy data path, an active call, or a start that was
     * handed off. The status bar is collapsed first in every case that has a context.
     */
    public final int checkVideoRecordingCondition(int type) {
        LogUtils.logInfo("HandoffVideoRecordManagerNew",
            "checkVideoRecordingCondition mIsVideoRecording : " + HandoffVideoRecordManager.this.isVideoRecording);
        LogUtils.logInfo("HandoffVideoRecordManagerNew",
            "checkVideoRecordingCondition collapseStatusBar");
        if (HandoffVideoRecordManager.this.context == null) {
            Log.e("HandoffVideoRecordManagerNew",
                "checkVideoRecordingCondition collapseStatusBar :context is null");
        } else {
            StatusBarManagerEx.collapsePanels(HandoffVideoRecordManager.this.context);
        }

        // When busy, the toast and report come from isHandoffDataPathBusy, and the result is still
        // 0.
        if (HandoffVideoRecordManager.this.isHandoffDataPathBusy()) {
            LogUtils.logInfo("HandoffVideoRecordManagerNew", "is use handoff data path");
            return 0;
        } else if (type == 0 && HandoffVideoRecordManager.this.shakeUtil != null
            && !HandoffVideoRecordManager.this.shakeUtil.isShaking()) {
            LogUtils.logInfo("HandoffVideoRecordManagerNew",
                "checkVideoRecordingCondition mShakeUtil.hasShaked() is "
                    + HandoffVideoRecordManager.this.shakeUtil.isShaking());
            return -1;
        } else if (HandoffVideoRecordManager.this.isInCall()) {
            return 0;
        } else {
            LogUtils.logInfo("HandoffVideoRecordManagerNew", "the phone is not inCall");
            // Reports start type 2 each time a start gets past the call check.
            if (HandoffVideoRecordManager.this.stateEntry != null) {
                HandoffVideoRecordManager.this.stateEntry.startType = 2;
                BdReporter.getInstance().reportVideoRecordStartType(HandoffVideoRecordManager.this.stateEntry);
            }

            if (!HandoffVideoRecordManager.this.isVideoRecording
                || HandoffVideoRecordManager.this.context == null) {
                // Locks the instance so this decision cannot interleave with message 21's start
                // handling. The call state is checked again inside the lock.
                synchronized (HandoffVideoRecordManager.this) {
                    LogUtils.logInfo("HandoffVideoRecordManagerNew", "handleStartVideoRecordEvent");
                    if (HandoffVideoRecordManager.this.isInCall()) {
                        return 0;
                    }
                    NotificationUtils.collapsePanels(HandoffVideoRecordManager.this.context);
                    // The local capability table must have 1 at index 17.
                    boolean isAppSupportPrivacyDialog =
                        ChipCapabilities.getCapabilities(HandoffVideoRecordManager.this.context)[17] == 1;
                    // The bound check needs at least 18 bytes before index 17 is read. A null or
                    // shorter array yields false.
                    boolean isPcSupportPrivacyDialog =
                        HandoffVideoRecordManager.this.pcFeatures != null
                            && 17 <= HandoffVideoRecordManager.this.pcFeatures.length - 1
                            && HandoffVideoRecordManager.this.pcFeatures[17] == 1;

                    boolean isAuthorizationSwitchFlag = VideoRecordAuthUtils.isAuthorizationSwitchOn(
                        HandoffVideoRecordManager.this.deviceType);
                    LogUtils.logInfo("HandoffVideoRecordManagerNew",
                        "isAppSupportPrivacyDialog : "
                            + isAppSupportPrivacyDialog + ", " +
                            "isPcSupportPrivacyDialog : " + isPcSupportPrivacyDialog + ", " +
                            "getIsAuthorizationSwitchFlag : " + isAuthorizationSwitchFlag + ", " +
                            "mIsVideoRecording : " + HandoffVideoRecordManager.this.isVideoRecording);
                    // All three conditions are required for the new path. Otherwise the old path
                    // posts message 21 directly, but only if the data path is still free.
                    if (isAppSupportPrivacyDialog && isPcSupportPrivacyDialog && isAuthorizationSwitchFlag) {
                        LogUtils.logInfo("HandoffVideoRecordManagerNew",
                            "start video record for new version.");
                        TwoIntPairMessage pairMessage = new TwoIntPairMessage();
                        pairMessage.first = BussAuthType.RECORD.getBussType();
                        ((HandoffCallback) HandoffVideoRecordManager.this.sender).notifyResult(pairMessage);
                        DialogViewManager.getInstance().showResultDialog(22, 0);
                    } else {
                        LogUtils.logInfo("HandoffVideoRecordManagerNew",
                            "start video record for old version.");
                        RecordHandler recordHandler = HandoffVideoRecordManager.this.handler;
                        if (recordHandler != null && !HandoffVideoRecordManager.this.isHandoffDataPathBusy()) {
                            HandoffVideoRecordManager.this.handler.sendEmptyMessage(21);
                        }
                    }
                }
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("handleStartVideoRecordEvent mIsVideoRecording ");
                sb.append(HandoffVideoRecordManager.this.isVideoRecording);
                Log.e("HandoffVideoRecordManagerNew", sb.toString());
                String string =
                    HandoffVideoRecordManager.this.context.getResources().getString(
                        R.string.toast_local_video_recording);
                HandoffVideoRecordManager.this.sendUiToast(string);
                return -1;
            }
            return 0;
        }
    }

    /**
     * Ends the current stream and tells the recording screen that the connection dropped. When the
     * authorizing flag is set and no stream exists, it returns without showing the tip or
     * resetting the socket data. Otherwise it closes and forgets any stream, then shows error tip
     * 16 and resets socketHelper.
     */
    public final void closeStreamSession() {
        if (VideoRecordAuthUtils.authorizing
            && HandoffVideoRecordManager.this.streamSession == null) {
            LogUtils.logInfo("HandoffVideoRecordManagerNew", "mStreamSession is null");
            return;
        }
        StreamSession streamSession = HandoffVideoRecordManager.this.streamSession;
        if (streamSession != null) {
            streamSession.close2();
            HandoffVideoRecordManager.this.streamSession = null;
        }
        HandoffVideoRecordManager.this.showErrorTip(16);
        HandoffVideoRecordManager.this.socketHelper.reset();
    }

    /**
     * Safe to call repeatedly; it only acts while isVideoRecording is true. It clears the flag,
     * drops the need for Wi-Fi P2P, calls callback.onConnect to pair with the onDisconnect from
     * message 21, and forgets the recording activity. It sends no packet; callers send the stop
     * packet separately.
     */
    public final void stopVideoRecord() {
        if (!HandoffVideoRecordManager.this.isVideoRecording) {
            TextHelper.logDebugBuilderBoolean(new StringBuilder("handleStopVideoRecord mIsVideoRecording is "),
                HandoffVideoRecordManager.this.isVideoRecording, "HandoffVideoRecordManagerNew");
        } else {
            LogUtils.logInfo("HandoffVideoRecordManagerNew", "handleStopVideoRecord");
            HandoffVideoRecordManager.this.isVideoRecording = false;
            ConnectPcManager.getInstance().setIsNeedConnectWifiP2p(false);
            HandoffVideoRecordManager.this.callback.onConnect();
            HandoffVideoRecordManager.this.recordActivity = null;
        }
    }

    /**
     * Returns true only while a call is active and context exists, and shows the "in call" toast
     * in that case. A null context, a missing READ_PHONE_STATE permission, or no telecom service
     * all count as not in a call.
     */
    public final boolean isInCall() {
        Context context = HandoffVideoRecordManager.this.context;
        boolean inCall;
        if (context == null) {
            inCall = false;
        } else {
            // 0 is PackageManager.PERMISSION_GRANTED. Without the permission the telecom query is
            // skipped.
            if (context.checkSelfPermission("android.permission.READ_PHONE_STATE") == 0) {
                TelecomManager telecom = null;
                Object systemService = context.getSystemService("telecom");
                // The instanceof test also rejects a null service, so telecom stays null and the
                // result is false.
                if (systemService instanceof TelecomManager) {
                    telecom = (TelecomManager) systemService;
                }
                if (telecom != null) {
                    inCall = telecom.isInCall();
                } else {
                    inCall = false;
                }
            } else {
                Log.w("HandoffVideoRecordUtils", "Read phone state permission not granted.");
                inCall = false;
            }
            SinkLogHelper.logStringAndFlag("isInCall : ", inCall, "HandoffVideoRecordUtils");
        }
        // The toast is a side effect of this check, so callers do not show their own toast for the
        // in-call case.
        if (inCall) {
            LogUtils.logInfo("HandoffVideoRecordManagerNew",
                "The phone is inCall, Prohibit video recording");
            Context context2 = HandoffVideoRecordManager.this.context;
            if (context2 != null) {
                String string = context2.getResources().getString(R.string.incall_prohibit_video_record);
                HandoffVideoRecordManager.this.sendUiToast(string);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when a recording screen is already tracked, when a recording is running, or
     * when a crossing animation, a pending file transfer or a Wi-Fi P2P wait is in progress. Each
     * true result shows a toast (except during the Wi-Fi P2P wait). The first two cases also
     * report a shake count of 1.
     */
    public final boolean isHandoffDataPathBusy() {
        // This branch reads context without a null check, so the method expects a non-null context
        // whenever a recording activity is tracked.
        if (HandoffVideoRecordManager.this.recordActivity != null) {
            LogUtils.logInfo("HandoffVideoRecordManagerNew",
                "checkVideoRecordingCondition mRecordVideoActivity is not null");
            String string = HandoffVideoRecordManager.this.context.getResources().getString(
                R.string.toast_local_video_recording);
            HandoffVideoRecordManager.this.sendUiToast(string);
            if (HandoffVideoRecordManager.this.shakeEntry != null) {
                HandoffVideoRecordManager.this.shakeEntry.shakedCount = 1;
                BdReporter.getInstance().reportVideoRecordingShakedCount(
                    HandoffVideoRecordManager.this.shakeEntry);
            }
            LogUtils.logInfo("HandoffVideoRecordManagerNew",
                "mEntryShakedAgain VIDEO_RECORDING_SHAKED_AGAINS: 1");
            return true;
        } else if (HandoffVideoRecordManager.this.isVideoRecording) {
            TextHelper.logDebugBuilderBoolean(new StringBuilder("checkVideoRecordingCondition mIsVideoRecording is "),
                HandoffVideoRecordManager.this.isVideoRecording, "HandoffVideoRecordManagerNew");
            if (HandoffVideoRecordManager.this.context != null) {
                String string = HandoffVideoRecordManager.this.context.getResources().getString(
                    R.string.toast_local_video_recording);
                HandoffVideoRecordManager.this.sendUiToast(string);
            }
            if (HandoffVideoRecordManager.this.shakeEntry != null) {
                HandoffVideoRecordManager.this.shakeEntry.shakedCount = 1;
                BdReporter.getInstance().reportVideoRecordingShakedCount(
                    HandoffVideoRecordManager.this.shakeEntry);
            }
            LogUtils.logInfo("HandoffVideoRecordManagerNew",
                "mEntryShakedAgain VIDEO_RECORDING_SHAKED_AGAINS: 1");
            return true;
        } else {
            // Read from a static flag on OneHopNfcShareManager.
            boolean isWaitingWifiP2P = OneHopNfcShareManager.sWaitingWifiP2p;
            // All three checks must be idle for the path to count as free.
            if (!CrossingAnimManager.getInstance().isRunning()
                && !FileTransportManager.getInstance().hasPendingRequest() && !isWaitingWifiP2P) {
                return false;
            }
            LogUtils.logInfo("HandoffVideoRecordManagerNew",
                "getIsRunning : " + CrossingAnimManager.getInstance().isRunning()
                    + " isFileTransporting :" + FileTransportManager.getInstance().hasPendingRequest()
                    + " mIsWaitingWifiP2P : " + isWaitingWifiP2P);
            // During a Wi-Fi P2P wait the method still returns true but shows no "transfer in
            // progress" toast.
            if (HandoffVideoRecordManager.this.context != null && !isWaitingWifiP2P) {
                String string = HandoffVideoRecordManager.this.context.getResources().getString(
                    R.string.dialog_message_transferred_wait);
                HandoffVideoRecordManager.this.sendUiToast(string);
            }
            return true;
        }
    }

    /**
     * Acts on the globally tracked recording activity, not on recordActivity. status is only
     * logged. hasStartedFlag makes this run once per activity: after the first call, the player is
     * stopped, the activity is marked finished with a jump to the gallery, and the disconnect
     * toast is shown.
     */
    public final void showErrorTip(int status) {
        RecordVideoActivity currentRecordActivity = AppLogger.currentRecordActivity;
        if (currentRecordActivity != null) {
            TextHelper.logDebugStringInt("showErrorTip : status :", status, "HandoffRecordVideoActivity");
            if (!currentRecordActivity.hasStartedFlag) {
                PlayerView playView = currentRecordActivity.playerView;
                if (playView != null) {
                    playView.stop();
                } else {
                    LogUtils.logInfo("HandoffRecordVideoActivity", "mPlayView is null ");
                }
                currentRecordActivity.hasStartedFlag = true;
                // A static field, so it applies to the class rather than to this activity
                // instance.
                RecordVideoActivity.isJumpGallery = true;
                currentRecordActivity.isRecordFinished = true;
                currentRecordActivity.isBackPressed = false;
                currentRecordActivity.showToast(R.string.toast_video_record_disconnect);
            }
        }
    }

    /**
     * Posts an empty message with the given id. It logs and drops the message when the handler is
     * missing or obtainMessage returns null.
     */
    public final void sendMessageToHandler(int msgId) {
        RecordHandler recordHandler = HandoffVideoRecordManager.this.handler;
        if (recordHandler == null) {
            Log.e("HandoffVideoRecordManagerNew", "sendMessageToHandler mHandler is null 1");
            return;
        }
        Message obtainMessage = recordHandler.obtainMessage(msgId);
        if (obtainMessage != null) {
            HandoffVideoRecordManager.this.handler.sendMessage(obtainMessage);
        } else {
            Log.e("HandoffVideoRecordManagerNew",
                "sendMessageToHandler: obtainMessage get null: msgId " + msgId);
        }
    }

    /**
     * Posts a message that carries a Bundle. Messages 3, 14 and 19 read their fields from this
     * data. If the handler is missing, the message is dropped with a log.
     */
    public final void sendMessageWithData(int msgId, Bundle data) {
        RecordHandler recordHandler = HandoffVideoRecordManager.this.handler;
        if (recordHandler != null) {
            Message obtainMessage = recordHandler.obtainMessage(msgId);
            obtainMessage.setData(data);
            HandoffVideoRecordManager.this.handler.sendMessage(obtainMessage);
            return;
        }

        Log.e("HandoffVideoRecordManagerNew",
            "sendMessageToHandler: obtainMessage get null: msgId " + msgId);
    }

    /**
     * Tells the PC the phone is ready for attempt videoRecordNo by sending an
     * IntMessageTwoFiveEight whose sessionId is that number. With no callback, nothing is sent.
     */
    public final void sendPcReadyRecordNotification() {
        LogUtils.checkModuleLoggable("HandoffVideoRecordManagerNew");
        IntMessageTwoFiveEight cmd = new IntMessageTwoFiveEight();
        cmd.sessionId = HandoffVideoRecordManager.this.videoRecordNo;
        TextHelper.logDebugBuilderInt(new StringBuilder("sendPcReadyRecordNotification mVideoRecordNo = "),
            HandoffVideoRecordManager.this.videoRecordNo, "HandoffVideoRecordManagerNew");

        ServiceCallback callback = HandoffVideoRecordManager.this.callback;
        if (callback != null) {
            LogUtils.logInfo("HandoffVideoRecordManagerNew",
                "[Syratec VideoRecord] onSendCmdToRemote");
            callback.onPacket(cmd);
            return;
        }
        Log.e("HandoffVideoRecordManagerNew",
            "sendPcReadyRecordNotification mCallback is null");
    }

    /**
     * Tells the PC to stop attempt videoRecordNo by sending an IntMessageFiveOneFive whose reason
     * holds that number. recordActivity is cleared even when no callback exists, so the busy check
     * no longer blocks a new start.
     */
    public final void sendPcStopRecordNotification() {
        LogUtils.logInfo("HandoffVideoRecordManagerNew",
            "HandoffVideoRecordManager sendPcStopRecordNotification....");
        IntMessageFiveOneFive cmd = new IntMessageFiveOneFive();
        cmd.reason = HandoffVideoRecordManager.this.videoRecordNo;
        ServiceCallback callback = HandoffVideoRecordManager.this.callback;
        if (callback != null) {
            callback.onPacket(cmd);
        }
        HandoffVideoRecordManager.this.recordActivity = null;

        TextHelper.logDebugBuilderInt(new StringBuilder("sendPcStopRecordNotification ismIsVideoRecording is "
                + HandoffVideoRecordManager.this.isVideoRecording + ",mVideoRecordNo : "),
            HandoffVideoRecordManager.this.videoRecordNo, "HandoffVideoRecordManagerNew");
    }

    /**
     * Toasts go through message 23 and are shown 500 ms after the call, on the handler's looper.
     * Null or empty text is dropped here.
     */
    public final void sendUiToast(String msg) {
        RecordHandler recordHandler = HandoffVideoRecordManager.this.handler;
        if (recordHandler == null) {
            Log.e("HandoffVideoRecordManagerNew", "sendUiToast :sHandler is null");
        } else if (msg == null || "".equals(msg)) {
            Log.e("HandoffVideoRecordManagerNew", "sendUiToast :msg is null");
        } else {
            Message message = recordHandler.obtainMessage();
            message.what = 23;
            message.obj = msg;
            recordHandler.sendMessageDelayed(message, 500L);
        }
    }

    /**
     * Runs every step of the handshake in order on one looper, so the state updates in different
     * cases never run at the same time on this handler.
     */
    public final class RecordHandler extends Handler {
        public RecordHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) {
                Log.w("HandoffVideoRecordManagerNew",
                    "HandoffVideoRecordManagerHandler: msg is null");
                return;
            }
            // Messages are only processed while the outer handler field is set.
            if (HandoffVideoRecordManager.this.handler == null) {
                Log.e("HandoffVideoRecordManagerNew", "handleMessage mHandler is null");
            } else {
                TextHelper.logDebugBuilderInt(new StringBuilder("HandoffVideoRecordManagerHandler msg.what:"),
                    msg.what, "HandoffVideoRecordManagerNew");
                switch (msg.what) {
                    // Local stop request (posted by the type 1 broadcast). Further queued stops
                    // are discarded, the local state is stopped, and a stop packet goes to the PC.
                    case 1:
                        LogUtils.logInfo("HandoffVideoRecordManagerNew",
                            "[Syratec VideoRecord] send MESSAGE_STOP_VIDEO_RECORD");
                        HandoffVideoRecordManager.this.handler.removeMessages(1);
                        HandoffVideoRecordManager.this.stopVideoRecord();
                        HandoffVideoRecordManager.this.sendPcStopRecordNotification();
                        return;
                    // The PC stopped on its own. Only a matching attempt number stops locally, and
                    // no stop packet is sent back.
                    case 2:
                        TextHelper.logDebugBuilderInt(new StringBuilder("MESSAGE_VIDEO_RECORD_REMOTE_STOPPED mVideoRecordNo:"
                                + HandoffVideoRecordManager.this.videoRecordNo + ", msg.arg1 : "),
                            msg.arg1, "HandoffVideoRecordManagerNew");
                        if (HandoffVideoRecordManager.this.videoRecordNo == msg.arg1) {
                            HandoffVideoRecordManager.this.stopVideoRecord();
                            return;
                        }
                        TextHelper.logDebugBuilderInt(new StringBuilder("mVideoRecordNo != videoRecordNo : " + msg.arg1
                                + "mVideoRecordNo : "),
                            HandoffVideoRecordManager.this.videoRecordNo, "HandoffVideoRecordManagerNew");
                        return;
                    // The PC's answer to the ready packet. A number mismatch is only logged. -7 or
                    // -1 stops the attempt; 0 confirms it. Any other status is ignored, and the 15
                    // s timeout from message 21 stays armed.
                    case 3:
                        LogUtils.checkModuleLoggable("HandoffVideoRecordManagerNew");
                        Bundle bundle = msg.getData();
                        if (bundle == null) {
                            Log.w("HandoffVideoRecordManagerNew",
                                "MESSAGE_VIDEO_RECORD_REMOTE_START_RESPONSE handleMessage bundle is null");
                        } else {
                            int startStatus =
                                bundle.getInt("MESSAGE_HANDOFF_RECORD_START_STATUS_KEY", -1);
                            int videoRecordNo = bundle.getInt("MESSAGE_HANDOFF_RECORD_NO_KEY", -1);
                            TextHelper.logDebugBuilderInt(new StringBuilder("startStatus : " + startStatus
                                    + ",videoRecordNo :" + videoRecordNo + ", mVideoRecordNo : "),
                                HandoffVideoRecordManager.this.videoRecordNo, "HandoffVideoRecordManagerNew");
                            if (HandoffVideoRecordManager.this.videoRecordNo != videoRecordNo) {
                                TextHelper.logDebugBuilderInt(new StringBuilder(
                                        "mVideoRecordNo != videoRecordNo videoRecordNo : " + videoRecordNo
                                            + "mVideoRecordNo : "),
                                    HandoffVideoRecordManager.this.videoRecordNo, "HandoffVideoRecordManagerNew");
                            } else if (HandoffVideoRecordManager.this.handler == null) {
                                Log.e("HandoffVideoRecordManagerNew", "handleStartVideoRecord mHandler is null");
                            } else if (startStatus == -7 || startStatus == -1) {
                                HandoffVideoRecordManager.this.changeVideoRecordFlag(startStatus);
                            } else if (startStatus == 0) {
                                LogUtils.logInfo("HandoffVideoRecordManagerNew",
                                    "ModelConstant.RESPONSE_OK");
                                HandoffVideoRecordManager.this.isVideoRecording = true;
                                HandoffVideoRecordManager.this.handler.removeMessages(10);
                                HandoffVideoRecordManager.this.handler.removeMessages(20);
                                LogUtils.logInfo("HandoffVideoRecordManagerNew",
                                    "sendPcReadyRecordServerCmd ");
                                int maxWidthMultiplyHeight;
                                int videoRecordMaxWidthMultiplyHeight = PadProjectionCapabilityUtil.getCapabilityInt(
                                    "video_record_max_width_multiply_height", 0);
                                // A capability of -1 is sent as 0; any other value, including the
                                // default 0, is sent unchanged.
                                if (videoRecordMaxWidthMultiplyHeight == -1) {
                                    maxWidthMultiplyHeight = 0;
                                } else {
                                    maxWidthMultiplyHeight = videoRecordMaxWidthMultiplyHeight;
                                }
                                // row carries the attempt number and column the maximum width
                                // times height. For attempt 3 with capability 2073600, the packet
                                // is row 3, column 2073600.
                                Position cmdObject = new Position();
                                cmdObject.row = HandoffVideoRecordManager.this.videoRecordNo;
                                cmdObject.column = maxWidthMultiplyHeight;
                                LogUtils.logInfo("HandoffVideoRecordManagerNew",
                                    "sendPcReadyRecordServerCmd mVideoRecordNo = " + HandoffVideoRecordManager.this.videoRecordNo + "videoRecordMaxWidthMultiplyHeight = " + maxWidthMultiplyHeight);
                                HandoffVideoRecordManager.this.callback.onPacket(cmdObject);
                                HandoffVideoRecordManager.this.handler.removeMessages(17);
                                RecordHandler recordHandler3 = HandoffVideoRecordManager.this.handler;
                                recordHandler3.sendMessageDelayed(
                                    recordHandler3.obtainMessage(17), 8000);
                            }
                        }
                        return;
                    // Fires 15 s after message 21 if no start response cancelled it. It shows
                    // error tip 10, stops locally, and sends a stop packet.
                    case 10:
                        LogUtils.checkModuleLoggable("HandoffVideoRecordManagerNew");
                        HandoffVideoRecordManager.this.showErrorTip(10);
                        HandoffVideoRecordManager.this.stopVideoRecord();
                        HandoffVideoRecordManager.this.sendPcStopRecordNotification();
                        return;
                    case 11:
                        LogUtils.checkModuleLoggable("HandoffVideoRecordManagerNew");
                        return;
                    // Shows error tip 12 and clears the server address, without stopping the
                    // recording flag.
                    case 12:
                        LogUtils.checkModuleLoggable("HandoffVideoRecordManagerNew");
                        HandoffVideoRecordManager.this.showErrorTip(12);
                        HandoffVideoRecordManager.this.socketHelper.reset();
                        return;
                    // Carries the PC's server info for this attempt. Statuses -66 and -15/-1 stop
                    // the attempt and send a stop packet. -50 and -5 stop it without sending a
                    // packet. Any other nonzero value is only logged, and the armed timeout ends
                    // the attempt later. Status 0 connects and launches the recording screen.
                    case 14:
                        LogUtils.logInfo("HandoffVideoRecordManagerNew",
                            "MESSAGE_HANDOFF_REMOTESERVER_START");
                        Bundle responseBundle = msg.getData();
                        if (responseBundle == null) {
                            Log.w("HandoffVideoRecordManagerNew",
                                "handleMessage bundle is null");
                            return;
                        }
                        int videoRecordServerStatus = responseBundle.getInt(
                            "MESSAGE_HANDOFF_REMOTESERVER_STATUS_KEY", -1);
                        int serverVideoRecordNo = responseBundle.getInt(
                            "MESSAGE_HANDOFF_REMOTESERVER_NO_KEY", -1);
                        boolean isSyraTec = responseBundle.getBoolean(
                            "MESSAGE_HANDOFF_REMOTESERVER_CONNECT_KEY", false);
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append("handleMessage status");
                        sb3.append(videoRecordServerStatus);
                        sb3.append(",serverVideoRecordNo :");
                        sb3.append(serverVideoRecordNo);
                        sb3.append(", mVideoRecordNo : ");
                        sb3.append(HandoffVideoRecordManager.this.videoRecordNo);
                        LogUtils.logInfo("HandoffVideoRecordManagerNew",
                            sb3.toString());
                        LogUtils.logInfo("HandoffVideoRecordManagerNew",
                            "[Syratec VideoRecord] isSyraTec:" + isSyraTec);
                        // A reply for another attempt is dropped before any of its fields are
                        // used.
                        if (HandoffVideoRecordManager.this.videoRecordNo != serverVideoRecordNo) {
                            TextHelper.logDebugBuilderInt(new StringBuilder(
                                    "mVideoRecordNo != serverVideoRecordNo  serverVideoRecordNo : "
                                        + serverVideoRecordNo + "mVideoRecordNo : "),
                                HandoffVideoRecordManager.this.videoRecordNo, "HandoffVideoRecordManagerNew");
                            return;
                        }
                        LogUtils.logInfo("HandoffVideoRecordManagerNew",
                            "[Syratec VideoRecord] handleVideoRecordServerInfo");
                        int videoRecordServerIp = responseBundle.getInt(
                            "MESSAGE_HANDOFF_REMOTESERVER_IP_KEY", -1);
                        int videoRecordServerPort = responseBundle.getInt(
                            "MESSAGE_HANDOFF_REMOTESERVER_PORT_KEY", -1);
                        String recordSessionName = responseBundle.getString(
                            "MESSAGE_HANDOFF_REMOTESERVER_SESSION_KEY");
                        // The flag picks the transport. With it set, ip and port are zeroed and
                        // the session name is kept; without it, the session name is discarded and
                        // the socket path uses ip and port.
                        if (isSyraTec) {
                            videoRecordServerIp = 0;
                            videoRecordServerPort = 0;
                        } else {
                            recordSessionName = null;
                        }
                        if (HandoffVideoRecordManager.this.handler == null) {
                            Log.e("HandoffVideoRecordManagerNew",
                                "handleVideoRecordServerInfo mHandler is null");
                        } else if (videoRecordServerStatus == -66) {
                            if (HandoffVideoRecordManager.this.context != null) {
                                DialogUtils.getInstance().startDialog(HandoffVideoRecordManager.this.context,
                                    "showPcDoNotSupportVideoRecord");
                            }
                            HandoffVideoRecordManager.this.socketHelper.reset();
                            HandoffVideoRecordManager.this.changeVideoRecordFlag(
                                videoRecordServerStatus);
                            HandoffVideoRecordManager.this.sendPcStopRecordNotification();
                        } else if (videoRecordServerStatus == -50) {
                            if (HandoffVideoRecordManager.this.context != null) {
                                HandoffVideoRecordManager.this.sendUiToast(
                                    HandoffVideoRecordManager.this.context.getResources().getString(R.string.dialog_local_video_record_error));
                            }
                            HandoffVideoRecordManager.this.stopVideoRecord();
                            TextHelper.logDebugBuilderBoolean(new StringBuilder(
                                    "handleVideoRecordServerInfo RESPONSE_ERROR_BAD_ENVIRONMENT : -50mIsVideoRecording :"),
                                HandoffVideoRecordManager.this.isVideoRecording, "HandoffVideoRecordManagerNew");
                        } else if (videoRecordServerStatus == -15 || videoRecordServerStatus == -1) {
                            HandoffVideoRecordManager.this.socketHelper.reset();
                            HandoffVideoRecordManager.this.changeVideoRecordFlag(
                                videoRecordServerStatus);
                            HandoffVideoRecordManager.this.sendPcStopRecordNotification();
                        } else if (videoRecordServerStatus == -5) {
                            if (HandoffVideoRecordManager.this.context != null) {
                                HandoffVideoRecordManager.this.sendUiToast(HandoffVideoRecordManager.this.context.getResources().getString(R.string.dialog_remote_video_recording));
                            }
                            HandoffVideoRecordManager.this.socketHelper.reset();
                            HandoffVideoRecordManager.this.changeVideoRecordFlag(
                                videoRecordServerStatus);
                            LogUtils.logInfo("HandoffVideoRecordManagerNew",
                                "handleVideoRecordServerInfo RESPONSE_FAIL_PC_BUSY : -5");
                        } else if (videoRecordServerStatus != 0) {
                            TextHelper.logDebugStringInt("handleVideoRecordServerInfo status : ",
                                videoRecordServerStatus, "HandoffVideoRecordManagerNew");
                        } else {
                            LogUtils.logInfo("HandoffVideoRecordManagerNew", "[Syratec VideoRecord] into handleStartServerResponseOkResult params");
                            HandoffVideoRecordManager.this.handler.removeMessages(10);
                            HandoffVideoRecordManager.this.handler.removeMessages(17);
                            VideoRecordAuthUtils.authorizing = isSyraTec;
                            SinkLogHelper.logStringAndFlag("[Syratec VideoRecord] isSyraTec:", isSyraTec,
                                "HandoffVideoRecordManagerNew");
                            if (isSyraTec) {
                                LogUtils.logInfo("HandoffVideoRecordManagerNew",
                                    "handleStartServerResponseOkResult, deviceId:" + PadCommonUtils.getPartNetworkId(HandoffVideoRecordManager.this.deviceId) + "sessionName:" + recordSessionName);
                                String mDeviceId = HandoffVideoRecordManager.this.deviceId;
                                LogUtils.logInfo("HandoffVideoRecordUtils", "[Syratec VideoRecord] into buildRecordSessionService");
                                SyncMapHolder controller;
                                // The holder singleton is created lazily under the class lock, so
                                // only one instance is made even with concurrent callers.
                                synchronized (SyncMapHolder.class) {
                                    if (SyncMapHolder.instance == null) {
                                        SyncMapHolder.instance = new SyncMapHolder(0);
                                    }
                                    controller = SyncMapHolder.instance;
                                }
                                Optional<SessionServer> optional;
                                // One SessionServer is kept per record-session key and reused. A
                                // server is stored only when createServer succeeds; when it fails
                                // or throws, the pooled value stays null.
                                synchronized (controller) {
                                    SessionServer pooledServer = (SessionServer) controller.map.get(
                                        "com.huawei.pcassistant.record-session");
                                    if (pooledServer == null) {
                                        try {
                                            pooledServer = new SessionServer();
                                            boolean isSuccess = pooledServer.createServer();
                                            LogUtils.logInfo("SessionServerController",
                                                "[Syratec VideoRecord] createSessionServer isSuccess:" + isSuccess);
                                            if (isSuccess) {
                                                LogUtils.logInfo("SessionServerController",
                                                    "create sessionServer success and put it in the sessionPool");
                                                controller.map.put("com.huawei.pcassistant.record-session",
                                                    pooledServer);
                                            } else {
                                                LogUtils.logInfo("SessionServerController",
                                                    "create sessionServer failed");
                                            }
                                        } catch (IOException e) {
                                            Log.e("SessionServerController", "IOException:" + e.getMessage());
                                        }
                                    }
                                    // pooledServer is null only when creation failed or threw.
                                    optional = pooledServer == null ? Optional.empty() : Optional.of(pooledServer);
                                }
                                SessionServer sessionServer = optional.get();
                                LogUtils.logInfo("HandoffVideoRecordUtils", "[Syratec VideoRecord] openSession peerDeviceId:" + PadCommonUtils.getPartNetworkId(mDeviceId) + "peerSessionName:" + recordSessionName);
                                // The attribute layout passed to openSession is fixed here.
                                SessionAttribute attribute = new SessionAttribute(2);
                                attribute.setAttribute(1, new int[]{3, 1, 2});
                                LogUtils.logInfo("SessionServer",
                                    "[Syratec VideoRecord] start openSession, peerDeviceId:"
                                        + PadCommonUtils.getPartNetworkId(mDeviceId) + "mysessionName:"
                                        + sessionServer.sessionName + "peerSessionNaem:" + recordSessionName);
                                Session session = SessionService.openSession(sessionServer.sessionName,
                                    recordSessionName, mDeviceId, "", attribute);
                                if (session == null) {
                                    Log.e("SessionServer", "[Syratec VideoRecord] openSesssion session is null");
                                } else {
                                    LogUtils.logInfo("SessionServer",
                                        "[Syratec VideoRecord] session != null channelId:" + session.getChannelId());
                                    // Each opened session is wrapped and registered in the
                                    // server's stream table by its streamId. The table lock guards
                                    // against concurrent access.
                                    StreamSession openedStream = new StreamSession(session);
                                    SinkLogHelper.appendAndLog(new StringBuilder("[Syratec VideoRecord] streamSession uuid:"),
                                        openedStream.streamId, "SessionServer");
                                    synchronized (sessionServer.streams) {
                                        sessionServer.streams.put(openedStream.streamId, openedStream);
                                    }
                                }
                                LogUtils.logInfo("SessionServer", "setHandoffVideoRecordManagerNew");
                                // The server keeps a reference back to this manager.
                                sessionServer.handoffManager = HandoffVideoRecordManager.this;
                                // The stream is looked up by peer id and peer session name, not
                                // taken from the object created above. If nothing matches, the
                                // attempt is stopped and a stop packet is sent.
                                StreamSession streamSession = (StreamSession) sessionServer.findStream(mDeviceId, recordSessionName).orElse(null);
                                VideoRecordAuthUtils.connection = streamSession;
                                HandoffVideoRecordManager.this.streamSession = streamSession;
                                if (streamSession == null) {
                                    Log.e("HandoffVideoRecordManagerNew", "[Syratec VideoRecord] handle connectSession failed");
                                    HandoffVideoRecordManager.this.stopVideoRecord();
                                    HandoffVideoRecordManager.this.sendPcStopRecordNotification();
                                    return;
                                }
                            } else {
                                // Socket path: the address is stored first, and the connection
                                // uses the stored values. A null socket stops the attempt and
                                // sends a stop packet.
                                HandoffVideoRecordManager.this.socketHelper.setServer(videoRecordServerIp, videoRecordServerPort);
                                VideoRecordAuthUtils.socket = AppLogger.connectSocket(HandoffVideoRecordManager.this.socketHelper.getServerIp(), HandoffVideoRecordManager.this.socketHelper.getServerPort(), "videoRecord");
                                if (VideoRecordAuthUtils.socket == null) {
                                    Log.e("HandoffVideoRecordManagerNew", "handle connectSocket fail socket = null");
                                    HandoffVideoRecordManager.this.stopVideoRecord();
                                    HandoffVideoRecordManager.this.sendPcStopRecordNotification();
                                    return;
                                }
                            }
                            // Launching the screen is the last step. Without a context, or when
                            // the activity is not found, the attempt is stopped and a stop packet
                            // is sent.
                            if (HandoffVideoRecordManager.this.context != null) {
                                Intent videoRecordIntent = new Intent(HandoffVideoRecordManager.this.context, RecordVideoActivity.class);
                                TextHelper.logDebugBuilderLong(new StringBuilder("mDuration : "),
                                    HandoffVideoRecordManager.this.duration, "HandoffVideoRecordManagerNew");
                                videoRecordIntent.putExtra("video_recorder_time", HandoffVideoRecordManager.this.duration * 1000L);
                                videoRecordIntent.putExtra("start_video_recorder_time", HandoffVideoRecordManager.this.startTime);
                                videoRecordIntent.addFlags(268435456);
                                try {
                                    HandoffVideoRecordManager.this.context.startActivity(videoRecordIntent);
                                } catch (ActivityNotFoundException e) {
                                    Log.e("HandoffVideoRecordManagerNew", "startActivity exception");
                                    HandoffVideoRecordManager.this.stopVideoRecord();
                                    HandoffVideoRecordManager.this.sendPcStopRecordNotification();
                                    return;
                                }
                                LogUtils.logInfo("HandoffVideoRecordManagerNew",
                                    "[Syratec VideoRecord] mContext.startActivity");
                                // Tracks whatever activity AppLogger currently reports;
                                // isHandoffDataPathBusy uses this field.
                                HandoffVideoRecordManager.this.recordActivity = AppLogger.currentRecordActivity;
                                if (HandoffVideoRecordManager.this.recordEntry != null) {
                                    HandoffVideoRecordManager.this.recordEntry.startDelayTime = System.currentTimeMillis();

                                    // Only status 0 reaches this point, so resultCode is always 0
                                    // here. startDelayTime is used later to split the total time
                                    // from the start delay.
                                    HandoffVideoRecordManager.this.recordEntry.resultCode = videoRecordServerStatus;
                                }
                                return;
                            }
                            Log.e("HandoffVideoRecordManagerNew",
                                "handle startActivity error mContext = null");
                            HandoffVideoRecordManager.this.stopVideoRecord();
                            HandoffVideoRecordManager.this.sendPcStopRecordNotification();
                        }
                        return;
                    // Fires 8 s after a 0 start response if no server info arrived. It stops the
                    // attempt and sends a stop packet.
                    case 17:
                        HandoffVideoRecordManager.this.handler.removeMessages(17);
                        HandoffVideoRecordManager.this.stopVideoRecord();
                        HandoffVideoRecordManager.this.sendPcStopRecordNotification();
                        TextHelper.logDebugBuilderBoolean(new StringBuilder(
                                "MESSAGE_HANDOFF_CMD_PC_SERVER_TIMEOUTmIsVideoRecording"),
                            HandoffVideoRecordManager.this.isVideoRecording, "HandoffVideoRecordManagerNew");
                        return;
                    // Sends the authorization request for the record business, with the app's
                    // permission flags as signature and 64 as expiry. 64 is the same bit that
                    // startBtVideoRecord tests in the stored authorization.
                    case 18:
                        LogUtils.logInfo("HandoffVideoRecordManagerNew",
                            "MESSAGE_HANDOFF_CONN_AUTHOR_REQUEST");
                        Blob authRequest = new Blob();
                        authRequest.signature = HandoffUtils.getAllPermissionFlags();
                        authRequest.expiry = 64L;
                        ((HandoffCallback) HandoffVideoRecordManager.this.sender).notifyResult(authRequest);
                        return;
                    // The PC's answer to the authorization request. -15 or -4 cancels the timeout
                    // and closes the dialog when idle. Any other nonzero status is only logged,
                    // and the 20 s timeout closes the dialog later. 0 stores the authorization and
                    // retries the start.
                    case 19:
                        LogUtils.logInfo("HandoffVideoRecordManagerNew",
                            "MESSAGE_HANDOFF_CONN_AUTHOR_RESPONSE msg.arg1 : "
                                + msg.arg1);
                        Bundle responseBundle2 = msg.getData();
                        if (responseBundle2 == null) {
                            Log.w("HandoffVideoRecordManagerNew",
                                "handleMessage bundle is null");
                            return;
                        }
                        int responseStatus =
                            responseBundle2.getInt(
                                "secAuthorzationFromPcResponseStatusKey", -1);
                        final long responseBusiness = responseBundle2.getLong(
                            "secAuthorzationFromPcResponseBusinessKey", 0L);

                        if (HandoffVideoRecordManager.this.context != null) {
                            StringBuilder sb5 = new StringBuilder();
                            sb5.append("handleStartVideoAuthor responseCode : ");
                            sb5.append(responseStatus);
                            sb5.append(", VideoRecordAuthorization : ");
                            sb5.append(HandoffManager.getInstance().isVideoRecordAuthorized(
                                HandoffVideoRecordManager.this.context));
                            LogUtils.logInfo("HandoffVideoRecordManagerNew",
                                sb5.toString());
                        }
                        if (HandoffVideoRecordManager.this.handler == null) {
                            Log.e("HandoffVideoRecordManagerNew",
                                "handleStartVideoAuthor mHandler is null");
                        } else if (responseStatus == -15 || responseStatus == -4) {
                            HandoffVideoRecordManager.this.handler.removeMessages(20);
                            if (HandoffVideoRecordManager.this.context != null
                                && !HandoffVideoRecordManager.this.isVideoRecording) {
                                DialogUtils.getInstance().startDialog(HandoffVideoRecordManager.this.context,
                                    "dismissDialog");
                            }
                        } else if (responseStatus != 0) {
                            TextHelper.logDebugStringInt("handleStartVideoAuthor responseCode : ",
                                responseStatus, "HandoffVideoRecordManagerNew");
                        } else {
                            HandoffVideoRecordManager.this.handler.removeMessages(20);
                            if (HandoffVideoRecordManager.this.context != null) {
                                DialogUtils.getInstance().startDialog(HandoffVideoRecordManager.this.context,
                                    "dismissDialog");
                                // A business value of 0 sets the boolean authorization. Any other
                                // value is merged into the stored "key_authorization" value.
                                if (responseBusiness == 0) {
                                    HandoffManager.getInstance().setVideoRecordAuthorization(
                                        HandoffVideoRecordManager.this.context, true);
                                } else {
                                    HandoffManager manager = HandoffManager.getInstance();
                                    Context context = HandoffVideoRecordManager.this.context;
                                    long businessAuthorStatus = context.getSharedPreferences("coffee_mate_preference", 0)
                                        .getLong("key_authorization", 0L);
                                    // Bitwise OR keeps existing grants. A stored 3 with a response
                                    // of 64 gives 67.
                                    long authResult = responseBusiness | businessAuthorStatus;
                                    LogUtils.logInfo("HandoffVideoRecordManagerNew",
                                        "handleStartVideoAuthor businessAuthorStatus : "
                                            + businessAuthorStatus
                                            + ",videoRecordAuthorStatus : " + authResult);
                                    HandoffManager.getInstance().setAuthorization(
                                        HandoffVideoRecordManager.this.context, authResult);
                                }
                                // Retrying runs every start check again with the updated
                                // authorization.
                                HandoffVideoRecordManager.this.startBtVideoRecord();
                            } else {
                                Log.e("HandoffVideoRecordManagerNew", "mContext is null");
                            }
                        }
                        return;
                    // The 20 s authorization timeout only dismisses the dialog; no recording state
                    // changes.
                    case 20:
                        removeMessages(20);
                        if (HandoffVideoRecordManager.this.context != null) {
                            DialogUtils.getInstance().startDialog(HandoffVideoRecordManager.this.context,
                                "dismissDialog");
                            LogUtils.logInfo("HandoffVideoRecordManagerNew",
                                "MESSAGE_HANDOFF_START_VIDEO_RESPONSE_TIMEOUT VideoRecordAuthorization : "
                                    + HandoffManager.getInstance().isVideoRecordAuthorized(
                                        HandoffVideoRecordManager.this.context));
                        }
                        return;
                    // Starts an attempt under the instance lock, so it cannot overlap with
                    // checkVideoRecordingCondition. If a recording is already running, it only
                    // logs.
                    case 21:
                        synchronized (HandoffVideoRecordManager.this) {
                            LogUtils.logInfo("HandoffVideoRecordManagerNew",
                                "HandoffVideoRecordManager startVideoRecord....");
                            // The shake that triggered this start is consumed so the detector does
                            // not fire again.
                            ShakeDetector shakeUtil = HandoffVideoRecordManager.this.shakeUtil;
                            if (shakeUtil != null) {
                                shakeUtil.setShaking(false);
                                shakeUtil.handler.removeMessages(1);
                            }

                            if (!HandoffVideoRecordManager.this.isVideoRecording) {
                                HandoffVideoRecordManager.this.isVideoRecording = true;

                                if (HandoffVideoRecordManager.this.recordEntry != null) {
                                    HandoffVideoRecordManager.this.recordEntry.startTime = System.currentTimeMillis();
                                }

                                // The order is: set the flag, record the report start, request
                                // Wi-Fi P2P, disconnect through the callback, bump the number,
                                // then send the ready packet. The ready packet therefore carries
                                // the new number.
                                ConnectPcManager.getInstance().setIsNeedConnectWifiP2p(
                                    true);

                                HandoffVideoRecordManager.this.callback.onDisconnect();

                                HandoffVideoRecordManager.this.videoRecordNo++;

                                LogUtils.logInfo("HandoffVideoRecordManagerNew",
                                    "[Syratec VideoRecord] startVideoRecord sendPcReadyRecordNotification");
                                HandoffVideoRecordManager.this.sendPcReadyRecordNotification();
                                if (HandoffVideoRecordManager.this.handler == null) {
                                    Log.w("HandoffVideoRecordManagerNew",
                                        "startVideoRecord startVideoRecord: null mHandler");
                                } else {
                                    HandoffVideoRecordManager.this.handler.removeMessages(17);
                                    HandoffVideoRecordManager.this.handler.removeMessages(10);
                                    RecordHandler recordHandler2 = HandoffVideoRecordManager.this.handler;
                                    recordHandler2.sendMessageDelayed(
                                        recordHandler2.obtainMessage(10), 15000);
                                    LogUtils.logInfo("HandoffVideoRecordManagerNew",
                                        "startVideoRecord mIsVideoRecording : " + HandoffVideoRecordManager.this.isVideoRecording);
                                }

                            } else {
                                LogUtils.logInfo("HandoffVideoRecordManagerNew",
                                    "startVideoRecord mIsVideoRecording is " + HandoffVideoRecordManager.this.isVideoRecording);
                            }
                        }
                        return;
                    case 22:
                        return;
                    // Shows toasts posted by sendUiToast. A non-String or empty obj is dropped.
                    case 23:
                        Object obj = msg.obj;
                        if (obj != null && (obj instanceof String)) {
                            String toastText = (String) obj;
                            if ("".equals(toastText)) {
                                Log.e("HandoffVideoRecordManagerNew", "makeToast : msg is null");
                            } else {
                                Toast.makeText(HandoffVideoRecordManager.this.context, toastText, Toast.LENGTH_SHORT).show();
                            }
                        }
                        return;
                    // Ids 4 to 9, 13, 15 and 16, and any id outside 1 to 23, are only logged.
                    default:
                        Log.w("HandoffVideoRecordManagerNew",
                            "Unknown message what for videoRecorderHandler:" + msg.what + "mIsVideoRecording : " + HandoffVideoRecordManager.this.isVideoRecording);
                        return;
                }
            }
        }
    }

    /**
     * Has no methods; every use casts it to HandoffCallback.
     */
    public interface RecordSender {
    }

    /**
     * Turns the local broadcast into actions by the broadcast_type extra. Type 1 stops the
     * recording and reports timings, type 2 closes the stream when the authorizing flag is set,
     * type 3 closes the stream and shows the disconnect tip, and any other type is only logged.
     */
    public final class RecordStopReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A broadcast with no action is ignored.
            if (intent.getAction() == null) {
                Log.e("HandoffVideoRecordManagerNew", "onReceive : action is null !");
                return;
            }
            // A missing extra counts as type 1, a plain stop.
            int type = intent.getIntExtra("broadcast_type", 1);
            // Type 2 only closes the stream. The field keeps its reference, and no error tip or
            // reset follows.
            if (type == 2 && VideoRecordAuthUtils.authorizing) {
                LogUtils.logInfo("HandoffVideoRecordManagerNew",
                    "[Syratec VideoRecord] close sesson");
                StreamSession streamSession = HandoffVideoRecordManager.this.streamSession;
                if (streamSession != null) {
                    streamSession.close2();
                }
            } else if (type == 1) {
                LogUtils.logInfo("HandoffVideoRecordManagerNew",
                    "[Syratec VideoRecord] into LocalReceiver");
                LogUtils.logInfo("HandoffVideoRecordManagerNew",
                    "[Syratec VideoRecord] stopVideoRecord");
                // The stop runs later as message 1, while the report below is computed at once.
                HandoffVideoRecordManager.this.sendMessageToHandler(1);
                if (HandoffVideoRecordManager.this.recordEntry != null) {
                    HandoffVideoRecordManager.this.recordEntry.endTime = System.currentTimeMillis();
                    VideoRecordReportEntry entry = HandoffVideoRecordManager.this.recordEntry;
                    long endTime = entry.endTime;
                    // With report start 1000, launch at 4000 and end at 64000, totalDuration is
                    // 60000 and delayDuration is 3000.
                    entry.totalDuration = endTime - entry.startDelayTime;
                    entry.delayDuration = entry.startDelayTime - entry.startTime;
                    BdReporter.getInstance().reportVideoRecordResult(
                        HandoffVideoRecordManager.this.recordEntry);
                }
            } else if (type == 3) {
                LogUtils.logInfo("HandoffVideoRecordManagerNew",
                    "[Syratec VideoRecord] channel disconnection");
                HandoffVideoRecordManager.this.closeStreamSession();
            } else {
                TextHelper.logDebugBuilderBoolean(new StringBuilder("broadcast type: " + type + ",is soft bus: "),
                    VideoRecordAuthUtils.authorizing, "HandoffVideoRecordManagerNew");
            }
        }
    }
}
