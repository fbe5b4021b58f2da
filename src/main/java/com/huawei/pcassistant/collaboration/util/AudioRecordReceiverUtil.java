/*
 * Listens for system audio-record state broadcasts and, when recording starts and a listener is
 * set, posts message 10 to the share-screen manager's static handler. The receiver drops null
 * intents and null actions, reads the package name and state extras through CollaborationUtils,
 * logs them, and ignores any other action or state. The static lock guards the listener check.
 */
package com.huawei.pcassistant.collaboration.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNew;

import app.handoff2.TextHelper;
import util.LogUtils;

public final class AudioRecordReceiverUtil {
    /**
     * Shared by all instances; code that sets or clears listener should hold it so the check in
     * onReceive sees a stable value.
     */
    public static final Object lock = new Object();

    public static AudioRecordReceiverUtil sReportUtil;

    public RecordStateListener listener = null;

    public AudioRecordReceiverUtil() {

    }

    public interface RecordStateListener {
    }

    private BroadcastReceiver mAudioRecordStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e("handoff-RecordBoardcastReceiverUtil", "mAudioRecordStateChangedReceiver Intent is null");
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                Log.e("handoff-RecordBoardcastReceiverUtil", "mAudioRecordStateChangedReceiver action is null");
                return;
            }
            String packageName = CollaborationUtils.readStringExtra(intent, "packagename");
            // A missing state extra defaults to 0, which falls into the ignored branch, so only an
            // explicit state of 3 leads to the message.
            int state = CollaborationUtils.readIntExtra(intent, "state", 0);
            LogUtils.logInfo("handoff-RecordBoardcastReceiverUtil", "Intent received, action=" + action + " package= " + packageName + " state=" + state);

            if (action.equals("huawei.media.AUDIO_RECORD_STATE_CHANGED_ACTION")) {
                // state 3: recording has started
                if (state == 3) {
                    TextHelper.logDebugStringInt("start record", state, "handoff-RecordBoardcastReceiverUtil");
                    synchronized (lock) {
                        if (listener != null) {
                            // Only the handler and code 10 are passed, so neither packageName nor
                            // state reaches the handler through this call.
                            CollaborationUtils.sendSimpleMessage(HandoffShareScreenManagerNew.sHandler, 10);
                        }
                    }
                } else {
                    LogUtils.logInfo("handoff-RecordBoardcastReceiverUtil", "other state do not handle it.");
                }
            } else {
                LogUtils.logInfo("handoff-RecordBoardcastReceiverUtil", "other action do not handle it.");
            }
        }
    };
}
