package channel;

import java.util.List;
import java.util.Optional;

import stream.ControlChannel;

/**
 * Channel
 */
public interface Channel extends ControlChannel {
    int getP2pBand();

    Optional<String> getPeerIp();

    Optional<String> getPeerDeviceId();

    Optional<String> getLocalIp();

    /**
     * 发送文件
     *
     * @param paths 文件列表
     * @param names 文件名称列表
     * @return 发送结果
     */
    default int sendFile(List<String> paths, List<String> names) {
        // -1 means sending files is unsupported. WriteChannel overrides this with a real send.
        return -1;
    }
}
