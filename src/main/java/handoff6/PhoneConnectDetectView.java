/*
 * Builds and drives the phone-side prompt that asks the user to connect to a detected PC, choosing
 * the device image, title and a subtitle that names which radios the connection will turn on.
 * inflateView first lets the base view inflate, then picks a text template and one or two feature
 * names from the NFC, Wi-Fi and Bluetooth flags; it routes them through the static TextState
 * fields before building the subtitle. Button clicks post messages to the PhoneConnStateMachine
 * handler and report the outcome to the static secAccepterServer. setPermissionVisible swaps the
 * two action buttons for a permission panel.
 */
package handoff6;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.content.res.Resources;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.collaboration.notify.showview.PermissionView;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import util.LogUtils;
import app.handoff15.DialogUtils;
import app.handoff15.NotificationUtils;
import handoff4.PadCommonUtils;
import handoff4.ThreadPoolUtil;
import app.handoff.ConnectPcManager;
import handoff.auth.HandoffSecAccepter;
import app.handoff5.PhoneConnStateMachine;
import app.handoff2.TextHelper;

import java.util.Locale;
import java.util.Optional;

public final class PhoneConnectDetectView extends PhoneConnectBaseView {
    /**
     * Static, so every instance reports clicks to the same accepter; it is not set in this class,
     * and when it is null a click only logs an error after the state machine message is sent.
     */
    public static HandoffSecAccepter secAccepterServer;

    public PhoneConnectDetectView(Context context, Intent intent) {
        super(context, intent);
    }

    /**
     * Returns the base view's result unchanged, after filling the title, subtitle and button row
     * on it; for detect type 2 it also plays the default notification sound.
     */
    @Override
    public final Optional<View> inflateView(int phoneCodeMode) {
        LogUtils.logInfo("handoff-PhoneConnectDetectView-phone", "onCreate");
        Optional<View> rootOpt = super.inflateView(phoneCodeMode);
        // With no inflated root there are no views to fill, so the empty Optional is passed
        // straight back.
        if (!rootOpt.isPresent()) {
            return rootOpt;
        }
        // Device type 6 selects the desktop image, 7 the all-in-one image, and any other value the
        // default PC image.
        if (NotificationUtils.getInstance(this.context).mDeviceType == 6) {
            adjustImageRatio(R.drawable.desktop_detect_image);
        } else if (NotificationUtils.getInstance(this.context).mDeviceType == 7) {
            adjustImageRatio(R.drawable.all_in_one_pc_detect_image);
        } else {
            adjustImageRatio(R.drawable.pc_detect_image);
        }
        this.titleText.setText(this.typeName);
        TextView textView = this.subtitleText;
        Resources resources = this.context.getResources();
        Optional<SpannableString> subtitleOpt;
        // Without resources no template string can be loaded, so the subtitle Optional is left
        // empty.
        if (resources == null) {
            Log.e("handoff-PhoneConnectDetectView-phone", "error,cause:get system Resources object error.");
            subtitleOpt = Optional.empty();
        } else {
            PermissionInfoHelper permissionInfoHelper = permissionHelper;
            int resId = R.string.pc_allow_telephone_data_text_new;
            String extraText = "";
            // Detect type 4 uses the generic template with both feature arguments empty and skips
            // the radio checks.
            if (detectType == 4) {
                subtitleOpt = permissionInfoHelper.buildPermissionInfo(context, resources.getString(R.string.pc_allow_telephone_data_text_new), "", "");
            } else {
                String wifiName = resources.getString(R.string.subtitle_text_pc_feature_wifi);
                String nfcName = resources.getString(R.string.subtitle_text_pc_feature_nfc);
                String bluetoothName = resources.getString(R.string.subtitle_text_pc_feature_bt);
                int chosenResId = R.string.pc_allow_telephone_data_two_text_new;
                int fallbackResId = R.string.pc_allow_telephone_data_one_text_new;
                // Choose the two feature names and the text template from the NFC, Wi-Fi and Bluetooth states.
                if (nfcSupported && !nfcEnabled) {
                    // With NFC supported but off, the first name is always NFC and the template is
                    // the two-feature one unless both radios are on. Worked cases: Wi-Fi and
                    // Bluetooth both off gives NFC plus the joined Bluetooth and Wi-Fi names;
                    // Wi-Fi on and Bluetooth off gives NFC plus Bluetooth; Wi-Fi off and Bluetooth
                    // on gives NFC plus Wi-Fi; both on gives NFC, an empty second name and the
                    // one-feature template.
                    if (!wifiEnabled && !bluetoothEnabled) {
                        extraText = isChineseLocale() ? bluetoothName + " " + wifiName + " " : SinkLogHelper.concatStrings(bluetoothName, wifiName);
                        resId = R.string.pc_allow_telephone_data_two_text_new;
                    }
                    if (!wifiEnabled || !bluetoothEnabled) {
                        fallbackResId = resId;
                    }
                    if (wifiEnabled && !bluetoothEnabled) {
                        fallbackResId = R.string.pc_allow_telephone_data_two_text_new;
                    } else {
                        bluetoothName = extraText;
                    }
                    if (!wifiEnabled && bluetoothEnabled) {
                        bluetoothName = isChineseLocale() ? wrapWithSpaces(wifiName) : wifiName;
                    } else {
                        chosenResId = fallbackResId;
                    }
                    TextState.firstText = nfcName;
                    TextState.secondText = bluetoothName;
                    TextState.resId = chosenResId;
                } else {
                    String featureText;
                    // Without the NFC case, worked results are: Wi-Fi on and Bluetooth off gives
                    // Bluetooth with the one-feature template; Wi-Fi off and Bluetooth on gives
                    // Wi-Fi with the one-feature template; both off gives Wi-Fi and Bluetooth with
                    // the two-feature template; both on gives two empty names with the generic
                    // template.
                    if (wifiEnabled && !bluetoothEnabled) {
                        featureText = bluetoothName;
                        resId = R.string.pc_allow_telephone_data_one_text_new;
                    } else {
                        featureText = "";
                    }
                    if (!wifiEnabled && bluetoothEnabled) {
                        featureText = isChineseLocale() ? wrapWithSpaces(wifiName) : wifiName;
                    } else {
                        fallbackResId = resId;
                    }
                    if (!wifiEnabled && !bluetoothEnabled) {
                        featureText = isChineseLocale() ? wrapWithSpaces(wifiName) : wifiName;
                        extraText = bluetoothName;
                    } else {
                        chosenResId = fallbackResId;
                    }
                    TextState.firstText = featureText;
                    TextState.secondText = extraText;
                    TextState.resId = chosenResId;
                }
                // Both branches above write all three TextState fields before this read, so no
                // earlier view's values leak in.
                String firstText = TextState.firstText;
                String secondText = TextState.secondText;
                int textResId = TextState.resId;
                TextHelper.logDebugBuilderInt(new StringBuilder().append("the first is :").append(firstText).append(" the second is :").append(secondText)
                        .append(" the resid is :"), textResId, "handoff-PhoneConnectDetectView-phone");
                subtitleOpt = permissionInfoHelper.buildPermissionInfo(context, resources.getString(textResId), firstText, secondText);
            }
        }
        textView.setText(subtitleOpt.get());
        // Clearing the movement method and the highlight color, then using the shared link touch
        // listener, lets link spans in the permission text react to touches without the default
        // selection highlight.
        this.subtitleText.setMovementMethod(null);
        this.subtitleText.setHighlightColor(0);
        this.subtitleText.setOnTouchListener(DialogUtils.linkTouchListener);
        // Visibility 8 is View.GONE, so the bottom area, prompt and single acknowledge button take
        // no space in this layout.
        this.bottomLayout.setVisibility(8);
        this.promptText.setVisibility(8);
        this.knownButton.setVisibility(8);
        ConstraintLayout buttonPcLayout = this.rootView.findViewById(R.id.button_pc_layout);
        LinearLayout largeButtonLayout = this.rootView.findViewById(R.id.large_button_layout);
        largeButtonLayout.setVisibility(8);
        // Visibility 0 is View.VISIBLE; the two-button PC row is shown while the large stacked
        // button layout stays hidden.
        buttonPcLayout.setVisibility(0);
        this.leftButton.setText(R.string.button_cancel);
        this.clickButton.setText(R.string.button_connect);
        // The pre-draw listener gets both button layouts, so it runs once the buttons are
        // measured, before they are drawn.
        this.leftButton.getViewTreeObserver().addOnPreDrawListener(new TextSizeSyncListener(this, largeButtonLayout, buttonPcLayout));
        if (this.detectType == 2) {
            // Detect type 2 plays the notification sound, as the pad detect view does.
            ThreadPoolUtil.InstanceHolder.INSTANCE.execute(() -> RingtoneManager.getRingtone(this.context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play());
        }
        return rootOpt;
    }

    /**
     * True hides both action buttons and shows the permission view with its container attached;
     * false restores the buttons and hides the permission view.
     */
    @Override
    public final void setPermissionVisible(boolean isPermissionCheck) {
        SinkLogHelper.logStringAndFlag("is show PermissionView: ", isPermissionCheck, "handoff-PhoneConnectDetectView-phone");
        PermissionView permissionView = this.permissionView;
        if (isPermissionCheck) {
            this.leftButton.setVisibility(8);
            this.clickButton.setVisibility(8);
            permissionView.setVisibility(0);
            permissionView.attachContainer();
        } else {
            this.leftButton.setVisibility(0);
            this.clickButton.setVisibility(0);
            // The attached flag guards the removal, so repeated false calls do not remove the
            // container twice; it is cleared so a later attach can add it again.
            if (permissionView.attached) {
                permissionView.removeView(permissionView.container);
                permissionView.attached = false;
            }
            permissionView.setVisibility(8);
        }
    }

    /**
     * Connect and cancel each post one message to the state machine and then notify the accepter
     * with 0 or -1; ids that are not these four buttons, and a null view, are ignored.
     */
    @Override
    public final void onClick(final View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.click_pc_button:
            case R.id.large_connect_button:
                LogUtils.logInfo("handoff-PhoneConnectDetectView-phone", "User click connect button");
                // For detect type 4 the sharing check and enableRadios are skipped and the connect
                // runs directly.
                if (this.detectType != 4) {
                    if (PadCommonUtils.isInstantShareWorking()) {
                        Log.w("handoff-PhoneConnectDetectView-phone", "Huawei Share is working, stop connecting.");
                        // While instant share is working, message 30 is posted and the method
                        // returns early, so the accepter is never notified and no radios are
                        // turned on.
                        PhoneConnStateMachine.getInstance().smHandler.sendEmptyMessage(30);
                        return;
                    } else {
                        enableRadios();
                    }
                }
                // The Wi-Fi P2P flag is set before message 12 is posted, so the state machine sees
                // it when it handles the connect request.
                ConnectPcManager.getInstance().setIsNeedConnectWifiP2p(true);
                PhoneConnStateMachine.getInstance().smHandler.sendEmptyMessage(12);
                if (secAccepterServer != null) {
                    secAccepterServer.notifyResult(0);
                    return;
                } else {
                    Log.e("handoff-PhoneConnectDetectView-phone", "mSecAccepterServer is null");
                    return;
                }
            case R.id.large_cancel_button:
            // Cancel posts message 11 whatever the detect type, then reports -1.
            case R.id.left_pc_button:
                LogUtils.logInfo("handoff-PhoneConnectDetectView-phone", "User click cancel button");
                PhoneConnStateMachine.getInstance().smHandler.sendEmptyMessage(11);
                if (secAccepterServer != null) {
                    secAccepterServer.notifyResult(-1);
                    return;
                } else {
                    Log.e("handoff-PhoneConnectDetectView-phone", "mSecAccepterServer is null");
                    return;
                }
            default:
                return;
        }
    }

    /**
     * The language code is lowercased with Locale.ENGLISH so casing does not depend on the current
     * locale; any region of "zh" counts, for example zh-TW as well as zh-CN.
     */
    public final boolean isChineseLocale() {
        String language = Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH);
        LogUtils.logInfo("handoff-PhoneConnectDetectView-phone", "current language is " + language);
        return "zh".equals(language.trim());
    }

    /**
     * Passes the text between two single spaces to TextHelper.concatThreeStrings, so under a
     * Chinese locale a feature name is set apart from the text around it.
     */
    public final String wrapWithSpaces(String text) {
        return TextHelper.concatThreeStrings(" ", text, " ");
    }

    /**
     * Static holder that carries the two feature names and the template id from the branch that
     * picks them to the code that builds the subtitle; values persist across instances until the
     * next inflateView overwrites them.
     */
    public static final class TextState {
        public static String firstText;
        public static String secondText;
        public static int resId;
    }
}
