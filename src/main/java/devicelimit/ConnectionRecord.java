/*
 * Hands out channel ids from a fixed pool and keeps, for each id, a device adapter and a table of
 * model channels keyed by service id. allocateChannel takes the next free id and creates an empty
 * record. setDeviceAdapter and setModelChannel fill that record in, and deleteModelChannel empties
 * it. Each accessor first checks that the id was allocated, then logs and returns null or does
 * nothing if it was not.
 */
package devicelimit;

import android.util.Log;

import app.handoff.channel.ModelChannel;
import app.onehop.handoff.HandoffChannelAdapter;
import app.brarilia.BrariLia;
import util.HexUtils;

import java.util.HashMap;
import java.util.LinkedList;

public final class ConnectionRecord {

    private static final String TAG = "Handoff-ConnectionRecord";

    /**
     * The constructor queues ids 1 to 100, so the first 100 allocations succeed; ids 0 and -1 are
     * never issued, and -1 serves as the failure value that ConnectionManager checks for.
     */
    private static final int MAX_ID = 100;

    public static final class ChannelRecord {

        public static final class ModelChannelHolder {
            public ModelChannel channel;
        }

        /**
         * Keyed by BrariLia.readUnsigned24 of the service id, so service ids that read to the same
         * value share one entry.
         */
        public HashMap<Integer, ModelChannelHolder> modelChannels = new HashMap<Integer, ModelChannelHolder>();
        /**
         * Null until setDeviceAdapter runs for this id, so getDeviceAdapter returns null right
         * after allocation.
         */
        public HandoffChannelAdapter deviceAdapter;
    }

    public HashMap<Integer, ChannelRecord> channelRecords = new HashMap<Integer, ChannelRecord>();
    /**
     * Used as a FIFO queue: poll takes the head, so a fresh record hands out 1, 2, 3 and so on in
     * order.
     */
    public LinkedList<Integer> freeIds = new LinkedList<Integer>();

    public ConnectionRecord() {
        for (int i = 1; i <= MAX_ID; i++) {
            freeIds.offer(i);
        }
    }

    /**
     * Returns the next free id with a new record that has no adapter and no model channels, or -1
     * once all 100 ids are taken.
     */
    public final int allocateChannel(String devId) {
        if (freeIds.isEmpty()) {
            Log.e(TAG, "insufficient records");
            return -1;
        }
        int id = freeIds.poll();
        ChannelRecord cm = new ChannelRecord();
        channelRecords.put(id, cm);
        Log.i(TAG, "create channel id " + id);
        return id;
    }

    public final HandoffChannelAdapter getDeviceAdapter(int id) {
        // Tells an id that was never allocated apart from one mapped to null; allocateChannel
        // always stores a new record, never null.
        if (!channelRecords.containsKey(id)) {
            Log.e(TAG, "getDeviceAdapter: illegal channel id " + id + ", record " + this + ", mRecords " + channelRecords);
            return null;
        }
        ChannelRecord data = channelRecords.get(id);
        if (data == null) {
            Log.e(TAG, "getDeviceAdapter: null data, channel id " + id);
            return null;
        }
        Log.d(TAG, "getDeviceAdapter: channel id " + id + ", mRecords " + channelRecords);
        return data.deviceAdapter;
    }

    public final ModelChannel getModelChannel(int id, byte[] serviceId) {
        if (!channelRecords.containsKey(id)) {
            Log.e(TAG, "getModelChannel: illegal channel id " + id);
            return null;
        }
        ChannelRecord data = channelRecords.get(id);
        if (data == null) {
            Log.e(TAG, "getModelChannel: null data, channel id " + id);
            return null;
        }
        int sid = BrariLia.readUnsigned24(serviceId);
        if (!data.modelChannels.containsKey(sid)) {
            Log.e(TAG, "getModelChannel: can't find serviceId " + HexUtils.bytesToHexAll(serviceId) + " on channel id " + id);
            return null;
        }
        // A holder with a null channel passes this check, and the method then returns null from
        // the final line.
        if (data.modelChannels.get(sid) == null) {
            Log.e(TAG, "getModelChannel: no model channel, serviceId " + HexUtils.bytesToHexAll(serviceId) + " on channel id " + id);
            return null;
        }
        return data.modelChannels.get(sid).channel;
    }

    public final void setDeviceAdapter(int id, HandoffChannelAdapter adapter) {
        if (!channelRecords.containsKey(id)) {
            Log.e(TAG, "setDeviceAdapter: illegal channel id " + id);
            return;
        }
        ChannelRecord data = channelRecords.get(id);
        if (data == null) {
            Log.e(TAG, "setDeviceAdapter: null data, channel id " + id);
            return;
        }
        Log.i(TAG, "setDeviceAdapter: channel id " + id + ", adapter " + adapter
                                + ", record " + this + ", mRecords " + channelRecords);
        data.deviceAdapter = adapter;
        return;
    }

    public void setModelChannel(int id, byte[] serviceId, ModelChannel channel) {
        if (!channelRecords.containsKey(id)) {
            Log.e(TAG, "setModelChannel: illegal channel id " + id);
            return;
        }
        ChannelRecord data = channelRecords.get(id);
        if (data == null) {
            Log.e(TAG, "setModelChannel: null data, channel id " + id);
            return;
        }
        int sid = BrariLia.readUnsigned24(serviceId);
        // A holder is created the first time a key is used; later calls with a service id that
        // reads to the same key overwrite the channel inside the existing holder, so the earlier
        // model is replaced.
        if (!data.modelChannels.containsKey(sid)) {
            ChannelRecord.ModelChannelHolder holder = new ChannelRecord.ModelChannelHolder();
            data.modelChannels.put(sid, holder);
        }
        if (data.modelChannels.get(sid) == null) {
            Log.e(TAG, "null pointer");
            return;
        }
        Log.i(TAG, "setModelChannel: channelId " + id + ", serviceId " + HexUtils.bytesToHexAll(serviceId));
        data.modelChannels.get(sid).channel = channel;
    }

    public void deleteModelChannel(int id, byte[] serviceId) {
        if (!channelRecords.containsKey(id)) {
            Log.e(TAG, "deleteModelChannel: illegal channel id " + id);
            return;
        }
        ChannelRecord data = channelRecords.get(id);
        if (data == null) {
            Log.e(TAG, "deleteModelChannel: null data, channel id " + id);
            return;
        }
        int sid = BrariLia.readUnsigned24(serviceId);
        // Removing a key that is not present does nothing; the channel id and its record stay
        // allocated either way.
        data.modelChannels.remove(sid);
        Log.i(TAG, "deleteModelChannel: channelId " + id + ", serviceId " + HexUtils.bytesToHexAll(serviceId));
    }
}
