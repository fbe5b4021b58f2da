/*
 * Receives model messages for the one-hop NFC share manager and dispatches them by tag. Tag 385
 * carrying a DeviceDetail is posted to the manager's handler as message 15, and tag 515 carrying
 * an AckResponse as message 18. Tag 898 carrying an IntRange only updates the manager's
 * transferredOffset. Any other tag, or a tag whose payload has the wrong type, is only logged.
 */
package handoff5;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.handoff2.TextHelper;
import app.handoff6.OneHopNfcShareManager;
import app.tlv.TlvItem;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import devicelimit.ConnectionManager;
import protocol.AckResponse;
import protocol.DeviceDetail;
import protocol.IntRange;
import util.LogUtils;

import java.util.Objects;

public final class HandoffCmdReceiver implements ConnectionManager.ModelMessageCallback
{
    @Override
    public void onModelMessage(TlvItem parcaleData) {
        Log.i("handoff-PcLogic", "onCmdReception: receive");
        OneHopNfcShareManager manager = mManager;
        // A null manager makes this throw NullPointerException on every message.
        Objects.requireNonNull(manager);
        int id = parcaleData.getTag();
        LogUtils.checkModuleLoggable("handoff-OneHopNFCShareManager");
        // The checks are nested negations. 385 is handled in the outer else, 515 in the middle
        // else-if and 898 in the inner else-if, and unknown tags fall through to the debug log.
        if (id != 385) {
            if (id != 515) {
                if (id != 898) {
                    app.handoff2.TextHelper.logDebugStringInt("receive invalid parceable id. id=", id,
                            "handoff-OneHopNFCShareManager");
                } else if (parcaleData instanceof IntRange) {
                    IntRange response = (IntRange) parcaleData;
                    TextHelper.logDebugBuilderLong(TextHelper.startBuilder("onRevCyviNorShareSendProgressResponse message.pcProgress:")
                            .append(response.start).append("message.pcSize:"), response.end,
                            "handoff-OneHopNFCShareManager");
                    // start is an int and end a long. Only end is kept, so a range with start 40
                    // and end 1048576 sets transferredOffset to 1048576.
                    int pcProgress = response.start;
                    long pcLength = response.end;
                    LogUtils.logInfo("handoff-OneHopNFCShareManager",
                            "+++ Handoff continueUploadFile enter! +++ pcProgress:" + pcProgress + "  pcLongth:" + pcLength);
                    // Only the bytes already on the PC are stored, for the upload to continue from;
                    // no message is posted.
                    manager.transferredOffset = pcLength;
                } else {
                    Log.e("handoff-OneHopNFCShareManager",
                            "message is not instance of CyviNorShareSendProgressResponse");
                }
            } else if (parcaleData instanceof AckResponse) {
                AckResponse cancelRequest = (AckResponse) parcaleData;
                // With no handler set, the cancel request is dropped silently.
                if (manager.mHandler != null) {
                    LogUtils.logInfo("handoff-OneHopNFCShareManager", "onRevCyviNorShareCaneclRequest");
                    Handler handler = manager.mHandler;
                    // Message.obtain targets the handler directly and carries the request as obj,
                    // with both args 0.
                    handler.sendMessage(Message.obtain(handler, 18, 0, 0, cancelRequest));
                }
            } else {
                Log.e("handoff-OneHopNFCShareManager", "message is not instance of CyviNorShareCaneclRequest");
            }
        } else {
            LogUtils.logInfo("handoff-OneHopNFCShareManager", "handleCmdReception: HANDOFF_NFCSHARE_REV_NOTIFICATION");
            if (parcaleData instanceof DeviceDetail) {
                DeviceDetail notification = (DeviceDetail) parcaleData;
                // As on the cancel path, a null handler drops the notification without posting
                // anything.
                if (manager.mHandler != null) {
                    LogUtils.logInfo("handoff-OneHopNFCShareManager", "notifyRecvServerInfoNotification");
                    Handler handler = manager.mHandler;
                    handler.sendMessage(Message.obtain(handler, 15, 0, 0, notification));
                }
            } else {
                Log.e("handoff-OneHopNFCShareManager", "message is not instance of CyviNorShareRevNotification");
            }
        }
    }


    public HandoffCmdReceiver( OneHopNfcShareManager manager) {
        this.mManager = manager;
    }

    public final OneHopNfcShareManager mManager;
}
