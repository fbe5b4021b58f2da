// Stand-in for zxing-android-embedded's CaptureActivity (AAR not served as a jar here): the scan screen with its prompt and no camera; Back returns RESULT_CANCELED.
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        barcodeScannerView = initializeContent();
        capture = new CaptureManager(this, barcodeScannerView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    /** Builds the screen and returns its scanner view. */
    protected DecoratedBarcodeView initializeContent() {
        DecoratedBarcodeView view = new DecoratedBarcodeView(this);
        setContentView(view);
        return view;
    }

    @Override
    public void onBackPressed() {
        capture.onBackPressed();
    }
}
