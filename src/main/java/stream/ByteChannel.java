package stream;

/**
 * 字节流接口
 */
public interface ByteChannel {

    boolean connect(ByteChannel byteChannel);

    int read(byte[] bytes);

    /**
     * 是否需要暂停
     *
     * @param isPaused 是否暂停
     */
    void setPaused(boolean isPaused);

    /**
     * Each write delivers length bytes of byteArr, beginning at index start.
     */
    interface DataSink {
        void write(byte[] byteArr, int start, int length);
    }

    /**
     * 添加一个水池
     *
     * @param dataSink 接收者
     * @return 是否添加成功
     */
    boolean addSink(DataSink dataSink);

    /**
     * 删除一个水池
     *
     * @param dataSink 接收者
     */
    void removeSink(DataSink dataSink);
}
