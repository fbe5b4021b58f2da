/*
 * Shows a legal or policy document chosen by a key passed in the launching intent. The three
 * static helpers start this activity with a title and a content key, and onCreate replaces known
 * keys with a concrete address picked from the device language and the channel country. One key
 * instead builds a native service-terms screen with a tappable privacy link that starts this
 * activity again on the privacy notice. Every other value, mapped or not, is loaded into a
 * WebView. The mapping checks run in sequence on the same variable, so a mapped address matches
 * none of the later keys.
 */
package com.huawei.pcassistant.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.util.ApkChannelUtil;
import app.handoff11.AppLogger;

import java.net.URLDecoder;

public class ProtocalActivity extends BaseActivity {

    private static final String TAG = ProtocalActivity.class.getSimpleName();

    /**
     * Starts the privacy-notice path. onCreate later replaces the title passed here with its own
     * privacy title.
     */
    public static void openPrivacyNotice(Context context) {
        Intent intent = new Intent(context, ProtocalActivity.class);
        intent.putExtra("title", context.getString(R.string.user_agreement_content_href2));
        intent.putExtra("content_uri", "new_private_notice_url");
        context.startActivity(intent);
    }

    /**
     * onCreate maps the permit key to a page bundled in the app assets.
     */
    public static void openOpenSourcePermit(Context context) {
        Intent intent = new Intent(context, ProtocalActivity.class);
        intent.putExtra("title", context.getString(R.string.dialog_tile_permit));
        intent.putExtra("content_uri", "huawei_open_source_permit");
        context.startActivity(intent);
    }

    /**
     * This key selects the native service-terms layout rather than a WebView. The title extra is
     * not used on that path because the branch sets its own toolbar title.
     */
    public static void openServiceTerms(Context context) {
        Intent intent = new Intent(context, ProtocalActivity.class);
        intent.putExtra("title", context.getString(R.string.user_agreement_content_href2));
        intent.putExtra("content_uri", "new_private_notice_activiy");
        context.startActivity(intent);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Empty defaults keep the key comparisons and the toolbar title usable when the activity
        // is started without extras.
        String titleStr = "";
        String uri = "";
        if (intent != null && intent.getExtras() != null) {
            titleStr = intent.getExtras().getString("title");
            uri = intent.getExtras().getString("content_uri");
        }
        // The country decides the privacy address and the service-terms layout, and it is
        // lowercased so it can be compared with "cn". The language comes from the current resource
        // locale, for example "zh" for any Chinese locale.
        String mCountry = ApkChannelUtil.getCountry().toLowerCase();
        String mLanguage = getResources().getConfiguration().locale.getLanguage();
        // Only the language is checked here: "zh" selects the Chinese page and every other
        // language falls back to English.
        if ("end_user_license_agreement".equals(uri)) {
            if ("zh".equals(mLanguage)) {
                uri = "https://store.example/policy/user/zhCN";
            } else {
                uri = "https://store.example/policy/user/en";
            }

        }
        if ("huawei_privacy_policy".equals(uri)) {
            if ("zh".equals(mLanguage)) {
                uri = "https://store.example/policy/privacy/zhCN";
            } else {
                uri = "https://store.example/policy/privacy/en";
            }
        }
        // Asset URLs can still be loaded even though file access is turned off in the WebView
        // settings below.
        if ("huawei_open_source_permit".equals(uri)) {
            uri = "file:///android_asset/permit.html";
            AppLogger.debug(TAG, "uri is 1 " + uri);
        }

        // For the cn country the language picks one of two statement addresses. Any other country
        // uses a resource string that is URL-decoded before loading. Both cases replace the
        // caller's title.
        if ("new_private_notice_url".equals(uri)) //获取URL
        {
            // 不同的国家申明作区分
            if ((mCountry.equals("cn"))) {
                if (mLanguage.equals("zh")) {
                    uri = "https://vendor.example/minisite/cloudservice/pcassistant/privacy-statement.htm?country=CN&language=zh-Hans-CN";
                } else {
                    uri = "https://vendor.example/minisite/cloudservice/pcassistant/privacy-statement.htm?country=CN&language=en_US";
                }
                titleStr = getString(R.string.user_agreement_about_privicy);
            } else {
                uri = URLDecoder.decode(getString(R.string.privacy_overseas_url).toString());
                titleStr = getString(R.string.user_agreement_about_privicy);
            }
        }

        //new_private_notice_activiy
        if ("new_private_notice_activiy".equals(uri))
        {
            // This path never creates the WebView. It inflates one of two layouts and sets the
            // toolbar title from resources after the branch.
            String title = "";
            if ((mCountry.equals("cn"))) {
                setContentView(R.layout.serviceterms_dialog_view);
                title = getString(R.string.dialog_tile_serviceterms);
                LinearLayout serviceterms_cn = this.findViewById(R.id.serviceterms_cn);
                // The link text is formatted into the message and then searched for, so the span
                // lands wherever the translated message placed it.
                SpannableString fff = new SpannableString(getString(R.string.service_provision_messsage4, getString(R.string.user_agreement_about_privicy)));
                String privostrlink = getString(R.string.user_agreement_about_privicy);
                // If the link text is not found, indexOf returns -1 and the message is shown
                // without a link. Otherwise the span runs from the match start to the start plus
                // the link length, so a 10-character link found at offset 20 covers 20 to 30.
                int startpoint = fff.toString().indexOf(privostrlink);
                if (startpoint >= 0) {
                    // The listener passed in opens this activity again on the privacy notice.
                    fff.setSpan(new LinkSpan(this, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openPrivacyNotice(ProtocalActivity.this);
                        }
                    }), startpoint, privostrlink.length() + startpoint, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the link outside
                    // the click and color spans.
                    fff.setSpan(new ForegroundColorSpan(Color.parseColor("#28c0c6")), startpoint, privostrlink.length() + startpoint, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                TextView dialogMessage1Text = (TextView) ((TextView) serviceterms_cn.findViewById(R.id.dialog_message_text3));
                dialogMessage1Text.setText(fff);
                // Taps on clickable spans are delivered only when a movement method is set on the
                // TextView.
                dialogMessage1Text.setMovementMethod(new LinkMovement());
            } else {
                // The overseas layout repeats the same link setup with its own message and link
                // text, and it also hides the source text view.
                setContentView(R.layout.serviceterms_oversears_dialog_view1);
                title = getString(R.string.dialog_tile_serviceterms_overseas);
                LinearLayout serviceterms_cn = this.findViewById(R.id.serviceterms_overseas);
                SpannableString fff = new SpannableString(getString(R.string.service_provision_overseas_messsage3, getString(R.string.service_provision_overseas_prompt_link)));
                String privostrlink = getString(R.string.service_provision_overseas_prompt_link);
                int startpoint = fff.toString().indexOf(privostrlink);
                if (startpoint >= 0) {
                    fff.setSpan(new LinkSpan(this, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openPrivacyNotice(ProtocalActivity.this);
                        }
                    }), startpoint, privostrlink.length() + startpoint, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    fff.setSpan(new ForegroundColorSpan(Color.parseColor("#28c0c6")), startpoint, privostrlink.length() + startpoint, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                TextView dialogMessage1Text = (TextView) ((TextView) serviceterms_cn.findViewById(R.id.dialog_message_text3));
                dialogMessage1Text.setText(fff);
                dialogMessage1Text.setMovementMethod(new LinkMovement());
                TextView dialogsource3Text = (TextView) ((TextView) serviceterms_cn.findViewById(R.id.dialog_message_source));
                dialogsource3Text.setVisibility(View.GONE);
            }
            setToolbar(title, true, false);
        } else {
            // All other keys, and any value that was already an address, are loaded in a WebView.
            setContentView(R.layout.activity_protocal);
            setToolbar(titleStr, true, false);
            WebView contentLoader = findViewById(R.id.content_loader);
            WebSettings settings = contentLoader.getSettings();
            // JavaScript is enabled for the loaded pages, while geolocation, content provider
            // access and file access are turned off.
            settings.setJavaScriptEnabled(true);
            settings.setGeolocationEnabled(false);
            // 是否可访问Content Provider的资源，默认值 true
            settings.setAllowContentAccess(false);
            // 是否可访问本地文件，默认值 true
            settings.setAllowFileAccess(false);
            settings.setSavePassword(false);
            settings.setSupportZoom(true);

            String ua = settings.getUserAgentString();

            // From KitKat on, text is autosized. Older versions start at a 200 percent zoom
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            } else {
                contentLoader.setInitialScale(200);
            }
            // Wide viewport together with overview mode fits the page width to the screen on first
            // load.
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            contentLoader.loadUrl(uri);
        }
    }
}
