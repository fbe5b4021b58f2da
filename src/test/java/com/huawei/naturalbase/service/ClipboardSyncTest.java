/*
 * Checks clipboard sync in both directions with NBClipboardManager2. On the sender, a clipboard
 * change stores the encoded text under "clipboard_data_android" and "copy_status_android_txt"
 * under "copy_status" in a recording store. On a second instance, the same bytes arrive under
 * "clipboard_data_windows" through naturalChangeCallback. The test expects that instance to decode
 * them and replace whatever the clipboard held.
 */
package com.huawei.naturalbase.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.huawei.naturalbase.jni.NaturalStore;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClipboardSyncTest {
    /** The shared store (native off the phone): keeps what the clipboard code puts into it. */
    static final class RecordingStore extends NaturalStore {
        /**
         * The map keeps the last value for each key, and the test reads only one value per key.
         */
        final HashMap<String, byte[]> puts = new HashMap<>();

        @Override
        public void putByteArrayLocalOnly(String key, byte[] value) {
            puts.put(key, value);
        }

        @Override
        public void putString(String key, String value) {
            // Strings are stored with the default charset, the same one the status assertion
            // decodes with.
            puts.put(key, value.getBytes());
        }

        @Override
        public void remove(String key) {
        }
    }

    @Test
    public void copiedTextIsEncodedForThePeerAndDecodedBackIntoTheClipboard() {
        Application app = RuntimeEnvironment.getApplication();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        RecordingStore store = new RecordingStore();
        NBClipboardManager2 sender = new NBClipboardManager2(store);
        sender.context = app;
        sender.lastClipTimestamp = -1;
        clipboard.setPrimaryClip(ClipData.newPlainText("copy", "hello peer"));
        // The change callback is called directly, as the clipboard listener would call it.
        sender.onPrimaryClipChanged();

        byte[] sent = store.puts.get("clipboard_data_android");
        assertNotNull(sent);
        assertEquals("copy_status_android_txt", new String(store.puts.get("copy_status")));

        // Different text is placed on the clipboard, so the final assertion can only pass if the
        // receiver overwrote it.
        clipboard.setPrimaryClip(ClipData.newPlainText("copy", "something else"));
        NBClipboardManager2 receiver = new NBClipboardManager2(null);
        receiver.context = app;
        // The receiver has no store and is marked started directly, without going through its
        // start path.
        receiver.started = true;
        HashMap<String, byte[]> changed = new HashMap<>();
        // The bytes the Android side produced are offered under the Windows key, the one the
        // receiver reads from the peer.
        changed.put("clipboard_data_windows", sent);
        // The other two change maps are empty, so only the clipboard data drives this call.
        receiver.naturalChangeCallback.onStatusChange(changed, new HashMap<>(), new HashMap<>());

        assertTrue(clipboard.hasPrimaryClip());
        assertEquals("hello peer", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
