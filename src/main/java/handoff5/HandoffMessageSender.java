/*
 * Forwards connection-config items arriving on one channel to the PcLogic handler as
 * MSG_CONNECTION_CONFIG. Each message carries the channel id, the state fixed at construction and
 * the item itself.
 */
package handoff5;

import android.os.Message;

import app.tlv.TlvItem;
import devicelimit.ConnectionManager;
import handoff.protocol.ConnectionConfigMessage;

public final class HandoffMessageSender implements ConnectionManager.ModelMessageCallback
{
    @Override
    public void onModelMessage(TlvItem parcaleData) {

        parcaleData.getTag();
        // Any other TLV type is dropped without a message, so only ConnectionConfigMessage items
        // reach the handler.
        if (parcaleData instanceof ConnectionConfigMessage) {
            Message  msg=mLogic.handler.obtainMessage(PcLogic.MSG_CONNECTION_CONFIG);
            msg.arg1=mChannelId;
            msg.arg2=mState;
            msg.obj=parcaleData;
            mLogic.handler.sendMessage(msg);

        }
    }


    public HandoffMessageSender(PcLogic logic, int channelId,int state) {
        this.mLogic = logic;
        this.mChannelId = channelId;
        this.mState=state;
    }

    public final PcLogic mLogic;
    public final int mChannelId;
    public final int mState;
}
