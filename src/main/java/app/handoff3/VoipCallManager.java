/*
 * Holds the previous audio mode, audio manager and handler for VoIP tracking; its
 * AudioModeListener, created with this instance, reads mode and rewrites it under this object's
 * lock.
 */
package app.handoff3;

import android.media.AudioManager;
import android.os.Handler;

import com.huawei.android.media.AudioManagerEx;

/**
 * Base class tracking the audio mode for VoIP calls
 */
public abstract class VoipCallManager {
    public AudioManagerEx audioManager = null;
    public volatile int mode = AudioManager.MODE_NORMAL;
    public volatile boolean initialized = false;
    public Handler handler = null;
    public AudioModeListener modeListener = new AudioModeListener(this);

    public VoipCallManager(Handler newHandler) {
        audioManager = new AudioManagerEx();
        handler = newHandler;
    }
}
