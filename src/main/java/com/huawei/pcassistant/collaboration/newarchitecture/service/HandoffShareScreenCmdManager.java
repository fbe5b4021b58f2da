/*
 * Sends share-screen commands to the peer over two paths. Start and state notifications are
 * encoded and passed to sendContent, which prefers the connected cast server channel and falls
 * back to the model channel. Light-sensor notifications and summary messages go straight to the
 * command channel as parcels. The four public senders are synchronized, so commands from different
 * threads go out one at a time.
 */
package com.huawei.pcassistant.collaboration.newarchitecture.service;

import static app.handoff2.TextHelper.logDebugStringInt;
import static util.LogUtils.checkModuleLoggable;

import android.util.Log;

import handoff.cast.CastServer;
import app.handoff.channel.ModelChannel;
import app.handoff8.MultiDisplayLightSensorNotification;
import app.handoff8.MultiDisplayWindowRemoveNotification;
import app.handoff8.MultiDisplayWindowUpdateNotification;
import protocol.SummaryMessage;
import app.tlv.TlvItem;
import handoff.callbacks.CallbackDispatcher;

public final class HandoffShareScreenCmdManager {
    private static final String TAG = "HANDoff-HandoffShareScreenCmdManager";

    private static final String LOG_TAG = "Handoff-CastServer";

    /**
     * Must also be a CallbackDispatcher, because both parcel senders cast it; any other
     * implementation fails with ClassCastException.
     */
    public CommandChannel transChannel;

    /**
     * Not set by the constructor. Until it is assigned, sendContent drops every command, even when
     * the cast server channel is connected, because encoding needs this channel's command set.
     */
    public ModelChannel castChannel;

    public boolean castEnabled;

    public HandoffShareScreenCmdManager(CommandChannel channel, boolean castEnabled) {
        this.transChannel = channel;
        this.castEnabled = castEnabled;
    }

    public final synchronized void sendStateCommand(MultiDisplayWindowRemoveNotification cmd) {
        checkModuleLoggable(TAG);
        sendContent((short) 105, cmd);
        checkModuleLoggable(TAG);
    }

    public final synchronized void sendTransCommand(MultiDisplayLightSensorNotification cmd) {
        checkModuleLoggable(TAG);
        if (transChannel == null) {
            Log.e(TAG, "mTrans channel is null.");
            return;
        }
        ((CallbackDispatcher) transChannel).dispatchParcel(cmd);
        checkModuleLoggable(TAG);
    }

    public final synchronized void sendStartCommand(MultiDisplayWindowUpdateNotification cmd) {
        checkModuleLoggable(TAG);
        sendContent((short) 104, cmd);
        checkModuleLoggable(TAG);
    }

    public final synchronized void sendTransData(SummaryMessage cmd) {
        checkModuleLoggable(TAG);
        if (transChannel == null) {
            Log.e(TAG, "mTrans channel is null.");
            return;
        }
        ((CallbackDispatcher) transChannel).dispatchParcel(cmd);
    }

    public final void sendContent(short type, TlvItem cmd) {
        if (castChannel == null) {
            Log.e(TAG, "model channel is null.");
            return;
        }
        // The encoded bytes are used only on the cast server path, where the frame also carries
        // the type (104 for window updates, 105 for window removals). The fallback sends the
        // command object itself.
        byte[] cmdBytes = castChannel.cmdSet.encode(cmd);
        logDebugStringInt("sendContent: type=", type, LOG_TAG);
        boolean ret = false;
        CastServer castServer = CastServer.CastServerHolder.INSTANCE;
        if (castServer.mCastChannel != null && castServer.mCastChannel.isConnected()) {
            castServer.mCastChannel.sendFrame(type, cmdBytes);
            ret = true;
        } else {
            Log.e(LOG_TAG, "sendContent: invalid cast channel");
        }
        if (!ret) {
            castChannel.send(cmd);
        }
    }

    public interface CommandChannel {
    }
}
