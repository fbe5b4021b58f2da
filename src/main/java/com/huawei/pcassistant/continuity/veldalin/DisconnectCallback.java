/*
 * Handles the callbacks of the service that disconnects continuity devices. When the binding
 * reports connected, it asks the shared ContinuityDisconnectManager to disconnect devices. When
 * the disconnect finishes, it turns the result code into a message for the projection's handler, a
 * projection cancel, or just a log line. Every branch except code 100 then releases the manager's
 * service.
 */
package com.huawei.pcassistant.continuity.veldalin;

import android.os.Message;

import com.huawei.pcassistant.common.OneHopApplication;

import app.projection.NfcData;

import app.veldalin.ProjectionCallback;
import app.veldalin.ContinuityDisconnectManager;

import util.LogUtils;

/**
 * Callback class of disconnect
 *
 */
public final class DisconnectCallback implements ProjectionCallback {
    /**
     * Projection whose handler receives the result messages for codes 101 and 103.
     */
    public final VeldaLin projection;

    /**
     * Attached as msg.obj only on the 101 path; the 103 message carries no object.
     */
    public final NfcData stateListener;

    public DisconnectCallback(VeldaLin projection, NfcData ll) {
        this.projection = projection;
        this.stateListener = ll;
    }

    @Override
    public void onConnected() {
        LogUtils.logInfo(VeldaLin.TAG, "Disconnect continuity service bind successfully.");
        // bind success and disconnect
        ContinuityDisconnectManager.Holder.INSTANCE.disconnectDevices();
    }

    @Override
    public void onDisconnectDone(int value) {
        // Obtained before the switch even though only cases 101 and 103 send it; the other
        // branches leave it unused.
        Message msg = Message.obtain();
        LogUtils.logInfo(VeldaLin.TAG, "Handle on device disconnect done, result is:" + value);
        switch (value) {
            // Disconnect successfully
            case 101:
                msg.what = 14;
                msg.obj = stateListener;
                projection.handler.sendMessage(msg);
                // releaseservice
                ContinuityDisconnectManager.Holder.INSTANCE.releaseService();
                break;

                // Disconnect failed
            case 102:
            case 104:
            case 105:
                LogUtils.logInfo(VeldaLin.TAG, "Disconnect failed, result is：" + value);
                ContinuityDisconnectManager.Holder.INSTANCE.releaseService();
                // Cancels through the VeldaLin singleton built from OneHopApplication.themeContext
                // rather than through the projection field.
                VeldaLin.getInstance(OneHopApplication.themeContext).cancelProjection();
                break;
            // Code 100 only logs and leaves the disconnect service unreleased, unlike every other
            // branch.
            case 100:
                LogUtils.logInfo(VeldaLin.TAG, "Controlcenter is disconnecting, "
                        + "result is：" + value);
                break;
            case 103:
                msg.what = 15;
                projection.handler.sendMessage(msg);
                // releaseservice
                ContinuityDisconnectManager.Holder.INSTANCE.releaseService();
                break;
            default:
                LogUtils.logInfo(VeldaLin.TAG, "An unknown error, result is：" + value);
                ContinuityDisconnectManager.Holder.INSTANCE.releaseService();
                break;
        }
    }
}
