/*
 * Carries input-method focus state between the phone and a connected PC. Local input events arrive
 * through the ReflectListener methods, and each one becomes a type-1 focus frame that
 * notifyEditFocusChange builds and sends. Bytes from the PC arrive in onData. Those bytes either
 * forward typed text to the input method or freeze and unfreeze the focus window through
 * freezeFocusWindow. The focusState field is written only by onData, and it lets onOperateOnPhone
 * skip a freeze the PC has already requested.
 */
package com.huawei.pcassistant.collaboration.newarchitecture.ime;

import static app.handoff2.TextHelper.startBuilder;
import static app.handoff2.TextHelper.logDebugBuilderInt;
import static app.handoff2.TextHelper.logWarnBuilderInt;
import static util.LogUtils.checkModuleLoggable;
import static util.LogUtils.logInfo;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.CursorAnchorInfo;

import com.huawei.android.app.WindowManagerEx;
import com.huawei.android.view.inputmethod.InputMethodManagerEx;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.pcassistant.collaboration.ime.FocusPayload;
import com.huawei.pcassistant.collaboration.ime.FrameHeader;
import com.huawei.pcassistant.collaboration.ime.ImeFrame;
import com.huawei.pcassistant.collaboration.ime.ImeMessage;
import com.huawei.pcassistant.collaboration.ime.TextPayload;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import com.huawei.dmsdpsdk.PcAdapter;
import app.handoff10.ByteDataListener;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * IME消息推送机制相关接收处理类<br>
 */
public final class ImeStatusSyncMgrNew implements ByteDataListener {
    private static final String TAG = "HANDoff-ImeStatusSyncMgrNew";

    /**
     * Target device for outgoing frames. notifyEditFocusChange sends only while both this field
     * and pcAdapter are non-null; otherwise the frame is built, logged as not sent, and dropped.
     */
    public DMSDPDevice device;

    public PcAdapter pcAdapter;

    public ReflectListener reflectListener = new ReflectListener();

    /**
     * Last focus state received from the PC in onData. notifyEditFocusChange takes a parameter
     * with the same name, so sending a state never changes this field.
     */
    public byte focusState = 0;

    /**
     * Entry points for local input-method events, each reporting a focus state to the PC. The
     * constructor is private, and the instance used is the one held in reflectListener.
     */
    public class ReflectListener {
        private ReflectListener() {
        }

        public void onFinishInput() {
            logInfo(TAG, "onFinishInput");
            // State 0 carries no cursor, so no rectangle is passed.
            notifyEditFocusChange((byte) 0, null);
        }

        public void onUpdateCursorAnchorInfo(final CursorAnchorInfo info) {
            logInfo(TAG, "onUpdateCursorAnchorInfo");
            if (info != null) {
                // Builds a zero-width rectangle at the insertion marker (left equals right), then
                // maps it through the anchor matrix into screen coordinates. For example, a marker
                // at x=50 spanning 100 to 140, with a matrix translating by (0, 200), becomes (50,
                // 300, 50, 340).
                RectF rect = new RectF();
                rect.left = info.getInsertionMarkerHorizontal();
                rect.top = info.getInsertionMarkerTop();
                rect.bottom = info.getInsertionMarkerBottom();
                rect.right = rect.left;
                Matrix matrix = info.getMatrix();
                matrix.mapRect(rect);
                notifyEditFocusChange((byte) 1, rect);
            } else {
                Log.w(TAG, "updateCursorAnchorInfo, null cursor anchor info.");
            }
        }

        public void onOperateOnPhone() {
            logInfo(TAG, "received operate on phone.");
            // Freezes the focus window unless the PC last reported state 3, in which case onData
            // has already frozen it.
            if (focusState != 3) {
                freezeFocusWindow(true);
            }
            notifyEditFocusChange((byte) 3, null);
        }

        public void onShowInputRequested() {
            logInfo(TAG, "onShowInputRequested");
            // Sends state 1 with a zero rectangle, so the PC receives coordinates 0,0,0,0 instead
            // of a cursor position; onStartInput does the same.
            notifyEditFocusChange((byte) 1, new RectF(0, 0, 0, 0));
        }

        public void onStartInput() {
            logInfo(TAG, "onStartInput");
            notifyEditFocusChange((byte) 1, new RectF(0, 0, 0, 0));
        }
    };

    @Override
    public final void onData(byte[] data) {
        logInfo(TAG, "onReceivedDataForInputMethod");
        // Null and short arrays are both rejected; a null array is logged with length 0.
        if (data == null || data.length <= 3) { // message must be longer than 3 bytes.
            logWarnBuilderInt(startBuilder("received invalid data, data length:"), data == null ? 0 : data.length, TAG);
            return;
        }
        // The first byte is passed in as the message type before readFromBytes parses the array.
        ImeMessage message = new ImeMessage(data[0]);
        message.readFromBytes(data);
        logDebugBuilderInt(new StringBuilder().append("event.getInputType() : "), message.type, TAG);
        // Type 0 with a text payload is typed content. A null or empty string is dropped with a
        // warning before any delivery.
        if (message.type == 0 && message.payload instanceof TextPayload) {
            String content = ((TextPayload) message.payload).content;
            if (content == null) {
                Log.w(TAG, "received invalid content, content is null");
                return;
            }
            checkModuleLoggable(TAG);
            logInfo(TAG, "onReceivedInputContent");
            if (TextUtils.isEmpty(content)) {
                Log.w(TAG, "null content.");
                return;
            }
            try {
                // Looks up the static onReceivedInputContent(String) on InputMethodManagerEx by
                // reflection and invokes it with no target. If the method is missing or throws,
                // only an error is logged and the text is lost.
                InputMethodManagerEx
                        .class.getDeclaredMethod("onReceivedInputContent", String.class)
                        .invoke(null, content);
            } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException | SecurityException e) {
                Log.e(TAG, "onReceivedInputContent exception");
            }
        } else if (message.type == 1 && message.payload instanceof FocusPayload) {
            // Stores the PC's state first, so a later onOperateOnPhone can see it. State 3 freezes
            // the focus window and 2 unfreezes it; any other value is logged and leaves the window
            // as it was.
            focusState = ((FocusPayload) message.payload).focusState;
            logDebugBuilderInt(startBuilder("received input focus event:"), focusState, TAG);
            if (focusState == 3) {
                freezeFocusWindow(true);
            } else if (focusState == 2) {
                freezeFocusWindow(false);
            } else {
                Log.e(TAG, startBuilder("received invalid focus state:").append(focusState).toString());
            }
        } else {
            Log.w(TAG, "received invalid data.");
        }
    }

    /**
     * 手机侧编辑焦点变化通知PC端
     *
     * @param focusState
     *            焦点状态：0 - 输入结束，1 - 输入框显示，3 - 在手机侧操作
     * @param rect
     *            光标位置，仅在状态为1时使用
     */
    public final void notifyEditFocusChange(byte focusState, RectF rect) {
        logInfo(TAG, "notifyEditFocusChange: " + focusState);
        FocusPayload payload = new FocusPayload();
        payload.focusState = focusState;
        // Coordinates are copied only for state 1 with a rectangle, rounded to the nearest
        // integer: left 10.6 becomes 11 and 10.4 becomes 10. Other states leave the payload
        // coordinates unset.
        if (focusState == 1 && rect != null) {
            payload.left = Math.round(rect.left);
            payload.top = Math.round(rect.top);
            payload.right = Math.round(rect.right);
            payload.bottom = Math.round(rect.bottom);
        }
        ImeMessage message = new ImeMessage((byte) 1);
        message.payload = payload;
        message.length = (short) message.payloadSize();

        FrameHeader header = new FrameHeader();
        header.version = 2;
        header.sequence = (short) (message.payloadSize() + 3 + 10);
        ImeFrame frame = new ImeFrame();
        frame.header = header;
        frame.message = message;
        byte[] messageData = frame.toBytes();
        boolean result = false;
        if (pcAdapter != null && device != null) {
            Arrays.toString(messageData);
            checkModuleLoggable(TAG);
            // result is set before sendData is called, so the logged flag means a send was
            // attempted, not that it succeeded.
            result = true;
            pcAdapter.sendData(device, 8, messageData);
        } else {
            Log.w(TAG, "pc adapter or device is null.");
        }
        SinkLogHelper.logStringAndFlag("sendData ret:", result, TAG);
    }

    /**
     * 冻结或解冻焦点窗口
     */
    public final void freezeFocusWindow(boolean isFreezed) {
        logInfo(TAG, "updateFocusWindowFreezed");
        try {
            // Looks up a static updateFocusWindowFreezed that takes a boxed Boolean, and isFreezed
            // is autoboxed for invoke. Any lookup or call failure is logged without being
            // rethrown.
            WindowManagerEx.class.getDeclaredMethod("updateFocusWindowFreezed", Boolean.class)
                    .invoke(null, isFreezed);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | SecurityException e) {
            Log.e(TAG, "updateFocusWindowFreezed exception");
        }
    }
}
