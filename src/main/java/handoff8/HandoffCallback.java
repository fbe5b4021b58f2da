/*
 * Acts as several callback types at once. The holder and arg are captured at construction, and
 * kind chooses the branch in apply and onFinished. apply runs a profile operation on a
 * ClientAgent: kind 4 stores a service characteristic, kind 5 stores a service profile, and any
 * other kind deletes a list of service ids and returns a result Bundle. onResult builds a HiChain
 * server after success, onPinVerifyResult pulls a sink device once its MAC is online, and
 * onFinished either completes pair-session setup or checks a business-channel response. onEvent
 * removes the file-share server bound to the event's control channel.
 */
package handoff8;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff12.HandoffConnMgr;
import app.handoff.dfx.HandoffBdReport;
import app.handoff.model.PairDevice;
import handoff.share.FileShareManager;
import handoff.share.FileShareServer;
import channel.Channel;
import handoff.auth.HandoffSecConnector;
import handoff.auth2.DeviceListenerManager;
import handoff.auth2.HandoffDeviceAuthManager;
import app.handoff18.SuspendTaskConnector;
import handoff.security.HiChainManager;
import handoff.single.SingleConnectManager;
import handoff11.HicomApi;
import app.handoff.message.StringCodeMessage;
import async.ClientAgent;
import callback.ProfileFunction;
import app.profile.ProfileUtil;
import protocol.MessageRegistryBeta;
import stream.ControlChannel;
import app.handoff2.TextHelper;
import util.LogUtils;

import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;
import com.huawei.pcassistant.adapter.connection.PairSessionCallback;
import com.huawei.pcassistant.adapter.connection.SuspendTaskObject;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.ConflictManageStateMachine;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.profile.profile.ServiceCharacteristicProfile;
import com.huawei.profile.profile.ServiceProfile;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Shared callback implementation; the handled case is selected by {@code kind}.
 */
public final class HandoffCallback implements SuspendTaskObject.SuspendListener, HandoffDeviceAuthManager.PinVerifyCallback, HiChainManager.ConnectResultCallback, ProfileFunction, ControlChannel.Listener {

    /**
     * Object the callback acts on. Its type must match the interface method that will be invoked
     * and, for apply and onFinished, the kind.
     */
    public final Object holder;
    /**
     * Second captured value, such as a profile, a service id list, a channel, a MAC or a message,
     * depending on the method and kind.
     */
    public final Object arg;

    /**
     * Read only by apply and onFinished. onResult, onPinVerifyResult and onEvent each have a
     * single branch.
     */
    public final int kind;

    public HandoffCallback(Object holder, Object arg, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.arg = arg;
    }

    /**
     * Returns a Boolean for kinds 4 and 5 and a Bundle or null otherwise. A null ClientAgent
     * yields FALSE or null without any client call.
     */
    @Override
    public final Object apply(Object input) {
        switch (this.kind) {
            case 4: {
                String devId = (String) this.holder;
                ServiceCharacteristicProfile characteristicProfile = (ServiceCharacteristicProfile) this.arg;
                ClientAgent clientAgent = (ClientAgent) input;
                Boolean result;
                if (clientAgent == null) {
                    Log.e("HandoffInteglligentManagerNew", "putServiceCharacteristic failed, because profileClient is null");
                    result = Boolean.FALSE;
                } else {
                    boolean putResult = false;
                    ProfileUtil.logCall("putServiceCharacteristic", clientAgent.packageName);
                    // Only a non-empty devId with a non-null profile reaches the client. Otherwise
                    // it logs and putResult stays false.
                    if (!TextUtils.isEmpty(devId) && !TextUtils.isEmpty("devInfo") && characteristicProfile != null) {
                        putResult = clientAgent.putServiceCharacteristic(devId, characteristicProfile);
                        Log.i("ProfileClient", "putServiceCharacteristic result is " + putResult);
                    } else {
                        Log.e("ProfileClient", "putServiceCharacteristic: invalid parameter.");
                    }
                    // The primitive outcome is boxed into the Boolean that apply returns.
                    result = putResult;
                }
                return result;
            }
            case 5: {
                String devId = (String) this.holder;
                ServiceProfile serviceProfile = (ServiceProfile) this.arg;
                ClientAgent clientAgent = (ClientAgent) input;
                Boolean result;
                if (clientAgent == null) {
                    Log.e("HandoffInteglligentManagerNew", "putServiceOfDevice failed, because profileClient is null");
                    result = Boolean.FALSE;
                } else {
                    boolean putResult = false;
                    ProfileUtil.logCall("putServiceOfDevice", clientAgent.packageName);
                    // Same guard as kind 4: an empty devId or a null profile logs and returns
                    // false.
                    if (!TextUtils.isEmpty(devId) && serviceProfile != null) {
                        putResult = clientAgent.putServiceOfDevice(devId, serviceProfile);
                        Log.i("ProfileClient", "putServiceOfDevice result is " + putResult);
                    } else {
                        Log.e("ProfileClient", "putServiceOfDevice: invalid parameter.");
                    }
                    result = putResult;
                }
                return result;
            }
            default:
                String devId = (String) this.holder;
                List list = (List) this.arg;
                ClientAgent clientAgent = (ClientAgent) input;
                // Stays null only when the client is missing. On every other path a Bundle with a
                // retCode, or the client's own Bundle, is returned.
                Bundle bundle = null;
                if (clientAgent == null) {
                    Log.e("HandoffInteglligentManagerNew", "deleteServiceOfDevice failed, because profileClient is null");
                } else {
                    Bundle extra = new Bundle();
                    ProfileUtil.logCall("deleteServiceOfDevice with sid list", clientAgent.packageName);
                    bundle = new Bundle();
                    // Checks run in order: an empty devId gives retCode 2, then a null or empty
                    // list 3, then more than 20 ids 4. For example, a list of 21 ids never reaches
                    // the client and returns retCode 4.
                    if (TextUtils.isEmpty(devId)) {
                        Log.e("ProfileClient", "deleteServiceOfDevice: empty devId");
                        bundle.putInt("retCode", 2);
                    } else if (list == null || list.isEmpty()) {
                        Log.e("ProfileClient", "deleteServiceOfDevice: empty sidList");
                        bundle.putInt("retCode", 3);
                    } else if (list.size() > 20) {
                        Log.e("ProfileClient", "deleteServiceOfDevice: sidList over max num to delete");
                        bundle.putInt("retCode", 4);
                    } else {
                        // A non-null client Bundle replaces the local one entirely. A null return
                        // is recorded as retCode 1, and the log also reads 1 when the key is
                        // absent.
                        Bundle deleteResult = clientAgent.deleteServiceOfDevice(devId, list, extra);
                        if (deleteResult != null) {
                            bundle = deleteResult;
                        } else {
                            Log.i("ProfileClient", "empty result");
                            bundle.putInt("retCode", 1);
                        }
                        Log.i("ProfileClient", TextHelper.startBuilder("deleteServiceOfDevice with sidList result is ").append(bundle.getInt("retCode", 1)).toString());
                    }
                }
                return bundle;
        }
    }

    /**
     * Ignores kind. On success it builds the HiChain server over the captured channel; on failure
     * it only logs.
     */
    @Override
    public final void onResult(boolean success) {
        HandoffSinkConnManager handoffSinkConnManager = (HandoffSinkConnManager) this.holder;
        HandoffChannel handoffChannel = (HandoffChannel) this.arg;
        Objects.requireNonNull(handoffSinkConnManager);
        LogUtils.logInfo("handoff Sink BtConnMgr", "onServiceStatusChanged : " + success);
        if (success) {
            handoffSinkConnManager.buildHiChainServer(handoffChannel);
        } else {
            Log.e("handoff Sink BtConnMgr", "hichain reconnect failed...");
        }
    }

    /**
     * Decides by the captured MAC. After a successful verify, and only if the listener reports
     * that MAC online with value 1, it removes handler message 0, pulls the sink device by the id
     * mapped from the MAC, and clears the state callback.
     */
    @Override
    public final void onPinVerifyResult(String id, boolean success) {
        SingleConnectManager singleConnectManager = (SingleConnectManager) this.holder;
        String mac = (String) this.arg;
        Objects.requireNonNull(singleConnectManager);
        if (success) {
            DeviceListenerManager deviceListenerManager = DeviceListenerManager.InstanceHolder.mInstance;
            if (deviceListenerManager.isDeviceOnlineByMac(mac) == 1) {
                singleConnectManager.handler.removeMessages(0);
                singleConnectManager.pullSinkDevice(deviceListenerManager.getDeviceIdByMac(mac));
                deviceListenerManager.setStateCallback(null);
            }
        }
    }

    /**
     * Kind 0 completes a pair session on the captured Channel. Any other kind passes the captured
     * message to the suspend-task connector.
     */
    @Override
    public final void onFinished() {
        switch (this.kind) {
            case 0:
                PairSessionCallback pairSessionCallback = (PairSessionCallback) this.holder;
                Channel channel = (Channel) this.arg;
                Objects.requireNonNull(pairSessionCallback);
                // Stage results are reported before the null checks, so they are sent even when
                // the channel or remote device is missing.
                RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
                radarTableManager.reportCallPackage();
                radarTableManager.reportStageResult(5, 1);
                HandoffPairConnManager handoffPairConnManager = pairSessionCallback.manager;
                PairDevice pairDevice = handoffPairConnManager.pairDevice;
                if (channel == null) {
                    Log.e("HandoffPairConnManager", "sessionChannel is null");
                } else if (pairDevice == null) {
                    Log.e("HandoffPairConnManager", "remoteDevice is null");
                } else {
                    // startTime and endTime bracket the channel hand-over steps below for the
                    // connection report.
                    HandoffBdReport.getConnectionEntry().startTime = System.currentTimeMillis();
                    // Under the manager's lock, old connectors are released and pending handler
                    // message 1 is removed. Only then is the new channel stored as both the
                    // manager's and the global connected channel.
                    synchronized (handoffPairConnManager) {
                        handoffPairConnManager.releaseConnectors();
                        Handler handler = handoffPairConnManager.pairConnHandler;
                        if (handler != null) {
                            handler.removeMessages(1);
                        }
                        synchronized (handoffPairConnManager) {
                            handoffPairConnManager.sessionChannelInfo = channel;
                            HandoffConnMgr.getInstance().mConnectedBtChannel = handoffPairConnManager.sessionChannelInfo;
                        }
                    }
                    // One HandoffChannel wrapper serves as the pending channel, the session
                    // channel and the global secure transport channel.
                    HandoffChannel handoffChannel = new HandoffChannel(channel);
                    handoffPairConnManager.pendingChannel = handoffChannel;
                    handoffPairConnManager.sessionChannel = handoffChannel;
                    HandoffConnMgr.getInstance().mSecurityTransChannel = handoffPairConnManager.sessionChannel;
                    HandoffBdReport.getConnectionEntry().endTime = System.currentTimeMillis();
                    handoffPairConnManager.isRemoteConnecting = true;
                    HandoffConnMgr.getInstance().mDataPathAddr = channel.getLocalIp().orElse(null);
                    String peerIp = channel.getPeerIp().orElse(null);
                    // Absent optional values fall back to null for the local address and to an
                    // empty string for the peer device id.
                    handoffPairConnManager.pairedDeviceId = channel.getPeerDeviceId().orElse("");
                    HandoffConnMgr.getInstance().mConnectedBtAddress = pairDevice.deviceId;
                    // The transport is built from the pending channel with the message registry
                    // and connect frame. Any stored secure connector is stopped before a new one
                    // is created and started on that transport.
                    ModelChannel modelChannel = HandoffConnMgr.buildChannelTransport(handoffPairConnManager.pendingChannel, MessageRegistryBeta.INSTANCE, HicomApi.getConnectFrame());
                    HandoffSecConnector handoffSecConnector = handoffPairConnManager.channelServer;
                    if (handoffSecConnector != null) {
                        handoffSecConnector.stop();
                    }
                    handoffPairConnManager.channelServer = new HandoffSecConnector(OneHopApplication.themeContext, modelChannel, pairDevice, pairDevice.deviceType);
                    handoffPairConnManager.channelServer.start();
                    // The command channel is announced only after the new secure connector has
                    // started.
                    handoffPairConnManager.notifyCmdChannelReady(handoffPairConnManager.sessionChannel, pairDevice.deviceId);
                }
                // Runs for every kind-0 finish, including the null-channel and null-device paths
                // above. Device info is saved on the pair handler's thread, and conflict message 1
                // is sent, only when the handler, connector and device all exist.
                HandoffPairConnManager handoffPairConnManager2 = pairSessionCallback.manager;
                synchronized (handoffPairConnManager2) {
                    if (handoffPairConnManager2.pairConnHandler != null && handoffPairConnManager2.channelServer != null && handoffPairConnManager2.pairDevice != null) {
                        handoffPairConnManager2.pairConnHandler.post(handoffPairConnManager2::savePairedDeviceInfo);
                        ConflictManageStateMachine.InstanceHolder.instance.sendMessage(1, handoffPairConnManager2.pairDevice.deviceId);
                        return;
                    }
                    Log.e("HandoffPairConnManager", "mPairConnHandler or mSecConnectorServer or mPairDev is null");
                    return;
                }
            default:
                ((SuspendTaskConnector) this.holder).checkBusinessChannelResponse((StringCodeMessage) this.arg);
                return;
        }
    }

    /**
     * Opens the captured data channel first, then drops the server whose callback is the control
     * channel that raised the event.
     */
    @Override
    public final void onEvent(ControlChannel controlChannel) {
        FileShareManager fileShareManager = (FileShareManager) this.holder;
        ControlChannel dataChannel = (ControlChannel) this.arg;
        Objects.requireNonNull(fileShareManager);
        Objects.toString(controlChannel);
        dataChannel.open();
        int size;
        synchronized (fileShareManager.clients) {
            Iterator<FileShareServer> it = fileShareManager.clients.iterator();
            while (it.hasNext()) {
                FileShareServer next = it.next();
                if (next.callback == controlChannel) {
                    // The matching server is stopped with -1 before it leaves the list.
                    next.stop(-1);
                    fileShareManager.clients.remove(next);
                    // The loop breaks right after the removal, so the iterator is never advanced
                    // past the change to the list, and only the first match is removed.
                    break;
                }
            }
            // The size is read inside the lock, so the logged count reflects the list right after
            // this removal.
            size = fileShareManager.clients.size();
        }
        TextHelper.logInfoStringInt("share srv list size is ", size, "Handoff-FileShareManager");
    }
}
