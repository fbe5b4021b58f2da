/*
 * Turns each audio mode change into an action code and records on the shared HandoffManager
 * whether a VoIP call is active. It then sends a five-integer state message through the owning
 * manager on a pool thread. The previous mode lives in the callback's mode field. It is read at
 * the start of onAudioModeChanged and overwritten under the callback's lock only after the message
 * is queued, so each change is judged against the one before it.
 */
package app.handoff3;

import android.media.AudioManager;
import android.util.Log;

import app.handoff.message.FiveIntMessage;

import com.huawei.android.media.IAudioModeCallback;
import com.huawei.android.pc.HwPCManagerEx;

import handoff4.ThreadPoolUtil;

import util.LogUtils;

import com.huawei.android.fsm.HwFoldScreenManagerEx;

import app.handoff2.TextHelper;

/**
 * Receives audio mode changes and reports the resulting VoIP state
 */
public final class AudioModeListener extends IAudioModeCallback {
    private static final String TAG = "Handoff-VoipCallManager";

    /**
     * Must be a SinkVoipCallManager at runtime, because onAudioModeChanged casts it to send the
     * state; any other subclass makes that cast throw ClassCastException.
     */
    private final VoipCallManager voipModeCallback;

    public AudioModeListener(VoipCallManager callback) {
        voipModeCallback = callback;
    }

    @Override
    public final void onAudioModeChanged(int currentMode) {
        TextHelper.logDebugStringInt("onAudioModeChanged, mode : ", currentMode, TAG);
        VoipCallManager callback = this.voipModeCallback;
        int oldMode = callback.mode;
        TextHelper.logDebugFiveParts(
                "currentMode : ", currentMode,
                ", oldMode : ", oldMode, TAG);

        int rStatus = judgeHandOnOff(currentMode, oldMode);
        TextHelper.logDebugStringInt("ACTION : ", rStatus, TAG);

        // Codes 1 and 2 set voipActive; codes 3 and 4 leave it unchanged and only touch logging.
        if (rStatus == 1) {
            HandoffManager.InstanceHolder.instance.voipActive = true;
        } else if (rStatus == 2) {
            HandoffManager.InstanceHolder.instance.voipActive = false;
        } else {
            LogUtils.checkModuleLoggable(TAG);
        }

        SinkVoipCallManager manager = (SinkVoipCallManager) callback;
        LogUtils.logInfo("g", "sendVoIPState");
        FiveIntMessage message = new FiveIntMessage();
        // Message layout: action code, focused display id, fold display mode, 1 or 0 for call
        // active, and a fixed 1.
        message.first = rStatus;
        int focusedDisplayId = HwPCManagerEx.getFocusedDisplayId();
        int deviceState = HwFoldScreenManagerEx.getDisplayMode();
        int callActive = HandoffManager.InstanceHolder.instance.isCallActive() ? 1 : 0;
        message.second = focusedDisplayId;
        message.third = deviceState;
        message.fourth = callActive;
        message.fifth = 1;
        // Sending runs on the pool, so the mode update below can complete before the message
        // leaves.
        ThreadPoolUtil.InstanceHolder.INSTANCE.execute(() -> manager.sendVoipState(message));
        setOldAudioMode(callback, currentMode);
    }

    /**
     * Gives 3 for normal to ringtone, 1 for entering MODE_IN_COMMUNICATION from any other mode, 2
     * for moving from communication or ringtone to normal, and 4 for anything else. Example: old
     * MODE_IN_COMMUNICATION (3) with current MODE_NORMAL (0) gives 2, while old MODE_NORMAL with
     * current MODE_IN_CALL (2) gives 4.
     */
    private int judgeHandOnOff(int currentMode, int oldMode) {
        int rStatus = 3;
        LogUtils.logInfo(TAG, "judgeHandOnOff."
                + "current : " + currentMode
                + " , old : " + oldMode);
        // 从普通模式进入响铃时保持状态 3
        if (oldMode == AudioManager.MODE_NORMAL && currentMode == AudioManager.MODE_RINGTONE) {
            return rStatus;
        }
        if (isPadIsOnForegroundOnHandOn(oldMode, currentMode)) {
            rStatus = 1;
        } else if (isPadIsOnForegroundOnHandOff(oldMode, currentMode)) {
            rStatus = 2;
        } else {
            Log.e(TAG, "invalid action type.");
            rStatus = 4;
        }
        return rStatus;
    }

    private boolean isPadIsOnForegroundOnHandOn(int oldMode, int currentMode) {
        return oldMode != AudioManager.MODE_IN_COMMUNICATION && currentMode == AudioManager.MODE_IN_COMMUNICATION;
    }

    private boolean isPadIsOnForegroundOnHandOff(int oldMode, int currentMode) {
        boolean oldModeCondition = (oldMode == AudioManager.MODE_IN_COMMUNICATION)
                || (oldMode == AudioManager.MODE_RINGTONE);
        boolean currentModeCondition = (currentMode == AudioManager.MODE_NORMAL);
        return currentModeCondition && oldModeCondition;
    }

    private void setOldAudioMode(VoipCallManager callback, int currentMode) {
        synchronized (callback) {
            LogUtils.logInfo(TAG, "setOldAudioMode, audioMode: " + currentMode);
            callback.mode = currentMode;
        }
    }
}
