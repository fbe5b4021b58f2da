/*
 * Turns system notification posts and removals into HandoffNotificationNotify records and forwards
 * them to HandoffNotificationManager.getInstance().sendUpdateNotifyMsg. NotificationListener's
 * callbacks run the parsing on the listener's thread, stamp a type (2 for a post, 1 for a removal)
 * and enqueue the record on SyncHandler, whose looper thread does the forwarding. The context and
 * handler fields are the shared state: events are dropped while handler is null, and parsing a
 * post calls context.getPackageManager() without a null check, so context must be assigned before
 * posts arrive.
 */
package app.handoff7;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import app.handoff.message.HandoffNotificationNotify;
import app.handoff15.HandoffManager;
import handoff.InstanceHolder;

import com.huawei.pcassistant.R;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

import util.LogUtils;

/**
 * Description: 通知上下线
 *
 **/
public final class HandoffNotificationManager2 {
    private static final String TAG = "Handoff_NotificationListenerMgr";
    public static HandoffNotificationManager2 instance = null;

    /**
     * Built with this manager as owner, so its callbacks read handler and context from this
     * instance.
     */
    public final NotificationListener listener = new NotificationListener(this);
    public Context context = null;
    /**
     * Callbacks log and discard every event while this is null.
     */
    public SyncHandler handler;

    public static final class NotificationListener extends NotificationListenerService {
        private final HandoffNotificationManager2 owner;

        public NotificationListener(HandoffNotificationManager2 owner){
            this.owner = owner;
        }

        /**
         * 通知栏通知上线
         */
        @Override
        public void onNotificationPosted(StatusBarNotification sbn, RankingMap rankingMap) {
            // The ranking map is needed to look up importance and visibility, so a post without
            // one is skipped.
            if (sbn == null || rankingMap == null) {
                LogUtils.logError(TAG, "onNotificationPosted sbn or rankingMap is null!");
                return;
            }
            if (owner.handler == null) {
                LogUtils.logError(TAG, "mHandler is null");
                return;
            }
            // getRanking fills this object for the notification's key; its boolean result is
            // ignored, so an unknown key leaves the default Ranking values.
            Ranking ranking = new Ranking();
            rankingMap.getRanking(sbn.getKey(), ranking);
            Optional<HandoffNotificationNotify> optional = owner.parseNotification(sbn, ranking);
            if (!optional.isPresent()) {
                LogUtils.logError(TAG, "onNotificationPosted: notifyInfo not exist");
                return;
            }
            HandoffNotificationNotify notifyInfo = optional.get();
            // Set after parsing, so it replaces the smart_notification_key value parseNotification
            // stored in type.
            notifyInfo.type = 2; // 更新通知
            // sendMessage only enqueues; the record is forwarded later on the handler's looper
            // thread.
            Message msg = owner.handler.obtainMessage(SyncHandler.MESSAGE_HANDOFF_NOTIFITION_SYNC, notifyInfo);
            owner.handler.sendMessage(msg);
        }

        /**
         * 通知栏通知下线
         */
        @Override
        public void onNotificationRemoved(StatusBarNotification sbn) {
            if (sbn == null) {
                LogUtils.logError(TAG, "onNotificationRemoved sbn is null!");
                return;
            }
            if (owner.handler == null) {
                LogUtils.logError(TAG, "mHandler is null");
                return;
            }
            // Removal records carry only the id and the package name, not the app label a post
            // uses.
            Optional<HandoffNotificationNotify> optional = owner.parseRemovedNotification(sbn);
            if (!optional.isPresent()) {
                LogUtils.logError(TAG, "onNotificationRemoved: notifyInfo not exist");
                return;
            }
            HandoffNotificationNotify notifyInfo = optional.get();
            notifyInfo.type = 1; // 下线通知
            Message msg = owner.handler.obtainMessage(SyncHandler.MESSAGE_HANDOFF_NOTIFITION_SYNC, notifyInfo);
            owner.handler.sendMessage(msg);
        }
    }

    /**
     * 解析通知对象
     */
    private Optional<HandoffNotificationNotify> parseNotification(StatusBarNotification sbn,
            NotificationListenerService.Ranking ranking) {
        LogUtils.logInfo(TAG, "parseNotification...");
        if ((sbn == null) || (sbn.getNotification() == null) || (sbn.getNotification().extras == null)) {
            LogUtils.logError(TAG, "parseNotification get null error.");
            return Optional.empty();
        }

        String title = sbn.getNotification().extras.getString(Notification.EXTRA_TITLE, "");
        CharSequence contentText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT, "");
        // Either field alone keeps the notification: a title "Hi" with empty text passes, while
        // both empty drops it.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(contentText)) {
            LogUtils.logError(TAG, "title is null && content Text is null!!!");
            return Optional.empty();
        }

        String packageName = sbn.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            LogUtils.logError(TAG, "packageName is null!!!");
            return Optional.empty();
        }
        // Tests the summary bit directly, so other flag bits in the same word do not change the
        // result.
        boolean isGroupSummary = ((sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == Notification.FLAG_GROUP_SUMMARY);
        if (isGroupSummary) {
            LogUtils.logInfo(TAG, "current notification is group summary");
        }
        // 分组摘要通知在配对设备类型为 1 时过滤
        boolean isfilter = isGroupSummary && (HandoffManager.getInstance().getRemotePairedDevicesType(this.context) == 1);
        // Summaries are dropped only when the paired device type is 1; for any other type they are
        // sent like normal notifications.
        if (isfilter) {
            return Optional.empty();
        }

        HandoffNotificationNotify notifyInfo = new HandoffNotificationNotify();
        notifyInfo.name = packageName; //packageName
        // Holds 0 when the user can clear the notification and 1 when it is ongoing or otherwise
        // not clearable.
        notifyInfo.width = (sbn.isClearable()) ? 0 : 1;
        notifyInfo.mode = sbn.getId();
        notifyInfo.path = sbn.getKey();
        // Post time in epoch milliseconds, copied from the StatusBarNotification.
        notifyInfo.size = sbn.getPostTime();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The local Bluetooth adapter name, or an empty string when the device has no adapter.
        notifyInfo.url = (bluetoothAdapter == null) ? "" : bluetoothAdapter.getName();
        Context context = this.context;
        // APP名称
        PackageManager pm = context.getPackageManager();
        // Starts as the package name in notifyInfo.name; a resolved label replaces it, and a
        // NameNotFoundException leaves the package name in place.
        Optional<String> appLabel = Optional.empty();
        if (pm != null && !TextUtils.isEmpty(packageName)) {
            try {
                ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                appLabel = Optional.ofNullable(pm.getApplicationLabel(applicationInfo).toString());
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.logError(TAG, "e: " + e.getMessage());
            }
        }
        appLabel.ifPresent(realName -> notifyInfo.name = realName);
        // The small icon is always attempted, even for locked apps.
        this.extractIconBytes(sbn.getNotification(), false).ifPresent(iconBytes -> notifyInfo.icon = iconBytes);

        notifyInfo.option4 = InstanceHolder.getInstance().isLockedApp(context, packageName) ? 1 : 0;
        // title和content内容不应完全透出
        if (notifyInfo.option4 == 1) {
            notifyInfo.title = context.getString(R.string.applock_hide_content_hint);
        } else {
            notifyInfo.title = title;
            notifyInfo.subtitle = contentText.toString();
            this.extractIconBytes(sbn.getNotification(), true).ifPresent(iconBytes -> notifyInfo.thumbnail = iconBytes);
        }

        // Importance comes from the Ranking filled in by the listener callback.
        notifyInfo.height = ranking.getImportance();
        // -1000 marks that no visibility override could be read; it stays when the method is
        // missing, inaccessible or returns a non-Integer.
        notifyInfo.option1 = -1000;
        try {
            // getDeclaredMethod looks only at the runtime class of ranking, which is Ranking
            // itself because the caller constructs it directly.
            Method method = ranking.getClass().getDeclaredMethod("getVisibilityOverride");
            Object obj = method.invoke(ranking);
            if (obj instanceof Integer) {
                notifyInfo.option1 = (Integer) obj;
            }
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            LogUtils.logError(TAG, "Failed to invoke getVisibilityOverride()");
        }
        // Each Secure setting read falls back to -1 when the key is absent.
        notifyInfo.option2 = (context == null) ? -1 : Settings.Secure.getInt(context.getContentResolver(),
                "lock_screen_show_notifications", -1);
        notifyInfo.option3 = (context == null) ? -1 : Settings.Secure.getInt(context.getContentResolver(),
                "lock_screen_allow_private_notifications", -1);
        notifyInfo.type = (context == null) ? -1 : Settings.Secure.getInt(context.getContentResolver(),
                "smart_notification_key", -1);

        return Optional.of(notifyInfo);
    }

    /**
     * Assumes sbn is non-null; the removal callback checks that before calling.
     */
    private Optional<HandoffNotificationNotify> parseRemovedNotification(StatusBarNotification sbn) {
        LogUtils.logInfo(TAG, "parseRemovedNotification...");

        String packageName = sbn.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            LogUtils.logError(TAG, "parseRemovedNotification packageName is null!!!");
            return Optional.empty();
        }
        HandoffNotificationNotify notifyInfo = new HandoffNotificationNotify();
        notifyInfo.mode = sbn.getId();
        notifyInfo.name = packageName;
        return Optional.ofNullable(notifyInfo);
    }

    /**
     * 获取图标
     */
    public final Optional<byte[]> extractIconBytes(Notification appNotification, boolean isLarge) {
        // Chooses the large icon for thumbnails and the small icon for the app icon; either may be
        // absent.
        Icon icon = null;

        if (isLarge) {
            icon = appNotification.getLargeIcon();
        } else {
            icon = appNotification.getSmallIcon();
        }

        if (icon == null) {
            return Optional.empty();
        }

        if (this.context == null) {
            return Optional.empty();
        }

        // Only three drawable classes are converted; any other class returns empty after logging.
        Drawable d = icon.loadDrawable(this.context);
        Bitmap bitmap = null;
        if (d instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) d;
            bitmap = bd.getBitmap();
        } else if (d instanceof VectorDrawable) {
            // Renders the vector at its intrinsic size, e.g. a 24x24 drawable becomes a 24x24 ARGB
            // bitmap.
            bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);
        } else if (d instanceof AdaptiveIconDrawable){
            // 图标有前景和后景之分
            AdaptiveIconDrawable iconDrawable = (AdaptiveIconDrawable) d;
            // Background is listed first so the foreground is drawn over it on the same canvas.
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {
                    iconDrawable.getBackground(),
                    iconDrawable.getForeground()
            });
            bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must be set before drawing, or the layers would draw into an empty rectangle.
            layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            layerDrawable.draw(canvas);
        } else {
            LogUtils.logError(TAG, "drawable class error!");
            return Optional.empty();
        }
        if (bitmap == null) {
            return Optional.empty();
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole bitmap is encoded as PNG into memory and the resulting bytes are returned.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return Optional.ofNullable(baos.toByteArray());
    }

    /**
     * Inner class, so each handler belongs to one manager instance; messages are processed on the
     * looper passed in.
     */
    public final class SyncHandler extends Handler {
        private static final int MESSAGE_HANDOFF_NOTIFITION_SYNC = 0;

        public SyncHandler(Looper looper) {
            // Passes a null callback, so every message reaches handleMessage below.
            super(looper, null);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_HANDOFF_NOTIFITION_SYNC: {
                    Object msgObj = msg.obj;
                    // Posts and removals share one message code; the type field set by the
                    // listener tells the receiver which one it is.
                    if (msgObj == null) {
                        LogUtils.logWarn(TAG, "MESSAGE_HANDOFF_NOTIFITION_SYNC msgObj is null");
                        return;
                    }
                    // Objects of any other class are discarded with a warning rather than cast.
                    if (!(msgObj instanceof HandoffNotificationNotify)) {
                        LogUtils.logWarn(TAG, "MESSAGE_HANDOFF_NOTIFITION_SYNC msgObj is null");
                        return;
                    }

                    // Runs on the looper thread, so sending happens in the order the listener
                    // enqueued the records.
                    HandoffNotificationManager.getInstance().sendUpdateNotifyMsg((HandoffNotificationNotify) msgObj);
                    return;
                }
                default: {
                    // Message codes other than the sync code are ignored.
                    return;
                }
            }
        }
    }
}
