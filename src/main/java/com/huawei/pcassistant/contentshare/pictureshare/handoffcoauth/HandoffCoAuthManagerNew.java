/*
 * Acts as a remote authentication executor that relays an unlock request between the CoAuth
 * framework and a peer device. The executor callbacks in mLocalCallback validate input, fill the
 * shared session field and post numbered messages to CoAuthHandler on coauth-thread. That handler
 * builds the request packet for transferListener, records the peer's verify result, and sends
 * error codes. onEndExecute or cancelLock then reports the session state back through the
 * messenger. KeyGuardHandler queries a keyguard content provider and maps its result code to
 * success or a peer error code. The constructor must run first, since it starts both threads and
 * publishes this instance through static fields of HandoffCoAuthProvider and HandoffCoAuthService;
 * release tears this down.
 */
package com.huawei.pcassistant.contentshare.pictureshare.handoffcoauth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.huawei.android.fsm.HwFoldScreenManagerEx;
import com.huawei.android.os.PowerManagerEx;
import com.huawei.coauth.auth.CoAuth;
import com.huawei.coauth.pool.AuthExecutorRegistry;
import com.huawei.coauth.pool.ExecutorCallback;
import com.huawei.coauth.pool.ExecutorMessenger;
import com.huawei.coauth.pool.helper.AuthAttributes;
import com.huawei.coauth.pool.helper.AuthMessage;
import com.huawei.coauth.pool.types.AuthAttributeType;
import com.huawei.pcassistant.collaboration.util.bdreport.DistributedUnlockEntry;

import app.handoff.service.ServiceCallback;
import app.handoff.dfx.BdReporter;
import app.handoff2.TextHelper;
import app.handoff10.LockScreenLayerManager;
import app.device.HandoffUtils;
import app.intent.ExtractorFunction;
import util.CommUtils;
import util.LogUtils;

import protocol.BinaryMessage;
import dorvitro.FoldStateForwarder;
import dorvitro.FoldStateLogger;
import protocol.IntMessage;
import dorvitro.MultiFieldMessage;
import dorvitro.SessionFunction;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class HandoffCoAuthManagerNew {
    private static final String TAG = "HandoffCoAuthManagerNew";
    /**
     * Static, so the most recently built manager sets it for every reader; it is hashed before
     * being written to the secure setting and before being put into the keyguard request.
     */
    public static String deviceId;
    public static HandoffCoAuthService.ServiceListener serviceRef;
    /**
     * Set true only by a successful connect and false by release; onDisconnect reconnects only
     * while it is true, so release stops the reconnect loop.
     */
    public boolean isConnected = false;
    public Context mContext;
    public CoAuthHandler mCoAuthHandler;
    public HandlerThread mCoAuthThread;
    /**
     * Both fold listeners stay null unless the device is a dual-display fold device, which is why
     * release checks them before unregistering.
     */
    public FoldStateForwarder mFoldableListener = null;
    public FoldStateLogger mFoldableStateListener = null;
    public KeyGuardHandler mKeyGuardHandler;
    public HandlerThread mKeyGuardThread;
    /**
     * Handed to HandoffCoAuthService in the constructor; each callback checks its input and hands
     * the real work to mCoAuthHandler instead of doing it inline.
     */
    public ExecutorCallback mLocalCallback = new ExecutorCallback() {

        // Accepts every request without checking anything.
        public int prepareExecute(long sessionId, byte[] ext, int[] pc, AuthAttributes attributes) {
            return 0;
        }

        public int onBeginExecute(long sessionId, byte[] ext, int[] pers, AuthAttributes attributes) {
            // notifyExecuteFailed posts error -104 to the handler, which reports it through
            // transferListener.
            if (ext == null || pers == null || attributes == null) {
                Log.e(HandoffCoAuthManagerNew.TAG, "onBeginExecute: param invalid");
                HandoffCoAuthManagerNew.this.notifyExecuteFailed();
                return -1;
            }
            HandoffCoAuthManagerNew handoffCoAuthManagerNew = HandoffCoAuthManagerNew.this;
            // The registry is keyed first by type (1 here) and then by session id, so a repeated
            // begin with the same id reuses the existing session object.
            ConcurrentHashMap<Long, HandoffCoAuthSession> sessionMap = HandoffCoAuthSession.sessionsByType.computeIfAbsent(1, ExtractorFunction.SESSION_MAP);
            HandoffCoAuthSession orDefault = null;
            // Fallback when no map exists: the session is used but not registered, so
            // removeSession cannot find it later.
            if (sessionMap == null) {
                orDefault = new HandoffCoAuthSession(sessionId);
            } else {
                orDefault = sessionMap.computeIfAbsent(Long.valueOf(sessionId), new SessionFunction(sessionId));
            }
            handoffCoAuthManagerNew.session = orDefault;
            if (HandoffCoAuthManagerNew.this.session == null) {
                Log.e(HandoffCoAuthManagerNew.TAG, "session is null");
                HandoffCoAuthManagerNew.this.notifyExecuteFailed();
                return -1;
            }
            // The ext bytes become the session key and are later sent as the packet's blob;
            // cloning keeps the caller's array separate from the stored one.
            HandoffCoAuthManagerNew.this.session.sessionKey = ext.clone();
            HandoffCoAuthSession handoffCoAuthSession = HandoffCoAuthManagerNew.this.session;
            Objects.requireNonNull(HandoffCoAuthManagerNew.this.session);
            handoffCoAuthSession.authAttributes = attributes;
            handoffCoAuthSession.authAttributes.getByteArrayValue(AuthAttributeType.AUTH_PACKAGE_NAME);
            // The template id becomes the session password; when it is absent the password keeps
            // whatever it held before.
            byte[] templateId = handoffCoAuthSession.authAttributes.getByteArrayValue(AuthAttributeType.AUTH_TEMPLATE_ID);
            if (templateId == null) {
                "0".getBytes(StandardCharsets.UTF_8);
            } else {
                handoffCoAuthSession.password = templateId.clone();
            }
            // The prompt parameters go into the salt field and the verifier parameters into
            // challenge; sendAuthToPc reads both as JSON text.
            byte[] promptParas = handoffCoAuthSession.authAttributes.getByteArrayValue(AuthAttributeType.AUTH_PROMPT_PARAS);
            if (promptParas != null) {
                handoffCoAuthSession.salt = promptParas.clone();
            }
            byte[] authResultData = handoffCoAuthSession.authAttributes.getByteArrayValue(AuthAttributeType.AUTH_VERIFIER_PARAS);
            if (authResultData != null) {
                handoffCoAuthSession.challenge = authResultData.clone();
            }
            Objects.requireNonNull(HandoffCoAuthManagerNew.this.session);
            // onReceiveData calls nextId again and rejects any seqId smaller than what it returns.
            HandoffCoAuthManagerNew.this.session.nextId();
            LogUtils.logInfo(HandoffCoAuthManagerNew.TAG, "onBeginExecute begin: " + HandoffCoAuthSession.maskSessionId(HandoffCoAuthManagerNew.this.session.sessionId));
            // Returns -1 without notifyExecuteFailed, because that method also needs the handler.
            if (HandoffCoAuthManagerNew.this.mCoAuthHandler == null) {
                Log.e(HandoffCoAuthManagerNew.TAG, "mCoAuthHandler == null");
                return -1;
            }
            try {
                // sendMessage returns false once the looper has quit (for example after release),
                // so that case is turned into an exception to share the recovery path.
                if (HandoffCoAuthManagerNew.this.mCoAuthHandler.sendMessage(Message.obtain(HandoffCoAuthManagerNew.this.mCoAuthHandler, 1))) {
                    return 0;
                }
                throw new IllegalStateException("coauth thread is not running");
            } catch (IllegalStateException ex) {
                // The handler thread is gone; start a new one and resend.
                Log.e(HandoffCoAuthManagerNew.TAG, "IllegalStateException");
                // initCoAuthHandler returns early while the handler is non-null, so it has to be
                // cleared first for a new thread to be built.
                HandoffCoAuthManagerNew.this.mCoAuthHandler = null;
                if (HandoffCoAuthManagerNew.this.mCoAuthThread != null) {
                    HandoffCoAuthManagerNew.this.mCoAuthThread.quitSafely();
                }
                HandoffCoAuthManagerNew.this.initCoAuthHandler();
                Message.obtain(HandoffCoAuthManagerNew.this.mCoAuthHandler, 1).sendToTarget();
                return 0;
            }
        }

        // Only checks the message and queues it as what=2; the JSON parsing runs later on
        // coauth-thread in onReceiveCoAuthResultNotification.
        public int onReceiveData(long sessionId, long seqId, int size, int type, AuthMessage data) {
            LogUtils.logInfo(HandoffCoAuthManagerNew.TAG, "Start onReceiveData");
            if (HandoffCoAuthManagerNew.this.session == null) {
                Log.e(HandoffCoAuthManagerNew.TAG, "session is null");
                HandoffCoAuthManagerNew.this.notifyExecuteFailed();
                return -1;
            } else if (HandoffCoAuthManagerNew.this.session.nextId() > seqId || data == null) {
                Log.e(HandoffCoAuthManagerNew.TAG, "invalid params");
                HandoffCoAuthManagerNew.this.notifyExecuteFailed();
                return -1;
            } else {
                // Returns 0 even when no handler exists and the data is dropped.
                if (HandoffCoAuthManagerNew.this.mCoAuthHandler != null) {
                    Message msg = Message.obtain(HandoffCoAuthManagerNew.this.mCoAuthHandler, 2);
                    msg.obj = data;
                    msg.sendToTarget();
                } else {
                    Log.e(HandoffCoAuthManagerNew.TAG, "send begin execute message error");
                }
                return 0;
            }
        }

        public int onEndExecute(long sessionId, AuthAttributes attributes) {
            LogUtils.logInfo(HandoffCoAuthManagerNew.TAG, "receive onEndExecute");
            if (HandoffCoAuthManagerNew.this.session == null) {
                Log.e(HandoffCoAuthManagerNew.TAG, "session is null");
                HandoffCoAuthManagerNew.this.notifyExecuteFailed();
                return -1;
            } else if (HandoffCoAuthManagerNew.this.session.sessionId == sessionId && attributes != null) {
                LogUtils.logInfo(HandoffCoAuthManagerNew.TAG, "resultCode : " + attributes.getIntValue(AuthAttributeType.AUTH_RESULT_CODE));
                // The result carries session.state (the peer's verifyResult) as the result code
                // and session.errorCode (the remainCount from the challenge) as the remaining
                // count. If create fails, the incoming attributes are passed on instead.
                AuthAttributes result = AuthAttributes.create(null);
                if (result != null) {
                    result.setLongValue(AuthAttributeType.AUTH_SESSION_ID, HandoffCoAuthManagerNew.this.session.sessionId);
                    result.setIntValue(AuthAttributeType.AUTH_RESULT_CODE, HandoffCoAuthManagerNew.this.session.state);
                    result.setIntValue(AuthAttributeType.AUTH_REMAIN_COUNT, HandoffCoAuthManagerNew.this.session.errorCode);
                } else {
                    Log.w(HandoffCoAuthManagerNew.TAG, "onEndExecute: AuthAttributes create error");
                }
                HandoffCoAuthManagerNew.this.messenger.finish(HandoffCoAuthManagerNew.this.session.sessionId, 1, HandoffCoAuthManagerNew.this.session.state, result != null ? result : attributes);
                // Removes the session from the registry only; the session field still points to it
                // until the next begin replaces it.
                HandoffCoAuthSession.removeSession(HandoffCoAuthManagerNew.this.session.sessionId);
                return 0;
            } else {
                Log.e(HandoffCoAuthManagerNew.TAG, "onEndExecute: param invalid");
                HandoffCoAuthManagerNew.this.notifyExecuteFailed();
                return -1;
            }
        }

        public void onMessengerReady(ExecutorMessenger messenger) {
            LogUtils.logInfo(HandoffCoAuthManagerNew.TAG, "on receive message ready");
            // onEndExecute and cancelLock both finish through this messenger, so it has to arrive
            // before either runs.
            HandoffCoAuthManagerNew.this.messenger = messenger;
        }

        // No properties are exposed; setting is accepted and ignored.
        public AuthAttributes onGetProperty(int[] pcs, AuthAttributes attr) {
            return null;
        }

        public int onSetProperty(int[] pcs, AuthAttributes attr) {
            return 0;
        }
    };
    public PhoneStatusReceiver mPhoneStatusReceiver;
    public ExecutorMessenger messenger;
    public DistributedUnlockEntry mtUnlockReportInfo;
    public HandoffCoAuthSession session;
    public ServiceCallback transferListener;

    /**
     * The CoAuth handler is built before the receiver because the receiver keeps that handler to
     * post fold-state messages on USER_PRESENT.
     */
    public HandoffCoAuthManagerNew(Context context, String device, ServiceCallback callback) {
        LogUtils.logInfo(TAG, "HandoffCoAuthManagerNew init");
        this.mContext = context;
        this.transferListener = callback;
        initCoAuthHandler();
        this.mKeyGuardThread = new HandlerThread("key-guard-thread");
        this.mKeyGuardThread.setUncaughtExceptionHandler(new ThreadExceptionHandler());
        this.mKeyGuardThread.start();
        this.mKeyGuardHandler = new KeyGuardHandler(this.mKeyGuardThread.getLooper());
        if (this.mPhoneStatusReceiver == null) {
            this.mPhoneStatusReceiver = new PhoneStatusReceiver(this.mCoAuthHandler);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.USER_PRESENT");
        Context context2 = this.mContext;
        if (context2 != null) {
            context2.registerReceiver(this.mPhoneStatusReceiver, filter);
        }
        deviceId = device;
        // Publishes the callback and this instance through static fields, so the provider and the
        // service reach the newest manager without holding a reference to it.
        HandoffCoAuthProvider.sBusinessCallback = this.transferListener;
        HandoffCoAuthProvider.sHandoffCoAuthManagerNew = this;
        HandoffCoAuthService.sBusinessCallback = HandoffCoAuthProvider.sBusinessCallback;
        HandoffCoAuthService.sExecutorCallback = this.mLocalCallback;
        HandoffCoAuthService.sHandoffCoAuthManagerNew = this;
        if (this.mContext != null) {
            // Stores the hashed device id in a secure setting; release resets it to an empty
            // string.
            Settings.Secure.putString(this.mContext.getContentResolver(), "coauth_pcassistant_device_type", HandoffUtils.hashMacAddress(deviceId));
        } else {
            Log.e(TAG, "HandoffCoAuthManagerNew: mContext is null");
        }
        if (CommUtils.isDualDisplayFoldDevice()) {
            this.mFoldableListener = new FoldStateForwarder(this);
            // Two fold-state listeners are registered with different type codes (1 and 3); release
            // unregisters both.
            HwFoldScreenManagerEx.registerFoldableState(this.mFoldableListener, 1);
            this.mFoldableStateListener = FoldStateLogger.INSTANCE;
            HwFoldScreenManagerEx.registerFoldableState(this.mFoldableStateListener, 3);
        }
    }

    /**
     * Disconnects first so repeated calls always start from a fresh binding. On connect it
     * triggers the resource pool to connect and sets isConnected; on disconnect it calls itself
     * again while the flag is still set.
     */
    public void connectCoAuthService() {
        CoAuth.getInstance().disconnectService(this.mContext);
        CoAuth.getInstance().connectService(this.mContext, new CoAuth.IConnectServiceCallback() {

            public void onConnected() {
                LogUtils.logInfo(HandoffCoAuthManagerNew.TAG, "connect coauth service success");
                AuthExecutorRegistry.triggerResourcePoolToConnect(HandoffCoAuthManagerNew.this.mContext);
                HandoffCoAuthManagerNew.this.isConnected = true;
            }

            public void onConnectFailed() {
                Log.w(HandoffCoAuthManagerNew.TAG, "connect coauth service failed");
            }

            public void onDisconnect() {
                TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("connect coauth service disconnect mIsConnectFlag : "), HandoffCoAuthManagerNew.this.isConnected, HandoffCoAuthManagerNew.TAG);
                // Reconnect unless the manager was released.
                if (HandoffCoAuthManagerNew.this.isConnected) {
                    HandoffCoAuthManagerNew.this.connectCoAuthService();
                }
            }
        });
    }

    /**
     * Idempotent: an existing handler is kept, so a second call does not start a second thread.
     */
    public void initCoAuthHandler() {
        if (this.mCoAuthHandler != null) {
            return;
        }
        this.mCoAuthThread = new HandlerThread("coauth-thread");
        this.mCoAuthThread.setUncaughtExceptionHandler(new ThreadExceptionHandler());
        this.mCoAuthThread.start();
        this.mCoAuthHandler = new CoAuthHandler(this.mCoAuthThread.getLooper());
    }

    /**
     * isConnected is cleared before disconnecting so the onDisconnect callback does not reconnect.
     */
    public void release() {
        LogUtils.logInfo(TAG, "deInit");
        this.isConnected = false;
        CoAuth.getInstance().disconnectService(this.mContext);
        if (this.mContext != null) {
            try {
                this.mContext.unregisterReceiver(this.mPhoneStatusReceiver);
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "IllegalArgumentException");
            }
            Settings.Secure.putString(this.mContext.getContentResolver(), "coauth_pcassistant_device_type", "");
        }
        // quitSafely delivers messages already due and then stops; the handler fields are not
        // cleared, so later sends return false, which onBeginExecute detects.
        this.mKeyGuardThread.quitSafely();
        this.mCoAuthThread.quitSafely();
        FoldStateForwarder foldStateForwarder = this.mFoldableListener;
        if (foldStateForwarder != null) {
            HwFoldScreenManagerEx.unregisterFoldableState(foldStateForwarder);
        }
        FoldStateLogger foldStateLogger = this.mFoldableStateListener;
        if (foldStateLogger != null) {
            HwFoldScreenManagerEx.unregisterFoldableState(foldStateLogger);
        }
    }

    /**
     * Runs on coauth-thread for what=1, and also on key-guard-thread when the keyguard returns
     * 274. It parses the challenge JSON (salt, pwdType, remainCount, optional ts and sts) and the
     * prompt JSON (ts, sts), then builds one MultiFieldMessage for transferListener.
     */
    public void sendAuthToPc() {
        String ts;
        String sts;
        byte[] payload;
        HandoffCoAuthSession handoffCoAuthSession = this.session;
        if (handoffCoAuthSession == null) {
            Log.e(TAG, "session is null");
            notifyExecuteFailed();
            return;
        }
        String salt = "";
        byte[] verifierParas = handoffCoAuthSession.challenge;
        if (verifierParas == null) {
            verifierParas = new byte[0];
        } else {
            verifierParas = verifierParas.clone();
        }
        // An empty challenge cannot carry the salt, so the request fails with -104.
        if (verifierParas.length == 0) {
            Log.e(TAG, "verifierParas is null");
            notifyExecuteFailed();
            return;
        }
        String jsondata = new String(verifierParas, StandardCharsets.UTF_8);
        // If the challenge JSON fails to parse, kind goes out as -1 and errorCode keeps its
        // previous value.
        int pwdType = -1;
        int remainCount = -1;
        try {
            JSONObject obj = new JSONObject(jsondata);
            salt = obj.getString("salt");
            pwdType = obj.getInt("pwdType");
            remainCount = obj.getInt("remainCount");
            if (obj.has("ts")) {
                ts = obj.getString("ts");
            } else {
                ts = "";
                LogUtils.logInfo(TAG, "dict don't has title string");
            }
            if (obj.has("sts")) {
                sts = obj.getString("sts");
            } else {
                sts = "";
                LogUtils.logInfo(TAG, "dict don't has subtitle string");
            }
            // Saved so onEndExecute and cancelLock can report it as AUTH_REMAIN_COUNT.
            this.session.errorCode = remainCount;
            if (this.mtUnlockReportInfo != null) {
                this.mtUnlockReportInfo.unlockApp = ts;
                this.mtUnlockReportInfo.unlockType = pwdType;
                // Without a title the request unlocks the screen, otherwise an application.
                if (("".equals(ts) ? DistributedUnlockEntry.ScreenLockType.LOCK_TYPE_SCREEN : DistributedUnlockEntry.ScreenLockType.LOCK_TYPE_APPLICATION) == DistributedUnlockEntry.ScreenLockType.LOCK_TYPE_SCREEN) {
                    this.mtUnlockReportInfo.screenLockType = DistributedUnlockEntry.ScreenLockType.LOCK_TYPE_SCREEN;
                } else {
                    this.mtUnlockReportInfo.screenLockType = DistributedUnlockEntry.ScreenLockType.LOCK_TYPE_APPLICATION;
                }
            }
            LogUtils.logInfo(TAG, "sendAuthHandleMsg2Pc salt is " + salt + ", pwdType : " + pwdType + ", remainCount : " + remainCount + ", titleString : " + ts + ", subtitleString : " + sts + ", dict : " + obj);
        } catch (JSONException ex) {
            Log.e(TAG, "JSONException in onReceiveDataCallback");
        }
        // The titles sent to the peer come from the prompt JSON, not the challenge. If "ts" parses
        // but "sts" is missing, label keeps ts and note stays empty.
        HandoffCoAuthSession handoffCoAuthSession2 = this.session;
        if (handoffCoAuthSession2.salt == null) {
            payload = new byte[0];
        } else {
            payload = handoffCoAuthSession2.salt.clone();
        }
        String propPara = new String(payload, StandardCharsets.UTF_8);
        String propTs = "";
        String propSts = "";
        try {
            JSONObject propObj = new JSONObject(propPara);
            LogUtils.logInfo(TAG, "propPara : " + propObj.toString());
            propTs = propObj.getString("ts");
            propSts = propObj.getString("sts");
        } catch (JSONException ex) {
            Log.e(TAG, "JSONException in propPara");
        }
        MultiFieldMessage multiFieldMessage = new MultiFieldMessage();
        multiFieldMessage.kind = pwdType;
        // The challenge's salt is Base64 text; its decoded bytes are sent as payloadA.
        byte[] saltBytes = Base64.getDecoder().decode(salt);
        if (saltBytes != null) {
            multiFieldMessage.payloadA = saltBytes.clone();
        } else {
            multiFieldMessage.payloadA = new byte[0];
        }
        multiFieldMessage.label = propTs;
        multiFieldMessage.note = propSts;
        this.session.copyPassword();
        byte[] password;
        // An empty template id stands for the system lock screen.
        if (this.session.copyPassword().length == 0) {
            LogUtils.logInfo(TAG, "system templateId");
            // Four zero bytes are sent as payloadB in place of an empty template id.
            password = new byte[]{0, 0, 0, 0};
        } else {
            LogUtils.logInfo(TAG, "app templateId");
            password = this.session.copyPassword();
        }
        multiFieldMessage.payloadB = password.clone();
        HandoffCoAuthSession handoffCoAuthSession3 = this.session;
        if (handoffCoAuthSession3.sessionKey == null) {
            payload = new byte[0];
        } else {
            payload = handoffCoAuthSession3.sessionKey.clone();
        }
        // The blob carries the session key taken from ext in onBeginExecute.
        multiFieldMessage.blob = payload.clone();
        // Reads whether the lock pattern is drawn visibly.
        boolean isSwitchStatus = true;
        try {
            // The class is reached through reflection, and user 0 is queried. Any of the caught
            // reflection failures keeps the default true.
            Class<?> lockPatternUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
            Constructor<?> constructor = lockPatternUtilsClass.getConstructor(Context.class);
            Object status = lockPatternUtilsClass.getDeclaredMethod("isVisiblePatternEnabled", Integer.TYPE).invoke(constructor.newInstance(this.mContext), 0);
            if (status instanceof Boolean) {
                isSwitchStatus = ((Boolean) status).booleanValue();
                LogUtils.logInfo(TAG, "isSwitchStatus : " + isSwitchStatus);
            } else {
                isSwitchStatus = true;
            }
        } catch (ClassNotFoundException ex) {
            Log.e(TAG, "ClassNotFoundException");
        } catch (IllegalAccessException ex) {
            Log.e(TAG, "IllegalAccessException");
        } catch (NoSuchMethodException ex) {
            Log.e(TAG, "NoSuchMethodException");
        } catch (InvocationTargetException ex) {
            Log.e(TAG, "InvocationTargetException");
        } catch (InstantiationException ex) {
            Log.e(TAG, "InstantiationException");
        }
        TextHelper.logDebugStringInt("result :", isSwitchStatus ? 1 : 2, TAG);
        // Encodes the visible-pattern setting as 1 when enabled and 2 when disabled.
        multiFieldMessage.level = isSwitchStatus ? 1 : 2;
        ServiceCallback serviceCallback = this.transferListener;
        if (serviceCallback != null) {
            serviceCallback.onPacket(multiFieldMessage);
        }
    }

    /**
     * Routes the failure through the handler as what=4 with -104, so reportPcError runs on
     * coauth-thread; without a handler it is only logged.
     */
    public void notifyExecuteFailed() {
        if (this.mCoAuthHandler != null) {
            Message msg = Message.obtain(this.mCoAuthHandler, 4);
            msg.arg1 = -104;
            msg.sendToTarget();
            return;
        }
        Log.e(TAG, "send begin execute message error");
    }

    /**
     * Ends the session with result code 271, keeps the last known remaining count, and drops it
     * from the registry.
     */
    public void cancelLock() {
        AuthAttributes signal = AuthAttributes.create(null);
        HandoffCoAuthSession handoffCoAuthSession = this.session;
        if (handoffCoAuthSession == null || signal == null) {
            Log.e(TAG, "session or attributes is null");
            notifyExecuteFailed();
            return;
        }
        signal.setLongValue(AuthAttributeType.AUTH_SESSION_ID, handoffCoAuthSession.sessionId);
        signal.setIntValue(AuthAttributeType.AUTH_RESULT_CODE, 271);
        signal.setIntValue(AuthAttributeType.AUTH_REMAIN_COUNT, this.session.errorCode);
        this.messenger.finish(this.session.sessionId, 1, 271, signal);
        LogUtils.logInfo(TAG, "onReceiveCoAuthCancelLockNotification finish");
        HandoffCoAuthSession.removeSession(this.session.sessionId);
    }

    /**
     * The failed attempt is marked in the report info when present and reported either way, then
     * the code is sent to transferListener as an IntMessage.
     */
    public void reportPcError(int errorCode) {
        TextHelper.logDebugStringInt("send pc error code is ", errorCode, TAG);
        if (this.mtUnlockReportInfo != null) {
            this.mtUnlockReportInfo.unlockResult = DistributedUnlockEntry.UnlockResult.UNLOCK_FAIL;
            this.mtUnlockReportInfo.unlockFailReason = errorCode;
        }
        BdReporter.getInstance().reportDistributedUnlock(this.mtUnlockReportInfo);
        IntMessage errorMessage = new IntMessage();
        errorMessage.value = errorCode;
        ServiceCallback serviceCallback = this.transferListener;
        if (serviceCallback != null) {
            serviceCallback.onPacket(errorMessage);
        }
    }

    /**
     * Dispatch on msg.what: 1 sends the request, 2 parses a result notification, 4 reports arg1 as
     * an error, 5 wakes the screen, 6 passes arg1 as the fold state to the lock-screen layer;
     * other codes are ignored.
     */
    public final class CoAuthHandler extends Handler {
        public CoAuthHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int type = msg.what;
            TextHelper.logDebugStringInt("CoAuthHandler handleMessage: ", type, HandoffCoAuthManagerNew.TAG);
            if (type == 1) {
                HandoffCoAuthManagerNew.this.sendAuthToPc();
            } else if (type == 2) {
                if (msg.obj instanceof AuthMessage) {
                    HandoffCoAuthManagerNew.this.onReceiveCoAuthResultNotification((AuthMessage) msg.obj);
                }
            } else if (type != 4) {
                if (type != 5) {
                    if (type == 6) {
                        LockScreenLayerManager.LockScreenLayerHolder.INSTANCE.handleFoldStateChange(msg.arg1, 1);
                    }
                } else {
                    handoff4.PadCommonUtils.wakeUpScreen(HandoffCoAuthManagerNew.this.mContext);
                }
            } else {
                HandoffCoAuthManagerNew.this.reportPcError(msg.arg1);
            }
        }
    }

    /**
     * For what=1 it asks the keyguard provider to run co-authentication for this device pair; a
     * missing reply or a failed call becomes error -105, and otherwise result and businessType go
     * to handleErrorEvent.
     */
    public final class KeyGuardHandler extends Handler {
        public KeyGuardHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int type = msg.what;
            TextHelper.logDebugStringInt("KeyGuardHandler handleMessage: ", type, HandoffCoAuthManagerNew.TAG);
            if (type == 1) {
                Bundle authData = new Bundle();
                authData.putString("pkgName", "com.huawei.pcassistant");
                authData.putInt("authType", 1);
                // The sensor side is identified by the hashed peer device id and the verify side
                // by this device's UDID.
                authData.putString("sensorDeviceId", HandoffUtils.hashMacAddress(HandoffCoAuthManagerNew.deviceId));
                authData.putString("verifyDeviceId", CommUtils.getUdid());
                Bundle bundle = null;
                Uri uri = Uri.parse("content://com.huawei.keyguard.coauth.coauthremote");
                if (HandoffCoAuthManagerNew.this.mContext != null) {
                    try {
                        bundle = HandoffCoAuthManagerNew.this.mContext.getContentResolver().call(uri, "coAuth", (String) null, authData);
                    } catch (IllegalArgumentException | SecurityException ex) {
                        Log.e(HandoffCoAuthManagerNew.TAG, "IllegalArgumentException or SecurityException");
                    }
                }
                if (bundle == null) {
                    Log.e(HandoffCoAuthManagerNew.TAG, "bundle is null");
                    HandoffCoAuthManagerNew.this.reportPcError(-105);
                    return;
                }
                int result = bundle.getInt("result");
                int businessType = bundle.getInt("businessType");
                HandoffCoAuthManagerNew.this.handleErrorEvent(result, businessType);
            }
        }
    }

    /**
     * Reports only for business type 1; codes for any other type are dropped.
     */
    public void handleErrorCode(int businessType, int errorCode) {
        if (businessType == 1) {
            reportPcError(errorCode);
        }
    }

    /**
     * Result 0 wakes the screen (what=5) and reports success. -1 maps to -105 and 2 to -113; 4, 5
     * and 6 map to -109, -112 and -108. Those five go through handleErrorCode, so they reach the
     * peer only for business type 1. 264, 267, 270 and 283 give -103, and 520 gives -110, only for
     * business type 0. 274 reconnects and resends the request. Any other code gives -199 for type
     * 0 and -200 otherwise. For example, result 5 with type 0 sends nothing.
     */
    private void handleErrorEvent(int result, int businessType) {
        LogUtils.logInfo(TAG, "handleErrorEvent result : " + result + ", businessType : " + businessType);
        if (result == -1) {
            handleErrorCode(businessType, -105);
        } else if (result != 0) {
            if (result != 2) {
                if (!(result == 264 || result == 267 || result == 270)) {
                    if (result == 274) {
                        // The resend runs on key-guard-thread, right after a reconnect has been
                        // requested.
                        connectCoAuthService();
                        sendAuthToPc();
                        return;
                    } else if (result != 283) {
                        if (result == 520) {
                            if (businessType == 0) {
                                reportPcError(-110);
                                return;
                            }
                            return;
                        } else if (result == 4) {
                            handleErrorCode(businessType, -109);
                            return;
                        } else if (result == 5) {
                            handleErrorCode(businessType, -112);
                            return;
                        } else if (result == 6) {
                            handleErrorCode(businessType, -108);
                            return;
                        } else if (businessType == 0) {
                            reportPcError(-199);
                            return;
                        } else {
                            reportPcError(-200);
                            return;
                        }
                    }
                }
                if (businessType == 0) {
                    reportPcError(-103);
                    return;
                }
                return;
            }
            handleErrorCode(businessType, -113);
        } else if (this.mCoAuthHandler != null) {
            this.mCoAuthHandler.sendEmptyMessage(5);
            if (this.mtUnlockReportInfo != null) {
                this.mtUnlockReportInfo.unlockResult = DistributedUnlockEntry.UnlockResult.UNLOCK_SUCCESS;
                this.mtUnlockReportInfo.unlockFailReason = 0;
                BdReporter.getInstance().reportDistributedUnlock(this.mtUnlockReportInfo);
            }
        }
    }

    /**
     * On USER_PRESENT it posts what=6 to the given handler and wakes the screen through
     * PowerManagerEx.
     */
    public static class PhoneStatusReceiver extends BroadcastReceiver {
        public int fold_state;
        public Handler handler;

        public PhoneStatusReceiver(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.logInfo("HandoffCoauthPhoneStatusReceiver", "onReceive");
            if (intent != null) {
                String action = intent.getAction();
                if ("android.intent.action.USER_PRESENT".equals(action)) {
                    LogUtils.logInfo("HandoffCoauthPhoneStatusReceiver", "ACTION_USER_PRESENT");
                    Handler handler = this.handler;
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = 6;
                        if (CommUtils.isDualDisplayFoldDevice()) {
                            // On other devices arg1 stays at its default of 0.
                            msg.arg1 = this.fold_state;
                        }
                        this.handler.sendMessage(msg);
                    }
                    if (context == null) {
                        Log.e("HandoffCoauthPhoneStatusReceiver", "onReceive: context is null");
                        return;
                    }
                    Object systemService = context.getSystemService("power");
                    if (systemService instanceof PowerManager) {
                        PowerManagerEx.wakeUp((PowerManager) systemService, SystemClock.uptimeMillis(), "HwPCAssistantVerifySuccess");
                    } else {
                        Log.e("HandoffCoauthPhoneStatusReceiver", "systemService is null");
                    }
                }
            }
        }
    }

    /**
     * The raw notification bytes always go to transferListener first, even when they are not valid
     * JSON.
     */
    public void onReceiveCoAuthResultNotification(AuthMessage ext) {
        byte[] resultImpl = ext.getMessageByteArray();
        BinaryMessage resultArray = new BinaryMessage();
        if (resultImpl == null) {
            resultArray.data = new byte[0];
        } else {
            resultArray.data = resultImpl.clone();
        }
        ServiceCallback serviceCallback = this.transferListener;
        if (serviceCallback != null) {
            serviceCallback.onPacket(resultArray);
        }
        String jsonString = new String(resultArray.data, StandardCharsets.UTF_8);
        LogUtils.logInfo(TAG, TextHelper.buildThreeStrings("onReceive jsonString = ", jsonString, ", len = ").append(resultArray.data.length).toString());
        try {
            JSONObject obj = new JSONObject(jsonString);
            String command = obj.getString("command");
            Objects.requireNonNull(command);
            // Only a verifyResponse changes state. Its verifyResult becomes session.state, which
            // onEndExecute sends as the result code, and each response adds one to the attempt
            // count.
            if (command.equals("verifyResponse") && this.session != null) {
                if (this.mtUnlockReportInfo != null) {
                    this.mtUnlockReportInfo.unlockAttemptsCount++;
                }
                int coauthResult = obj.getInt("verifyResult");
                this.session.state = coauthResult;
                LogUtils.logInfo(TAG, "coauthResult : " + coauthResult);
            }
        } catch (JSONException ex) {
            Log.e(TAG, "JSONException in receive");
        }
    }
}
