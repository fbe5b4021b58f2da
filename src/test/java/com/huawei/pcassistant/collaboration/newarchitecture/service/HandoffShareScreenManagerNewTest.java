package com.huawei.pcassistant.collaboration.newarchitecture.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.handoff.service.ServiceCallback;
import app.tlv.TlvItem;
import handoff5.PcDeviceManager;
import handoff5.ShareScreenCommandListener;
import protocol.IntMessage;
import protocol.RecordMessage;

@RunWith(RobolectricTestRunner.class)
public class HandoffShareScreenManagerNewTest {
    @Test
    public void shareScreenStartFromThePcIsAcknowledgedAndRecordsTheChosenApp() throws Exception {
        // the PC link holds the connection logic while the PC is connected
        new PcDeviceManager(Looper.getMainLooper(), null);
        List<TlvItem> toPc = new ArrayList<>();
        HandoffShareScreenManagerNew manager = new HandoffShareScreenManagerNew(RuntimeEnvironment.getApplication(), 1,
                new ServiceCallback() {
                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onPacket(TlvItem item) {
                        toPc.add(item);
                    }
                }, false);
        RecordMessage request = new RecordMessage();
        request.id = 0;
        request.name = "com.example.app";
        request.count = 2;
        request.mode = 1;

        new ShareScreenCommandListener(0, manager).onModelMessage(request);
        CountDownLatch handled = new CountDownLatch(1);
        manager.mPcHandler.post(handled::countDown);
        assertTrue(handled.await(30, TimeUnit.SECONDS));

        assertEquals(1, toPc.size());
        assertEquals(0, ((IntMessage) toPc.get(0)).value);
        assertEquals("com.example.app", manager.castName);
        assertEquals(2, manager.castCount);
        assertEquals(1, manager.castMode);
    }
}
