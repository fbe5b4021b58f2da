/*
 * Barcode capture screen that swaps in a smaller layout for the scanner view.
 */
package com.huawei.pcassistant.ui;

import com.huawei.pcassistant.R;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Capture screen that uses a small scanner layout.
 */
public class SmallCaptureActivity extends CaptureActivity {

    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.capture_small);
        // The scanner view is looked up by this id in capture_small, and the base class drives
        // scanning through the returned view.
        return (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
    }
}
