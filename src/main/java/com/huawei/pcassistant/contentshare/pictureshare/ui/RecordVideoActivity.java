/*
 * Runs the full-screen recording screen that shows the live PlayerView while a video is being
 * recorded, with a sweeping stop button and a blinking timer in both a landscape and a portrait
 * layout. onCreate pins the display density, takes a timed screen wake lock, binds the views,
 * wires the player callback, the stop buttons, the home-key watcher and the auto-rotate observer,
 * and reads the record limit from the intent. MessageHandler is the single point where progress
 * ticks, stop requests, delayed finishing and post-recording file handling run, against fields
 * shared with the rest of the activity. Stopping goes out as a local broadcast with a type code,
 * and pausing, stopping and destroying undo the wake lock, watchers, observer and density change.
 */
package com.huawei.pcassistant.contentshare.pictureshare.ui;

import app.handoff2.TextHelper;

import android.net.Uri;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.contentshare.pictureshare.service.player.PlayerView;
import com.huawei.pcassistant.contentshare.pictureshare.view.CircleButtonView;
import com.huawei.pcassistant.contentshare.pictureshare.view.timetextview.RecordTimerTextView;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff6.HandoffVideoRecordManager;
import app.handoff11.AppLogger;
import app.handoff13.BtHorStopClickListener;
import app.handoff13.RecordVideoStopListener;
import app.handoff13.VerStopClickListener;
import app.handoff15.HomeWatcher;
import app.handoff15.MediaScannerHelper;
import app.handoff15.NotchUtils;
import app.handoff15.ScreenRotationObserver;
import app.handoff15.WakeLockManager;
import app.handoff.ui.WindowInsetsPaddingListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import util.CommUtils;
import util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Several fields are public, so the player callback and listeners built with this activity can
 * read and write recording state directly; changing a field's meaning means checking those holders
 * too.
 */
public class RecordVideoActivity extends Activity {
    private static final String TAG = "HandoffRecordVideoActivity";
    /**
     * Full sweep of the stop button's progress ring, in the same units passed to setmSweepAngle;
     * reaching it ends the recording.
     */
    private static final int MAX_PORGRESS = 360;
    private static final int MESSAGE_RECORDER_TIME = 1;
    private static final int MESSAGE_STOP_RECORD = 2;
    private static final int MESSAGE_FINISH_ACTIVITY = 3;
    private static final int MESSAGE_SCAN_FILE = 4;
    private static final int VALUE_200_MS = 200;
    /**
     * Wake lock timeout in milliseconds, the unit PowerManager.WakeLock.acquire(long) expects, so
     * the screen is kept bright for at most one minute per acquisition.
     */
    private static final int VALUE_TIME_OUT = 60000; // 60 * 1000
    /**
     * Static, so the flag is shared by every instance and survives this activity; it is reset to
     * false in onCreate and set true when the record limit or full sweep is reached, and the
     * scanner listener only forwards a scanned uri while it is true.
     */
    public static boolean isJumpGallery;
    public static boolean isRunning;
    /**
     * Layout inputs: adjustLayout branches on whether both video dimensions are non-zero, and
     * aspectRatio must be non-zero or adjustLayout finishes the activity.
     */
    public boolean isAspectSet;
    public boolean isReceiveFileFrame;
    public int statusBarHeight;
    public PlayerView playerView;
    public RelativeLayout rlVerStop;
    public CircleButtonView btVerStop;
    public CircleButtonView btHorStop;
    public RelativeLayout rlHorStop;
    public RelativeLayout rlVerRecord;
    public int videoWidth;
    public int videoHeight;
    public RelativeLayout rlPv;
    public double aspectRatio;
    /**
     * Copied into the wake lock acquisition in onCreate; a value of zero or less would make the
     * lock be held without a timeout.
     */
    public long timeOut = VALUE_TIME_OUT;
    /**
     * Highest duration shown so far; the tick handler only moves it forward, so out-of-order ticks
     * never make the timer run backwards.
     */
    public long recordedTime = 0;
    public RecordTimerTextView tvHorRecordTimer;
    public RecordTimerTextView tvVerRecordTimer;
    /**
     * Last sweep angle drawn on both stop buttons; a tick whose computed angle is lower than this
     * is dropped.
     */
    public float sweepProgress = 0;
    /**
     * Record limit read from the intent in onCreate, defaulting to 60000000 when the extra is
     * absent or zero; reaching it marks the recording finished and requests the gallery jump.
     */
    public long maxRecordTime = 0;

    public boolean hasStartedFlag = false;
    /**
     * Decides the MESSAGE_SCAN_FILE branch: while false the file at videoPath is deleted instead
     * of scanned.
     */
    public boolean isFirstVideoFrame = false;
    public String videoPath;

    public MediaScannerHelper scannerUtils;
    public WakeLockManager keepScreenOnHelper = null;

    /**
     * Read in onPause to pick the toast: false means the recording was interrupted, true means it
     * ended by limit, full sweep or the back key.
     */
    public boolean isRecordFinished;

    public RelativeLayout rlHorRecord;

    public RelativeLayout rlVerTimer;

    public ImageView horRecordIcon;

    public ImageView verRecordIcon;

    /**
     * Value of the auto-rotate system setting; 1 lets the sensor choose orientation, anything else
     * forces portrait, both in onCreate and onConfigurationChanged.
     */
    public int rotationSetting;

    public ScreenRotationObserver screenRotationObserver;

    /**
     * When false, onConfigurationChanged returns right after the base call and skips the re-layout
     * and orientation request.
     */
    public boolean mandatoryLandscape;
    /**
     * Set only by the back key and cleared when the full sweep ends the recording, so onPause can
     * show the back-key toast instead of no toast.
     */
    public boolean isBackPressed;

    /**
     * Density captured before onCreate overrides it, so onDestroy can put the shared Resources
     * configuration back.
     */
    public int originalDensityDpi;

    /**
     * Created with the no-argument Handler constructor during field initialisation, so it binds to
     * the looper of the thread constructing the activity, which for an Activity is the main
     * thread.
     */
    public MessageHandler messageHandler = new MessageHandler(this);

    /**
     * Player events come back to this activity through the callback's activity field.
     */
    public static final class RecordCallback implements PlayerView.PlayerCallback {
        public final RecordVideoActivity activity;

        public RecordCallback(RecordVideoActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Auto-rotate setting changes switch the requested orientation of this activity.
     */
    public static final class RotationListener implements ScreenRotationObserver.RotationCallback {
        public final RecordVideoActivity activity;

        public RotationListener(RecordVideoActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Holds a strong reference to the activity; messages still queued after the activity ends,
     * such as the delayed finish, would run against it.
     */
    public static final class MessageHandler extends Handler {
        private final RecordVideoActivity recordActivity;

        public MessageHandler(RecordVideoActivity activity) {
            super();
            recordActivity = activity;
        }

        /**
         * Dispatches on msg.what; codes 1 to 4 are the MESSAGE_ constants above and any other code
         * is only logged.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_RECORDER_TIME:
                    // A tick is ignored if any of the four views it updates is missing, which also
                    // covers ticks that arrive before onCreate bound them.
                    if ((recordActivity.btVerStop == null)) {
                        Log.e(TAG, "btVerStop is null");
                        return;
                    }
                    if ((recordActivity.btHorStop == null)) {
                        Log.e(TAG, "btHorStop is null");
                        return;
                    }
                    if ((recordActivity.tvHorRecordTimer == null)) {
                        Log.e(TAG, "tvHorRecordTimer is null");
                        return;
                    }
                    if ((recordActivity.tvVerRecordTimer == null)) {
                        Log.e(TAG, "tvVerRecordTimer is null");
                        return;
                    }
                    // The sender must put a boxed Long in obj; any other type or null fails at
                    // this unboxing cast.
                    long videoDuration = (long) msg.obj;
                    float curProgress;
                    // The timers only advance: a duration below recordedTime leaves both texts
                    // unchanged, though the sweep check below still runs.
                    if (videoDuration >= recordActivity.recordedTime) {
                        recordActivity.recordedTime = videoDuration;
                        recordActivity.tvHorRecordTimer.setRecorderTime(videoDuration);
                        recordActivity.tvVerRecordTimer.setRecorderTime(videoDuration);
                    }
                    // if record time not less than the max record time
                    // then stop record and jump to gallery
                    if (recordActivity.recordedTime >= recordActivity.maxRecordTime) {
                        // Reaching the limit only flags the recording as finished and enables the
                        // gallery jump; it does not stop the player or send the stop broadcast,
                        // which happens only when the sweep reaches MAX_PORGRESS.
                        recordActivity.isRecordFinished = true;
                        isJumpGallery = true;
                        TextHelper.logDebugBuilderBoolean(
                                new StringBuilder("mMaxVideoRecorderTime : sIsJumpGallery "), isJumpGallery, TAG);
                    }

                    // Maps duration to degrees at 6 per 1000000, independent of maxRecordTime; for
                    // example 30000000 gives 180 and 60000000 gives exactly 360, the full sweep.
                    curProgress = (float) (videoDuration * 6L) / 1E06F;
                    // Returning here skips both the button update and the full-sweep check for a
                    // tick that would move the ring backwards.
                    if (recordActivity.sweepProgress > curProgress) {
                        LogUtils.logInfo(TAG, "current progress is error !");
                        return;
                    }
                    recordActivity.sweepProgress = curProgress;
                    recordActivity.btHorStop.setmSweepAngle(curProgress);
                    recordActivity.btVerStop.setmSweepAngle(recordActivity.sweepProgress);
                    if (recordActivity.sweepProgress >= MAX_PORGRESS) {
                        // Cleared so onPause, seeing isRecordFinished true, shows no toast rather
                        // than the back-key one.
                        recordActivity.isBackPressed = false;
                        if (recordActivity.playerView != null) {
                            recordActivity.playerView.stop();
                        }
                        recordActivity.isRecordFinished = true;
                        // Type 2 marks the stop as caused by a full sweep; onStop sends type 1
                        // through MESSAGE_STOP_RECORD.
                        recordActivity.sendStopBroadcast(2);
                        isJumpGallery = true;
                        Log.e(TAG, "MAX_PROGRESS : sIsJumpGallery " + isJumpGallery);
                    }
                    break;

                case MESSAGE_STOP_RECORD:
                    LogUtils.logInfo(TAG, "stop Video Record!!");
                    LogUtils.logInfo(TAG, "[Syratec VideoRecord] recordVideoActivity send MESSAGE_STOP_RECORD");
                    // Posted from onStop after pending ticks are removed, so the stop broadcast is
                    // sent once the activity is no longer visible.
                    recordActivity.sendStopBroadcast(1);
                    break;

                case MESSAGE_FINISH_ACTIVITY:
                    LogUtils.logInfo(TAG, "MESSAGE_FINISH_ACTIVITY");
                    // Goes through the overridden finish, which releases the wake lock and plays
                    // the close animation.
                    recordActivity.finish();
                    break;

                case MESSAGE_SCAN_FILE:
                    LogUtils.logInfo(TAG, "[Syratec VideoRecord] MESSAGE_SCAN_FILE");
                    TextHelper.logDebugBuilderBoolean(new StringBuilder("isFirstVideoFrame : "),
                            recordActivity.isFirstVideoFrame, TAG);
                    // With no video frame received the recorded file is treated as empty and
                    // deleted; failure to delete, including a SecurityException, is only logged.
                    if (!recordActivity.isFirstVideoFrame) {
                        if (recordActivity.videoPath != null) {
                            File fp = new File(recordActivity.videoPath);
                            boolean isDelete = false;
                            try {
                                isDelete = fp.delete();
                            } catch (SecurityException ex) {
                                Log.e(TAG, "MESSAGE_SCAN_FILE Exception : " + ex.getMessage());
                            }
                            if (!isDelete) {
                                Log.e(TAG, "file delete error : " + recordActivity.videoPath);
                            }
                        }
                    } else {
                        // Replaces any pending finish so exactly one finish runs, 2000 ms after
                        // the scan is started, giving the scanner time before the activity closes.
                        recordActivity.messageHandler.removeMessages(MESSAGE_FINISH_ACTIVITY);
                        recordActivity.messageHandler.sendEmptyMessageDelayed(MESSAGE_FINISH_ACTIVITY, 2000L);
                        SinkLogHelper.appendAndLog(new StringBuilder("jumpGallery :").append(isJumpGallery)
                                .append(", mVideoPath : "), recordActivity.videoPath, TAG);
                        String path = recordActivity.videoPath;
                        if (path != null) {
                            MediaScannerHelper scanner = recordActivity.scannerUtils;
                            // Sets the scanner's target path before triggering it; the scanner's
                            // message 1 reads this path.
                            scanner.filePath = path;
                            LogUtils.logInfo("Handoff-HandoffScannerUtils", "scanFiles: path is " + path
                                    + "  mediaScanConn.isConnected():" + scanner.mediaScanConn.isConnected());
                            Handler scanHandler = scanner.handler;
                            if (scanHandler != null) {
                                // Resets the scanner's reconnect budget to 50 and drops a queued
                                // trigger so one fresh scan request is processed.
                                scanner.reconnectCount = 50;
                                scanHandler.removeMessages(1);
                                scanner.handler.sendEmptyMessage(1);
                            } else {
                                // Without a scanner handler the media scanner connection is opened
                                // directly instead.
                                Log.e("Handoff-HandoffScannerUtils", "scanFiles: sHandler is null !");
                                scanner.mediaScanConn.connect();
                            }
                            File entry = new File(recordActivity.videoPath);
                            // The size is only logged; it stays 0 when the file is missing or
                            // cannot be opened.
                            long videoSize = 0;
                            if (entry.exists()) {
                                FileInputStream fis = null;
                                try {
                                    fis = new FileInputStream(entry);
                                    // available() returns an int, so this is the readable byte
                                    // count as reported by the stream, not a long file length.
                                    videoSize = fis.available();
                                } catch (FileNotFoundException e) {
                                    Log.e(TAG, "File Not Found Exception !");
                                } catch (IOException e) {
                                    Log.e(TAG, "getFileSize IOException : " + e.getMessage());
                                } finally {
                                    // The stream is closed in finally so it is released on both
                                    // success and IOException.
                                    if (fis != null) {
                                        try {
                                            fis.close();
                                        } catch (IOException e) {
                                            Log.e(TAG, "fis.close Exception: " + e.getMessage());
                                        }
                                    }
                                }
                            } else {
                                Log.e(TAG, "file don't exists!");
                            }
                            LogUtils.logInfo(TAG, "mEntrym.setmVideoSize videoSize : " + videoSize);

                        } else {
                            Log.e(TAG, "mVideoPath is null");
                        }
                    }
                    break;

                default:
                    Log.e(TAG, "unknow message!");
                    break;
            }
        }
    }

    /**
     * Releases only a lock that is currently held, since releasing a reference-counted
     * PowerManager.WakeLock that is not held throws; called from finish, onDestroy and onPause, so
     * repeated calls are expected.
     */
    public final void releaseWakeLock() {
        WakeLockManager helper = keepScreenOnHelper;
        if (helper != null) {
            PowerManager.WakeLock wakeLock = helper.mWakeLock;
            if (wakeLock != null && wakeLock.isHeld()) {
                keepScreenOnHelper.releaseWakeLock();
                LogUtils.logInfo(TAG, "releaseWakeLock");
            }
        }
    }

    /**
     * Hands player events to this activity through a RecordCallback; without a PlayerView the
     * activity cannot show anything and finishes.
     */
    public final void initPlayerCallback() {
        LogUtils.checkModuleLoggable(TAG);
        if (playerView == null) {
            Log.e(TAG, "mPlayView is null");
            finish();
            return;
        }
        playerView.setCallback(new RecordCallback(this));
    }

    /**
     * Asks the recording manager to stop by sending an intent with the stop action and the cause
     * in the broadcast_type extra through LocalBroadcastManager, so it is delivered only to
     * receivers registered in this process; cmd is 1 for a stop after onStop and 2 for a full
     * sweep.
     */
    public final void sendStopBroadcast(int cmd) {
        LogUtils.logInfo(TAG, "[Syratec VideoRecord] sendBroadcast ACTION_STOP_VIDEO_RECORD type: "
                + cmd);
        Intent intent = new Intent(OneHopApplication.themeContext, HandoffVideoRecordManager.class);
        intent.setAction("com.huawei.pcassistant_stop_video_record");
        intent.putExtra("broadcast_type", cmd);
        LocalBroadcastManager.getInstance(RecordVideoActivity.this).sendBroadcast(intent);
    }

    /**
     * Sizes the PlayerView, and in portrait its container, for the current orientation and shows
     * the matching timer and stop layouts; ratio must be non-zero and every required view must be
     * bound or the activity finishes instead.
     */
    public final void adjustLayout(double ratio) {
        boolean isViewReady;
        if (Math.abs(ratio) <= 1e-06) {
            Log.e(TAG, "aspectRatio is zero");
            isViewReady = false;
        } else if (rlPv == null) {
            Log.e(TAG, "rlPv is null!");
            isViewReady = false;
        } else if (playerView == null) {
            Log.e(TAG, "mPlayView is null!");
            isViewReady = false;
        } else if (rlHorRecord == null) {
            Log.e(TAG, "rlHorRecord is null!");
            isViewReady = false;
        } else if (rlHorStop == null) {
            Log.e(TAG, "rlHorStop is null!");
            isViewReady = false;
        } else if (rlVerRecord != null) {
            isViewReady = true;
        } else {
            Log.e(TAG, "rlVerVideoRecord is null!");
            isViewReady = false;
        }
        // Each missing piece was logged by its own branch above, so only one finish path is needed
        // here.
        if (!isViewReady) {
            finish();
            return;
        }
        Configuration configuration = getResources().getConfiguration();
        if (configuration == null) {
            Log.e(TAG, "configuration  is null !!");
            finish();
            return;
        }
        RelativeLayout.LayoutParams params = null;
        // A PlayerView whose parent does not use RelativeLayout params cannot be resized by this
        // code, so the activity finishes.
        if (playerView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            params = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
        }
        if (params == null) {
            Log.e(TAG, "lp is null !!");
            finish();
            return;
        }
        // Uses the current window's display metrics, which already reflect the new orientation
        // when called from onConfigurationChanged.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        int orientation = configuration.orientation;
        // Landscape hides the status bar with FLAG_FULLSCREEN and shows the horizontal timer and
        // stop controls.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (videoHeight != 0 && videoWidth != 0) {
                // With known video size the player height is the screen height minus the status
                // bar; if the width scaled by ratio exceeds it the width is shrunk to keep the
                // ratio, for example 2340 by 1080 with a status bar of 80 and ratio 0.5625 gives
                // 1000 high and 1000 / 0.5625, about 1777, wide.
                int availableHeight = heightPixels - statusBarHeight;
                double heightValue = availableHeight;
                if (widthPixels * ratio > heightValue) {
                    params.width = (int) (heightValue / ratio);
                    params.height = availableHeight;
                } else {
                    params.width = widthPixels;
                    params.height = availableHeight;
                }
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                playerView.setLayoutParams(params);
            } else {
                // Without video size the stop control is hidden while measuring; getWidth returns
                // 0 before the view has been laid out, in which case the full screen width is
                // available.
                rlHorStop.setVisibility(View.INVISIBLE);
                int stopWidth = rlHorStop.getWidth();
                double scaledWidth = heightPixels * ratio;
                // Fits by height when the height-scaled width leaves room for the stop control,
                // otherwise fits by width.
                if (scaledWidth < widthPixels - stopWidth) {
                    params.width = (int) scaledWidth;
                    params.height = heightPixels;
                } else {
                    params.width = widthPixels;
                    params.height = (int) (widthPixels / ratio);
                }
                playerView.setLayoutParams(params);
            }
            rlVerRecord.setVisibility(View.GONE);
            rlHorRecord.setVisibility(View.VISIBLE);
            rlHorStop.setVisibility(View.VISIBLE);
            // Keeps the video surface above other surfaces in the window after the resize.
            playerView.setZOrderMediaOverlay(true);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait shows the status bar again and uses the vertical controls under the player.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (videoHeight != 0 && videoWidth != 0) {
                // Height taken by the vertical stop bar; it is 0 until the bar has been laid out.
                int stopHeight = rlVerStop.getHeight();
                if (rlPv.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams pvParams = (RelativeLayout.LayoutParams) rlPv.getLayoutParams();
                    pvParams.width = widthPixels;
                    // When the notch size system property is non-empty the status bar height is
                    // not subtracted; otherwise the available height is screen height minus stop
                    // bar minus status bar.
                    if (!"".equals(SystemPropertiesEx.get("ro.config.hw_notch_size", ""))) {
                        int availableHeight = heightPixels - stopHeight;
                        double heightValue = availableHeight;
                        // The player keeps the full available height and narrows only when width
                        // times ratio would exceed that height.
                        if (widthPixels * ratio > heightValue) {
                            params.width = (int) (heightValue / ratio);
                        } else {
                            params.width = widthPixels;
                        }
                        params.height = availableHeight;
                        pvParams.height = availableHeight;
                    } else {
                        int availableHeight = heightPixels - stopHeight - statusBarHeight;
                        double heightValue = availableHeight;
                        if (widthPixels * ratio > heightValue) {
                            params.width = (int) (heightValue / ratio);
                        } else {
                            params.width = widthPixels;
                        }
                        params.height = availableHeight;
                        pvParams.height = availableHeight;
                    }
                    // The container is pinned to the top of the parent and the player is centred
                    // inside it.
                    pvParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    rlPv.setLayoutParams(pvParams);
                    playerView.setLayoutParams(params);
                    playerView.setZOrderMediaOverlay(true);
                }
            } else {
                // Without video size the player is full width and its height is derived from
                // ratio, for example 1080 wide with ratio 1.5 gives 720.
                params.width = widthPixels;
                params.height = (int) (widthPixels / ratio);
                playerView.setLayoutParams(params);
            }
            rlHorRecord.setVisibility(View.GONE);
            rlHorStop.setVisibility(View.GONE);
            rlVerRecord.setVisibility(View.VISIBLE);
            Log.e(TAG, "rlVerVideoRecord is null!");
        } else {
            Log.e(TAG, "orientation is not landscape or portrait.");
        }
        LogUtils.logInfo(TAG, "view init end !");
    }

    /**
     * Every finish, whether from the back key, the delayed message or a failed check, first
     * releases the wake lock and then replaces the closing animation with R.anim.activity_close.
     */
    @Override
    public final void finish() {
        // 释放唤醒锁
        releaseWakeLock();
        LogUtils.checkModuleLoggable(TAG);
        super.finish();
        overridePendingTransition(0, R.anim.activity_close);
    }

    /**
     * On a configuration change with mandatoryLandscape set, re-runs adjustLayout with the stored
     * aspectRatio and re-applies the orientation request from the saved auto-rotate value.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.checkModuleLoggable(TAG);
        if (!mandatoryLandscape) {
            Log.w(TAG, "current devices mandatory landscape");
            return;
        }
        adjustLayout(aspectRatio);
        if (rotationSetting == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Ordering matters here: the density override must be applied before setContentView so the
     * layout inflates with it, and views must be bound before initPlayerCallback and the listeners
     * that read them.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogUtils.logInfo(TAG, "[Syratec VideoRecord] into RecordVideoActivity onCreate");
        super.onCreate(savedInstanceState);
        // Saved before the override below changes the shared configuration, so onDestroy can
        // restore it.
        originalDensityDpi = getResources().getDisplayMetrics().densityDpi;
        Configuration configuration = this.getResources().getConfiguration();
        String reflectName = "android.view.WindowManagerGlobal";
        // Stays -1 when any reflective step fails, which leaves the current density untouched.
        int initialDis = -1;
        try {
            Class<?> windowManagerGlobalClass = Class.forName(reflectName);
            // Reaches the window manager service through reflection to read the initial density of
            // display 0, the default display, rather than the density currently in effect.
            Method mdl = windowManagerGlobalClass.getMethod("getWindowManagerService");
            mdl.setAccessible(true);
            Object windowManagerService = mdl.invoke(windowManagerGlobalClass);
            Method getMetricsMethod = windowManagerService.getClass()
                    .getMethod("getInitialDisplayDensity", Integer.TYPE);
            getMetricsMethod.setAccessible(true);
            Object metricsResult = getMetricsMethod.invoke(windowManagerService, 0);
            initialDis = CommUtils.toInt(metricsResult);
        } catch (InvocationTargetException | NoSuchMethodException |
                IllegalAccessException | ClassNotFoundException ex) {
            Log.e(TAG, "getDefaultDisplayDensity invoke error ");
        }
        if (initialDis > 0) {
            configuration.densityDpi = initialDis;
        }
        LogUtils.checkModuleLoggable(TAG);
        // Pushes the possibly changed density into this activity's Resources so dimensions resolve
        // against the initial display density.
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        Window window = getWindow();
        NotchUtils.applyDisplaySideMode(window);

        setContentView(R.layout.activity_record_video);
        keepScreenOnHelper = new WakeLockManager(this);
        long wakeLockTimeout = timeOut;
        // Releases any held lock first so a fresh lock is created only when the helper holds none,
        // avoiding a second lock on the same helper.
        keepScreenOnHelper.releaseWakeLock();
        if (keepScreenOnHelper.mWakeLock == null) {
            PowerManager powerManager = keepScreenOnHelper.pm;
            if (powerManager != null) {
                // A bright screen lock with ON_AFTER_RELEASE, so the screen stays on during
                // recording and does not turn off immediately when released.
                PowerManager.WakeLock lock = powerManager.newWakeLock(
                        PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                        "com.huawei.pcassistant KeepScreenOn");
                keepScreenOnHelper.mWakeLock = lock;
                if (lock != null) {
                    // A positive timeout makes the lock release itself after that many
                    // milliseconds; otherwise it is held until releaseWakeLock.
                    if (wakeLockTimeout > 0L) {
                        lock.acquire(wakeLockTimeout);
                        TextHelper.logDebugBuilderLong(new StringBuilder("acquireWakeLock timeOut:"),
                                wakeLockTimeout, "n0");
                    } else {
                        lock.acquire();
                        LogUtils.logInfo("n0", "acquireWakeLock ");
                    }
                } else {
                    Log.e("n0", "acquireWakeLock mWakeLock is null");
                }
            }
        }

        // The observer watches the auto-rotate setting; mIsObserving guards against a second
        // registration here and a second unregistration in onPause.
        screenRotationObserver = new ScreenRotationObserver(new Handler(), this);
        ContentResolver resolver = screenRotationObserver.mContentResolver;
        if (resolver == null) {
            Log.e("Handoff-ScreenRotationObserver", "startObserver: mResolver is null");
        } else if (!screenRotationObserver.mIsObserving) {
            screenRotationObserver.mIsObserving = true;
            resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                    false, screenRotationObserver);
        } else {
            Log.w("Handoff-ScreenRotationObserver", "screen already listener ,startObserver : isObserver"
                    + screenRotationObserver.mIsObserving);
        }
        // The callback is attached after registration, so a change delivered in between finds no
        // callback.
        screenRotationObserver.mCallback = new RotationListener(this);

        // Reads the framework status bar height dimension; when it is not found statusBarHeight
        // stays 0 and the layouts subtract nothing for it.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        Intent intent = getIntent();
        if (intent == null) {
            Log.e(TAG, "intent is null");
            finish();
        } else {
            // The start time from the intent is used only to log how long the activity took to
            // appear after recording started.
            long startVideoRecordTime = AppLogger.getLongExtra(intent,
                    "start_video_recorder_time", 0L);
            long curTime = System.currentTimeMillis();
            long videoRecordTimeDifference = curTime - startVideoRecordTime;
            TextHelper.logDebugBuilderLong(new StringBuilder("videoRecordTimeDifference : ")
                    .append(videoRecordTimeDifference).append("startVideoRecordTime : "),
                    startVideoRecordTime, TAG);
        }
        // Cleared on every creation, since the static flag may still be true from an earlier
        // recording.
        isJumpGallery = false;
        Intent videoRecordTime = getIntent();
        if (videoRecordTime == null) {
            Log.e(TAG, "intent is null");
            finish();
        } else {
            long maxVideoRecordTime = AppLogger.getLongExtra(videoRecordTime,
                    "video_recorder_time", 60000000L);
            maxRecordTime = maxVideoRecordTime;
            // An explicit zero would end the recording on the first tick, so it is replaced by the
            // 60000000 default.
            if (maxRecordTime == 0) {
                maxRecordTime = 60000000L;
            }
            TextHelper.logDebugBuilderLong(new StringBuilder("initData : mMaxVideoRecorderTime "),
                    maxRecordTime, TAG);
        }
        LogUtils.checkModuleLoggable(TAG);
        playerView = findViewById(R.id.mPlayerView);
        rlVerStop = findViewById(R.id.rl_ver_stop);
        // Puts the player surface on top with a translucent format so its transparent areas show
        // the layout beneath.
        playerView.setZOrderOnTop(true);
        playerView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        rlHorStop = findViewById(R.id.rl_hor_stop);
        rlVerRecord = findViewById(R.id.layout_ver);
        btHorStop = findViewById(R.id.bt_hor_stop);
        btVerStop = findViewById(R.id.bt_ver_stop);
        rlPv = findViewById(R.id.rl_pv);
        // Both timer layouts reuse the same child ids, so each timer and icon is looked up inside
        // its own layout to get the horizontal and vertical copies separately.
        rlVerTimer = rlVerRecord.findViewById(R.id.rl_ver_timer);
        rlHorRecord = findViewById(R.id.rl_hor_timer);
        horRecordIcon = rlHorRecord.findViewById(R.id.record_icon_view);
        verRecordIcon = rlVerTimer.findViewById(R.id.record_icon_view);
        tvHorRecordTimer = (RecordTimerTextView) rlHorRecord
                .findViewById(R.id.record_timer_text_view);
        tvVerRecordTimer = (RecordTimerTextView) rlVerTimer
                .findViewById(R.id.record_timer_text_view);
        // Each timer blinks its own record icon; onStop detaches the icons again.
        tvHorRecordTimer.setRecordIconView(horRecordIcon);
        tvVerRecordTimer.setRecordIconView(verRecordIcon);
        initPlayerCallback();

        // Creates the screenshots folder on external storage if it is missing, since the player is
        // pointed at that path next; a failed mkdirs is not treated as an error.
        try {
            String screenShotDir = Environment.getExternalStorageDirectory().getCanonicalPath()
                    + "/Pictures/Screenshots";
            File file = new File(screenShotDir);
            if (!file.exists()) {
                LogUtils.checkModuleLoggable(TAG);
                boolean mk = file.mkdirs();
                if (mk) {
                    LogUtils.checkModuleLoggable(TAG);
                }
            }
        } catch (IOException ex) {
            Log.e(TAG, "file path not exit!!!");
        }

        if (playerView != null) {
            try {
                playerView.setMediaStoragePath(Environment
                        .getExternalStorageDirectory().getCanonicalPath() + "/Pictures/Screenshots");
            } catch (IOException e) {
                Log.e(TAG, "set file path failed!!!");
            }
        } else {
            Log.e(TAG, "mPlayView is null");
        }

        // Marks both timers as recording and starts their blink task after 200 ms.
        if (null != tvVerRecordTimer) {
            tvVerRecordTimer.recording = true;
            tvVerRecordTimer.postDelayed(tvVerRecordTimer.twinkleTask, VALUE_200_MS);
        }
        if (null != tvHorRecordTimer) {
            tvHorRecordTimer.recording = true;
            tvHorRecordTimer.postDelayed(tvHorRecordTimer.twinkleTask, VALUE_200_MS);
        }

        // Starts watching for the home key with a listener that can stop the recording; onPause
        // stops the watch.
        initHomeWatcherUtils();

        // Click listeners are attached only when both stop buttons exist, so one missing button
        // leaves both without a listener.
        if (btVerStop == null) {
            Log.e(TAG, " btVerStop is null");
        } else if (btHorStop == null) {
            Log.e(TAG, "btHorStop is null");
        } else {
            btHorStop.setOnClickListener(new BtHorStopClickListener(this));
            btVerStop.setOnClickListener(new VerStopClickListener(this));
        }
        // Publishes this instance through a static field so other code can reach the running
        // recording screen; onDestroy clears it.
        AppLogger.currentRecordActivity = this;
        scannerUtils = new MediaScannerHelper(this);
        // The helper's own onReceivePhotoUri is invoked only while isJumpGallery is true, so a
        // scan after an interrupted recording does not open the gallery.
        scannerUtils.listener = new MediaScannerHelper.ScanListener() {
            @Override
            public void onReceivePhotoUri(Uri uri) {
                // The saved video has been scanned: open it in the gallery when the recording
                // ended with a jump there.
                if (isJumpGallery) {
                    scannerUtils.onReceivePhotoUri(uri);
                }
            }
        };
        // Auto-rotate on lets the sensor pick the orientation; off forces portrait. If the setting
        // is missing, rotationSetting stays 0 and no orientation is requested here.
        try {
            rotationSetting = Settings.System
                    .getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
            LogUtils.checkModuleLoggable(TAG);
            if (rotationSetting == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "SettingNotFoundException e:" + e.getMessage());
        }
        // 保证UI不和状态栏与导航栏重叠
        if (null != rlPv) {
            // The insets listener pads rlPv so the player container stays clear of the system
            // bars, which are made transparent below.
            getWindow()
                    .getDecorView()
                    .setOnApplyWindowInsetsListener(new WindowInsetsPaddingListener(this, rlPv));
        }
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }

    /**
     * Clears the static reference, releases the wake lock, and restores the density saved in
     * onCreate so the shared configuration no longer carries the override.
     */
    @Override
    public final void onDestroy() {
        AppLogger.currentRecordActivity = null;
        // 释放唤醒锁
        releaseWakeLock();
        LogUtils.checkModuleLoggable(TAG);
        super.onDestroy();

        Configuration configuration = getResources().getConfiguration();
        configuration.densityDpi = originalDensityDpi;
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

    }

    /**
     * The back key counts as a finished recording with a back-press, so onPause shows the back-key
     * toast; the event is still passed to the base class.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogUtils.logInfo(TAG, "KeyEvent.KEYCODE_BACK");
            this.isRecordFinished = true;
            this.isBackPressed = true;
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pausing always releases the wake lock, stops the player, stops the home-key watch and
     * unregisters the rotation observer, whichever way the activity is leaving.
     */
    @Override
    public final void onPause() {
        super.onPause();
        LogUtils.logInfo(TAG, "finishActivity activity");
        isFinishing();
        // 释放唤醒锁
        releaseWakeLock();
        LogUtils.checkModuleLoggable(TAG);
        // Not finished means recording was interrupted, for example by leaving the screen, so the
        // save-to-gallery toast is shown; finished by back key shows the back toast; finished by
        // limit or full sweep shows none.
        if (!isRecordFinished) {
            LogUtils.checkModuleLoggable(TAG);
            showToast(R.string.toast_save_image_to_gallery);
        } else if (isBackPressed) {
            showToast(R.string.toast_video_record_keycode_back);
        } else {
            LogUtils.logInfo(TAG, "no toast tip");
        }
        if (playerView != null) {
            LogUtils.checkModuleLoggable(TAG);
            playerView.stop();
        }
        HomeWatcher.getInstance().stopWatch(this);

        // Unregisters only while mIsObserving is set, matching the guarded registration in
        // onCreate.
        ScreenRotationObserver observer = this.screenRotationObserver;
        ContentResolver resolver = observer.mContentResolver;
        if (resolver == null) {
            Log.e("Handoff-ScreenRotationObserver", "stopObserver: mResolver is null");
        } else if (observer.mIsObserving) {
            observer.mIsObserving = false;
            resolver.unregisterContentObserver(observer);
        } else {
            Log.w("Handoff-ScreenRotationObserver", "screen don't listener ,stopObserver : isObserver"
                    + observer.mIsObserving);
        }
    }

    /**
     * Posts the toast through runOnUiThread, so it can be requested from any thread; id must be a
     * string resource.
     */
    public final void showToast(final int id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.logInfo(TAG, "showToast : " + getResources().getString(id));
                Toast.makeText(RecordVideoActivity.this, getResources().getString(id),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Pairs with stopWatch in onPause.
     */
    private void initHomeWatcherUtils() {
        LogUtils.logInfo(TAG, "initHomeWatcherUtils");
        HomeWatcher.getInstance().startWatch(this, new RecordVideoStopListener(this));
    }

    /**
     * Stopping drops pending progress ticks so no tick updates the screen afterwards, then queues
     * the stop request, which sends the type 1 stop broadcast.
     */
    @Override
    public final void onStop() {
        super.onStop();
        messageHandler.removeMessages(MESSAGE_RECORDER_TIME);
        messageHandler.sendEmptyMessage(MESSAGE_STOP_RECORD);
        if ((tvHorRecordTimer != null) && (tvVerRecordTimer != null)) {
            // Stops both timers' blinking and detaches their icons; both timers must exist or
            // neither is touched.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvVerRecordTimer.stopRecording();
                    tvHorRecordTimer.stopRecording();
                    tvVerRecordTimer.setRecordIconView(null);
                    tvHorRecordTimer.setRecordIconView(null);
                }
            });
        }
        LogUtils.logInfo(TAG, "onStop end");
    }

    /**
     * Does nothing beyond the base class; watchers and observers are set up in onCreate, not here.
     */
    @Override
    public final void onResume() {
        super.onResume();
    }
}
