/*
 * Builds the connection prompt shown after a device is detected, on top of a base detect view.
 * createView records whether Wi-Fi and Bluetooth are on and, for a PAD device, fills the content
 * text from a format string picked by those two flags. It styles parts of that text and makes one
 * part a clickable span that shows the permission panel. A ViewHandler on the main looper is
 * shared with the helper and the PermissionView; messages 0 and 1 toggle that panel. createView
 * must run before any toggle, because permissionView is only assigned there.
 */
package handoff.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.collaboration.notify.showview.PermissionView;

import app.handoff.connect.ConnectNotifyStateMachine;

import java.util.Locale;
import java.util.MissingFormatArgumentException;
import java.util.Optional;

import util.HandoffRadioUtil;
import util.LogUtils;

/**
 * 发现设备后的连接提示页面
 */
public final class HandoffDetectView extends DetectViewBase {
    private static final String TAG = "handoff-DetectView";

    /**
     * Assigned in createView from the root view; null before that, so setPermissionViewShown needs
     * createView to have run first.
     */
    public PermissionView permissionView;

    /**
     * Built around viewHandler, so its ShowPermissionSpan can post the show-panel message to this
     * view.
     */
    public DetectViewHelper helper;

    public ViewHandler viewHandler;

    /**
     * Snapshots taken once in createView; they are not refreshed later, and onClick reads
     * bluetoothEnabled from that snapshot.
     */
    public boolean wifiEnabled;
    public boolean bluetoothEnabled;

    /**
     * The handler is bound to the main looper, so handleMessage, and with it every visibility
     * change, runs on the UI thread whichever thread sends the message.
     */
    public HandoffDetectView(Context context, Intent intent) {
        super(context, intent);
        this.viewHandler = new ViewHandler(Looper.getMainLooper());
        this.helper = new DetectViewHelper(this.viewHandler);
    }

    /**
     * Swaps between the content layout and the permission panel; showing also attaches the panel's
     * container, and hiding detaches it.
     */
    public static void setPermissionViewShown(HandoffDetectView handoffDetectView, boolean enable) {
        LogUtils.logInfo(HandoffDetectView.TAG, "is show PermissionView: " + enable);
        if (enable) {
            handoffDetectView.contentLayout.setVisibility(View.GONE);
            handoffDetectView.permissionView.setVisibility(View.VISIBLE);
            PermissionView permissionView = handoffDetectView.permissionView;
            permissionView.attachContainer();
        } else {
            handoffDetectView.contentLayout.setVisibility(View.VISIBLE);
            PermissionView permissionView = handoffDetectView.permissionView;
            // The attached flag makes hiding repeatable: a second hide skips removeView because
            // the flag was already cleared.
            if (permissionView.attached) {
                permissionView.removeView(permissionView.container);
                permissionView.attached = false;
            }
            handoffDetectView.permissionView.setVisibility(View.GONE);
        }
    }

    @Override
    public final Optional<View> createView() {
        LogUtils.logInfo(HandoffDetectView.TAG, "onCreate");
        // If the base view could not be built, nothing here is set up and the empty result is
        // passed on.
        Optional<View> parentView = super.createView();
        if (!parentView.isPresent()) {
            return Optional.empty();
        }

        boolean success = true;

        Object wifiService = this.context.getSystemService(Context.WIFI_SERVICE);
        // The instanceof test also turns a null service into null, so both cases take the same
        // error path.
        WifiManager wifiManager = wifiService instanceof WifiManager ? (WifiManager) wifiService : null;
        if (wifiManager == null) {
            Log.e(HandoffDetectView.TAG, "mWifiManager is null");
            success = false;
        } else {
            this.wifiEnabled = wifiManager.isWifiEnabled();
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Bluetooth is only checked once Wi-Fi was found; a missing Wi-Fi service or Bluetooth
            // adapter yields an empty view.
            if (bluetoothAdapter == null) {
                Log.e(HandoffDetectView.TAG, "mBluetoothAdapter is null");
                success = false;
            } else {
                this.bluetoothEnabled = bluetoothAdapter.isEnabled();
            }
        }
        if (!success) {
            return Optional.empty();
        }

        Resources resource = this.context.getResources();
        // Only PAD devices get the title and content text set here; other types keep what the base
        // view set.
        if ("PAD".equals(this.deviceType)) {
            this.titleView.setText(this.titleText);
            setupViews();
            Optional<SpannableString> content = Optional.empty();
            if (resource == null) {
                Log.e(HandoffDetectView.TAG, "error,cause:get system Resources object error.");
            } else {
                // The default covers both radios off; both on picks the plain text; exactly one
                // off picks the one text. For example, Wi-Fi on and Bluetooth off gives the
                // one-text string.
                int resId = R.string.pc_allow_telephone_data_two_text_new;
                if (this.wifiEnabled) {
                    if (this.bluetoothEnabled) {
                        resId = R.string.pc_allow_telephone_data_text_new;
                    } else {
                        resId = R.string.pc_allow_telephone_data_one_text_new;
                    }
                } else if (this.bluetoothEnabled) {
                    resId = R.string.pc_allow_telephone_data_one_text_new;
                }
                String format = resource.getString(resId);
                if (this.context != null) {
                    String link3Text = this.context.getResources().getString(R.string.subtitle_text_pad_link3_new_1);
                    String link0Text = this.context.getResources().getString(R.string.subtitle_text_pad_link0_new_1);
                    String link4Text = this.context.getResources().getString(R.string.subtitle_text_pc_link4_new_1);
                    String link2Text = this.context.getResources().getString(R.string.subtitle_text_pad_link2_new_1);
                    String wifiText = this.context.getResources().getString(R.string.subtitle_text_pc_feature_wifi);
                    String bluetoothText = this.context.getResources().getString(R.string.subtitle_text_pc_feature_bt);
                    String text;
                    // Each radio that is off adds its feature text after link3, Wi-Fi before
                    // Bluetooth, so there are 4, 5 or 6 arguments. Wi-Fi off and Bluetooth on
                    // gives link3, wifiText, link4, link0, link2.
                    try {
                        if (this.wifiEnabled) {
                            if (this.bluetoothEnabled) {
                                text = String.format(Locale.ROOT, format, link3Text, link4Text, link0Text, link2Text);
                            } else {
                                text = String.format(Locale.ROOT, format, link3Text, bluetoothText, link4Text,
                                        link0Text, link2Text);
                            }
                        } else if (this.bluetoothEnabled) {
                            text = String.format(Locale.ROOT, format, link3Text, wifiText, link4Text, link0Text,
                                    link2Text);
                        } else {
                            text = String.format(Locale.ROOT, format, link3Text, wifiText, bluetoothText, link4Text,
                                    link0Text, link2Text);
                        }
                    } catch (MissingFormatArgumentException e) {
                        Log.e("handoff-DetectViewHelper", "format string error");
                        text = null;
                    }
                    if (text != null) {
                        // indexOf finds the first match, so if a link text also appears earlier in
                        // the message, the style lands on that earlier copy.
                        int link3Start = text.indexOf(link3Text);
                        int link3End = link3Text.length() + link3Start;
                        int link0Start = text.indexOf(link0Text);
                        SpannableString spannable = new SpannableString(text);
                        // The clickable link2 span is only added when both link3 and link0 were
                        // found.
                        if (link3Start != -1 && link0Start != -1) {
                            int link0End = link0Text.length() + link0Start;
                            spannable.setSpan(new TextAppearanceSpan(this.context, R.style.text_light_black),
                                    link3Start, link3End, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new TextAppearanceSpan(this.context, R.style.text_light_black),
                                    link0Start, link0End, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            int link2Start = text.indexOf(link2Text);
                            if (link2Start != -1) {
                                int link2End = link2Text.length() + link2Start;
                                // 点击该段文字时显示权限说明
                                spannable.setSpan(this.helper.new ShowPermissionSpan(), link2Start, link2End,
                                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                // The blue appearance marks the same range as the clickable span
                                // above.
                                spannable.setSpan(new TextAppearanceSpan(this.context, R.style.text_light_blue),
                                        link2Start, link2End, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                        content = Optional.ofNullable(spannable);
                    }
                }
            }

            // Any failure path, such as missing resources or a bad format, ends with empty text
            // rather than stale text.
            if (content.isPresent()) {
                this.contentView.setText(content.get());
            } else {
                this.contentView.setText("");
            }
        }

        // 使文本中的链接可点击
        this.contentView.setMovementMethod(LinkMovementMethod.getInstance());

        // The panel gets the shared handler so it can post messages that reach ViewHandler.
        this.permissionView = this.rootView.findViewById(R.id.permission_dialog);
        PermissionView pView = this.permissionView;
        pView.handler = this.viewHandler;
        int id = R.layout.permission_view_pad_in_share_screen;
        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        // Inflated with no parent, so the layout's own root layout parameters are not applied; the
        // container is attached later by attachContainer.
        View layout = layoutInflater.inflate(id, null);
        if (layout instanceof LinearLayout) {
            pView.container = (LinearLayout) layout;
            Button knowButton = pView.container.findViewById(R.id.permission_know_button);
            pView.titleView = pView.container.findViewById(R.id.permission_content_1);
            // Locale.ENGLISH keeps the digits of the number 7 in Latin form whatever the device
            // language.
            String description = String
                    .format(Locale.ENGLISH, pView.getResources().getString(R.string.subtitle_text_permission_description), 7);
            pView.titleView.setText(description);
            knowButton.setOnClickListener(new PermissionClickListener(pView));
        } else {
            Log.e("handoff-PermissionView", "init permissionView fail");
        }

        // The subtitle, icon and whole button row are hidden, even though the button texts are
        // still set below.
        this.subtitleView.setVisibility(View.GONE);
        this.iconView.setVisibility(View.GONE);

        this.cancelButton.setText(R.string.button_cancel);

        this.buttonLayout.setVisibility(View.GONE);
        this.connectButton.setText(R.string.button_connect);
        // Only detect type 2 plays the default notification sound when the view is built.
        if (this.detectType == 2) {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            RingtoneManager.getRingtone(this.context, uri).play();
        }
        return parentView;
    }

    @Override
    public final void onClick(View view) {
        // A null view is ignored, so no message reaches the state machine.
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.click_pc_button: {
                LogUtils.logInfo(HandoffDetectView.TAG, "User click connect button");
                // On a PAD whose Bluetooth was off when the view was built, Bluetooth is turned on
                // before message 12 is sent.
                if ("PAD".equals(deviceType)
                        && !bluetoothEnabled) {
                    HandoffRadioUtil.enableBluetoothNoAutoConnect();
                }
                ConnectNotifyStateMachine.getInstance().smHandler.sendEmptyMessage(12);
                break;
            }
            case R.id.left_pc_button: {
                LogUtils.logInfo(HandoffDetectView.TAG, "User click ignore button");
                // Ignore sends 11 and connect sends 12; the state machine's handler decides what
                // follows.
                ConnectNotifyStateMachine.getInstance().smHandler.sendEmptyMessage(11);
                break;
            }
            default:
        }
    }

    /**
     * Runs on the looper given in the constructor; message 0 shows the permission panel, 1 hides
     * it, and other codes are ignored.
     */
    public final class ViewHandler extends Handler {
        public ViewHandler(Looper looper) {
            super(looper, null);
        }

        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 0: {
                    HandoffDetectView.setPermissionViewShown(HandoffDetectView.this, true);
                    return;
                }
                case 1: {
                    HandoffDetectView.setPermissionViewShown(HandoffDetectView.this, false);
                    return;
                }
                default:
            }
        }
    }
}
