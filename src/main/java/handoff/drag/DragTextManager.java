/*
 * Moves dragged text between devices. handleDragText unpacks an incoming frame, sends drag events
 * 1 to 4 at the given point with the text as plain-text clip data, and reports the drop to the
 * metrics managers. sendDragText packs the text as UTF-16 bytes, with an optional shadow image,
 * into a length-prefixed frame and sends it on transferChannel. transferChannel must be assigned
 * before any send.
 */
package handoff.drag;

import android.content.ClipData;
import android.content.ClipDescription;
import android.graphics.Bitmap;
import android.util.Log;

import app.device.DragDataReportManager;
import app.metrics.ChannelDataListener;
import app.metrics.DragDropReportManager;
import app.handoff16.HandoffUtils;
import handoff4.PadCommonUtils;
import dragdrop.transfer.DragFileManager;

import util.LogUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class DragTextManager {
    private static final String TAG = "HANDoff-DragTextMgr";
    public static DragDataReportManager dragState =
            DragDataReportManager.getInstance();
    /**
     * Outgoing channel; while it is null, sendDragText logs and drops the text.
     */
    public static ChannelDataListener transferChannel;

    /**
     * Drag text把UTF-16字节格式放到剪切板
     *
     * @param data Drag text的字节数组
     */
    public static void handleDragText(byte[] data) {
        LogUtils.logInfo(TAG, "onDragText");
        // Frame layout: one leading byte, then ints x, y and text length at offsets 1, 5 and 9,
        // then UTF-16LE text from offset 13.
        if (data == null || data.length < 13) {
            Log.e(TAG, "drag text data is too short");
            return;
        }
        int x = 0;
        int y = 0;
        int textLength = 0;
        try {
            x = HandoffUtils.readInt(data, 1);
            y = HandoffUtils.readInt(data, 5);
            textLength = HandoffUtils.readInt(data, 9);
        } catch (NumberFormatException unused) {
            Log.e(TAG, "occurs NumberFormatException");
        }
        // The length counts bytes and must fit after the 13-byte header: a 20-byte frame allows at
        // most 20 - 13 = 7.
        if (textLength < 0 || textLength > data.length - 13) {
            Log.e(TAG, "drag text length is out of range");
            return;
        }
        int displayId = (DragFileManager.getDisplayId());
        ClipData.Item item = new ClipData.Item(new String(data, 13, textLength, StandardCharsets.UTF_16LE));
        ClipData clipData = new ClipData(new ClipDescription("drag text", new String[]{"text/plain"}), item);

        // All four event types go out in order with the same point, display and clip.
        short DragEventType = 1;
        HandoffUtils.sendDragEvent(DragEventType, x, y, displayId, clipData);
        DragEventType = 2;
        HandoffUtils.sendDragEvent(DragEventType, x, y, displayId, clipData);
        DragEventType = 3;
        HandoffUtils.sendDragEvent(DragEventType, x, y, displayId, clipData);
        DragEventType = 4;
        HandoffUtils.sendDragEvent(DragEventType, x, y, displayId, clipData);

        // Both times are taken now, so the summary records the drop with no duration.
        dragState.reset();
        dragState.startTime = System.currentTimeMillis();
        dragState.endTime = System.currentTimeMillis();
        dragState.dragDirection = 2;
        dragState.dragDropErrorType = 0;
        dragState.dropMode = 0;
        dragState.fileTypes = "text";
        dragState.reportSummaryEvent();
        if (PadCommonUtils.isDesktopMode()) {
            // In desktop mode, the text's byte count and the foreground package are also reported.
            DragDropReportManager.getInstance().setTransferTextMsg(textLength);
            DragDropReportManager.getInstance().setDropPackage(PadCommonUtils.getCurrentPackageName());
            DragDropReportManager.getInstance().
                    reportCastData("text", 2);
        }
    }

    /**
     * 向传输通道发送要Drag的文字
     *
     * @param text  Drag的文字
     * @param shadow drag shadow图
     */
    public static void sendDragText(String text, Bitmap shadow) {
        if (transferChannel == null) {
            Log.e(TAG, "transfer channel is null!");
            return;
        }
        DragTextPayload dragTextPayload;
        if (shadow != null) {
            byte[] shadowBytes = HandoffUtils.bitmapToBytes(shadow);
            byte[] text16le = HandoffUtils.stringToUtf16Bytes(text);
            dragTextPayload = new DragTextPayload(text16le, shadowBytes);
        } else {
            LogUtils.logInfo(TAG, "shadowBitmap is empty!");
            byte[] text16le = HandoffUtils.stringToUtf16Bytes(text);
            dragTextPayload = new DragTextPayload(text16le);
        }

        // Frame size is a 4-byte text length, the text, a 4-byte shadow length and the shadow.
        // Example: 6 text bytes and no shadow give 4 + 6 + 4 = 14 bytes, with 0 written as the
        // shadow length.
        int length = 4 + (dragTextPayload.mText == null ? 0 : dragTextPayload.mText.length) + 4;
        if (dragTextPayload.mShadow != null) {
            length += dragTextPayload.mShadow.length;
        }

        ByteBuffer allocate = ByteBuffer.allocate(length);
        // ByteBuffer writes ints big-endian by default.
        allocate.putInt(dragTextPayload.mText != null ? dragTextPayload.mText.length : 0);

        if (dragTextPayload.mText != null) {
            allocate.put(dragTextPayload.mText);
        }

        allocate.putInt(dragTextPayload.mShadow != null ? dragTextPayload.mShadow.length : 0);

        if (dragTextPayload.mShadow != null) {
            allocate.put(dragTextPayload.mShadow);
        }

        transferChannel.send((short) 0xa6, allocate.array());
    }
}
