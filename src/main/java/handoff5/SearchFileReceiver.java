/*
 * Dispatches incoming file search requests by tag to the HandoffSearchFileManager's
 * messageHandler. Tag 258 with a HandoffFirstScreenSearchRequest becomes message 1, and tag 514
 * with a HandoffClassificationSearchRequest becomes message 2; each carries the request as obj.
 * Other tags are logged as unknown, and a payload of the wrong type for its tag is logged and
 * dropped.
 */
package handoff5;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.handoff.search.HandoffClassificationSearchRequest;
import app.handoff.search.HandoffFirstScreenSearchRequest;
import app.handoff.search.HandoffSearchFileManager;
import app.handoff2.TextHelper;
import app.tlv.TlvItem;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import devicelimit.ConnectionManager;

import java.util.Objects;

public final class SearchFileReceiver implements ConnectionManager.ModelMessageCallback
{

    @Override
    public void onModelMessage(TlvItem parcaleData)
    {
        Log.i("handoff-PcLogic", "reveive intelligent reception");
        HandoffSearchFileManager manager = mManager;
        // A null manager makes every call throw NullPointerException before the tag is read.
        Objects.requireNonNull(manager);
        int id = parcaleData.getTag();
        TextHelper.logInfoStringInt("receive parceable id. id = ", id, "HandoffSearchFileManagerNew");
        // Tag 258 is handled in the outer else branch and tag 514 in the inner else-if.
        if (id != 258) {
            if (id != 514) {
                app.handoff2.TextHelper.logDebugStringInt("unkown message : ", id, "HandoffSearchFileManagerNew");
            } else if (parcaleData instanceof HandoffClassificationSearchRequest) {
                HandoffClassificationSearchRequest request = (HandoffClassificationSearchRequest) parcaleData;
                Handler handler = manager.messageHandler;
                // If the manager has no handler yet, the request is lost without a log line.
                if (handler != null) {
                    Message message = handler.obtainMessage();
                    message.what = 2;
                    message.obj = request;
                    manager.messageHandler.sendMessage(message);
                }
            } else {
                Log.i("HandoffSearchFileManagerNew", "message is not instance of HandoffClassificationSearchRequest");
            }
        } else if (parcaleData instanceof HandoffFirstScreenSearchRequest) {
            HandoffFirstScreenSearchRequest request = (HandoffFirstScreenSearchRequest) parcaleData;
            Handler handler = manager.messageHandler;
            // The same null-handler rule applies as on the classification path.
            if (handler != null) {
                Message message = handler.obtainMessage();
                message.what = 1;
                message.obj = request;
                manager.messageHandler.sendMessage(message);
            }
        } else {
            Log.i("HandoffSearchFileManagerNew", "message is not instance of HandoffFirstScreenSearchRequest");
        }
    }

    public SearchFileReceiver(HandoffSearchFileManager manager)
    {
        mManager = manager;
    }
    public final HandoffSearchFileManager mManager;
}
