package handoff5;

import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNew;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import app.tlv.TlvItem;
import devicelimit.ConnectionManager;

import java.util.Objects;

public final class ShareScreenCommandListener implements ConnectionManager.ModelMessageCallback {
    public final HandoffShareScreenManagerNew screenManager;

    public ShareScreenCommandListener(int i, HandoffShareScreenManagerNew handoffShareScreenManagerNew) {
        this.screenManager = handoffShareScreenManagerNew;
    }

    @Override
    public final void onModelMessage(TlvItem tlvItem) {
        HandoffShareScreenManagerNew handoffShareScreenManagerNew = this.screenManager;
        Objects.requireNonNull(handoffShareScreenManagerNew);
        // No filtering happens here. Every tag becomes the message what of the manager's PC
        // handler (keyed by the PC's parcel tags), with both args 0 and the item as obj.
        CollaborationUtils.sendMessageToHandler(handoffShareScreenManagerNew.mPcHandler, tlvItem.getTag(), 0, 0, tlvItem);
    }
}
