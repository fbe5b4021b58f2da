package com.huawei.pcassistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.service.MainService;
import com.huawei.pcassistant.util.ConnectionSettings;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen's scan button opens the small QR scanner; Back returns no scan. */
@RunWith(RobolectricTestRunner.class)
public class SmallCaptureActivityTest {
    @Test
    public void scanButtonOpensTheSmallScannerLayout() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectionSettings.setNeedShowTerms(false, app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The system binds the app's own MainService, as on the phone.
        IBinder binder = Robolectric.buildService(MainService.class).create().get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), binder);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.activity_qrcodescan).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(SmallCaptureActivity.class.getName(), scan.getComponent().getClassName());

        SmallCaptureActivity capture = Robolectric.buildActivity(SmallCaptureActivity.class, scan).setup().get();
        assertTrue(capture.findViewById(R.id.zxing_barcode_scanner) instanceof DecoratedBarcodeView);

        capture.onBackPressed();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
    }
}
