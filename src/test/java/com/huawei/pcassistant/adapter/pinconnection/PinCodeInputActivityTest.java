package com.huawei.pcassistant.adapter.pinconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.huawei.pcassistant.R;

import app.handoff.model.PairDevice;
import handoff.pin.PinConnManager;
import handoff.security.HiChainManager;
import handoff.source.SourcePinCallback;
import hichain.HiChainPcAdapter;
import util.HandoffSecurity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PinCodeInputActivityTest {
    private final List<String> entered = new ArrayList<>();

    @After
    public void tearDown() {
        PinConnManager.InstanceHolder.INSTANCE.listener = null;
    }

    private static ActivityController<PinCodeInputActivity> launch(String flag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PinCodeInputActivity.class);
        intent.putExtra("jumpActivity", flag);
        intent.putExtra("deviceTypeName", "MatePad");
        return Robolectric.buildActivity(PinCodeInputActivity.class, intent).setup();
    }

    private static void type(PinCodeInputActivity activity, String digits) {
        activity.codeLayout.getAuthCodedEdit().setText(digits);
    }

    private void listen() {
        PinConnManager.InstanceHolder.INSTANCE.listener = new PinConnManager.PinInputListener() {
            @Override
            public void onCodeEntered(String pinCode) {
                entered.add(pinCode);
            }

            @Override
            public void onCancelled() {
                entered.add("cancelled");
            }

            @Override
            public void onDismissed() {
            }
        };
    }

    @Test
    public void okIsEnabledOnlyAtSixDigitsAndHandsThePinOn() {
        listen();
        PinCodeInputActivity activity = launch("AUTH_PIN_INPUT").get();
        AlertDialog dialog = activity.dialog;
        assertTrue(dialog.isShowing());
        View ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());

        type(activity, "12345");
        assertFalse(ok.isEnabled());
        type(activity, "6");
        assertTrue(ok.isEnabled());

        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(((android.os.Handler) PinConnManager.InstanceHolder.INSTANCE.handler).getLooper()).idle();
        assertEquals(List.of("123456"), entered);
    }

    /** The phone's PIN entered before its HiChain client exists is kept for the PAKE start. */
    @Test
    public void aPinEnteredBeforeHiChainIsConnectedIsKeptForTheExchange() {
        HiChainPcAdapter adapter = HiChainPcAdapter.getInstance();
        HiChainManager hiChain = adapter.hiChainManager;
        String pin = adapter.pinCode;
        String securityPin = HandoffSecurity.pinCode;
        String peerId = adapter.peerDeviceId;
        adapter.hiChainManager = null;
        PinConnManager manager = PinConnManager.InstanceHolder.INSTANCE;
        try {
            manager.handlePinInputActivity(new PairDevice(), new SourcePinCallback());
            PinCodeInputActivity activity = launch("AUTH_PIN_INPUT").get();
            type(activity, "123456");
            activity.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(((android.os.Handler) manager.handler).getLooper()).idle();
            assertEquals("1234560000000000", adapter.pinCode);
            assertTrue(adapter.pinReady);
        } finally {
            adapter.hiChainManager = hiChain;
            adapter.pinCode = pin;
            adapter.pinReady = false;
            HandoffSecurity.pinCode = securityPin;
            adapter.peerDeviceId = peerId;
            manager.setInputingPin(false);
            manager.device = null;
        }
    }

    @Test
    public void cancelTellsTheListenerAndCloses() {
        listen();
        PinCodeInputActivity activity = launch("AUTH_PIN_INPUT").get();
        activity.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(((android.os.Handler) PinConnManager.InstanceHolder.INSTANCE.handler).getLooper()).idle();
        assertEquals(List.of("cancelled"), entered);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletingADigitDisablesOkAgainAndExtraDigitsAreDropped() {
        PinCodeInputActivity activity = launch("AUTH_PIN_INPUT").get();
        View ok = activity.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        type(activity, "1234567");
        assertEquals("123456", activity.codeLayout.getAuthCode());
        assertTrue(ok.isEnabled());
        activity.codeLayout.deleteLastCode();
        assertEquals("12345", activity.codeLayout.getAuthCode());
        assertFalse(ok.isEnabled());
    }

    /**
     * Plays the system's start of the next started screen: one declared single-top reaches the open
     * screen's onNewIntent; one declared standard is a new screen.
     */
    private ActivityController<PinCodeInputActivity> startNext(Application app,
            ActivityController<PinCodeInputActivity> open, List<PinCodeInputActivity> screens) throws Exception {
        Intent next = shadowOf(app).getNextStartedActivity();
        int mode = app.getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode;
        if (open != null && !open.get().isFinishing() && mode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            return open.pause().newIntent(next).resume();
        }
        ActivityController<PinCodeInputActivity> screen = Robolectric.buildActivity(PinCodeInputActivity.class, next).setup();
        screens.add(screen.get());
        return screen;
    }

    @Test
    public void wrongPinsReopenOneInputWithTheDeviceNameAndTheFlowClosesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PinConnManager manager = PinConnManager.InstanceHolder.INSTANCE;
        manager.context = app;
        // ConnectNotifyStateMachine.PinInputState keeps the device's type name here on entry
        manager.deviceName = "MatePad";
        listen();
        manager.handlePinInputActivity(new PairDevice(), manager.listener);
        // PinInputState's entry opens the input
        PinCodeInputActivity.launch(app, "AUTH_PIN_INPUT", manager.deviceName);
        List<PinCodeInputActivity> screens = new ArrayList<>();
        ActivityController<PinCodeInputActivity> open = startNext(app, null, screens);

        for (int i = 0; i < 4; i++) {
            HiChainPcAdapter.getInstance().callback.onPinVerifyResult(1);
            open = startNext(app, open, screens);
        }
        assertEquals(1, screens.size());
        PinCodeInputActivity activity = open.get();
        assertEquals(View.VISIBLE, activity.failTipsView.getVisibility());
        TextView title = activity.contentView.findViewById(R.id.main_title_view);
        assertEquals(app.getString(R.string.connect_to_title, "MatePad"), title.getText().toString());

        // the fifth wrong PIN gives up: no input again, and the flow closes the open one
        HiChainPcAdapter.getInstance().callback.onPinVerifyResult(1);
        assertNull(shadowOf(app).getNextStartedActivity());
        manager.removePinInputActivity();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(manager.isPinWaiting());

        // a new PIN input counts its wrong PINs afresh: its first one opens the input again
        manager.handlePinInputActivity(new PairDevice(), manager.listener);
        HiChainPcAdapter.getInstance().callback.onPinVerifyResult(1);
        assertEquals("AUTH_PIN_INPUT_AGAIN", shadowOf(app).getNextStartedActivity().getStringExtra("jumpActivity"));
        manager.setInputingPin(false);
    }

    @Test
    public void retryShowsTheFailTipAndAnUnknownFlagCloses() {
        PinCodeInputActivity again = launch("AUTH_PIN_INPUT_AGAIN").get();
        assertEquals(View.VISIBLE, again.failTipsView.getVisibility());
        assertEquals(again.getString(R.string.verification_failed_tips), again.failTipsView.getText().toString());

        PinCodeInputActivity first = launch("AUTH_PIN_INPUT").get();
        assertEquals(View.GONE, first.failTipsView.getVisibility());

        PinCodeInputActivity unknown = launch("SOMETHING_ELSE").get();
        assertTrue(unknown.isFinishing());
    }
}
