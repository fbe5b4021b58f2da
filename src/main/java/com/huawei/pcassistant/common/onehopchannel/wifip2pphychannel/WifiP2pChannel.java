/*
 * Drives a statically configured Wi-Fi P2P physical channel by turning every input into a message
 * on ChannelHandler. Framework calls to onStart and onDestroy post codes 2 and 6, and
 * StateMachineResultCallback turns GC results from WifiP2pPhyStateMachine into codes 3 and 4.
 * ChannelHandler looks each code up in ChannelMessageTable and runs the ChannelMessageHandler
 * registered for it. Connection states reach the framework through notifyConnectState. sendMessage
 * needs handler to be set; until then, and after onDestroy, messages are logged and dropped.
 */
package com.huawei.pcassistant.common.onehopchannel.wifip2pphychannel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.callback.ChannelConfig;
import p2p.WifiP2pPhyChannel;
import app.callback.ChannelMessageHandler;
import app.callback.GcInfo;
import app.callback.GoCreateResult;

import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants;
import com.huawei.pcassistant.common.onehopchannel.PhysicalChannelInfo;

import app.onehop.handoff.StateCallback;

import java.util.HashMap;
import java.util.Objects;

import handoff.protocol.ConnWifiP2pSetupRequest;

import app.handoff2.TextHelper;

import util.LogUtils;

public final class WifiP2pChannel implements WifiP2pPhyChannel {

    private static final String TAG = "onehop-WifiP2pChannel";

    /**
     * Message codes for ChannelHandler; ChannelMessageTable also registers the unnamed codes 1 and
     * 5.
     */
    private static final int MSG_START = 2;

    private static final int MSG_MAGICLINK_GC_CONNECT_SUCCESS = 3;

    private static final int MSG_REMOVE_P2P_GC_RESULT = 4;

    private static final int MSG_DESTROY = 6;

    public WifiP2pPhyStateMachine stateMachine;

    public StateCallback stateCallback;

    public PhysicalChannelInfo.WifiP2pRoleConfigType roleConfig;

    public Looper looper;

    public ChannelHandler handler;

    public ConnWifiP2pSetupRequest connectInfo = null;

    public int connectTimeout;

    public StateMachineResultCallback stateMachineCallback;

    /**
     * Constructor of wifi phy channel
     *
     * @param config        is the container of connection configuration information.
     * @param stateCallback used for notifying connect result by status machine
     */
    public WifiP2pChannel(ChannelConfig config, StateCallback stateCallback) {
        this.roleConfig = config.roleConfig;
        this.stateCallback = stateCallback;
        this.looper = config.looper;
        this.connectTimeout = config.channel;
    }

    @Override
    public final void onStart() {
        sendMessage(MSG_START, 0, 0, null);
    }

    @Override
    public final void onDestroy() {
        LogUtils.logInfo(TAG, "onDestroy");
        sendMessage(MSG_DESTROY, 0, 0, null);
        // The destroy message is queued before the reference is cleared, so it still reaches the
        // handler, while any later sendMessage call is dropped.
        this.handler = null;
    }

    public final void notifyConnectState(OnehopChannelConstants.OnehopConnectState stateCode, Bundle args) {
        if (stateCallback == null) {
            return;
        }
        // A missing Bundle is replaced by an empty one, so onStateChanged is handed non-null args.
        if (args == null) {
            args = new Bundle();
        }
        stateCallback.onStateChanged(
                OnehopChannelConstants.OnehopChannelType.CHANNEL_TYPE_WIFIP2P_WITH_STATIC_CONFIG,
                stateCode, args);
    }

    /**
     * Builds the message from the handler so it is delivered on the handler's looper; with no
     * handler the message is logged and dropped.
     */
    public final void sendMessage(int what, int arg1, int arg2, Object object) {
        if (this.handler == null) {
            Log.e(TAG, "sendMessage but mHandler is null");
            return;
        }
        Message msg = this.handler.obtainMessage(what, arg1, 0, object);
        msg.sendToTarget();
    }

    public final class ChannelHandler extends Handler {
        public final WifiP2pChannel outer = WifiP2pChannel.this;

        /**
         * Routes each message code to a ChannelMessageHandler whose second argument selects the
         * action; for example code 2 (MSG_START) uses selector 3 and code 6 (MSG_DESTROY) uses
         * selector 5.
         */
        public final class ChannelMessageTable extends HashMap<Integer, MessageCallbackHolder> {

            private static final long serialVersionUID = -3141914117017133320L;

            public final ChannelHandler holder = ChannelHandler.this;

            ChannelMessageTable() {
                put(MSG_MAGICLINK_GC_CONNECT_SUCCESS, new MessageCallbackHolder(new ChannelMessageHandler(this, 0)));
                put(MSG_REMOVE_P2P_GC_RESULT, new MessageCallbackHolder(new ChannelMessageHandler(this, 1)));
                put(1, new MessageCallbackHolder(new ChannelMessageHandler(this, 2)));
                put(MSG_START, new MessageCallbackHolder(new ChannelMessageHandler(this, 3)));
                put(5, new MessageCallbackHolder(new ChannelMessageHandler(this, 4)));
                put(MSG_DESTROY, new MessageCallbackHolder(new ChannelMessageHandler(this, 5)));
            }
        }

        public final ChannelMessageTable dispatchTable;

        public ChannelHandler(Looper looper) {
            super(looper);
            // The table is built when the handler is created, before any message can be
            // dispatched.
            this.dispatchTable = new ChannelMessageTable();
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) {
                Log.e(TAG, "handleMessage msg is null");
                return;
            }
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage "), msg.what, TAG);
            MessageCallbackHolder holder = dispatchTable.get(msg.what);
            // A code missing from the table, such as 7, makes requireNonNull throw a
            // NullPointerException on the handler thread instead of being ignored.
            Objects.requireNonNull(holder).listener.onMessage(msg);
        }
    }

    /**
     * Bridges WifiP2pPhyStateMachine results onto the handler: GC connect results go out as code 3
     * with the GcInfo as obj, GC errors go out as code 4, and group and GO results are only
     * logged.
     */
    public final class StateMachineResultCallback implements WifiP2pPhyStateMachine.StateMachineListener {

        @Override
        public void onGroupResult(int result) {
            TextHelper.logDebugStringInt("onGoRemoveResult is ", result, TAG);
        }

        @Override
        public void onGcConnectResult(int result, GcInfo gcInfo) {
            TextHelper.logDebugStringInt("onGcConnectResult is ", result, TAG);
            sendMessage(MSG_MAGICLINK_GC_CONNECT_SUCCESS, result, 0, gcInfo);
        }

        @Override
        public void onGoInfoResult(int result, GoCreateResult goCreateResult) {
            TextHelper.logDebugStringInt("onGoCreateResult is ", result, TAG);
        }

        @Override
        public void onGcError(int result) {
            TextHelper.logDebugStringInt("onGcRemoveResult is ", result, TAG);
            sendMessage(MSG_REMOVE_P2P_GC_RESULT, result, 0, null);
        }
    }
}
