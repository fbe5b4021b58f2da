/*
 * Finishes itself as soon as it is created, so starting it only opens and closes an empty
 * activity.
 */
package com.huawei.pcassistant.adapter.sharescreen;

import android.app.Activity;
import android.os.Bundle;

/**
 *创建后立即结束的Activity
 */
 
public class RefreshActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
