package com.huawei.pcassistant.contentshare.intelligentlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.handoff.channel.ModelChannel;
import app.tlv.TlvItem;
import channel.BidirectionalChannel;
import com.huawei.hwddmp.sessionservice.Session;
import handoff11.HicomApi;
import handoff5.PcLogic;
import protocol.DeviceRecord;
import protocol.MessageFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.contentshare.pictureshare.ui.DialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntelligentLifeActivityTest {
    @Before
    public void setUp() {
        // a fresh device manager and device thread, as for a newly started app
        PcDeviceManager.instance = null;
    }

    @After
    public void tearDown() {
        PcDeviceManager.getInstance().ready = false;
    }

    @Test
    public void deleteDeviceIsConfirmedAndReported() {
        Application app = RuntimeEnvironment.getApplication();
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
        assertEquals(888, confirm.requestCode);

        // The user confirms in the dialog.
        shadow.receiveResult(confirm.intent, 111, new Intent().putExtra("isDelete", true));

        assertTrue(activity.isFinishing());
        assertEquals(222, shadow.getResultCode());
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

    @Test
    public void screenshotButtonAsksThePcForItsScreenshot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the PC's channel is up with its businesses; the PC reads what comes on the NFC share's frame
        PcLogic logic = new handoff5.PcDeviceManager(Looper.getMainLooper(), null).pcLogic;
        int channelId = logic.connectionManager.records.allocateChannel("11:22:33:44:55:66");
        logic.startBusinesses(channelId);
        List<byte[]> toPc = new ArrayList<>();
        BidirectionalChannel link = new BidirectionalChannel(null, null, true, null);
        link.attachSession(new Session("phone", "pc", "peer-1", true, 1L) {
            @Override
            public int sendBytes(byte[] data) {
                toPc.add(data);
                return 0;
            }
        });
        link.attachSession(new Session("phone", "pc", "peer-1", true, 2L));
        ModelChannel pcSide = new ModelChannel(link, MessageFactory.INSTANCE);
        logic.connectionManager.records.setModelChannel(channelId, HicomApi.getQueryFrame(), pcSide);
        IntelligentLifeActivity activity = Robolectric.buildActivity(IntelligentLifeActivity.class,
                new Intent(app, IntelligentLifeActivity.class)).setup().get();

        activity.screenshotsLayout.performClick();
        CountDownLatch handled = new CountDownLatch(1);
        PcDeviceManager.getInstance().handler.post(handled::countDown);
        assertTrue(handled.await(30, TimeUnit.SECONDS));

        List<TlvItem> received = new ArrayList<>();
        pcSide.setReceiver(received::add);
        link.receive(toPc.get(0));
        // the screenshot is business type 3, asked as a download to the phone
        DeviceRecord request = (DeviceRecord) received.get(0);
        assertEquals(3, request.top);
        assertEquals(2, request.kind);
    }
}
