/*
 * Runs on the receive thread once the server socket is bound. It posts the socket's port, IP and
 * free storage to the transfer's handler as message 2. It then builds a fresh receive input, which
 * empties the template directory, and blocks in acceptSocketTransfer until the sender connects. A
 * null server socket stops it before anything is posted or accepted.
 */
package handoff.filetransfer;

import app.handoff2.FileInput;
import handoff4.PadCommonUtils;
import util.LogUtils;

import android.os.Environment;
import android.util.Log;

import com.huawei.pcassistant.collaboration.util.CharSecretHolder;

import java.net.ServerSocket;

import org.json.JSONException;
import org.json.JSONObject;

public final class SocketReadyHandler extends FileTransferBase.DefaultReceiveReadyListener {
    public final ReceiveTransfer transfer;

    public SocketReadyHandler(ReceiveTransfer receiveTransfer) {
        // The qualified super call is required because the parent is an inner class of
        // FileTransferBase and needs an enclosing instance.
        receiveTransfer.super();
        transfer = receiveTransfer;
    }

    @Override
    public final void onReady(CharSecretHolder holder) {
        ServerSocket serverSocket = holder.serverSocket;
        if (serverSocket == null) {
            LogUtils.logInfo("Handoff-ContinuityFileServer", "ReadContinuity serverSocket is null...");
            return;
        }
        if (transfer.handler != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("socket_port", holder.length);
                //同时传出地址
                json.put("socket_ip", holder.getSecret());
                json.put("storage_value",
                    PadCommonUtils.getAvailableStorageSpace(Environment.getExternalStorageDirectory().toString()));
                ReceiveTransfer receiveTransfer = transfer;
                receiveTransfer.handler.sendMessage(
                    receiveTransfer.handler.obtainMessage(2,
                        json.toString()));
            } catch (JSONException e) {
                Log.e("Handoff-ContinuityFileServer", "ReadContinuity json put error....");
            }
        }

        ReceiveTransfer receiveTransfer = transfer;
        FileInput[] inputs = receiveTransfer.buildReceiveInputs(receiveTransfer.new ReceiveCallback());
        receiveTransfer.acceptSocketTransfer(serverSocket, inputs);
    }
}
