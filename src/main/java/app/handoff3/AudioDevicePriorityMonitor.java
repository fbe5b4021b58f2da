/*
 * Receives pushed audio device lists through an IAudioDevicesCallback and switches the framework's
 * active audio device to the most recently selected device. Lists are only acted on when some
 * entry passes the speaker check. A device of type 24 makes the switch target that type; any other
 * device passes -1. On success, the voice type is set to 1, and the HandoffManager reached through
 * the callback updates its media buttons and camera state. The callback field must be set before
 * lists arrive, or every switch is skipped.
 */
package app.handoff3;

import android.util.Log;

import app.handoff10.HandoffCallManager;
import dispatch.DispatchCallback;
import app.crash.HandlerConsumer;
import feature.FeatureConfig;
import app.intent.FilterPredicate;

import com.huawei.android.media.AudioDeviceInfoEx;
import com.huawei.android.media.AudioManagerEx;
import com.huawei.android.media.IAudioDevicesCallback;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import util.LogUtils;

public final class AudioDevicePriorityMonitor {
	/**
	 * Must be a DispatchCallback whose target is a HandoffManager, because a successful switch
	 * casts it to both types.
	 */
	public Callback callback;

	public IAudioDevicesCallback audioDevicesCallback = new IAudioDevicesCallback() {
		public static final int AUDIO_CALLBACK = 0;

		@Override
		public void onAudioDevicesChanged(List<AudioDeviceInfoEx> list) { // 接收下推的音频设备信息
			// A list with no entry passing the speaker check is dropped whole, so the active
			// device stays unchanged until such a list arrives.
			if (list.stream().filter(FilterPredicate.AUDIO_SPEAKER_CHECK).findAny().isPresent()) {
				onAudioDevicesChanged(setAudio(list));
			} else {
				Log.e(LOG_TAG, "msdp is not connected yet and callback is ignore");
			}
		}

		private void onAudioDevicesChanged(Optional<AudioDeviceInfoEx> optional) {
			// An empty pick or an unset callback stops here, before the framework is asked to
			// switch anything.
			if (!optional.isPresent() || callback == null) {
				Log.e(LOG_TAG, "last device is empty");
			} else {
				AudioDeviceInfoEx lastClient = optional.get();
				int type = lastClient.getDeviceType();
				// 24 为 MSDP 设备类型
				boolean windFlag = type == 24;
				// While VoIP is active with the feature enabled, a switch to type 24 is skipped,
				// but a switch to a local device still goes through.
				if (windFlag && HandoffManager.InstanceHolder.instance.voipActive && FeatureConfig.isFeatureEnabled()) {
					LogUtils.logInfo(LOG_TAG, "singleSinkToDualSource ignore onAudioDevicesChanged.");
					return;
				}
				// Only a return of 0 counts as success; any other code is logged and changes no
				// state.
				int errCode = AudioManagerEx.setDeviceActive(windFlag ? 24 : -1);
				if (callback == null) {
					Log.e(LOG_TAG, "setAudioDeviceActive get mCallback null error.");
				} else if (errCode == 0) {
					HandoffCallManager.getInstance().voiceType = 1;
					if (windFlag) {
						LogUtils.logInfo(LOG_TAG, "switch to msdp");
						((HandoffManager) ((DispatchCallback) callback).target).updateBothMediaButtons(0, errCode);
						HandoffManager.InstanceHolder.instance.onCameraStateChanged(204);
					} else {
						LogUtils.logInfo(LOG_TAG, "switch to local device");
						((HandoffManager) ((DispatchCallback) callback).target).updateBothMediaButtons(1, errCode);
						HandoffManager.InstanceHolder.instance.onCameraStateChanged(205);
					}
				} else {
					Log.e(LOG_TAG, "fwk audio active switch fail.");
				}
			}
		}

		// Despite the name, nothing is set here; it only returns the device with the largest
		// latest-selected time, or empty for an empty list.
		private Optional<AudioDeviceInfoEx> setAudio(List<AudioDeviceInfoEx> deviceInfoList) {
			Optional<AudioDeviceInfoEx> lastClient;
			if (deviceInfoList.isEmpty()) {
				Log.e(LOG_TAG, "getLastMediaDevice devices is empty");
				lastClient = Optional.empty();
			} else {
				// 遍历下发的设备
				deviceInfoList.stream().forEach(new HandlerConsumer(AudioDevicePriorityMonitor.this, 7));
				// 取最近一次被选中的设备
				lastClient = Optional.ofNullable(
						deviceInfoList.stream()
								.max(Comparator.comparingLong(AudioDeviceInfoEx::getLatestSelectedTime))
								.orElse(null));
			}
			return lastClient;
		}
	};

	/**
	 * Shared by the inner callback's log calls.
	 */
	private static final String LOG_TAG = "Handoff-AudioDevicePriorityMonitor";

	public AudioDevicePriorityMonitor() {
	}

	/**
	 * Carries no methods; the real object is cast to DispatchCallback when used.
	 */
	public interface Callback {

	}
}
