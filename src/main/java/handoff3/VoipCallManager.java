/*
 * Turns audio-mode changes into third-party call up and call down events. Each callback stores the
 * new mode and classifies the old-to-new transition with judgeHandOnOff. Entering
 * MODE_IN_COMMUNICATION reports status 0, with a call type taken from the camera and a device type
 * taken from the focused display. Leaving it for MODE_NORMAL reports status 1. The new mode is
 * then recorded as the old one for the next change; the callback object must be a
 * VirtualDeviceCallStateAdapter, since it is cast to that type.
 */
package handoff3;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.huawei.android.media.AudioManagerEx;
import com.huawei.android.media.IAudioModeCallback;
import com.huawei.android.pc.HwPCManagerEx;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;

import util.LogUtils;
import app.handoff15.NotificationUtils;

/**
 * 语音通话状态管理
 */
public final class VoipCallManager {
    private static final String TAG = "Handoff-VoipCallManager";

    public VoipCallback mCallback;

    public AudioManagerEx mAudioManager;

    public Context mContext;

    /**
     * Both start at MODE_NORMAL, so the first change is classified as a move out of normal mode.
     */
    public volatile int mAudioMode = AudioManager.MODE_NORMAL;
    public volatile int mOldAudioMode = AudioManager.MODE_NORMAL;

    public volatile boolean mIsInit = false;

    public IAudioModeCallback mChanageListener = new IAudioModeCallback() {
        @Override
        public void onAudioModeChanged(int mode) {
            LogUtils.logDebug(TAG, "onAudioModeChanged, mode : " + mode);
            setAudioMode(mode);
            int currentAudioMode = mode;
            int tempOldAudioMode = mOldAudioMode;
            LogUtils.logDebug(TAG, "currentMode : " + currentAudioMode + ", oldMode : " + tempOldAudioMode);
            int actionType = VoipCallManager.this.judgeHandOnOff(currentAudioMode, tempOldAudioMode);
            LogUtils.logDebug(TAG, "ACTION : " + actionType);
            // Example: old MODE_NORMAL, new MODE_IN_COMMUNICATION gives 1 (call up).
            if (actionType == 1) {
                boolean isCameraOn = CollaborationUtils.isCameraOn();
                // 0：手机；1：PC
                int deviceType = 1;
                // Focused display id 0 is treated as the phone (0); any other id as the PC (1).
                if (HwPCManagerEx.getFocusedDisplayId() == 0) {
                    deviceType = 0;
                }
                LogUtils.logDebug(TAG, "Third part call hand up. callType : " + (isCameraOn ? 1 : 0) + " , deviceType : " + deviceType);
                // This early return, like the one below, skips setOldAudioMode, so mOldAudioMode
                // keeps the earlier mode.
                if (mCallback == null) {
                    Log.e(TAG, "onAudioModeChanged: mCallback is null");
                    return;
                }
                ((VirtualDeviceCallStateAdapter) mCallback).onCallStateChanged(0, isCameraOn ? 1 : 0, deviceType);
            } else if (actionType == 2) {
                // On hang-up the call type is reported as unknown (-1), and the device type
                // depends on whether media was switched to the source.
                int callType = -1;
                int deviceType = 0;
                if (!NotificationUtils.getInstance(mContext).isMediaSwitchToSource()) {
                    deviceType = 1;
                }
                LogUtils.logDebug(TAG, "Third part call hand of." + "callType : " + callType + " , deviceType : " + deviceType);
                if (mCallback == null) {
                    Log.e(TAG, "onAudioModeChanged: mCallback is null");
                    return;
                }
                ((VirtualDeviceCallStateAdapter) mCallback).onCallStateChanged(1, callType, deviceType);
            } else if (actionType == 3) {
                LogUtils.logInfo(TAG, "It is ringing now.");
            } else {
                LogUtils.logInfo(TAG, "do nothing!");
            }
            // Runs last, so the next judgeHandOnOff compares against the mode seen in this
            // callback.
            setOldAudioMode(currentAudioMode);
        }
    };

    private synchronized void setAudioMode(int value) {
        LogUtils.logInfo(TAG, "setAudioMode, mAudioMode: " + mAudioMode);
        mAudioMode = value;
    }

    private synchronized void setOldAudioMode(int value) {
        mOldAudioMode = value;
        LogUtils.logInfo(TAG, "setOldAudioMode, mAudioMode: " + mAudioMode);
    }

    /**
     * Registering mChanageListener and setting mIsInit are left to the caller.
     */
    public VoipCallManager(Context context, VoipCallback callback) {
        mContext = context;
        mAudioManager = new AudioManagerEx();
        mCallback = callback;
    }

    /**
     * 根据音频模式变化判断通话动作
     *
     * @return 1：Hand on；2：Hand off；3：响铃；4：无效
     */
    private int judgeHandOnOff(int currentMode, int oldMode) {
        LogUtils.logInfo(TAG, "judgeHandOnOff.current : " + currentMode + " , old : " + oldMode);
        int actionType;
        // NORMAL to RINGTONE gives 3; any other mode to IN_COMMUNICATION (for example RINGTONE or
        // IN_CALL) gives 1; IN_COMMUNICATION to NORMAL gives 2; anything else, such as
        // IN_COMMUNICATION to IN_CALL, gives 4.
        if (oldMode == AudioManager.MODE_NORMAL && currentMode == AudioManager.MODE_RINGTONE) {
            actionType = 3;
        } else if (oldMode != AudioManager.MODE_IN_COMMUNICATION && currentMode == AudioManager.MODE_IN_COMMUNICATION) {
            actionType = 1;
        } else if (oldMode == AudioManager.MODE_IN_COMMUNICATION && currentMode == AudioManager.MODE_NORMAL) {
            actionType = 2;
        } else {
            actionType = 4;
            Log.e(TAG, "invalid action type.");
        }

        return actionType;
    }

    public interface VoipCallback {}
}
