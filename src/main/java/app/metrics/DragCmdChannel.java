/*
 * Connects a ModelChannel session to a ChannelMessageListener for drag commands. send wraps an id
 * and a copy of the payload in an IntAndBytesMessage and passes it to the session. onDataReceived
 * hands incoming items that carry the expected tag to the listener. stop detaches the session.
 * Access to the session is guarded by the instance lock, and DragCmdServer takes the same lock
 * when it registers this object as the session's receiver.
 */
package app.metrics;

import app.handoff.channel.ModelChannel;
import app.handoff.message.IntAndBytesMessage;
import util.LogUtils;
import app.tlv.TlvItem;
import app.handoff2.TextHelper;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

public final class DragCmdChannel implements ModelChannel.Receiver, ChannelDataListener {
    private static final String TAG = "Handoff-DragCmdChannel";

    /**
     * Incoming items whose tag differs from this value are logged and dropped in onDataReceived.
     */
    private static final int PARCELABLE_ID = 13059;

    public ModelChannel session;
    public ChannelMessageListener receiver;

    public DragCmdChannel(ModelChannel session) {
        this.session = session;
    }

    @Override
    public final void send(short id, byte[] payload) {
        IntAndBytesMessage message = new IntAndBytesMessage();
        message.id = id;
        // The payload is cloned, so later changes the caller makes to its array do not reach the
        // queued message.
        message.payload = payload.clone();
        synchronized (this) {
            LogUtils.logInfo(TAG, "sendParcelableModel: mParcelableId = 13059");
            // After stop has cleared the session, sends are skipped without an error.
            if (this.session != null) {
                this.session.send(message);
            }
        }
    }

    public final void stop() {
        LogUtils.logInfo(TAG, "stop...");
        synchronized (this) {
            if (this.session != null) {
                this.session.detach();
                this.session = null;
            }
        }
        if (this.receiver != null) {
            this.receiver = null;
        }
    }

    @Override
    public final void onDataReceived(TlvItem item) {
        int id = item.getTag();
        TextHelper.logDebugStringInt("receive parcelableId: ", id, TAG);
        if (id != PARCELABLE_ID) {
            SinkLogHelper.logErrorWithCode("receive invalid parcelable id. id = ", id, TAG);
            return;
        }
        // The field is read once into a local, so a concurrent stop that clears it cannot null it
        // between the check and the call.
        ChannelMessageListener listener = this.receiver;
        if (item instanceof IntAndBytesMessage && listener != null) {
            listener.handle((IntAndBytesMessage) item);
        }
    }
}
