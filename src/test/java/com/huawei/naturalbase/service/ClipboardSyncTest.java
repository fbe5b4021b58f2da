package com.huawei.naturalbase.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import app.handoff.clip.HandoffClipChannelManager;
import app.handoff.service.ServiceCallback;
import app.message.tlv.ParserRegistry;
import app.message.tlv.TextMessage;
import app.tlv.TlvItem;

import com.huawei.naturalbase.shadows.ShadowNaturalBaseTransport;
import com.huawei.naturalbase.shadows.ShadowNaturalBaseTransport.SyncMessage;

import handoff5.HandoffClipChannelListener;
import handoff5.HandoffSessionRecord;
import handoff5.PcLogic;
import handoff5.SinkConnectionMonitor;
import protocol.BinaryMessage;
import singletons.SingletonHolder;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClipboardSyncTest {
    private static final String STORE_ID = "shenzhen_D2_4B36";

    /** No peer SGI value, as at an app start (a paired peer's may be left by another test class). */
    @Before
    public void noPeerSgiValue() {
        SingletonHolder.getInstance().delegate.postStatus(0, -1L, 0);
    }

    /** The next sync message to the PC that carries the key with a value. */
    private static SyncMessage nextWith(BlockingQueue<byte[]> toPc, String key) throws InterruptedException {
        for (byte[] data; (data = toPc.poll(30, TimeUnit.SECONDS)) != null; ) {
            SyncMessage message = ShadowNaturalBaseTransport.decode(data, data.length);
            if (message != null && message.entries.get(key) != null) {
                return message;
            }
        }
        throw new AssertionError("no sync of " + key + " reached the PC");
    }

    /** What the PC's store sends: a sync message on the clipboard channel. */
    private static void fromPc(HandoffClipChannelManager clip, String key, byte[] value) {
        BinaryMessage message = new BinaryMessage();
        message.data = ShadowNaturalBaseTransport.encode(STORE_ID, Collections.singletonMap(key, value));
        new HandoffClipChannelListener(clip).onModelMessage(message);
    }

    /** The phone's side of PC links: the device manager's monitor hears the businesses' reports (ignored here). */
    private static PcLogic pcLogic() {
        PcLogic logic = new PcLogic(Looper.getMainLooper(), (SinkConnectionMonitor) Proxy.newProxyInstance(
                ClipboardSyncTest.class.getClassLoader(), new Class<?>[] {SinkConnectionMonitor.class}, (proxy, method, args) -> null));
        // the device manager hands its sessions over
        logic.sessionRecords = new HandoffSessionRecord();
        return logic;
    }

    /** The clipboard channel of a PC link whose businesses have started. */
    private static HandoffClipChannelManager pcClipChannel() {
        PcLogic logic = pcLogic();
        int channelId = logic.getReverseBtConnectionChannel("pc");
        logic.startBusinesses(channelId);
        return (HandoffClipChannelManager) logic.channelRecords.get(channelId);
    }

    /** What goes to the PC on a clipboard channel, frame by frame. */
    private static ServiceCallback sentTo(BlockingQueue<byte[]> toPc) {
        return new ServiceCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onPacket(TlvItem item) {
                toPc.add(((BinaryMessage) item).data);
            }
        };
    }

    private static byte[] clipText(String text) {
        TextMessage message = new TextMessage();
        message.text = "ClipData.Item { T:" + text + " }";
        return ParserRegistry.getInstance().serialize(message);
    }

    @Test
    public void aPcChannelSyncsTheClipboardThroughTheStore() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        PcLogic logic = pcLogic();
        int channelId = logic.getReverseBtConnectionChannel("pc");

        logic.startBusinesses(channelId);

        // the businesses after the clipboard channel start too
        assertTrue(logic.coAuthManagers.containsKey(channelId));
        HandoffClipChannelManager clip = (HandoffClipChannelManager) logic.channelRecords.get(channelId);
        BlockingQueue<byte[]> toPc = new LinkedBlockingQueue<>();
        clip.handler = sentTo(toPc);

        // a copy on the phone is announced; the PC asks for it and gets the text
        clipboard.setPrimaryClip(ClipData.newPlainText("copy", "hello pc"));
        assertEquals("copy_status_android_txt",
                new String(nextWith(toPc, "copy_status").entries.get("copy_status"), UTF_8));
        fromPc(clip, "request_data", "request_data_windows".getBytes(UTF_8));
        assertArrayEquals(clipText("hello pc"), nextWith(toPc, "clipboard_data_android").entries.get("clipboard_data_android"));

        // the PC's copy lands in the store and the phone's clipboard
        fromPc(clip, "clipboard_data_windows", clipText("from the pc"));
        assertArrayEquals(clipText("from the pc"),
                NBClipboardManager.getInstance().naturalStore.getByteArray("clipboard_data_windows"));
        assertNotNull(clipboard.getPrimaryClip());
        assertEquals("from the pc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** A rich-text copy on the PC whose image chunk came empty still lands in the phone's clipboard. */
    @Test
    public void aPcRichTextCopyWithAnEmptyImageLandsInTheClipboard() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        HandoffClipChannelManager clip = pcClipChannel();
        clip.handler = () -> { };
        // html (tag 2), then an image (tag 3) of no bytes
        byte[] html = "<p>from the pc</p>".getBytes(UTF_8);
        ByteArrayOutputStream rich = new ByteArrayOutputStream();
        rich.write(2);
        rich.write(html.length);
        rich.write(html);
        rich.write(3);
        rich.write(0);

        fromPc(clip, "clipboard_data_windows", rich.toByteArray());

        assertEquals("<p>from the pc</p>", clipboard.getPrimaryClip().getItemAt(0).getHtmlText());
    }

    /**
     * An html copy of web pictures (a .webp link, tp= segments in the escaped query strings) goes
     * to the PC with the .webp link and the webp segment as jpg, and every other segment unchanged.
     */
    @Test
    public void anHtmlCopyReachesThePcWithItsWebpPicturesAsJpg() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        HandoffClipChannelManager clip = pcClipChannel();
        BlockingQueue<byte[]> toPc = new LinkedBlockingQueue<>();
        clip.handler = sentTo(toPc);

        SystemClock.sleep(1000);
        clipboard.setPrimaryClip(ClipData.newHtmlText("copy", "two pictures",
                "<p><img src=\"https://pics.example/a.webp\"><img src=\"https://pics.example/b?fmt=png&amp;tp=webp&amp;w=5\">"
                        + "<img src=\"https://pics.example/c?fmt=gif&amp;tp=wxgf&amp;w=5\"></p>"));
        assertEquals("copy_status_android_html",
                new String(nextWith(toPc, "copy_status").entries.get("copy_status"), UTF_8));
        fromPc(clip, "request_data", "request_data_windows".getBytes(UTF_8));
        String sent = new String(nextWith(toPc, "clipboard_data_android").entries.get("clipboard_data_android"), UTF_8);
        assertTrue(sent, sent.contains("<p><img src=\"https://pics.example/a.jpg\"><img src=\"https://pics.example/b?fmt=png&amp;tp=jpg&amp;w=5\">"
                + "<img src=\"https://pics.example/c?fmt=gif&amp;tp=wxgf&amp;w=5\"></p>"));
    }

    /**
     * A PC connecting while a copy's sync goes out to the PCs already connected (the first one's
     * link still busy with it): the sync goes on to the next PC.
     */
    @Test
    public void aPcConnectingWhileASyncGoesOutLeavesTheSyncWhole() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        PcLogic logic = pcLogic();
        int first = logic.getReverseBtConnectionChannel("pc");
        logic.startBusinesses(first);
        int second = logic.getReverseBtConnectionChannel("pc2");
        logic.startBusinesses(second);
        CountDownLatch sending = new CountDownLatch(1);
        CountDownLatch connected = new CountDownLatch(1);
        ((HandoffClipChannelManager) logic.channelRecords.get(first)).handler = new ServiceCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onPacket(TlvItem item) {
                byte[] data = ((BinaryMessage) item).data;
                SyncMessage message = ShadowNaturalBaseTransport.decode(data, data.length);
                if (message != null && message.entries.get("copy_status") != null) {
                    sending.countDown();
                    try {
                        connected.await(30, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        BlockingQueue<byte[]> toSecond = new LinkedBlockingQueue<>();
        ((HandoffClipChannelManager) logic.channelRecords.get(second)).handler = sentTo(toSecond);

        // The copy comes a while after any earlier clip (the clipboard tells clips apart by time).
        SystemClock.sleep(1000);
        clipboard.setPrimaryClip(ClipData.newPlainText("copy", "hello pcs"));
        assertTrue(sending.await(30, TimeUnit.SECONDS));
        logic.startBusinesses(logic.getReverseBtConnectionChannel("pc3"));
        connected.countDown();

        assertEquals("copy_status_android_txt",
                new String(nextWith(toSecond, "copy_status").entries.get("copy_status"), UTF_8));
    }
}
