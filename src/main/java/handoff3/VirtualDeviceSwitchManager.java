/*
 * Keeps a lazily created single instance that tracks whether the phone is in a call and decides
 * whether media plays on the phone (source, broadcast 205) or the PC (sink, broadcast 204).
 * updateCallStatus drops repeated statuses, then posts message 3001 to report the call state and
 * message 3002 to move media. Both messages go to a handler on one shared HandlerThread, and the
 * handler turns them into local broadcasts. init must run first: until it does, and again after
 * deinit, there is no handler and posted messages are only logged. mCallStatus, mMediaOnSource and
 * mIsNeedSwitchBackToSink are shared between the caller's thread and the switch thread, and the
 * last two are read and written through synchronized accessors.
 */
package handoff3;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import util.LogUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.handoff.service.ServiceCallback;
import app.handoff10.HandoffCallManager;
import app.handoff8.HandoffCallNotify;
import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffMultiCastBaseManager;

/**
 * 多设备切换功能，用于管理终端处于通话状态时的Hand on和Hand off。
 */
public final class VirtualDeviceSwitchManager {
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a reference to an
     * instance whose construction other threads cannot yet see.
     */
    public static volatile VirtualDeviceSwitchManager sInstance = null;

    private static final String TAG = "Handoff-VirtualDeviceSwitchManager";

    /**
     * Set only by init; both broadcast methods pass it to LocalBroadcastManager.
     */
    public Context mContext;

    public CallStateManager mCallManager = null;

    public VoipCallManager mVoipCallManager = null;

    public WiredDeviceCallback mWiredDeviceManager = null;

    public GestureRecognitionManager mPolicy = null;

    public ServiceCallback mCallback;

    /**
     * Null until init and after deinit. A non-null value also marks init as done, so a second init
     * returns early.
     */
    public VirtualDeviceHandler mHandler;

    // 0：通话中；1：未通话
    public int mCallStatus = 1;

    /**
     * Lets the first status through the repeat filter in updateCallStatus even when it equals the
     * starting mCallStatus of 1; deinit sets it back to true.
     */
    public boolean mIsFirstCall = true;

    // 通话时媒体焦点是否在Source
    public volatile boolean mMediaOnSource = false;

    // Call hand off 之后，Call hand on 或者挂断电话之后需要切回Sink来播放媒体
    public volatile boolean mIsNeedSwitchBackToSink = false;

    /**
     * Whether a wired or Bluetooth headset was connected on the phone when collaboration started.
     */
    public volatile boolean mHeadsetConnected = false;

    /**
     * Sends the phone's call state to the PC.
     */
    public final CallStateSender callStateSender = new CallStateSender();

    /**
     * Follows the current multi-screen manager.
     */
    public final VirtualDeviceSwitchHelper virtualDeviceSwitchHelper = new VirtualDeviceSwitchHelper();

    // 主要处理通话状态中的主动切换和自动切换功能。
    public final class VirtualDeviceHandler extends Handler {
        public VirtualDeviceHandler(Looper looper) {
            // Bound to the SwitchThread looper, so handleMessage and the switch logic it calls run
            // on that thread, not on the caller's.
            super(looper);
        }

        @Override
        public final void handleMessage(final Message msg) {
            // mHandler is cleared by deinit, so messages still queued after deinit are dropped
            // here rather than broadcast.
            if (msg == null || mHandler == null) {
                Log.e(TAG, "VirtualDeviceManager: msg or handleMessage is null");
                return;
            }
            LogUtils.logDebug(TAG, "VirtualDeviceManager msg.what:" + msg.what);

            switch (msg.what) {
                // Posted by updateCallStatus with a CallState; an obj of any other type is
                // ignored.
                case 3001: {
                    // 向PC发送当前通话状态。
                    if (msg.obj instanceof CallState) {
                        CallState callState = (CallState) msg.obj;
                        sendModemVoipCallStateToPc(callState.callStatus, callState.callType, callState.deviceType);
                    }
                    break;
                }

                // obj 0 means the call came up, and arg1 then carries the call device type; any
                // other Integer means the call ended. The return and the break have the same
                // effect here.
                case 3002: {
                    // 根据通话状态切换播放媒体的设备
                    if (!(msg.obj instanceof Integer)) {
                        break;
                    }
                    int obj = (Integer) msg.obj;
                    int arg1 = msg.arg1;
                    VirtualDeviceSwitchManager virtualDeviceSwitchManager = VirtualDeviceSwitchManager.this;
                    if (obj == 0) {
                        virtualDeviceSwitchManager.handleModemDeviceChangeOnCallUp(arg1);
                        return;
                    } else {
                        virtualDeviceSwitchManager.handleModemDeviceChangeOnCallOff();
                        return;
                    }
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Get instance of VirtualDeviceSwitchManager.
     *
     * @return instance
     */
    public static VirtualDeviceSwitchManager getInstance() {
        if (sInstance == null) {
            synchronized (VirtualDeviceSwitchManager.class) {
                if (sInstance == null) {
                    sInstance = new VirtualDeviceSwitchManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Sets up the switch thread's handler and the call, VoIP, headset and gesture managers for a
     * collaboration. pcKey is the PC's capability bytes. A second call while set up does nothing.
     */
    public synchronized void init(Context context, ServiceCallback callback, byte[] pcKey) {
        // The callback is replaced before the guard, so a repeated init still swaps the callback
        // but redoes nothing else.
        mCallback = callback;
        if (mHandler != null || context == null) {
            return;
        }
        LogUtils.logInfo(TAG, "init");
        mContext = context;
        // One switch thread serves the whole process and deinit never quits it. Locking on the
        // class keeps two inits from starting two threads.
        synchronized (SwitchThread.class) {
            if (SwitchThread.sInstance == null) {
                SwitchThread.sInstance = new SwitchThread();
                SwitchThread.sInstance.start();
            }
        }
        // HandlerThread.getLooper waits until the freshly started thread has created its looper,
        // so the handler always gets a live looper.
        mHandler = new VirtualDeviceHandler(SwitchThread.sInstance.getLooper());
        mCallManager = new CallStateManager(context, pcKey, new CallStateListenerAdapter(this));
        Object telephony = context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony instanceof TelephonyManager) {
            mCallManager.telephonyManager = (TelephonyManager) telephony;
        }
        mCallManager.registerCallState();
        mVoipCallManager = new VoipCallManager(context, new VirtualDeviceCallStateAdapter(this));
        // Runnable::run as the executor runs the mode callback directly on whichever thread the
        // audio framework delivers it on.
        mVoipCallManager.mAudioManager.registerAudioModeCallback(Runnable::run, mVoipCallManager.mChanageListener);
        mVoipCallManager.mIsInit = true;
        mWiredDeviceManager = new WiredDeviceCallback(context, new GestureListenerAdapter(this));
        if (mWiredDeviceManager.mAudioManager != null) {
            // Passing mHandler makes device added/removed callbacks arrive on the switch thread,
            // the same thread that handles 3002.
            mWiredDeviceManager.mAudioManager.registerAudioDeviceCallback(mWiredDeviceManager, mHandler);
        }
        // A null pcKey becomes an empty array for the gesture manager only; CallStateManager above
        // receives pcKey as given.
        mPolicy = new GestureRecognitionManager(context, mHandler, new VirtualDeviceCallStateAdapter(this),
                pcKey == null ? new byte[0] : pcKey);
        if (mPolicy.deviceManager != null) {
            // Near-ear gestures come through the motion device's listener on the switch handler.
            mPolicy.enabled = mPolicy.deviceManager.registerDeviceListener(mPolicy.eventListener, mPolicy.motion, mHandler);
        }
    }

    /**
     * Undoes init: unregisters the listeners and drops the managers and the handler.
     */
    public synchronized void deinit() {
        LogUtils.logInfo(TAG, "deinit");
        if (mCallManager != null) {
            // Passes a snapshot of the sub-id keys, so the removal does not work on the map's live
            // key set.
            mCallManager.removeSubIdListeners(new java.util.ArrayList<>(mCallManager.listenersBySubId.keySet()));
            mCallManager = null;
        }
        if (mVoipCallManager != null) {
            mVoipCallManager.mAudioManager.unregisterAudioModeCallback(mVoipCallManager.mChanageListener);
            mVoipCallManager.mIsInit = false;
            mVoipCallManager = null;
        }
        if (mWiredDeviceManager != null && mWiredDeviceManager.mAudioManager != null) {
            mWiredDeviceManager.mAudioManager.unregisterAudioDeviceCallback(mWiredDeviceManager);
        }
        mWiredDeviceManager = null;
        if (mPolicy != null && mPolicy.deviceManager != null) {
            mPolicy.deviceManager.unregisterDeviceListener(mPolicy.eventListener, mPolicy.motion);
            mPolicy.enabled = false;
        }
        mPolicy = null;
        // Dropping the handler makes sendMessageToHandler log instead of post, and makes
        // handleMessage ignore anything still queued.
        mHandler = null;
        // Resetting both fields means the first status of the next collaboration always gets past
        // the repeat filter.
        mCallStatus = 1;
        mIsFirstCall = true;
    }

    /**
     * 获取当前电话通话状态
     *
     * @return 0：通话中；1：未通话
     */
    public int getCallStatus() {
        // Asks TelecomManager every time instead of reading mCallStatus. It returns 1 (not in a
        // call) when there is no call manager, no context, no READ_PHONE_STATE permission or no
        // telecom service.
        CallStateManager callManager = mCallManager;
        if (callManager != null) {
            Context context = callManager.context;
            boolean isInCall;
            if (context == null) {
                LogUtils.logInfo("Handoff-CallManagerNew", "mContext is null");
                isInCall = false;
            } else {
                if (context.checkSelfPermission("android.permission.READ_PHONE_STATE")
                    == PackageManager.PERMISSION_GRANTED) {
                    TelecomManager telecomManager = null;
                    Object systemService = callManager.context.getSystemService(Context.TELECOM_SERVICE);
                    if (systemService instanceof TelecomManager) {
                        telecomManager = (TelecomManager) systemService;
                    }
                    if (telecomManager != null) {
                        isInCall = telecomManager.isInCall();
                    } else {
                        isInCall = false;
                    }
                } else {
                    Log.w("Handoff-CallManagerNew", "Read phone state permission not granted.");
                    isInCall = false;
                }
                LogUtils.logDebug("Handoff-CallManagerNew", "isInCall : " + isInCall);
            }
            if (isInCall) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * 根据通话状态决定Call on时的第三方应用处理策略
     */
    public void handleModemDeviceChangeOnCallUp(int deviceType) {
        LogUtils.logInfo(TAG, "handleModemDeviceChangeOnCallUp : " + deviceType);
        // 有通话，把通话状态刷新到PC侧
        mCallStatus = 0;

        // Read once, so both branches decide from the same value even if another thread changes it
        // meanwhile; mMediaOnSource itself is not updated here.
        boolean isMediaOnSource = getMediaOnSource();
        // Device type 0 is the phone. For example, a phone call while media is on the PC sets the
        // switch-back flag and broadcasts 205. A call on the PC while media is on the phone
        // broadcasts 204 and sets the flag, unless a wired device is connected, in which case
        // nothing is broadcast.
        if (deviceType == 0) {
            LogUtils.logInfo(TAG, "Focus on source.");
            if (!isMediaOnSource) {
                // 需要切回Sink
                setIsNeedSwitchBackToSink(true);
            }
            sendDeviceStateBroadcast(205);
        } else {
            LogUtils.logInfo(TAG, "Focus on sink.");
            if (isMediaOnSource) {
                WiredDeviceCallback wiredDeviceManager = mWiredDeviceManager;
                if (wiredDeviceManager != null && wiredDeviceManager.isWiredDeviceConnected(wiredDeviceManager.mAudioManager
                    .getDevices(AudioManager.GET_DEVICES_ALL))) {
                    LogUtils.logInfo(TAG, "Headset added, Keep.");
                    return;
                }
                LogUtils.logInfo(TAG, "On source. Switch to sink.");
                setIsNeedSwitchBackToSink(true);
                sendDeviceStateBroadcast(204);
            } else {
                LogUtils.logInfo(TAG, "Already on sink.");
                sendDeviceStateBroadcast(204);
            }
        }
    }

    /**
     * 根据通话状态决定Call off时的第三方应用处理策略
     */
    public void handleModemDeviceChangeOnCallOff() {
        LogUtils.logInfo(TAG, "handleModemDeviceChangeOnCallOff");
        // 没通话，把通话状态刷新到PC侧
        mCallStatus = 1;

        // The flag is cleared only on the paths that broadcast. The headset early return leaves it
        // set, so switchBackToSinkIfNeeded can still act on it later.
        boolean isNeedSwitchBackToSink = isNeedSwitchBackToSink();

        // 有线设备是否连接
        boolean isWiredDeviceConnected = false;
        WiredDeviceCallback wiredDeviceManager = mWiredDeviceManager;
        if (wiredDeviceManager != null) {
            isWiredDeviceConnected = wiredDeviceManager.isWiredDeviceConnected(wiredDeviceManager.mAudioManager
                .getDevices(AudioManager.GET_DEVICES_ALL));
        }

        if (isNeedSwitchBackToSink) {
            // Media on the phone goes back to the PC (204); media already on the PC is sent to the
            // phone (205).
            if (getMediaOnSource()) {
                LogUtils.logInfo(TAG, "On source, need switch back to Sink.");
                if (isWiredDeviceConnected) {
                    // 有线设备连在Source，不进行切换
                    LogUtils.logInfo(TAG, "Headset on, Don't switch.");
                    return;
                }
                sendDeviceStateBroadcast(204);
            } else {
                LogUtils.logInfo(TAG, "On sink, need switch back to source.");
                sendDeviceStateBroadcast(205);
            }
            setIsNeedSwitchBackToSink(false);
        } else {
            LogUtils.logInfo(TAG, "Don't need to switch back!");
        }
    }

    /**
     * 刷新当前的通话信息给Handler，并下达具体Call on或者Call off指令切换哪端播放媒体
     *
     * @param callStatus 0: CALL_STATUS_UP; 1: CALL_STATUS_DOWN;
     * @param callType 0: CALL_TYPE_AUDIO; 1: CALL_TYPE_VIDEO; -1: Unknown;
     * @param deviceType 0: CALL_DEVICE_TYPE_PHONE; 1: CALL_DEVICE_TYPE_PC; -1: Unknown;
     */
    public void updateCallStatus(int callStatus, int callType, int deviceType) {
        CallState state = new CallState();
        state.callStatus = callStatus;
        state.callType = callType;
        state.deviceType = deviceType;
        // Example: mCallStatus starts at 1. A first update with 1 passes because mIsFirstCall is
        // true, and a second update with 1 is dropped. An update with 0 then passes.
        if (callStatus == mCallStatus && !mIsFirstCall) {
            Log.w(TAG, "A repeated call status.");
            return;
        }
        if (mIsFirstCall) {
            mIsFirstCall = false;
        }

        // Both messages go to the same looper in order, so the call-state broadcast always comes
        // before the device broadcast. mCallStatus is also written here on the caller's thread,
        // before the handler runs.
        sendMessageToHandler(3001, state, 0);
        mCallStatus = callStatus;

        if (callStatus == 0) {
            sendMessageToHandler(3002, 0, deviceType);
        } else {
            sendMessageToHandler(3002, 1, deviceType);
        }
    }

    public void switchBackToSinkIfNeeded() {
        // Only acts once no call is active (mCallStatus 1), for example after call-off kept media
        // on a wired headset. It does not update mMediaOnSource.
        if (isNeedSwitchBackToSink() && mCallStatus == 1) {
            sendDeviceStateBroadcast(204);
            setIsNeedSwitchBackToSink(false);
        }
    }

    /**
     * send communication state to PC Suite.
     *
     * @param callStatus Call status
     * @param callType Call type
     * @param deviceType Device type
     * @return void
     */
    private void sendModemVoipCallStateToPc(int callStatus, int callType, int deviceType) {
        LogUtils.logInfo(TAG, "sendModemVoipCallStateToPc");
        Intent intent = new Intent();
        // Listeners in this process receive the three values under the key_ extras as given,
        // including -1 for unknown.
        intent.setAction("ACTION_CALL_STATE_UPDATED");
        intent.putExtra("key_call_status", callStatus);
        intent.putExtra("key_call_type", callType);
        intent.putExtra("key_device_type", deviceType);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
        lbm.sendBroadcast(intent);
    }

    /**
     * 发送设备状态广播。
     *
     * @param deviceType 设备类型。205：Source端； 204：Sink端
     * @return 无。
     */
    public void sendDeviceStateBroadcast(int deviceType) {
        Intent intent = new Intent();
        intent.setAction("ACTION_DEVICE_SERVICE_CHANGE");
        intent.putExtra("key_device_state", deviceType);
        // Sends whatever mCallStatus holds at send time. The 3002 handlers set it first, so their
        // broadcasts carry the new status.
        intent.putExtra("key_call_status", mCallStatus);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
        lbm.sendBroadcast(intent);
    }

    /**
     * 封装消息发送实现
     *
     * @param msgID message id
     * @return 无。
     */
    public <T> void sendMessageToHandler(int msgID, T value, int arg1) {
        // 获取Message
        if (mHandler != null) {
            // obtainMessage takes a Message from the shared pool, and sendMessage hands that
            // instance to the queue; it must not be touched after posting.
            Message msg = mHandler.obtainMessage();
            msg.what = msgID;
            msg.obj = value;
            msg.arg1 = arg1;
            mHandler.sendMessage(msg);
        } else {
            Log.e(TAG, "sendMessageToHandler: obtainMessage get null: msgId " + msgID);
        }
    }

    /**
     * The accessors share the instance lock with setManualSwitch, so a manual switch cannot
     * interleave with a read and write of the flag done through these methods.
     */
    public synchronized boolean isNeedSwitchBackToSink() {
        LogUtils.logInfo(TAG, "getIsNeedSwitchBackToSink : " + mIsNeedSwitchBackToSink);
        return mIsNeedSwitchBackToSink;
    }

    public synchronized void setIsNeedSwitchBackToSink(boolean isNeedSwitchBackToSink) {
        LogUtils.logInfo(TAG, "setIsNeedSwitchBackToSink : " + isNeedSwitchBackToSink);
        mIsNeedSwitchBackToSink = isNeedSwitchBackToSink;
    }

    public synchronized boolean getMediaOnSource() {
        LogUtils.logInfo(TAG, "getMediaOnSource : " + mMediaOnSource);
        return mMediaOnSource;
    }

    public synchronized void setMediaOnSource(boolean isMediaOnSource) {
        LogUtils.logInfo(TAG, "setMediaOnSource : " + isMediaOnSource);
        mMediaOnSource = isMediaOnSource;
    }

    public static final class SwitchThread extends HandlerThread {
        /**
         * Written only inside init's lock on the SwitchThread class and never cleared.
         */
        public static SwitchThread sInstance = null;

        public SwitchThread() {
            super("VirtualDeviceSwitchThread");
        }
    }

    public static final class CallState {

        public int callStatus;

        public int callType;

        public int deviceType;
    }

    public synchronized void setHeadsetState(boolean isConnected) {
        LogUtils.logInfo(TAG, "setHeadsetState : " + isConnected);
        mHeadsetConnected = isConnected;
    }

    /**
     * Media on the PC is the opposite of media on the source (the phone).
     */
    public void setMediaOnPc(boolean isMediaOnPc) {
        // Example: setMediaOnPc(true) stores mMediaOnSource = false, and isLocalMode then returns
        // false.
        setMediaOnSource(!isMediaOnPc);
    }

    /**
     * Local mode: media plays on the phone.
     */
    public boolean isLocalMode() {
        return getMediaOnSource();
    }

    /**
     * Moves media to the phone; deviceType is the device state broadcast (205 for the source).
     */
    public void switchToLocal(int deviceType) {
        LogUtils.logInfo(TAG, "switchToLocal : " + deviceType);
        // Broadcasts before the flag is set, so a reader of getMediaOnSource sees the old value
        // until this method returns.
        sendDeviceStateBroadcast(deviceType);
        setMediaOnSource(true);
    }

    /**
     * Moves media back to the PC (the sink, 204).
     */
    public void switchToVirtual() {
        LogUtils.logInfo(TAG, "switchToVirtual");
        // Like switchToLocal, this leaves mIsNeedSwitchBackToSink untouched; only
        // setManualSwitch(true) clears it.
        sendDeviceStateBroadcast(204);
        setMediaOnSource(false);
    }

    /**
     * A switch the user made by hand replaces any automatic switch-back still pending.
     */
    public synchronized void setManualSwitch(boolean isManual) {
        LogUtils.logInfo(TAG, "setManualSwitch : " + isManual);
        // false leaves any pending switch-back as it is.
        if (isManual) {
            mIsNeedSwitchBackToSink = false;
        }
    }

    /**
     * Hands the call notification to the call manager, which sends it over its model channel
     * (message 57).
     */
    public static final class CallStateSender {
        public void sendCallState(HandoffCallNotify callNotify) {
            // Read on every send, because the call manager's handler can be null; in that case the
            // notification is logged and dropped.
            Handler handler = HandoffCallManager.getInstance().handler;
            if (handler == null) {
                Log.e(TAG, "sendCallState: call manager handler is null");
                return;
            }
            handler.sendMessage(handler.obtainMessage(57, callNotify));
        }
    }

    public static final class VirtualDeviceSwitchHelper {
        public HandoffMultiCastBaseManager shareManager;
    }
}
