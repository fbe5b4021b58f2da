/*
 * Bridges the Android primary clip and a remote peer. Local clip changes enter
 * onPrimaryClipChanged, which drops the clip this class wrote itself and near-duplicate repeats,
 * then hands the text to the sendClipText hook. Incoming bytes go through handleReceivedData,
 * which decodes a TLV-encoded rich-text message and writes it as the new primary clip. The change
 * listener is removed around every clip write, and lastClipTimestamp records the written clip so
 * its late change callback is skipped. Most protocol steps are empty hooks for subclasses, and the
 * clipboard service can only be reached once context has been set.
 */
package com.huawei.naturalbase.service;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.message.tlv.ParserRegistry;
import app.message.tlv.RichTextMessage;
import app.parcel.Packable;
import app.parcel.ParcelWriter;
import app.parcel.ParcelChunk;
import app.clipboard.report.ClipBoardInfoEntry;
import app.clipboard.report.CopyFailedInfoEntry;
import app.clipboard.report.InfoReporter;

import com.huawei.naturalbase.jni.NaturalBaseTransport;
import com.huawei.naturalbase.jni.NaturalStore;
import com.huawei.naturalbase.jni.OnChangeCallBack;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Added to the platform clipboard as a primary-clip-changed listener by registerClipboardListener;
 * subclasses such as the managers built in NBClipboardManager fill in the empty hooks.
 */
public class HandoffClipboardManager
    implements ClipboardManager.OnPrimaryClipChangedListener {
    
    // reports that the expected sync message did not arrive in time
    public static Runnable syncTimeoutTask = () -> {
        CopyFailedInfoEntry copyFailedInfoEntry = new CopyFailedInfoEntry();
        copyFailedInfoEntry.failedReason = HandoffClipboardManager.WAIT_SYNC_MESSAGE_TIMEOUT;
        InfoReporter.getInstance().report(HandoffClipboardManager.COPY_FAILED_INFO, copyFailedInfoEntry);
    };

    /**
     * Invocation handler behind a dynamic proxy of a clip-read listener interface that is looked
     * up by name at run time; only calls to the method named onPrimaryClipGeted are forwarded, and
     * every other call returns null without action.
     */
    public class OnPrimaryClipGetedListenerProxy implements InvocationHandler {
        @Override
        public final Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
            Log.i(TAG, "OnPrimaryClipGetedListenerProxy invoke");
            if (!method.getName().equals(ON_PRIMARY_CLIP_GETED_METHOD)) {
                return null;
            }

            onPrimaryClipGeted();
            return null;
        }
    }

    private static final String TAG = "HandoffClipboardManager";

    /**
     * Eight ASCII characters, so it matches the exact eight-byte length test in
     * handleReceivedData.
     */
    private static final String NEED_REQUEST_DATA_CMD = "value_na";

    private static final String REQUEST_MODE_VALUE = "request_data";

    private static final String ON_PRIMARY_CLIP_GETED_METHOD = "onPrimaryClipGeted";

    private static final String CLIP_DATA_CHANGED_INFO = "enablePasteBtn";

    private static final String htmlNBSP = "&nbsp;";

    private static final String htmlAMP = "&amp;";

    /**
     * Alternation of four patterns: "<a>" with trailing whitespace, a tab, a carriage return, and
     * a newline followed by "</a>".
     */
    private static final String htmlHREF = "<a>\\s*|\\t|\\r|\\n</a>";

    private static final String WAIT_SYNC_MESSAGE_TIMEOUT = "wait for sync message timed out.";

    /**
     * Message type of rich-text messages; used both to pick the parser and to check the type of
     * the parsed result.
     */
    private static final int RICH_TEXT_ID = 513;

    private static final int CLIPBOARD_DATA_INFO = 16;

    private static final int COPY_FAILED_INFO = 32;

    private static final String HOST_DEFAULT = "default";

    private static final String HOST_HANDSET = "clipboard_data_android";

    private static final String HOST_PAD = "clipboard_data_pad";

    private static final String HOST_WIN = "clipboard_data_windows";

    /**
     * Must appear somewhere in the scenario string before its suffix is matched against PHONE, PAD
     * or PC.
     */
    private static final String SCENARIO_BINDER = "-";

    private static final String SCENARIO_PHONE = "PHONE";

    private static final String SCENARIO_PAD = "PAD";

    private static final String SCENARIO_PC = "PC";

    /**
     * Store given to the constructor; init in NBClipboardManager registers naturalChangeCallback
     * on it and deInit removes it, and both skip that step when it is null.
     */
    public NaturalStore naturalStore;

    /**
     * Start of a transfer in milliseconds; handleReceivedData reports the current time minus this
     * value as the cost, so while it is still 0 the cost equals the current epoch time.
     */
    public long sendStartTime = 0;

    public long lastSyncTime = 0;

    /**
     * Filled by getClipboardManager on the first successful lookup and reused afterwards.
     */
    public ClipboardManager clipboardManager = null;

    public Context context = null;

    /**
     * lastCheckTime and lastClipText hold the send time and the wrapped text of the last clip that
     * was sent, for the one-second duplicate check in onPrimaryClipChanged; both change only when
     * a clip is sent.
     */
    public long lastCheckTime = 0;

    /**
     * Timestamp of the clip this class wrote itself; a change callback whose clip carries the same
     * timestamp is skipped.
     */
    public long lastClipTimestamp = 0;

    public String lastClipText = null;

    /**
     * When set and reporting unavailable, local clip changes are not sent; NBClipboardManager sets
     * and clears it.
     */
    public Availability zenleNexCallback = null;

    /**
     * open or not
     */
    public boolean started = false;

    public OnPrimaryClipGetedListenerProxy primaryClipGetedListenerProxy =
        new OnPrimaryClipGetedListenerProxy();

    /**
     * Change callback registered on the store; with the default hooks both predicates return
     * false, so handleChangedData runs on every change while started.
     */
    public OnChangeCallBack naturalChangeCallback = new OnChangeCallBack() {
        /**
         * Receive message whether data is changed
         */
        @Override
        public void onStatusChange(HashMap<String, byte[]> added,
                                   HashMap<String, byte[]> deleted,
                                   HashMap<String, byte[]> updated) {
            // Changes arriving while stopped are dropped entirely, including the notifyDataChanged
            // call.
            if (!started) {
                return;
            }
            // handleChangedData runs only when the change is neither ignored nor claimed by
            // shouldHandleChange; notifyDataChanged runs in every case. The updated map is not
            // passed on.
            if (!shouldIgnoreChange(added, deleted)) {
                if (!shouldHandleChange(added, deleted)) {
                    handleChangedData(added, deleted);
                }
            }
            notifyDataChanged(added, deleted);
        }
    };

    /**
     * Hook; returning true skips handleChangedData for this change, but notifyDataChanged still
     * runs.
     */
    public boolean shouldIgnoreChange(HashMap<String, byte[]> added,
                                      HashMap<String, byte[]> deleted) {
        return false;
    }

    /**
     * handle the changed data
     */
    public boolean handleChangedData(HashMap<String, byte[]> added,
                                     HashMap<String, byte[]> deleted) {
        return false;
    }

    /**
     * Hook; returning true means handleChangedData is not called for this change.
     */
    public boolean shouldHandleChange(HashMap<String, byte[]> added,
                                      HashMap<String, byte[]> deleted) {
        return false;
    }

    /**
     * called after every change notification while started
     */
    public void notifyDataChanged(HashMap<String, byte[]> added,
                                  HashMap<String, byte[]> deleted) {
    }

    /**
     * context must still be assigned before any clipboard call, because getClipboardManager
     * returns empty while it is null.
     */
    public HandoffClipboardManager(NaturalStore naturalStore) {
        this.naturalStore = naturalStore;
    }

    public void onStateChanged() {
    }

    public void onDeviceStatusChanged(boolean isConnectOK, String device) {
    }

    /**
     * called with the text of a new local primary clip
     */
    public void sendClipText(String lastClipText) {
    }

    /**
     * called when the framework reports that the primary clip was read
     */
    public void onPrimaryClipGeted() {
    }

    public void onTransferEvent(String scenario) {
    }

    /**
     * Hook called by handleReceivedData with "request_data" for every buffer that is not the
     * request command.
     */
    public void onRequestData(String scenario) {
    }

    /**
     * dynamic set wait time
     *
     * @param manager clipboardManager
     * @param waitTime in seconds
     */
    public static void setClipboardWaitTime(ClipboardManager manager, int waitTime) {
        // getDeclaredMethod searches only the runtime class of manager, not its superclasses; when
        // the method is absent or its call fails, the error is logged and the wait time stays as
        // it was.
        try {
            Method setClipboardGetWaitTimeMethod =
                manager.getClass().getDeclaredMethod("setGetWaitTime", int.class);
            setClipboardGetWaitTimeMethod.invoke(manager, waitTime);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException
            | IllegalArgumentException | InvocationTargetException exception) {
            Log.e(TAG, "setGetWaitTime e:" + exception.getMessage());
        }
    }

    @Override
    public final void onPrimaryClipChanged() {
        // A change whose clip timestamp equals lastClipTimestamp is the clip this class wrote in
        // handleReceivedData or resetPrimaryClip, so it returns early; a null description counts
        // as a new clip.
        Optional<ClipboardManager> clipboardManager = getClipboardManager();
        boolean isCallbackMultipleTimes = false;
        if (!clipboardManager.isPresent()) {
            Log.w(TAG, "clipDescription is not available.");
        } else {
            ClipDescription clipDescription = clipboardManager.get().getPrimaryClipDescription();
            if (clipDescription != null) {
                isCallbackMultipleTimes = lastClipTimestamp == clipDescription.getTimestamp();
            }
        }
        if (isCallbackMultipleTimes) {
            return;
        }

        // The clip-read listener is removed before the other checks, even when the change is later
        // dropped as unavailable or duplicate.
        reflectRemovePrimaryClipGetedListener();
        Log.v(TAG, "on primary clip data changed");
        if (zenleNexCallback != null && !zenleNexCallback.isAvailable()) {
            Log.w(TAG, "ClipboardManager function is not available.");
            return;
        }
        String clipData = null;

        // Only the first item is read. HTML wins over plain text when both exist, and the string
        // carries a T: or H: marker, so a text clip and an HTML clip with the same content never
        // compare equal.
        if (getClipboardManager().isPresent()) {
            ClipboardManager clipboard = getClipboardManager().get();
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                ClipData.Item item = clip.getItemAt(0);
                CharSequence text = item.getText();
                String html = item.getHtmlText();
                if (text != null || html != null) {
                    clipData = "ClipData.Item { T:" + text + " }";
                    if (html != null) {
                        clipData = "ClipData.Item { H:" + html + " }";
                    }
                }
            }
        }

        // an empty clip is treated like a duplicate and not sent
        boolean bCheckDuplicate = true;
        // A clip is sent when nothing was sent before, when it differs from the last sent text, or
        // when at least 1000 ms have passed since the last send. Example: "x" sent at t=0, then
        // "x" again at t=400 is dropped and lastCheckTime stays 0, so "x" at t=1100 is sent.
        if (!TextUtils.isEmpty(clipData)) {
            Log.v(TAG, "check duplicate action.");
            long curCheckTime = System.currentTimeMillis();
            long distance = curCheckTime - lastCheckTime;
            if (TextUtils.isEmpty(lastClipText)) {
                lastCheckTime = curCheckTime;
                lastClipText = clipData;
                bCheckDuplicate = false;
            } else if ((distance >= 1000) || !(lastClipText.equals(clipData))) {
                lastCheckTime = curCheckTime;
                lastClipText = clipData;
                bCheckDuplicate = false;
            }
        }
        if (bCheckDuplicate) {
            return;
        }

        // Passes the wrapped string with its T: or H: marker, not the raw clip text.
        sendClipText(lastClipText);
    }

    /**
     * Only the values 2 and 1 change the wait time, to 2 and 8 respectively; any other value, or a
     * missing clipboard service, leaves it unchanged.
     */
    public final void onReceiveNotSupportTransFer(int isSupport) {
        Log.i(TAG, "onReceiveNotSupportTransFer isSupport : " + isSupport);
        if (!getClipboardManager().isPresent()) {
            Log.i(TAG, "ClipboardManager is not present");
            return;
        }
        ClipboardManager manager = getClipboardManager().get();
        if (isSupport == 2) {
            setClipboardWaitTime(manager, 2);
        }
        if (isSupport == 1) {
            setClipboardWaitTime(manager, 8);
        }
    }

    public final boolean handleReceivedData(byte[] buffer) {
        boolean needRequestData = false;

        // A buffer of exactly eight bytes whose UTF-8 text equals NEED_REQUEST_DATA_CMD returns
        // false without parsing; any other buffer first triggers onRequestData and is then
        // decoded.
        if ((buffer.length == 8)
            && (new String(buffer, StandardCharsets.UTF_8).equals(NEED_REQUEST_DATA_CMD))) {
            needRequestData = true;
        }

        if (!needRequestData) {
            onRequestData(REQUEST_MODE_VALUE);
        } else {
            return false;
        }
        Log.i(TAG, "on receive notification from hash. Buffer length = " + buffer.length);
        ParserRegistry registry = ParserRegistry.getInstance();
        ParcelWriter message = new ParcelWriter();
        message.messageType = RICH_TEXT_ID;
        // split the buffer into tag / variable-length size / value items
        int end = buffer.length;
        ArrayList<ParcelChunk> items = new ArrayList<>(end);
        List<ParcelChunk> parsedItems = items;
        int pos = 0;
        while (pos < end) {
            int tag = buffer[pos] & 0xff;
            // A tag as the final byte, with no length after it, empties the whole message rather
            // than keeping the items parsed so far.
            if (++pos >= end) {
                Log.e("TlvUtils", "Unknown Message Analysis TLV Failed");
                parsedItems = Collections.emptyList();
                break;
            }
            int valueLength = 0;
            byte lengthByte;
            boolean lengthValid = true;
            do {
                // Before each multiply by 128, the running length is compared with the bytes left
                // divided by 128, so a length that cannot fit in the buffer fails early and the
                // int cannot overflow; running out of bytes mid-length also fails.
                if (pos >= end || valueLength > (end - pos) / 128) {
                    lengthValid = false;
                    break;
                }
                lengthByte = buffer[pos];
                pos++;
                valueLength = valueLength * 128 + (lengthByte & 0x7f);
            } while ((lengthByte & 0x80) != 0);
            // Any failure replaces the result with an empty list, and that empty list is what the
            // parser receives.
            if (!lengthValid || valueLength > end - pos) {
                Log.e("TlvUtils", "Unknown Message Analysis TLV Failed");
                parsedItems = Collections.emptyList();
                break;
            }
            int next = pos + valueLength;
            ParcelChunk item;
            // Tags with the top bit set, and zero-length values, are stored with a null value; the
            // cursor still skips valueLength bytes in both cases.
            if (valueLength != 0 && (tag & 0x80) == 0) {
                byte[] value = new byte[valueLength];
                System.arraycopy(buffer, pos, value, 0, valueLength);
                item = new ParcelChunk(tag, value);
            } else {
                item = new ParcelChunk(tag, null);
            }
            items.add(item);
            pos = next;
        }
        message.currentChunk = parsedItems;
        // The parser is found by the message type set above; the result must also be a
        // RichTextMessage carrying that type, otherwise false is returned.
        Packable.Unpacker<?> parser = registry.getParser(message.messageType);
        Optional<Packable> modelOptional;
        if (parser == null) {
            modelOptional = Optional.empty();
        } else {
            modelOptional = Optional.of(parser.unpack(message));
        }
        if (!modelOptional.isPresent()) {
            Log.w(TAG, "modelOptional is null.");
            return false;
        }
        Packable proto = modelOptional.get();
        if (!(proto instanceof RichTextMessage)
            || proto.messageType != RICH_TEXT_ID) {
            Log.w(TAG, "receive invalid parcelable id. id=" + proto.messageType);
            return false;
        }
        RichTextMessage richTextMessage = (RichTextMessage) proto;
        int bufferLength = buffer.length;
        String text;
        String html = null;
        // When complete is set, html and source are used and an HTML clip is built; otherwise only
        // text is used and a plain clip is built.
        boolean isRichType = richTextMessage.complete;
        if (isRichType) {
            html = richTextMessage.html;
            text = richTextMessage.source;
        } else {
            text = richTextMessage.text;
        }

        // The change listener is off during the write, so this clip is not sent back; it is added
        // again at the end whether or not a clipboard was found.
        unregisterClipboardListener();
        // set clip text or html
        ClipData clipData = null;
        if (isRichType) {
            // An HTML clip with no source text gets a plain fallback from stripHtml, which is
            // empty for empty HTML.
            if (TextUtils.isEmpty(text)) {
                text = stripHtml(html);
            }
            clipData = ClipData.newHtmlText("handoff clipboard", text, html);
        } else {
            clipData = ClipData.newPlainText("handoff clipboard", text);
        }

        Optional<ClipboardManager> clipboardManager = getClipboardManager();
        if (clipData != null && clipboardManager.isPresent()) {
            Log.i(TAG, "ClipboardManager set primart clip.");
            clipboardManager.get().setPrimaryClip(clipData);
            ClipDescription clipDescription = clipboardManager.get().getPrimaryClipDescription();
            if (clipDescription != null) {
                // Storing the new clip's timestamp lets onPrimaryClipChanged skip the callback for
                // this write.
                lastClipTimestamp = clipDescription.getTimestamp();
            }
            // Statistics:clipboard transmission
            long fileSize = bufferLength;
            long costTime = System.currentTimeMillis() - sendStartTime;
            String scenario = NaturalBaseTransport.getInstance().getScenarios();
            ClipBoardInfoEntry clipBoardInfoEntry = new ClipBoardInfoEntry();
            clipBoardInfoEntry.costTime = costTime;
            clipBoardInfoEntry.fileSize = fileSize;
            clipBoardInfoEntry.scenario = scenario;
            String host = HOST_DEFAULT;
            // The host is chosen by suffix only when the scenario contains "-"; for example "X-PC"
            // gives HOST_WIN, while an empty scenario or one without "-" keeps HOST_DEFAULT.
            if (!TextUtils.isEmpty(scenario) && scenario.contains(SCENARIO_BINDER)) {
                if (scenario.endsWith(SCENARIO_PHONE)) {
                    host = HOST_HANDSET;
                } else if (scenario.endsWith(SCENARIO_PAD)) {
                    host = HOST_PAD;
                } else if (scenario.endsWith(SCENARIO_PC)) {
                    host = HOST_WIN; // receive data from pc
                }
            }
            clipBoardInfoEntry.host = host;
            InfoReporter.getInstance().report(CLIPBOARD_DATA_INFO,
                clipBoardInfoEntry);
        }

        registerClipboardListener();
        return true;
    }

    /**
     * reflex add OnPrimaryClipGetedListener
     */
    public final void reflectAddPrimaryClipGetedListener() {
        if (!getClipboardManager().isPresent()) {
            return;
        }
        // Sets the wait time to 8 on every add, replacing a value of 2 set earlier by
        // onReceiveNotSupportTransFer.
        setClipboardWaitTime(getClipboardManager().get(), 8);
        ClipboardManager clipboardManager = getClipboardManager().get();
        Object invoke = null;

        try {
            // The listener interface and the add method are resolved at run time; when either is
            // missing, the exception is logged and nothing is added.
            Class<?> listenerClass =
                Class.forName("android.content.ClipboardManager$OnPrimaryClipGetedListener");
            Method addPrimaryClipGetedListener =
                ClipboardManager.class.getMethod("addPrimaryClipGetedListener", listenerClass);
            ClassLoader classLoader = HandoffClipboardManager.class.getClassLoader();
            Object proxy = null;
            // With a null class loader no proxy is built, and null is passed to the add method.
            if (classLoader != null) {
                Class[] clazzArray = {listenerClass};
                proxy =
                    Proxy.newProxyInstance(classLoader, clazzArray, primaryClipGetedListenerProxy);
            }
            if (addPrimaryClipGetedListener != null) {
                invoke = addPrimaryClipGetedListener.invoke(clipboardManager, proxy);
            }

            if (invoke == null) {
                Log.e(TAG, "addPrimaryClipGetedListener ERROR: invoke is null");
            }
            // A result that is not a Boolean is logged as false.
            Log.i(TAG, "reflectAddPrimaryClipGetedListener isSuccess :"
                + ((invoke instanceof Boolean) ? (Boolean) invoke : false));
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
            | InvocationTargetException exception) {
            Log.e(TAG, "reflectAddPrimaryClipGetedListener exception: " +
                exception.getMessage());
        }
    }

    /**
     * reflex removePrimaryClipGetedListener
     */
    public final void reflectRemovePrimaryClipGetedListener() {
        if (!getClipboardManager().isPresent()) {
            return;
        }
        ClipboardManager clipboardManager = getClipboardManager().get();
        Object invoke = null;
        try {
            // The parameterless remove method is looked up on the runtime class only; any failure
            // is logged and otherwise ignored.
            Method method =
                clipboardManager.getClass().getDeclaredMethod("removePrimaryClipGetedListener");
            invoke = method.invoke(clipboardManager);
            Log.i(TAG, "reflectRemovePrimaryClipGetedListener isSuccess:"
                + ((invoke instanceof Boolean) ? (Boolean) invoke : false));
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException
            | IllegalArgumentException | InvocationTargetException exception) {
            Log.e(TAG, "reflectRemovePrimaryClipGetedListener e:" + exception.getMessage());
        }
    }

    /**
     * Does nothing when the clipboard service cannot be obtained.
     */
    public final void unregisterClipboardListener() {
        if (getClipboardManager().isPresent()) {
            ClipboardManager clipboardManager = getClipboardManager().get();
            clipboardManager.removePrimaryClipChangedListener(this);
        }
    }

    /**
     * Writes the clip again so that a fresh change occurs. With no clip, a single-space text clip
     * labelled CLIP_DATA_CHANGED_INFO is written; otherwise the current clip is set again. In both
     * cases its timestamp is stored so onPrimaryClipChanged does not send it, and the change
     * listener is off during the write.
     */
    public final void resetPrimaryClip() {
        unregisterClipboardListener();
        Optional<ClipboardManager> clipboardManager = getClipboardManager();
        if (clipboardManager.isPresent()) {
            if (!clipboardManager.get().hasPrimaryClip()) {
                ClipData clipData = ClipData.newPlainText(CLIP_DATA_CHANGED_INFO, " ");
                clipboardManager.get().setPrimaryClip(clipData);
                ClipDescription clipDescription = clipboardManager.get().getPrimaryClipDescription();
                if (clipDescription != null) {
                    lastClipTimestamp = clipDescription.getTimestamp();
                }
            } else {
                ClipData primaryClip = clipboardManager.get().getPrimaryClip();
                if (primaryClip != null) {
                    clipboardManager.get().setPrimaryClip(primaryClip);
                    ClipDescription clipDescription = clipboardManager.get().getPrimaryClipDescription();
                    if (clipDescription != null) {
                        lastClipTimestamp = clipDescription.getTimestamp();
                    }
                } else {
                    Log.e(TAG, "current device clipdata is null");
                }
            }
        }
        registerClipboardListener();
    }

    /**
     * remove html label
     */
    private String stripHtml(String source) {
        // Null or empty input returns an empty string, and the result is trimmed. Because tags are
        // already removed, the htmlHREF pass only deletes tab and carriage-return characters.
        if (TextUtils.isEmpty(source)) {
            Log.w("HtmlParser", "stripHtml inputString is null !");
            return "";
        }
        // Tags go first. &amp; is decoded last so "&amp;nbsp;" ends as the literal "&nbsp;" rather
        // than a line break. Example: "<b>a&amp;b</b>" becomes "a&b".
        return source.replaceAll("</?[^>]+>", "").replaceAll(htmlHREF, "")
            .replaceAll(htmlNBSP, System.lineSeparator()).replaceAll(htmlAMP, "&").trim();
    }

    /**
     * Does nothing without a clipboard service. handleReceivedData and resetPrimaryClip call it
     * after their writes, and the manager's start calls it once.
     */
    public final void registerClipboardListener() {
        if (getClipboardManager().isPresent()) {
            ClipboardManager clipboardManager = getClipboardManager().get();
            clipboardManager.addPrimaryClipChangedListener(this);
        }
    }

    /**
     * report clipboard transfer statistics
     */
    public final void sendClipboardData(long fileSize, long costTime) {
        // Unlike handleReceivedData, this picks the host only from whether the transport is the
        // sink: HOST_PAD if so, HOST_HANDSET otherwise.
        ClipBoardInfoEntry clipBoardInfoEntry = new ClipBoardInfoEntry();
        clipBoardInfoEntry.costTime = costTime;
        clipBoardInfoEntry.fileSize = fileSize;
        String host = HOST_HANDSET;
        if (NaturalBaseTransport.getInstance().isSink()) {
            host = HOST_PAD;
        }
        clipBoardInfoEntry.host = host;
        clipBoardInfoEntry.scenario = NaturalBaseTransport.getInstance().getScenarios();
        InfoReporter.getInstance().report(CLIPBOARD_DATA_INFO, clipBoardInfoEntry);
    }

    /**
     * Returns empty when context is null or the service is not a ClipboardManager; otherwise the
     * first ClipboardManager found is cached and returned on later calls.
     */
    public final Optional<ClipboardManager> getClipboardManager() {
        if (context == null) {
            Log.i(TAG, "mContext is null");
            return Optional.empty();
        }
        Object service = context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            if (service instanceof ClipboardManager) {
                clipboardManager = (ClipboardManager) service;
            } else {
                return Optional.empty();
            }
        }

        return Optional.of(clipboardManager);
    }
}
