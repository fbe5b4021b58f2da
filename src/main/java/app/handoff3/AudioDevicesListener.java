/*
 * Reacts to audio device changes reported by the AudioDeviceMonitor base. Adding a wired device
 * forces the desktop-mode usage to its no-HDMI setting. Removing devices so that no wired headset
 * remains posts service command 204 to the owner HandoffManager, unless a guard stops it.
 */
package app.handoff3;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.util.Log;

import app.handoff10.AudioDeviceMonitor;
import feature.FeatureConfig;

import com.huawei.android.media.AudioManagerEx;

import util.LogUtils;

public final class AudioDevicesListener extends AudioDeviceMonitor {
	public final HandoffManager owner;

	public AudioDevicesListener(HandoffManager handoffManager, Context context) {
		super(context);
		this.owner = handoffManager;
	}

	@Override
	public void onAudioDevicesAdded(AudioDeviceInfo[] audioDeviceInfoArr) {
		LogUtils.logInfo("g", "onAudioDevicesAdded");
		if (audioDeviceInfoArr == null) {
			Log.e("g", "onAudioDevicesAdded: addedDevices is null!");
			return;
		}
		int length = audioDeviceInfoArr.length;
		int i = 0;
		// The scan stops at the first wired device, so setForceUse runs at most once per call
		// however many wired devices arrive.
		while (i < length) {
			if (isWiredDeviceType(audioDeviceInfoArr[i].getType())) {
				LogUtils.logInfo("g", "onAudioDevicesAdded deviceType: " + audioDeviceInfoArr[i].getType());
				AudioManagerEx.setForceUse(AudioManagerEx.getForDesktopMode(), AudioManagerEx.getForceDesktopNoHdmi());
				return;
			} else {
				i++;
			}
		}
	}

	@Override
	public void onAudioDevicesRemoved(AudioDeviceInfo[] audioDeviceInfoArr) {
		LogUtils.logInfo("g", "onAudioDevicesRemoved");
		if (!hasWiredHeadset()) {
			// VoIP handoff with the feature enabled suppresses the command entirely.
			if (this.owner.voipActive && FeatureConfig.isFeatureEnabled()) {
				LogUtils.logInfo("g", "singleSinkToDualSource ignore onAudioDevicesRemoved.");
				return;
			}
			// The command is sent only when the manager is not running and firstVoiceOnPad is
			// false.
			if (!this.owner.isRunning() && !this.owner.firstVoiceOnPad) {
				this.owner.postServiceCommand(204);
			}
		}
	}
}
