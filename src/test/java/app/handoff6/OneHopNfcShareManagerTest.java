/*
 * Checks that a status report from OneHopNfcShareManager uses the WPS share file's progress only
 * once. Two identical sendNfcShareStatus calls each send one DeviceRecord to the callback. The
 * first record carries the WPS values (2 and "50"). The second record falls back to 1 and "1".
 */
package app.handoff6;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.handoff.service.ServiceCallback;
import app.tlv.TlvItem;
import protocol.DeviceRecord;
import protocol.WpsShareFile;

@RunWith(RobolectricTestRunner.class)
public class OneHopNfcShareManagerTest {
    @Test
    public void transferStateToThePcUsesTheWpsProgressOnce() {
        // This list collects the packets that the manager hands to onPacket for the PC.
        List<TlvItem> toPc = new ArrayList<>();
        OneHopNfcShareManager manager = new OneHopNfcShareManager(RuntimeEnvironment.getApplication(), new ServiceCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onPacket(TlvItem item) {
                toPc.add(item);
            }
        });
        manager.setWpsShareFile(new WpsShareFile("/sdcard/a.docx", 2, "50", 1, 0));

        manager.sendNfcShareStatus(2, 3, "a.docx", 0);
        // This repeat has the same arguments, so any difference between the two records comes from
        // state kept after the first call.
        manager.sendNfcShareStatus(2, 3, "a.docx", 0);

        assertEquals(2, toPc.size());
        DeviceRecord first = (DeviceRecord) toPc.get(0);
        DeviceRecord second = (DeviceRecord) toPc.get(1);
        assertEquals(2, first.kind);
        assertEquals(3, first.left);
        assertEquals("a.docx", first.label);
        // bottom is -1 while the last argument was 0.
        assertEquals(-1, first.bottom);
        assertEquals(2, first.right);
        assertEquals("50", first.title);
        assertEquals(1, second.right);
        assertEquals("1", second.title);
    }
}
