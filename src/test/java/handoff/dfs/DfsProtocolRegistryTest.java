package handoff.dfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.handoff8.HandoffDFSOpenFileResponse;
import app.tlv.TlvItem;

@RunWith(RobolectricTestRunner.class)
public class DfsProtocolRegistryTest {
    @Test
    public void openFileResponseRoundTripsAndUnknownTagsGiveNull() {
        byte[] bytes;
        HandoffDFSOpenFileResponse response = new HandoffDFSOpenFileResponse();
        response.fileId = 41;
        response.filePath = "/mnt/hmdfs/plan.docx";
        bytes = ProtocolRegistry.instance.encode(response);
        TlvItem answer = ProtocolRegistry.instance.decode(bytes, bytes.length, 0);
        assertTrue(answer instanceof HandoffDFSOpenFileResponse);
        assertEquals(41, ((HandoffDFSOpenFileResponse) answer).fileId);
        assertEquals("/mnt/hmdfs/plan.docx", ((HandoffDFSOpenFileResponse) answer).filePath);

        // a tag the DFS table does not hold decodes to nothing
        bytes[0] = 0x05;
        assertNull(ProtocolRegistry.instance.decode(bytes, bytes.length, 0));
    }
}
