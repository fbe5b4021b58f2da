/*
 * Runs the bottom-sheet control panel. onCreate picks a normal or big-font layout, wires the
 * device-name, disconnect and media-switch views, and stores its handler in
 * CapsuleStateManager.panelHandler; the handler reacts to messages 1, 2 and 3. The lifecycle keeps
 * CapsuleStateManager in step: onCreate and onResume mark the panel as showing and set capsule
 * state -1. onPause clears that flag, sets state 0 after a disconnect or 1 otherwise, and drops
 * the handler. The media-switch state is read from NotificationUtils and mirrored into two radio
 * buttons and a state label.
 */
package com.huawei.pcassistant.adapter.controlpanel;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.huawei.android.view.WindowManagerEx;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.uikit.hwbottomsheet.widget.HwBottomSheet;

import app.handoff15.HandoffManager;
import app.handoff15.NotificationUtils;
import app.handoff11.AppLogger;
import app.handoff2.TextHelper;
import handoff4.PadCommonUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import util.LogUtils;

import capsule.CapsuleStateManager;
import capsule.ControlPanelClickListener;
import capsule.PhonePadTouchListener;
import capsule.SheetSlideListener;

public class PhonePadControlPanelActivity extends Activity {

    public static final int DEFAULT_MESSAGE_ID = 0;

    public HwBottomSheet bottomSheet;

    public ScrollView scrollView;

    public TextView deviceNameText;

    public TextView disconnectView;

    public View videoSwitchView;

    public View expandableBar;

    public TextView currentStateText;

    public ImageView expandableButton;

    public PhonePadExpandableLinearLayout expandableLayout;

    public View sourceDeviceLayout;

    public View sinkDeviceLayout;

    public RadioButton sourceDeviceButton;

    public RadioButton sinkDeviceButton;

    public String localDeviceName;

    public String phoneDeviceName;

    public Context appContext;

    /**
     * Read only in onResume: while it is false, each resume schedules the sheet to expand.
     */
    public boolean sheetExpanded = false;

    /**
     * Set when the panel closes because of a disconnect; onPause then reports capsule state 0
     * instead of 1.
     */
    public boolean disconnected = false;

    /**
     * Guards registration so the receiver is registered at most once between pauses, even though
     * onCreate and onResume both try to register it.
     */
    public boolean receiverRegistered = false;

    /**
     * True when the font scale is at least 1.75. It selects the big-font layout and the
     * re-anchoring path in setExpanded.
     */
    public boolean bigFont = false;

    /**
     * Eight density-independent pixels converted to pixels in onCreate; this is added below the
     * status bar as the sheet's top margin.
     */
    public int margin;

    /**
     * Set once in onCreate from the feature check for the paired device type; when false, the
     * whole media-switch block is hidden.
     */
    public AtomicBoolean mediaSwitchSupported = new AtomicBoolean(false);

    /**
     * Screen-off and unlock broadcasts both close the panel and report capsule state 1, the same
     * state as a normal close rather than a disconnect.
     */
    public BroadcastReceiver keyguardReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e("Handoff-PhonePadControlPanelActivity", "keyguardReceiver: intent is null");
            } else {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
                    bottomSheet.setSheetState(HwBottomSheet.SheetState.COLLAPSED);
                    CapsuleStateManager.getInstance().updateCapsuleState(1);
                    finish();
                }
            }
        }
    };

    /**
     * Message 1 refreshes the source/sink selection, message 2 carries a new local device name as
     * a String, and message 3 marks a disconnect and closes the panel. Any other message is only
     * logged.
     */
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage msg: "), msg.what,
                    "Handoff-PhonePadControlPanelActivity");

            int what = msg.what;
            if (what != 1) {
                if (what != 2) {
                    if (what != 3) {
                        LogUtils.logInfo("Handoff-PhonePadControlPanelActivity", "unKnow msg");
                    } else {
                        disconnected = true;
                        bottomSheet.setSheetState(HwBottomSheet.SheetState.COLLAPSED);
                        finish();
                    }
                } else if (msg.obj instanceof String) {
                    String deviceName = (String) msg.obj;
                    localDeviceName = deviceName;
                    deviceNameText.setText(deviceName);
                    sinkDeviceButton.setText(localDeviceName);
                    if (!NotificationUtils.getInstance(appContext).isMediaSwitchToSource()) {
                        currentStateText.setText(localDeviceName);
                    }
                }
            } else {
                updateSourceSinkState();
            }
        }
    };

    public PhonePadTouchListener touchListener = PhonePadTouchListener.INSTANCE;

    /**
     * Landscape always goes full screen with a scroll bar. Portrait drops full screen and shows
     * the scroll bar only for a font scale of 1.75 or more. This runs from both onResume and
     * onConfigurationChanged, so it is reapplied after each rotation.
     */
    public final void adaptConfigurationChange() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            scrollView.setVerticalScrollBarEnabled(true);
        } else if (PadCommonUtils.getFontSize() >= 1.75F) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            scrollView.setVerticalScrollBarEnabled(true);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            scrollView.setVerticalScrollBarEnabled(false);
        }
        LogUtils.logInfo("Handoff-PhonePadControlPanelActivity",
                "adaptConfigurationChange: control panel configurations are adapted successfully");
    }

    /**
     * Keeps the two radio buttons exclusive by setting both, and shows the selected side's name in
     * the state label: the phone name for source, the local device name for sink.
     */
    public final void updateSourceSinkState() {
        if (NotificationUtils.getInstance(appContext).isMediaSwitchToSource()) {
            sourceDeviceButton.setChecked(true);
            sinkDeviceButton.setChecked(false);
            currentStateText.setText(phoneDeviceName);
        } else {
            sourceDeviceButton.setChecked(false);
            sinkDeviceButton.setChecked(true);
            currentStateText.setText(localDeviceName);
        }
    }

    /**
     * The animation starts from the button's current angle rather than a fixed one. Expanding ends
     * at 180 degrees and collapsing at 0, each over 500 ms.
     */
    public final void rotateExpandButton(boolean isExpand) {
        float start = expandableButton.getRotation();
        float end = isExpand ? 180.0F : 0.0F;
        ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(expandableButton, "rotation", start, end);
        rotateAnim.setDuration(500L);
        rotateAnim.start();
    }

    /**
     * The state label fades out when expanded and back in when collapsed, starting from its
     * current alpha and running over 500 ms.
     */
    public final void fadeCurrentState(boolean isExpand) {
        float start = currentStateText.getAlpha();
        float end = isExpand ? 0.0F : 1.0F;
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(currentStateText, "alpha", start, end);
        alphaAnim.setDuration(500L);
        alphaAnim.start();
    }

    /**
     * In the big-font layout, expanding also sets the label to GONE and re-anchors the button to
     * the media title; collapsing anchors it back to the label. addRule replaces the earlier
     * anchor for the same verb, so toggling does not pile up rules. The rotation in that layout
     * runs only when the button has RelativeLayout params.
     */
    public final void setExpanded(boolean isExpand) {
        if (bigFont) {
            fadeCurrentState(isExpand);
            currentStateText.setVisibility(isExpand ? View.GONE : View.VISIBLE);

            if (expandableButton.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams buttonLayoutParams =
                        (RelativeLayout.LayoutParams) expandableButton.getLayoutParams();
                buttonLayoutParams.addRule(RelativeLayout.ALIGN_TOP,
                        isExpand ? R.id.ll_media_title : R.id.current_state);
                buttonLayoutParams.addRule(RelativeLayout.ALIGN_END,
                        isExpand ? R.id.ll_media_title : R.id.current_state);
                buttonLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,
                        isExpand ? R.id.ll_media_title : R.id.current_state);
                expandableButton.setLayoutParams(buttonLayoutParams);

                rotateExpandButton(isExpand);
            }
        } else {
            fadeCurrentState(isExpand);
            rotateExpandButton(isExpand);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adaptConfigurationChange();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Requested before any setContentView call, as window features require.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        bigFont = PadCommonUtils.getFontSize() >= 1.75F;
        int deviceType = HandoffManager.getInstance().getRemotePairedDevicesType(OneHopApplication.themeContext);
        // Decides, once per creation, whether the media-switch block is shown, based on the type
        // of the remote paired device.
        mediaSwitchSupported.set(AppLogger.isFeatureEnabled(0, 32768L, deviceType));
        LogUtils.logInfo("Handoff-PhonePadControlPanelActivity", "isSupportMediaSwitch:" + mediaSwitchSupported);
        if (bigFont) {
            setContentView(R.layout.phone_pad_control_panel_big_font);
        } else {
            setContentView(R.layout.phone_pad_control_panel);
        }

        // The local name comes from NotificationUtils and can be replaced later by message 2; the
        // phone label is a fixed string resource.
        localDeviceName = NotificationUtils.getInstance(appContext).mDeviceName;
        phoneDeviceName = getString(R.string.phone_device);

        float density = getResources().getDisplayMetrics().density;
        // Example: at density 3.0 this gives 24 px.
        margin = Math.round(8 * density);

        registerKeyguardReceiver();

        bottomSheet = findViewById(R.id.bottom_sheet_control_panel);
        scrollView = findViewById(R.id.scrollview_control_panel);

        deviceNameText = findViewById(R.id.tv_device_name);
        disconnectView = findViewById(R.id.tv_disconnect);

        videoSwitchView = findViewById(R.id.phone_pad_video_switch);
        expandableBar = videoSwitchView.findViewById(R.id.expandable_bar);
        currentStateText = videoSwitchView.findViewById(R.id.current_state);
        expandableButton = videoSwitchView.findViewById(R.id.expandable_button);
        expandableLayout = videoSwitchView.findViewById(R.id.expandable_layout);
        sourceDeviceLayout = videoSwitchView.findViewById(R.id.source_device_layout);
        sinkDeviceLayout = videoSwitchView.findViewById(R.id.sink_device_layout);
        sourceDeviceButton = videoSwitchView.findViewById(R.id.source_device);
        sinkDeviceButton = videoSwitchView.findViewById(R.id.sink_device);
        videoSwitchView.setVisibility(mediaSwitchSupported.get() ? View.VISIBLE : View.GONE);

        deviceNameText.setText(localDeviceName);
        sinkDeviceButton.setText(localDeviceName);
        updateSourceSinkState();

        // The top margin is the status bar height plus margin; for example, a 72 px status bar at
        // density 3.0 gives 96 px, which keeps the sheet below the status bar. If the system
        // dimension is not found, the bar height stays 0 and only margin applies.
        if (bottomSheet.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            /* Get status bar height */
            int statusBarHeight = 0;
            int statusBarHeightResId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusBarHeightResId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightResId);
            }
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bottomSheet.getLayoutParams();
            params.setMargins(0, statusBarHeight + margin, 0, 0);
            bottomSheet.setLayoutParams(params);
        }

        /* Add listeners */
        bottomSheet.addSheetSlideListener(new SheetSlideListener(this));
        disconnectView.setOnClickListener(new ControlPanelClickListener(this, 2));
        // Starting expanded hides the state label and turns the button to 180 degrees, matching
        // PhonePadExpandableLinearLayout, which also starts expanded.
        setExpanded(true);
        expandableBar.setOnClickListener(new ControlPanelClickListener(this, 3));
        // Both device rows share one touch listener instance and get distinct click listener codes
        // 0 and 1; the disconnect view uses 2 and the expand bar uses 3.
        sourceDeviceLayout.setOnTouchListener(touchListener);
        sinkDeviceLayout.setOnTouchListener(touchListener);
        sourceDeviceLayout.setOnClickListener(new ControlPanelClickListener(this, 0));
        sinkDeviceLayout.setOnClickListener(new ControlPanelClickListener(this, 1));
        LogUtils.logInfo("Handoff-PhonePadControlPanelActivity",
                "initView: control panel views are initialized successfully");

        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        WindowManagerEx.LayoutParamsEx layoutParamsEx = new WindowManagerEx.LayoutParamsEx(windowParams);
        layoutParamsEx.setDisplaySideMode(1);
        layoutParamsEx.addHwFlags(65536);
        layoutParamsEx.addHwFlags(134217728);

        // Marks the panel as showing and hands the handler to CapsuleStateManager; onPause
        // reverses the flag and replaces the state.
        CapsuleStateManager.getInstance().updateCapsuleState(-1);
        CapsuleStateManager.getInstance().isPanelShowing = true;
        CapsuleStateManager.getInstance().panelHandler = handler;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only collapses the sheet. super.onKeyDown is never called, and false is returned for
        // every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            bottomSheet.setSheetState(HwBottomSheet.SheetState.COLLAPSED);
            LogUtils.logInfo("Handoff-PhonePadControlPanelActivity", "onKeyDown: back key event response");
        }
        return false;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Each pause, including one caused by finish, switches to a transparent background and the
        // bottom-sheet exit animation.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        overridePendingTransition(0, R.anim.emui_bottomsheet_activity_exit);
        LogUtils.logInfo("Handoff-PhonePadControlPanelActivity",
                "onPause: load activity exit animation");

        CapsuleStateManager.getInstance().isPanelShowing = false;
        // Unregistering here pairs with the registration in onResume, so broadcasts are not
        // received while the panel is paused.
        if (receiverRegistered) {
            unregisterReceiver(keyguardReceiver);
            receiverRegistered = false;
        }
        // State 0 follows a disconnect, either from message 3 or from onResume finding the capsule
        // disconnected; any other pause reports state 1.
        if (disconnected) {
            CapsuleStateManager.getInstance().updateCapsuleState(0);
        } else {
            CapsuleStateManager.getInstance().updateCapsuleState(1);
        }
        handler = null;
    }

    private void registerKeyguardReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(keyguardReceiver, filter);
            receiverRegistered = true;
        }
    }

    @Override
    public final void onResume() {

        super.onResume();
        registerKeyguardReceiver();
        CapsuleStateManager.getInstance().updateCapsuleState(-1);
        CapsuleStateManager.getInstance().isPanelShowing = true;
        // The expand is delayed by 400 ms and is scheduled only while sheetExpanded is false.
        if (bottomSheet != null && !sheetExpanded) {
            bottomSheet.postDelayed(() -> bottomSheet.setSheetState(HwBottomSheet.SheetState.EXPANDED), 400L);
        }
        // If the capsule disconnected while the panel was away, the panel closes as soon as it
        // resumes, and onPause then reports state 0.
        if (!CapsuleStateManager.getInstance().isConnected) {
            disconnected = true;
            bottomSheet.setSheetState(HwBottomSheet.SheetState.COLLAPSED);
            finish();
            LogUtils.logInfo("Handoff-PhonePadControlPanelActivity", "onResume: capsule is disconnected");
        }
        // Reapplied on each resume as well as on configuration changes.
        adaptConfigurationChange();
    }
}
