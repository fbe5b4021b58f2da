/*
 * Shows a web page named by the starting intent's pageUrl extra. The layout is set once in
 * onCreate, and each onResume reads the extra and loads it into the view with id wv.
 */
package com.huawei.pcassistant.adapter.continuity.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;

import com.huawei.pcassistant.R;

import util.LogUtils;

public class PageUnSupportActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logInfo("Handoff-PageUnSupportActivity", "onCreate");

        // Window features have to be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_page_un_support);
    }

    @Override
    public final void onResume() {
        String pageUrl;
        super.onResume();
        LogUtils.logInfo("Handoff-PageUnSupportActivity", "onResume");
        Intent intent = getIntent();
        // Reading an extra can unparcel the intent's bundle; a BadParcelableException there closes
        // the activity without loading anything.
        try {
            if (intent != null && intent.getStringExtra("pageUrl") != null) {
                pageUrl = intent.getStringExtra("pageUrl");
            } else {
                pageUrl = null;
            }
        } catch (BadParcelableException e) {
            Log.e("Handoff-PageUnSupportActivity", "loadUrl exception");
            finish();
            return;
        }

        // Loading runs on every resume, so coming back to the activity loads the page again.
        if (findViewById(R.id.wv) instanceof WebView) {
            ((WebView) findViewById(R.id.wv)).loadUrl(pageUrl);
        }
    }

}
