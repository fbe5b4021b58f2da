package app.handoff11;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.huawei.android.emcom.EmcomManagerEx;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.pcassistant.adapter.sinkadapter.connection.SinkConnectionHandler;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.contentshare.pictureshare.ui.RecordVideoActivity;
import com.huawei.pcassistant.continuity.selrario.ui.SelraRioViewManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.HandoffUtils;
import app.handoff.connect.ConnectNotifyStateMachine;
import app.handoff5.PhoneConnStateMachine;
import app.projection.device.OneHopDeviceStatus;
import app.selrario.data.BluetoothSelraRioData;
import app.selrario.data.WifiSelraRioData;
import bluetooth.selrario.BluetoothAudioConnectManager;
import bluetooth.selrario.SelraRioDialogViewManager;
import bluetooth.selrario.SpeakerLaunchAppInfo;
import dragdrop.transfer.DragFileManager;
import handoff.sdk.AppInfo;
import handoff.sdk.AppRegistryListener;
import handoff.sdk.HandoffAppRegistry;
import handoff.selrario.WifiSelraRioViewManager;
import handoff4.PadCommonUtils;
import handoff6.PhoneConnectDetectView;
import handoff6.PhoneConnectFailView;
import handoff6.PhoneConnectView;
import handoff6.PhonePinInputView;
import util.CommUtils;
import util.LogUtils;
import util.MessageData;
import util.PairedDeviceStore;

/**
 * Static helpers shared by the connection, sink and UI code: logging, intent extras, capability
 * bits, sockets, connect-state notices and a few values the connection code keeps between calls.
 * Where another class already does the work, the member here hands over to it.
 */
public final class AppLogger {
    private static final String TAG = "Handoff-AppLogger";

    private static final String SDK_TAG = "HandoffSdkDelegate";

    /**
     * Which confirm UI is current: 0 the PC dialogs of PhoneConnStateMachine, 1 the pad dialogs of
     * ConnectNotifyStateMachine.
     */
    public static int confirmDeviceChange = 0;

    /**
     * 0 while no connection is being set up; the Bluetooth-off hint is sent only then.
     */
    public static int connectStatus = 0;

    public static int counter = 0;

    public static int connectFailCount = 0;

    public static int connectRetryCount = 0;

    public static boolean isConnecting = false;

    public static boolean isDialogAlive = false;

    public static int lastPairInfo;

    public static String logExtra;

    public static byte[] interConnAuthorData;

    public static int maxCount;

    /**
     * Largest payload sent directly; callers fall back to 1024 while this is not positive.
     */
    public static int maxDirectSendSize;

    /**
     * The record screen while it is shown; set in its onCreate and cleared in onDestroy.
     */
    public static RecordVideoActivity currentRecordActivity;

    public static SpeakerLaunchAppInfo speakerLaunchInfo;

    /**
     * Authorization feature switches of the PC manager, one per feature. Like
     * HandoffUtils.getAllPermissionFlags, every switch is on.
     */
    private static final byte[] PC_MANAGER_AUTHOR_FEATURES = new byte[]{1, 1, 1, 1, 1, 1};

    private AppLogger() {
    }

    // ---------------------------------------------------------------- logging

    public static void debug(String tag, String msg) {
        LogUtils.logDebug(tag, msg);
    }

    public static void info(String tag, String msg) {
        LogUtils.logInfo(tag, msg);
    }

    public static void warn(String tag, String msg) {
        LogUtils.logWarn(tag, msg);
    }

    public static void error(String tag, String msg) {
        LogUtils.logError(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        LogUtils.logVerbose(tag, msg);
    }

    /**
     * Debug trace of a peer id; the id is masked before it is logged.
     */
    public static void log(String peerId) {
        LogUtils.logDebug(TAG, "peer " + PadCommonUtils.maskMiddle(peerId));
    }

    /**
     * "method: " of the caller, used as a prefix for log lines.
     */
    public static String getCallerPrefix() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // 0 is getStackTrace, 1 this method, 2 the caller.
        return stack.length > 2 ? stack[2].getMethodName() + ": " : "";
    }

    public static void logConnectSuccess(String mac) {
        LogUtils.logInfo(TAG, "connect success, remote " + CommUtils.maskBtAddress(mac));
    }

    public static void logConnectFailure(String mac) {
        Log.e(TAG, "connect failure, remote " + CommUtils.maskBtAddress(mac));
    }

    // ---------------------------------------------------------------- strings and masking

    public static boolean isNullOrEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    public static boolean hasValue(String str) {
        return !TextUtils.isEmpty(str);
    }

    public static String maskDeviceId(String deviceId) {
        return PadCommonUtils.maskMiddle(deviceId);
    }

    /**
     * SHA-256 of the MAC, as stored for trusted devices.
     */
    public static String hashDeviceId(String mac) {
        return HandoffUtils.hashMacAddress(mac);
    }

    /**
     * True when the name has a dot that is not its first character, e.g. "a.txt" but not "readme"
     * or ".profile".
     */
    public static boolean hasExtension(String fileName) {
        return fileName != null && fileName.lastIndexOf('.') > 0;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" in the default locale, the form ReportManager parses back.
     */
    public static String formatTime(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(timeMillis));
    }

    /**
     * Index of the first occurrence of sequence in source, or -1. An empty sequence matches at 0.
     */
    public static int indexOf(byte[] source, byte[] sequence) {
        if (source == null || sequence == null) {
            return -1;
        }
        outer:
        for (int i = 0; i <= source.length - sequence.length; i++) {
            for (int j = 0; j < sequence.length; j++) {
                if (source[i + j] != sequence[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- intent extras

    /**
     * The string extra, or "" when the intent or name is missing or reading throws.
     */
    public static String getIntentExtra(Intent intent, String name) {
        return CollaborationUtils.readStringExtra(intent, name);
    }

    public static int getIntExtra(Intent intent, String name, int defaultValue) {
        return CollaborationUtils.readIntExtra(intent, name, defaultValue);
    }

    public static long getLongExtra(Intent intent, String name, long defaultValue) {
        if (intent == null || TextUtils.isEmpty(name)) {
            Log.e("HANDoff-IntentUtils", "getLongExtra, intent is null.");
            return defaultValue;
        }
        try {
            return intent.getLongExtra(name, defaultValue);
        } catch (Exception e) {
            Log.e("HANDoff-IntentUtils", "getLongExtra has exception, name is:" + name);
            return defaultValue;
        }
    }

    public static byte[] getByteArrayExtra(Intent intent, String name) {
        if (intent == null || TextUtils.isEmpty(name)) {
            Log.e("HANDoff-IntentUtils", "getByteArrayExtra, intent is null.");
            return null;
        }
        try {
            return intent.getByteArrayExtra(name);
        } catch (Exception e) {
            Log.e("HANDoff-IntentUtils", "getByteArrayExtra has exception, name is:" + name);
            return null;
        }
    }

    // ---------------------------------------------------------------- capability bits

    /**
     * Whether every bit of mask is set in value. side says whose bits value holds: 0 the peer's
     * as it reported them (device type, version or feature word), 1 the local device's.
     */
    public static boolean isFeatureEnabled(int side, long mask, long value) {
        boolean enabled = (value & mask) == mask;
        LogUtils.logDebug(TAG, "isFeatureEnabled side " + side + " mask " + mask + " : " + enabled);
        return enabled;
    }

    public static int getDeviceType() {
        return OneHopDeviceStatus.getRunningDeviceType();
    }

    public static int getFeatureFlags() {
        return OneHopDeviceStatus.getFeatureValue();
    }

    /**
     * Reader continuity value of this sink; bit 2 enables reader continuity.
     */
    public static int getSinkFlags() {
        return SystemPropertiesEx.getInt("hw_mc.multiscreen.padcollaboration.reader", 0);
    }

    /**
     * Web continuity value of this sink; bit 2 enables web continuity.
     */
    public static int getSinkStatus() {
        return SystemPropertiesEx.getInt("hw_mc.multiscreen.padcollaboration.web", 0);
    }

    /**
     * Whether the PC manager's authorization feature switches are all on.
     */
    public static boolean isAuthFeatureEnabled() {
        for (byte feature : PC_MANAGER_AUTHOR_FEATURES) {
            if (feature != 1) {
                return false;
            }
        }
        return true;
    }

    public static boolean getPcManagerFeature0() {
        return PC_MANAGER_AUTHOR_FEATURES[0] == 1;
    }

    public static boolean getPcManagerFeature1() {
        return PC_MANAGER_AUTHOR_FEATURES[1] == 1;
    }

    public static boolean getPcManagerFeature2() {
        return PC_MANAGER_AUTHOR_FEATURES[2] == 1;
    }

    public static boolean getPcManagerFeature3() {
        return PC_MANAGER_AUTHOR_FEATURES[3] == 1;
    }

    public static boolean getPcManagerFeature4() {
        return PC_MANAGER_AUTHOR_FEATURES[4] == 1;
    }

    public static boolean getPcManagerFeature5() {
        return PC_MANAGER_AUTHOR_FEATURES[5] == 1;
    }

    /**
     * Whether the data partition has room for length more bytes.
     */
    public static boolean hasEnoughSpace(int length) {
        return DragFileManager.getAvailableSpace(Environment.getDataDirectory().getPath()) > length;
    }

    // ---------------------------------------------------------------- displays

    public static int getDefaultDisplayId() {
        return Display.DEFAULT_DISPLAY;
    }

    /**
     * The display the user is working on, where continuity activities are launched.
     */
    public static int getDisplayId() {
        return com.huawei.android.pc.HwPCManagerEx.getFocusedDisplayId();
    }

    /**
     * The first presentation (virtual) display, or -1 when there is none.
     */
    public static int getVirtualDisplayId() {
        Context context = OneHopApplication.themeContext;
        if (context == null) {
            return -1;
        }
        DisplayManager displayManager = context.getSystemService(DisplayManager.class);
        if (displayManager == null) {
            return -1;
        }
        Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        return displays.length > 0 ? displays[0].getDisplayId() : -1;
    }

    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    private static DisplayMetrics getDisplayMetrics() {
        Context context = OneHopApplication.themeContext;
        return context != null ? context.getResources().getDisplayMetrics()
                : android.content.res.Resources.getSystem().getDisplayMetrics();
    }

    // ---------------------------------------------------------------- sockets

    public static void applySocketOptions(Socket socket) throws IOException {
        socket.setKeepAlive(true);
    }

    /**
     * A socket connected to host:port within 2000 ms, or null on failure. busiType names the
     * business in the log.
     */
    public static Socket connectSocket(String host, int port, String busiType) {
        Socket socket = new Socket();
        try {
            socket.setTcpNoDelay(true);
            applySocketOptions(socket);
            socket.connect(new InetSocketAddress(host, port), 2000);
            LogUtils.logInfo(TAG, "connectSocket success, busiType " + busiType);
            return socket;
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "connectSocket fail, busiType " + busiType);
            closeQuietly(socket);
            return null;
        }
    }

    public static void closeQuietly(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close socket IOException");
        }
    }

    // ---------------------------------------------------------------- keys

    /**
     * First part of the CBC key, 32 bytes as hex. A generated placeholder, like the resource parts.
     */
    public static String getSeedHex() {
        return "D85578126D7F393960C88671B0D27801DBBF0D0154EFC05E3EEDF7EEE0A88B3F";
    }

    /**
     * HKDF-SHA256 of key with nonce as salt, as long as key. Null when the key cannot be derived.
     */
    public static byte[] deriveAesKey(byte[] key, byte[] nonce) {
        try {
            return CollaborationUtils.deriveHkdfKey(key, nonce, new byte[0], key.length);
        } catch (InvalidKeyException | NoSuchAlgorithmException | IllegalArgumentException e) {
            Log.e(TAG, "deriveAesKey error");
            return null;
        }
    }

    // ---------------------------------------------------------------- data matrix encoding

    public static boolean isDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }

    public static boolean isExtendedAscii(char ch) {
        return ch >= 128 && ch <= 255;
    }

    private static boolean isNativeC40(char ch) {
        return ch == ' ' || isDigit(ch) || (ch >= 'A' && ch <= 'Z');
    }

    private static boolean isNativeText(char ch) {
        return ch == ' ' || isDigit(ch) || (ch >= 'a' && ch <= 'z');
    }

    private static boolean isX12TermSep(char ch) {
        return ch == '\r' || ch == '*' || ch == '>';
    }

    private static boolean isNativeX12(char ch) {
        return isX12TermSep(ch) || ch == ' ' || isDigit(ch) || (ch >= 'A' && ch <= 'Z');
    }

    private static boolean isNativeEdifact(char ch) {
        return ch >= ' ' && ch <= '^';
    }

    /**
     * Data Matrix look-ahead (ISO 16022 annex P): the encodation to use from startPos, 0 ASCII,
     * 1 C40, 2 Text, 3 X12, 4 EDIFACT, 5 Base256.
     */
    public static int lookAheadTest(CharSequence msg, int startPos, int currentMode) {
        int newMode = lookAheadTestIntern(msg, startPos, currentMode);
        if (currentMode == 3 && newMode == 3) {
            int endPos = Math.min(startPos + 3, msg.length());
            for (int i = startPos; i < endPos; i++) {
                if (!isNativeX12(msg.charAt(i))) {
                    return 0;
                }
            }
        } else if (currentMode == 4 && newMode == 4) {
            int endPos = Math.min(startPos + 4, msg.length());
            for (int i = startPos; i < endPos; i++) {
                if (!isNativeEdifact(msg.charAt(i))) {
                    return 0;
                }
            }
        }
        return newMode;
    }

    private static int lookAheadTestIntern(CharSequence msg, int startPos, int currentMode) {
        if (startPos >= msg.length()) {
            return currentMode;
        }
        float[] charCounts;
        if (currentMode == 0) {
            charCounts = new float[]{0, 1, 1, 1, 1, 1.25f};
        } else {
            charCounts = new float[]{1, 2, 2, 2, 2, 2.25f};
            charCounts[currentMode] = 0;
        }
        int charsProcessed = 0;
        byte[] mins = new byte[6];
        int[] intCharCounts = new int[6];
        while (true) {
            if (startPos + charsProcessed == msg.length()) {
                int min = findMinimums(charCounts, intCharCounts, mins);
                int minCount = 0;
                for (byte m : mins) {
                    minCount += m;
                }
                if (intCharCounts[0] == min) {
                    return 0;
                }
                if (minCount == 1) {
                    if (mins[5] > 0) {
                        return 5;
                    }
                    if (mins[4] > 0) {
                        return 4;
                    }
                    if (mins[2] > 0) {
                        return 2;
                    }
                    if (mins[3] > 0) {
                        return 3;
                    }
                }
                return 1;
            }
            char c = msg.charAt(startPos + charsProcessed);
            charsProcessed++;
            if (isDigit(c)) {
                charCounts[0] += 0.5f;
            } else if (isExtendedAscii(c)) {
                charCounts[0] = (float) Math.ceil(charCounts[0]) + 2.0f;
            } else {
                charCounts[0] = (float) Math.ceil(charCounts[0]) + 1.0f;
            }
            charCounts[1] += isNativeC40(c) ? 2.0f / 3.0f : isExtendedAscii(c) ? 8.0f / 3.0f : 4.0f / 3.0f;
            charCounts[2] += isNativeText(c) ? 2.0f / 3.0f : isExtendedAscii(c) ? 8.0f / 3.0f : 4.0f / 3.0f;
            charCounts[3] += isNativeX12(c) ? 2.0f / 3.0f : isExtendedAscii(c) ? 13.0f / 3.0f : 10.0f / 3.0f;
            charCounts[4] += isNativeEdifact(c) ? 3.0f / 4.0f : isExtendedAscii(c) ? 17.0f / 4.0f : 13.0f / 4.0f;
            charCounts[5]++;
            if (charsProcessed >= 4) {
                findMinimums(charCounts, intCharCounts, mins);
                int ascii = intCharCounts[0];
                int c40 = intCharCounts[1];
                int text = intCharCounts[2];
                int x12 = intCharCounts[3];
                int edifact = intCharCounts[4];
                int base256 = intCharCounts[5];
                if (ascii < min(base256, c40, text, x12, edifact)) {
                    return 0;
                }
                if (base256 < ascii || base256 + 1 < min(c40, text, x12, edifact)) {
                    return 5;
                }
                if (edifact + 1 < min(base256, c40, text, x12, ascii)) {
                    return 4;
                }
                if (text + 1 < min(base256, c40, edifact, x12, ascii)) {
                    return 2;
                }
                if (x12 + 1 < min(base256, c40, edifact, text, ascii)) {
                    return 3;
                }
                if (c40 + 1 < min(ascii, base256, edifact, text)) {
                    if (c40 < x12) {
                        return 1;
                    }
                    if (c40 == x12) {
                        int p = startPos + charsProcessed + 1;
                        while (p < msg.length()) {
                            char tc = msg.charAt(p);
                            if (isX12TermSep(tc)) {
                                return 3;
                            }
                            if (!isNativeX12(tc)) {
                                break;
                            }
                            p++;
                        }
                        return 1;
                    }
                }
            }
        }
    }

    private static int min(int first, int... rest) {
        int result = first;
        for (int value : rest) {
            result = Math.min(result, value);
        }
        return result;
    }

    private static int findMinimums(float[] charCounts, int[] intCharCounts, byte[] mins) {
        java.util.Arrays.fill(mins, (byte) 0);
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < 6; i++) {
            int current = (int) Math.ceil(charCounts[i]);
            intCharCounts[i] = current;
            if (min > current) {
                min = current;
                java.util.Arrays.fill(mins, (byte) 0);
            }
            if (min == current) {
                mins[i]++;
            }
        }
        return min;
    }

    // ---------------------------------------------------------------- connect state notices

    /**
     * Passes a connect status to the PC connect dialogs (PhoneConnStateMachine); reason is the
     * connect reason that status 5 carries.
     */
    public static void notifyPcConnectState(int status, String reason) {
        LogUtils.logInfo("handoff-ConnectStateManager", "notifyPcConnectState " + status);
        PhoneConnStateMachine.notifyDeviceStatus(status, reason);
    }

    /**
     * Passes a connect event to the pad connect dialogs (ConnectNotifyStateMachine).
     */
    public static void notifyPadConnectState(int event, String devAddress) {
        LogUtils.logInfo("handoff-ConnectStateManager", "notifyPadConnectState " + event);
        ConnectNotifyStateMachine.getInstance().sendMessage(event);
    }

    /**
     * A connect status goes to the pad connect dialogs while they run a connect (isConnecting),
     * else to the PC connect dialogs with pcReason.
     */
    private static void notifyConnectState(int status, String pcReason, String devAddress) {
        if (isConnecting) {
            notifyPadConnectState(status, devAddress);
        } else {
            notifyPcConnectState(status, pcReason);
        }
    }

    public static void notifyConnected(String devAddress) {
        notifyConnectState(4, devAddress, devAddress);
    }

    /**
     * Connected as the sink: connected, then the one-hop state.
     */
    public static void notifySinkConnected(String devAddress) {
        notifyPcConnectState(7, devAddress);
    }

    public static void notifyConnectFailed(Context context, String devAddress) {
        notifyConnectState(5, null, devAddress);
    }

    public static void notifyAuthFailed(String devAddress) {
        notifyConnectState(5, null, devAddress);
    }

    /**
     * A USB pairing that failed: the pad dialogs show the failure.
     */
    public static void notifyPrepareUsbEnv(String devAddress) {
        notifyPadConnectState(5, devAddress);
    }

    /**
     * A device update: sink intents go to the sink handler, the rest to the pad connect dialogs as
     * a detect event.
     */
    public static void subTag(Intent intent, SinkConnectionHandler sinkHandler) {
        if (sinkHandler != null && sinkHandler.isBusinessIntent(intent)) {
            sinkHandler.dispatchAction(intent);
            return;
        }
        ConnectNotifyStateMachine.getInstance().handleDeviceAction(intent, 1);
    }

    /**
     * A handoff tag read on this device; no sink path takes it here, so it is reported as not
     * handled.
     */
    public static boolean notifySink(MessageData deviceInfo) {
        LogUtils.logInfo(TAG, "notifySink: no sink handler for tag");
        return false;
    }

    public static void clearPairInfo(String mac) {
        PairedDeviceStore.removePairedDevice(mac);
    }

    /**
     * The connect alert content for showId: 1 detect, 2 connecting (confirm), 3 failed, 4
     * connecting, 5 connected, 6 Bluetooth of the PC off, 7 PIN; null for any other id.
     */
    public static View createDialogView(Context context, int showId, Intent intent, AlertDialog dialog,
            int orientation) {
        Optional<View> view;
        switch (showId) {
            case 1:
                view = new PhoneConnectDetectView(context, intent).inflateView(orientation);
                break;
            case 2:
                view = new PhoneConnectView(context, intent).inflateView(orientation);
                break;
            case 3:
                view = new PhoneConnectFailView(context, intent, 0).inflateView(orientation);
                break;
            case 4:
                view = new PhoneConnectView(context, intent, 2).inflateView(orientation);
                break;
            case 5:
                view = new PhoneConnectView(context, intent, 1).inflateView(orientation);
                break;
            case 6:
                view = new PhoneConnectFailView(context, intent, 1).inflateView(orientation);
                break;
            case 7:
                view = new PhonePinInputView(context, dialog).createAuthView(intent);
                break;
            default:
                Log.e(TAG, "createDialogView: unknown showId " + showId);
                return null;
        }
        return view.orElse(null);
    }

    // ---------------------------------------------------------------- handoff SDK apps

    /**
     * Records the app under "pkg type:type" and tells the registry listeners. Returns 0.
     */
    public static int registerApp(String packageName, int dataType) {
        String key = packageName + " type:" + dataType;
        synchronized (HandoffAppRegistry.appInfoLock) {
            HandoffAppRegistry.appInfoMap.put(key, new AppInfo(packageName));
        }
        LogUtils.logInfo(SDK_TAG, "HwHandoff registerApp:" + key);
        synchronized (HandoffAppRegistry.listenerLock) {
            for (Iterator iterator = HandoffAppRegistry.listeners.iterator(); iterator.hasNext();) {
                AppRegistryListener listener = (AppRegistryListener) iterator.next();
                if (listener != null) {
                    listener.onAppRegistered(packageName, dataType);
                }
            }
        }
        return 0;
    }

    /**
     * Sends data of dataType to a registered app through the system's handoff service, as
     * {"handoff_data_type":dataType,"para":data}. -1 when the app has not registered for the type
     * or the service refuses.
     */
    public static int notifyDataEvent(String packageName, int dataType, String data) {
        if (!HandoffAppRegistry.getInstance().getAppInfo(packageName, dataType).isPresent()) {
            Log.w(SDK_TAG, "notifyDataEvent: app not registered, type " + dataType);
            return -1;
        }
        JSONObject dataEvent = new JSONObject();
        try {
            dataEvent.put("handoff_data_type", dataType);
            if (data != null) {
                dataEvent.put("para", data);
            }
        } catch (JSONException e) {
            Log.e(SDK_TAG, "notifyDataEvent: param put error!");
            return -1;
        }
        LogUtils.logInfo(SDK_TAG, "HwHandoff notifyDataEvent type: " + dataType);
        try {
            EmcomManagerEx.getInstance().notifyHandoffDataEvent(packageName, dataEvent.toString());
            return 0;
        } catch (IllegalArgumentException e) {
            Log.e(SDK_TAG, "notifyHandoffDataEvent:IllegalArgumentException");
            return -1;
        }
    }

    // ---------------------------------------------------------------- audio and speaker

    /**
     * Bit 0 of the tag's first business flag byte marks a speaker that takes audio over Wi-Fi.
     */
    public static boolean isWifiCastFlag(byte[] businessFlags) {
        return businessFlags != null && businessFlags.length > 0 && (businessFlags[0] & 1) == 1;
    }

    /**
     * Wi-Fi audio cast runs over Wi-Fi Direct, so the phone must have it.
     */
    public static boolean isWifiCastSupported() {
        Context context = OneHopApplication.themeContext;
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
    }

    /**
     * The shared view manager is set up for Wi-Fi (2) first, so the connect screen gets its
     * callbacks and the Wi-Fi view has a manager to report to; while it refuses (an audio cast or
     * Bluetooth connect running), nothing is connected.
     */
    public static void startWifiSelraRio(WifiSelraRioData data) {
        if (!SelraRioViewManager.InstanceHolder.instance.init(OneHopApplication.themeContext, 2)) {
            return;
        }
        WifiSelraRioViewManager.ViewManagerHolder.instance.connectSelraRio(data);
    }

    /**
     * The shared view manager is set up for Bluetooth (1), which makes the dialog view the receiver
     * of the connect steps; the dialog view keeps the tag's data for the views it fills. While it
     * refuses (an audio cast or Bluetooth connect running), nothing is connected.
     */
    public static void startBluetoothSelraRio(BluetoothSelraRioData data) {
        if (!SelraRioViewManager.InstanceHolder.instance.init(OneHopApplication.themeContext, 1)) {
            return;
        }
        SelraRioDialogViewManager.Holder.mInstance.selraRioManager = data;
        SelraRioDialogViewManager.Holder.mInstance.createNotifyInfo(2);
        BluetoothAudioConnectManager manager = BluetoothAudioConnectManager.getInstance();
        manager.init(OneHopApplication.themeContext);
        manager.connectToAudio(data.getBtMacAddress());
    }

    /**
     * Opens the smart speaker page of the HiLink app with speakerLaunchInfo as its launch message.
     */
    public static void launchSpeakerApp(Context context) {
        SpeakerLaunchAppInfo info = speakerLaunchInfo;
        if (context == null || info == null) {
            Log.e(TAG, "launchSpeakerApp: context or launch info is null");
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.huawei.hilink.framework",
                "com.huawei.hilink.framework.fa.activity.FaSmartSpeakerActivity"));
        intent.putExtra("launchInfo", info.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent, ActivityOptions.makeBasic().toBundle());
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "launchSpeakerApp: activity not found");
        }
    }
}
