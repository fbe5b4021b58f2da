/*
 * Routes parcels that arrive on a ModelChannel to handlers chosen by tag, and sends setup, Wi-Fi
 * and disconnect parcels back over the same channel. A fixed, unmodifiable map built in a field
 * initializer ties each parcel tag to a HandoffMessageHandler of a numbered kind. startSts
 * registers this object as the channel's receiver, so onDataReceived starts getting parcels.
 * disconnect sends a DisconnectCommand, detaches the channel and sets it to null, after which each
 * send method does nothing.
 */
package handoff.auth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.handoff.channel.ModelChannel;
import handoff.protocol.DisconnectCommand;
import handoff.protocol.HandoffSetupCommand;
import app.handoff12.HandoffConnMgr;
import app.handoff11.AppLogger;
import protocol.BinaryPayloadMessage;
import app.handoff2.TextHelper;
import app.tlv.TlvItem;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import util.LogUtils;

public final class HandoffBtAccessory implements ModelChannel.Receiver {

    // btAdapter 变量可为空，使用时需要做空判断
    public BluetoothAdapter btAdapter;

    public Context context;

    /**
     * May be null, in which case sendConnSigMessage drops the parcel without logging.
     */
    public HandoffConnMgr connManager;

    public ModelChannel channel;

    /**
     * Posts the parcel to the manager's handler as message 100, with the tag in arg1, so it is
     * processed on that handler's thread rather than the caller's.
     */
    public static void sendConnSigMessage(HandoffBtAccessory acc, TlvItem parcel) {
        HandoffConnMgr connMgr = acc.connManager;
        if (connMgr != null) {
            int parcelId = parcel.getTag();
            Handler handler = connMgr.mConnHandler;
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(100, parcelId, 0, parcel));
            } else {
                String msg = TextHelper.concatStringInt("sendConnSigMessage: null mConnHandler - msgId ", parcelId);
                Log.e("HandoffConnMgr", msg);
            }
        }
    }

    public HandoffBtAccessory(Context context, HandoffConnMgr connMgr, ModelChannel channel) {
        this.context = context;
        this.connManager = connMgr;
        this.channel = channel;
        this.btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public final void sendWifiConnectionInfo(BinaryPayloadMessage wifiData) {
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("sendWifiConnectionInfoNotify...wifi channel="),
                wifiData.pages, "HandoffBtAcc");
        // The field is read once into a local, so a concurrent disconnect cannot null it between
        // the check and the send.
        ModelChannel modelChannel = channel;
        if (modelChannel != null) {
            modelChannel.send(wifiData);
        }
    }

    /**
     * Each putHandler call stores a handler under its key and returns its last argument, which
     * becomes the key of the enclosing call. Traced from the innermost call: 772 gets kind 0, 773
     * gets kind 11 and 2562 gets kind 20, and so on out to 9473 with kind 18; that call returns
     * 5633, which the final put maps to kind 19.
     */
    public Map<Integer, Consumer<TlvItem>> handlers = Collections.unmodifiableMap(
            new OwnerRef() {
                {
                    // Handlers are registered per parcel id through chained SinkUtils.putHandler calls.
                    put(OwnerRef.putHandler(this, 18,
                            OwnerRef.putHandler(this, 17,
                            OwnerRef.putHandler(this, 16,
                            OwnerRef.putHandler(this, 15,
                            OwnerRef.putHandler(this, 14,
                            OwnerRef.putHandler(this, 13,
                            OwnerRef.putHandler(this, 12,
                            OwnerRef.putHandler(this, 10,
                            OwnerRef.putHandler(this, 9,
                            OwnerRef.putHandler(this, 8,
                            OwnerRef.putHandler(this, 7,
                            OwnerRef.putHandler(this, 6,
                            OwnerRef.putHandler(this, 5,
                            OwnerRef.putHandler(this, 4,
                            OwnerRef.putHandler(this, 3,
                            OwnerRef.putHandler(this, 2,
                            OwnerRef.putHandler(this, 1,
                            OwnerRef.putHandler(this, 27,
                            OwnerRef.putHandler(this, 26,
                            OwnerRef.putHandler(this, 25,
                            OwnerRef.putHandler(this, 24,
                            OwnerRef.putHandler(this, 23,
                            OwnerRef.putHandler(this, 22,
                            OwnerRef.putHandler(this, 21,
                            OwnerRef.putHandler(this, 20,
                            OwnerRef.putHandler(this, 11,
                            OwnerRef.putHandler(this, 0, 772, 773), 2562), 9730), 514), 258), 1282), 1921),
                            2050), 1027), 1410), 259), 386), 1538), 1666), 4099), 4353), 4609), 4865), 8961), 6530), 8322),
                            8194), 8449), 5121), 9217), 9473), 5633), new HandoffMessageHandler(this, 19));
                }
            });

    /**
     * The handler map: each handler reaches this accessory through outer.
     */
    public class OwnerRef extends HashMap<Integer, Consumer<TlvItem>> {
        public final HandoffBtAccessory outer = HandoffBtAccessory.this;

        /**
         * Registers a handler of the given kind under key and returns nextKey, so registrations
         * chain.
         */
        public static int putHandler(OwnerRef map, int kind, int key, int nextKey) {
            map.put(key, new HandoffMessageHandler(map, kind));
            return nextKey;
        }
    }

    @Override
    public final void onDataReceived(TlvItem parcel) {
        int parcelableId = parcel.getTag();
        TextHelper.logDebugStringInt("parcelableId : ", parcelableId, "HandoffBtAcc");
        // Lookup is by exact tag; a tag missing from the map is logged with its id and dropped.
        Consumer<TlvItem> handler = handlers.get(parcelableId);
        if (handler != null) {
            handler.accept(parcel);
            return;
        }
        SinkLogHelper.logErrorWithCode("receive invalid parceable id. id=", parcelableId, "HandoffBtAcc");
    }

    public final void sendWifiP2pSetupCommand(int action, String ip) {
        LogUtils.logInfo("HandoffBtAcc", TextHelper.buildStringIntString("sendWifiP2pSetupCommand: ctrlCode ", action,
                " channel is ").append(channel).toString());
        ModelChannel modelChannel = channel;
        if (modelChannel != null) {
            HandoffSetupCommand command = new HandoffSetupCommand();
            command.ctrlCode = action;
            // The ip argument travels in the command's channelName field.
            command.channelName = ip;
            modelChannel.send(command);
        }
    }

    /**
     * channel must be non-null here, so this has to run before disconnect clears it.
     */
    public final void startSts() {
        channel.setReceiver(this);
        AppLogger.info("HandoffBtAcc", "Start STS time :" + System.currentTimeMillis());
    }

    public final void disconnect() {
        DisconnectCommand disconnect = new DisconnectCommand();
        disconnect.disconnReason = 0;
        disconnect.disconnDetail = "";

        // Send, detach and clear happen under this object's lock, so a second concurrent
        // disconnect finds null and sends nothing.
        synchronized (this) {
            if (channel != null) {
                AppLogger.info("HandoffBtAcc", "notify pc disconnect cmd channel.");
                channel.send(disconnect);
                channel.detach();
                channel = null;
            }
        }
    }

    public final void sendParcel(TlvItem parcel) {
        // Read once into a local for the same reason as in the other send methods, since
        // disconnect may null the field.
        ModelChannel modelChannel = channel;
        if (modelChannel != null) {
            modelChannel.send(parcel);
        }
    }

}
