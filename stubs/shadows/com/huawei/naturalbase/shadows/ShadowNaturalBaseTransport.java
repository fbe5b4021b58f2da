// Stands in for the natural-base library (naturalbase_jni) behind NaturalBaseTransport: the sync of store changes with the peers online.
package com.huawei.naturalbase.shadows;

import android.util.Log;

import com.huawei.naturalbase.jni.NaturalBaseTransport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A sync message carries one store's changed entries: the store id, the entry count, then each key
 * with its value length and bytes (length -1: the key was removed). It goes out through the
 * transport's sendData to every peer online, from a thread of its own as the library's would;
 * one received through receiverCallback is applied to the open store of that id.
 */
@Implements(NaturalBaseTransport.class)
public class ShadowNaturalBaseTransport {
    private static final String TAG = "NaturalBaseStub";

    private static final Set<String> onlinePeers = new LinkedHashSet<>();

    private static final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "NaturalBaseSync");
        thread.setDaemon(true);
        return thread;
    });

    /** A decoded sync message. */
    public static final class SyncMessage {
        public String storeId;
        /** Value null: the key was removed. */
        public final Map<String, byte[]> entries = new LinkedHashMap<>();
    }

    public static byte[] encode(String storeId, Map<String, byte[]> entries) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(storeId);
            out.writeInt(entries.size());
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.writeUTF(entry.getKey());
                byte[] value = entry.getValue();
                out.writeInt(value == null ? -1 : value.length);
                if (value != null) {
                    out.write(value);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Null when the bytes are not a sync message. */
    public static SyncMessage decode(byte[] data, int length) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, length))) {
            SyncMessage message = new SyncMessage();
            message.storeId = in.readUTF();
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                int valueLength = in.readInt();
                byte[] value = null;
                if (valueLength >= 0) {
                    value = new byte[valueLength];
                    in.readFully(value);
                }
                message.entries.put(key, value);
            }
            return message;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Sends the entries of a store to every peer online. */
    static void sync(String storeId, Map<String, byte[]> entries) {
        List<String> peers;
        synchronized (onlinePeers) {
            peers = new ArrayList<>(onlinePeers);
        }
        if (peers.isEmpty()) {
            return;
        }
        byte[] data = encode(storeId, entries);
        sender.execute(() -> {
            for (String peer : peers) {
                boolean sent = ReflectionHelpers.callInstanceMethod(NaturalBaseTransport.getInstance(), "sendData",
                        ClassParameter.from(byte[].class, data), ClassParameter.from(int.class, data.length),
                        ClassParameter.from(String.class, peer));
                if (!sent) {
                    Log.w(TAG, "sync of store " + storeId + " was not sent");
                }
            }
        });
    }

    @Implementation
    protected void receiverCallback(byte[] data, int dataType) {
        SyncMessage message = data == null ? null : decode(data, Math.min(dataType, data.length));
        ShadowNaturalBase.Store store = message == null ? null : ShadowNaturalBase.openStore(message.storeId);
        if (store == null) {
            Log.w(TAG, "received data for no open store");
            return;
        }
        HashMap<String, byte[]> added = new HashMap<>();
        HashMap<String, byte[]> updated = new HashMap<>();
        HashMap<String, byte[]> deleted = new HashMap<>();
        synchronized (store) {
            for (Map.Entry<String, byte[]> entry : message.entries.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue() == null) {
                    byte[] old = store.entries.remove(key);
                    if (old != null) {
                        deleted.put(key, old);
                    }
                } else {
                    byte[] old = store.entries.put(key, entry.getValue());
                    (old == null ? added : updated).put(key, entry.getValue());
                }
            }
        }
        store.notifyChange(added, updated, deleted);
    }

    @Implementation
    protected void connectStatusCallback(boolean isOnline, String peerUdid) {
        synchronized (onlinePeers) {
            if (isOnline) {
                onlinePeers.add(peerUdid);
            } else {
                onlinePeers.remove(peerUdid);
            }
        }
    }
}
