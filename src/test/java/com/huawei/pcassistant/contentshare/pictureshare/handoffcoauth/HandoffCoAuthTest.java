/*
 * Tests the co-authentication pieces that serve a PC. The bound service must reject a caller that
 * is not the co-auth system service. The content provider's "appLock" call must turn unlock result
 * codes into error codes sent to the PC. Each test first creates a HandoffCoAuthManagerNew with
 * pcLink, whose onPacket puts every outgoing TlvItem into toPc; appLock then waits on that queue
 * for the packet the provider produced.
 */
package com.huawei.pcassistant.contentshare.pictureshare.handoffcoauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.handoff.service.ServiceCallback;
import app.tlv.TlvItem;
import protocol.IntMessage;

@RunWith(RobolectricTestRunner.class)
public class HandoffCoAuthTest {
    /**
     * A LinkedBlockingQueue accepts adds from any thread and its timed poll lets the test wait for
     * a packet produced off the test thread.
     */
    private final LinkedBlockingQueue<TlvItem> toPc = new LinkedBlockingQueue<>();

    private final ServiceCallback pcLink = new ServiceCallback() {
        @Override
        public void onFinish() {
        }

        @Override
        public void onPacket(TlvItem item) {
            toPc.add(item);
        }
    };

    @Test
    public void serviceRefusesAnUntrustedCaller() {
        Application app = RuntimeEnvironment.getApplication();
        new HandoffCoAuthManagerNew(app, "11:22:33:44:55:66", pcLink);
        Intent intent = new Intent("huawei.security.startreg").setClassName(app, HandoffCoAuthService.class.getName());
        HandoffCoAuthService service = Robolectric.buildService(HandoffCoAuthService.class, intent).create().get();

        // the co-auth system service is not the caller (nor installed with the platform's key)
        assertNull(service.onBind(intent));
        service.onResourcePoolConnected();
        // Besides refusing the bind, the service must not queue message 1 on its handler when the
        // resource pool connects.
        assertFalse(service.handler.hasMessages(1));
    }

    private int appLock(HandoffCoAuthProvider provider, int resultCode, int businessType) throws InterruptedException {
        Bundle extras = new Bundle();
        extras.putInt("resultCode", resultCode);
        extras.putInt("businessType", businessType);
        provider.call("appLock", null, extras);
        // Waits up to five seconds, so a provider that sends nothing costs the full timeout before
        // failing.
        TlvItem sent = toPc.poll(5, TimeUnit.SECONDS);
        // Integer.MIN_VALUE marks "no packet"; it equals none of the expected codes, so a missing
        // packet fails the assertEquals instead of throwing.
        return sent == null ? Integer.MIN_VALUE : ((IntMessage) sent).value;
    }

    @Test
    public void unlockResultsAreSentToThePcAsErrorCodes() throws Exception {
        new HandoffCoAuthManagerNew(RuntimeEnvironment.getApplication(), "11:22:33:44:55:66", pcLink);
        HandoffCoAuthProvider provider = Robolectric.setupContentProvider(HandoffCoAuthProvider.class);

        // Worked mapping: 264 with business type 0 gives -103, 520 gives -108, -1001 with business
        // type 1 gives -106, and an unlisted code such as 12345 falls through to -199.
        assertEquals(-103, appLock(provider, 264, 0));
        assertEquals(-108, appLock(provider, 520, 0));
        assertEquals(-106, appLock(provider, -1001, 1));
        assertEquals(-199, appLock(provider, 12345, 0));
        // Null extras must send nothing, so the short 200 ms poll is expected to come back empty.
        provider.call("appLock", null, null);
        assertNull(toPc.poll(200, TimeUnit.MILLISECONDS));
    }
}
