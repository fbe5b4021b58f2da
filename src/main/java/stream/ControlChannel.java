package stream;

public interface ControlChannel extends ByteChannel {

    /**
     * 打开通道
     */
    void open();

    /**
     * 关闭通道
     */
    void close();

    /**
     * Every callback receives the channel that raised the event.
     */
    interface Listener {
        void onEvent(ControlChannel channel);
    }

    /**
     * 添加监听器
     *
     * @param lis 监听者
     * @return 是否添加成功
     */
    boolean addListener(Listener lis);
}
