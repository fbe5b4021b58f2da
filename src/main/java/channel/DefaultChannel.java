/*
 * Wraps one session used for both sending and receiving as a Channel. attachSession stores the
 * session and reports the channel open at once. read sends through the session, receive forwards
 * incoming bytes to the single registered sink, and band and address queries read from the
 * session. closeChannel releases the session, and close reports the closure only when a session
 * was actually released.
 */
package channel;

import android.util.Log;

import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;

import java.util.Optional;

import util.LogUtils;

import stream.ByteChannel;

/**
 * 默认通道
 */
public final class DefaultChannel extends ChannelBase implements Channel {
    /**
     * The one session for both directions; it is null before attachSession and after closeChannel,
     * and then sends return -1 and queries return -1 or an empty Optional.
     */
    public Session session;

    /**
     * Sink that receive forwards to; each addSink call replaces it.
     */
    public ByteChannel.DataSink dataReceiver;

    /**
     * 构造器
     *
     * @param callback 回调函数
     */
    public DefaultChannel(ChannelCallback callback) {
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
        if (session != null) {
            return session.sendBytes(data);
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
        if (session != null) {
            return session.getP2pBand();
        }
        Log.e("Handoff-DefaultChannel", "session is null");
        return -1;
    }

    /**
     * 关闭连接
     */
    @Override
    public synchronized int closeChannel() {
        // Returning 1 here tells close not to notify again; the closeSession result is logged but
        // not reflected in the return value.
        if (session == null) {
            Log.w("Handoff-DefaultChannel", "mWriteReadSession is already close finish");
            return 1;
        }
        int ret = SessionService.closeSession(session);
        LogUtils.logInfo("Handoff-DefaultChannel", "closeWriteReadSession result:" + ret);
        session = null;
        return 0;
    }

    /**
     * 关闭连接
     */
    @Override
    public void close() {
        // notifyClosed reaches the callback's onReady, and only the call that cleared the session
        // triggers it.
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
        if (session != null) {
            return Optional.ofNullable(session.getPeerIp());
        }
        Log.e("Handoff-DefaultChannel", "session is null");
        return Optional.empty();
    }

    /**
     * 获取对端设备Id
     *
     * @return 对端设备Id
     */
    @Override
    public Optional<String> getPeerDeviceId() {
        if (session != null) {
            return Optional.ofNullable(session.getPeerDeviceId());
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
        if (session != null) {
            return Optional.ofNullable(session.getMyIp());
        }
        Log.e("Handoff-DefaultChannel", "session is null");
        return Optional.empty();
    }

    @Override
    public boolean addSink(ByteChannel.DataSink sink) {
        // Keeps one sink, replacing any earlier one, and always reports success.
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
            // Passes the full array length; the data is dropped when no sink is set.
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
     * attach session
     *
     * @param session session
     */
    @Override
    public void attachSession(Session session) {
        // There is no handshake: attaching makes the channel usable at once, and a second attach
        // replaces the session and notifies again.
        this.session = session;
        notifyOpened(this);
    }
}
