/*
 * Parses a '#'-separated UTF-8 message from the peer that gives a drag position and data type,
 * asks the window manager whether the view at that point on the drag display would accept a drop,
 * and sends the answer back on the drag channel. onDroppableData records the data type and, when
 * the message marks a real drop, the pending coordinates, all in static state guarded by the class
 * lock. The listener callback later reads that state, matches its position against the pending
 * point to tell a drop from a hover query, and replies through sendDropResult. While
 * setDropping(true) is in effect, file-type queries get no reply.
 */
package app.handoff16;

import android.content.ClipDescription;
import android.util.Log;
import android.view.DragEvent;

import com.huawei.android.app.HwMultiDisplayDroppableListenerEx;
import com.huawei.android.app.WindowManagerEx;
import com.huawei.android.view.DragEventEx;
import com.huawei.pcassistant.common.OneHopApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import app.device.HandoffUtils;
import app.handoff15.HandoffManager;
import app.handoff2.TextHelper;
import dragdrop.transfer.DragFileManager;
import util.LogUtils;

public final class DroppableHandler {
    public static final String tag = TextHelper.appendSimpleName(DroppableHandler.class, TextHelper.startBuilder("HANDoff-"));
    /**
     * Data type of the latest query; written by onDroppableData before the window query so the
     * listener callback can choose how to answer.
     */
    public static volatile int dropDataType;
    /**
     * Set with pendingX/pendingY only when a message flags a real drop; -1 marks that no drop is
     * pending, and the callback clears all three after matching them once.
     */
    public static boolean pendingDrop = false;
    public static float pendingX = -1.0F;
    public static float pendingY = -1.0F;
    public static DroppableHandler instance;
    public static volatile boolean isDroppable = false;
    public static volatile boolean dropping = false;
    /**
     * Answers each window-manager result; it may run on another thread, which is why every shared
     * field is read under the class lock.
     */
    public HwMultiDisplayDroppableListenerEx listener = new HwMultiDisplayDroppableListenerEx() {
        public final void onDroppableResult(float posX, float posY, boolean droppable) {
            boolean isDrop = false;
            if (droppable) {
                LogUtils.logDebug(DroppableHandler.tag, "posX: " + posX + ", posY: " + posY + ",  sMX: " + DroppableHandler.pendingX + ", sMY: " + DroppableHandler.pendingY);
            }

            synchronized(DroppableHandler.class) {
                // A 0.1 tolerance on each axis: with pending (100.0, 200.0), a result at (100.05,
                // 200.0) matches, so isDrop is true and the pending state is reset so the same
                // drop is not reported twice.
                if (DroppableHandler.pendingDrop && Math.abs(DroppableHandler.pendingX - posX) < 0.1F && Math.abs(DroppableHandler.pendingY - posY) < 0.1F) {
                    DroppableHandler.pendingDrop = false;
                    DroppableHandler.pendingX = -1.0F;
                    DroppableHandler.pendingY = -1.0F;
                    isDrop = true;
                }
            }

            synchronized(DroppableHandler.class) {
                DroppableHandler.isDroppable = droppable;
            }

            int dropDataType;
            synchronized(DroppableHandler.class) {
                dropDataType = DroppableHandler.dropDataType;
            }

            TextHelper.logDebugBuilderBoolean(new StringBuilder().append("onDroppableResult: isDroppable=")
                    .append(droppable)
                    .append(", dropDataType=")
                    .append(dropDataType)
                    .append(", isDrop="), isDrop, DroppableHandler.tag);
            boolean allowed;
            // Types 0, 2 and 3 pass on the window's answer unchanged; type 1 reports droppable
            // whatever the window said, except when the next check blocks it; any other type sends
            // nothing.
            switch(dropDataType) {
                case 0:
                case 2:
                    DroppableHandler.this.sendDropResult(droppable, isDrop);
                    break;
                case 1:
                    allowed = true;
                    // Type 1 is refused only while the keyguard is locked and the last connected
                    // device type is 2.
                    if (HandoffUtils.isKeyguardLocked(OneHopApplication.themeContext)) {
                        int connectDeviceType = HandoffManager.getInstance().getLastConnectDeviceType(OneHopApplication.themeContext);
                        if (2 == connectDeviceType) {
                            allowed = false;
                        }
                    }

                    if (allowed) {
                        DroppableHandler.this.sendDropResult(true, isDrop);
                    } else {
                        DroppableHandler.this.sendDropResult(false, isDrop);
                    }
                    break;
                case 3:
                    DroppableHandler.this.sendDropResult(droppable, isDrop);
                    break;
                default:
                    LogUtils.logDebug(DroppableHandler.tag, "Some other data type.");
            }

        }
    };

    /**
     * Fields 0 to 2 are ignored; 3 and 4 are the x and y floats, 5 the integer type, an optional 6
     * the drop flag and an optional 7 the device id. For example "a#b#c#10.5#20#1#true#d1" gives
     * (10.5, 20), type 1, a drop query and device id "d1". Too few fields or a bad number returns
     * without any reply.
     */
    public static void onDroppableData(byte[] buffer) {
        boolean ret = true;
        boolean isDropQuery = false;
        int dropDataType = 0;
        float dragX = 0.0F;
        float dragY = 0.0F;
        String message = new String(buffer, StandardCharsets.UTF_8);
        LogUtils.checkModuleLoggable(tag);
        String[] strings = message.split("#");

        try {
            int len = strings.length;
            // Five or fewer fields means the type at index 5 is absent.
            if (len <= 5) {
                Log.e(tag, "onDroppable args length is not enough");
                return;
            }

            dragX = Float.parseFloat(strings[3]);
            dragY = Float.parseFloat(strings[4]);
            dropDataType = Integer.parseInt(strings[5]);
            if (len > 6) {
                // parseBoolean never throws; any text other than "true", ignoring case, counts as
                // false.
                boolean dropFlag = Boolean.parseBoolean(strings[6]);
                if (dropFlag) {
                    isDropQuery = true;
                    synchronized(DroppableHandler.class) {
                        pendingDrop = true;
                        pendingX = dragX;
                        pendingY = dragY;
                    }
                }

                LogUtils.checkModuleLoggable(tag);
            }

            if (len > 7) {
                DragFileManager.deviceId = strings[7];
                LogUtils.checkModuleLoggable(tag);
            }
        } catch (NumberFormatException e) {
            Log.e(tag, "[NumberFormatException]");
            return;
        }

        LogUtils.checkModuleLoggable(tag);
        boolean localDrop;
        synchronized(DroppableHandler.class) {
            localDrop = dropping;
        }

        // During a drop, file queries (type 1) are only logged and get no answer.
        if (localDrop && dropDataType == 1) {
            LogUtils.logDebug(tag, "file from pc is onDroppable");
        } else {
            DroppableHandler handler;
            synchronized(DroppableHandler.class) {
                if (instance == null) {
                    instance = new DroppableHandler();
                }

                handler = instance;
            }

            Objects.requireNonNull(handler);
            synchronized(DroppableHandler.class) {
                DroppableHandler.dropDataType = dropDataType;
            }

            ClipDescription clipDescription;
            // Text types 0 and 2 are described as plain text and file types 1 and 3 as a URI list;
            // an unknown type builds no event and sends no reply.
            switch(dropDataType) {
                case 0:
                case 2:
                    clipDescription = new ClipDescription("windowscast", new String[]{"text/plain"});
                    break;
                case 1:
                case 3:
                    clipDescription = new ClipDescription("windowscast", new String[]{"text/uri-list"});
                    break;
                default:
                    Log.e(tag, TextHelper.concatStringInt("error type:", dropDataType));
                    clipDescription = null;
            }

            DragEvent de = null;
            if (clipDescription != null) {
                // A synthetic drag-entered event at the peer's coordinates, so the window manager
                // can test the view under that point.
                de = DragEventEx.obtain(DragEvent.ACTION_DRAG_ENTERED, dragX, dragY, new Object(), clipDescription, null, true);
                final int id = DragFileManager.getDisplayId();
                HwMultiDisplayDroppableListenerEx dropListener = handler.listener;
                try {
                    // The variant that also returns a result is looked up reflectively. A false
                    // return is answered at once with this query's own drop flag; pendingDrop is
                    // not cleared here.
                    Method method = WindowManagerEx.class.getDeclaredMethod("isViewDroppableForMultiDisplayWithResult", Integer.TYPE, DragEvent.class, HwMultiDisplayDroppableListenerEx.class);
                    // Static call with a null receiver; a result that is not a Boolean leaves ret
                    // true, so the answer then comes only from the listener.
                    Object isViewDroppable = method.invoke((Object)null, id, de, dropListener);
                    if (isViewDroppable instanceof Boolean) {
                        ret = (Boolean)isViewDroppable;
                    }

                    if (!ret) {
                        handler.sendDropResult(ret, isDropQuery);
                    }

                    return;
                } catch (NoSuchMethodException e) {
                    Log.e(DroppableHandler.tag, "catch NoSuchMethodException");
                } catch (IllegalAccessException e) {
                    Log.e(DroppableHandler.tag, "catch IllegalAccessException");
                } catch (InvocationTargetException e) {
                    Log.e(DroppableHandler.tag, "catch InvocationTargetException");
                }

                WindowManagerEx.isViewDroppableForMultiDisplay(id, de, handler.listener);
            }
        }
    }

    /**
     * A static synchronized method locks the class, the same lock onDroppableData holds when it
     * reads this flag.
     */
    public static synchronized void setDropping(boolean value) {
        dropping = value;
    }

    /**
     * The one instance, created lazily under the class lock as onDroppableData does.
     */
    public static DroppableHandler getInstance() {
        synchronized(DroppableHandler.class) {
            if (instance == null) {
                instance = new DroppableHandler();
            }
            return instance;
        }
    }

    /**
     * Sends a drag event to the peer on the drag channel: the event code is the command, with no
     * payload (7 when a cast-mode file transfer is cancelled).
     */
    public final void sendEvent(int event) {
        LogUtils.logInfo(tag, "sendEvent " + event);
        DragFileManager.sendToChannel((short) event, new byte[0]);
    }

    /**
     * The payload is the two flags as text, e.g. "true#false", encoded to UTF-16 bytes and sent as
     * command 165.
     */
    public final void sendDropResult(boolean droppable, boolean isDrop) {
        String result = droppable + "#" + isDrop;
        LogUtils.checkModuleLoggable(tag);
        DragFileManager.sendToChannel((short)165, app.handoff16.HandoffUtils.stringToUtf16Bytes(result));
    }
}
