// Stand-in for zxing-android-embedded's IntentIntegrator (AAR not served as a jar here): starts the scanner activity for a result and reads the scan back from the result intent.
package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.Intent;

import com.journeyapps.barcodescanner.CaptureActivity;

public class IntentIntegrator {
    /** The request code the scan is started with. */
    public static final int REQUEST_CODE = 0x0000c0de;

    public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    public static final String EXTRA_RESULT = "SCAN_RESULT";
    public static final String EXTRA_RESULT_FORMAT = "SCAN_RESULT_FORMAT";
    public static final String EXTRA_ORIENTATION_LOCKED = "SCAN_ORIENTATION_LOCKED";

    private final Activity activity;
    private Class<?> captureActivity = CaptureActivity.class;
    private boolean orientationLocked = true;

    public IntentIntegrator(Activity activity) {
        this.activity = activity;
    }

    public final IntentIntegrator setOrientationLocked(boolean locked) {
        this.orientationLocked = locked;
        return this;
    }

    public IntentIntegrator setCaptureActivity(Class<?> captureActivity) {
        this.captureActivity = captureActivity;
        return this;
    }

    /** Starts the capture activity for REQUEST_CODE. */
    public final void initiateScan() {
        Intent intent = new Intent(activity, captureActivity);
        intent.setAction(ACTION_SCAN);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_ORIENTATION_LOCKED, orientationLocked);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * The scan carried by a result for REQUEST_CODE, with null contents when cancelled; null for any
     * other request.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return new IntentResult(intent.getStringExtra(EXTRA_RESULT), intent.getStringExtra(EXTRA_RESULT_FORMAT));
        }
        return new IntentResult(null, null);
    }
}
