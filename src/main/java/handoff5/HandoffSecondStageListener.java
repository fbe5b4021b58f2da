/*
 * Splits the messages arriving on a channel during the second security stage. The listed security
 * tags go to the SecurityManagerAdapter along with the tag string given at construction. All other
 * tags go to PcLogic.handleSecondStageBusiness for the same channel.
 */
package handoff5;

import app.handoff2.TextHelper;
import app.tlv.TlvItem;
import devicelimit.ConnectionManager;
import handoff.security.SecurityManagerAdapter;

public final class HandoffSecondStageListener implements ConnectionManager.ModelMessageCallback
{
    public final PcLogic mLogic;
    public final SecurityManagerAdapter listener;
    public final String tag;
    public final int mChannelId;

    public HandoffSecondStageListener(PcLogic logic, SecurityManagerAdapter listener, String tag,int channelId) {
        this.mLogic = logic;
        this.listener = listener;
        this.tag = tag;
        this.mChannelId=channelId;
    }

    @Override
    public void onModelMessage(TlvItem data) {
        int parcelId = data.getTag();
        TextHelper.logInfoStringInt("prepareSecondStageSts, receive parcelId: ", parcelId, "handoff-PcLogic");

        // security parcels go to the listener, everything else to the business handling
        if (770 == parcelId || 1026 == parcelId
                || 5379 == parcelId || 5635 == parcelId
                || 8193 == parcelId
                ) {
            listener.processReceive(data, tag);
        } else {
            PcLogic.handleSecondStageBusiness(mLogic, mChannelId, data);
        }
    }
}
