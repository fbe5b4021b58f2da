/*
 * An Android screen for one paired PC that shows whether it is connected and offers multi-screen
 * switching, screenshots, screen recording, file fetching, disconnect and delete. onCreate
 * registers the activity as a PcDeviceManager listener and as the HandoffIntelligentManager
 * activity callback, and finish undoes both. Manager callbacks move their UI work onto the main
 * thread with runOnUiThread. The delete flow opens DialogActivity with request code 888, reads its
 * answer in onActivityResult, and finish reports the outcome to the caller with result code 222
 * when the activity was started with deleteFlag. onStop also calls finish, so leaving the screen
 * always ends it.
 */
package com.huawei.pcassistant.contentshare.intelligentlife;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.handoff.message3.DeviceActivityCallback;

import app.handoff12.CastFeatures;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.contentshare.pictureshare.ui.DialogActivity;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff.dfx.BdReporter;
import app.handoff.dfx.HandoffBdReport;

import app.handoff15.DialogUtils;
import app.handoff15.NotificationUtils;

import app.handoff2.TextHelper;

import report.CodeEntry;

import com.huawei.pcassistant.collaboration.util.CollaborationUtils;

import handoff.task.TaskRunnable;

import handoff4.ThreadPoolUtil;

import util.HandoffRadioUtil;
import util.LogUtils;

/**
 * One instance at a time is exposed through the static instance field; it serves its own view
 * clicks and the device manager's state callbacks.
 */
public class IntelligentLifeActivity extends Activity implements View.OnClickListener, PcDeviceManager.DeviceListener {
    private static final String TAG = "handoff-DeviceActivity";

    public TextView disconnectText;
    public LinearLayout multiScreenLayout;
    public LinearLayout screenshotsLayout;
    public LinearLayout screenRecordLayout;
    public LinearLayout getFileLayout;
    public ImageView backButton;
    public ImageView moreButton;
    public ImageView pcImage;
    public TextView connectStatusText;
    public ImageView hintButton;

    public TextView titleText;

    public ImageView switchScreenButton;
    public View popupView;
    public PopupWindow popupWindow;

    public LinearLayout toastLayout;

    /**
     * Read from the launching intent's "deleteFlag" extra; only when true does finish send a
     * result back to the caller.
     */
    public boolean deleteFlag = false;
    /**
     * Set by the delete callback or by the confirm dialog's result; finish turns it into
     * "isDelete" 1, or 0 when false.
     */
    public boolean deleteResult = false;

    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this object, so an older
     * activity being destroyed cannot clear a newer one.
     */
    public static IntelligentLifeActivity instance = null;
    public TextView loadingText;
    /**
     * Values 1 to 3 of the multi-screen state machine; value 1 is also used as the "what" code of
     * the delayed handler message posted in onRelease.
     */
    private static final int MULTIPLE_SCREEN_CLOSED = 1;
    private static final int MULTIPLE_SCREEN_BUSY_NOW = 2;
    private static final int MULTIPLE_SCREEN_OPENED = 3;
    /**
     * Delay in milliseconds before the delayed message posted next to the toast in onRelease is
     * delivered.
     */
    private static final int TOAST_VISIBLE_TIME = 3000;

    /**
     * Busy (2) is held between a tap and the manager's start, stop or release callback, and
     * handleMultiScreen ignores taps while busy.
     */
    public int multiScreenState = MULTIPLE_SCREEN_CLOSED;

    public ActivityHandler handler;

    /**
     * Installed as HandoffIntelligentManager.activityCallback in onCreate and cleared in finish,
     * so the manager only reaches a live activity.
     */
    public HandoffIntelligentManager.ActivityCallback handoffListener = new HandoffIntelligentManager.ActivityCallback() {
        @Override
        public void onDeviceDelete() {
            // The device's profile entry is gone: report the deletion and close the screen.
            LogUtils.logInfo(TAG, "callback onDeviceDelete");
            // Set before finishing so finish reports "isDelete" 1 when deleteFlag is also set.
            deleteResult = true;
            runOnUiThread(IntelligentLifeActivity.this::finish);
        }
    };

    /**
     * Sends the delete result, clears both flags, and detaches from both managers before handing
     * over to the platform finish.
     */
    @Override
    public final void finish() {
        TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("finish mFlag : ").append(deleteFlag).append(", isResult : "), deleteResult, TAG);
        if (deleteFlag) {
            Intent intent = new Intent();
            if (deleteResult) {
                intent.putExtra("isDelete", 1);
            } else {
                intent.putExtra("isDelete", 0);
            }
            // 222 is the result code the caller receives, with "isDelete" 1 or 0 in the extras.
            setResult(222, intent);
        }
        // Resetting the flags means a second finish, such as the one from onStop, sends no result
        // again.
        deleteFlag = false;
        deleteResult = false;
        HandoffIntelligentManager.activityCallback = null;
        PcDeviceManager manager = PcDeviceManager.getInstance();
        // Locks the same listener list that onCreate locks when it adds this activity, so add and
        // remove do not interleave.
        synchronized (manager.listeners) {
            manager.listeners.remove(this);
        }
        super.finish();
        overridePendingTransition(0, R.anim.activity_close);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logInfo(TAG, "intelligent Life onCreate!");
        // The platform requires requestWindowFeature before setContentView, so this order must
        // stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        backButton = findViewById(R.id.iv_back);
        backButton.setImageResource(R.drawable.ic_back);
        TextView connectDeviceName = findViewById(R.id.tv_name);
        moreButton = findViewById(R.id.iv_more);
        pcImage = findViewById(R.id.iv_pc);
        connectStatusText = findViewById(R.id.tv_connect_status);
        hintButton = findViewById(R.id.iv_hint);
        disconnectText = findViewById(R.id.tv_disconnect);
        switchScreenButton = findViewById(R.id.iv_switch_screen);


        multiScreenLayout = findViewById(R.id.rl_multiple_screen);
        screenshotsLayout = findViewById(R.id.layout_screenshots);
        screenRecordLayout = findViewById(R.id.layout_screen_record);
        getFileLayout = findViewById(R.id.layout_get_file);

        ImageView screenshotIcon = findViewById(R.id.iv_screenshots);
        screenshotIcon.setImageResource(R.drawable.intelligent_screenshot_pc);
        ImageView screenRecordIcon = findViewById(R.id.iv_screen_record);
        screenRecordIcon.setImageResource(R.drawable.intelligent_video_pc);

        toastLayout = findViewById(R.id.ailife_toast_layout);
        ImageView toastIcon = findViewById(R.id.warning_toast);
        toastIcon.setImageResource(R.drawable.intelligent_life_warning);

        loadingText = findViewById(R.id.tv_loading);

        titleText = findViewById(R.id.title_name);
        // Starts with the manager's device name; onDeviceIdChanged later overwrites the title with
        // the device id.
        titleText.setText(HandoffIntelligentManager.deviceName);
        // Created before the listener is registered, because the onRelease, onMultiScreenStarted
        // and onMultiScreenStopped callbacks use this handler.
        handler = new ActivityHandler(this);
        refreshDeviceInfo();

        backButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        disconnectText.setOnClickListener(this);
        screenshotsLayout.setOnClickListener(this);
        screenRecordLayout.setOnClickListener(this);
        getFileLayout.setOnClickListener(this);
        switchScreenButton.setOnClickListener(this);
        hintButton.setOnClickListener(this);
        // A global capability check with no device features argument; when false, the multi-screen
        // row is dimmed and both of its click targets are disabled.
        if (!CastFeatures.isPcShareScreenSupported()) {
            multiScreenLayout.setAlpha(0.3F);
            multiScreenLayout.setClickable(false);
            switchScreenButton.setClickable(false);
        }
        // Only clickability is turned off here; refreshDeviceInfo applies the dimming for the same
        // condition.
        if (!CastFeatures.isShareScreenSupported(PcDeviceManager.getInstance().getDeviceFeatures())) {
            screenRecordLayout.setClickable(false);
        }
        instance = this;
        LogUtils.logInfo(TAG, TextHelper.startBuilder("initPcDeviceManager PcIntelligentManager.getInstance().isHandOffConnected() : ").append(PcDeviceManager.getInstance().ready).append(", PcIntelligentManager.getInstance().isHwMultiScreenExist()").append(PcDeviceManager.getInstance().multiScreen).toString());
        PcDeviceManager manager = PcDeviceManager.getInstance();
        synchronized (manager.listeners) {
            manager.listeners.add(this);
        }
        HandoffIntelligentManager.activityCallback = handoffListener;

        // The switch starts as opened only when the manager is both ready and reports
        // multi-screen; every other combination starts closed.
        if (PcDeviceManager.getInstance().ready && PcDeviceManager.getInstance().multiScreen) {
            switchScreenButton.setImageResource(R.drawable.ic_switch);
            multiScreenState = MULTIPLE_SCREEN_OPENED;
        } else {
            switchScreenButton.setImageResource(R.drawable.switched);
            multiScreenState = MULTIPLE_SCREEN_CLOSED;
        }

        // With no ready connection, the whole screen shows the disconnected state and every
        // notification from NotificationUtils is cancelled.
        if (!PcDeviceManager.getInstance().ready) {
            showDeviceDisconnected();
            NotificationUtils.getInstance(this).cancelAll();
        }

        Intent intent = getIntent();
        if (intent != null) {
            // deleteFlag tells whether this is a delete device action or not.
            boolean flag = false;
            // A malformed parcel in the extras would throw here; catching it leaves flag false, so
            // the screen opens without a delete action.
            try {
                flag = intent.getBooleanExtra("deleteFlag", false);
            } catch (BadParcelableException e) {
                Log.e("Handoff SafetyIntentUtils", "getBooleanExtra catch a BadParcelableException ");
            }
            deleteFlag = flag;
            String deviceId = CollaborationUtils.readStringExtra(intent, "deviceId");
            LogUtils.logInfo(TAG, TextHelper.startBuilder("isFlag : ").append(deleteFlag).toString());
            // pre-set the localDeviceId.
            PcDeviceManager.getInstance().localDeviceId = deviceId;

            // A delete launch goes straight to the confirm dialog over the device screen.
            if (deleteFlag) {
                showDeleteDeviceDialog();
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "requestCode :" + requestCode + ", resultCode :" + resultCode);
        // 888 matches the request code used by showDeleteDeviceDialog, and 111 is the result code
        // that dialog must return for its answer to be read.
        if (requestCode == 888 && resultCode == 111) {
            deleteResult = data.getBooleanExtra("isDelete", false);
            if (deleteResult) {
                // Passes 1 to sendDeleteDevice, while handleDisconnect passes 0; finish then
                // reports isDelete 1 if deleteFlag is set.
                PcDeviceManager.getInstance().sendDeleteDevice(1);
                finish();
            }
        }
    }

    /**
     * Dims the four action rows to 0.3 alpha and disables them; onFeaturesUpdated is the path that
     * restores them. The switch button loses clicks but keeps its image.
     */
    public final void showDeviceDisconnected() {
        LogUtils.logInfo(TAG, "showDeviceDisconnect");
        connectStatusText.setText(getResources().getString(R.string.device_not_connected));
        hintButton.setVisibility(View.VISIBLE);
        disconnectText.setVisibility(View.GONE);
        multiScreenLayout.setAlpha(0.3F);
        screenshotsLayout.setAlpha(0.3F);
        screenRecordLayout.setAlpha(0.3F);
        getFileLayout.setAlpha(0.3F);

        multiScreenLayout.setClickable(false);
        switchScreenButton.setClickable(false);
        screenshotsLayout.setClickable(false);
        screenRecordLayout.setClickable(false);
        getFileLayout.setClickable(false);
        loadingText.setVisibility(View.GONE);
    }

    public final void showDeleteDeviceDialog() {
        LogUtils.logInfo(TAG, "show delete device dialog!");
        // The delete entry lives in this popup, so it is closed before the dialog activity covers
        // the screen.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        Intent intent = new Intent(this, DialogActivity.class);
        intent.putExtra("jumpActivity", "showAILifeDeleteDeviceDialog");
        // SINGLE_TOP reuses a DialogActivity already on top instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 888);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        TextHelper.logDebugStringInt("onClick id : ", id, TAG);
        switch (id) {
            case R.id.iv_back:
                LogUtils.checkModuleLoggable(TAG);
                finish();
                break;

            case R.id.tv_disconnect:
                handleDisconnect();
                break;

            case R.id.iv_hint:
                LogUtils.checkModuleLoggable(TAG);
                DialogUtils.getInstance().startDialog(this, "showAILifeHintDialog");
                break;
            case R.id.iv_more:
                LogUtils.checkModuleLoggable(TAG);
                // Each tap inflates a fresh popup; its delete item routes back into this onClick
                // through the tv_delete_device case.
                popupView = getLayoutInflater().inflate(R.layout.layout_popupwindow, null, false);
                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setOutsideTouchable(true);
                TextView deleteDevice = popupView.findViewById(R.id.tv_delete_device);
                deleteDevice.setOnClickListener(this);
                // Offsets of 16 and 50 pixels place the popup below and to the right of the more
                // button.
                popupWindow.showAsDropDown(moreButton, 16, 50);
                break;
            case R.id.tv_delete_device:
                showDeleteDeviceDialog();
                break;
            case R.id.layout_screenshots:
                // The numbers 6 and 7 are passed unchanged to requestDeviceFile and from there to
                // postMessage.
                requestDeviceFile(6);
                break;

            case R.id.layout_get_file:
                requestDeviceFile(7);
                break;

            case R.id.layout_screen_record:
                LogUtils.checkModuleLoggable(TAG);
                PcDeviceManager.getInstance().startVideoRecord();
                break;

            case R.id.iv_switch_screen:
                LogUtils.logInfo(TAG, TextHelper.startBuilder("switchScreenStatus isChecked : ").append(multiScreenState).toString());
                // Without Wi-Fi, the callback is stored in DialogUtils before the dialog starts,
                // so the dialog can find it when the user answers.
                if (HandoffRadioUtil.isWifiEnabled(this)) {
                    handleMultiScreen();
                } else {
                    LogUtils.logInfo(TAG, "processNfcNotify...Wifi disabled, show wifi hint dialog");
                    // register callback first
                    DialogUtils.callback = new DeviceActivityCallback(this);
                    DialogUtils.getInstance().startDialog(this, "showOpenWifiDialog");
                }
                break;

            default:
                TextHelper.logDebugStringInt("unknow id :", id, TAG);
                break;
        }
    }

    /**
     * One tap moves opened to busy and stops multi-screen, or moves closed to busy and starts it
     * with the loading text shown. A tap while busy only logs and returns, with no report. The
     * report carries code 2 when stopping and 1 when starting.
     */
    public final void handleMultiScreen() {
        LogUtils.logInfo(TAG, "handle Multi Screen");
        CodeEntry codeEntry = new CodeEntry();
        switch (multiScreenState) {
            case MULTIPLE_SCREEN_OPENED:
                // turn to 2, to show the busy now status
                multiScreenState = MULTIPLE_SCREEN_BUSY_NOW;
                PcDeviceManager.getInstance().stopHwMultiScreen();
                switchScreenButton.setImageResource(R.drawable.switched);
                codeEntry.code = MULTIPLE_SCREEN_BUSY_NOW;
                break;
            case MULTIPLE_SCREEN_CLOSED:
                //turn to 2, to show the busy now status
                multiScreenState = MULTIPLE_SCREEN_BUSY_NOW;
                PcDeviceManager.getInstance().startHwMultiScreen();
                switchScreenButton.setImageResource(R.drawable.switching);
                loadingText.setVisibility(View.VISIBLE);
                codeEntry.code = MULTIPLE_SCREEN_CLOSED;
                break;
            default:
                LogUtils.logInfo(TAG, "Multi Screen is busy");
                return;
        }
        // make sure the reporter is created before reading its handler
        BdReporter.getInstance();
        Handler reportHandler = BdReporter.reportHandler;
        if (reportHandler != null) {
            // Message code 67 goes to the report handler with the code entry as its object.
            reportHandler.obtainMessage(67, codeEntry).sendToTarget();
        } else {
            Log.e("Handoff-BDReporter", "reportIntelligentMulitResult sReportHandler is null");
            BdReporter.initReportHandler();
        }
    }

    /**
     * Sends the request only when Wi-Fi is on. Otherwise WifiOpenCallback keeps fileType, so the
     * same request can be tied to the Wi-Fi dialog's answer.
     */
    public final void requestDeviceFile(int fileType) {
        LogUtils.logInfo(TAG, "getDeviceFile fileType : " + fileType);
        if (HandoffRadioUtil.isWifiEnabled(this)) {
            PcDeviceManager.getInstance().postMessage(fileType);
        } else {
            LogUtils.logInfo(TAG, "processNfcNotify...Wifi disabled, show wifi hint dialog");
            // register callback first
            DialogUtils.callback = new WifiOpenCallback(fileType);
            DialogUtils.getInstance().startDialog(this, "showOpenWifiDialog");
        }
    }

    /**
     * Runs for both a user disconnect and a manager-side delete. It shows the disconnected UI,
     * closes business event 5 with the current time, sends delete 0 and drops any pending delayed
     * message. A trusted device in any mode other than 2 keeps the screen open in the disconnected
     * state.
     */
    public final void handleDisconnect() {
        LogUtils.logInfo(TAG, "start device disconnect reConnect : false");
        showDeviceDisconnected();
        HandoffBdReport.finishBizEventWithTime(5, System.currentTimeMillis());
        PcDeviceManager.getInstance().sendDeleteDevice(0);

        boolean bond = PcDeviceManager.getInstance().isTrusted();
        if (handler.hasMessages(MULTIPLE_SCREEN_CLOSED)) {
            handler.removeMessages(MULTIPLE_SCREEN_CLOSED);
        }
        if (!bond || HandoffIntelligentManager.mode == 2) {
            finish();
        }
    }

    @Override
    public final void onDeviceDeleted() {
        LogUtils.logInfo(TAG, "callback disConnected");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IntelligentLifeActivity.this.handleDisconnect();
            }
        });
    }

    @Override
    public final void onFeaturesUpdated(final byte[] bDeviceFeature) {
        LogUtils.checkModuleLoggable(TAG);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isSupport = CastFeatures.isShareScreenSupported(bDeviceFeature);
                SinkLogHelper.logStringAndFlag("start device connect PcSupportNfcVideoRecord : ", isSupport, "handoff-DeviceActivity");
                if (isSupport) {
                    screenRecordLayout.setAlpha(1.0F);
                    screenRecordLayout.setClickable(true);
                } else {
                    screenRecordLayout.setAlpha(0.3F);
                    screenRecordLayout.setClickable(false);
                }

                if (CastFeatures.isPcShareScreenSupported()) {
                    multiScreenLayout.setAlpha(1.0F);
                    multiScreenLayout.setClickable(true);
                    switchScreenButton.setClickable(true);
                } else {
                    multiScreenLayout.setAlpha(0.3F);
                    multiScreenLayout.setClickable(false);
                    switchScreenButton.setClickable(false);
                }

                connectStatusText.setText(getResources().getString(R.string.device_connected));
                hintButton.setVisibility(View.GONE);
                disconnectText.setVisibility(View.VISIBLE);
                screenshotsLayout.setAlpha(1.0F);
                getFileLayout.setAlpha(1.0F);
                screenshotsLayout.setClickable(true);
                getFileLayout.setClickable(true);
                refreshDeviceInfo();
            }
        });
    }

    @Override
    public final void onRelease() {
        boolean multiScreenExist = PcDeviceManager.getInstance().multiScreen;
        LogUtils.checkModuleLoggable(TAG);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean multiScreenExist = PcDeviceManager.getInstance().multiScreen;
                LogUtils.checkModuleLoggable(TAG);
                if (!PcDeviceManager.getInstance().ready) {
                    Log.e(TAG, "current device disConnect !");
                    switchScreenButton.setImageResource(R.drawable.switched);
                    multiScreenState = MULTIPLE_SCREEN_CLOSED;
                    return;
                }
                loadingText.setVisibility(View.GONE);
                // Multi-screen present means opened. Otherwise the toast is shown and a message
                // with what 1 is queued for 3000 ms later.
                if (PcDeviceManager.getInstance().multiScreen) {
                    switchScreenButton.setImageResource(R.drawable.ic_switch);
                    multiScreenState = MULTIPLE_SCREEN_OPENED;
                } else {
                    switchScreenButton.setImageResource(R.drawable.switched);
                    toastLayout.setVisibility(View.VISIBLE);
                    handler.sendEmptyMessageDelayed(MULTIPLE_SCREEN_CLOSED, TOAST_VISIBLE_TIME);
                    multiScreenState = MULTIPLE_SCREEN_CLOSED;
                }
            }
        });
    }

    @Override
    public final void onMultiScreenStarted() {
        LogUtils.logInfo(TAG, "callback deviceConnected");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingText.setVisibility(View.GONE);
                switchScreenButton.setImageResource(R.drawable.ic_switch);
                if (handler.hasMessages(MULTIPLE_SCREEN_CLOSED)) {
                    handler.removeMessages(MULTIPLE_SCREEN_CLOSED);
                    toastLayout.setVisibility(View.GONE);
                }
                multiScreenState = MULTIPLE_SCREEN_OPENED;
            }
        });
    }

    @Override
    public final void onMultiScreenStopped() {
        LogUtils.checkModuleLoggable(TAG);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switchScreenButton.setImageResource(R.drawable.switched);
                loadingText.setVisibility(View.GONE);
                if (handler.hasMessages(MULTIPLE_SCREEN_CLOSED)) {
                    handler.removeMessages(MULTIPLE_SCREEN_CLOSED);
                    toastLayout.setVisibility(View.GONE);
                }
                multiScreenState = MULTIPLE_SCREEN_CLOSED;
            }
        });
    }

    /**
     * When the manager has neither a bitmap nor a device type id, it runs a TaskRunnable with
     * argument 5 on the shared thread pool. Precedence makes the hide test (!bond && ready) ||
     * mode == 2: for example, trusted and mode 2 still hides the more button.
     */
    public final void refreshDeviceInfo() {
        Bitmap bitmap = PcDeviceManager.getInstance().bitmap;
        String deviceTypeId = PcDeviceManager.getInstance().deviceTypeId;
        LogUtils.logInfo(TAG, "getBitmap() " + bitmap+",getDeviceTypeId: "+deviceTypeId);
        updateDeviceImage();
        if (bitmap == null && TextUtils.isEmpty(deviceTypeId)) {
            ThreadPoolUtil.InstanceHolder.INSTANCE.execute(new TaskRunnable(this, 5));
        }
        loadingText.setVisibility(View.GONE);
        boolean bond = PcDeviceManager.getInstance().isTrusted();
        if (!CastFeatures.isShareScreenSupported(PcDeviceManager.getInstance().getDeviceFeatures())) {
            screenRecordLayout.setAlpha(0.3F);
        }
        SinkLogHelper.logStringAndFlag("isTrust : ", bond, "handoff-DeviceActivity");
        if (!bond && PcDeviceManager.getInstance().ready //如果设备解绑了但还连接着
                || HandoffIntelligentManager.mode == 2) {
            moreButton.setVisibility(View.GONE);
        } else {
            moreButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The bitmap wins when present. Otherwise "00C" gives pc_default, "00B" desktop_default, "A0C"
     * all_in_one_default and "A0D" two_in_one_default. Any other id falls back to pc_default.
     */
    public final void updateDeviceImage() {
        if (PcDeviceManager.getInstance().bitmap != null) {
            pcImage.setImageBitmap(PcDeviceManager.getInstance().bitmap);
        } else if (PcDeviceManager.getInstance().deviceTypeId.equals("00C")) {
            pcImage.setImageResource(R.drawable.pc_default);
        } else if (PcDeviceManager.getInstance().deviceTypeId.equals("00B")) {
            pcImage.setImageResource(R.drawable.desktop_default);
        } else if (PcDeviceManager.getInstance().deviceTypeId.equals("A0C")) {
            pcImage.setImageResource(R.drawable.all_in_one_default);
        } else if (PcDeviceManager.getInstance().deviceTypeId.equals("A0D")) {
            pcImage.setImageResource(R.drawable.two_in_one_default);
        } else {
            pcImage.setImageResource(R.drawable.pc_default);
        }
    }

    @Override
    public final void onStop() {
        LogUtils.checkModuleLoggable(TAG);
        finish();
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onDeviceIdChanged(final String deviceId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleText.setText(deviceId);
            }
        });
    }

}
