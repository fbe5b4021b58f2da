/*
 * Listens for incoming insecure RFCOMM connections under a given service name and UUID, wraps each
 * accepted socket in a BluetoothChannel and hands it to the message listener. start() launches an
 * AcceptThread, whose constructor opens the server socket; its run loop blocks in accept() and
 * records radar table stages around each attempt. stop() clears the running flag and closes the
 * server socket, which makes the blocked accept() throw and ends the loop. The socket, channel and
 * listener fields are shared between the caller and the accept thread.
 */
package handoff10;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.huawei.pcassistant.common.util.radar.ChType;
import com.huawei.pcassistant.common.util.radar.DataMaskUtil;
import com.huawei.pcassistant.common.util.radar.FormId;
import com.huawei.pcassistant.common.util.radar.RadarTableManager;

import app.ble.MessageListener;
import app.handoff2.TextHelper;
import util.LogUtils;

import java.io.IOException;
import java.util.UUID;

public final class BluetoothAccepter {
    public BluetoothAdapter adapter;

    // 连接所需的uuid
    public UUID uuid;

    public String serviceName;
    public String tag = "HandoffBtAcc_";
    // 每次连接的对象BluetoothSocket
    public BluetoothSocket socket;

    public AcceptThread acceptThread;

    // 消息监听
    public MessageListener listener;

    // 连接上建立的通道
    public BluetoothChannel channel;

    public BluetoothAccepter(String uuidString, String name) {
        // Appending the hex identity hash gives each instance its own log tag.
        tag = tag + Integer.toHexString(hashCode());
        Log.w(tag, "-new");

        // A null adapter is only logged here; AcceptThread then leaves its server socket null and
        // run() returns at once.
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.e(tag, "HwBluetoothAccepter: mAdapter is null !");
        }
        // uuidString must be a valid UUID string, otherwise UUID.fromString throws
        // IllegalArgumentException.
        uuid = UUID.fromString(uuidString);
        serviceName = name;
    }

    public void start() {
        LogUtils.checkModuleLoggable(tag);

        // 开启线程监听连接请求
        acceptThread = new AcceptThread();
        // Each call creates a new thread with its own server socket and overwrites acceptThread,
        // so stop() reaches only the latest one.
        acceptThread.start();
    }

    public void stop() {
        LogUtils.checkModuleLoggable(tag);

        if (acceptThread != null) {
            try {
                // Clearing the flag does not by itself unblock accept(); closing the server socket
                // below makes accept() throw IOException, and the loop exits.
                acceptThread.running = false;

                if (acceptThread.serverSocket != null) {
                    acceptThread.serverSocket.close();
                }
            } catch (IOException e) {
                Log.e(tag, TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("close() of connect socket failed")));
            }
        }
    }

    @Override
    public String toString() {
        return tag;
    }

    /**
     * Opens the server socket at construction so it can be final and shared with stop(), which
     * closes it from another thread.
     */
    public final class AcceptThread extends Thread {
        public final BluetoothServerSocket serverSocket;
        public boolean running;

        public AcceptThread() {
            BluetoothServerSocket tmp = null;
            try {
                if (adapter != null) {
                    //获取服务器端口
                    LogUtils.logInfo(tag, "mAdapter.listenUsingInsecureRfcommWithServiceRecord");
                    tmp = adapter.listenUsingInsecureRfcommWithServiceRecord(serviceName, uuid);
                } else {
                    Log.e(tag, "null mAdapter");
                }
            } catch (IOException e) {
                Log.e(tag, "mmServerSocket exception");
            }
            // Any failure above leaves tmp null, which run() checks before looping.
            serverSocket = tmp;
        }

        @Override
        public void run() {
            running = true;
            if (serverSocket == null) {
                Log.e(tag, "mmServerSocket is null");
                return;
            }
            RadarTableManager tableManager = RadarTableManager.InstanceHolder.INSTANCE;
            // One radar table serves the whole accept loop and is removed only after the loop
            // ends.
            int radarId = tableManager.createTable(FormId.CONNECT_COMMON_TABLE_ID);
            while (running) {
                try {
                    // 监听连接请求，阻塞方法
                    Log.w(tag, "mmServerSocket.accept");
                    tableManager.setBizScene(radarId, 2);
                    tableManager.setBizStage(radarId, 1);
                    tableManager.setChType(radarId, ChType.BR);
                    tableManager.reportEndStage(radarId, 20, 1);

                    // 服务器端的检测连接请求，若请求被接受，则建立连接
                    socket = serverSocket.accept();
                    if (socket != null) {
                        // The field is replaced on each accept, so only the most recent
                        // connection's channel is held.
                        channel = new BluetoothChannel(socket);
                    } else {
                        Log.e(tag, "mmServerSocket: null socket");
                    }
                } catch (IOException e) {
                    // serverSocket被关闭或发生错误时accept抛出异常
                    Log.e(tag, TextHelper.startBuilder("accept exception ").append(e.getMessage()).toString());
                    tableManager.setBizStage(radarId, 2);
                    tableManager.reportEndStage(radarId, 30, 2);
                    // Any accept failure, including the close done by stop(), ends the loop
                    // instead of retrying.
                    break;
                }
                // With no listener set, the accepted channel stays in the field but is not
                // delivered, and no success stage is reported for it.
                if (listener != null) {
                    listener.onMessage(channel);
                    tableManager.setPeerBtMac(radarId, DataMaskUtil.maskMacAddress(channel.getRemoteAddress()));
                    tableManager.setBizStage(radarId, 2);
                    tableManager.reportEndStage(radarId, 30, 1);
                }
            }
            tableManager.removeTable(radarId);
        }
    }
}
