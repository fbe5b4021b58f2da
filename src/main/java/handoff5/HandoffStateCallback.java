/*
 * Relays a service's finish event and intelligence button flag to PcLogic for one channel. Finish
 * posts MSG_BUSINESS_FINISH with arg2 18; onFlags forwards only the intelligence flag and ignores
 * the other two values.
 */
package handoff5;

import app.handoff.service.ServiceCallback;

public final class HandoffStateCallback implements ServiceCallback {
    public final int channelId;
    public final PcLogic owner;

    public HandoffStateCallback(PcLogic pcLogic, int channelId) {
        this.owner = pcLogic;
        this.channelId = channelId;
    }

    @Override
    public final void onFinish() {
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(PcLogic.MSG_BUSINESS_FINISH, this.channelId, 18));
    }

    @Override
    public final void onFlags(int mediaSwitchMsgId, boolean isMediaSwitchButtonShown, boolean isIntelligenceButtonShown) {
        PcLogic.sendNotificationUpdate(this.owner, this.channelId, isIntelligenceButtonShown);
    }
}
