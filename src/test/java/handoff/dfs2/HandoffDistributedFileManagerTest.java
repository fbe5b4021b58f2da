package handoff.dfs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.handoff.service.ServiceCallback;
import app.handoff8.HandoffDFSOpenFileRequest;
import app.tlv.TlvItem;
import handoff.dfs.ProtocolRegistry;

@RunWith(RobolectricTestRunner.class)
public class HandoffDistributedFileManagerTest {
    /** Asking the PC to open a file sends an open-file request that encodes and decodes through the DFS registry. */
    @Test
    public void sendFileMessageSendsAnOpenFileRequestToThePeer() {
        DistributedFileThread.instance = null;
        HandoffDistributedFileManager manager = new HandoffDistributedFileManager();
        // as the DFS business start does when the PC accepts the distributed file service
        manager.transferTask = new CallbackHolder(manager.transferCallback);
        List<TlvItem> packets = new ArrayList<>();
        manager.channelSessions.put(manager.pendingState, new ServiceCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onPacket(TlvItem item) {
                packets.add(item);
            }
        });

        manager.sendFileMessage("/storage/emulated/0/Download/plan.docx", 2, "application/msword");
        shadowOf(manager.handler.getLooper()).idle();

        assertEquals(1, packets.size());
        byte[] bytes = ProtocolRegistry.instance.encode(packets.get(0));
        TlvItem decoded = ProtocolRegistry.instance.decode(bytes, bytes.length, 0);
        assertTrue(decoded instanceof HandoffDFSOpenFileRequest);
        HandoffDFSOpenFileRequest request = (HandoffDFSOpenFileRequest) decoded;
        assertEquals("/storage/emulated/0/Download/plan.docx", request.fileName);
        assertEquals(2, request.openMode);
        assertEquals("application/msword", request.filePath);
    }
}
