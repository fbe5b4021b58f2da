/*
 * Bridges phone calls on this device to a paired device over the handoff command channel. A
 * singleton is set up once by init, which starts a handler on the handoff thread and listens for
 * command-channel events and microphone mute broadcasts. Each time the command channel becomes
 * ready, a fresh HandoffCallServer is built and started over it. Call state notices posted to the
 * handler are sent through that server's channel, and call responses from the peer end or answer
 * the ringing call through TelecomManager. Contact-name and number-location lookups query content
 * providers, and mute and voice-switch results are pushed to the peer directly.
 */
package app.handoff10;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.util.Log;

import app.handoff8.HandoffCallMuteNotify;
import app.handoff8.HandoffCallNotify;
import app.handoff8.HandoffCallResponse;
import app.handoff8.HandoffCallVoiceResponse;
import app.handoff8.HandoffPreciseCallStateNotify;
import app.handoff8.MessageFactory;
import handoff.incall.HandoffCallServer;
import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff12.CastFeatures;
import app.handoff12.HandoffConnMgr;
import app.handoff12.HandoffThread;
import util.LogUtils;
import app.handoff15.HandoffManager;
import handoff11.HicomApi;
import handoff.task.TaskRunnable;

import java.util.Optional;

public final class HandoffCallManager {

    private static final String SIMPLE_NAME = "HandoffCallManager";

    /**
     * Value of HandoffCallResponse.callId that asks this device to end the current call through
     * TelecomManager.endCall.
     */
    private static final int CALL_TERMINATE = 150;

    /**
     * Value of HandoffCallResponse.callId that asks this device to answer the ringing call;
     * responseCode then picks the answer form.
     */
    private static final int CALL_ANSWER = 151;

    public static final Uri NUMBER_LOCATION_URI = Uri.parse("content://com.huawei.numberlocation/numberlocation");

    /**
     * Columns requested from the number-location provider; getLocationFromNum reads index 1, the
     * geolocation column.
     */
    public static final String[] LOCATION_PROJECTION = {"number", "geolocation", "areacode"};

    public static final boolean DEBUG_ENABLED = CastFeatures.isWiredWindowsCastEnabled();

    /**
     * Server for the current command channel. It is replaced on every channel-ready event and
     * cleared when that channel disconnects, so it is null while no channel is up, which every
     * sender checks.
     */
    public HandoffCallServer handoffServer;

    /**
     * Application context set by init, so the singleton keeps no shorter-lived context alive; null
     * until init succeeds.
     */
    public Context context;

    /**
     * Created only in init, after context and the managers are set, so a non-null handler also
     * marks the manager as initialised.
     */
    public HandoffHandler handler;

    public TelecomManager telecomManager;

    public AudioManager audioManager;

    public TaskRunnable pendingTask = new TaskRunnable(this, 1);

    /**
     * Sent as the state field of each voice-switch response; starts at 0.
     */
    public int voiceType = 0;

    // Forwards microphone mute changes to the paired device.
    public BroadcastReceiver muteChangeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            LogUtils.logInfo(SIMPLE_NAME, "mMuteChangeReceiver");
            if (context == null || intent == null) {
                Log.e(SIMPLE_NAME, "context == null || intent == null");
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                Log.e(SIMPLE_NAME, "action == null");
                return;
            }
            // Registered in init for this action only and with no handler given, so it runs on the
            // main thread; sendMuteType then does its own device-type and server checks.
            if (TextUtils.equals(action, "android.media.action.MICROPHONE_MUTE_CHANGED")
                    && HandoffCallManager.this.audioManager != null) {
                sendMuteType();
            }
        }
    };

    // Recreates the call server whenever the command channel connects and drops it on disconnect.
    public final HandoffConnMgr.ConnListener channelListener = new HandoffConnMgr.ConnListener() {
        @Override
        public final void onCmdChannelDisconnected(HandoffChannel channel) {
            LogUtils.logInfo(SIMPLE_NAME, "onCmdChannelDisconnected ....");
            HandoffCallServer server = HandoffCallManager.this.handoffServer;
            // A disconnect is acted on only when the current server can handle that channel's
            // transport, so a disconnect of some other channel leaves the active server running.
            if (server != null && channel != null && server.canHandle(channel.channel)) {
                LogUtils.checkModuleLoggable("HandoffCallManager");
                HandoffCallManager.this.handoffServer.stop();
                HandoffCallManager.this.handoffServer = null;
            }
        }

        @Override
        public final void onCmdChannelReady(HandoffChannel channel) {
            // Any previous server is stopped first, so the old server is not left running beside
            // the new one.
            HandoffCallServer server = HandoffCallManager.this.handoffServer;
            if (server != null) {
                server.stop();
                LogUtils.checkModuleLoggable("HandoffCallManager");
                HandoffCallManager.this.handoffServer = null;
            }
            LogUtils.logInfo(SIMPLE_NAME, "Make Call channel.");
            // Wraps the raw channel in a typed transport built from the shared message factory and
            // the session frame. The new server is stored in the field before start is called.
            ModelChannel modelChannel = HandoffConnMgr.buildChannelTransport(channel, MessageFactory.getInstance(),
                    HicomApi.getSessionFrame());
            HandoffCallServer newServer = new HandoffCallServer(HandoffCallManager.this.context, modelChannel, 2);
            HandoffCallManager.this.handoffServer = newServer;
            newServer.start();
        }

        @Override
        public final void onPairAddrChanged(String deviceId) {
            LogUtils.logInfo(SIMPLE_NAME, "onHandoffConnected Call channel.");
        }
    };

    public volatile static HandoffCallManager instance = null;

    /**
     * Lazily creates the single instance under the class lock; init must still be called before
     * any sender or lookup does work.
     */
    public static synchronized HandoffCallManager getInstance() {
        if (instance == null) {
            instance = new HandoffCallManager();
        }
        return instance;
    }

    /**
     * Sets the context, the telecom and audio managers and the handler (on the handoff thread), and
     * follows the command channel and the microphone mute from then on. Does nothing while a handler is
     * set.
     */
    public final synchronized void init(Context appContext) {
        // Re-entry is ignored once a handler exists. A null context leaves everything unset, so a
        // later call with a real context can still initialise.
        if (handler != null || appContext == null) {
            return;
        }
        LogUtils.logInfo(SIMPLE_NAME, "init");
        context = appContext.getApplicationContext();
        telecomManager = context.getSystemService(TelecomManager.class);
        audioManager = context.getSystemService(AudioManager.class);
        handler = new HandoffHandler(HandoffThread.ensureLooper());
        // From here on, channelListener keeps handoffServer in step with the command channel.
        HandoffConnMgr.getInstance().registerConnListener(channelListener);
        context.registerReceiver(muteChangeReceiver,
                new IntentFilter("android.media.action.MICROPHONE_MUTE_CHANGED"), Context.RECEIVER_EXPORTED);
    }

    /**
     * Runs on the handoff thread's looper and turns posted messages into channel sends or telecom
     * actions, keyed by msg.what.
     */
    public final class HandoffHandler extends Handler {
        public HandoffHandler(Looper looper) {
            super(looper);
        }

        @Override // android.os.Handler
        public final void handleMessage(Message msg) {
            if (msg == null) {
                Log.e(SIMPLE_NAME, "HandoffCallManagerHandler: msg is null");
                return;
            }
            StringBuilder sb = new StringBuilder("HandoffCallManagerHandler msg.what:");
            sb.append(msg.what);
            LogUtils.logDebug(SIMPLE_NAME, sb.toString());
            // Cases 57 and 59 carry notifications that are sent unchanged to the peer; 58 carries
            // the peer's reply about a call. An obj of the wrong type for its what value is logged
            // and dropped.
            switch (msg.what) {
                case 57: // MESSAGE_CALL_STATE_CHANGE
                    LogUtils.checkModuleLoggable("HandoffCallManager");
                    if (msg.obj instanceof HandoffCallNotify) {
                        HandoffCallNotify notify = (HandoffCallNotify) msg.obj;
                        // The server is read once into a local, so the null check and the send use
                        // the same instance even if the channel listener replaces the field
                        // meanwhile.
                        HandoffCallServer server = HandoffCallManager.this.handoffServer;
                        if (server == null) {
                            Log.e(SIMPLE_NAME, "mHandoffCallServer is null");
                            return;
                        } else {
                            LogUtils.logInfo("HandoffCallServer",
                                    new StringBuilder("send cmd sendHandoffCallNotify. channel is ")
                                            .append(server.channel).toString());
                            ModelChannel modelChannel = server.channel;
                            if (modelChannel == null) {
                                Log.e("HandoffCallServer", "mModelChannel is null !");
                                return;
                            }
                            modelChannel.send(notify);
                            return;
                        }
                    } else {
                        Log.e(SIMPLE_NAME, "handle MESSAGE_CALL_STATE_CHANGE error info");
                        return;
                    }
                case 58: // MESSAGE_CALL_RESPONSE
                    if (msg.obj instanceof HandoffCallResponse) {
                        HandoffCallResponse handoffCallResponse = (HandoffCallResponse) msg.obj;
                        int callId = handoffCallResponse.callId;
                        StringBuilder sb2 = new StringBuilder("handlingCall : ");
                        sb2.append(callId);
                        LogUtils.logDebug(SIMPLE_NAME, sb2.toString());
                        // Here callId holds the action code, not a call identifier: 150 ends the
                        // call, 151 answers it, and anything else is logged.
                        if (callId == HandoffCallManager.CALL_TERMINATE) {
                            if (HandoffCallManager.this.telecomManager == null) {
                                Log.e(SIMPLE_NAME, "mTelecomManager is null");
                                return;
                            } else {
                                HandoffCallManager.this.telecomManager.endCall();
                                LogUtils.checkModuleLoggable("HandoffCallManager");
                                return;
                            }
                        } else if (callId == HandoffCallManager.CALL_ANSWER) {
                            int state = handoffCallResponse.responseCode;
                            // Either permission is enough; checkSelfPermission returns 0,
                            // PackageManager.PERMISSION_GRANTED, when a permission is held.
                            // context is non-null here because the handler only exists after init
                            // has set it.
                            if (HandoffCallManager.this.context.checkSelfPermission(
                                    "android.permission.ANSWER_PHONE_CALLS") == 0
                                    || HandoffCallManager.this.context.checkSelfPermission(
                                    "android.permission.MODIFY_PHONE_STATE") == 0) {
                                if (HandoffCallManager.this.telecomManager == null) {
                                    Log.e(SIMPLE_NAME, "mTelecomManager is null");
                                    return;
                                }
                                // responseCode selects the answer form: 0 uses the plain
                                // acceptRingingCall(), and 1 passes video state 0, VideoProfile's
                                // audio-only state. Any other value, say 2, is logged and nothing
                                // is answered.
                                if (state == 0) {
                                    LogUtils.logInfo(SIMPLE_NAME, "acceptRingingAudioCall");
                                    HandoffCallManager.this.telecomManager.acceptRingingCall();
                                    return;
                                } else if (state == 1) {
                                    LogUtils.logInfo(SIMPLE_NAME, "acceptRingingAudioCall");
                                    HandoffCallManager.this.telecomManager.acceptRingingCall(0);
                                    return;
                                } else {
                                    StringBuilder sb3 = new StringBuilder("invalid state answerType: ");
                                    sb3.append(state);
                                    Log.e(SIMPLE_NAME, sb3.toString());
                                    return;
                                }
                            } else {
                                Log.e(SIMPLE_NAME, "do not have phone call state right to call phone");
                                return;
                            }
                        } else {
                            StringBuilder error3 = new StringBuilder("the error response state ");
                            error3.append(handoffCallResponse.callId);
                            Log.e(SIMPLE_NAME, error3.toString());
                            return;
                        }
                    }
                    Log.e(SIMPLE_NAME, "MESSAGE_CALL_RESPONSE receive message is error");
                    return;
                case 59: // MESSAGE_PRECISE_CALL_STATE_CHANGE
                    if (msg.obj instanceof HandoffPreciseCallStateNotify) {
                        HandoffPreciseCallStateNotify notify = (HandoffPreciseCallStateNotify) msg.obj;
                        HandoffCallServer server = HandoffCallManager.this.handoffServer;
                        if (server == null) {
                            Log.e(SIMPLE_NAME, "sendCallState mHandoffCallServer is null");
                            return;
                        } else {
                            LogUtils.logInfo("HandoffCallServer",
                                    new StringBuilder("send cmd sendHandoffPreciseCallNotify. channel is ")
                                            .append(server.channel).toString());
                            ModelChannel modelChannel = server.channel;
                            if (modelChannel == null) {
                                Log.e("HandoffCallServer", "mModelChannel is null !");
                                return;
                            }
                            modelChannel.send(notify);
                            return;
                        }
                    }
                    Log.e(SIMPLE_NAME, "MESSAGE_PRECISE_CALL_STATE_CHANGE receive message is error");
                    return;
                default:
                    StringBuilder sb4 = new StringBuilder("Unknown message what for HandoffCallManagerHandler: ");
                    sb4.append(msg.what);
                    LogUtils.logWarn(SIMPLE_NAME, sb4.toString());
                    return;
            }
        }
    }

    /**
     * Looks up the contacts display name for a phone number through PhoneLookup. Returns an empty
     * Optional for a null or empty number, before init, when no contact matches, or when the query
     * throws one of the caught exceptions.
     */
    public final Optional<String> getContactName(String number) {
        Uri uri;
        if (TextUtils.isEmpty(number)) {
            Log.e(SIMPLE_NAME, "the number is null");
            return Optional.empty();
        }
        Context ctx = this.context;
        if (ctx == null) {
            Log.e(SIMPLE_NAME, "getContactName, but mContext is null.");
            return Optional.empty();
        }
        String[] projection = {"_id", "display_name"};
        try {
            // Uri.encode escapes the number as one path segment; for example, "+1 555" becomes
            // "%2B1%20555", so characters such as + and / cannot change the lookup path.
            uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        } catch (UnsupportedOperationException e) {
            Log.e(SIMPLE_NAME, "append path failed");
            return Optional.empty();
        }
        ContentResolver contentResolver = ctx.getContentResolver();
        Cursor cursor = null;
        String contactName = null;
        try {
            cursor = contentResolver.query(uri, projection, null, null, null);
            // Only the first matching row is used; index 1 is display_name in the projection
            // above.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                contactName = cursor.getString(1);
            } else {
                LogUtils.logInfo(SIMPLE_NAME, "contactName is null ");
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException | SQLiteException | SecurityException e) {
            Log.e(SIMPLE_NAME, "query has IllegalArgumentException, IndexOutOfBoundsException or SQLiteException");
        } finally {
            // The cursor is closed on every path, including after a caught exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return Optional.ofNullable(contactName);
    }

    /**
     * The detail line shown under the contact name for a call: the number's location.
     */
    public final Optional<String> getContactDetail(String number) {
        return getLocationFromNum(number);
    }

    /**
     * Looks up the location text stored for an exact number in the number-location provider.
     * Unlike getContactName, only null is rejected up front; an empty string is passed on to the
     * query.
     */
    public final Optional<String> getLocationFromNum(String number) {
        if (number == null) {
            Log.e(SIMPLE_NAME, "getLocationFormNum the number is null");
            return Optional.empty();
        }
        Context ctx = this.context;
        if (ctx == null) {
            Log.e(SIMPLE_NAME, "getLocationFromNum, but mContext is null.");
            return Optional.empty();
        }
        ContentResolver contentResolver = ctx.getContentResolver();
        String[] selectionArgs = {number};
        Cursor cursorLocation = null;
        String location = null;
        try {
            // The number is bound as a selection argument rather than placed in the selection
            // text, so it is matched literally against the number column.
            cursorLocation = contentResolver.query(NUMBER_LOCATION_URI, LOCATION_PROJECTION, "number = ?",
                    selectionArgs, null);
            // An empty result returns early; the finally block still closes the cursor.
            if (cursorLocation == null || cursorLocation.getCount() == 0) {
                Log.e(SIMPLE_NAME, "cursorLocation get location is null");
                return Optional.empty();
            }
            if (cursorLocation.moveToFirst()) {
                // Index 1 is geolocation in LOCATION_PROJECTION; a null column value gives an
                // empty Optional.
                location = cursorLocation.getString(1);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException | SQLiteException | SecurityException e) {
            Log.e(SIMPLE_NAME, "query has IllegalArgumentException, IndexOutOfBoundsException, SQLiteException or SecurityException");
        } finally {
            if (cursorLocation != null) {
                cursorLocation.close();
            }
        }
        return Optional.ofNullable(location);
    }

    /**
     * Tells the peer the current microphone mute state. Nothing is sent unless the remote paired
     * device type is 2 and both the server and audioManager exist.
     */
    public final void sendMuteType() {
        if (HandoffManager.getInstance().getRemotePairedDevicesType(this.context) != 2) {
            LogUtils.logInfo(SIMPLE_NAME, "Remote paired device type is not pad, no need to send call mute type.");
            return;
        }
        if (this.handoffServer != null && this.audioManager != null) {
            LogUtils.logInfo(SIMPLE_NAME, "sendCallMuteType");
            HandoffCallMuteNotify handoffCallMuteNotify = new HandoffCallMuteNotify();
            // muteState is fixed at "2", and the mute value travels in callId: "1" when the
            // microphone is muted, "2" otherwise.
            handoffCallMuteNotify.muteState = "2";
            String muteValue;
            if (this.audioManager.isMicrophoneMute()) {
                muteValue = "1";
            } else {
                muteValue = "2";
            }
            handoffCallMuteNotify.callId = muteValue;
            HandoffCallServer server = this.handoffServer;
            server.channel.send(handoffCallMuteNotify);
            return;
        }
        Log.e(SIMPLE_NAME, "sendCallMuteType mHandoffCallServer or mAudioManager is null");
    }

    /**
     * Reports a voice-switch result to the peer: mode carries switchType, reason carries
     * switchResult and state carries voiceType. Returns after logging when no server is up.
     */
    public final void sendSwitchVoice(int switchType, int switchResult) {
        HandoffCallServer server = this.handoffServer;
        if (server == null) {
            Log.e(SIMPLE_NAME, "sendSwitchVoice mHandoffCallServer is null");
            return;
        }
        HandoffCallVoiceResponse handoffCallVoiceResponse = new HandoffCallVoiceResponse();
        handoffCallVoiceResponse.mode = switchType;
        handoffCallVoiceResponse.state = this.voiceType;
        handoffCallVoiceResponse.reason = switchResult;
        server.channel.send(handoffCallVoiceResponse);
    }
}
