/*
 * Ties a Handler-driven VoipCallManager to the HandoffManager that owns it.
 */
package app.handoff3;

import android.os.Handler;

public final class DeviceHandler extends VoipCallManager {
	public final HandoffManager manager;

	public DeviceHandler(HandoffManager handoffManager, Handler handler) {
		super(handler);
		this.manager = handoffManager;
	}
}
