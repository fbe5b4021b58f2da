package handoff.filetransfer;

/**
 * 接口，用于关闭传输连接
 *
 */
public interface ConnectionCloser {
    /**
     * 关闭连接
     */
    void close();

    /**
     * 关闭连接回调函数。
     */
    interface CloseListener {
        /**
         * Session连接已关闭
         *
         * @param closer Session关闭通知接口实例
         */
        void onClosed(ConnectionCloser closer);
    }
}
