package mdc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.ble.MessageListener;
import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff12.HandoffConnMgr;
import handoff10.BluetoothAccepter;
import handoff10.BluetoothChannel;
import handoff11.HicomApi;
import pcmdc.PcMdcAccepterServer;
import protocol.MessageRegistryBeta;
import stream.ControlChannel;
import util.LogUtils;

/**
 * Accepts the PC's MDC connections on the Bluetooth RFCOMM service "MdcBluetooth". HandoffConnMgr
 * creates the single instance, starts the acceptor with acceptListener and binds handler to the
 * provider thread. Each accepted channel is handed to the provider thread, which serves it with a
 * PcMdcAccepterServer.
 */
public final class PcMdcConnectManager {
    private static final String TAG = "Handoff-PcMdcConnectManager";

    private static final int MSG_CHANNEL_ACCEPTED = 1;

    public static PcMdcConnectManager sInstance;

    public Context context;

    public BluetoothAccepter bluetoothAcceptor;

    public HandlerThread providerThread;

    public ProviderHandler handler;

    /**
     * The server of the latest accepted channel; an earlier one is stopped when a new channel
     * arrives.
     */
    public PcMdcAccepterServer accepterServer;

    /**
     * Called on the acceptor's thread for every accepted channel.
     */
    public final MessageListener acceptListener = channel -> {
        ProviderHandler providerHandler = handler;
        if (providerHandler == null) {
            Log.e(TAG, "onAccept: provider handler is null");
            return;
        }
        providerHandler.obtainMessage(MSG_CHANNEL_ACCEPTED, channel).sendToTarget();
    };

    public final class ProviderHandler extends Handler {
        public ProviderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != MSG_CHANNEL_ACCEPTED || !(msg.obj instanceof ControlChannel)) {
                return;
            }
            ControlChannel channel = (ControlChannel) msg.obj;
            LogUtils.logInfo(TAG, "channel accepted: " + channel);
            if (accepterServer != null) {
                accepterServer.stop();
            }
            // The router needs the transport channel (frames, encryption) over the raw channel.
            ModelChannel modelChannel = HandoffConnMgr.buildChannelTransport(new HandoffChannel(channel),
                    MessageRegistryBeta.INSTANCE, HicomApi.getConnectFrame());
            accepterServer = new PcMdcAccepterServer(context, modelChannel, channel);
            accepterServer.start();
            if (channel instanceof BluetoothChannel) {
                ((BluetoothChannel) channel).startTransfer();
            }
        }
    }
}
