package channel;

import com.huawei.hwddmp.sessionservice.Session;

/**
 * ChannelBase
 */
public abstract class ChannelBase {
    /**
     * May be null, and then both notify methods do nothing.
     */
    public ChannelCallback callback;

    public ChannelBase(ChannelCallback callback) {
        this.callback = callback;
    }

    /**
     * 通道关闭
     *
     * @return 是否成功
     */
    public abstract int closeChannel();

    /**
     * Reports closing through onReady, not onClosed. onReady is empty by default, so a callback
     * must override it to observe the close.
     */
    public final void notifyClosed() {
        if (callback != null) {
            callback.onReady();
        }
    }

    /**
     * Subclasses call this from attachSession once the sessions they need are present.
     */
    public final void notifyOpened(Channel channel) {
        if (callback != null) {
            callback.onChannelOpened(channel);
        }
    }

    /**
     * 接收数据
     *
     * @param data data
     */
    public abstract void receive(byte[] data);

    /**
     * attachSession
     *
     * @param session session
     */
    public abstract void attachSession(Session session);

    /**
     * ChannelCallback 重写获取接口回调
     */
    public interface ChannelCallback {
        /**
         * 创建连接失败回调
         *
         * @param errorCode  errorCode
         * @param errorInfo  errorInfo
         */
        default void onError(int errorCode, String errorInfo) {
        }

        /**
         * 连接成功回调
         *
         * @param channel channel
         */
        void onChannelOpened(Channel channel);

        /**
         * 关闭回调
         */
        void onClosed();

        /**
         * 结束回调
         */
        default void onReady() {
        }

        /**
         * 状态回调
         *
         * @param status       status
         */
        default void onStatus(int status) {
        }

        /**
         * 获取名称回调
         *
         * @param name         name
         */
        default void onNames(String[] name) {
        }
    }

    /**
     * Marker type. BidirectionalChannel casts it to CallbackDispatcher, so other implementations
     * fail there.
     */
    public interface ChannelTag {
    }
}
