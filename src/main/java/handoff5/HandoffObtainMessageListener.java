/*
 * Passes LongStringIntMessage items received on one channel to the PcLogic handler as
 * MSG_OBTAIN_MESSAGE, with the channel id in arg1 and the item in obj.
 */
package handoff5;

import android.os.Message;

import app.tlv.TlvItem;
import devicelimit.ConnectionManager;
import protocol.LongStringIntMessage;

public final class HandoffObtainMessageListener implements ConnectionManager.ModelMessageCallback
{
    @Override
    public void onModelMessage(TlvItem parcaleData) {

        parcaleData.getTag();
        // Other TLV types are ignored, and arg2 keeps the Message default of 0.
        if (parcaleData instanceof LongStringIntMessage) {
            Message  msg=mLogic.handler.obtainMessage(PcLogic.MSG_OBTAIN_MESSAGE);
            msg.arg1=mChannelId;
            msg.obj=parcaleData;
            mLogic.handler.sendMessage(msg);

        }
    }


    public HandoffObtainMessageListener(PcLogic logic, int channelId) {
        this.mLogic = logic;
        this.mChannelId = channelId;
    }

    public final PcLogic mLogic;
    public final int mChannelId;
}
