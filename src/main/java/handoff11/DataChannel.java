/*
 * Sends block data to a device through a DeviceModuleAdapter on transfer type 1. When the module
 * is ready, a one-byte channel number is put in front of the payload. Status codes from the module
 * are passed back as they are, and local failures give -127.
 */
package handoff11;

import android.util.Log;

import java.nio.ByteBuffer;

import app.handoff11.AppLogger;
import util.LogUtils;

public final class DataChannel {

    /**
     * Channel number put in front of outgoing blocks. The constructor sets it to 64.
     */
    public byte channelType = 0;

    public DeviceModuleAdapter module;

    public DataChannelCallback callback = null;

    public String deviceId = null;

    public DataChannel(DeviceModuleAdapter module, DataChannelCallback channelCb) {
        this.module = module;
        // The device id is taken from the module once here, so the module must not be null at
        // construction.
        this.deviceId = module.deviceId;
        this.channelType = 64;
        this.callback = channelCb;
        LogUtils.logInfo("handoff-OnehopDataChannel", "OnehopDataChannel-new: this " + this + " moduleName " + module + " devid " + AppLogger.maskDeviceId(deviceId) + " channelCb " + callback);
    }

    /**
     * Returns the result of hicomSendData, or -127 when there is no module or the framed buffer
     * cannot be built.
     */
    public int sendBlockData(byte[] data, int length) {
        if (module == null) {
            return -127;
        }
        byte channelNum = channelType;
        if (!module.ready) {
            // A module that is not ready gets the raw payload with no channel byte.
            return module.hicomSendData(1, data, length, null);
        } else {
            LogUtils.checkModuleLoggable("handoff-OnehopDeviceModuleAdapter");
            ByteBuffer dest = null;
            try {
                // The buffer holds the channel byte plus length bytes. With length 10 the frame is
                // 11 bytes, byte 0 is 64 and the data starts at index 1. If data is shorter than
                // length, the tail stays zero. A negative length makes allocate throw
                // IllegalArgumentException, which ends in -127.
                dest = ByteBuffer.allocate(length + 1);
                dest.put(channelNum);
                dest.put(data);
                byte[] sendData = dest.array();
                // The length sent is the whole frame, one more than the caller's length.
                length = sendData.length;
                return module.hicomSendData(1, sendData, length, null);
            } catch (IllegalArgumentException illegalException) {
                Log.e("handoff-OnehopDeviceModuleAdapter", "sendBlockDataChNum exception");
            } catch (UnsupportedOperationException uoException) {
                Log.e("handoff-OnehopDeviceModuleAdapter", "sendBlockDataChNum exception");
            }
        }
        return -127;
    }

    public interface DataChannelCallback {
        /**
         * sending completion status notification in application callback.
         *
         * @param deviceId the device id
         * @param status sending completion status
         */
        void onSendStatus(String deviceId, int status);

        /**
         * report received data in application callback.
         *
         * @param deviceId the device id
         * @param data the data received
         */
        void onDataReceived(String deviceId, byte[] data);
    }
}
