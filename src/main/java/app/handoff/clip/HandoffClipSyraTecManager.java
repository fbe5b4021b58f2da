/*
 * Sends clipboard data over a session from SessionService instead of a socket. Message 1 on its
 * own HandlerThread opens a session to config.deviceId. SessionListener stores the opened session
 * and posts message 2, which writes sendData in blocks when the job type is 1. The channel manager
 * mirrors its job into transportType, sendData and recvDataLength through the setters, and success
 * is marked as 3 both here and on the channel linked through transferCallback.
 */
package app.handoff.clip;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.handoff2.TextHelper;
import session.SessionConfig;

import com.huawei.hwddmp.servicebus.SessionAttribute;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

public final class HandoffClipSyraTecManager {
    public SessionConfig config;

    public HandlerThread handlerThread;
    public Session session;
    public SendHandler handler;
    /**
     * Mirrors the channel status: 1 send, 2 receive, 3 done, 0 idle.
     */
    public int transportType = 0;
    /**
     * A copy of the caller's array (see setSendData), so later changes by the caller do not change
     * what is sent.
     */
    public byte[] sendData = null;
    public int recvDataLength = 0;
    public HandoffClipChannelTransferManager.DataReceiveListener recvListener = null;
    public HandoffClipChannelTransferManager.TransferCallback transferCallback;

    public HandoffClipSyraTecManager(SessionConfig sessionConfig) {
        Log.i("HandoffClipSyraTecManager", "HandoffClipSyraTecManager!");
        config = sessionConfig;
        handlerThread = new HandlerThread("HandoffClipSyraTecManager");
        handlerThread.start();
        // The thread is started first; getLooper waits until its looper is ready, so the handler
        // always has one.
        handler = new SendHandler(handlerThread.getLooper());
    }

    public final class SendHandler extends Handler {
        public SendHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The session attribute carries the value 3 under key 1; the session opens to
                    // the device id from the config, and success arrives in
                    // SessionListener.onSessionOpened.
                    SessionAttribute attr = new SessionAttribute(2);
                    int[] transportFileArray = {3};
                    attr.setAttribute(1, transportFileArray);

                    SessionService.openSession("com.huawei.pcassistant.clipboard", "com.huawei.pcassistant.clipboard",
                            (String) config.deviceId, "", attr);
                    break;
                case 2:
                    // Sends only when a send job is recorded; any other state is logged and left
                    // unchanged.
                    if (transportType == 1) {
                        Log.i("HandoffClipSyraTecManager", "sendBytes!");
                        if (session != null) {
                            Log.i("HandoffClipSyraTecManager", "sendBytes is run!");
                            int bufferSize = 65536;
                            int hasSendLength = 0;
                            boolean isSendEnd = false;
                            int totalNeedSendLength = sendData.length;
                            // Same blocking as the socket sender: blocks of 65536 bytes, the last
                            // one trimmed, until the sent count equals sendData.length.
                            while (!isSendEnd) {
                                if (hasSendLength + bufferSize >= totalNeedSendLength) {
                                    bufferSize = totalNeedSendLength - hasSendLength;
                                }
                                byte[] cacheData = new byte[bufferSize];
                                System.arraycopy(sendData, hasSendLength, cacheData, 0, bufferSize);
                                session.sendBytes(cacheData);
                                hasSendLength += bufferSize;
                                isSendEnd = hasSendLength == totalNeedSendLength;
                            }
                            TextHelper.logInfoStringInt("Send finish. hasSendLength = ", hasSendLength,
                                    "HandoffClipSyraTecManager");
                        }
                        // Marks the transfer done here and on the channel, so its finishTransfer
                        // reports success.
                        transportType = 3;
                        if (transferCallback != null) {
                            ChannelCallbackAdapter channelCallbackAdapter = (ChannelCallbackAdapter) transferCallback;
                            channelCallbackAdapter.channel.transferStatus = 3;
                        }
                    }
                    else {
                        SinkLogHelper.appendAndLogInfo(TextHelper.startBuilder("onSessionOpened! current transfer status not send !"),
                                transportType, "HandoffClipSyraTecManager");
                    }
                    break;
                default:
                    Log.i("HandoffClipSyraTecManager", "unknow msg id!");
                    break;
            }

        }
    }

    /**
     * Returns 0 and only logs when no session was ever opened; otherwise it returns the service's
     * result code.
     */
    public final int closeSession() {
        Log.i("HandoffClipSyraTecManager", "onSessionClosed!");
        int result = 0;
        if (session != null) {
            result = SessionService.closeSession(session);
        }
        else {
            Log.e("HandoffClipSyraTecManager", "mSession is null!");
        }
        return result;
    }

    public final void setRecvDataLength(int length) {
        TextHelper.logInfoStringInt("currentRecvDataLength :", length, "HandoffClipSyraTecManager");
        recvDataLength = length;
    }

    public final void setSendData(byte[] data) {
        if (data != null) {
            Log.i("HandoffClipSyraTecManager", TextHelper.startBuilder("setCurrentSendRequestData :").append(data.length).toString());
            // An array clone, so the channel's pendingData and this buffer are separate arrays.
            sendData = data.clone();
        } else {
            Log.i("HandoffClipSyraTecManager", "setCurrentSendRequestData currentSendRequestDatais null!");
            sendData = null;
        }
    }

    public final void setTransportType(int type) {
        TextHelper.logInfoStringInt("transportType :", type, "HandoffClipSyraTecManager");
        transportType = type;
    }

}
