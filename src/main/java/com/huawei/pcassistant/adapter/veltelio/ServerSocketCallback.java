/*
 * Reacts when the file-transfer base reports its receive-side server socket ready. It posts the
 * socket port, the holder's secret as socket_ip and the free external storage to the source
 * manager's handler as message 2. It then starts accepting on that socket with a new
 * ReceiveFileCallback.
 */
package com.huawei.pcassistant.adapter.veltelio;

import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.huawei.pcassistant.collaboration.util.CharSecretHolder;

import java.net.ServerSocket;

import org.json.JSONException;
import org.json.JSONObject;

import handoff.filetransfer.FileTransferBase;
import handoff4.PadCommonUtils;
import util.LogUtils;

public final class ServerSocketCallback extends FileTransferBase.DefaultReceiveReadyListener {
    public final VelteLioFileTransfer server;

    public ServerSocketCallback(VelteLioFileTransfer server) {
        // The listener is an inner class, so server.super() makes server its enclosing instance.
        server.super();
        this.server = server;
    }

    @Override
    public final void onReady(CharSecretHolder charSecretHolder) {
        ServerSocket serverSocket = charSecretHolder.serverSocket;
        // With no socket nothing is posted and no accept starts.
        if (serverSocket == null) {
            LogUtils.logInfo(VelteLioFileTransfer.TAG, "serverSocket is null...");
            return;
        }
        VelteLioSourceManager sourceManager = VelteLioSourceManager.getInstance();
        int port = serverSocket.getLocalPort();
        String ip = charSecretHolder.getSecret();
        // A missing handler or a JSON error only skips the message; accepting below still starts.
        if (sourceManager.handler == null) {
            Log.e(VelteLioSourceManager.TAG, "sendConnectionMsg, get mHandler null error.");
        } else {
            JSONObject msgJson = new JSONObject();
            try {
                msgJson.put("socket_port", port);
                msgJson.put("socket_ip", ip);
                msgJson.put("storage_value",
                    PadCommonUtils.getAvailableStorageSpace(Environment.getExternalStorageDirectory().toString()));
                Handler handler = sourceManager.handler;
                handler.sendMessage(handler.obtainMessage(2, msgJson.toString()));
            } catch (JSONException e) {
                Log.e(VelteLioSourceManager.TAG, "sendConnectionMsg, get JSONException");
            }
        }
        this.server.acceptSocketTransfer(serverSocket,
            this.server.buildFileParams(this.server.new ReceiveFileCallback()));
    }
}
