/*
 * Receives file-channel events for BelneVexChannel and changes no state. A send update parses and
 * masks the peer id, and both events run a loggability check with the channel's tag.
 */
package belnevex;

import handoff11.FileChannel;
import util.LogUtils;

/**
 * device callback
 *
 */
public final class BelneVexDeviceCallback implements FileChannel.FileChannelCallback {
    @Override
    public void onSendFileUpdate(String peerId, int state) {
        String deviceId = BelneVexUtils.parseDeviceIdJson(peerId);
        BelneVexUtils.maskUdid(deviceId);
        LogUtils.checkModuleLoggable(BelneVexChannel.TAG);
    }

    @Override
    public void onFileError(String peerId) {
        LogUtils.checkModuleLoggable(BelneVexChannel.TAG);
    }
}
