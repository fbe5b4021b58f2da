/*
 * Verifies that PageUnSupportActivity loads its pageUrl extra into the WebView; Robolectric's
 * WebView shadow fetches nothing and only records the last URL passed to loadUrl, which is what
 * gets compared.
 */
package com.huawei.pcassistant.adapter.continuity.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.huawei.pcassistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageUnSupportActivityTest {
    @Test
    public void loadsThePageUrlInTheWebView() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageUnSupportActivity.class);
        intent.putExtra("pageUrl", "https://example.com/unsupported");
        // setup() runs create through resume, so the load must be requested by the end of startup.
        PageUnSupportActivity activity = Robolectric.buildActivity(PageUnSupportActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.wv);
        assertEquals("https://example.com/unsupported", shadowOf(webView).getLastLoadedUrl());
    }
}
