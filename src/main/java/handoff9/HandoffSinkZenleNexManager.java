/*
 * Keeps one shared manager that links the clipboard manager to the transfer channels of remote
 * devices. The BLE command-channel callback builds the primary transfer manager and decides
 * triple-device mode when the business channel is built, starts the clipboard manager and
 * registers callbacks on connection, and reverses all of this on disconnect. Outgoing clipboard
 * data passes through dataCallback. In triple mode it is routed to the primary or triple channel
 * whose remote device name matches the given id. Otherwise it goes to the primary channel.
 */
package handoff9;

import android.text.TextUtils;
import android.util.Log;

import app.handoff.channel.HandoffChannel;
import app.handoff15.HandoffManager;
import app.handoff2.TextHelper;
import app.projection.device.OneHopDeviceStatus;
import channel.Channel;
import com.huawei.naturalbase.service.HandoffClipboardManager;
import com.huawei.naturalbase.service.IDataHandleCallback;
import com.huawei.naturalbase.service.NBClipboardManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.CmdChannelReceiver;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import handoff.auth2.HandoffDeviceAuthManager;
import util.LogUtils;

public final class HandoffSinkZenleNexManager implements HandoffSinkZenleNexTransferManager.DataReceiver {
    private static final String TAG = "HandoffSinkZenleNexManager";

    /**
     * This is created lazily by getInstance.
     */
    public static HandoffSinkZenleNexManager instance = null;

    /**
     * This is set each time the business channel is built and released and set to null on
     * command-channel disconnect.
     */
    public HandoffSinkZenleNexTransferManager primaryChannel = null;

    /**
     * This is used only for routing in triple mode, and disconnectTripleChannel releases it and
     * sets it to null.
     */
    public HandoffSinkZenleNexTransferManager tripleChannel;

    /**
     * This is true only when the paired device type is 1 and the connection manager reports triple
     * support. It is recomputed every time the business channel is built.
     */
    public boolean isTripleDevice;

    /**
     * On command-channel disconnect this is closed and set to null.
     */
    public Channel tripleSession;

    public final NBClipboardManager clipboardManager;

    public final IDataHandleCallback dataCallback = new IDataHandleCallback() {
        @Override
        public boolean sendData(byte[] data, int dataLength, String deviceId) {
            // Bad input is rejected before any channel lookup, and the caller gets false.
            if (data == null || data.length == 0 || dataLength <= 0) {
                Log.w(TAG, "Send data failed, error data param");
                return false;
            }
            // In the triple device scenario the data goes to the channel of the given device
            if (HandoffSinkZenleNexManager.this.isTripleDevice) {
                if (TextUtils.isEmpty(deviceId)) {
                    Log.e(TAG, "deviceId is null");
                    return false;
                }
                SinkLogHelper.appendAndLogEncoded(deviceId, TextHelper.startBuilder("sendData deviceId : "), TAG);
                // A device id that matches neither channel's remote name falls through to false,
                // and the data is not sent.
                if (primaryChannel != null && deviceId.equals(primaryChannel.remoteDeviceName)) {
                    return primaryChannel.sendData(data, dataLength);
                }
                if (tripleChannel != null && deviceId.equals(tripleChannel.remoteDeviceName)) {
                    return tripleChannel.sendData(data, dataLength);
                }
                return false;
            }
            // Outside triple mode the deviceId is ignored, and all data goes to the primary
            // channel.
            if (primaryChannel != null) {
                return primaryChannel.sendData(data, dataLength);
            }
            return false;
        }

        @Override
        public final String getScenario() {
            return OneHopDeviceStatus.getDeviceTypePair();
        }
    };

    public final CmdChannelReceiver bleCallback = new CmdChannelReceiver() {
        @Override
        public void onBusinessChannelConnected() {
            LogUtils.logInfo(TAG, "Ble channel status callback, onHandoffConnected");
            // The clipboard manager is started before its callbacks are registered, and the
            // connected status is reported last with the remote device id.
            clipboardManager.start();
            clipboardManager.registerDataCallback(dataCallback);
            clipboardManager.registerZenleNexCallback(clipboardCallback);
            clipboardManager.notifyDeviceStatusChanged(true, HandoffSinkConnManager.getInstance().remoteDeviceId);
        }

        @Override
        public void onCmdChannelDisconnected(HandoffChannel handoffChannel) {
            LogUtils.logInfo(TAG, "Ble channel status callback, onCmdChannelDisconnected");
            // This undoes onBusinessChannelConnected in the same order and then calls deInit.
            clipboardManager.stop();
            clipboardManager.unRegisterDataCallback(dataCallback);
            clipboardManager.unRegisterZenleNexCallback(clipboardCallback);
            clipboardManager.notifyDeviceStatusChanged(false, HandoffSinkConnManager.getInstance().remoteDeviceId);
            clipboardManager.deInit();
            if (primaryChannel != null) {
                // The receiver is cleared only if it is still this manager, so a receiver set
                // elsewhere is left alone.
                if (primaryChannel.dataReceiver == HandoffSinkZenleNexManager.this) {
                    primaryChannel.dataReceiver = null;
                }
                // The handoff channel is removed before release, and the field is then set to null
                // so sendData returns false.
                primaryChannel.removeChannel(handoffChannel);
                primaryChannel.releaseChannel();
                primaryChannel = null;
            }
            if (tripleSession != null) {
                LogUtils.logInfo(TAG, "closeTripleSessionChannel.");
                tripleSession.close();
                tripleSession = null;
            }
        }

        @Override
        public void onCmdChannelStateChanged(HandoffChannel handoffChannel, String str) {
            LogUtils.logInfo(TAG, "Ble channel status callback, onBuildBusinessChannel");
            int remotePairedDevicesType = HandoffManager.getInstance().getRemotePairedDevicesType(OneHopApplication.themeContext);
            // A new transfer manager is built for the current remote device id each time this
            // callback runs.
            primaryChannel = new HandoffSinkZenleNexTransferManager(remotePairedDevicesType, HandoffSinkConnManager.getInstance().remoteDeviceId);
            if(remotePairedDevicesType == 1&& HandoffSinkConnManager.getInstance().isTripleSupported){
                isTripleDevice = true;
            }else{
                isTripleDevice = false;
            }
            // This must follow the isTripleDevice decision, because init receives that flag.
            clipboardManager.init(OneHopApplication.themeContext,isTripleDevice);
            HandoffClipboardManager handoffClipboardManager = clipboardManager.getHandOffClipBoarManager();
            if (handoffClipboardManager != null) {
                // If there is no local device id, an empty string is passed.
                handoffClipboardManager.onTransferEvent(HandoffDeviceAuthManager.Holder.INSTANCE.getLocalDeviceId().orElse(""));
            }
            primaryChannel.setTransferChannel(handoffChannel);
            // This manager is registered as the data receiver only after the transfer channel has
            // been attached.
            primaryChannel.dataReceiver = HandoffSinkZenleNexManager.this;
        }
    };

    /**
     * This returns the single shared instance and creates it on the first call while holding the
     * class lock.
     */
    public static synchronized HandoffSinkZenleNexManager getInstance() {
        HandoffSinkZenleNexManager handoffSinkZenleNexManager;
        synchronized (HandoffSinkZenleNexManager.class) {
            if (instance == null) {
                instance = new HandoffSinkZenleNexManager();
            }
            handoffSinkZenleNexManager = instance;
        }
        return handoffSinkZenleNexManager;
    }

    public final ClipboardCapabilityCallback clipboardCallback;

    public HandoffSinkZenleNexManager() {
        clipboardCallback = new ClipboardCapabilityCallback();
        clipboardManager = NBClipboardManager.getInstance();
    }

    /**
     * This does nothing when there is no triple channel. The clipboard manager is notified before
     * release because the device name is read from the channel being released.
     */
    public void disconnectTripleChannel() {
        if (tripleChannel != null) {
            if (tripleChannel.dataReceiver == HandoffSinkZenleNexManager.this) {
                tripleChannel.dataReceiver = null;
            }
            clipboardManager.notifyDeviceStatusChanged(false, tripleChannel.remoteDeviceName);
            tripleChannel.releaseChannel();
            tripleChannel = null;
        }
    }

}
