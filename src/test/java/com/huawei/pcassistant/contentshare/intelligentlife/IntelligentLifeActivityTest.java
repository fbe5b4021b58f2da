/*
 * Exercises IntelligentLifeActivity under both ready states of the shared PcDeviceManager, which
 * tearDown resets to false. With ready set and a delete request, the activity stores the device id
 * and opens DialogActivity for result with request code 888. When that dialog returns 111 with
 * isDelete true, the activity finishes with result 222 and an int isDelete of 1. With ready
 * cleared, it shows the not-connected text, hides the disconnect text and makes the screenshot and
 * file layouts non-clickable.
 */
package com.huawei.pcassistant.contentshare.intelligentlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.contentshare.pictureshare.ui.DialogActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntelligentLifeActivityTest {
    @After
    public void tearDown() {
        // ready lives on a process-wide singleton, so resetting it keeps one test's state from
        // leaking into the next.
        PcDeviceManager.getInstance().ready = false;
    }

    @Test
    public void deleteDeviceIsConfirmedAndReported() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the activity is built so its start-up already sees a ready manager.
        PcDeviceManager.getInstance().ready = true;
        // The smart-home router starts the screen like this for a delete request.
        Intent intent = new Intent().setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("deleteFlag", true).putExtra("deviceId", "pc-0042")
                .setClass(app, IntelligentLifeActivity.class);
        IntelligentLifeActivity activity = Robolectric.buildActivity(IntelligentLifeActivity.class, intent).setup().get();

        assertEquals("pc-0042", PcDeviceManager.getInstance().localDeviceId);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult confirm = shadow.getNextStartedActivityForResult();
        assertEquals(DialogActivity.class.getName(), confirm.intent.getComponent().getClassName());
        assertEquals("showAILifeDeleteDeviceDialog", confirm.intent.getStringExtra("jumpActivity"));
        // 888 is the request code the activity uses for the confirm dialog; the result below is
        // delivered against the same started intent.
        assertEquals(888, confirm.requestCode);

        // The user confirms in the dialog.
        shadow.receiveResult(confirm.intent, 111, new Intent().putExtra("isDelete", true));

        assertTrue(activity.isFinishing());
        assertEquals(222, shadow.getResultCode());
        // The boolean isDelete from the dialog comes back as the int 1 in the activity's own
        // result; -1 as the default separates a missing extra from 0.
        assertEquals(1, shadow.getResultIntent().getIntExtra("isDelete", -1));
    }

    @Test
    public void disconnectedPcGreysOutTheActions() {
        Application app = RuntimeEnvironment.getApplication();
        PcDeviceManager.getInstance().ready = false;
        IntelligentLifeActivity activity = Robolectric.buildActivity(IntelligentLifeActivity.class,
                new Intent(app, IntelligentLifeActivity.class)).setup().get();

        assertEquals(app.getString(R.string.device_not_connected), activity.connectStatusText.getText().toString());
        assertEquals(View.GONE, activity.disconnectText.getVisibility());
        assertFalse(activity.screenshotsLayout.isClickable());
        assertFalse(activity.getFileLayout.isClickable());
        assertFalse(activity.isFinishing());
    }
}
