/*
 * Routes DFS command parcels by tag onto the file manager's handler. Each recognised tag expects
 * one message class: 642 an open file response, 769 a switch command, 1793 a remote switch state
 * response, 2049 a message notification and 2305 an action notification. A matching item is
 * wrapped in a task and posted, so the work runs on the handler rather than on the receiving
 * thread; a mismatched class is logged as an invalid message. Unknown tags get only the debug line
 * written on entry.
 */
package handoff5;

import android.util.Log;

import app.handoff2.TextHelper;
import app.handoff8.HandoffDFSOpenFileResponse;
import app.handoff8.HandoffDfsSwitchCommand;
import app.handoff8.HmdfsActionNotification;
import app.handoff8.HmdfsMessageNotification;
import app.handoff8.HmdfsRemoteSwitchStateResponse;
import app.tlv.TlvItem;
import devicelimit.ConnectionManager;
import handoff.dfs2.DispatchTask;
import handoff.dfs2.HandoffDistributedFileManager;

import java.util.Objects;

public final class HandoffDfsCommandListener implements ConnectionManager.ModelMessageCallback {
    public final HandoffDistributedFileManager fileManager;

    /**
     * The int argument is not stored.
     */
    public HandoffDfsCommandListener(int i, HandoffDistributedFileManager handoffDistributedFileManager) {
        this.fileManager = handoffDistributedFileManager;
    }

    @Override
    public final void onModelMessage(TlvItem tlvItem) {
        HandoffDistributedFileManager handoffDistributedFileManager = this.fileManager;
        // Throws NullPointerException at once if the manager was null at construction.
        Objects.requireNonNull(handoffDistributedFileManager);
        int tag = tlvItem.getTag();
        TextHelper.logDebugStringInt("handleCmdReception: receive parcelable id. id=", tag, "handoff-dfs-HandoffDistributedFileManagerNew");
        if (tag != 642) {
            if (tag != 769) {
                if (tag != 1793) {
                    if (tag != 2049) {
                        if (tag == 2305) {
                            if (tlvItem instanceof HmdfsActionNotification) {
                                // Action notifications use DispatchTask with code 0, while the
                                // other four tags use HandoffDfsTask with codes 26 to 29, one per
                                // tag.
                                handoffDistributedFileManager.postToHandler(new DispatchTask(handoffDistributedFileManager, (HmdfsActionNotification) tlvItem, 0));
                            } else {
                                // The invalid message warning includes the item's toString output,
                                // so its content appears in the log.
                                Log.w("handoff-dfs-HandoffDistributedFileManagerNew", TextHelper.startBuilder("handleCmdReception: invalid message, message=").append(tlvItem.toString()).toString());
                            }
                        }
                    } else if (tlvItem instanceof HmdfsMessageNotification) {
                        handoffDistributedFileManager.postToHandler(new HandoffDfsTask(handoffDistributedFileManager, (HmdfsMessageNotification) tlvItem, 29));
                    } else {
                        Log.w("handoff-dfs-HandoffDistributedFileManagerNew", TextHelper.startBuilder("handleCmdReception: invalid message, message=").append(tlvItem.toString()).toString());
                    }
                } else if (tlvItem instanceof HmdfsRemoteSwitchStateResponse) {
                    handoffDistributedFileManager.postToHandler(new HandoffDfsTask(handoffDistributedFileManager, (HmdfsRemoteSwitchStateResponse) tlvItem, 28));
                } else {
                    Log.w("handoff-dfs-HandoffDistributedFileManagerNew", TextHelper.startBuilder("handleCmdReception: invalid message, message=").append(tlvItem.toString()).toString());
                }
            } else if (tlvItem instanceof HandoffDfsSwitchCommand) {
                handoffDistributedFileManager.postToHandler(new HandoffDfsTask(handoffDistributedFileManager, (HandoffDfsSwitchCommand) tlvItem, 27));
            } else {
                Log.w("handoff-dfs-HandoffDistributedFileManagerNew", TextHelper.startBuilder("handleCmdReception: invalid message, message=").append(tlvItem.toString()).toString());
            }
        } else if (tlvItem instanceof HandoffDFSOpenFileResponse) {
            handoffDistributedFileManager.postToHandler(new HandoffDfsTask(handoffDistributedFileManager, (HandoffDFSOpenFileResponse) tlvItem, 26));
        } else {
            Log.w("handoff-dfs-HandoffDistributedFileManagerNew", TextHelper.startBuilder("handleCmdReception: invalid message, message=").append(tlvItem.toString()).toString());
        }
    }
}
