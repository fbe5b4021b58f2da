/*
 * Send-only Channel built on one session that can carry both byte messages and file lists.
 * attachSession stores the session as writeSession and reports the channel open at once. read
 * sends bytes and sendFile sends files through that session, while addSink and receive refuse
 * incoming data. Queries read from writeSession, and close releases it and notifies only when a
 * session was actually released.
 */
package channel;

import android.util.Log;

import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;

import java.util.List;
import java.util.Optional;

import util.LogUtils;

import stream.ByteChannel;

/**
 * 只写通道
 */
public final class WriteChannel extends ChannelBase implements Channel {
    /**
     * The only session; null before attachSession and after closeChannel, when sends return -1 and
     * queries return -1 or an empty Optional.
     */
    public Session writeSession;

    /**
     * 构造函数
     *
     * @param callback callback
     */
    public WriteChannel(ChannelCallback callback) {
        super(callback);
    }

    /**
     * 发送字节数据
     *
     * @param data 待发送的字节数组
     * @return 发送结果
     */
    @Override
    public int read(byte[] data) {
        // Sends through sendBytes and returns its result; -1 means no session is attached.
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
        Log.e("Handoff-WriteChannel", "session is null");
        return -1;
    }

    /**
     * 关闭连接
     */
    @Override
    public synchronized int closeChannel() {
        // Returning 1 makes close skip the notification; the closeSession result is logged rather
        // than returned.
        if (writeSession == null) {
            Log.w("Handoff-WriteChannel", "mWriteSession is already close finish");
            return 1;
        }
        int ret = SessionService.closeSession(writeSession);
        LogUtils.logInfo("Handoff-WriteChannel", "closeWriteSession result:" + ret);
        writeSession = null;
        return 0;
    }

    /**
     * 关闭连接
     */
    @Override
    public void close() {
        // Only the call that cleared writeSession (result 0) reaches notifyClosed, which calls the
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
        if (writeSession != null) {
            return Optional.ofNullable(writeSession.getPeerIp());
        }
        Log.e("Handoff-WriteChannel", "session is null");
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
        Log.e("Handoff-WriteChannel", "session is null");
        return Optional.empty();
    }

    @Override
    public boolean addSink(ByteChannel.DataSink sink) {
        // Returning false tells the caller that no sink was registered; nothing is stored, because
        // receive never forwards data.
        Log.w("Handoff-WriteChannel", "write channel unSupport register dataReceiver");
        return false;
    }

    /**
     * 设置发送文件数据
     *
     * @param paths 文件路经
     * @param names 文件名称
     */
    @Override
    public int sendFile(List<String> paths, List<String> names) {
        // Overrides the interface default, which always returns -1. Here -1 means only that no
        // session is attached; otherwise the session's sendFile result is returned, with paths and
        // names passed through unchanged.
        if (writeSession == null) {
            Log.e("Handoff-WriteChannel", "session is null");
            return -1;
        }
        return writeSession.sendFile(paths, names);
    }

    @Override
    public void receive(byte[] data) {
        // Incoming data is discarded with only a warning.
        Log.w("Handoff-WriteChannel", "write channel unSupport receive data");
    }

    @Override
    public void setPaused(boolean isPaused) {
    }

    @Override
    public void removeSink(ByteChannel.DataSink sink) {
    }

    /**
     * attach session
     *
     * @param session session
     */
    @Override
    public void attachSession(Session session) {
        // Attaching immediately reports the channel open; a later attach replaces writeSession and
        // notifies again.
        writeSession = session;
        notifyOpened(this);
    }
}
