/*
 * Receive-only Channel built on one session. attachSession stores the session as readSession and
 * reports the channel open at once. Bytes handed to receive are forwarded to the single registered
 * sink, while read refuses to send and returns -2. Band and address queries come from readSession,
 * and close releases it, notifying only when a session was actually released.
 */
package channel;

import android.util.Log;

import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;

import java.util.Optional;

import util.LogUtils;

import stream.ByteChannel;

/**
 * 只读通道
 */
public final class ReadChannel extends ChannelBase implements Channel {
    /**
     * Null before attachSession and after closeChannel; every query then returns -1 or an empty
     * Optional.
     */
    public Session readSession;

    /**
     * Sink that receive forwards to; each addSink call replaces it.
     */
    public ByteChannel.DataSink dataReceiver;

    /**
     * 构造函数
     *
     * @param callback callback
     */
    public ReadChannel(ChannelCallback callback) {
        super(callback);
    }

    /**
     * 发送字节数据,只读通道不支持
     *
     * @param data 待发送的字节数组
     * @return 发送结果
     */
    @Override
    public int read(byte[] data) {
        Log.w("Handoff-ReadChannel", "read channel unSupport write data");
        // -2 sets "this channel cannot send" apart from the -1 that the other channels return when
        // no session is attached.
        return -2;
    }

    /**
     * 获取连接Band
     *
     * @return band
     */
    @Override
    public int getP2pBand() {
        if (readSession != null) {
            return readSession.getP2pBand();
        }
        Log.e("Handoff-ReadChannel", "session is null");
        return -1;
    }

    /**
     * 关闭连接
     */
    @Override
    public synchronized int closeChannel() {
        // Returning 1 tells close not to notify a second time; the closeSession result is only
        // logged, never returned.
        if (readSession == null) {
            Log.w("Handoff-ReadChannel", "mReadSession is already close finish");
            return 1;
        }
        int ret = SessionService.closeSession(readSession);
        LogUtils.logInfo("Handoff-ReadChannel", "closeReadSession result:" + ret);
        readSession = null;
        return 0;
    }

    /**
     * 关闭连接
     */
    @Override
    public void close() {
        // Only the call that released readSession (result 0) reaches notifyClosed, which calls the
        // callback's onReady.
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
        if (readSession != null) {
            return Optional.ofNullable(readSession.getPeerIp());
        }
        Log.e("Handoff-ReadChannel", "session is null");
        return Optional.empty();
    }

    /**
     * 获取对端设备Id
     *
     * @return 对端设备Id
     */
    @Override
    public Optional<String> getPeerDeviceId() {
        if (readSession != null) {
            return Optional.ofNullable(readSession.getPeerDeviceId());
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
        if (readSession != null) {
            return Optional.ofNullable(readSession.getMyIp());
        }
        Log.e("Handoff-ReadChannel", "session is null");
        return Optional.empty();
    }

    @Override
    public boolean addSink(ByteChannel.DataSink sink) {
        // Holds a single sink, replacing any earlier one, and always reports success.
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
            // Forwards the whole array with its full length; without a sink, incoming data is
            // dropped.
            dataReceiver.write(data, data.length, 0);
        }
    }

    @Override
    public void setPaused(boolean isPaused) {
    }

    @Override
    public void removeSink(ByteChannel.DataSink sink) {
    }

    /**
     * client端作为readSession
     *
     * @param session session
     */
    @Override
    public void attachSession(Session session) {
        // Attaching immediately reports the channel open; a later attach replaces readSession and
        // notifies again.
        readSession = session;
        notifyOpened(this);
    }
}
