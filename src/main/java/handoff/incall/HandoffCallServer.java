/*
 * Receives TLV parcels from a model channel and routes each one by its tag to the call or
 * notification side, with the constructor's mode choosing the routing table. Mode 0 drops
 * everything, and mode 1 accepts only notification-click responses. Every other mode handles call
 * responses, voice-device switches and mute notifications. Work is either done inline, as with the
 * microphone toggle, or handed to another manager's handler as a Message so it runs on that
 * handler's looper.
 */
package handoff.incall;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import app.handoff10.HandoffCallManager;

import app.handoff8.HandoffCallMuteNotify;
import app.handoff8.HandoffCallResponse;
import app.handoff8.HandoffCallVoiceNotify;

import app.handoff.channel.ModelChannel;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.util.Objects;

import app.handoff3.HandoffManager;

import app.handoff.message.StringIntPairMessage;

import app.handoff7.HandoffNotificationManager;

import handoff.auth.ParcelReceiver;

import app.handoff2.TextHelper;

import app.tlv.TlvItem;

import util.LogUtils;

public final class HandoffCallServer extends ParcelReceiver {
    /**
     * Selects the routing in onDataReceived and is fixed at construction, so changing the
     * behaviour needs a new instance.
     */
    public final int mode;

    public HandoffCallServer(Context context, ModelChannel modelChannel, int identifier) {
        super(context, modelChannel);
        mode = identifier;
    }

    @Override
    public final void onDataReceived(TlvItem tlvItem) {
        switch (mode) {
            // Java matches case 1 and case 0 first whatever their order in the source, so this
            // branch covers every mode other than 0 and 1.
            default:
                int parcelableId = tlvItem.getTag();
                LogUtils.checkModuleLoggable("HandoffCallServer");
                // Tag 385 is read as a call response here but as a notification response in mode
                // 1, so the same tag means a different parcel in each mode.
                if (parcelableId != 385) {
                    if (parcelableId != 513) {
                        if (parcelableId != 12545) {
                            SinkLogHelper.logErrorWithCode("receive invalid parceable id. id=", parcelableId, "HandoffCallServer");
                        } else {
                            LogUtils.logInfo("HandoffCallServer", "receiveCallMuteNotify");
                            // A parcel with this tag but another class is skipped without any log,
                            // unlike the other two tags, which log an error.
                            if (tlvItem instanceof HandoffCallMuteNotify) {
                                String muteState = ((HandoffCallMuteNotify) tlvItem).muteState;
                                // Only the string "1" acts, and it toggles rather than sets the
                                // mute state, so two such notifications in a row leave the
                                // microphone as it was.
                                if ("1".equals(muteState)) {
                                    HandoffCallManager callManager = HandoffCallManager.getInstance();
                                    Objects.requireNonNull(callManager);
                                    LogUtils.logInfo("HandoffCallManager", "receiveCallMute");
                                    AudioManager audioManager = callManager.audioManager;
                                    // When the call manager holds no AudioManager, the
                                    // notification has no effect.
                                    if (audioManager != null) {
                                        audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());
                                    }
                                } else {
                                    Log.e("HandoffCallServer", "receiveCallMuteNotify error type " + muteState);
                                }
                            }
                        }
                    } else if (tlvItem instanceof HandoffCallVoiceNotify) {
                        HandoffCallVoiceNotify handoffCallVoiceNotify = (HandoffCallVoiceNotify) tlvItem;
                        HandoffCallManager callManager = HandoffCallManager.getInstance();
                        Objects.requireNonNull(callManager);
                        callManager.voiceType = 0;
                        HandoffManager voiceManager = HandoffManager.InstanceHolder.instance;
                        voiceManager.switchVoiceDevice(handoffCallVoiceNotify.voiceText);
                    } else {
                        Log.e("HandoffCallServer", "receive HANDOFF_CALL_VOICE_DEVICE_SWITCH_NOTIFY message error");
                    }
                } else if (tlvItem instanceof HandoffCallResponse) {
                    HandoffCallResponse handoffCallResponse = (HandoffCallResponse) tlvItem;
                    StringBuilder sb = new StringBuilder();
                    sb.append("callStateResponse = ");
                    sb.append(handoffCallResponse.callId);
                    LogUtils.logInfo("HandoffCallServer", sb.toString());
                    HandoffCallManager callManager = HandoffCallManager.getInstance();
                    Objects.requireNonNull(callManager);
                    // Posted as message 58 so the response is handled on the call manager's
                    // handler thread rather than the receiving thread.
                    callManager.handler.sendMessage(callManager.handler.obtainMessage(58, handoffCallResponse));
                } else {
                    Log.e("HandoffCallServer", "receive HANDOFF_SHARE_SCREEN_CALL_RESPONSE message error");
                }
                return;
            case 1:
                int parcelableId2 = tlvItem.getTag();
                TextHelper.logDebugStringInt("receive parcelableId = ", parcelableId2, "HandoffNotificationServer");
                // Any tag other than 385 is logged as invalid, while a tag-385 parcel of another
                // class is dropped without a log.
                if (parcelableId2 != 385) {
                    SinkLogHelper.logErrorWithCode("receive invalid parceable id. id=", parcelableId2, "HandoffNotificationServer");
                } else if (tlvItem instanceof StringIntPairMessage) {
                    StringIntPairMessage onRecvClickNotificationResponseFromSink = (StringIntPairMessage) tlvItem;
                    LogUtils.logInfo("HandoffNotificationServer", "onRecvClickNotificationResponseFromSink...");
                    HandoffNotificationManager notificationManager = HandoffNotificationManager.getInstance();
                    Objects.requireNonNull(notificationManager);
                    LogUtils.logInfo("HandoffNotificationManager", "recvNotificationResponseFromSink...");
                    notificationManager.handler.sendMessage(notificationManager.handler.obtainMessage(1, onRecvClickNotificationResponseFromSink));
                }
                return;
            case 0:
                // Mode 0 ignores incoming parcels.
                return;
        }
    }
}
