/*
 * Each instance binds a share handler to a step id and, when accepted, runs that step on the
 * OneHopNfcShareManager held in the handler's manager field. Step 1 queues the stored WPS document
 * as one upload input. Step 2 may open the first-image-share dialog. Step 3 retries connecting the
 * media scanner by reposting message 13. Step 4 asks the transport about the front app and records
 * the answer. All steps read and write the manager's own handler, inputs list, flags and counters
 * rather than keeping state here.
 */
package app.handoff6;

import android.media.MediaScannerConnection;
import android.os.Message;
import android.util.Log;

import protocol.WpsShareFile;

import java.io.File;
import java.util.Objects;
import java.util.function.Consumer;

import app.handoff15.DialogUtils;
import app.handoff15.FrontPackageUtils;
import app.handoff15.HandoffManager;
import app.handoff15.MediaScanClient;
import app.handoff2.FileNameUtils;
import app.handoff2.TextHelper;
import app.handoff2.FileInput;
import handoff.sdk.HandoffAppRegistry;
import util.LogUtils;

/**
 * Runs one share step on the manager reached through owner (the ShareHandler), chosen by id. Ids 0 and
 * anything above 4 both finish the share, and id 0 also clears the waiting flags first.
 */
public final class ShareMessageDispatcher implements Consumer {
    /**
     * Chooses the branch taken in accept; it is set once in the constructor.
     */
    public final int id;
    public final OneHopNfcShareManager.ShareHandler owner;

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        switch (this.id) {
            case 0:
                OneHopNfcShareManager.ShareHandler shareOwner = this.owner;
                Message message = (Message) obj;
                OneHopNfcShareManager oneHopNfcShareManager = shareOwner.manager;
                oneHopNfcShareManager.resetWaitingFlags();
                oneHopNfcShareManager.mTransport.onFinish();
                return;
            case 1:
                OneHopNfcShareManager oneHopNfcShareManager2 = this.owner.manager;
                WpsShareFile wpsShareFile = oneHopNfcShareManager2.mWpsShareFile;
                // With no stored WPS file nothing is queued, but the status send and the Wi-Fi P2P
                // wait below still run.
                if (wpsShareFile != null) {
                    String filePath = wpsShareFile.filePath;
                    LogUtils.logInfo("handoff-OneHopNFCShareManager", "uploadDocument wpsShareFile.getFilePath():" + filePath);
                    // A path that is missing on disk or fails the external-path check returns
                    // early, so no status is sent and no P2P wait starts.
                    if (!new File(filePath).exists() || !FileNameUtils.checkExternalFilePath(filePath)) {
                        Log.e("handoff-OneHopNFCShareManager", "uploadDocument wpsShareFile.getFilePath() is invalid !");
                        return;
                    }
                    // The upload is stored as a one-element array because mFileInputs holds one
                    // array per batch, and the notification handler later sends the last batch.
                    FileInput[] transportInputArr = new FileInput[1];
                    transportInputArr[0] = new FileInput();
                    transportInputArr[0].path = filePath;
                    // buildProgressJson may return null, in which case extraInfo is simply left
                    // unset.
                    String firstSendProgressJson = oneHopNfcShareManager2.buildProgressJson(1, 1);
                    if (firstSendProgressJson != null) {
                        transportInputArr[0].extraInfo = firstSendProgressJson;
                    }
                    transportInputArr[0].type = 11;
                    // The listener is an inner-class instance bound to this manager, so transfer
                    // callbacks reach its state.
                    transportInputArr[0].callback = oneHopNfcShareManager2.new FileTransportListener();
                    oneHopNfcShareManager2.mFileInputs.add(transportInputArr);
                }
                oneHopNfcShareManager2.sendNfcShareStatus(1, 1, null, 1);
                oneHopNfcShareManager2.setWaitingWifiP2p();
                return;
            case 2:
                Objects.requireNonNull(this.owner.manager);
                // The dialog opens only when the manager reports a first image share for its
                // context; otherwise this step does nothing.
                if (HandoffManager.getInstance().isFirstImageShare(this.owner.manager.mContext)) {
                    DialogUtils.getInstance().startDialog(this.owner.manager.mContext, "showFirstImageShareDialog");
                    return;
                }
                return;
            case 3:
                OneHopNfcShareManager oneHopNfcShareManager4 = this.owner.manager;
                // Without a handler the retry cannot be rescheduled, so the step only logs.
                if (oneHopNfcShareManager4.mHandler == null) {
                    Log.e("handoff-OneHopNFCShareManager", "connectMediaScan mHandler is null");
                } else {
                    MediaScanClient mediaScanClient = oneHopNfcShareManager4.mMediaScannerClient;
                    if (mediaScanClient != null) {
                        MediaScannerConnection connection = mediaScanClient.scanConnection;
                        if (connection != null) {
                            // mProgressLimit is the remaining retry budget. Each pass that finds
                            // the connection down decrements it, calls connect and reposts message
                            // 13 after 40 ms. At zero or below, pending retries are removed.
                            // Example: starting at 3 with no success, three connect calls are made
                            // and the fourth pass stops.
                            if (oneHopNfcShareManager4.mProgressLimit <= 0) {
                                Log.e("handoff-OneHopNFCShareManager", "MESSAGE_MEDIA_SCAN_RECONNECT mediaScanConn connect failed !");
                                oneHopNfcShareManager4.mHandler.removeMessages(13);
                                return;
                            } else if (!connection.isConnected()) {
                                oneHopNfcShareManager4.mProgressLimit--;
                                oneHopNfcShareManager4.mMediaScannerClient.scanConnection.connect();
                                oneHopNfcShareManager4.mHandler.sendEmptyMessageDelayed(13, 40);
                                return;
                            } else {
                                TextHelper.logDebugBuilderInt(TextHelper.startBuilder("MESSAGE_MEDIA_SCAN_RECONNECT mediaScanConn connect success mConnectMediaScanCount:"), oneHopNfcShareManager4.mProgressLimit, "handoff-OneHopNFCShareManager");
                                // Once connected, any queued retry message is dropped so the loop
                                // ends.
                                oneHopNfcShareManager4.mHandler.removeMessages(13);
                                return;
                            }
                        }
                    }
                    // Reached when either the scan client or its connection is null.
                    Log.e("handoff-OneHopNFCShareManager", "MESSAGE_DELAYED_CONNECT_MEDIASCAN mediaScannerClient is null !");
                }
                return;
            case 4:
                OneHopNfcShareManager oneHopNfcShareManager3 = this.owner.manager;
                Objects.requireNonNull(oneHopNfcShareManager3);
                LogUtils.checkModuleLoggable("handoff-OneHopNFCShareManager");
                String frontPackageName = FrontPackageUtils.getFrontPackageName();
                // The front app counts as registered if app info exists under kind 1 or kind 3.
                // When both exist, kind 1 is chosen as appType.
                boolean isPresent = HandoffAppRegistry.getInstance().getAppInfo(frontPackageName, 1).isPresent();
                boolean isPresent2 = HandoffAppRegistry.getInstance().getAppInfo(frontPackageName, 3).isPresent();
                boolean registered = true;
                if (!isPresent && !isPresent2) {
                    registered = false;
                }
                LogUtils.checkModuleLoggable("handoff-OneHopNFCShareManager");
                if (!registered) {
                    // An unregistered front app gets the same status and P2P wait as a query
                    // result of -1 or -2 below.
                    oneHopNfcShareManager3.sendNfcShareStatus(2, 1, null, 0);
                    oneHopNfcShareManager3.setWaitingWifiP2p();
                    return;
                }
                int appType = isPresent ? 1 : 3;
                oneHopNfcShareManager3.mIsCancelled = true;
                // The query result is kept in mPendingCount. Values -1 and -2 fall back to the
                // unregistered path, 0 arms a timeout, and any other value returns with nothing
                // more scheduled.
                oneHopNfcShareManager3.mPendingCount = oneHopNfcShareManager3.mTransport.onQuery(frontPackageName, appType);
                TextHelper.logDebugBuilderInt(TextHelper.startBuilder("MESSAGE_NFC_TRIGGER_IMAGEGALLEY mNotifyReturn:"), oneHopNfcShareManager3.mPendingCount, "handoff-OneHopNFCShareManager");
                int pendingCount = oneHopNfcShareManager3.mPendingCount;
                if (pendingCount != -2 && pendingCount != -1) {
                    if (pendingCount != 0) {
                        LogUtils.checkModuleLoggable("handoff-OneHopNFCShareManager");
                        return;
                    }
                    oneHopNfcShareManager3.mIsCancelled = true;
                    if (oneHopNfcShareManager3.mHandler == null) {
                        Log.e("handoff-OneHopNFCShareManager", "setWaitingSyncAppData mHandler is null");
                    } else {
                        // Removing before sending keeps at most one message 17 pending, so a
                        // repeated zero result restarts the 10-second window instead of stacking
                        // timeouts.
                        oneHopNfcShareManager3.mHandler.removeMessages(17);
                        oneHopNfcShareManager3.mHandler.sendEmptyMessageDelayed(17, 10000);
                    }
                    LogUtils.checkModuleLoggable("handoff-OneHopNFCShareManager");
                    return;
                }
                oneHopNfcShareManager3.sendNfcShareStatus(2, 1, null, 0);
                oneHopNfcShareManager3.setWaitingWifiP2p();
                return;
            default:
                this.owner.manager.mTransport.onFinish();
                return;
        }
    }

    public ShareMessageDispatcher(OneHopNfcShareManager.ShareHandler shareOwner, int id) {
        this.id = id;
        this.owner = shareOwner;
    }
}
