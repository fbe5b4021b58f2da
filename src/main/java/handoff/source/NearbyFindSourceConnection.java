/*
 * Sets up a source-side connection whose behaviour is fixed by an integer mode chosen at
 * construction. The mode picks the device authenticator, and the same stored value later steers
 * how pairing results, radar reporting and the business channel are handled. Each override
 * switches on mode, with 0 and 1 as special cases and every other value sharing the default
 * branch.
 */
package handoff.source;

import android.content.Context;
import android.util.Log;

import app.device.HandoffUtils;
import app.handoff.connect.ConnectNotifyStateMachine;
import app.handoff.message.HandoffSinkBusinessResponse;
import app.handoff.model.PairDevice;
import app.handoff11.SourceShareScreenManager;

import com.huawei.pcassistant.adapter.continuity.SourceBusinessDispatcher;

import handoff.protocol.ConnectionConfigMessage;

import handoff.auth2.DefaultDeviceAuth;
import handoff.auth2.FastDeviceAuth;
import handoff.auth2.NfcDeviceAuth;
import handoff.auth2.PinDeviceAuth;

public final class NearbyFindSourceConnection extends PhonePadSourceConnect2 {
    /**
     * Holds the raw flags value from the constructor; every override reads it to choose its
     * branch.
     */
    public final int mode;

    public NearbyFindSourceConnection(Context context, String token, PairDevice deviceInfo, int flags) {
        super(context, token, deviceInfo);
        this.mode = flags;
        // Mode 1 uses the default authenticator and mode 2 a PIN authenticator. Mode 0 and any
        // other value fall to the default branch, where deviceInfo.isBrSupported picks the fast
        // authenticator over the NFC one.
        switch (flags) {
            case 1:
                this.authBase = new DefaultDeviceAuth(this.context);
                return;
            case 2:
                this.authBase = new PinDeviceAuth(this.context, deviceInfo);
                return;
            default:
                this.authBase = deviceInfo.isBrSupported ? new FastDeviceAuth(this.context, token) : new NfcDeviceAuth(this.context, token);
                return;
        }
    }

    @Override // handoff.source.PhonePadSourceConnect2
    public final void onRemotePaired(String deviceId, int result) {
        // Mode 0 only forwards the result. Mode 1 ignores the result and instead starts screen
        // sharing and sends the collaboration value, never reaching onConnectResult. Other modes
        // first map the result to a notify-state message.
        switch (this.mode) {
            case 0:
                onConnectResult(deviceId, result);
                return;
            case 1:
                SourceShareScreenManager.getInstance().sendMessageWhat(17);
                sendSourceBusiness(HandoffUtils.getPadCollaborationValue());
                return;
            default:
                // Results 1 and 5 both send message 5. For example, result 3 sends 19 and is then
                // forwarded. An unknown result such as 7 logs a warning but still reaches
                // onConnectResult.
                switch (result) {
                    case 0:
                        ConnectNotifyStateMachine.getInstance().sendMessage(2);
                        break;
                    case 1:
                        ConnectNotifyStateMachine.getInstance().sendMessage(5);
                        break;
                    case 2:
                        ConnectNotifyStateMachine.getInstance().sendMessage(18);
                        break;
                    case 3:
                        ConnectNotifyStateMachine.getInstance().sendMessage(19);
                        break;
                    case 4:
                        ConnectNotifyStateMachine.getInstance().sendMessage(21);
                        break;
                    case 5:
                        ConnectNotifyStateMachine.getInstance().sendMessage(5);
                        break;
                    default:
                        Log.w("Handoff-NearbyFindSourceConnect", "invalid authResult");
                        break;
                }
                onConnectResult(deviceId, result);
                return;
        }
    }

    @Override // handoff.source.PhonePadSourceConnect2
    public final void reportRadarInfo(ConnectionConfigMessage config) {
        int type = this.mode;
        // Mode 1 is the only mode that skips the base report, so mode 2 reports just as mode 0
        // does.
        if (type == 0) {
            super.reportRadarInfo(config);
        } else if (type != 1) {
            super.reportRadarInfo(config);
        }
    }

    @Override // handoff.source.PhonePadSourceConnect2
    public final void processBusinessChannel(HandoffSinkBusinessResponse response) {
        // Mode 0 and the default branch run identical steps; mode 1 differs only in not sending
        // the collaboration value first. Every branch dispatches the response before sending the
        // business notification.
        switch (this.mode) {
            case 0:
                sendSourceBusiness(HandoffUtils.getPadCollaborationValue());
                // waits for any holder of the dispatcher's class lock
                synchronized (SourceBusinessDispatcher.class) {
                }
                SourceBusinessDispatcher.SingletonHolder.INSTANCE.dispatch(this.context, response);
                sendBusinessNotification();
                return;
            case 1:
                // waits for any holder of the dispatcher's class lock
                synchronized (SourceBusinessDispatcher.class) {
                }
                SourceBusinessDispatcher.SingletonHolder.INSTANCE.dispatch(this.context, response);
                sendBusinessNotification();
                return;
            default:
                sendSourceBusiness(HandoffUtils.getPadCollaborationValue());
                // waits for any holder of the dispatcher's class lock
                synchronized (SourceBusinessDispatcher.class) {
                }
                SourceBusinessDispatcher.SingletonHolder.INSTANCE.dispatch(this.context, response);
                sendBusinessNotification();
                return;
        }
    }
}
