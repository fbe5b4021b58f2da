// Stand-in for zxing-android-embedded's CaptureManager (AAR not served as a jar here): reads the scan request and shows its prompt; with no camera nothing is decoded, Back cancels.
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

public class CaptureManager {
    private static final String TAG = "CaptureManager";
    static final String DEFAULT_PROMPT = "Place a barcode inside the viewfinder rectangle to scan it.";

    private final Activity activity;
    private final DecoratedBarcodeView barcodeView;

    public CaptureManager(Activity activity, DecoratedBarcodeView barcodeView) {
        this.activity = activity;
        this.barcodeView = barcodeView;
    }

    public void initializeFromIntent(Intent intent, Bundle savedInstanceState) {
        String prompt = DEFAULT_PROMPT;
        if (intent != null) {
            if (intent.getBooleanExtra("SCAN_ORIENTATION_LOCKED", true)) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
            if (intent.hasExtra("PROMPT_MESSAGE")) {
                prompt = intent.getStringExtra("PROMPT_MESSAGE");
            }
        }
        if (barcodeView != null) {
            barcodeView.setStatusText(prompt);
        }
    }

    /** Starts decoding; without a camera no code is ever found. */
    public void decode() {
        Log.i(TAG, "no camera: waiting for the user to cancel");
    }

    /** The scan ends without a result. */
    public void onBackPressed() {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
