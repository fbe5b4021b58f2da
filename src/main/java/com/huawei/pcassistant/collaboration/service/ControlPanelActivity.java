/*
 * Shows the collaboration control panel as a bottom sheet whose sections are chosen once, at
 * creation, from the flags in ControlPanelManager.instance: a disconnect card, then an optional
 * more-settings card, multi-screen switch and video source section depending on the paused,
 * connected and recording flags. Five broadcast receivers registered in onCreate keep the panel in
 * step with the system. They close it on screen off, unlock or disconnection, and they update the
 * radios or the expandable video section on switch events. A device-name callback added to the
 * manager's listener list refreshes the device labels while the panel is open. onPause removes the
 * receivers and the callback, clears controlPanelRunning and finishes the activity, so each
 * showing of the panel lasts one foreground session.
 */
package com.huawei.pcassistant.collaboration.service;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.huawei.android.view.WindowManagerEx;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.common.devicemanager.stub.NotificationHelper;
import com.huawei.uikit.hwbottomsheet.widget.HwBottomSheet;
import com.huawei.uikit.phone.hwadvancedcardview.widget.HwAdvancedCardView;
import com.huawei.uikit.phone.hwbutton.widget.HwButton;

import app.handoff10.CallChannelControl;
import app.handoff10.ControlPanelCheckListener;
import app.handoff10.ControlPanelClickListener;
import app.handoff10.ControlPanelSheetListener;
import app.handoff2.TextHelper;
import util.LogUtils;
import app.brarilia.BrariLia;
import app.handoff.dfx.BdReporter;

public class ControlPanelActivity extends Activity {
    public static final int DEFAULT_INDEX = 0;
    private static final String TAG = "Handoff-ControlPanelActivity";
    /**
     * Set once the enter animation has expanded the sheet, so later onEnterAnimationComplete calls
     * do not expand it again.
     */
    public boolean animationLoaded = false;
    /**
     * True once the panel closed because of a disconnection broadcast or because the live
     * notification was gone; onPause then skips restoring the live notification.
     */
    public boolean disconnected = false;
    /**
     * Guards onPause so the five receivers are unregistered only while registered, since
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    public boolean receiversRegistered = false;
    /**
     * Taken from ControlPanelManager.instance.callback in initView and may be null, which the
     * methods that use it check and log.
     */
    public CallChannelControl capsuleFunction;
    public HwBottomSheet bottomSheet;
    public ScrollView scrollView;
    public LinearLayout contentLayout;
    public LinearLayout recordBar;
    public HwAdvancedCardView moreSettingsCard;
    public RadioButton sourceDeviceRadio;
    public RadioButton sinkDeviceRadio;
    public ExpandableLinearLayout expandableLayout;
    public Switch multiScreenSwitch;
    public TextView pcDeviceTypeText;
    public TextView currentStateText;
    public ImageView expandableButton;
    public HwButton disconnectButton;
    /**
     * Name of the other device, shown in pcDeviceTypeText and sinkDeviceRadio, and in
     * currentStateText while capsuleFunction reports not connected; phoneDeviceName is shown there
     * in the connected case.
     */
    public String deviceName;
    public String phoneDeviceName;
    /**
     * Extra top gap for the sheet in pixels: 16 scaled by half the display density, so density 3.0
     * gives round(16 * 1.5) = 24 and density 2.0 gives 16.
     */
    public int margin;
    /**
     * Header row of the video section; it is enabled only while the multi-screen window is open.
     */
    public View expandableBar;
    /**
     * Added to the manager's listener list in onCreate and removed in onPause; each view is
     * null-checked because the video section may not have been built.
     */
    public ControlPanelManager.ValueCallback deviceNameListener = new ControlPanelManager.ValueCallback() {
        @Override
        public final void onValue(String name) {
            LogUtils.logInfo(ControlPanelActivity.TAG, "onDeviceNameChanged");
            ControlPanelActivity.this.deviceName = name;
            if (ControlPanelActivity.this.sinkDeviceRadio != null) {
                ControlPanelActivity.this.sinkDeviceRadio.setText(ControlPanelActivity.this.deviceName);
            }
            if (ControlPanelActivity.this.pcDeviceTypeText != null) {
                ControlPanelActivity.this.pcDeviceTypeText.setText(ControlPanelActivity.this.deviceName);
            }
            // getVisibility() == 0 means VISIBLE; the state text takes the device name only in the
            // not-connected case, matching what initRadioGroupCheck writes, so a connected panel
            // keeps the phone label.
            if (ControlPanelActivity.this.currentStateText != null && ControlPanelActivity.this.currentStateText.getVisibility() == 0 && ControlPanelActivity.this.capsuleFunction != null && !ControlPanelActivity.this.capsuleFunction.isConnected()) {
                ControlPanelActivity.this.currentStateText.setText(ControlPanelActivity.this.deviceName);
            }
        }
    };
    /**
     * Screen off and unlock both close the panel: the sheet is collapsed and the activity
     * finished.
     */
    public BroadcastReceiver keyguardReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(ControlPanelActivity.TAG, "keyguardReceiver: intent is null");
                return;
            }
            String action = intent.getAction();
            if ("android.intent.action.SCREEN_OFF".equals(action) || "android.intent.action.USER_PRESENT".equals(action)) {
                ControlPanelActivity.this.bottomSheet.setSheetState(HwBottomSheet.SheetState.COLLAPSED);
                ControlPanelActivity.this.finish();
                LogUtils.logInfo(ControlPanelActivity.TAG, "keyguardReceiver: screen off event response, action = " + action);
            }
        }
    };
    public BroadcastReceiver homeWatchReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(ControlPanelActivity.TAG, "homeWatchReceiver: intent is null");
                return;
            }
            String action = intent.getAction();
            if ("android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(action)) {
                String readStringExtra = CollaborationUtils.readStringExtra(intent, "reason");
                // Opening recent apps leaves the sheet as it is; any other reason value collapses
                // it.
                if ("recentapps".equals(readStringExtra)) {
                    TextHelper.logDebugStrings("homeWatchReceiver: recent event response, action = ", action, ControlPanelActivity.TAG);
                    return;
                }
                ControlPanelActivity.this.bottomSheet.setSheetState(HwBottomSheet.SheetState.COLLAPSED);
                Window window = ControlPanelActivity.this.getWindow();
                if (window != null) {
                    // A ColorDrawable of 0 is fully transparent, so the window background is
                    // cleared at once while the sheet collapses; the activity is not finished
                    // here, onPause does that when it leaves the foreground.
                    window.setBackgroundDrawable(new ColorDrawable(0));
                }
                TextHelper.logDebugStrings("homeWatchReceiver: home key or screen off event response, action = ", action, ControlPanelActivity.TAG);
            }
        }
    };
    /**
     * Only senders holding the DISCONNECT_PANEL permission given at registration in onCreate reach
     * this receiver.
     */
    public BroadcastReceiver disconnectionReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(ControlPanelActivity.TAG, "disconnectionReceiver: intent is null");
                return;
            }
            String action = intent.getAction();
            if ("com.android.server.action.COLLABORATION_DISCONNECTION".equals(action)) {
                // Set before finish so onPause does not restore the live notification for a
                // session that has ended.
                ControlPanelActivity.this.disconnected = true;
                ControlPanelActivity.this.bottomSheet.setSheetState(HwBottomSheet.SheetState.COLLAPSED);
                LogUtils.logInfo(ControlPanelActivity.TAG, "disconnectionReceiver: disconnection event response, action = " + action);
                ControlPanelActivity.this.finish();
            }
        }
    };
    public BroadcastReceiver videoSwitchReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(ControlPanelActivity.TAG, "videoSwitchReceiver: intent is null");
                return;
            }
            String action = intent.getAction();
            if ("com.android.server.action.COLLABORATION_VIDEO_SWITCH".equals(action)) {
                // Refreshes which radio is checked; if the video section was never built,
                // initRadioGroupCheck finishes the panel instead.
                ControlPanelActivity.this.initRadioGroupCheck();
                LogUtils.logInfo(ControlPanelActivity.TAG, "videoSwitchReceiver: video switching event response, action = " + action);
            }
        }
    };
    public BroadcastReceiver multiScreenSwitchReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(ControlPanelActivity.TAG, "mMultiScreenSwitchReceiver: intent is null");
                return;
            }
            String action = intent.getAction();
            // The extra is read before the action is checked and defaults to false when absent,
            // which collapses the section.
            boolean readBooleanExtra = CollaborationUtils.readBooleanExtra(intent, "collaboration_multi_screen_state", false);
            if ("com.android.server.action.COLLABORATION_MULTI_SCREEN_SWITCH".equals(action) && ControlPanelActivity.this.multiScreenSwitch != null) {
                LogUtils.logInfo(ControlPanelActivity.TAG, "mMultiScreenSwitchReceiver: multi screen window switching event response, action = " + action + " isMultiScreenWindowOpen: " + readBooleanExtra);
                ControlPanelActivity.this.multiScreenSwitch.setChecked(readBooleanExtra);
                // Enables the video header only while the multi-screen window is open and dims it
                // to 0.4 alpha otherwise.
                ControlPanelActivity.this.setViewAndChildEnabled(ControlPanelActivity.this.expandableBar, readBooleanExtra);
                ExpandableLinearLayout layout = ControlPanelActivity.this.expandableLayout;
                // The video section, with its arrow and state text, exists only in media mode.
                if (layout == null) {
                    return;
                }
                // Only animate when the expanded state actually changes
                if (layout.expanded != readBooleanExtra) {
                    // The flag is set before start because onMeasure reads it on every frame to
                    // decide whether animPercent rising from 0 to 1 grows or shrinks the height.
                    layout.expanded = readBooleanExtra;
                    layout.animator.start();
                }
                // These run on every matching broadcast, but each animates from the current value,
                // so an unchanged state produces no visible motion.
                ControlPanelActivity.this.rotateExpandButton(readBooleanExtra);
                ControlPanelActivity.this.fadeCurrentState(readBooleanExtra);
            }
        }
    };

    /**
     * Builds the panel in a fixed order: fields first, then the disconnect card at index 2, then
     * the optional sections, whose insertion indexes assume the earlier ones are already in place,
     * and last the listeners that need the views found here.
     */
    private void initView() {
        getContentResolver();
        // BrariLia.lastHash supplies the starting device name; deviceNameListener replaces it when
        // the manager reports a new one.
        this.deviceName = BrariLia.lastHash;
        this.capsuleFunction = ControlPanelManager.instance.callback;
        this.phoneDeviceName = getString(R.string.phone_device);
        this.margin = Math.round(16.0f * (getResources().getDisplayMetrics().density / 2.0f));
        this.bottomSheet = findViewById(R.id.my_bottom_sheet_bst);
        this.scrollView = findViewById(R.id.collaboration_scrollview);
        this.contentLayout = findViewById(R.id.collaboration_linearlayout);
        this.pcDeviceTypeText = findViewById(R.id.pc_device_type);
        this.recordBar = findViewById(R.id.record_bar);
        LinearLayout linearLayout = findViewById(R.id.record_linearlayout);
        if (linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
        }
        initConnectedLayout();
        // The more-settings card is left out while paused, the multi-screen switch appears only
        // when connected, and the video section only when recording and not paused.
        if (!ControlPanelManager.instance.paused) {
            initMoreSettingsLayout();
        }
        if (ControlPanelManager.instance.connected) {
            initMultiScreenSwitchLayout();
        }
        if (ControlPanelManager.instance.recording && !ControlPanelManager.instance.paused) {
            initVideoSwitchLayout();
        }
        // pcDeviceTypeText is used without a null check, so the control_panel layout must contain
        // pc_device_type.
        this.pcDeviceTypeText.setText(this.deviceName);
        initBottomSheet();
        initButton();
        initRecordScreenListener();
        LogUtils.logInfo(TAG, "initView: control panel views are initialized successfully");
    }

    private void initConnectedLayout() {
        try {
            // Inflated with attachToRoot false so the view can be inserted at a chosen index;
            // index 2 needs contentLayout to hold at least two children already, because
            // ViewGroup.addView throws for an index past its child count.
            View inflate = LayoutInflater.from(this).inflate(R.layout.view_connected, this.contentLayout, false);
            this.disconnectButton = inflate.findViewById(R.id.btn_collaboration_disconnect);
            this.contentLayout.addView(inflate, 2);
        } catch (NumberFormatException | SecurityException unused) {
            Log.e(TAG, "initConnectedLayout error : NumberFormatException or SecurityException");
        }
    }

    private void initMoreSettingsLayout() {
        try {
            View inflate = LayoutInflater.from(this).inflate(R.layout.view_more_settings, this.contentLayout, false);
            this.moreSettingsCard = inflate.findViewById(R.id.more_setting_cardview);
            // Index -1 appends the card after every existing child.
            this.contentLayout.addView(inflate, -1);
        } catch (NumberFormatException | SecurityException unused) {
            Log.e(TAG, "initMoreSettingsLayout error : NumberFormatException or SecurityException");
        }
        this.moreSettingsCard.setOnClickListener(new ControlPanelClickListener(this, 0));
    }

    private void initMultiScreenSwitchLayout() {
        View inflate = LayoutInflater.from(this).inflate(R.layout.view_multi_screen_window_switch, this.contentLayout, false);
        this.multiScreenSwitch = inflate.findViewById(R.id.multi_screen_window_switch);
        // The starting state is set before the listener is attached, so restoring it does not
        // trigger ControlPanelCheckListener.
        this.multiScreenSwitch.setChecked(ControlPanelManager.instance.multiScreenWindowOpen);
        // Index 3 places the switch right after the disconnect card added at index 2.
        this.contentLayout.addView(inflate, 3);
        initMultiScreenSwitchListener();
    }

    /**
     * The listener is attached only when both the switch and capsuleFunction exist; otherwise the
     * switch keeps no listener and a log line is written.
     */
    private void initMultiScreenSwitchListener() {
        if (this.multiScreenSwitch == null) {
            Log.e(TAG, "initMultiScreenSwitchListener: mMultiScreenSwitch is null");
        } else if (this.capsuleFunction == null) {
            Log.e(TAG, "initMultiScreenSwitchListener: mCapsuleFunction is null");
        } else {
            this.multiScreenSwitch.setOnCheckedChangeListener(new ControlPanelCheckListener(this));
        }
    }

    private void initVideoSwitchLayout() {
        View inflate = LayoutInflater.from(this).inflate(R.layout.view_video_switch, this.contentLayout, false);
        this.expandableBar = inflate.findViewById(R.id.expandable_bar);
        this.currentStateText = inflate.findViewById(R.id.current_state);
        this.expandableButton = inflate.findViewById(R.id.expandable_button);
        // The starting state mirrors the end values of the receiver's animations: an open
        // multi-screen window means hidden state text and the arrow turned 180 degrees, otherwise
        // the header starts disabled.
        if (ControlPanelManager.instance.multiScreenWindowOpen) {
            this.currentStateText.setAlpha(0.0f);
            this.expandableButton.setRotation(180.0f);
        } else {
            setViewAndChildEnabled(this.expandableBar, false);
        }
        this.expandableLayout = inflate.findViewById(R.id.expandable_layout);
        this.sourceDeviceRadio = inflate.findViewById(R.id.source_device);
        this.sinkDeviceRadio = inflate.findViewById(R.id.sink_device);
        // The section goes after the multi-screen switch when that switch exists: index 4 when
        // connected, since the switch took index 3, otherwise index 3.
        int i = 3;
        if (ControlPanelManager.instance.connected) {
            i = 4;
        }
        this.contentLayout.addView(inflate, i);
        this.expandableBar.setOnClickListener(new ControlPanelClickListener(this, 3));
        this.sourceDeviceRadio.setOnClickListener(new ControlPanelClickListener(this, 4));
        this.sinkDeviceRadio.setOnClickListener(new ControlPanelClickListener(this, 2));
        this.sinkDeviceRadio.setText(this.deviceName);
        // Called last because it needs both radios and currentStateText, which are assigned just
        // above.
        initRadioGroupCheck();
    }

    private void initBottomSheet() {
        // The top margin is applied only when the sheet sits in a FrameLayout; the sum keeps its
        // top below the status bar, for example 72 + 24 = 96 px with a 72 px bar at density 3.0.
        if (this.bottomSheet.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.bottomSheet.getLayoutParams();
            layoutParams.setMargins(0, getStatusBarHeight() + this.margin, 0, 0);
            this.bottomSheet.setLayoutParams(layoutParams);
        }
        this.bottomSheet.addSheetSlideListener(new ControlPanelSheetListener(this));
    }

    private void initButton() {
        this.disconnectButton.setOnClickListener(new ControlPanelClickListener(this, 5));
    }

    /**
     * The record row is clickable only while capsuleFunction reports active; otherwise it is
     * dimmed to 0.4 alpha and gets no listener.
     */
    private void initRecordScreenListener() {
        if (this.capsuleFunction == null) {
            Log.e(TAG, "initRecordScreenListener: capsuleFunction is null");
        } else if (this.capsuleFunction.isActive()) {
            this.recordBar.setOnClickListener(new ControlPanelClickListener(this, 1));
        } else {
            this.recordBar.setAlpha(0.4f);
        }
    }

    /**
     * Public so the video-switch receiver can resync the radios; a connected capsuleFunction
     * checks the source radio and shows the phone label, otherwise the sink radio is checked and
     * the device name shown.
     */
    public final void initRadioGroupCheck() {
        if (this.capsuleFunction == null) {
            Log.e(TAG, "initRadioGroupCheck: capsuleFunction is null");
        } else if (this.sourceDeviceRadio == null || this.sinkDeviceRadio == null || this.currentStateText == null) {
            // Without the video section the panel cannot show the state, so the activity is
            // finished.
            Log.e(TAG, "initRadioGroupCheck: Not executed in initView() ");
            finish();
        } else {
            if (this.capsuleFunction.isConnected()) {
                this.sourceDeviceRadio.setChecked(true);
                this.sinkDeviceRadio.setChecked(false);
                this.currentStateText.setText(this.phoneDeviceName);
            } else {
                this.sourceDeviceRadio.setChecked(false);
                this.sinkDeviceRadio.setChecked(true);
                this.currentStateText.setText(this.deviceName);
            }
        }
    }

    /**
     * Only the given view's enabled flag and alpha change; its children are not visited.
     */
    public final void setViewAndChildEnabled(View view, boolean enabled) {
        if (view == null) {
            Log.e(TAG, "setViewAndChildEnabled: view is null!");
            return;
        }
        view.setEnabled(enabled);
        if (enabled) {
            view.setAlpha(1.0f);
        } else {
            view.setAlpha(0.4f);
        }
    }

    /**
     * Animates from the arrow's current angle to 180 when expanded or 0 when collapsed, over 500
     * ms to match the height animator in ExpandableLinearLayout.
     */
    public final void rotateExpandButton(boolean expanded) {
        float rotation;
        if (expanded) {
            rotation = 180.0f;
        } else {
            rotation = 0.0f;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(this.expandableButton, "rotation", this.expandableButton.getRotation(), rotation);
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Fades the state text out while the section is expanded and back in when collapsed, over the
     * same 500 ms.
     */
    public final void fadeCurrentState(boolean expanded) {
        float alpha;
        if (expanded) {
            alpha = 0.0f;
        } else {
            alpha = 1.0f;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(this.currentStateText, "alpha", this.currentStateText.getAlpha(), alpha);
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Looks up the framework's status_bar_height dimension and returns 0 when it is absent,
     * leaving only margin as the gap.
     */
    private int getStatusBarHeight() {
        int i = 0;
        try {
            int identifier = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (identifier > 0) {
                i = getResources().getDimensionPixelSize(identifier);
            }
        } catch (Resources.NotFoundException unused) {
            Log.e(TAG, "getStatusBarHeight Resources.NotFoundException");
        }
        return i;
    }

    /**
     * Runs from onResume and onConfigurationChanged, so the fullscreen flag and scroll bar follow
     * the current orientation.
     */
    public final void adaptConfiguration() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        // Full screen in landscape, where the panel may need to scroll
        if (getResources().getConfiguration().orientation == 2) {
            // 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN, passed as both value and mask.
            window.setFlags(1024, 1024);
            this.scrollView.setVerticalScrollBarEnabled(true);
        } else {
            window.clearFlags(1024);
            this.scrollView.setVerticalScrollBarEnabled(false);
        }
        LogUtils.logInfo(TAG, "adaptConfigurationChange: control panel configurations are adapted successfully");
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        adaptConfiguration();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // requestWindowFeature has to come before setContentView adds content, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        setContentView(R.layout.control_panel);
        // initView runs before any receiver is registered, so no broadcast can arrive before
        // bottomSheet and the sections exist.
        initView();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        intentFilter.addAction("android.intent.action.USER_PRESENT");
        registerReceiver(this.keyguardReceiver, intentFilter);
        IntentFilter closeDialogsFilter = new IntentFilter();
        closeDialogsFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        registerReceiver(this.homeWatchReceiver, closeDialogsFilter);
        IntentFilter disconnectionFilter = new IntentFilter();
        disconnectionFilter.addAction("com.android.server.action.COLLABORATION_DISCONNECTION");
        // The three collaboration receivers are registered with a permission, so only senders
        // holding it are delivered; the screen and dialog receivers take system broadcasts and
        // have none.
        registerReceiver(this.disconnectionReceiver, disconnectionFilter, "com.huawei.pcassistant.permission.DISCONNECT_PANEL", null);
        IntentFilter videoSwitchFilter = new IntentFilter();
        videoSwitchFilter.addAction("com.android.server.action.COLLABORATION_VIDEO_SWITCH");
        registerReceiver(this.videoSwitchReceiver, videoSwitchFilter, "com.huawei.pcassistant.permission.VIDEO_SWITCH", null);
        IntentFilter multiScreenSwitchFilter = new IntentFilter();
        multiScreenSwitchFilter.addAction("com.android.server.action.COLLABORATION_MULTI_SCREEN_SWITCH");
        registerReceiver(this.multiScreenSwitchReceiver, multiScreenSwitchFilter, "com.huawei.pcassistant.permission.MULTI_SCREEN_SWITCH", null);
        this.receiversRegistered = true;
        Window window = getWindow();
        if (window != null) {
            WindowManagerEx.LayoutParamsEx layoutParamsEx = new WindowManagerEx.LayoutParamsEx(window.getAttributes());
            layoutParamsEx.setDisplaySideMode(1);
            layoutParamsEx.addHwFlags(65536);
            layoutParamsEx.addHwFlags(134217728);
        }
        ControlPanelManager manager = ControlPanelManager.instance;
        ControlPanelManager.ValueCallback listener = this.deviceNameListener;
        if (listener != null) {
            // The manager's listener list is changed only under its write lock, here and in
            // onPause.
            manager.writeLock.lock();
            try {
                manager.listeners.add(listener);
            } finally {
                manager.writeLock.unlock();
            }
        }
        // controlPanelRunning stays true until onPause clears it.
        ControlPanelManager.instance.controlPanelRunning = true;
        NotificationHelper.getInstance().updateLiveNotification(-1);
        BdReporter.getInstance();
        Handler reportHandler = BdReporter.reportHandler;
        // When the reporter's handler does not exist yet it is created, and this event is not
        // reported.
        if (reportHandler != null) {
            reportHandler.obtainMessage(83).sendToTarget();
        } else {
            Log.e("Handoff-BDReporter", "reportPhonePcCapsuleEvent: sReportHandler is null");
            BdReporter.initReportHandler();
        }
    }

    @Override
    public final void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        // Expands the sheet only the first time the enter animation completes.
        if (this.bottomSheet != null && !this.animationLoaded) {
            this.animationLoaded = true;
            this.bottomSheet.setSheetState(HwBottomSheet.SheetState.EXPANDED);
            LogUtils.logInfo(TAG, "onEnterAnimationComplete: load bottom animation");
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back collapses the sheet, and the key is still reported as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.bottomSheet != null) {
            this.bottomSheet.setSheetState(HwBottomSheet.SheetState.COLLAPSED);
            LogUtils.logInfo(TAG, "onKeyDown: back key event response");
        }
        return false;
    }

    /**
     * Undoes what onCreate set up and then finishes, so leaving the foreground for any reason
     * closes the panel.
     */
    @Override
    public final void onPause() {
        super.onPause();
        Window window = getWindow();
        if (window != null) {
            // Clears the window background to transparent before the exit animation.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        ControlPanelManager.instance.controlPanelRunning = false;
        LogUtils.logInfo(TAG, "onPause: load activity exit animation");
        if (this.receiversRegistered) {
            unregisterReceiver(this.keyguardReceiver);
            unregisterReceiver(this.homeWatchReceiver);
            unregisterReceiver(this.disconnectionReceiver);
            unregisterReceiver(this.videoSwitchReceiver);
            unregisterReceiver(this.multiScreenSwitchReceiver);
            this.receiversRegistered = false;
        }
        ControlPanelManager manager = ControlPanelManager.instance;
        ControlPanelManager.ValueCallback listener = this.deviceNameListener;
        if (listener != null) {
            manager.writeLock.lock();
            try {
                manager.listeners.remove(listener);
            } finally {
                manager.writeLock.unlock();
            }
        }
        // A normal close restores the live notification; a close after disconnection skips it.
        if (!this.disconnected) {
            NotificationHelper.getInstance().updateLiveNotification(1);
        }
        finish();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // If the live notification is no longer shown, the session is treated as ended:
        // disconnected is set so onPause does not restore it, then the sheet collapses and the
        // activity finishes.
        if (!NotificationHelper.getInstance().liveNotificationShown) {
            this.disconnected = true;
            this.bottomSheet.setSheetState(HwBottomSheet.SheetState.COLLAPSED);
            finish();
            LogUtils.logInfo(TAG, "onResume: live notification is disconnected");
        }
        adaptConfiguration();
    }
}
