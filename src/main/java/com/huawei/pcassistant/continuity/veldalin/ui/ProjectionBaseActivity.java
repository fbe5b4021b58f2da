/*
 * Acts as a short-lived launcher that reads the request intent and ui type from the
 * ProjectionUiState singleton, not from its own launch intent, and starts one of four projection
 * activities: connecting, common dialog, searching or loading. Selected extras are copied from the
 * stored request intent to the target intent. Each target is started with
 * FLAG_ACTIVITY_SINGLE_TOP, so an instance already on top receives the new intent through
 * onNewIntent. This activity finishes itself as soon as it is paused, typically when the started
 * activity comes to the front.
 */
package com.huawei.pcassistant.continuity.veldalin.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.huawei.pcassistant.R;

import app.projection.DialogWindowUtils;

import projection.ui.ProjectionUiState;

import util.LogUtils;

/** Starts the projection ui activity matching the stored ui type. */
public class ProjectionBaseActivity extends Activity {
    private static final String TAG = "VeldaLin:ProjectionBaseActivity";
    // intent stored in the projection ui state
    public Intent requestIntent;
    // target intent to start
    public Intent jumpIntent;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogUtils.logInfo(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog);
        DialogWindowUtils.applyTransparentWindow(this);

        // Both values must be stored in ProjectionUiState before this activity is launched. If
        // either is null, onCreate returns after the window setup and no target is started,
        // leaving only the pause handler to finish this activity.
        requestIntent = ProjectionUiState.getInstance().intent;
        if (requestIntent == null) {
            Log.w(TAG, "getIntent is null");
            return;
        }
        String startUiType = ProjectionUiState.getInstance().uiStatus;
        if (startUiType == null) {
            Log.w(TAG, "startUiType is null");
            return;
        }
        LogUtils.checkModuleLoggable(TAG);
        if (isInMultiWindowMode()) {
            LogUtils.logInfo(TAG, "The activity is in multiWindow mode, finish");
            if (!isFinishing()) {
                LogUtils.logInfo(TAG, "Finish activity");
                finish();
            }
        }

        // The ui type is matched case-sensitively. For example "startCommonActivity" builds an
        // intent for ProjectionCommonActivity, while an unrecognised value starts nothing and only
        // logs an error.
        switch (startUiType) {
            // connecting
            case "startConnectingActivity":
                jumpIntent = new Intent(ProjectionBaseActivity.this, ProjectionConnectingActivity.class);
                // get tv name, set to intent
                String connectingTvName = requestIntent.getStringExtra("key_connecting_tv_name");
                if (connectingTvName == null) {
                    Log.w(TAG, "connectingTvName is null");
                    // A missing name is replaced with an empty string so the connecting screen
                    // always receives the extra.
                    connectingTvName = "";
                }
                jumpIntent.putExtra("key_connecting_tv_name", connectingTvName);
                // start Activity
                jumpIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(jumpIntent);
                break;
            case "startCommonActivity":
                jumpIntent = new Intent(ProjectionBaseActivity.this, ProjectionCommonActivity.class);
                String commonJumpFlag = requestIntent.getStringExtra("jumpActivity");
                // Without the jumpActivity extra the common activity would show no dialog, so
                // nothing is started in that case.
                if (commonJumpFlag == null) {
                    Log.w(TAG, "commonJumpFlag is null");
                } else {
                    jumpIntent.putExtra("jumpActivity", commonJumpFlag);
                    if ("showProjectionFailedDialog".equals(commonJumpFlag)) {
                        // get failed dialog type, set to intent
                        String dialogType = requestIntent.getStringExtra("key_failed_dialog_type");
                        if (dialogType == null) {
                            Log.w(TAG, "dialogType is null");
                            // This is the same fallback type that
                            // ProjectionCommonActivity.showFailedDialog applies, so the default
                            // failed message is shown.
                            dialogType = "type_default_projection_failed";
                        }
                        jumpIntent.putExtra("key_failed_dialog_type", dialogType);
                    }
                    if ("showProjectionConfirmDialog".equals(commonJumpFlag)) {
                        // Defaults to false when the request carries no such extra, which selects
                        // the plain confirm dialog rather than the custom layout.
                        boolean isSmartDisplay = requestIntent.getBooleanExtra(
                                "isSmartDisplay", false);
                        jumpIntent.putExtra("isSmartDisplay", isSmartDisplay);
                    }
                    // start Activity
                    jumpIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(jumpIntent);
                }
                break;
            case "startSearchingActivity":
                // The searching and loading screens need no extras from the request.
                Intent searchingIntent = new Intent(ProjectionBaseActivity.this, ProjectionSearchingActivity.class);
                // start Activity
                searchingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(searchingIntent);
                break;
            case "startLoadingActivity":
                Intent loadingIntent = new Intent(ProjectionBaseActivity.this, ProjectionLoadingActivity.class);
                // start Activity
                loadingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(loadingIntent);
                break;
            default:
                Log.e(TAG, "unknown flag");
                break;
        }
    }

    @Override
    public final void onPause() {
        LogUtils.checkModuleLoggable(TAG);
        super.onPause();
        // Pausing means another activity, usually the one just started, has come forward, and
        // finishing here keeps this launcher out of the back stack.
        if (!isFinishing()) {
            LogUtils.checkModuleLoggable(TAG);
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        LogUtils.logInfo(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        LogUtils.checkModuleLoggable(TAG);
        super.onResume();
    }
}
