package com.huawei.pcassistant.continuity.selrario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.pcassistant.R;

import app.notify.HandoffDeviceInfo;
import bluetooth.selrario.BluetoothAudioConnectManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectDevicesActivityTest {
    @After
    public void tearDown() {
        SelraRioViewManager.InstanceHolder.instance.notifyInfo = null;
        SelraRioViewManager.InstanceHolder.instance.connectActivity = null;
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The audio-cast view manager asks whether to connect a found speaker (show id 1). */
    private static ActivityController<ConnectDevicesActivity> askToConnect(Application app) {
        SelraRioViewManager manager = SelraRioViewManager.InstanceHolder.instance;
        manager.context = app;
        manager.connectActivity = null;
        HandoffDeviceInfo info = new HandoffDeviceInfo();
        info.setmLayoutType("00001C");
        info.setmShowId(1);
        info.setmDevicesName("Living Room Speaker");
        manager.notifyInfo = info;

        manager.startOrUpdateConnectDialog();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ConnectDevicesActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<ConnectDevicesActivity> screen = Robolectric.buildActivity(ConnectDevicesActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void speakerConnectDialogShowsTheDevice() {
        ConnectDevicesActivity activity = askToConnect(RuntimeEnvironment.getApplication()).get();

        assertTrue(activity.dialog.isShowing());
        List<String> shown = texts(activity.dialogView, new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Living Room Speaker"));
    }

    @Test
    public void buttonsConnectOrCancel() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectDevicesActivity activity = askToConnect(app).get();
        List<String> calls = new ArrayList<>();
        activity.actionCallback = new ConnectDevicesActivity.ActionCallback() {
            @Override
            public void onResult(int result) {
                calls.add("result " + result);
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onConnect() {
                calls.add("connect");
            }
        };

        // Connect keeps the dialog and moves it to the connecting view (show id 2).
        activity.receiver.onReceive(activity, new Intent("com.huawei.pcassistant.dialog_right_button"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.notifyInfo.getShowId());
        assertFalse(activity.isFinishing());

        // Cancel reports the button's id and closes.
        activity.receiver.onReceive(activity, new Intent("com.huawei.pcassistant_dialog_left_button")
                .putExtra("com.huawei.pcassistant_dialog_left_button", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("connect", "result 1"), calls);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void speakerResultAfterTheUserLeftTheScreenLetsItFinish() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAudioConnectManager.getInstance().isConnecting = false;
        SelraRioViewManager.InstanceHolder.instance.init(app, 1);
        try {
            ActivityController<ConnectDevicesActivity> screen = askToConnect(app);
            // the user goes home: the stop dismisses the dialog and finishes the screen
            screen.pause().stop();
            shadowOf(Looper.getMainLooper()).idle();

            // the speaker's connect result arrives before the screen is destroyed
            BluetoothAudioConnectManager.getInstance().audioConnectProcess.onConnectResult(0, 0, false, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.get().isFinishing());
        } finally {
            SelraRioViewManager.InstanceHolder.instance.deInit();
        }
    }

    /** Connect is pressed once the speaker's address has been dropped: the dialog shows the failed connect. */
    @Test
    public void connectWithNoSpeakerAddressShowsTheFailure() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAudioConnectManager audio = BluetoothAudioConnectManager.getInstance();
        audio.isConnecting = false;
        audio.setBluetoothMacAddress(null);
        audio.init(app);
        SelraRioViewManager manager = SelraRioViewManager.InstanceHolder.instance;
        manager.init(app, 1);
        try {
            ConnectDevicesActivity activity = askToConnect(app).get();
            activity.receiver.onReceive(activity, new Intent("com.huawei.pcassistant.dialog_right_button"));
            shadowOf(manager.handler.getLooper()).idle();
            shadowOf(audio.handler.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(4, manager.notifyInfo.getShowId());
        } finally {
            audio.handler.removeCallbacksAndMessages(null);
            audio.isConnecting = false;
            manager.deInit();
        }
    }
}
