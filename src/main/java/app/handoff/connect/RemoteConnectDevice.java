/*
 * Parses a connect Intent into a RemoteConnectDevice in two independent passes, one for identity
 * and address extras and one for SN-detection extras. Only when both passes succeed are their
 * fields copied into a fresh object; any missing required extra, undecryptable address, unknown
 * detect type or parcel failure returns Optional.empty instead of a partial device. Callers read
 * the public fields directly: the connect callbacks use deviceAddress and isSingleDevice.
 */
package app.handoff.connect;

import android.content.Intent;
import android.os.BadParcelableException;
import android.util.Log;

import app.device.HandoffUtils;
import app.handoff2.TextHelper;
import util.LogUtils;

import java.util.Optional;

/**
 * Build Connect device from intent.
 *
 */
public final class RemoteConnectDevice {
    public String deviceName;
    public String typeName;
    public String subModelId;
    public byte pcBusinessType;
    public String moduleId;
    public String connectReason;

    /**
     * Holds the decrypted form of the BT_MAC extra, never the encrypted string.
     */
    public String deviceAddress;

    /**
     * SN detect type.
     */
    public int detectType = -1;

    /**
     * remote device SN hash.
     */
    public byte[] snHash = null;

    /**
     * remote device randomKey.
     */
    public byte[] randomKey = null;

    public String clientVersion;

    public boolean snHashRequired = false;
    public boolean isSingleDevice = false;

    /**
     * get remote device type.
     *
     * @return "PC" or "PAD"
     */
    public String getDeviceType() {
        // Only an exact "000051" module id yields "PAD"; null or any other id yields "PC".
        if (moduleId != null && "000051".equals(moduleId)) {
            return "PAD";
        } else {
            return "PC";
        }
    }

    public byte[] getRandomKey() {
        // Returns a clone so callers cannot change the stored key; with no key, an empty array is
        // returned instead of null.
        return (randomKey != null) ? randomKey.clone() : new byte[0];
    }

    /**
     * get remote device info.
     *
     * @param intent ConnectIntent
     * @return Optional remote device by intent
     */
    public static Optional<RemoteConnectDevice> buildFromIntent(Intent intent) {
        LogUtils.logInfo("handoff-RemoteConnectDevice", "build remote device from intent");

        // The base pass runs first; if it fails, the SN extras are never read.
        Optional<RemoteConnectDevice> deviceOptional = buildRemoteDeviceBase(intent);
        if (!deviceOptional.isPresent()) {
            return Optional.empty();
        }

        Optional<RemoteConnectDevice> deviceSnHashOptional = buildRemoteDeviceSnHash(intent);
        if (!deviceSnHashOptional.isPresent()) {
            return Optional.empty();
        }

        // Neither partial object is returned; fields from both are copied into this new one, and
        // the base pass's detectType default of -1 is overwritten.
        RemoteConnectDevice device = new RemoteConnectDevice();
        device.deviceName = deviceOptional.get().deviceName;
        device.typeName = deviceOptional.get().typeName;
        device.subModelId = deviceOptional.get().subModelId;
        device.pcBusinessType = deviceOptional.get().pcBusinessType;
        device.moduleId = deviceOptional.get().moduleId;
        device.deviceAddress = deviceOptional.get().deviceAddress;
        device.isSingleDevice = deviceOptional.get().isSingleDevice;
        device.detectType = deviceSnHashOptional.get().detectType;
        device.snHash = deviceSnHashOptional.get().snHash;
        device.randomKey = deviceSnHashOptional.get().randomKey;
        device.clientVersion = deviceSnHashOptional.get().clientVersion;
        device.snHashRequired = deviceSnHashOptional.get().snHashRequired;
        // The device was just created, so the Optional is always present here.
        return Optional.ofNullable(device);
    }

    private static Optional<RemoteConnectDevice> buildRemoteDeviceBase(Intent intent) {
        // default pcBusinessType when the intent has none
        byte defaultPcBusType = 0;

        try {
            // Only BT_MAC and DEVICE_MODULE_ID are required; name, type name and sub-model may be
            // absent.
            String encryptedRemoteDeviceMac = intent.getStringExtra("BT_MAC");
            String moduleId = intent.getStringExtra("DEVICE_MODULE_ID");
            if (moduleId == null || encryptedRemoteDeviceMac == null) {
                Log.e("handoff-RemoteConnectDevice", "Intent format error, Can not get remote device info");
                return Optional.empty();
            }

            // A MAC that HandoffUtils.decrypt cannot turn into a string rejects the whole intent.
            String remoteDeviceMac = HandoffUtils.decrypt(encryptedRemoteDeviceMac);
            if (remoteDeviceMac == null) {
                Log.e("handoff-RemoteConnectDevice", "Can not get remote device address");
                return Optional.empty();
            }
            RemoteConnectDevice device = new RemoteConnectDevice();
            String remoteDeviceName = intent.getStringExtra("DEVICE_NAME");
            String typeName = intent.getStringExtra("TYPE_NAME");
            String remoteDevSubModelId = intent.getStringExtra("DEVICE_SUB_MODEL_ID");
            // An absent PC_BUSINESS_TYPE extra gives 0.
            byte fenneTraBusinessType = intent.getByteExtra("PC_BUSINESS_TYPE", defaultPcBusType);
            device.deviceName = remoteDeviceName;
            device.typeName = typeName;
            // An absent sub-model id is stored as "00", so subModelId is never null on a built
            // device.
            if (remoteDevSubModelId == null) {
                remoteDevSubModelId = "00";
            }
            device.subModelId = remoteDevSubModelId;
            device.pcBusinessType = fenneTraBusinessType;
            device.moduleId = moduleId;
            device.deviceAddress = remoteDeviceMac;
            // Absent IS_SINGLE_DEVICE counts as not single, which later selects handler key 1 and
            // the default failure reason.
            device.isSingleDevice = intent.getBooleanExtra("IS_SINGLE_DEVICE", false);
            return Optional.ofNullable(device);
        } catch (BadParcelableException bade) {
            String errMessage = TextHelper.startBuilder("getStringExtra faild: ")
                .append(bade.getLocalizedMessage()).toString();
            Log.e("handoff-RemoteConnectDevice", errMessage);
            return Optional.empty();
        }
    }

    private static Optional<RemoteConnectDevice> buildRemoteDeviceSnHash(Intent intent) {
        try {
            // A missing DETECT_TYPE gives -1, which hits the default branch, so such intents are
            // rejected.
            int detectType = intent.getIntExtra("DETECT_TYPE", -1);
            byte[] snHash = null;
            byte[] randomKey = null;
            String clientVersion = null;

            switch (detectType) {
                // Types 3 and 7 need both RANDOM_KEY and PC_CLIENT_VERSION; either missing rejects
                // the intent.
                case 3:
                case 7: {
                    randomKey = intent.getByteArrayExtra("RANDOM_KEY");
                    clientVersion = intent.getStringExtra("PC_CLIENT_VERSION");
                    if (randomKey == null || clientVersion == null) {
                        Log.e("handoff-RemoteConnectDevice", "Can not get remote device random key or client version");
                        return Optional.empty();
                    }
                    break;
                }
                // Types 2 and 4 need only RANDOM_KEY; clientVersion stays null.
                case 2:
                case 4: {
                    randomKey = intent.getByteArrayExtra("RANDOM_KEY");
                    if (randomKey == null) {
                        Log.e("handoff-RemoteConnectDevice", "Can not get remote device randomKey");
                        return Optional.empty();
                    }
                    break;
                }
                // Type 1 is the only type where the required value may be missing: a null SN hash
                // only logs a warning and the device is still built with snHash null.
                case 1: {
                    snHash = intent.getByteArrayExtra("DEVICE_SN_HASH");
                    if (snHash == null) {
                        Log.w("handoff-RemoteConnectDevice", "Can not get remote device sn hash");
                    }
                    break;
                }
                default: {
                    String errMessage = "Unknow detectType:" + detectType;
                    Log.e("handoff-RemoteConnectDevice", errMessage);
                    return Optional.empty();
                }
            }
            RemoteConnectDevice device = new RemoteConnectDevice();
            device.detectType = detectType;
            device.snHash = snHash;
            device.randomKey = randomKey;
            device.clientVersion = clientVersion;
            // snHashRequired is true only for type 1, e.g. type 3 leaves it false even though a
            // random key is present.
            if (detectType == 1) {
                device.snHashRequired = true;
            }
            return Optional.ofNullable(device);
        } catch (BadParcelableException | ArrayIndexOutOfBoundsException bade) {
            String errMessage = TextHelper.startBuilder("getStringExtra faild: ")
                .append(bade.getLocalizedMessage()).toString();
            Log.e("handoff-RemoteConnectDevice", errMessage);
            return Optional.empty();
        }
    }
}
