/*
 * Drives an upload for a SendFileTask. Type 0 runs the full start sequence, and any other type
 * only calls sendFiles(10). The start sequence checks the data channel and total length, turns
 * each path string into a URI, notifies start, passes a 12-byte header to the data channel and
 * then sends the files.
 */
package handoff.filetransfer;

import app.handoff2.HandoffFileTransport;
import app.handoff2.TextHelper;
import util.LogUtils;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;

public final class UploadTask implements Runnable {
    public final int type;

    public final FileDataTransportUtil.SendFileTask request;

    public UploadTask(FileDataTransportUtil.SendFileTask sendFileTask, int type) {
        this.type = type;
        this.request = sendFileTask;
    }

    @Override
    public void run() {
        switch (type) {
            case 0:
                FileDataTransportUtil.SendFileTask request = this.request;
                // A missing data channel fails the transfer with -2 before any URI is built.
                if (request.outer.dataChannel == null) {
                    Log.e("Handoff-FileDataTransportUtil", "upload. mDataSession is null");
                    request.failTransfer(-2);
                } else {
                    // After this loop request.uris has one entry per path string, and its length
                    // becomes the file count in the header.
                    request.uris = new Uri[request.filePaths.length];
                    for (int count = 0; count < request.filePaths.length; count++) {
                        request.uris[count] = Uri.parse(request.filePaths[count]);
                    }

                    if (request.totalLength < 0L) {
                        Log.e("Handoff-FileDataTransportUtil", "handleTransportRequest. totalLength is invalid");
                        request.failTransfer(-2);
                    } else {
                        request.outer.callbackSender.notifyStart(request.transferInfo);
                        LogUtils.logInfo("Handoff-FileDataTransportUtil", "upload enter. ");
                        request.startTime = SystemClock.elapsedRealtime();
                        // 先发送文件个数(int)和总长度(long)
                        ByteBuffer byteBuffer = ByteBuffer.allocate(12);
                        byteBuffer.putInt(request.uris.length);
                        byteBuffer.putLong(request.totalLength);

                        TextHelper.logDebugBuilderInt(new StringBuilder().append("upload start. totalFileLength: ")
                                .append(request.totalLength).append(" ,fileNum: "),
                            request.uris.length,
                            "Handoff-FileDataTransportUtil");
                        // Any nonzero result from this channel call fails the transfer with -1,
                        // and no files are sent.
                        if (request.outer.dataChannel.read(byteBuffer.array()) != 0) {
                            Log.e("Handoff-FileDataTransportUtil", "sendBytes of file numbers and totalLength failure.");
                            request.failTransfer(-1);
                        } else {
                            boolean support = false;
                            if (request.kind == 7 && HandoffFileTransport.getInstance().supportBatchSend) {
                                support = true;
                            }
                            // Passes 10 only when kind is 7 and the transport reports batch
                            // support; otherwise it passes the number of URIs, for example 3.
                            request.sendFiles(support ? 10 : request.uris.length);
                        }
                    }
                }
                break;
            default:
                this.request.sendFiles(10);
                break;
        }
    }
}
