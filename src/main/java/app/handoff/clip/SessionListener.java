/*
 * Receives clipboard bytes over a session instead of a socket. Chunks arriving across several
 * onBytesReceived calls are joined into one buffer sized to the length the manager expects. When
 * the buffer is full, the data goes to the manager's receive listener, status 3 is set on both the
 * manager and the channel, and the session is closed. Opening a session signals the manager's
 * handler. Closing one drops any partial buffer and notifies the peer with status request 1.
 */
package app.handoff.clip;

import android.os.Handler;
import android.util.Log;

import com.huawei.hwddmp.sessionservice.ISessionListener;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff2.TextHelper;

public final class SessionListener implements ISessionListener {
    /**
     * Shared with the transfer manager, which sets the expected length and listeners this class
     * reads.
     */
    public final HandoffClipSyraTecManager manager;

    /**
     * Holds partial data between callbacks until the expected length is reached.
     */
    private byte[] recvBuffer;

    /**
     * Number of bytes already filled in recvBuffer.
     */
    private int recvBufferLength;

    public SessionListener(HandoffClipSyraTecManager syraTecManager) {
        manager = syraTecManager;
    }

    // ISessionListener的实现方法
    @Override
    public void onBytesReceived(Session session, byte[] bytes) {
        Log.i("HandoffClipSyraTecManager", "onBytesReceived!");
        if (bytes.length <= 0) {
            Log.e("HandoffClipSyraTecManager", "onBytesReceived->bytes length is <= 0!");
            return;
        }
        HandoffClipSyraTecManager syraTecManager = manager;
        Log.i("HandoffClipSyraTecManager", "onBytesReceive!");
        SinkLogHelper.appendAndLogInfo(new StringBuilder()
                .append("onBytesReceive mCurrentRecvDataLength = ").append(syraTecManager.recvDataLength)
                .append("; bytes.length = "), bytes.length, "HandoffClipSyraTecManager");
        int totalNeedRecvLength = syraTecManager.recvDataLength;
        // Rejects the call when no receive is expected or one chunk is larger than the whole
        // transfer. A chunk that only exceeds the remaining space is cut down by copyLength below.
        if (totalNeedRecvLength <= 0 || bytes.length > totalNeedRecvLength) {
            Log.e("HandoffClipSyraTecManager", "onBytesReceived->bytes length exceeds expected length!");
            return;
        }
        // The buffer is reused only if its size still matches, so a new expected length discards
        // partial data.
        if (recvBuffer == null || recvBuffer.length != totalNeedRecvLength) {
            recvBuffer = new byte[totalNeedRecvLength];
            recvBufferLength = 0;
        }
        byte[] totalRecvData = recvBuffer;
        int acturalRecvlength = bytes.length;
        int bufferSize = 65536;
        boolean isRecvEnd = false;
        int hasRecvrLength = recvBufferLength;
        int recvOffset = 0;
        // Copies as much of the chunk as fits. With 100 expected, 70 held and 50 arriving,
        // copyLength is min(50, 30) = 30, the buffer fills and the other 20 bytes are ignored.
        while (!isRecvEnd && recvOffset < bytes.length) {
            if (hasRecvrLength + bufferSize >= totalNeedRecvLength) {
                bufferSize = totalNeedRecvLength - hasRecvrLength;
            }
            if (acturalRecvlength <= 0) {
                TextHelper.logWarnStringInt("ReceiveRunnable - Unexpected end. acturalRecvlength = ",
                        acturalRecvlength, "HandoffClipSyraTecManager");
                break;
            }
            int copyLength = Math.min(acturalRecvlength, totalNeedRecvLength - hasRecvrLength);
            if (copyLength <= 0) {
                break;
            }
            System.arraycopy(bytes, recvOffset, totalRecvData, hasRecvrLength, copyLength);
            recvOffset += copyLength;
            acturalRecvlength -= copyLength;
            hasRecvrLength += copyLength;
            if (hasRecvrLength == totalNeedRecvLength) {
                isRecvEnd = true;
            }
        }
        // Saves progress so the next callback continues at this offset.
        recvBufferLength = hasRecvrLength;
        Log.i("HandoffClipSyraTecManager", "ReceiveRunnable - Receive from socket end. totalNeedRecvLength = "
                + totalNeedRecvLength + " hasRecvrLength = " + hasRecvrLength);
        SinkLogHelper.appendAndLogInfo(new StringBuilder().append("totalRecvData.length :"), totalNeedRecvLength,
                "HandoffClipSyraTecManager");
        if (hasRecvrLength == totalNeedRecvLength) {
            // The field is cleared before delivery so the next transfer starts with a fresh
            // buffer; the local reference still holds the data.
            recvBuffer = null;
            recvBufferLength = 0;
            HandoffClipChannelTransferManager.DataReceiveListener listener = syraTecManager.recvListener;
            if (listener != null) {
                ((HandoffClipChannelManager) listener).clipboardManager.onDataReceived(totalRecvData, totalNeedRecvLength);
            }
            // Status 3 on both objects makes a later finish count as success.
            syraTecManager.transportType = 3;
            HandoffClipChannelTransferManager.TransferCallback callback = syraTecManager.transferCallback;
            if (callback != null) {
                ((ChannelCallbackAdapter) callback).channel.transferStatus = 3;
            }
            syraTecManager.closeSession();
        }
    }

    @Override
    public void onMessageReceived(Session session, byte[] bytes) {
        Log.i("HandoffClipSyraTecManager", "onMessageReceived!");
    }

    // ISessionListener的实现方法
    @Override
    public void onSessionClosed(Session session) {
        // Drops partial data so a new session cannot append to it.
        Log.i("HandoffClipSyraTecManager", "onSessionClosed!");
        recvBuffer = null;
        recvBufferLength = 0;
        HandoffClipSyraTecManager syraTecManager = manager;
        Log.i("HandoffClipSyraTecManager", "notifyRemoteRecvTransferRelease");
        HandoffClipChannelTransferManager.TransferCallback callback = syraTecManager.transferCallback;
        if (callback != null) {
            ((ChannelCallbackAdapter) callback).channel.sendTransferStatusRequest(1);
        }
    }

    // ISessionListener的实现方法
    @Override
    public int onSessionOpened(Session session) {
        Log.i("HandoffClipSyraTecManager", "onSessionOpened!");
        // Stored so the manager can use or close this session later.
        manager.session = session;
        Log.i("HandoffClipSyraTecManager",
                TextHelper.startBuilder("onSessionOpened! mSession :").append(manager.session).toString());
        SinkLogHelper.appendAndLogInfo(new StringBuilder()
                .append("onSessionOpened! mCurrentTransferStatus :"), manager.transportType, "HandoffClipSyraTecManager");
        Handler handler = manager.handler;
        if (handler != null) {
            handler.sendEmptyMessage(2);
        }
        return 0;
    }

    @Override
    public boolean onDataAvailable(Session session, int i) {
        // Always reports true and only logs.
        Log.i("HandoffClipSyraTecManager", "onDataAvailable!");
        return true;
    }
}
