/*
 * Turns a model message with tag 257 into a broadcast that asks a receiver in another app to
 * upload logs. Only a FourFieldIntMessage with that tag is acted on. Any other tag or payload type
 * is dropped without a broadcast.
 */
package handoff5;

import android.content.ComponentName;
import android.content.Intent;

import app.tlv.TlvItem;
import devicelimit.ConnectionManager;
import handoff.betaclub.BetaClubManager;
import protocol.FourFieldIntMessage;
import util.LogUtils;

import java.util.Objects;

public final class BetaClubReceiver implements ConnectionManager.ModelMessageCallback
{

    @Override
    public void onModelMessage(TlvItem parcaleData)
    {
        BetaClubManager manager = mManager;
        // Throws NullPointerException if the receiver was built with a null manager, before the
        // tag is even read.
        Objects.requireNonNull(manager);
        final int id = parcaleData.getTag();
        LogUtils.checkModuleLoggable("handoff-BetaClubManager");
        if (id == 257 )
        {

            LogUtils.checkModuleLoggable("handoff-BetaClubManager");
            if (parcaleData instanceof FourFieldIntMessage)
            {
                FourFieldIntMessage betaClubMessage = (FourFieldIntMessage)parcaleData;
                Intent intent = new Intent();
                intent.setAction("com.huawei.betaclub.action.UPLOAD_PAD_LOG");
                // setComponent makes the intent explicit, so only that one receiver class gets it.
                intent.setComponent(new ComponentName("com.huawei.betaclub", "com.huawei.beta.feedback.receiver.UploadLogReceiver"));
                intent.putExtra("packageName", manager.context.getPackageName());
                intent.putExtra("faultCode", betaClubMessage.description);
                LogUtils.checkModuleLoggable("handoff-BetaClubManager");
                String permission = "com.huawei.betaclub.permission.UPLOAD_LOG";
                // Passing a permission means the broadcast is delivered only to receivers that
                // hold that permission.
                manager.context.sendBroadcast(intent, permission);
            }
        }
    }

    public BetaClubReceiver(BetaClubManager manager)
    {
        mManager = manager;
    }

    public final BetaClubManager mManager;
}
