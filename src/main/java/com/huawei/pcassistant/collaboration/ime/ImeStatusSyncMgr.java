/*
 * Links the local input method with the remote peer in both directions. The constructor reads the
 * connection mode once and registers a ReflectListener through reflected vendor listener hooks;
 * its callbacks go through notifyEditFocusChange, which frames a FocusPayload and sends it over
 * the share-screen pad adapter. Incoming bytes arrive in onData as a bare ImeMessage: text is
 * handed to the input method by reflection, and focus states freeze or unfreeze the focused
 * window. focusState is shared between onData and ReflectListener.onOperateOnPhone.
 */
package com.huawei.pcassistant.collaboration.ime;

import app.handoff2.TextHelper;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.CursorAnchorInfo;

import app.handoff10.ByteDataListener;
import app.handoff10.SecurityLayerManager;
import app.handoff11.SourceShareScreenManager;
import app.handoff12.HandoffConnMgr;

import com.huawei.android.app.WindowManagerEx;
import com.huawei.android.view.inputmethod.InputMethodManagerEx;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

import util.LogUtils;

public final class ImeStatusSyncMgr implements ByteDataListener {

    public static final String TAG = TextHelper.appendSimpleName(ImeStatusSyncMgr.class, TextHelper.startBuilder("HANDoff-"));

    /**
     * Copied from HandoffConnMgr at construction: 1 takes incoming text as a plain string and
     * reports edit start from onStartInput; 2 registers with SourceShareScreenManager, reports
     * from onShowInputRequested and is the only mode that actually sends frames; any value other
     * than 1 parses incoming text as JSON.
     */
    public int mode;

    public ReflectListener listener = new ReflectListener();

    /**
     * Last state received in onData, stored even when it is not a handled value; onOperateOnPhone
     * reads it to skip a repeated freeze.
     */
    public byte focusState = 0;

    public ImeStatusSyncMgr() {
        mode = HandoffConnMgr.getInstance().mConnectType;
        if (mode == 2) {
            SourceShareScreenManager.getInstance().mIMEMgr = this;
        }
        // Each registration wraps the ReflectListener in a vendor wrapper built through a
        // one-Object constructor and passes it to a static register method; a failure is only
        // logged, so those callbacks never arrive, and the second registration runs regardless of
        // the first.
        try {
            Class listenerCls = Class.forName("com.huawei.android.view.inputmethod.HwInputMethodListenerEx");
            Object listenerObj = listenerCls.getConstructor(Object.class).newInstance(listener);
            Method addListener = InputMethodManagerEx.class.getDeclaredMethod(
                    "registerInputMethodListener", listenerCls);
            addListener.invoke(null, listenerObj);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException | SecurityException
                | InstantiationException exception) {
            Log.e(TAG, "registerInputMethodListener exception");
        }

        try {
            Class listenerCls = Class.forName("com.huawei.android.app.HwMultiDisplayPhoneOperateListenerEx");
            Object listenerObj = listenerCls.getConstructor(Object.class).newInstance(listener);
            Method addListener = WindowManagerEx.class.getDeclaredMethod(
                    "registerPhoneOperateListenerForHwMultiDisplay", listenerCls);
            addListener.invoke(null, listenerObj);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException | SecurityException
                | InstantiationException exception) {
            Log.e(TAG, "registerPhoneOperateListener exception");
        }
    }

    @Override
    public final void onData(byte[] data) {
        // The 4-byte minimum matches ImeMessage.readFromBytes; data is read as a message without a
        // frame header, so data[0] is its type.
        if (data == null || data.length <= 3) {
            Log.w(TAG, TextHelper.startBuilder("received invalid data, data length:")
                    .append(data == null ? 0 : data.length).toString());
            return;
        }

        // The constructor picks the payload class from data[0]; types other than 0 and 1 get a
        // TextPayload but match neither branch below and end in the invalid-data log.
        ImeMessage msg = new ImeMessage(data[0]);
        msg.readFromBytes(data);
        if (msg.type == ImeMessage.TYPE_INPUT_EVENT && msg.payload instanceof TextPayload) {
            // 接收到键盘输入数据
            String content = ((TextPayload) msg.payload).content;
            if (content == null) {
                Log.w(TAG, "received invalid content, content is null");
                return;
            }
            LogUtils.logInfo(TAG, TextHelper.startBuilder("received input event data.length:").append(content.length()).toString());
            if (mode == 1) {
                // 直接接收字符串数据
                handleInputContent(content);
                return;
            }
            // json串，格式如：
            // {"type": 0, "content":"abcd"}
            // {"type": 1, "content":"abc"}
            try {
                // Type 0 commits the text and any other type value sets it as composing text, e.g.
                // {"type":1,"content":"abc"} becomes composing "abc"; a missing key throws
                // JSONException and the message is dropped.
                JSONObject contentObj = new JSONObject(content);
                int type = contentObj.getInt("type");
                String dataStr = contentObj.getString("content");
                if (type == 0) {
                    handleInputContent(dataStr);
                } else {
                    handleComposingText(dataStr);
                }
            } catch (JSONException e) {
                Log.e(TAG, "json parse error");
            }
        } else if (msg.type == ImeMessage.TYPE_FOCUS_EVENT && msg.payload instanceof FocusPayload) {
            // 接收到焦点状态数据
            focusState = ((FocusPayload) msg.payload).focusState;
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("received input focus event:"), focusState, TAG);
            // State 3 freezes the focused window, 2 unfreezes it and anything else is only logged,
            // though focusState already holds the value.
            if (focusState == FocusPayload.STATE_OPERATE_ON_PHONE) {
                setFocusFrozen(true);
            } else if (focusState == 2) {
                setFocusFrozen(false);
            } else {
                Log.e(TAG, TextHelper.startBuilder("received invalid focus state:")
                        .append(focusState).toString());
            }
        } else {
            Log.w(TAG, "received invalid data.");
        }
    }

    /**
     * Receives input-method and phone-operate callbacks through the wrappers built in the
     * constructor; the private constructor leaves the enclosing manager as its only creator.
     */
    public class ReflectListener {
        private ReflectListener() {
        }

        public void onShowInputRequested() {
            LogUtils.logInfo(TAG, "onShowInputRequested");
            if (mode == 2) {
                notifyEditFocusChange(FocusPayload.STATE_ON_EDIT, new RectF(0, 0, 0, 0));
            }
        }

        public void onStartInput() {
            LogUtils.logInfo(TAG, "onStartInput");
            if (mode == 1) {
                notifyEditFocusChange(FocusPayload.STATE_ON_EDIT, new RectF(0, 0, 0, 0));
            }
        }

        public void onFinishInput() {
            LogUtils.logInfo(TAG, "onFinishInput");
            // A null rectangle leaves all four coordinates at 0 in the sent payload.
            notifyEditFocusChange(FocusPayload.STATE_DROP_FOCUS, null);
        }

        public void onUpdateCursorAnchorInfo(CursorAnchorInfo info) {
            LogUtils.logInfo(TAG, "onUpdateCursorAnchorInfo");
            if (info != null) {
                // Builds a zero-width rectangle at the insertion marker and maps it with the
                // info's matrix from view-local to screen coordinates; e.g. marker x 10, top 20,
                // bottom 40 with a translation of (100, 200) gives (110, 220, 110, 240).
                RectF rect = new RectF();
                rect.left = info.getInsertionMarkerHorizontal();
                rect.top = info.getInsertionMarkerTop();
                rect.bottom = info.getInsertionMarkerBottom();
                rect.right = rect.left;
                Matrix matrix = info.getMatrix();
                matrix.mapRect(rect);
                notifyEditFocusChange(FocusPayload.STATE_ON_EDIT, rect);
            } else {
                Log.w(TAG, "updateCursorAnchorInfo, null cursor anchor info.");
            }
        }

        public void onOperateOnPhone() {
            LogUtils.logInfo(TAG, "received operate on phone.");
            // The check uses the last state received from the peer, and this callback does not
            // update focusState itself; the report that follows carries state 3 with zero
            // coordinates.
            if (focusState != FocusPayload.STATE_OPERATE_ON_PHONE) {
                setFocusFrozen(true);
            }
            notifyEditFocusChange(FocusPayload.STATE_OPERATE_ON_PHONE, null);
            SecurityLayerManager.SecurityLayerHolder.INSTANCE.loadTaskFlag(0);
        }
    }

    /**
     * Builds a complete frame for one focus state and sends it only in mode 2; coordinates are
     * rounded and copied only for STATE_ON_EDIT with a rectangle, otherwise they stay 0.
     */
    public final void notifyEditFocusChange(byte state, RectF markerRect) {
        LogUtils.logInfo(TAG, "notifyEditFocusChange: " + (int) state);

        FocusPayload payload = new FocusPayload();
        payload.focusState = state;

        if (state == FocusPayload.STATE_ON_EDIT && markerRect != null) {
            payload.left = Math.round(markerRect.left);
            payload.top = Math.round(markerRect.top);
            payload.right = Math.round(markerRect.right);
            payload.bottom = Math.round(markerRect.bottom);
        }
        ImeMessage msg = new ImeMessage(ImeMessage.TYPE_FOCUS_EVENT);
        msg.payload = payload;
        // For a FocusPayload both values are fixed: length is 17 (1 state byte plus 4 ints) and
        // sequence is 17 + 3 + 10 = 30, equal to the 30 bytes toBytes produces.
        msg.length = (short) msg.payloadSize();
        FrameHeader hdr = new FrameHeader();
        hdr.version = 2;
        // 消息头3字节 + 帧头10字节
        hdr.sequence = (short) (msg.payloadSize() + 3 + 10);

        ImeFrame imeFrame = new ImeFrame();
        imeFrame.header = hdr;
        imeFrame.message = msg;
        byte[] frameData = imeFrame.toBytes();

        // ret only records that sendData was called, not its outcome; in any mode other than 2 the
        // frame is built but not sent and false is logged.
        boolean ret = false;
        if (mode == 2) {
            SourceShareScreenManager manager = SourceShareScreenManager.getInstance();
            if (manager.padAdapter != null && manager.connectedDevice != null) {
                LogUtils.logInfo("HANDoff-SourceShareScreenMgr", "send data for InputMethod ");
                manager.padAdapter.sendData(manager.connectedDevice, 8, frameData);
                ret = true;
            } else {
                Log.w("HANDoff-SourceShareScreenMgr",
                        TextHelper.startBuilder("pad adapter or device is null, null mPadAdapter ? ")
                                .append(manager.padAdapter == null).toString());
            }
        }
        SinkLogHelper.logStringAndFlag("sendData ret:", ret, TAG);
    }

    /**
     * 手机端通过反射接口设置键盘内容
     *
     * @param content str
     */
    public final void handleComposingText(String content) {
        // Null is dropped but an empty string passes through, whereas handleInputContent also
        // drops empty text.
        if (content == null) {
            Log.w(TAG, "null content.");
            return;
        }

        try {
            Method notify = InputMethodManagerEx.class.getDeclaredMethod("onReceivedComposingText", String.class);
            notify.invoke(null, content);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | SecurityException exception) {
            Log.e(TAG, "onReceivedComposingText exception");
        }
    }

    /**
     * 手机端通过反射接口设置键盘内容
     *
     * @param content str
     */
    public final void handleInputContent(String content) {
        if (TextUtils.isEmpty(content)) {
            Log.w(TAG, "null content.");
            return;
        }

        try {
            // The static vendor method is looked up on every call and invoked with a null
            // receiver; any reflection failure is only logged and the text is lost.
            Method notify = InputMethodManagerEx.class.getDeclaredMethod("onReceivedInputContent", String.class);
            notify.invoke(null, content);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | SecurityException exception) {
            Log.e(TAG, "onReceivedInputContent exception");
        }
    }

    /**
     * 反射操作窗口freeze，防止焦点切换
     *
     * @param freezed true or false
     */
    public final void setFocusFrozen(boolean freezed) {
        try {
            // The lookup uses Boolean.class, so it binds only to a method declared with a boxed
            // Boolean parameter; invoke autoboxes freezed.
            Method freeze = WindowManagerEx.class.getDeclaredMethod("updateFocusWindowFreezed", Boolean.class);
            freeze.invoke(null, freezed);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | SecurityException exception) {
            Log.e(TAG, "updateFocusWindowFreezed exception");
        }
    }
}
