package handoff.sdk;

/**
 * Every callback has a default, so implementers override only the ones they need.
 */
public interface HandoffEventListener {
    /**
     * 通知粘联准备就绪
     */
    default void onHandoffReady() {

    }

    /**
     * 唤醒接续结果回调
     * 
     * @param responseType 请求唤醒接续的类型
     * @param resultCode 请求唤醒接续的结果
     * @param msg 回传给App信息
     */
    default int onHandoffResult(int responseType, int resultCode, String msg) {
        // Returned when the implementer does not handle the result.
        return -1;
    }

    /**
     * 接收数据回调
     * 
     * @param pkgName App的包名
     * @param data 接收到的数据
     * @param dataType 数据类型
     */
    default void onDataReceived(String pkgName, String data, int dataType) {

    }

    /**
     * 通知接收超时
     * 
     * @param dataType 数据类型
     */
    default void onTimeout(long dataType) {

    }
}
