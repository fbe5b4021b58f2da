package com.huawei.pcassistant.collaboration.notify.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.pcassistant.R;

import app.handoff5.PhoneConnStateMachine;
import app.handoff5.RemoteDeviceInfo;
import app.trigger2.TriggerDispatcher;

import com.huawei.qrb.action.QSurveyActivity;
import com.huawei.pcassistant.collaboration.util.CollaborationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectAlertDialogTest {
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static ActivityController<ConnectAlertDialog> showFailure(Application app, String reason) {
        RemoteDeviceInfo device = new RemoteDeviceInfo();
        device.typeName = "MateBook";
        device.moduleId = "000005";
        device.label = reason;
        PhoneConnStateMachine.getInstance().startDialogActivity(app, 3, device);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ConnectAlertDialog.class.getName(), started.getComponent().getClassName());
        ActivityController<ConnectAlertDialog> controller =
                Robolectric.buildActivity(ConnectAlertDialog.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void connectFailureIsShownWithItsReason() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectAlertDialog activity = showFailure(app, "PEER_USER_CANCEL").get();

        assertTrue(activity.dialog.isShowing());
        List<String> shown = new ArrayList<>();
        texts(activity.dialogView, shown);
        assertTrue(shown.toString(), shown.contains("MateBook"));
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.title_text_connect_peer_user_cancel)));
    }

    @Test
    public void showIdDecidesRedrawAndClose() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ConnectAlertDialog> controller = showFailure(app, "PEER_USER_CANCEL");
        View first = controller.get().dialogView;

        // The same id again keeps the shown view.
        controller.pause().newIntent(new Intent().putExtra("DIALOG_SHOW_ID", 3)).resume();
        assertSame(first, controller.get().dialogView);
        assertFalse(controller.get().isFinishing());

        // Id 2 with a connecting reason redraws.
        controller.pause().newIntent(new Intent().putExtra("DIALOG_SHOW_ID", 2)
                .putExtra("CONNECT_REASON", "CONNECTING")).resume();
        assertNotSame(first, controller.get().dialogView);
        assertEquals(2, controller.get().showId);

        // Id 0 closes the dialog screen.
        controller.pause().newIntent(new Intent().putExtra("DIALOG_SHOW_ID", 0)).resume();
        assertTrue(controller.get().isFinishing());
    }

    /**
     * On a beta user's phone a connect failure offers the feedback bubble; tapping it opens the
     * survey, which lists the questions.
     */
    @Test
    public void betaUsersConnectFailureBubbleOpensTheSurveyWithItsQuestions() {
        Application app = RuntimeEnvironment.getApplication();
        TriggerDispatcher dispatcher = TriggerDispatcher.instance;
        int mode = TriggerDispatcher.mode;
        CollaborationManager manager = CollaborationManager.instance;
        ShadowSystemProperties.override("ro.logsystem.usertype", "3");
        // The dispatcher reads the user type when it is built, so the dialog builds it anew.
        TriggerDispatcher.instance = null;
        CollaborationManager.instance = null;
        try {
            showFailure(app, "CONNECT_REASON_CONNECT_FAILED");
            PopupWindow bubble = shadowOf(app).getLatestPopupWindow();
            List<String> shown = new ArrayList<>();
            texts(bubble.getContentView(), shown);
            assertEquals(Collections.singletonList(app.getString(R.string.phone_pc_bubble_text)), shown);

            bubble.getContentView().performClick();
            Intent survey = shadowOf(app).getNextStartedActivity();
            assertEquals(QSurveyActivity.class.getName(), survey.getComponent().getClassName());
            QSurveyActivity page = Robolectric.buildActivity(QSurveyActivity.class, survey).setup().get();
            shown.clear();
            texts(page.contentLayout, shown);
            assertTrue(shown.toString(), shown.contains("1." + app.getString(R.string.phone_pc_connect_fail_question_1)));
        } finally {
            ShadowSystemProperties.override("ro.logsystem.usertype", null);
            TriggerDispatcher.instance = dispatcher;
            TriggerDispatcher.mode = mode;
            CollaborationManager.instance = manager;
        }
    }
}
