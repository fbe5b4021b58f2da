/*
 * Holds the views of the PC authorization dialog, fills its title and subtitle and turns button
 * clicks into local broadcasts. The normal and large-font Allow and Cancel buttons share one click
 * path each, so either layout sends the same show id and result code from notifyInfo.
 * setPermissionText puts styles and a clickable PermissionSpan on parts of the subtitle; tapping
 * that part opens the privacy permission dialog. CancelButtonLayoutListener reads the button and
 * layout fields directly, so they must be bound before it runs.
 */
package app.handoff4;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.continuity.ui.showview.BussAuthType;
import com.huawei.pcassistant.continuity.ui.showview.DialogViewManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff.ConnectPcManager;
import app.handoff15.DialogUtils;
import app.handoff15.HandoffManager;
import app.handoff2.TextHelper;
import app.notify.HandoffDeviceInfo;
import app.brarilia.BrariLia;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import util.HandoffRadioUtil;

import huawei.android.widget.HwTextView;

public final class DialogClickHandler implements View.OnClickListener
{
    public static final String TAG = TextHelper.appendSimpleName(DialogClickHandler.class, TextHelper.startBuilder("handoff-"));

    public Button allowButton = null;
    public Context context;
    public Button cancelButton = null;
    public ImageView deviceImage = null;
    public Button largeAllowButton;
    public Button largeCancelButton;
    public ConstraintLayout largeFontLayout = null;
    public Button middleButton = null;
    public HandoffDeviceInfo notifyInfo = null;
    public ConstraintLayout pcButtonLayout = null;
    /**
     * Must be set before setPermissionText, which attaches it to the link text.
     */
    public PermissionSpan permissionSpan;
    public View rootView = null;
    public HwTextView subtitleText = null;
    public HwTextView titleText = null;

    public DialogClickHandler(Context context)
    {
        this.context = context;
    }

    /**
     * Each part is found by its first occurrence in text. If any of the three is missing, no span
     * is set and the subtitle keeps its old text. For text "Allow A and B. Details" and link
     * "Details", the link covers 15 to 22.
     */
    public final void setPermissionText(String text, String firstHighlight, String secondHighlight, String linkText)
    {
        SpannableString spannableString = new SpannableString(text);
        int linkStart = text.indexOf(linkText);
        int linkEnd = linkText.length() + linkStart;
        int firstStart = text.indexOf(firstHighlight);
        int firstEnd = firstHighlight.length() + firstStart;
        int secondStart = text.indexOf(secondHighlight);
        int secondEnd = secondHighlight.length() + secondStart;
        if (linkStart != -1 && firstStart != -1 && secondStart != -1) {
            // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at a span's edge stays outside
            // it.
            spannableString.setSpan(new TextAppearanceSpan(context, R.style.text_black), firstStart, firstEnd, 33);
            spannableString.setSpan(new TextAppearanceSpan(context, R.style.text_black), secondStart, secondEnd, 33);
            spannableString.setSpan(permissionSpan, linkStart, linkEnd, 33);
            spannableString.setSpan(new TextAppearanceSpan(context, R.style.text_blue), linkStart, linkEnd, 33);
            // Setting the same span object again moves it instead of adding a second one, so the
            // link span ends with flags 17, SPAN_INCLUSIVE_EXCLUSIVE.
            spannableString.setSpan(permissionSpan, linkStart, linkEnd, 17);
            subtitleText.setText(spannableString);
        }
    }

    /**
     * resId must be a format string with one placeholder. subtitleResId is a string resource for
     * the subtitle.
     */
    public final void setMessage(int resId, int subtitleResId)
    {
        String messageid;
        // A null paired-device name fills the format placeholder with an empty string.
        String deviceName = HandoffManager.getInstance().getRemotePairedDevicesName(context);
        if (deviceName != null) {
            messageid = context.getString(resId, new Object[]{SinkLogHelper.concatStrings(deviceName, " ")});
        } else {
            messageid = context.getString(resId, new Object[]{""});
        }
        titleText.setText(messageid);
        subtitleText.setText(subtitleResId);
    }

    @Override
    public final void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.click_pc_button:
            case R.id.large_allow_button:
            {
                Log.i(TAG, "right button is click");
                // The P2P flag is set before the notifyInfo check, so it is set even when no
                // broadcast follows.
                ConnectPcManager.getInstance().setIsNeedConnectWifiP2p(true);
                if (notifyInfo != null)
                {
                    // With wifi off, auth type HWMIRROR and BrariLia.lastCode other than 2, the
                    // dialog turns wifi on and accepts directly. It then closes, and the
                    // right-button broadcast is skipped.
                    if ((!HandoffRadioUtil.isWifiEnabled(context)) && (notifyInfo.getmResultCode() == BussAuthType.HWMIRROR.getBussType()) && (BrariLia.lastCode != 2))
                    {
                        Log.i(TAG, "need opening wifi switch.");
                        HandoffRadioUtil.enableWifi(context);
                        DialogViewManager.getInstance().handleAllow(true);
                        DialogViewManager.getInstance().dismissActivity();
                        break;
                    }
                    // Otherwise the show id and result code go out as a right-button broadcast,
                    // which needs a non-null context.
                    int showId = notifyInfo.getShowId();
                    int resultCode = notifyInfo.getmResultCode();
                    Intent intent = new Intent("com.huawei.pcassistant.dialog_right_button");
                    intent.putExtra("com.huawei.pcassistant.dialog_right_button", showId);
                    intent.putExtra("auth_type", resultCode);
                    if (context != null) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
                break;
            }
            case R.id.large_cancel_button:
            case R.id.left_pc_button:
            {
                // Cancel leaves the P2P flag untouched and sends the same pair of values on the
                // left-button action.
                if (notifyInfo != null)
                {
                    int showId = notifyInfo.getShowId();
                    int resultCode = notifyInfo.getmResultCode();
                    Intent intent = new Intent("com.huawei.pcassistant_dialog_left_button");
                    intent.putExtra("com.huawei.pcassistant_dialog_left_button", showId);
                    intent.putExtra("auth_type", resultCode);
                    if (context != null) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
                break;
            }
            default:
                Log.i(TAG, "other click event is ignore.");
                break;
        }
    }

    /**
     * Inner class, so its click uses the enclosing handler's context to start the privacy
     * permission dialog.
     */
    public final class PermissionSpan extends ClickableSpan
    {
        @Override
        public final void onClick(View view)
        {
            Log.i(TAG, "show permission view");
            DialogUtils.getInstance().startPrivacyPermissionDialog(context);
        }

        /**
         * super is not called, so the span applies neither link color nor underline; the blue
         * color comes from the TextAppearanceSpan set over the same range.
         */
        @Override
        public final void updateDrawState(TextPaint textPaint)
        {
            if (textPaint == null)
            {
                Log.e(TAG, "textPaint is null on updateDrawState");
                return;
            }
            textPaint.setUnderlineText(false);
        }
    }
}
