/*
 * Shows a full-screen "preparing projection" loading screen, requests display-side mode 1 through
 * a vendor window extension where available, and closes itself as soon as it is paused.
 */
package com.huawei.pcassistant.continuity.selrario.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.huawei.android.util.NoExtAPIException;
import com.huawei.android.view.WindowManagerEx;
import com.huawei.pcassistant.R;

import util.LogUtils;

public class ProjectionAudioLoadingActivity extends Activity {

    // 加载提示要显示的view
    public View loadingView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logInfo("handoff - ProjectionAudioLoadingActivity", "onCreate");

        Window window = getWindow();
        if (window == null) {
            Log.e("handoff - ProjectionAudioLoadingActivity", "SetDisplaySideMode window is NULL.");
        } else {
            WindowManager.LayoutParams attr = window.getAttributes();
            // The extension API may be absent on a device; either failure is caught and logged,
            // and the screen still shows without the side mode.
            try {
                WindowManagerEx.LayoutParamsEx windowManagerEx = new WindowManagerEx.LayoutParamsEx(attr);
                windowManagerEx.setDisplaySideMode(1);
            } catch (NoSuchMethodError | NoExtAPIException exception) {
                Log.e("handoff - ProjectionAudioLoadingActivity", "Get NoSuchMethodError or NoExtAPIException.");
            }
        }

        loadingView = View.inflate(this, R.layout.projection_video_loading_layout, null);
        setContentView(loadingView);
        Window awindow = getWindow();
        if (awindow == null) {
            Log.w("handoff - ProjectionAudioLoadingActivity", "window is null");
            // finish() only schedules closing, so the message text below is still set.
            finish();
        } else {
            // No-limits layout with transparent bars lets the loading view draw behind the status
            // and navigation bars.
            awindow.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            awindow.setStatusBarColor(0x00000000);
            awindow.setNavigationBarColor(0x00000000);
        }

        ((TextView) loadingView.findViewById(R.id.loading_message)).setText(getResources().getString(R.string.text_preparing_projection));
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Finishing on pause keeps the loading screen from lingering in the background; it must be
        // launched again to reappear.
        if (!isFinishing()) {
            finish();
        }
    }
}
