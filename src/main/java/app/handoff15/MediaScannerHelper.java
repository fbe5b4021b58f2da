/*
 * Has the media scanner index one file and can then open the resulting content URI in a viewer.
 * The constructor creates a ScanHandler on the looper from HandoffThread.ensureLooper and a
 * MediaScannerConnection that reports to scannerClient. Once connected, scannerClient scans
 * filePath. When the scan completes, it passes the URI to listener, opens it when
 * RecordVideoActivity.isJumpGallery is set, and disconnects. ScanHandler retries connect on a
 * fixed delay, and each scanner callback cancels any pending retry.
 */
package app.handoff15;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.handoff12.HandoffThread;
import app.handoff2.TextHelper;
import com.huawei.pcassistant.contentshare.pictureshare.ui.RecordVideoActivity;

import util.LogUtils;

/**
 * 获取媒体库utils
 */

public final class MediaScannerHelper {
    public ScanHandler handler;

    public MediaScannerConnection mediaScanConn;

    /**
     * Retry budget shared by every reconnect round of this instance: at most 50 connect attempts
     * 40 ms apart, about two seconds in total.
     */
    public int reconnectCount = 50;

    public ScanListener listener;

    public Context context;

    public String filePath;

    private static final class MsgWhat {
        private static final int MESSAGE_SCAN_RECONNECT = 1;
    }

    // 连接mediascanner 回调接口
    public interface ScanListener {
        /**
         * 扫描完成回调
         *
         * @param uri 扫描得到的uri
         */
        void onReceivePhotoUri(Uri uri);
    }

    // media scanner 连接回调
    public MediaScannerConnection.MediaScannerConnectionClient scannerClient = new MediaScannerConnection.MediaScannerConnectionClient() {
        // filePath must be set before connecting, because it is read only here.
        @Override
        public void onMediaScannerConnected() {
            LogUtils.logInfo("Handoff-HandoffScannerUtils",
                " +++ onMediaScannerConnected+++ enter!!  mediaScanConn.isConnected():" + mediaScanConn.isConnected());
            // Media Scan连接好后，去掉连接的msg重试，连接重试是为了防止出现连接失败的情况。
            handler.removeMessages(MsgWhat.MESSAGE_SCAN_RECONNECT);

            // 连接上Media Scan后，发送scan file的动作
            mediaScanConn.scanFile(filePath, null);
        }

        // The listener gets the URI even when it is null, which the scanner reports when the file
        // could not be indexed. The viewer opens only for a non-null URI. Because of the
        // disconnect, another scan needs a new connect.
        @Override
        public void onScanCompleted(String path, Uri uri) {
            LogUtils.logInfo("Handoff-HandoffScannerUtils",
                "onScanCompleted: path is " + path + "  uri is " + uri + "  mediaScanConn.isConnected():"
                    + mediaScanConn.isConnected());
            // 更新成功，去掉delaymsg重试的动作，防止误操作
            handler.removeMessages(MsgWhat.MESSAGE_SCAN_RECONNECT);

            if (null != listener) {
                listener.onReceivePhotoUri(uri);
            }
            if (null != uri && RecordVideoActivity.isJumpGallery) {
                onReceivePhotoUri(uri);
            }
            // 通知Media Scan断开连接
            mediaScanConn.disconnect();
        }
    };

    /**
     * Clearing the binder calling identity makes startActivity run under this process's own
     * identity, and the finally block restores it. NEW_TASK is needed because context need not be
     * an Activity. isJumpGallery is cleared even after a failed start, so the next scan does not
     * open the viewer again.
     */
    public void onReceivePhotoUri(Uri uri) {
        long callingIdentity = Binder.clearCallingIdentity();
        try {
            LogUtils.checkModuleLoggable("Handoff-HandoffScannerUtils");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "image/*").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Log.e("Handoff-HandoffScannerUtils", "onReceivePhotoUri startActivity exception");
        } finally {
            LogUtils.checkModuleLoggable("Handoff-HandoffScannerUtils");
            Binder.restoreCallingIdentity(callingIdentity);
        }
        RecordVideoActivity.isJumpGallery = false;
    }

    // 构造函数
    public MediaScannerHelper(Context context) {
        this.context = context;

        handler = new ScanHandler(HandoffThread.ensureLooper());

        // scannerClient is a field initializer, so it is already assigned when the constructor
        // body passes it here.
        mediaScanConn = new MediaScannerConnection(context, scannerClient);
    }

    public final class ScanHandler extends Handler {
        public ScanHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            TextHelper.logDebugBuilderInt(new StringBuilder("CyviNorShareManagerHandler msg.what:"), msg.what,
                "Handoff-HandoffScannerUtils");
            switch (msg.what) {
                case MsgWhat.MESSAGE_SCAN_RECONNECT:
                    LogUtils.checkModuleLoggable("Handoff-HandoffScannerUtils");
                    if (mediaScanConn == null) {
                        Log.e("Handoff-HandoffScannerUtils",
                            "MESSAGE_DELAYED_CONNECT_MEDIASCAN mediaScannerClient is null !");
                        break;
                    }

                    // Gives up once the budget is spent; no further message is posted, so retries
                    // stop for this instance.
                    if (0 >= reconnectCount) {
                        Log.e("Handoff-HandoffScannerUtils",
                            "MESSAGE_MEDIA_SCAN_RECONNECT mediaScanConn connect failed !");
                        break;
                    }

                    if (!mediaScanConn.isConnected()) {
                        reconnectCount--;

                        // Each attempt re-posts the message after 40 ms. The chain ends when a
                        // check finds the connection up, when the budget reaches zero, or when a
                        // scanner callback removes the pending message.
                        mediaScanConn.connect();

                        // 连接有可能连接不成功，这里向服务注册一个msg，用于重连使用
                        handler.sendEmptyMessageDelayed(MsgWhat.MESSAGE_SCAN_RECONNECT, 40);
                    } else {
                        TextHelper.logDebugBuilderInt(new StringBuilder(
                            "MESSAGE_MEDIA_SCAN_RECONNECT mediaScanConn connect success mConnectMediaScanCount:"),
                            reconnectCount, "Handoff-HandoffScannerUtils");

                        // 如果连接上了，要把delaymsg去掉
                        handler.removeMessages(MsgWhat.MESSAGE_SCAN_RECONNECT);
                    }
                    break;

                default:
                    Log.e("Handoff-HandoffScannerUtils", "Unknown message what for GalleryHandler");
                    break;
            }
        }
    }
}
