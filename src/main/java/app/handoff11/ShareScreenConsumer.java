/*
 * Runs one of three share-screen operations on SourceShareScreenManager, chosen by the type given
 * at construction, and casts accept's argument to match. Type 0 releases the session. It stops
 * each DMSDP device service, unregisters the type 8 and 11 data listeners, releases
 * HandoffManager's camera receiver and audio callbacks, removes the activity notifiers, reminder
 * receiver, multi-window listener and battery receiver, and last stops data-path use. Type 1
 * starts sharing from a Message that holds the source address and port: it sends a refresh, begins
 * data-path use and calls initSinkMsdpService. Every other type caches a display range from a
 * Message and sends it to the server.
 */
package app.handoff11;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import app.handoff3.AudioDevicePriorityMonitor;
import app.handoff3.HandoffManager;
import app.handoff3.SinkVoipCallManager;

import app.handoff10.AudioDeviceMonitor;

import app.crash.CoAuthManager;

import com.huawei.android.app.ActivityManagerEx;
import com.huawei.android.app.HwMultiWindowEx;
import com.huawei.android.media.AudioManagerEx;
import com.huawei.android.pc.HwPCManagerEx;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;

import app.handoff12.HandoffConnMgr;

import app.handoff.dfx.HandoffBdReport;
import app.handoff.dfx.NcDfxReporter;

import com.huawei.dmsdpsdk.DmsdpAdapterProxy;

import java.util.function.Consumer;

import com.huawei.dmsdpsdk.PadAdapter;

import protocol.RangeMessage;

import handoff8.ReconnectionManager;

import util.CommUtils;
import util.LogUtils;

/**
 * 源端共享屏幕的释放、启动及视频状态处理
 *
 */
public final class ShareScreenConsumer implements Consumer {

    /**
     * 操作类型
     */
    public final int type;

    /**
     * {@link Consumer} {@link SourceShareScreenManager}
     */
    public final SourceShareScreenManager manager;

    /**
     * Constructor
     * @param type {@link int}
     * @param manager {@link SourceShareScreenManager}
     */
    public ShareScreenConsumer(SourceShareScreenManager manager, int type) {
        this.type = type;
        this.manager = manager;
    }

    @Override
    @SuppressWarnings({"checkstyle:methodlength", "checkstyle:fallthrough"})
    public void accept(Object object) {
        switch (type) {
            case 0: // NC_RELEASE_TASK
                Handler handler = (Handler) object;
                // These resets run before the padAdapter check, so they happen on both release
                // branches: the sink keyboard flag goes back to true and the sharing state is
                // cleared.
                HwPCManagerEx.setIsSinkHasKeyboard(true);
                CommUtils.setSharingState(false);

                Context context = manager.context;
                // Writes a scaling ratio of 1 to this global setting on every release, whether or
                // not an adapter is present.
                Settings.Global.putFloat(context.getContentResolver(), "multidisplay_scalingratio", 1f);

                // Without an adapter there are no device services to stop. Only the connect state
                // and projectionSuccess are reset, and all cleanup in the else branch is skipped.
                if (manager.padAdapter == null) {
                    Log.w("HANDoff-SourceShareScreenMgr", "mPadAdapter is null");
                    manager.resetConnectState();
                    ReconnectionManager.InstanceHolder.INSTANCE.projectionSuccess = false;
                } else {
                    // Stops each service held in deviceServices, then clears the map so a repeated
                    // release finds nothing left to stop.
                    for (DMSDPDeviceService mDMSDPDeviceService : manager.deviceServices.values()) {
                        LogUtils.logInfo(
                                "HANDoff-SourceShareScreenMgr",
                                "stopDeviceService-DMSDPDeviceService:" + mDMSDPDeviceService);

                        manager.padAdapter.stopDeviceService(mDMSDPDeviceService);
                    }
                    manager.deviceServices.clear();

                    // The listener and device-state steps need the connected device, so they are
                    // skipped when it is null.
                    if (manager.connectedDevice != null) {
                        LogUtils.logInfo(
                                "HANDoff-SourceShareScreenMgr",
                                "unRegisterDataListener-DMSDPDevice:" + manager.connectedDevice);

                        // These are the same type codes 8 and 11 that MsdpDataListener dispatches
                        // on.
                        manager.padAdapter.unRegisterDataListener(manager.connectedDevice, 8);
                        manager.padAdapter.unRegisterDataListener(manager.connectedDevice, 11);

                        DMSDPDevice device = manager.connectedDevice;
                        // The static proxy is read and used while holding PadAdapter.LOCK. If the
                        // proxy is null, the state update is skipped and only logged.
                        synchronized (PadAdapter.LOCK) {
                            DmsdpAdapterProxy dmsdpAdapter = PadAdapter.dmsdpAdapter;
                            if (dmsdpAdapter == null) {
                                LogUtils.logInfo("PadAdapter", "mDMSDPAdapter is null");
                            } else {
                                dmsdpAdapter.updateDeviceState(3, 2, device);
                            }
                        }
                    }

                    // Cleanup of HandoffManager depends on its context. If that context is null,
                    // none of its receivers or callbacks are released, but the manager's own
                    // teardown below still runs.
                    HandoffManager handoffManager = HandoffManager.InstanceHolder.instance;
                    if (handoffManager.context == null) {
                        Log.e("g", "deinit get mContext null.");
                    } else {
                        // Each receiver and callback registered at init is released and its field
                        // nulled, so a second release skips it.
                        HandoffManager.CameraStatusReceiver stateReceiver = handoffManager.cameraReceiver;
                        if (stateReceiver != null) {
                            handoffManager.context.unregisterReceiver(stateReceiver);
                            handoffManager.cameraReceiver = null;
                        }
                        SinkVoipCallManager voipCallManager = handoffManager.voipCallManager;
                        if (voipCallManager != null) {
                            LogUtils.logInfo("Handoff-VoipCallManager", "unregisterAudioPlaybackListener");
                            if (voipCallManager.audioManager != null && voipCallManager.modeListener != null) {
                                // The registered flag keeps the audio-mode callback from being
                                // unregistered twice. The mode is reset to 0 at the same time.
                                if (voipCallManager.registered) {
                                    voipCallManager.audioManager.unregisterAudioModeCallback(
                                            voipCallManager.modeListener);
                                    voipCallManager.mode = 0;
                                    voipCallManager.registered = false;
                                }
                            } else {
                                Log.e("Handoff-VoipCallManager", "mAudioManagerEx or mAudioModeCallback is null");
                            }
                        }
                        AudioDevicePriorityMonitor priorityMonitor = handoffManager.audioStateMonitor;
                        if (priorityMonitor != null) {
                            LogUtils.logInfo("Handoff-AudioDevicePriorityMonitor", "unregisterAudioDeviceCallback");
                            AudioManagerEx.unregisterAudioDevicesCallback(priorityMonitor.audioDevicesCallback);
                            priorityMonitor.callback = null;
                        }
                        AudioDeviceMonitor castAudioManager = handoffManager.callState;
                        if (castAudioManager != null) {
                            AudioManager audioManager = castAudioManager.mAudioManager;
                            if (audioManager == null) {
                                Log.e("WindowsCastAudioManager",
                                        "unregisterWindowsCastAudioManager mAudioManager is null.");
                            } else if (castAudioManager.registered) {
                                castAudioManager.registered = false;
                                audioManager.unregisterAudioDeviceCallback(castAudioManager);
                            }
                        }
                        // The listener is dropped before reset is called on the HandoffManager
                        // singleton.
                        handoffManager.listener = null;
                        handoffManager.reset();
                    }

                    manager.stopDragCmdServer();
                    // mRegistered guards all ten notifier unregistrations. It is cleared first, so
                    // a second release does not unregister them again.
                    if (manager.mRegistered) {
                        manager.mRegistered = false;
                        ActivityManagerEx.unregisterHwActivityNotifier(manager.displayStacksEmptyNotifier);
                        ActivityManagerEx.unregisterHwActivityNotifier(manager.appSwitchNotifier);
                        ActivityManagerEx.unregisterHwActivityNotifier(manager.activityLifeNotifier);
                        ActivityManagerEx.unregisterHwActivityNotifier(manager.fullScreenNotifier);
                        ActivityManagerEx.unregisterHwActivityNotifier(manager.holdScreenNotifier);
                        ActivityManagerEx.unregisterHwActivityNotifier(manager.secureStateNotifier);
                        ActivityManagerEx.unregisterHwActivityNotifier(manager.magicAppNotifier);
                        ActivityManagerEx.unregisterHwActivityNotifier(manager.toggleFreeformNotifier);
                        ActivityManagerEx.unregisterHwActivityNotifier(manager.pipStateNotifier);
                        ActivityManagerEx.unregisterHwActivityNotifier(manager.switchDisplayNotifier);
                    }

                    // The reminder receiver is unregistered and set to null, so it is released at
                    // most once.
                    if (manager.mReminderReceiver != null) {
                        manager.context.unregisterReceiver(manager.mReminderReceiver);
                        manager.mReminderReceiver = null;
                    }
                    // This call is not guarded by a flag and runs on every release that has an
                    // adapter.
                    HwMultiWindowEx.unregisterStateChangeListener(manager.mHwMultiWindowListener);

                    // The monitor reference is dropped even when the context is null. In that case
                    // its receiver is not unregistered.
                    BatteryInfoMonitor batteryMonitor = manager.mBatteryInfoReceiver;
                    if (batteryMonitor != null) {
                        Context batteryContext = manager.context;
                        if (batteryContext == null) {
                            Log.e("Handoff-BatteryInfoReceiver", "unRegisterBatteryReceiver is null");
                        } else {
                            LogUtils.logInfo("Handoff-BatteryInfoReceiver", "unregisterBatteryReceiver.");
                            BatteryInfoMonitor.BatteryInfoReceiver batteryReceiver = batteryMonitor.receiver;
                            if (batteryReceiver != null) {
                                batteryContext.unregisterReceiver(batteryReceiver);
                                batteryMonitor.receiver = null;
                            }
                        }
                        manager.mBatteryInfoReceiver = null;
                    }
                }

                // Runs after both branches, so data-path use stops even when padAdapter was null.
                // It pairs with startUseDataPath in case 1.
                HandoffConnMgr.getInstance().stopUseDataPath(SourceShareScreenManager.getInstance());
                break;
            case 1: // START_SHARE
                Message msgObj = (Message) object;
                // A null message, or an obj that is not a String, leaves all state unchanged and
                // does not start sharing.
                if (msgObj != null && msgObj.obj instanceof String) {
                    String address = (String) msgObj.obj;
                    manager.sourceAddress = address;
                    // The server port comes from arg1, and the address comes from obj.
                    manager.serverPort = msgObj.arg1;
                    LogUtils.logInfo("HANDoff-SourceShareScreenMgr", "handleShareScreenStart...");
                    // ready is set and mIsShowSecurity cleared before the refresh message, so the
                    // refresh goes out with the new state.
                    manager.ready.set(true);
                    manager.mIsShowSecurity = false;
                    manager.sendRefreshMessage(manager.isExtendSupport());
                    // Records the connection start time and a begin event for reporting before the
                    // data path and services are started.
                    HandoffBdReport.getConnectionEntry().startTime = System.currentTimeMillis();
                    NcDfxReporter.handleNcDfxSubProcessEvent("phone-pad", "MSDP+HiSight", "begin");
                    // Data-path use begins before initSinkMsdpService is called. Release in case 0
                    // ends it.
                    HandoffConnMgr.getInstance().startUseDataPath(SourceShareScreenManager.getInstance());
                    CoAuthManager coAuthManager = CoAuthManager.SingletonHolder.INSTANCE;
                    Handler coAuthHandler = coAuthManager.handler;
                    if (coAuthHandler != null) {
                        // The co-auth service is connected on CoAuthManager's own handler; this is
                        // skipped if that handler is null.
                        coAuthHandler.post(() -> CoAuthManager.connectCoAuthService(coAuthManager));
                    }
                    // This is the same initialization that ShareScreenTask type 6 runs.
                    manager.initSinkMsdpService();
                }
                break;
            default: // NC_VIDEO_STATE
                Message msg = (Message) object;
                if (msg == null) {
                    Log.e("HANDoff-SourceShareScreenMgr", "notifyVideoStateChange msg is null");
                } else {
                    LogUtils.logInfo("HANDoff-SourceShareScreenMgr", "---notifyVideoStateChange---");
                    // X changes only when obj is an Integer, but Y always takes arg1. For example,
                    // with cached X 1, a message with null obj and arg1 2 sends start 1 and end 2.
                    if (msg.obj instanceof Integer) {
                        manager.mCacheDispalyX = (int) msg.obj;
                    }
                    manager.mCacheDispalyY = msg.arg1;
                    // The values are cached even without a server, but they are sent only while
                    // mSourceShareScreenServer is set.
                    if (manager.mSourceShareScreenServer != null) {
                        RangeMessage model = new RangeMessage();
                        model.start = manager.mCacheDispalyX;
                        model.end = manager.mCacheDispalyY;
                        manager.sendModelToServer(model);
                        LogUtils.logInfo(
                                "HANDoff-SourceShareScreenMgr",
                                "mVideoStateType:"
                                        + manager.mCacheDispalyX
                                        + ",mVideoEventType : "
                                        + manager.mCacheDispalyY);
                    }
                }
                break;
        }
    }

}
