package com.huawei.pcassistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.util.ConnectionSettings;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings lead to help, about and the agreement pages; quit closes the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent nextStarted(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void settingsOpenAboutWhoseLicenceLinkShowsTheLicencePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(app.getString(R.string.action_settings), text(settings, R.id.activity_title));

        settings.findViewById(R.id.setting_layout_about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, nextStarted(settings, AboutActivity.class))
                .setup().get();
        assertTrue(text(about, R.id.app_version).startsWith("Version "));

        about.findViewById(R.id.app_permit).performClick();
        Intent page = nextStarted(about, ProtocalActivity.class);
        ProtocalActivity protocal = Robolectric.buildActivity(ProtocalActivity.class, page).setup().get();
        assertEquals(app.getString(R.string.dialog_tile_permit), text(protocal, R.id.activity_title));
        WebView web = protocal.findViewById(R.id.content_loader);
        assertEquals("file:///android_asset/permit.html", shadowOf(web).getLastLoadedUrl());
        assertFalse(web.getSettings().getAllowFileAccess());
        // The page the URL names is packaged with the app: the licences of the bundled libraries.
        try (InputStream in = protocal.getAssets().open("permit.html")) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("Gson") && html.contains("Apache License 2.0") && html.contains("MIT License"));
        }
    }

    @Test
    public void updateCheckWithTheServerOutOfReachShowsTheRecheckToast() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_layout_check_update).performClick();
        assertEquals(settings.getString(R.string.tost_checking_update), ShadowToast.getTextOfLatestToast());
        // The update URL's host (.invalid) never resolves: the request fails and the answer comes back on the main thread.
        String recheck = settings.getString(R.string.tost_recheck_update);
        for (int i = 0; i < 400 && !recheck.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(recheck, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectionMethodSpinnerStoresWifiOnlyForTheFirstChoice() {
        Application app = RuntimeEnvironment.getApplication();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Spinner spinner = settings.findViewById(R.id.add_minzsp);
        assertEquals(0, spinner.getSelectedItemPosition());

        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ConnectionSettings.isWifiConnection(app));

        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ConnectionSettings.isWifiConnection(app));
        // The connection-method row is only offered in the domestic release.
        assertEquals(View.GONE, settings.findViewById(R.id.setting_layout_connecttion_method).getVisibility());
    }

    @Test
    public void quitAsksTheMainScreenToFinishAndHelpTogglesItsSections() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btn_quit_view).performClick();
        Intent quit = nextStarted(settings, MainActivity.class);
        assertTrue(quit.getBooleanExtra("exit", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().newIntent(quit).get();
        assertTrue(main.isFinishing());

        settings.findViewById(R.id.setting_layout_help).performClick();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, nextStarted(settings, HelpActivity.class))
                .setup().get();
        View info = help.findViewById(R.id.pc_assistant_use_info);
        assertEquals(View.GONE, info.getVisibility());
        help.findViewById(R.id.img_pc_assistant_use).performClick();
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.device_pair_info).getVisibility());
        help.findViewById(R.id.img_pc_assistant_use).performClick();
        assertEquals(View.GONE, info.getVisibility());
    }

    @Test
    public void overseasAgreementPagesUseTheNativeTermsOrThePrivacyUrl() {
        Application app = RuntimeEnvironment.getApplication();
        Intent terms = new Intent(app, ProtocalActivity.class).putExtra("content_uri", "new_private_notice_activiy");
        ProtocalActivity termsPage = Robolectric.buildActivity(ProtocalActivity.class, terms).setup().get();
        assertEquals(app.getString(R.string.dialog_tile_serviceterms_overseas), text(termsPage, R.id.activity_title));
        assertNull(termsPage.findViewById(R.id.content_loader));
        assertEquals(View.GONE, termsPage.findViewById(R.id.serviceterms_overseas)
                .findViewById(R.id.dialog_message_source).getVisibility());

        Intent privacy = new Intent(app, ProtocalActivity.class).putExtra("title", "ignored")
                .putExtra("content_uri", "new_private_notice_url");
        ProtocalActivity privacyPage = Robolectric.buildActivity(ProtocalActivity.class, privacy).setup().get();
        assertEquals(app.getString(R.string.user_agreement_about_privicy), text(privacyPage, R.id.activity_title));
        WebView web = privacyPage.findViewById(R.id.content_loader);
        assertEquals(app.getString(R.string.privacy_overseas_url), shadowOf(web).getLastLoadedUrl());
    }
}
