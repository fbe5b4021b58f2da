/*
 * Source-side singleton that drives co-authentication between a phone and a paired pad through the
 * CoAuth service. When a command channel comes up, onCmdChannelReady reads remote feature bits
 * into supportCoAuth and sinkSupportCoAuth and starts a CoAuthCommandReceiver session.
 * sendToServer sends outgoing TLV messages over that session. Message ids posted to CoAuthHandler
 * are dispatched to consumers through a fixed map. KeyGuardHandler runs the remote keyguard
 * "coAuth" content-provider call under a wake lock and reports the outcome. MultiDisplayHandler
 * relays framework display messages to the remote side. The handlers, listeners and callbacks
 * share the public mutable fields, and reset() clears them and tears the group down.
 */
package app.crash;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff.message.ByteArrayMessage;
import app.handoff.message.FourIntMessage;
import app.handoff.message.IntMessage1793;
import app.handoff.message.Message769;
import app.handoff.message.MessageFactoryC;
import app.handoff11.AppLogger;
import app.handoff12.HandoffConnMgr;
import app.handoff2.TextHelper;
import app.handoff15.HandoffManager;
import app.tlv.TlvItem;

import com.huawei.android.app.ActivityManagerEx;
import com.huawei.coauth.auth.CoAuth;
import com.huawei.coauth.auth.CoAuthDevice;
import com.huawei.coauth.auth.CoAuthGroup;
import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;

import handoff.GarnetorSourceManager;
import handoff4.PadCommonUtils;
import handoff7.ScreenStatusManager;
import handoff11.HicomApi;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.CommUtils;
import util.LogUtils;

/**
 * Source side CoAuth manager
 */
public final class CoAuthManager {

    private static final String TAG = "Handoff-SourceCoAuthManager";

    /**
     * Group type passed to CoAuth when the pair group is created.
     */
    private static final String COAUTH_GROUP_TYPE = "phone-pad-collaboration";

    /**
     * Reset value for lastBusinessType, applied in reset().
     */
    private static final int INVALID_BUSINESS_TYPE = 0;

    /**
     * Ids 1 to 5 and 14 are package-visible keys of CoAuthHandler's consumer map, so callbacks in
     * this package can post them through sendMessageToHandler.
     */
    static final int HANDLER_MSG_COAUTH_CONNECTED = 1;

    static final int HANDLER_MSG_COAUTH_CONNECT_FAILED = 2;

    static final int HANDLER_MSG_COAUTH_DISCONNECTED = 3;

    static final int HANDLER_MSG_CREATE_SUCCESS = 4;

    static final int HANDLER_MSG_CREATE_FAILED = 5;

    /**
     * Posted by onCmdChannelDisconnected when the session accepts the lost channel; CoAuthHandler
     * maps it to consumer variant 10.
     */
    private static final int HANDLER_MSG_DISCONNECT_DEV = 11;

    /**
     * Posted by screenListener with SCREEN_EVENT_UNLOCK or SCREEN_EVENT_ON as the message object.
     */
    private static final int HANDLER_MSG_SCREEN_EVENT = 12;

    /**
     * Queued by MultiDisplayHandler when no group exists, and removed again by
     * destroyCoAuthPairGroup, which cancels a pending retry.
     */
    static final int HANDLER_MSG_RETRY_CREATE_PAIR_GROUP = 14;

    /**
     * Wake-lock timeout in milliseconds: 190 * 1000 = 190000, so the lock lapses after 190 s even
     * if it is never released.
     */
    private static final int KEYGUARD_UNLOCK_TIME = 190 * 1000;

    /**
     * Provider method name used by KeyGuardHandler; cancelCoAuth uses the literal "cancelCoAuth"
     * on the same URI.
     */
    private static final String REMOTE_COAUTH_CALL_METHOD = "coAuth";

    /**
     * Key inside the JSON placed under "uiExtraInfo" in the keyguard call bundle.
     */
    private static final String APP_INFO_JSON_KEY_VISIBLE_PATTERN_ENABLED = "isVisiblePatternEnabled";

    /**
     * Object values sent with message 12: unlock maps to 0, screen-on to 1.
     */
    private static final int SCREEN_EVENT_UNLOCK = 0;

    private static final int SCREEN_EVENT_ON = 1;

    static final long START_COAUTH_TIME = 1000;

    /**
     * Used both as the wake-lock tag prefix and as the "pkgName" value sent to the keyguard
     * provider.
     */
    private static final String PCASSISTANT_PKG_NAME = "com.huawei.pcassistant";

    /**
     * Content URI targeted by both the coAuth call and cancelCoAuth.
     */
    private static final String REMOTE_COAUTH_URI_STRING = "content://com.huawei.keyguard.coauth.coauthremote";

    /**
     * Set from a remote feature bit in onCmdChannelReady and cleared by reset; it gates the
     * service connection, session creation and the secure-setting value.
     */
    public boolean supportCoAuth = false;

    /**
     * Set with supportCoAuth; when true, createCoAuthPairGroup attaches the extra link metadata to
     * the source device.
     */
    public boolean sinkSupportCoAuth = false;

    /**
     * Dereferenced without a check in onPairAddrChanged and callContentResolver, so it has to be
     * set before those paths run; destroyCoAuthPairGroup returns early when it is null.
     */
    public Context context;

    /**
     * Non-null once registered, which makes initMultiDisplayMessenger run its setup at most once.
     */
    public Messenger multiDisplayMessenger;

    public MultiDisplayHandler multiDisplayHandler;

    /**
     * Target of sendMessageToHandler; while it is null, posted ids are dropped with an error log.
     */
    public CoAuthHandler handler;

    /**
     * reset() clears its queue, quits its looper and nulls it, so a later unlock needs a new
     * handler.
     */
    public KeyGuardHandler keyGuardHandler;

    // 用于coauth service连接成功
    public boolean serviceConnected = false;

    /**
     * Only cleared here, by reset.
     */
    public boolean retryScheduled = false;

    /**
     * Limits destroyCoAuthPairGroup to one retry after a failure; reset clears it for the next
     * group.
     */
    public boolean destroyRetried = false;

    // 保存CoAuth创建的组
    public CoAuthGroup coAuthGroup;

    /**
     * Volatile because reset may read it on another thread; when true, reset cancels the pending
     * remote coAuth before tearing down.
     */
    public volatile boolean keyguardUnlocking = false;

    /**
     * Replaced on every onCmdChannelReady; a null value makes sendToServer drop outgoing messages.
     */
    public CoAuthCommandReceiver coAuthSession;

    /**
     * Zeroed when the group is destroyed.
     */
    public int pairRetryCount = 0;

    /**
     * Failed connects to the co-auth service; the first three are retried.
     */
    public int initRetryCount = 0;

    /**
     * Reset to INVALID_BUSINESS_TYPE by reset().
     */
    public int lastBusinessType = INVALID_BUSINESS_TYPE;

    /**
     * True from the start of createCoAuthPairGroup until destroyCoAuthPairGroup clears it; while
     * true, MultiDisplayHandler will not queue another creation retry.
     */
    public volatile boolean groupCreating = false;

    /**
     * SingletonHolder Record
     */
    public static final class SingletonHolder {
        /**
         * Created on first access to SingletonHolder, because the JVM initializes the nested class
         * lazily and only once.
         */
        public static final CoAuthManager INSTANCE = new CoAuthManager();
    }

    /**
     * Returns without connecting when the remote lacks co-auth support; otherwise the outcome
     * arrives later through a ConnectCallback that holds this manager.
     */
    public static void connectCoAuthService(CoAuthManager manager) {
        if (!manager.supportCoAuth) {
            LogUtils.logInfo(TAG, "remote not support coAuth.");
            return;
        }
        LogUtils.logInfo(TAG, "connectCoAuthService");
        CoAuth.getInstance().connectService(manager.context, new ConnectCallback(manager));
    }

    /**
     * Needs a null check so that repeated pair-address changes do not register a second messenger
     * or start a second thread.
     */
    private void initMultiDisplayMessenger() {
        if (multiDisplayMessenger != null) {
            Log.e(TAG, "initMultiDisplayMessenger, mMultiDisplayMessenger not null.");
            return;
        }
        LogUtils.logInfo(TAG, "initMultiDisplayMessenger.");
        // Display messages are handled on their own looper thread, not on the thread that triggers
        // initialization.
        HandlerThread thread = new HandlerThread("MultiDisplayMessenger-Thread");
        // Uncaught exceptions on this thread go to CrashHandler.multiDisplayHandler.
        thread.setUncaughtExceptionHandler(CrashHandler.multiDisplayHandler);
        thread.start();
        multiDisplayHandler = new MultiDisplayHandler(thread.getLooper());
        multiDisplayMessenger = new Messenger(multiDisplayHandler);
        // Display messages 9 and 11 from the framework arrive on multiDisplayHandler through this
        // registration.
        ActivityManagerEx.registerMultiDisplayMessenger(multiDisplayMessenger);
    }

    /**
     * Requires serviceConnected. groupCreating is set before the asynchronous create so that
     * MultiDisplayHandler does not queue a duplicate retry while creation is under way.
     */
    public static void createCoAuthPairGroup(CoAuthManager manager) {
        if (!manager.serviceConnected) {
            Log.e(TAG, "createCoAuthPairGroup error, CoAuth service not connect.");
            return;
        }
        LogUtils.logInfo(TAG, "createCoAuthPairGroup");
        manager.groupCreating = true;
        CoAuthDevice source;
        if (manager.sinkSupportCoAuth) {
            JSONArray linkList = new JSONArray();
            // Link types are added in the order 3, 1, 2, which gives extraMeta
            // {"remoteAccessType":"noSelfAccess","linkList":[{"linkType":3},{"linkType":1},{"linkType":2}]};
            // a JSONException drops only that entry, and the loop continues.
            int[] linkTypes = {3, 1, 2};
            for (int i : linkTypes) {
                JSONObject linkTypeObj = new JSONObject();
                try {
                    linkTypeObj.put("linkType", i);
                    linkList.put(linkTypeObj);
                } catch (JSONException exception) {
                    LogUtils.logInfo(TAG, "JSONException exception");
                }
            }
            JSONObject extraMeta = new JSONObject();
            try {
                extraMeta.put("remoteAccessType", "noSelfAccess");
                extraMeta.put("linkList", linkList);
            } catch (JSONException exception) {
                LogUtils.logInfo(TAG, "JSONException exception");
            }
            String extraMetaStr = extraMeta.toString();
            LogUtils.logInfo(TAG, "extraMeta: " + extraMetaStr);

            CoAuthDevice.Builder builder = new CoAuthDevice.Builder();
            // Device id comes from GarnetorSourceManager's uuid and network id from the paired
            // device id, with link type 1, the same values as the plain branch below.
            source = builder.setDeviceId(GarnetorSourceManager.InstanceHolder.INSTANCE.uuid)
                    .setNetworkId(HandoffPairConnManager.InstanceHolder.INSTANCE.pairedDeviceId)
                    .setLinkType(1)
                    .setExtraMeta(extraMetaStr).build();
        } else {
            CoAuthDevice.Builder builder = new CoAuthDevice.Builder();
            source = builder.setDeviceId(GarnetorSourceManager.InstanceHolder.INSTANCE.uuid)
                    .setNetworkId(HandoffPairConnManager.InstanceHolder.INSTANCE.pairedDeviceId)
                    .setLinkType(1).build();
        }
        // create coauth pair group
        CoAuth.getInstance().createCoAuthPairGroup(COAUTH_GROUP_TYPE, source, new CreateCallback(manager));
    }

    /**
     * Packs funcType 1, businessType, result and remainCount into one FourIntMessage and sends it
     * over the session. For example, result 1 with businessType 2 is sent but does not wake the
     * screen.
     */
    public static void handleKeyguardResult(CoAuthManager manager, int result, int businessType, int remainCount) {
        FourIntMessage message = new FourIntMessage();
        message.first = 1;//funcType
        message.second = businessType;//businessType
        message.third = result;//result
        message.fourth = remainCount;//remainCount
        manager.sendToServer(message);
        if (result == 0 || (result == 1 && businessType == 1)) {
            // keyguard解锁成功，点亮屏幕
            PadCommonUtils.wakeUpScreen(manager.context);
        }
    }

    public final HandoffConnMgr.ConnListener cmdChannelListener = new HandoffConnMgr.ConnListener() {
        @Override
        public void onPairAddrChanged(String sourceDeviceId) {
            LogUtils.logInfo(TAG, "onHandoffConnected.");
            if (supportCoAuth) {
                Settings.Secure.putInt(context.getContentResolver(), "coauth_multidisplay_mode_pad", 1);

                // 连接coauth service
                connectCoAuthService(CoAuthManager.this);
                // The messenger is registered only on the supported path, after the service
                // connect has been started.
                initMultiDisplayMessenger();
            } else {
                Settings.Secure.putInt(context.getContentResolver(), "coauth_multidisplay_mode_pad", 0);
            }
        }

        @Override
        public void onCmdChannelReady(HandoffChannel businessChannel) {
            LogUtils.logInfo(TAG, "onBuildBusinessChannel.");
            // Stops any previous session first, so at most one command receiver is ever live.
            if (coAuthSession != null) {
                coAuthSession.stop();
                coAuthSession = null;
            }
            // feature bits of the paired remote device
            int targetType = HandoffManager.getInstance().getRemotePairedDevicesType(context);
            // Both flags come from single-bit masks (1L << 35 and 1L << 39) tested against the
            // remote's paired device type.
            supportCoAuth = AppLogger.isFeatureEnabled(0, 34359738368L, targetType);
            sinkSupportCoAuth = AppLogger.isFeatureEnabled(0, 549755813888L, targetType);
            TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("isSupportCoAuth: ")
                    .append(supportCoAuth).append(" isSinkSupportCoAuth: "), sinkSupportCoAuth, TAG);

            // With no support or a null channel, coAuthSession stays null, and sendToServer then
            // drops messages.
            if (supportCoAuth && businessChannel != null) {
                ModelChannel channel = HandoffConnMgr.buildChannelTransport(businessChannel,
                        MessageFactoryC.getInstance(),
                        HicomApi.pauseFrame.clone());
                coAuthSession = new CoAuthCommandReceiver(channel, 0);
                coAuthSession.start();
            }
        }

        @Override
        public void onCmdChannelDisconnected(HandoffChannel cmdChannel) {
            LogUtils.logInfo(TAG, "onCmdChannelDisconnected.");
            // Teardown happens only when the session's dispatch accepts the lost channel's channel
            // value; the disconnect message is queued before the session is stopped and cleared.
            if (supportCoAuth && coAuthSession != null && cmdChannel != null) {
                if (coAuthSession.dispatch(cmdChannel.channel)) {
                    LogUtils.logInfo(TAG, "onCmdChannelDisconnected Call disconnectDev");
                    sendMessageToHandler(HANDLER_MSG_DISCONNECT_DEV, null);
                    coAuthSession.stop();
                    coAuthSession = null;
                }
            }
        }
    };

    /**
     * CoAuth Handler Class
     */
    public final class CoAuthHandler extends Handler {
        /**
         * Gives the message consumers the manager that owns this handler.
         */
        public CoAuthManager getCoAuthManager() {
            return CoAuthManager.this;
        }

        /**
         * Key: handler msg id
         */
        public Map<Integer, Consumer<Message>> consumerMap;

        /**
         * Builds an unmodifiable map from message id to consumer. Ids 6, 8, 10, 13 and 15 appear
         * as literals, and the second argument picks the consumer variant. Only id 4 (create
         * success) uses HandlerConsumer with the manager in place of the handler.
         */
        public CoAuthHandler(Looper looper) {
            super(looper);
            // init handler message
            consumerMap = Collections.unmodifiableMap(new HashMap<Integer, Consumer<Message>>() {
                {
                    put(HANDLER_MSG_COAUTH_CONNECTED, new CoAuthMessageConsumer(CoAuthHandler.this, 0));
                    put(HANDLER_MSG_COAUTH_CONNECT_FAILED, new CoAuthMessageConsumer(CoAuthHandler.this, 4));
                    put(HANDLER_MSG_COAUTH_DISCONNECTED, new CoAuthMessageConsumer(CoAuthHandler.this, 5));
                    put(HANDLER_MSG_CREATE_SUCCESS, new HandlerConsumer(CoAuthManager.this, 0));
                    put(HANDLER_MSG_CREATE_FAILED, new CoAuthMessageConsumer(CoAuthHandler.this, 6));
                    put(6, new CoAuthMessageConsumer(CoAuthHandler.this, 7));
                    put(8, new CoAuthMessageConsumer(CoAuthHandler.this, 8));
                    put(10, new CoAuthMessageConsumer(CoAuthHandler.this, 9));
                    put(HANDLER_MSG_DISCONNECT_DEV, new CoAuthMessageConsumer(CoAuthHandler.this, 10));
                    put(HANDLER_MSG_SCREEN_EVENT, new CoAuthMessageConsumer(CoAuthHandler.this, 11));
                    put(13, new CoAuthMessageConsumer(CoAuthHandler.this, 1));
                    put(HANDLER_MSG_RETRY_CREATE_PAIR_GROUP, new CoAuthMessageConsumer(CoAuthHandler.this, 2));
                    put(15, new CoAuthMessageConsumer(CoAuthHandler.this, 3));
                }
            });
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                Log.e(TAG, "CoAuthHandler get msg null error.");
                return;
            }
            TextHelper.logDebugStringInt("CoAuthHandler handleMessage: ", msg.what, TAG);
            // Ids with no entry are only logged as a warning, and nothing else is done.
            Consumer<Message> consumer = consumerMap.get(msg.what);
            if (consumer != null) {
                consumer.accept(msg);
            } else {
                TextHelper.logWarnBuilderInt(TextHelper.startBuilder("CoAuthHandler Unknown Message "), msg.what, TAG);
            }
        }
    }

    /**
     * Handler for keyguard unlock
     */
    public final class KeyGuardHandler extends Handler {

        /**
         * Stays null if context was unset when the handler was built; unlocks then run without a
         * wake lock.
         */
        public PowerManager powerManager = null;

        public PowerManager.WakeLock wakeLock = null;

        public KeyGuardHandler(Looper looper) {
            super(looper);
            // Reads the outer context once at construction, so it must already be set.
            Context mContext = context;
            if (mContext != null) {
                Object managerObj = mContext.getSystemService(Context.POWER_SERVICE);
                if (managerObj instanceof PowerManager) {
                    powerManager = (PowerManager) managerObj;
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                Log.e(TAG, "KeyGuardHandler get msg null error.");
                return;
            }
            TextHelper.logDebugStringInt("KeyGuardHandler handleMessage: ", msg.what, TAG);
            switch (msg.what) {
                // Id 1 is the only id acted on. It keeps the CPU awake, calls the keyguard
                // provider and blocks this thread until it returns, then reports the result and
                // releases the lock.
                case 1: {
                    if (powerManager == null) {
                        Log.e(TAG, "mPowerManager is null.");
                    } else {
                        String tag = PCASSISTANT_PKG_NAME + ":keyguard unlocking";
                        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
                        // Not reference-counted, so the single release below frees it however many
                        // times it was acquired.
                        wakeLock.setReferenceCounted(false);
                        wakeLock.acquire(KEYGUARD_UNLOCK_TIME);
                    }

                    Uri uri = Uri.parse(REMOTE_COAUTH_URI_STRING);
                    Bundle bundle = new Bundle();
                    bundle.putString("pkgName", PCASSISTANT_PKG_NAME);
                    bundle.putInt("authType", 1);
                    bundle.putString("sensorDeviceId", GarnetorSourceManager.InstanceHolder.INSTANCE.uuid);
                    bundle.putString("verifyDeviceId", CommUtils.getUdid());
                    // Requires coAuthGroup to be set, since its group id is sent as "groupId".
                    bundle.putString("groupId", coAuthGroup.getGroupId());
                    // setEnableRetry是否重试
                    bundle.putInt("setEnableRetry", 0);
                    JSONObject extraInfo = new JSONObject();
                    try {
                        extraInfo.put(APP_INFO_JSON_KEY_VISIBLE_PATTERN_ENABLED,
                                PadCommonUtils.isVisiblePatternEnabled(context));
                    } catch (JSONException e) {
                        Log.e(TAG, "getUiExtraInfoJsonStr, put error.");
                    }
                    bundle.putString("uiExtraInfo", extraInfo.toString());
                    bundle.putBoolean("customUi", true);

                    // Any exception or null reply from the provider comes back as an empty
                    // Optional and takes the error branch.
                    Optional<Object> response = callContentResolver(uri, REMOTE_COAUTH_CALL_METHOD, bundle);
                    // Clears every callback and message queued on this handler while the blocking
                    // call ran, so unlock requests posted meanwhile are discarded.
                    removeCallbacksAndMessages(null);
                    keyguardUnlocking = false;

                    // Only a Bundle counts as a reply; keys missing from it read as 0 through
                    // getInt's default.
                    if (response.isPresent() && response.get() instanceof Bundle) {
                        Bundle result = (Bundle) response.get();
                        int keyguardResult = result.getInt("result");
                        int businessType = result.getInt("businessType");
                        int remainCount = result.getInt("remainCount");
                        TextHelper.logDebugBuilderInt(TextHelper
                                        .buildFiveParts("keyguard coauth result: ", keyguardResult,
                                                ", businessType: ", businessType,
                                                ", remainCount: "), remainCount,
                                TAG);
                        handleKeyguardResult(CoAuthManager.this, keyguardResult, businessType, remainCount);
                    } else {
                        Log.e(TAG, "keyguard coauth return error.");
                        // The error path reports result -1, businessType 1, remainCount 0; -1
                        // matches neither wake-up case in handleKeyguardResult.
                        handleKeyguardResult(CoAuthManager.this, -1, 1, 0);
                    }
                    // Released and cleared so that the next unlock starts with a fresh lock.
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * multi_display receiver Class
     */
    public final class MultiDisplayHandler extends Handler {

        public MultiDisplayHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                Log.e(TAG, "MultiDisplayMessengerHandler get msg null error.");
                return;
            }
            TextHelper.logDebugStringInt("MultiDisplayMessengerHandler handleMessage: ", msg.what, TAG);
            switch (msg.what) {
                // For arg2 == 1, display event 1 is sent to the remote; if no group exists yet,
                // one creation retry is queued.
                case 9:
                    int type = msg.arg2;
                    if (type == 1) {
                        sendDisplayEvent(1);
                        if (coAuthGroup != null) {
                            LogUtils.checkModuleLoggable(TAG);
                        } else {
                            LogUtils.logInfo(TAG, "retryCreateCoAuthPairGroupWhenPhoneLocked");
                            // Queues the retry only if a CoAuthHandler exists, no retry is already
                            // pending and no creation is in progress.
                            if (handler != null && !handler.hasMessages(HANDLER_MSG_RETRY_CREATE_PAIR_GROUP)
                                    && !groupCreating) {
                                handler.sendEmptyMessage(HANDLER_MSG_RETRY_CREATE_PAIR_GROUP);
                            }
                        }
                    }
                    break;
                case 11:
                    // wallpaper blur data sent by the framework
                    byte[] byteArray;
                    Object obj = msg.obj;
                    // Any object that is not a Bundle is logged and nothing is sent.
                    if (!(obj instanceof Bundle)) {
                        Log.e(TAG, "handleFwkSendWallpaper: handler send wallpaper msg is not bundle");
                    } else {
                        Bundle bundle = (Bundle) obj;
                        try {
                            byteArray = bundle.getByteArray("pcmuticastwindow_background_blur");
                            if (byteArray == null) {
                                // A missing byte array ends handling without sending anything.
                                return;
                            }
                        } catch (ArrayIndexOutOfBoundsException e) {
                            Log.e(TAG, "handleFwkSendWallpaper: Exception");
                            return;
                        }
                        ByteArrayMessage byteMessage = new ByteArrayMessage();
                        // The bytes are cloned so that the outgoing message does not share its
                        // array with the framework's bundle.
                        byteMessage.data = byteArray.clone();
                        sendToServer(byteMessage);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only businessType 1 reaches the provider; any other value is just logged.
     */
    public final void cancelCoAuth(int businessType) {
        TextHelper.logDebugStringInt("cancelCoAuth, businessType: ", businessType, TAG);
        if (businessType == 1) {
            Uri uri = Uri.parse(REMOTE_COAUTH_URI_STRING);
            callContentResolver(uri, "cancelCoAuth", new Bundle());
        }
    }

    /**
     * Collapses provider exceptions and a null reply into an empty Optional, so callers handle
     * both the same way. context must be non-null.
     */
    public final Optional<Object> callContentResolver(Uri uri, String method, Bundle args) {
        Bundle response;
        try {
            response = context.getContentResolver().call(uri, method, null, args);
        } catch (IllegalArgumentException | SecurityException ignored) {
            Log.e(TAG, "IllegalArgumentException or SecurityException");
            return Optional.empty();
        }
        return Optional.ofNullable(response);
    }

    /**
     * Cancels an unlock that is still running before anything else, then clears the flags. After
     * that it destroys the group, which also disconnects the service, and last stops the keyguard
     * thread.
     */
    public final void reset() {
        if (keyguardUnlocking) {
            cancelCoAuth(1);
            keyguardUnlocking = false;
        }

        destroyRetried = false;
        lastBusinessType = INVALID_BUSINESS_TYPE;
        retryScheduled = false;
        serviceConnected = false;
        supportCoAuth = false;
        sinkSupportCoAuth = false;
        // 释放CoAuth组
        destroyCoAuthPairGroup();
        if (keyGuardHandler != null) {
            keyGuardHandler.removeCallbacksAndMessages(null);
            // quitSafely ends the keyguard thread once its queue drains; the queue is already
            // empty after the removal above.
            keyGuardHandler.getLooper().quitSafely();
            keyGuardHandler = null;
        }
    }

    /**
     * Wraps the event as Message769 with firstValue 100 and sends it to the remote;
     * MultiDisplayHandler calls it with 1.
     */
    public final void sendDisplayEvent(int displayEvent) {
        Message769 coAuthMsg = new Message769();
        coAuthMsg.firstValue = 100;
        coAuthMsg.secondValue = displayEvent;
        sendToServer(coAuthMsg);
    }

    /**
     * Cancels any pending creation retry and resets the retry state. With no group it disconnects
     * at once. Otherwise it destroys asynchronously, and both callbacks end in a disconnect.
     */
    public final void destroyCoAuthPairGroup() {
        if (context == null) {
            Log.e(TAG, "destroyCoAuthPairGroup error.");
            return;
        }
        if (handler != null) {
            handler.removeMessages(HANDLER_MSG_RETRY_CREATE_PAIR_GROUP);
        }

        pairRetryCount = 0;
        groupCreating = false;

        if (coAuthGroup == null) {
            // not need to retry, disconnectService
            if (context != null) {
                serviceConnected = false;
                coAuthGroup = null;
                CoAuth.getInstance().disconnectService(context);
            }
            return;
        }

        CoAuth.getInstance().destroyCoAuthPairGroup(coAuthGroup, new CoAuth.IDestroyCallback() {
            public void onFailed(int reason) {
                Log.e(TAG, "destroyCoAuthPairGroup failed, reason: " + reason);
                // Retries once. For example, a first failure sets destroyRetried and calls this
                // method again; a second failure skips the retry, clears the group and
                // disconnects.
                if (!destroyRetried) {
                    destroyRetried = true;
                    destroyCoAuthPairGroup();
                } else {
                    if (context != null) {
                        serviceConnected = false;
                        coAuthGroup = null;
                        CoAuth.getInstance().disconnectService(context);
                    }
                }
            }

            public void onSuccess() {
                Log.e(TAG, "destroyCoAuthPairGroup success");
                if (context != null) {
                    serviceConnected = false;
                    coAuthGroup = null;
                    CoAuth.getInstance().disconnectService(context);
                }
            }
        });
    }

    /**
     * Wraps status in an IntMessage1793 and sends it to the remote.
     */
    public final void sendStatus(int status) {
        IntMessage1793 screenMsg = new IntMessage1793();
        screenMsg.value = status;
        sendToServer(screenMsg);
    }

    // 到coauth业务数据通路
    public final void sendToServer(TlvItem msg) {
        // The field is read once into a local, so the null check and the send use the same session
        // even if another thread clears the field in between.
        CoAuthCommandReceiver session = coAuthSession;
        if (session == null) {
            Log.e(TAG, "mCoAuthServer is null");
            return;
        }
        session.sendResponse(msg);
    }

    // 用于coauth handler调用
    public final <T> void sendMessageToHandler(int msgId, T obj) {
        // Queues msgId on CoAuthHandler with obj as the payload; obj may be null, as with the
        // disconnect message.
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = msgId;
            msg.obj = obj;
            handler.sendMessage(msg);
        } else {
            Log.e(TAG, "sendMessageToHandler: obtainMessage get null: msgId " + msgId);
        }
    }

    /**
     * PAD屏幕监听
     */
    public final ScreenStatusManager.ScreenStateListener screenListener =
            new ScreenStatusManager.ScreenStateListener() {

        @Override
        public void onUserPresent() {
            LogUtils.logInfo(TAG, "unLockScreen...");
            // SCREEN_EVENT_UNLOCK is autoboxed into the message object for the id-12 consumer.
            sendMessageToHandler(HANDLER_MSG_SCREEN_EVENT, SCREEN_EVENT_UNLOCK);
        }

        @Override
        public void onScreenOff() {
            LogUtils.logInfo(TAG, "screenOff...");
        }

        @Override
        public void onScreenOn() {
            LogUtils.logInfo(TAG, "screenOn...");
            // Screen-on sends SCREEN_EVENT_ON to the same id-12 consumer; screen-off only logs.
            sendMessageToHandler(HANDLER_MSG_SCREEN_EVENT, SCREEN_EVENT_ON);
        }
    };

}
