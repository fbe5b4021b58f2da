/*
 * Asks the system media scanner to scan one file and passes the resulting URI to a ScanCallback,
 * optionally opening a viewer through ShareCallback. The constructor builds the connection and a
 * handler on the HandoffThread looper; each reconnect message makes the handler call connect and
 * repost itself every 40 ms until connected or the static retry budget runs out. When the service
 * connects, retries stop, the budget refills and the static scanPath is scanned; on completion the
 * callback runs and the connection is dropped. scanPath and callback must be set before the
 * connection completes, and listener too when the gallery jump flag may be set.
 */
package app.handoff15;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.huawei.pcassistant.contentshare.pictureshare.ui.RecordVideoActivity;

import app.handoff12.HandoffThread;
import app.handoff6.ShareCallback;
import util.LogUtils;

/**
 * MediaScannerClient
 * 连接文件扫描服务
 */
public final class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
    private static final int MESSAGE_MEDIA_SCAN_RECONNECT = 13;

    public Context context;
    public MediaScannerConnection scanConnection = null;
    public ScanCallback callback;
    /**
     * Each constructor replaces this static handler, so handleMessage reposts through the latest
     * instance's handler.
     */
    public static ScanHandler scanHandler;
    /**
     * Static, so all instances share one retry budget; it is refilled when a connect attempt ends.
     * 50 tries at 40 ms each is about 2 s.
     */
    public static int reconnectCount = 50;
    /**
     * Static and read only when the service connects, so the path scanned is whatever was set last
     * before that moment.
     */
    public static String scanPath;
    public ShareCallback listener;

    public MediaScanClient(Context context) {
        this.context = context;
        scanConnection = new MediaScannerConnection(this.context, this);

        scanHandler = new ScanHandler(HandoffThread.ensureLooper());
    }

    /**
     * 文件扫描服务接口回调，当MediaScannerService连接成功后，会主动发送此回调
     */
    @Override
    public void onMediaScannerConnected() {
        LogUtils.logInfo("MediaScannerClient", " +++ onMediaScannerConnected+++ enter!!"
            + "  mediaScanConn.isConnected():" + scanConnection.isConnected());
        // Cancels a pending retry so the handler does not call connect again on a live connection.
        scanHandler.removeMessages(MESSAGE_MEDIA_SCAN_RECONNECT);
        reconnectCount = 50;
        // A null MIME type lets the scanner infer it from the file extension.
        scanConnection.scanFile(scanPath, null);
    }

    /**
     * 当文件扫描请求完毕后，系统会主动发送此回调，该返回不区分扫描请求成功与否，调用者要根据返回的
     * scannedUri来判断扫描是否成功
     *
     * @param path     path
     * @param scannedUri scannedUri
     */
    @Override
    public void onScanCompleted(final String path, final Uri scannedUri) {
        LogUtils.logInfo("MediaScannerClient", "onScanCompleted: path is " + path
            + "  uri is " + scannedUri + "  mediaScanConn.isConnected():" + scanConnection.isConnected());
        scanHandler.removeMessages(MESSAGE_MEDIA_SCAN_RECONNECT);
        // Called for every completed scan with the URI as given, so callback must not be null
        // here.
        callback.recordCallBack(scannedUri);
        if (scannedUri != null && RecordVideoActivity.isJumpGallery) {
            listener.startViewActivity(scannedUri);
            // Cleared after one view start so later scans do not open the viewer again.
            RecordVideoActivity.isJumpGallery = false;
        }
        // The connection is dropped after each scan, so another scan needs a fresh connect.
        scanConnection.disconnect();
    }

    public final class ScanHandler extends Handler {
        public ScanHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            final int delayTime = 40;
            LogUtils.logDebug("MediaScannerClient", "MediaScannerClientHandler msg.what:" + msg.what);
            switch (msg.what) {
                case MESSAGE_MEDIA_SCAN_RECONNECT:
                    LogUtils.checkModuleLoggable("MediaScannerClient");
                    if (scanConnection != null) {
                        // Budget used up: stop retrying and refill to 50 for the next attempt.
                        if (reconnectCount <= 0) {
                            Log.e("MediaScannerClient",
                                "MESSAGE_MEDIA_SCAN_RECONNECT mediaScanConn connect failed !");
                            scanHandler.removeMessages(MESSAGE_MEDIA_SCAN_RECONNECT);
                            reconnectCount = 50;
                        } else if (!scanConnection.isConnected()) {
                            LogUtils.logInfo("MediaScannerClient",
                                "connectMediaScan: mediaScanConn.isConnected() "
                                    + scanConnection.isConnected());
                            // Each unconnected check spends one try: 50 becomes 49, connect is
                            // requested and the check repeats 40 ms later.
                            reconnectCount--;

                            scanConnection.connect();
                            scanHandler.sendEmptyMessageDelayed(
                                MESSAGE_MEDIA_SCAN_RECONNECT, delayTime);
                        } else {
                            LogUtils.logDebug("MediaScannerClient",
                                "MESSAGE_MEDIA_SCAN_RECONNECT mediaScanConn connect success "
                                    + "mConnectMediaScanCount:" + reconnectCount);
                            // No refill here; onMediaScannerConnected already reset the count.
                            scanHandler.removeMessages(MESSAGE_MEDIA_SCAN_RECONNECT);
                        }
                    } else {
                        Log.e("MediaScannerClient",
                            "MESSAGE_DELAYED_CONNECT_MEDIASCAN mediaScanConn is null !");
                    }
                    break;
                default:
                    Log.e("MediaScannerClient", "Unknown message what for GalleryHandler");
                    break;
            }
        }
    }

    /**
     * 文件扫描结果回调
     */
    public interface ScanCallback {
        /**
         * Receives scannedUri exactly as reported by onScanCompleted, including null.
         */
        void recordCallBack(Uri uri);
    }
}
