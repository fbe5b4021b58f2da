/*
 * Bridges local status bar notifications to a connected handoff peer. The connection listener
 * starts a HandoffCallServer on each ready command channel and registers the system notification
 * listener when the peer address changes and the peer supports sync. On disconnect it tears both
 * down. HandoffHandler then acts on peer requests delivered as messages: clicking or cancelling a
 * notification by key, or sending a reply to the peer through sendToPeer on a thread pool. All of
 * this runs on the one shared instance from getInstance.
 */
package app.handoff7;

import app.handoff2.TextHelper;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;


import app.device.HandoffUtils;
import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff.message.HandoffMessageFactory;
import app.handoff.message.StringIntPairMessage;
import app.handoff.message.StringValueMessage;
import app.handoff.message.HandoffNotificationNotify;
import app.tlv.TlvItem;
import app.handoff12.HandoffConnMgr;
import app.handoff15.HandoffManager;

import com.huawei.android.app.ActivityManagerEx;
import com.huawei.android.app.StatusBarManagerEx;

import handoff.incall.HandoffCallServer;
import handoff11.HicomApi;
import handoff4.ThreadPoolUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Optional;

import util.LogUtils;

public final class HandoffNotificationManager {
    /**
     * Created lazily by getInstance; volatile so that a written value is seen by other threads.
     */
    public static volatile HandoffNotificationManager instance;
    /**
     * Server for the current command channel. It is replaced on each ready callback and cleared on
     * a matching disconnect, and sendToPeer reads its model channel.
     */
    public HandoffCallServer channel;
    public Context context;
    public HandoffHandler handler;
    /**
     * True only after registerAsSystemService succeeded in onPairAddrChanged; it guards the
     * unregister call on disconnect.
     */
    public boolean listenerRegistered = false;
    public HandoffNotificationManager2 listenerManager = null;
    /**
     * Callbacks from HandoffConnMgr that tie the channel server and the notification listener
     * registration to the connection state.
     */
    public final HandoffConnMgr.ConnListener connectionCallback = new HandoffConnMgr.ConnListener() {
        @Override
        public final void onCmdChannelDisconnected(HandoffChannel handoffChannel) {
            LogUtils.logInfo("HandoffNotificationManager", "onCmdChannelDisconnected.");
            int hasChannels = 0;
            if (HandoffNotificationManager.this.listenerRegistered) {
                HandoffNotificationManager2 notificationListenerManager = HandoffNotificationManager.this.listenerManager;
                if (notificationListenerManager != null) {
                    LogUtils.logInfo("Handoff_NotificationListenerMgr", "unregisterNotificationListener...");
                    try {
                        // Reflection reaches unregisterAsSystemService on the listener; any
                        // failure is only logged, so disconnect handling still goes on to the
                        // server teardown.
                        Method method = notificationListenerManager.listener.getClass().getMethod("unregisterAsSystemService", new Class[0]);
                        method.invoke(notificationListenerManager.listener, new Object[0]);
                    } catch (SecurityException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | IllegalArgumentException unused) {
                        Log.e("Handoff_NotificationListenerMgr", "unregisterAsSystemService error!");
                    }
                }
            }
            HandoffCallServer currentServer = HandoffNotificationManager.this.channel;
            if (currentServer != null && handoffChannel != null) {
                hasChannels = 1;
            }
            // The server is stopped only when it can handle the channel that dropped, so a
            // disconnect of another channel leaves the current server running.
            if (hasChannels != 0 && currentServer.canHandle(handoffChannel.channel)) {
                HandoffNotificationManager.this.channel.stop();
                HandoffNotificationManager.this.channel = null;
            }
        }

        @Override
        public final void onCmdChannelReady(HandoffChannel handoffChannel) {
            // Any previous server is stopped first, so this manager holds at most one server at a
            // time.
            HandoffCallServer currentServer = HandoffNotificationManager.this.channel;
            if (currentServer != null) {
                currentServer.stop();
                HandoffNotificationManager.this.channel = null;
            }
            // The ack frame is cloned so the transport gets its own copy of the shared HicomApi
            // array.
            ModelChannel buildChannelTransport = HandoffConnMgr.buildChannelTransport(handoffChannel, HandoffMessageFactory.getInstance(), (byte[]) HicomApi.sendAckFrame.clone());
            HandoffNotificationManager handoffNotificationManager = HandoffNotificationManager.this;
            handoffNotificationManager.channel = new HandoffCallServer(handoffNotificationManager.context, buildChannelTransport, 1);
            HandoffNotificationManager.this.channel.start();
        }

        @Override
        public final void onPairAddrChanged(String str) {
            boolean registered;
            boolean supportsSync;
            LogUtils.logInfo("HandoffNotificationManager", "onHandoffConnected Notification channel.");
            // Device type 2 skips the capability check and registers right away; every other type
            // needs byte 14 of HandoffUtils.keyBytes to equal 1.
            int lastConnectDeviceType = HandoffManager.getInstance().getLastConnectDeviceType(HandoffNotificationManager.this.context);
            if (HandoffNotificationManager.this.listenerManager != null) {
                if (!(lastConnectDeviceType == 2)) {
                    // byte 14 of the peer capabilities flags notification sync support
                    byte[] capabilities = HandoffUtils.keyBytes;
                    // length - 1 < 14 means the array has fewer than 15 bytes, so index 14 is read
                    // only when it exists.
                    if (capabilities == null || capabilities.length - 1 < 14 || capabilities[14] != 1) {
                        supportsSync = false;
                    } else {
                        supportsSync = true;
                    }
                    if (!supportsSync) {
                        Log.w("HandoffNotificationManager", "current devices is not support notification sync.");
                        return;
                    }
                }
                LogUtils.logInfo("Handoff_NotificationListenerMgr", "registerNotificationListener...");
                HandoffNotificationManager2 notificationListenerManager = HandoffNotificationManager.this.listenerManager;
                // Without a context nothing is registered, and the flag ends up false.
                if (notificationListenerManager.context == null) {
                    Log.e("Handoff_NotificationListenerMgr", "registerNotification mContext is null!");
                    registered = false;
                } else {
                    try {
                        // The listener is registered under a ComponentName built from this package
                        // and the HandoffNotificationManager2 class name, with -1 as the integer
                        // argument.
                        Method method = notificationListenerManager.listener.getClass().getMethod("registerAsSystemService", new Class[]{Context.class, ComponentName.class, Integer.TYPE});
                        method.invoke(notificationListenerManager.listener, new Object[]{notificationListenerManager.context, new ComponentName(notificationListenerManager.context.getPackageName(), HandoffNotificationManager2.class.getCanonicalName()), Integer.valueOf(-1)});
                        registered = true;
                    } catch (SecurityException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | IllegalArgumentException unused) {
                        registered = false;
                        Log.e("Handoff_NotificationListenerMgr", "registerAsSystemService error!");
                    }
                }
                // A failed registration leaves the flag false, so the next disconnect skips
                // unregistering.
                HandoffNotificationManager.this.listenerRegistered = registered;
            }
        }
    };

    /**
     * Dispatches peer requests. what 1 carries a StringIntPairMessage whose mode selects click (3)
     * or cancel (1), and what 2 carries a StringValueMessage to send back to the peer. Other what
     * values and payloads of the wrong type are ignored.
     */
    public final class HandoffHandler extends Handler {
        public HandoffHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            if (message == null) {
                Log.e("HandoffNotificationManager", "HandoffNotificationManagerHandler: msg is null");
            } else if (HandoffNotificationManager.this.listenerManager == null) {
                Log.e("HandoffNotificationManager", "mNotificationListenerManager is null");
            } else {
                int what = message.what;
                if (what == 1) {
                    Object obj = message.obj;
                    if (obj instanceof StringIntPairMessage) {
                        StringIntPairMessage stringIntPairMessage = (StringIntPairMessage) obj;
                        int type = stringIntPairMessage.mode;
                        TextHelper.logDebugStringInt("type = ", type, "HandoffNotificationManager");
                        if (type == 3) {
                            HandoffNotificationManager2 notificationListenerManager = HandoffNotificationManager.this.listenerManager;
                            Objects.requireNonNull(notificationListenerManager);
                            LogUtils.logInfo("Handoff_NotificationListenerMgr", "processClickNotification...");
                            String key = stringIntPairMessage.name;
                            if (!TextUtils.isEmpty(key)) {
                                // Only the first active notification returned for the key is used.
                                StatusBarNotification[] activeNotifications = notificationListenerManager.listener.getActiveNotifications(new String[]{key});
                                if (activeNotifications == null || activeNotifications.length == 0) {
                                    Log.e("Handoff_NotificationListenerMgr", "notifys is null!!!");
                                } else {
                                    Notification notification = activeNotifications[0].getNotification();
                                    PendingIntent pendingIntent = notification.contentIntent;
                                    ActivityOptions makeBasic = ActivityOptions.makeBasic();
                                    // level 1 launches the target on the virtual display named
                                    // padCast; any other level uses display 0.
                                    makeBasic.setLaunchDisplayId(stringIntPairMessage.level == 1 ? ActivityManagerEx.getVirtualDisplayId("padCast") : 0);
                                    if (pendingIntent != null) {
                                        boolean isActivity = false;
                                        try {
                                            // isActivity and getIntent are reached by reflection.
                                            // A failed isActivity call counts as not an activity,
                                            // so the original PendingIntent is sent unchanged.
                                            Method declaredMethod = pendingIntent.getClass().getDeclaredMethod("isActivity", new Class[0]);
                                            Object invoke = declaredMethod.invoke(pendingIntent, new Object[0]);
                                            if (invoke instanceof Boolean) {
                                                isActivity = ((Boolean) invoke).booleanValue();
                                            }
                                        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException unused) {
                                            Log.e("Handoff_NotificationListenerMgr", "Failed to invoke isActivity()");
                                        }
                                        if (isActivity) {
                                            Optional intentOptional;
                                            try {
                                                Method declaredMethod = pendingIntent.getClass().getDeclaredMethod("getIntent", new Class[0]);
                                                Object invoke = declaredMethod.invoke(pendingIntent, new Object[0]);
                                                // A result that is not an Intent counts as absent,
                                                // which leaves the PendingIntent as it was.
                                                intentOptional = Optional.ofNullable(invoke instanceof Intent ? (Intent) invoke : null);
                                            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException unused) {
                                                Log.e("Handoff_NotificationListenerMgr", "Failed to invoke getIntent()");
                                                intentOptional = Optional.empty();
                                            }
                                            // Activity intents created by this app are rewrapped in
                                            // a PendingIntent created from this app's context;
                                            // other apps' intents are sent as given. With request code 0
                                            // and FLAG_UPDATE_CURRENT, a matching earlier
                                            // PendingIntent has its extras replaced.
                                            if (intentOptional.isPresent() && notificationListenerManager.context != null
                                                    && notificationListenerManager.context.getPackageName().equals(pendingIntent.getCreatorPackage())) {
                                                // FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE
                                                pendingIntent = PendingIntent.getActivity(notificationListenerManager.context, 0, (Intent) intentOptional.get(), 335544320);
                                            }
                                        }
                                        try {
                                            // The options bundle carries the chosen launch
                                            // display. A cancelled PendingIntent is only logged,
                                            // and the panels are still collapsed and the
                                            // notification cancelled afterwards.
                                            pendingIntent.send(notificationListenerManager.context, 0, (Intent) null, (PendingIntent.OnFinished) null, (Handler) null, (String) null, makeBasic.toBundle());
                                        } catch (PendingIntent.CanceledException unused) {
                                            Log.e("Handoff_NotificationListenerMgr", "performClickNotification catch CanceledException!");
                                        }
                                    } else {
                                        Log.e("Handoff_NotificationListenerMgr", "performClickNotification pi is null!!!");
                                    }
                                    Context context = notificationListenerManager.context;
                                    if (context == null) {
                                        Log.e("Handoff_NotificationListenerMgr", "collapseStatusBar :context is null");
                                    } else {
                                        // Collapsing the panels and cancelling the notification
                                        // also happen when the PendingIntent was null.
                                        StatusBarManagerEx.collapsePanels(context);
                                    }
                                    notificationListenerManager.listener.cancelNotification(key);
                                }
                            }
                        } else if (type == 1) {
                            String cancelKey = stringIntPairMessage.name;
                            HandoffNotificationManager2 notificationListenerManager = HandoffNotificationManager.this.listenerManager;
                            Objects.requireNonNull(notificationListenerManager);
                            if (TextUtils.isEmpty(cancelKey)) {
                                Log.e("Handoff_NotificationListenerMgr", "cancelNotificationByKey key is null!");
                            } else {
                                // Cancel request from the peer removes the notification with the
                                // given key; empty keys are only logged.
                                notificationListenerManager.listener.cancelNotification(cancelKey);
                            }
                        } else {
                            LogUtils.logInfo("HandoffNotificationManager", "This type do not need process!");
                        }
                    }
                } else if (what == 2) {
                    Object obj2 = message.obj;
                    if (obj2 instanceof StringValueMessage) {
                        StringValueMessage stringValueMessage = (StringValueMessage) obj2;
                        // The send runs on the shared thread pool, so the handler returns without
                        // waiting for the channel write.
                        ThreadPoolUtil.InstanceHolder.INSTANCE.execute(() -> sendToPeer(stringValueMessage));
                        return;
                    }
                    LogUtils.logInfo("HandoffNotificationManager", "handle message MESSAGE_SEND_AUDIO_SWITCH_REPORT error");
                }
            }
        }
    }

    /**
     * HandlerThread named HandoffNotificationThread, with a static field that can hold one
     * instance.
     */
    public static final class HandoffThread extends HandlerThread {
        public static HandoffThread instance;

        public HandoffThread() {
            super("HandoffNotificationThread");
        }
    }

    /**
     * Sends a notification update to the peer over the notification channel.
     */
    public final void sendUpdateNotifyMsg(HandoffNotificationNotify notify) {
        sendToPeer(notify);
    }

    /**
     * Nothing is sent while no channel server or model channel exists.
     */
    public final void sendToPeer(TlvItem item) {
        HandoffCallServer server = this.channel;
        // The server and its model channel are each read into a local once, so a concurrent change
        // to the field cannot turn them null between the check and the send.
        ModelChannel modelChannel = server != null ? server.channel : null;
        if (modelChannel == null) {
            Log.e("HandoffNotificationManager", "sendToPeer: channel is null");
            return;
        }
        modelChannel.send(item);
    }

    /**
     * The synchronized method and the inner block both lock the class object, so only one instance
     * is created. A new instance starts with no context, handler, listener manager or channel
     * server.
     */
    public static synchronized HandoffNotificationManager getInstance() {
        HandoffNotificationManager handoffNotificationManager;
        synchronized (HandoffNotificationManager.class) {
            if (instance == null) {
                instance = new HandoffNotificationManager();
            }
            handoffNotificationManager = instance;
        }
        return handoffNotificationManager;
    }
}
