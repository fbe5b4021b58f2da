/*
 * Bridges a model channel to the source and sink managers. Incoming TLV items are turned into
 * Handler messages on those managers' handler threads, and outgoing int/string messages go back
 * over the same channel. Tag 516 items carry a command code in extraInt that chooses the target
 * handler and its message code. Tag 260 items are wrapped as JSON and passed to the source
 * manager. The channel is set at construction and cleared by release, after which sends are
 * dropped.
 */
package com.huawei.pcassistant.adapter.veltelio;

import android.os.Handler;
import android.util.Log;

import app.handoff.channel.ModelChannel;
import app.handoff2.TextHelper;
import app.handoff.message.TypedIntStringMessage2;
import app.handoff.message.TypedIntStringMessage260;
import app.handoff.message.TypedMessage;
import handoff.sink2.HandoffSinkManager;
import app.tlv.TlvItem;
import util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class SinkMessageHandler implements ModelChannel.Receiver {
    public static final String TAG = TextHelper.appendSimpleName(SinkMessageHandler.class, TextHelper.startBuilder("Handoff-mw-"));
    /**
     * Null after release. The source manager registers this object as the channel's receiver, not
     * the constructor.
     */
    public ModelChannel channel;

    @Override
    public final void onDataReceived(TlvItem tlvItem) {
        int tag = tlvItem.getTag();
        // Tag 260 goes to the else-branch. Tag 516 must also be the matching message class. Every
        // other tag or class is ignored without a log line.
        if (tag != 260) {
            if (tag == 516 && (tlvItem instanceof TypedIntStringMessage2)) {
                TypedMessage typedMessage = (TypedIntStringMessage2) tlvItem;
                TextHelper.logDebugBuilderInt(TextHelper.startBuilder("receive msg msgType = "), typedMessage.extraInt, TAG);
                int msgType = typedMessage.extraInt;
                // 1001 becomes source code 1, which reports the connection state and, on success,
                // schedules the delayed 1002 reply.
                if (msgType == 1001) {
                    Handler handler = VelteLioSourceManager.getInstance().handler;
                    if (handler == null) {
                        Log.e(VelteLioSourceManager.TAG, "receiveSinkSupportMessage, get mHandler null error.");
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                } else if (msgType == 1002) {
                    Handler handler = HandoffSinkManager.getInstance().handler;
                    if (handler == null) {
                        Log.e(HandoffSinkManager.logTag, "connectVelteLio, get mHandler null error.");
                    } else {
                        handler.sendMessage(handler.obtainMessage(3, ""));
                    }
                } else if (msgType == 1003) {
                    HandoffSinkManager sinkManager = HandoffSinkManager.getInstance();
                    String text = typedMessage.text;
                    Handler handler = sinkManager.handler;
                    if (handler == null) {
                        Log.e(HandoffSinkManager.logTag, "beginSendFileConnection, get mHandler null error.");
                    } else {
                        handler.sendMessage(handler.obtainMessage(4, text));
                    }
                } else if (msgType == 1004) {
                    VelteLioSourceManager sourceManager = VelteLioSourceManager.getInstance();
                    String text = typedMessage.text;
                    Handler handler = sourceManager.handler;
                    if (handler == null) {
                        Log.e(VelteLioSourceManager.TAG, "beginReceiveFileConnection, get mHandler null error.");
                    } else {
                        handler.sendMessage(handler.obtainMessage(7, text));
                    }
                } else {
                    Log.e(TAG, "unknow msg type...");
                }
            }
        } else if (tlvItem instanceof TypedIntStringMessage260) {
            TypedMessage typedMessage = (TypedIntStringMessage260) tlvItem;
            VelteLioSourceManager sourceManager = VelteLioSourceManager.getInstance();
            int msgType = typedMessage.extraInt;
            String text = typedMessage.text;
            LogUtils.logInfo(VelteLioSourceManager.TAG, "receive msg msgType = " + msgType);
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("msg_type", msgType);
                jSONObject.put("msg_content", text);
            } catch (JSONException e) {
                Log.e(VelteLioSourceManager.TAG, "json put error");
            }
            Handler handler = sourceManager.handler;
            if (handler == null) {
                Log.e(VelteLioSourceManager.TAG, "receiveStringFromSinkMW, get mHandler null error.");
            } else {
                handler.sendMessage(handler.obtainMessage(4, jSONObject.toString()));
            }
        }
    }

    public final void release() {
        // The lock makes detach run at most once; later calls find the channel null and do
        // nothing.
        synchronized (this) {
            if (this.channel != null) {
                this.channel.detach();
                this.channel = null;
            }
        }
    }

    /**
     * Uses the same message class that onDataReceived accepts under tag 516, with msgType in
     * extraInt. Nothing is sent, and nothing is reported, when the channel is already released.
     */
    public final void sendToSink(int msgType, String text) {
        TypedMessage typedMessage = new TypedIntStringMessage2();
        typedMessage.extraInt = msgType;
        typedMessage.text = text;
        ModelChannel modelChannel = this.channel;
        if (modelChannel != null) {
            modelChannel.send(typedMessage);
        }
    }

    /**
     * The channel may be null, in which case sends are silently skipped.
     */
    public SinkMessageHandler(ModelChannel modelChannel) {
        this.channel = modelChannel;
    }
}
