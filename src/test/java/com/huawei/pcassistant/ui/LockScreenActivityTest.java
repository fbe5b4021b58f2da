package com.huawei.pcassistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.WindowManager;
import android.widget.TextView;

import com.huawei.pcassistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "PC connected" notice over the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {
    @Test
    public void noticeNamesTheConnectedPcShowsOverTheKeyguardAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("coffee_mate_preference", 0).edit()
                .putString("key_remote_paired_devices_name", "Office PC").commit();

        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class).setup().get();

        TextView info = activity.findViewById(R.id.connect_device_info);
        assertEquals(app.getString(R.string.pc_connect_phone_info, "Office PC"), info.getText().toString());
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        activity.findViewById(R.id.close_iv).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAPairedPcTheNoticeSaysTheAppIsRunning() {
        Application app = RuntimeEnvironment.getApplication();
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        TextView info = activity.findViewById(R.id.connect_device_info);
        assertEquals(app.getString(R.string.pcassistant_is_running), info.getText().toString());
    }
}
