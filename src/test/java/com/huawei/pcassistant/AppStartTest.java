package com.huawei.pcassistant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.huawei.android.emcom.EmcomManagerEx;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.ui.MainActivity;

import app.handoff.dfx.NcDfxReporter;
import handoff.sdk.HandoffAppRegistryHolder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The Application starts through its process gate, then the launcher screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationStartsAndMainScreenLaunches() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof OneHopApplication);
        assertSame(app, OneHopApplication.instance);
        // The handoff service callback is handed to the system service at start.
        assertNotNull(HandoffAppRegistryHolder.getInstance().serviceCallback);
        assertSame(HandoffAppRegistryHolder.getInstance().serviceCallback,
                EmcomManagerEx.getInstance().handoffServiceCallback);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(android.R.id.content));
    }

    @Test
    public void connectionDfxEventReachesTheSystemReporter() throws Exception {
        // a pad's connection was confirmed on this phone
        NcDfxReporter.handleNcDfxSinkConfirmEvent("pad-phone");
        CountDownLatch handled = new CountDownLatch(1);
        NcDfxReporter.reportHandler.post(handled::countDown);
        assertTrue(handled.await(30, TimeUnit.SECONDS));

        assertTrue(ShadowLog.getLogsForTag("HiViewEx").stream()
                .anyMatch(log -> log.msg.contains("\"confirmDevice\":\"PAD\"")));
    }
}
