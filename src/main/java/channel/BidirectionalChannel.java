/*
 * Wraps a pair of sessions, one for sending and one for receiving, into a single Channel that
 * reports itself open only once both are attached. attachSession fills the two slots in an order
 * set by serverMode. A server stores the incoming session as the writer and the next one as the
 * reader. A client stores the first as the reader, asks the SessionChannelManager to open the
 * reverse session with connectInfo, and stores the next as the writer. Sends go through
 * writeSession, received bytes are handed to the one registered sink, address queries prefer
 * writeSession and fall back to readSession, and closeChannel releases both.
 */
package channel;

import android.util.Log;

import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;

import java.util.Optional;

import util.LogUtils;

import stream.ByteChannel;

import app.session.SessionChannelManager;

import handoff.callbacks.CallbackDispatcher;

/**
 * 双向传输通道
 */
public final class BidirectionalChannel extends ChannelBase implements Channel {
    /**
     * Session that read sends through; band, IP and device-id queries also consult it first.
     * Server mode fills it from the first attached session, client mode from the second.
     */
    public Session writeSession;

    /**
     * Receiving half: server mode fills it from the second attached session, client mode from the
     * first. Band and IP queries fall back to it only when writeSession is null.
     */
    public Session readSession;

    /**
     * The single sink that receive forwards to; addSink replaces it and removeSink clears it.
     */
    public ByteChannel.DataSink dataReceiver;

    /**
     * Decides which slot the first attached session fills; see attachSession.
     */
    public boolean serverMode;

    /**
     * Handed to openSession in client mode so the reverse session can be opened once the first
     * session arrives.
     */
    public SessionChannelManager.ChannelInfo connectInfo;

    /**
     * When not null, this must be a CallbackDispatcher whose target is a SessionChannelManager,
     * because attachSession casts it that way; null skips opening the reverse session.
     */
    public ChannelTag callback2;

    /**
     * 构造函数
     *
     * @param callback  回调函数
     * @param info      连接信息
     * @param asServer  是否作为server端
     * @param callback2 回调2
     */
    public BidirectionalChannel(ChannelCallback callback, SessionChannelManager.ChannelInfo info, boolean asServer,
                                ChannelTag callback2) {
        super(callback);
        serverMode = asServer;
        connectInfo = info;
        this.callback2 = callback2;
    }

    /**
     * 发送字节数据
     *
     * @param data 待发送的字节数组
     * @return 发送结果
     */
    @Override
    public int read(byte[] data) {
        // Returns the result of sendBytes, or -1 when no writer session has been attached or it
        // has been closed.
        if (writeSession != null) {
            return writeSession.sendBytes(data);
        }
        return -1;
    }

    /**
     * 获取连接Band
     *
     * @return band
     */
    @Override
    public int getP2pBand() {
        if (writeSession != null) {
            return writeSession.getP2pBand();
        }
        if (readSession != null) {
            return readSession.getP2pBand();
        }
        Log.e("Handoff-BidirectionalChannel", "session is null");
        return -1;
    }

    /**
     * 关闭连接
     */
    @Override
    public synchronized int closeChannel() {
        // Returns 1 only when both slots are already empty, so close skips the notification. Every
        // other call returns 0, even if one slot was null or a closeSession result was nonzero,
        // since those results are only logged.
        if (writeSession == null && readSession == null) {
            Log.w("Handoff-BidirectionalChannel", "mWriteSession and mReadSession are already close finish");
            return 1;
        }
        int ret = SessionService.closeSession(writeSession);
        LogUtils.logInfo("Handoff-BidirectionalChannel", "closeWriteSession result:" + ret);
        // Slots are cleared after closing so that a repeated call takes the early return above.
        writeSession = null;
        ret = SessionService.closeSession(readSession);
        LogUtils.logInfo("Handoff-BidirectionalChannel", "closeReadSession result:" + ret);
        readSession = null;
        return 0;
    }

    /**
     * 关闭连接
     */
    @Override
    public void close() {
        // Only the call that actually released sessions (result 0) notifies, and notifyClosed
        // reports through the callback's onReady, so repeated close calls notify at most once
        // until new sessions are attached.
        if (closeChannel() == 0) {
            notifyClosed();
        }
    }

    @Override
    public void open() {
    }

    /**
     * 作为客户端连接server
     *
     * @param other other
     * @return 是否成功
     */
    @Override
    public boolean connect(ByteChannel other) {
        return false;
    }

    /**
     * 添加监听器
     *
     * @param sink 监听器
     * @return 是否成功
     */
    @Override
    public boolean addListener(Listener sink) {
        return false;
    }

    /**
     * 获取对端IP
     *
     * @return 对端IP
     */
    @Override
    public Optional<String> getPeerIp() {
        if (writeSession != null) {
            return Optional.ofNullable(writeSession.getPeerIp());
        }
        if (readSession != null) {
            return Optional.ofNullable(readSession.getPeerIp());
        }
        Log.e("Handoff-BidirectionalChannel", "session is null");
        return Optional.empty();
    }

    /**
     * 获取对端设备Id
     *
     * @return 对端设备Id
     */
    @Override
    public Optional<String> getPeerDeviceId() {
        if (writeSession != null) {
            return Optional.ofNullable(writeSession.getPeerDeviceId());
        }
        return Optional.empty();
    }

    /**
     * 获取本端IP
     *
     * @return 本端IP
     */
    @Override
    public Optional<String> getLocalIp() {
        if (writeSession != null) {
            return Optional.ofNullable(writeSession.getMyIp());
        }
        if (readSession != null) {
            return Optional.ofNullable(readSession.getMyIp());
        }
        Log.e("Handoff-BidirectionalChannel", "session is null");
        return Optional.empty();
    }

    @Override
    public boolean addSink(ByteChannel.DataSink sink) {
        // Holds one sink at a time; a later call replaces the earlier one, and true is always
        // returned.
        dataReceiver = sink;
        return true;
    }

    /**
     * 作为数据接收端
     *
     * @param data data
     */
    @Override
    public void receive(byte[] data) {
        if (dataReceiver != null) {
            // Forwards the whole array with its full length; with no sink set, the data is
            // dropped.
            dataReceiver.write(data, data.length, 0);
        }
    }

    @Override
    public void setPaused(boolean isPaused) {
    }

    @Override
    public void removeSink(ByteChannel.DataSink sink) {
        // Clears the current sink whatever argument is passed.
        dataReceiver = null;
    }

    /**
     * server端收到session client端作为writeSession,反向client端作为readSession
     *
     * @param session session
     */
    @Override
    public void attachSession(Session session) {
        // Server mode example: the first session becomes writeSession, the second becomes
        // readSession, and only then does onChannelOpened fire. A further call with both slots set
        // overwrites readSession and fires it again.
        if (serverMode) {
            if (writeSession == null) {
                writeSession = session;
            } else {
                readSession = session;
                notifyOpened(this);
            }
        } else {
            // Client mode: the first session becomes readSession and triggers openSession for the
            // reverse direction. A second call fills writeSession and fires onChannelOpened; later
            // calls overwrite writeSession and fire it again.
            if (readSession == null) {
                readSession = session;
                LogUtils.logInfo("Handoff-BidirectionalChannel", "openClientSession");
                if (callback2 != null) {
                    ((SessionChannelManager) ((CallbackDispatcher) callback2).target).openSession(connectInfo);
                }
            } else {
                writeSession = session;
                notifyOpened(this);
            }
        }
    }
}
