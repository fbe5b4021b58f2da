/*
 * Routes many unrelated callback interfaces through one object that holds a target and a kind
 * number. Each method casts target to the single type it expects and forwards the event, and some
 * methods also pick a branch by kind. Events come in from PIN entry, device authentication, USB
 * and session channels, TLV model messages and connection steps. They come out as messages to
 * handlers, state machines and singleton managers (HandoffSinkConnManager,
 * PhonePadSinkConnManager, GarnetorDeviceStateManager, ConnectNotifyStateMachine), which carry all
 * shared state apart from the two final fields. No call order is needed between the methods.
 */
package handoff.callbacks;

import app.onehop.handoff.ChannelManager;
import app.onehop.handoff.ChannelManagerCallback;

import app.handoff2.TextHelper;

import protocol.IntPairMessage;
import protocol.SixFieldMessage;
import protocol.ThreeIntPlusMessage;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputContentInfo;

import com.huawei.coauth.pool.AuthExecutor;
import com.huawei.coauth.pool.AuthExecutorRegistry;
import com.huawei.coauth.pool.ExecutorCallback;
import com.huawei.coauth.pool.ExecutorMessenger;
import com.huawei.coauth.pool.helper.AuthMessage;
import com.huawei.coauth.pool.types.AuthType;
import com.huawei.coauth.pool.types.ExecutorSecureLevel;
import com.huawei.coauth.pool.types.ExecutorType;
import com.huawei.pcassistant.adapter.connection.ConflictControlManager;
import com.huawei.pcassistant.adapter.connection.HandoffConnectorServer;
import com.huawei.pcassistant.adapter.connection.SuspendTaskObject;
import com.huawei.pcassistant.adapter.connectnotify.showview.PinCodeInputLayout;
import com.huawei.pcassistant.adapter.connectnotify.showview.PinNumberEditText;
import com.huawei.pcassistant.adapter.pinconnection.PinCodeInputActivity;
import com.huawei.pcassistant.adapter.sinkadapter.connection.ConnectorStepTask;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSecConnectorClient;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PhonePadSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PinConnManager;
import com.huawei.pcassistant.collaboration.profilemanager.SubscribeProfileListener;
import com.huawei.pcassistant.collaboration.util.bdreport.DistributedUnlockEntry;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants;
import com.huawei.pcassistant.contentshare.pictureshare.handoffcoauth.HandoffCoAuthManagerNew;
import com.huawei.pcassistant.contentshare.pictureshare.handoffcoauth.HandoffCoAuthService;
import com.huawei.pcassistant.contentshare.pictureshare.handoffcoauth.HandoffCoAuthSession;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import com.huawei.uikit.hwrecyclerview.widget.HwItemTouchHelperEx;
import com.huawei.uikit.hwrecyclerview.widget.HwLinearLayoutManagerEx;

import handoff.GarnetorDeviceStateMachine;

import handoff.usb.UsbChannelAdapter;
import handoff.usb.UsbConnectionManager;

import handoff5.PcLogic;
import app.handoff5.PhoneConnStateMachine;

import app.handoff6.HandoffVideoRecordManager;
import handoff6.PhonePinInputView;

import handoff10.UsbChannel;

import app.handoff.connect.ConnectNotifyStateMachine;
import app.handoff.dfx.HandoffBdReport;
import app.handoff.service.ServiceCallback;
import app.handoff.session.SessionChannel;
import app.handoff.session.SessionChannelServerManager;

import app.handoff18.HandoffConnectorBase;
import app.handoff18.PhonePadSinkNearbyConnect;
import app.handoff18.SinkConnector;
import app.handoff18.SuspendTaskConnector;

import handoff.connect.NfcScanConnect;

import handoff.auth2.DeviceAuthBase;
import handoff.auth2.HandoffDeviceAuthManager;

import handoff8.SessionTimer;

import app.continuity.SinkContinuityManager;

import app.device.HandoffUtils;

import app.tlv.TlvItem;

import dorvitro.CoAuthRequestMessage;
import dorvitro.RawPayloadMessage;

import handoff.garnetor.GarnetorDeviceStateManager;

import async.ClientAgent;

import util.LogUtils;

import stream.ControlChannel;

import capsule.KeepAliveState;








import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 共用回调实现：kind 决定 target 的类型以及各回调走哪个处理分支。
 */
public final class CallbackDispatcher
        implements InputConnectionCompat.OnCommitContentListener,
        PinNumberEditText.InputListener,
        SuspendTaskObject.SuspendListener,
        HandoffDeviceAuthManager.CheckAuthCallback,
        app.handoff17.HandoffSinkAdapter.VerifyResultCallback,
        ControlChannel.Listener,
        PinCodeInputLayout.InputListener,
        HandoffConnectorServer.DataReceiveCallback,
        DeviceAuthBase.AuthResultCallback,
        HandoffDeviceAuthManager.InitResultCallback,
        ConflictControlManager.PreemptionCallback,
        app.ble.MessageListener,
        devicelimit.ConnectionManager.ModelMessageCallback,
        ChannelManager.ExternalChannelCallback,
        channel.ChannelBase.ChannelTag,
        java.util.function.Consumer<Object>,
        HwLinearLayoutManagerEx.OnReferenceItemListener,
        hichain.HiChainPcAdapter.PairResultCallback,
        com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenCmdManager.CommandChannel {

    /**
     * Branch selector: updateConfirmState tests 7, onPinVerifyResult tests 6, onResult tests 4,
     * onModelMessage tests 24 and onFinished tests 3 and 11; any other value in those methods
     * takes the default branch, and the remaining methods never read it.
     */
    public final int kind;
    /**
     * Receiver of the forwarded callback, for example a View for onCommitContent or a List of ids
     * for accept; its runtime type must match the cast in whichever method fires, otherwise that
     * call throws ClassCastException.
     */
    public final Object target;
    /**
     * No validation happens here, so a target that does not match the kind only fails later, when
     * a callback casts or dereferences it.
     */
    public CallbackDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 18: the share-screen command channel; the message goes out through the service
     * callback's packet path.
     */
    public final void dispatchParcel(TlvItem tlvItem) {
        ((ServiceCallback) target).onPacket(tlvItem);
    }

    /**
     * Forwards the received TLV item unchanged to the connector's onReceive; kind is ignored, so
     * the target must be a HandoffConnectorBase.
     */
    @Override
    public final void onDataReceived(TlvItem tlvItem) {
        ((HandoffConnectorBase) target).onReceive(tlvItem);
    }

    /**
     * The result comes entirely from the static method on HwItemTouchHelperEx, called with the
     * target as its helper and the view being asked about.
     */
    @Override
    public final boolean isNeedRefreshReferenceLayout(View view) {
        return HwItemTouchHelperEx.b((HwItemTouchHelperEx) target, view);
    }

    /**
     * Both branches return without effect unless the confirm button exists and is VISIBLE (0).
     * When it is, they hide any failure tip (GONE, 8) and set the button's enabled state. Kind 7
     * acts on the dialog of a PinCodeInputActivity; every other kind acts on a PhonePinInputView
     * and also dims the button.
     */
    public final void updateConfirmState(boolean enabled) {
        switch (kind) {
            case 7: {
                PinCodeInputActivity activity = (PinCodeInputActivity) target;
                AlertDialog dialog = activity.dialog;
                // -1 is DialogInterface.BUTTON_POSITIVE; with no dialog the button stays null and
                // the method returns before touching any view.
                View button = dialog != null ? dialog.getButton(-1) : null;
                if (button == null || button.getVisibility() != 0) {
                    return;
                }
                // The tip is hidden whether the button is being enabled or disabled, so any change
                // clears a failure message shown before it.
                View failTipsView = activity.failTipsView;
                if (failTipsView != null) {
                    failTipsView.setVisibility(8);
                }
                if (enabled) {
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
                }
                return;
            }
            default: {
                PhonePinInputView inputView = (PhonePinInputView) target;
                View clickButton = inputView.clickButton;
                if (clickButton == null || clickButton.getVisibility() != 0) {
                    return;
                }
                View tipsView = inputView.pinFailTipsView;
                if (tipsView != null) {
                    tipsView.setVisibility(8);
                }
                inputView.clickButton.setEnabled(enabled);
                // Disabled buttons take the view's dimAlpha rather than a fixed value; for
                // instance with dimAlpha 0.4 a disabled button draws at 40% opacity and goes back
                // to 1.0 once enabled.
                float alpha = enabled ? 1.0f : inputView.dimAlpha;
                inputView.clickButton.setAlpha(alpha);
                return;
            }
        }
    }

    /**
     * Turns an IME content commit into a ContentInfoCompat and offers it to the target view
     * through ViewCompat.performReceiveContent, returning whether the view consumed all of it.
     */
    @Override
    public final boolean onCommitContent(InputContentInfoCompat contentInfo, int flags, Bundle opts) {
        View view = (View) target;
        boolean accepted = false;
        // Bit 1 is the read-URI-permission grant flag. The permission must be taken before the URI
        // is handed on, and if that throws the content is rejected with false and the view never
        // sees it.
        if ((flags & 1) != 0) {
            try {
                contentInfo.requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            // The unwrapped platform InputContentInfo travels in the extras under the androidx
            // key, so a receiver can still reach the original object.
            InputContentInfo inputContentInfo = (InputContentInfo) contentInfo.unwrap();
            // The caller's bundle is copied rather than changed, and a null bundle gets a fresh
            // one, so the put below never touches the caller's extras.
            if (opts == null) {
                opts = new Bundle();
            } else {
                opts = new Bundle(opts);
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo);
        }
        // The clip holds exactly one item, the content URI, with the IME's description, and is
        // tagged as coming from an input method.
        ClipData clip = new ClipData(contentInfo.getDescription(), new ClipData.Item(contentInfo.getContentUri()));
        ContentInfoCompat.Builder builder = new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD);
        builder.setLinkUri(contentInfo.getLinkUri());
        builder.setExtras(opts);
        // performReceiveContent returns whatever the view did not consume. Null means everything
        // was taken, so only then is the commit reported as accepted; a view that handles nothing
        // returns the payload and gives false.
        if (ViewCompat.performReceiveContent(view, builder.build()) == null) {
            accepted = true;
        }
        return accepted;
    }

    /**
     * Result 0 is success in both branches. For kind 6, success sends event 3 to
     * ConnectNotifyStateMachine. For other kinds, success closes the PIN activity, cancels pending
     * message 35 on HandoffSinkConnManager and reports pair result 2 through the current sink
     * connector.
     */
    @Override
    public final void onPinVerifyResult(int result) {
        switch (kind) {
            case 6: {
                handoff.pin.PinConnManager manager = (handoff.pin.PinConnManager) target;
                // Stops here with a NullPointerException if the target is null, before any state
                // machine message is sent.
                Objects.requireNonNull(manager);
                if (result == 0) {
                    ConnectNotifyStateMachine.getInstance().sendMessage(3);
                    return;
                }
                // Counted from 0 per PIN input (handlePinInputActivity). The fifth failure gives up
                // with status -1 and event 19. Failures one to four relaunch the PIN entry with
                // "AUTH_PIN_INPUT_AGAIN" for the same device name.
                if (((AtomicInteger) manager.counter).incrementAndGet() >= 5) {
                    manager.updateStatus(-1);
                    ConnectNotifyStateMachine.getInstance().sendMessage(19);
                    return;
                } else {
                    LogUtils.logInfo("HandoffSourcePinConnManager", "showPinVerifyFailOnce");
                    // Reuses the manager's stored context and device name, so the relaunched PIN
                    // screen addresses the same peer as the first one.
                    PinCodeInputActivity.launch((Context) manager.context, "AUTH_PIN_INPUT_AGAIN", manager.deviceName);
                    return;
                }
            }
            default: {
                PinConnManager manager = (PinConnManager) target;
                if (result == 0) {
                    manager.removePinActivity();
                    HandoffSinkConnManager.getInstance().removeMessage(35);
                    // If no sink connection has been set yet, success still removes the PIN UI and
                    // cancels message 35, but no pair result is reported.
                    PhonePadSinkConnManager connManager = PhonePadSinkConnManager.SingletonHolder.instance;
                    SinkConnector connector = connManager.sinkConnection;
                    if (connector != null) {
                        connector.notifyActivePairResult(connManager.connectInfo, 2, false);
                        return;
                    }
                    return;
                }
                // Same threshold of 5 as the kind 6 branch, so the fifth wrong PIN gives up.
                // Unlike that branch, failures one to four do nothing more here: the PIN activity
                // stays open and no relaunch happens.
                if (((AtomicInteger) manager.counter).incrementAndGet() >= 5) {
                    manager.removePinActivity();
                    HandoffSinkConnManager.getInstance();
                    Handler handler = HandoffSinkConnManager.getConnHandler();
                    if (handler != null) {
                        // Message 2 carries the failing result code in arg1, which is the same
                        // what-value onAuthResult posts on failure. If the handler is null, the
                        // fifth failure only removes the PIN activity.
                        handler.sendMessage(handler.obtainMessage(2, result, 0, null));
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Only success acts: it detaches the initResultCallback from the auth manager singleton and
     * then asks the state holder to pull the source service. Kind 4 uses
     * GarnetorDeviceStateMachine, every other kind GarnetorDeviceStateManager. A false result is
     * ignored in both branches.
     */
    @Override
    public final void onResult(boolean success) {
        switch (kind) {
            case 4: {
                GarnetorDeviceStateMachine state = (GarnetorDeviceStateMachine) target;
                Objects.requireNonNull(state);
                if (success) {
                    List<Integer> statusList = HandoffDeviceAuthManager.resultCodes;
                    // The callback reference is cleared before the pull message goes out, so the
                    // singleton no longer points at this dispatcher by the time the pull is
                    // handled.
                    HandoffDeviceAuthManager.Holder.INSTANCE.initResultCallback = null;
                    state.sendPullMessage();
                    return;
                }
                return;
            }
            default: {
                GarnetorDeviceStateManager manager = (GarnetorDeviceStateManager) target;
                Objects.requireNonNull(manager);
                if (success) {
                    List<Integer> statusList = HandoffDeviceAuthManager.resultCodes;
                    HandoffDeviceAuthManager.Holder.INSTANCE.initResultCallback = null;
                    manager.sendPullSourceServiceMsg();
                    return;
                }
                return;
            }
        }
    }

    /**
     * Handles a USB channel that has connected; a channel that is not a UsbChannel is ignored
     * entirely. The channel id picks the role: 1 is the initiator, whose channel and listener are
     * stored and whose callback gets result 0, and 2 is the non-initiator. Any other id is only
     * logged.
     */
    @Override
    public final void onMessage(ControlChannel channel) {
        UsbConnectionManager manager = (UsbConnectionManager) target;
        Objects.requireNonNull(manager);
        UsbChannel usbChannel = channel instanceof UsbChannel ? (UsbChannel) channel : null;
        if (usbChannel != null) {
            StringBuilder busiTypeLog = TextHelper.startBuilder("onReceiverConnected: getBusiType:");
            TextHelper.logDebugBuilderInt(busiTypeLog, usbChannel.channelId, "handoff-UsbConnMgr");
            Handler handler = manager.handler;
            if (handler != null) {
                // Removes any pending message 4 once a USB channel has arrived, before the connect
                // result is delivered.
                handler.removeMessages(4);
            }
            UsbConnectionManager.ConnectCallback connectCallback = manager.callback;
            // The manager's callback only acts as a gate. When it is null the adapter keeps no
            // channel and no result is sent, but the connection state update below still runs.
            if (connectCallback != null) {
                int busiType = usbChannel.channelId;
                if (busiType == 1) {
                    UsbChannelAdapter adapter = UsbChannelAdapter.getInstance();
                    // The physical channel is marked connected before the listener is attached and
                    // result 0 is delivered, so a receiver of that result sees the connected
                    // state.
                    adapter.phyChannelState = OnehopChannelConstants.OnehopConnectState.CONNECT_STATE_CONNECTED;
                    usbChannel.stateCallback = adapter.initiatorListener;
                    UsbChannelAdapter outerAdapter = adapter;
                    outerAdapter.initiatorChannel = usbChannel;
                    UsbChannelAdapter.notifyConnectResult(outerAdapter, outerAdapter.initiatorCallback, 0, usbChannel);
                } else if (busiType == 2) {
                    // The connecting flag is cleared only on the non-initiator path; the initiator
                    // path leaves it as it is.
                    PcLogic.setConnecting(false);
                    UsbChannelAdapter adapter = UsbChannelAdapter.getInstance();
                    usbChannel.stateCallback = adapter.nonInitiatorListener;
                    adapter.nonInitiatorChannel = usbChannel;
                    // Without a registered non-initiator callback the channel is still stored and
                    // given its listener, but no result is delivered; the message only logs.
                    if (adapter.nonInitiatorCallback != null) {
                        UsbChannelAdapter.notifyConnectResult(adapter, adapter.nonInitiatorCallback, 0, usbChannel);
                    } else {
                        Log.w("Handoff-UsbChAdpter", "notifyChMgrConnectResult: mChMgrCallback is null");
                    }
                } else {
                    String message = TextHelper.startBuilder("onUsbConnected: unknow busi type ").append(usbChannel.channelId).toString();
                    Log.w("Handoff-UsbChAdpter", message);
                }
            }
            // This check is separate from the one above, so id 1 sets connection state 2 even when
            // no connect callback exists; other ids only log.
            if (usbChannel.channelId == 1) {
                manager.connection.state = 2;
            } else {
                Log.i("handoff-UsbConnMgr", "onReceiverConnected usb connect success ");
            }
        }
    }

    /**
     * Success and timeout both let the click-to-connect flow go on by sending empty message 29 to
     * the phone state machine. Any other preemption result does nothing, and the target is used
     * only for the null check.
     */
    @Override
    public final void onPreemptionResult(ConflictControlManager.PreemptionResult result) {
        PhoneConnStateMachine.ConnectingState connectingState = (PhoneConnStateMachine.ConnectingState) target;
        Objects.requireNonNull(connectingState);
        if (result == ConflictControlManager.PreemptionResult.PREEMPTION_SUCCESS || result == ConflictControlManager.PreemptionResult.PREEMPTION_TIMEOUT) {
            PhoneConnStateMachine.getInstance().logStateMessage("click connect --> preemption succeeded or timeout");
            PhoneConnStateMachine.getInstance().smHandler.sendEmptyMessage(29);
        }
    }

    /**
     * Success reports 0 for the command-channel open. Failure reports -1 and then posts message 2
     * with arg1 -1 to the sink connection handler, the same what-value the PIN failure path in
     * onPinVerifyResult posts.
     */
    @Override
    public final void onAuthResult(int result) {
        PhonePadSinkNearbyConnect nearbyConnect = (PhonePadSinkNearbyConnect) target;
        if (result == 0) {
            nearbyConnect.sendOpenCmdChannelResult(0);
            return;
        }
        nearbyConnect.sendOpenCmdChannelResult(-1);
        LogUtils.logInfo("Handoff-PhonePadSinkNearbyConnect", "processRequestDeviceInfoFailed");
        Handler handler = HandoffSinkConnManager.getConnHandler();
        if (handler == null) {
            Log.e("Handoff-PhonePadSinkNearbyConnect", "mSinkPairConnHandler is null");
        } else {
            handler.sendMessage(handler.obtainMessage(2, -1, 0, null));
        }
    }

    /**
     * The status is compared after HandoffUtils.toUnsignedShort, but notifyAuthResult always gets
     * the raw code. Its third argument is true only for 2012, 2015 and 2045, which the log lines
     * call time out, user cancel and dialog in background. Success (0) and any unknown status pass
     * false. The report's authEndTime is stamped on every path.
     */
    @Override
    public final void onCheckResult(String address, int code) {
        NfcScanConnect nfcConnect = (NfcScanConnect) target;
        Objects.requireNonNull(nfcConnect);
        int status = HandoffUtils.toUnsignedShort(code);
        if (status != 0) {
            if (status != 2012) {
                if (status != 2015) {
                    if (status != 2045) {
                        nfcConnect.notifyAuthResult(address, code, false);
                        Log.e("Handoff-NfcScanConnect", "checkAuthentication unknown result:" + code);
                    } else {
                        Log.w("Handoff-NfcScanConnect", "checkAuthentication fail, dialog enter background");
                        nfcConnect.notifyAuthResult(address, code, true);
                    }
                } else {
                    Log.w("Handoff-NfcScanConnect", "checkAuthentication fail, user cancel");
                    nfcConnect.notifyAuthResult(address, code, true);
                }
            } else {
                Log.w("Handoff-NfcScanConnect", "checkAuthentication auth time out");
                nfcConnect.notifyAuthResult(address, code, true);
            }
        } else {
            LogUtils.logInfo("Handoff-NfcScanConnect", "checkAuthentication success");
            nfcConnect.notifyAuthResult(address, code, false);
        }
        HandoffBdReport.getConnectionEntry().authEndTime = System.currentTimeMillis();
    }

    /**
     * Turns a disconnect into handleChannelDisconnected. A null channel gives an empty address
     * with -19, a SessionChannel gives its MAC address with -16, and any other non-null channel is
     * only logged.
     */
    @Override
    public final void onEvent(ControlChannel channel) {
        SessionChannelServerManager serverManager = (SessionChannelServerManager) target;
        Objects.requireNonNull(serverManager);
        if (channel == null) {
            Log.w("handoff-SessionChannelServerManager", "onDisconnected: null dataChannel");
            serverManager.handleChannelDisconnected("", -19);
        } else {
            LogUtils.logInfo("handoff-SessionChannelServerManager", "onDisconnected: dataChannel " + channel);
            if (channel instanceof SessionChannel) {
                serverManager.handleChannelDisconnected(((SessionChannel) channel).getMacAddress(), -16);
            }
        }
    }

    /**
     * Kind 24 handles co-auth tags: 257 starts an unlock, 770 carries a PAKE request, 1025 cancels
     * the lock and 1666 carries a public key. Every other kind treats the item as video-record
     * traffic: 386 is the start response, 769 the stop notification and 1281 the server info.
     * Unknown tags and messages of the wrong class are only logged.
     */
    @Override
    public final void onModelMessage(TlvItem tlvItem) {
        // hasData starts true and matters only for tag 1281. A syraTec value other than 1 clears
        // it.
        boolean hasData = true;
        switch (kind) {
            case 24: {
                HandoffCoAuthManagerNew manager = (HandoffCoAuthManagerNew) target;
                Objects.requireNonNull(manager);
                int id = tlvItem.getTag();
                TextHelper.logDebugStringInt("receive parcelable id. id=", id, "HandoffCoAuthManagerNew");
                if (id == 257) {
                    // Replaces any earlier unlock report with a fresh entry before keyguard
                    // message 1 is sent, so each unlock gets its own report.
                    manager.mtUnlockReportInfo = new DistributedUnlockEntry();
                    HandoffCoAuthManagerNew.KeyGuardHandler keyGuardHandler = manager.mKeyGuardHandler;
                    if (keyGuardHandler != null) {
                        Message.obtain(keyGuardHandler, 1).sendToTarget();
                    } else {
                        Log.e("HandoffCoAuthManagerNew", "mKeyGuardHandler is null");
                    }
                } else if (id != 770) {
                    if (id == 1025) {
                        LogUtils.logInfo("HandoffCoAuthManagerNew", "Receive Cancel Lock Notification remove AuthSession");
                        manager.cancelLock();
                    } else if (id != 1666) {
                        app.handoff2.TextHelper.logDebugStringInt("receive invalid parcelable id. id = ", id, "HandoffCoAuthManagerNew");
                    } else if (!(tlvItem instanceof RawPayloadMessage)) {
                        LogUtils.logInfo("HandoffCoAuthManagerNew", "message is not instance of HandoffCoAuthInfoRequest");
                    } else {
                        byte[] data = ((RawPayloadMessage) tlvItem).data;
                        // The payload is cloned so the executor keeps its own copy; null data
                        // gives an empty key instead of failing.
                        byte[] publicKey = data != null ? (byte[]) data.clone() : new byte[0];
                        LogUtils.logInfo("HandoffCoAuthManagerNew", "onReceiveCoAuthPublicKeyNotification");
                        HandoffCoAuthService.ServiceListener listener = HandoffCoAuthManagerNew.serviceRef;
                        if (listener != null) {
                            HandoffCoAuthService.ServiceBinder binder = (HandoffCoAuthService.ServiceBinder) listener;
                            // The executor is built and stored on the service before the registry
                            // and callback are checked, so it stays in place even when
                            // registration is skipped. If serviceRef is null nothing is built and
                            // nothing is logged.
                            binder.outer.authExecutor = new AuthExecutor.Builder()
                                    .setAuthType(AuthType.PIN)
                                    .setExecutorType(ExecutorType.TYPE_COLLECTOR)
                                    .setExecutorAbility(1L)
                                    .setExecutorPublicKey(0, publicKey)
                                    .setExecutorSecurityLevel(ExecutorSecureLevel.EXECUTOR_SECURE_LEVEL_1)
                                    .setVolatileMode(true)
                                    .setExecutorGroupId("")
                                    .setExecutorDeviceId(HandoffUtils.hashMacAddress(HandoffCoAuthManagerNew.deviceId))
                                    .build();
                            HandoffCoAuthService service = binder.outer;
                            AuthExecutorRegistry registry = service.authExecutorRegistry;
                            if (registry != null) {
                                ExecutorCallback executorCallback = HandoffCoAuthService.sExecutorCallback;
                                if (executorCallback != null) {
                                    // Registration happens only when both the registry and the
                                    // static executor callback exist. If either is missing, the
                                    // same "mRegistry is null" line is logged.
                                    TextHelper.logDebugStringInt("registerPoolToConnect result : ", registry.registerToHwCoAuth(service.authExecutor, executorCallback), "HandoffCoAuthService");
                                    return;
                                }
                            }
                            Log.e("HandoffCoAuthService", "mRegistry is null");
                        }
                    }
                } else if (!(tlvItem instanceof CoAuthRequestMessage)) {
                    LogUtils.logInfo("HandoffCoAuthManagerNew", "message is not instance of HandoffCoAuthUnlockRequest");
                } else {
                    CoAuthRequestMessage request = (CoAuthRequestMessage) tlvItem;
                    AuthMessage message = AuthMessage.fromByteArray(request.data, new byte[64]);
                    // The whole request payload is logged as UTF-8 text together with its byte
                    // length.
                    TextHelper.logDebugBuilderInt(TextHelper.buildThreeStrings("onReceiveCoAuthPakeRequest jsonString = ",
                            new String(request.data, StandardCharsets.UTF_8), ", len = "), request.data.length,
                            "HandoffCoAuthManagerNew");
                    HandoffCoAuthSession session = manager.session;
                    if (session != null) {
                        ExecutorMessenger messenger = manager.messenger;
                        if (messenger != null) {
                            // The message goes out on the current session's id with a fresh id
                            // from session.nextId(). If the session or messenger is missing, the
                            // request is dropped and notifyExecuteFailed reports the failure
                            // instead.
                            messenger.sendData(session.sessionId, session.nextId(), 1, 2, message);
                            return;
                        }
                    }
                    Log.e("HandoffCoAuthManagerNew", "session or messenger is null");
                    manager.notifyExecuteFailed();
                }
                return;
            }
            default: {
                HandoffVideoRecordManager manager = (HandoffVideoRecordManager) target;
                Log.e("VideoRecordBusiness", "onCmdReception");
                Objects.requireNonNull(manager);
                int tag = tlvItem.getTag();
                TextHelper.logDebugStringInt("receive parceable id. id=", tag, "HandoffVideoRecordManagerNew");
                // Status and record number go to handler message 3 through sendMessageWithData,
                // and the duration is then stored on the manager.
                if (tag == 386) {
                    LogUtils.logInfo("HandoffVideoRecordManagerNew", "HANDOFF_RECORD_START_RESPONSE");
                    if (!(tlvItem instanceof ThreeIntPlusMessage)) {
                        LogUtils.logInfo("HandoffVideoRecordManagerNew", "message is not instance of HandoffVideoRecordStartRecordScreenResponse");
                        return;
                    }
                    ThreeIntPlusMessage response = (ThreeIntPlusMessage) tlvItem;
                    int status = response.alpha;
                    int duration = response.beta;
                    int recordNo = response.gamma;
                    LogUtils.logInfo("HandoffVideoRecordManagerNew", "onReceiveStartResponse status : " + status + "duration : " + duration);
                    StringBuilder sb = new StringBuilder();
                    sb.append("HandoffVideoRecordServerCallback  onRecordStartResponse status:");
                    SinkLogHelper.appendFiveParts(sb, status, " , duration", duration, "ismIsVideoRecording : ");
                    sb.append(manager.isVideoRecording);
                    sb.append(",videoRecordNo:");
                    sb.append(recordNo);
                    LogUtils.logInfo("HandoffVideoRecordManagerNew", sb.toString());
                    Bundle bundle = new Bundle();
                    bundle.putInt("MESSAGE_HANDOFF_RECORD_START_STATUS_KEY", status);
                    bundle.putInt("MESSAGE_HANDOFF_RECORD_NO_KEY", recordNo);
                    manager.sendMessageWithData(3, bundle);
                    manager.duration = duration;
                } else if (tag != 769) {
                    // quality decides how the remote server is reached. With quality 1 the bundle
                    // carries the session name and a connect flag of true. With any other value,
                    // for example 0, the flag is false and the width and height fields are sent as
                    // IP and port ints instead. The bundle goes out as message 14.
                    if (tag == 1281) {
                        LogUtils.logInfo("HandoffVideoRecordManagerNew", "HANDOFF_RECORD_SERVER_INFO_NOTIFY");
                        if (!(tlvItem instanceof SixFieldMessage)) {
                            LogUtils.logInfo("HandoffVideoRecordManagerNew", "message is not instance of HandoffVideoRecordServerInfoNotfiy");
                            return;
                        }
                        SixFieldMessage notify = (SixFieldMessage) tlvItem;
                        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("[Syratec VideoRecord] data.isSyraTec:"), notify.quality, "HandoffVideoRecordManagerNew");
                        int status = notify.version;
                        String sessionName = notify.caption;
                        if (notify.quality != 1) {
                            hasData = false;
                        }
                        int ip = notify.width;
                        int port = notify.height;
                        int recordNo = notify.depth;
                        LogUtils.logInfo("HandoffVideoRecordManagerNew", "HandoffVideoRecordServerCallback onRecordServerInfo status : " + status);
                        Bundle bundle = new Bundle();
                        bundle.putInt("MESSAGE_HANDOFF_REMOTESERVER_STATUS_KEY", status);
                        bundle.putInt("MESSAGE_HANDOFF_REMOTESERVER_NO_KEY", recordNo);
                        bundle.putBoolean("MESSAGE_HANDOFF_REMOTESERVER_CONNECT_KEY", hasData);
                        if (hasData) {
                            bundle.putString("MESSAGE_HANDOFF_REMOTESERVER_SESSION_KEY", sessionName);
                        } else {
                            bundle.putInt("MESSAGE_HANDOFF_REMOTESERVER_IP_KEY", ip);
                            bundle.putInt("MESSAGE_HANDOFF_REMOTESERVER_PORT_KEY", port);
                        }
                        LogUtils.logInfo("HandoffVideoRecordManagerNew", "[Syratec VideoRecord] send MESSAGE_HANDOFF_REMOTESERVER_START");
                        manager.sendMessageWithData(14, bundle);
                    } else {
                        app.handoff2.TextHelper.logDebugStringInt("receive invalid parceable id. id=", tag, "HandoffVideoRecordManagerNew");
                    }
                } else if (!(tlvItem instanceof IntPairMessage)) {
                    LogUtils.logInfo("HandoffVideoRecordManagerNew", "message is not instance of StoppedRecordScreenNotify");
                } else {
                    // Unlike the other two tags, the stop notification goes straight to the
                    // manager's handler as message 2, with the record number in arg1 and no
                    // bundle.
                    IntPairMessage stopNotify = (IntPairMessage) tlvItem;
                    int status = stopNotify.first;
                    int recordNo = stopNotify.second;
                    LogUtils.logInfo("HandoffVideoRecordManagerNew", "onReceiveStopNotification status : " + status + ", videoRecordNo : " + recordNo);
                    LogUtils.logInfo("HandoffVideoRecordManagerNew", "HandoffVideoRecordServerCallback onRecordStoppped " + status + " ,ismIsVideoRecording:" + manager.isVideoRecording + ",videoRecordNo:" + recordNo);
                    Handler handler = manager.handler;
                    if (handler == null) {
                        Log.e("HandoffVideoRecordManagerNew", "sendMessageToHandler mHandler is null 3");
                    } else {
                        Message message = handler.obtainMessage(2);
                        // If obtainMessage yields null, the stop is only logged with its message
                        // id and record number.
                        if (message != null) {
                            message.arg1 = recordNo;
                            manager.handler.sendMessage(message);
                        } else {
                            StringBuilder sb = new StringBuilder();
                            sb.append("sendMessageToHandler: obtainMessage get null: msgId ");
                            int msgId = 2;
                            sb.append(msgId);
                            sb.append(" arg1 ");
                            sb.append(recordNo);
                            Log.e("HandoffVideoRecordManagerNew", sb.toString());
                        }
                    }
                    LogUtils.logInfo("HandoffVideoRecordManagerNew", "message is instance of StoppedRecordScreenNotify : " + stopNotify);
                }
                return;
            }
        }
    }

    /**
     * Kind 3 calls keepAlive on the target. Kind 11 posts a ConnectorStepTask for the client with
     * 0 on the sink connection handler, and does nothing if there is no handler. Every other kind
     * finishes a suspended-task connection.
     */
    @Override
    public final void onFinished() {
        switch (kind) {
            case 3: {
                ((KeepAliveState) target).keepAlive();
                return;
            }
            case 11: {
                HandoffSecConnectorClient client = (HandoffSecConnectorClient) target;
                Objects.requireNonNull(client);
                if (HandoffSinkConnManager.getConnHandler() != null) {
                    HandoffSinkConnManager.getConnHandler().post(new ConnectorStepTask(client, 0));
                    return;
                }
                return;
            }
            default: {
                SuspendTaskConnector connector = (SuspendTaskConnector) target;
                // The sink side is prepared and GarnetorDeviceStateManager is marked both
                // connecting and connected before the pair result is reported.
                HandoffSinkConnManager.getInstance().prepareConnect();
                GarnetorDeviceStateManager.getInstance().connecting = true;
                GarnetorDeviceStateManager.getInstance().connected = true;
                // The pair result is 0 when isBothDeviceOnline holds and 2 otherwise.
                connector.notifyActivePairResult(connector.activePairInfo, connector.isBothDeviceOnline() ? 0 : 2, false);
                SessionTimer timer = SessionTimer.InstanceHolder.INSTANCE;
                // dmsdpStartTime and dmsdpEndTime bracket only the single notification sent below,
                // measured with elapsedRealtime.
                timer.dmsdpStartTime = SystemClock.elapsedRealtime();
                // Without business continuation the init notification MSG_NOTIFY_AA_INIT_DMSDP is
                // sent; with it, the exit notification MSG_NOTIFY_AA_EXIT is sent. Both go out
                // with a null string.
                if (!SinkContinuityManager.getInstance().businessContinue) {
                    PhonePadSinkConnManager.SingletonHolder.instance.sendMessageWithString(
                            OnehopSdkServiceMessage.MSG_NOTIFY_AA_INIT_DMSDP.getMsgCode(), null);
                } else {
                    PhonePadSinkConnManager connManager = PhonePadSinkConnManager.SingletonHolder.instance;
                    Objects.requireNonNull(connManager);
                    connManager.sendMessageWithString(
                            OnehopSdkServiceMessage.MSG_NOTIFY_AA_EXIT.getMsgCode(), null);
                }
                timer.dmsdpEndTime = SystemClock.elapsedRealtime();
                return;
            }
        }
    }

    /**
     * Does the same as dispatchParcel: the item is forwarded unchanged to the target's onPacket.
     */
    public final void onPacket(TlvItem tlvItem) {
        ((ServiceCallback) target).onPacket(tlvItem);
    }

    /**
     * The target list is the set of ids passed to subscribeDeviceProfile, and the argument must be
     * a ClientAgent or null. A null agent is logged and nothing is subscribed.
     */
    @Override
    public final void accept(Object client) {
        List list = (List) target;
        ClientAgent agent = (ClientAgent) client;
        if (agent == null) {
            Log.e("Handoff-ConnectPcManagerNew", "subscribeDeviceProfile profileClient is null");
            return;
        }
        BaseBundle bundle = agent.subscribeDeviceProfile(list, new SubscribeProfileListener(), new Bundle());
        // A null reply counts as failure. A reply with no retCode key reads as 0 through
        // Bundle.getInt and is logged as success.
        if (bundle == null) {
            Log.e("Handoff-ConnectPcManagerNew", "subscribeDeviceProfile fail");
        } else if (bundle.getInt("retCode") == 0) {
            LogUtils.logInfo("Handoff-ConnectPcManagerNew", "subscribeDeviceProfile success");
        } else {
            Log.e("Handoff-ConnectPcManagerNew", "subscribeDeviceProfile fail");
        }
    }
}
