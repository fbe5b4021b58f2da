/*
 * Turns the extras of an incoming intent into a RemoteDeviceInfo in two stages that are then
 * merged. The first stage reads DETECT_TYPE and the key material that type requires: an SN hash, a
 * random key, or a random key plus a client version. The second stage reads the device identity
 * and decrypts the address. Detect type 5 skips the second stage. Any missing required extra,
 * unknown type, failed decryption or parcel error ends in an empty Optional rather than an
 * exception. getRandomKey then hands out copies of the stored key.
 */
package app.handoff5;

import app.device.HandoffUtils;
import util.LogUtils;

import android.content.Intent;
import android.os.BadParcelableException;
import android.util.Log;

import java.util.Optional;

public final class RemoteDeviceInfo
{
    private static final String LOG_TAG = "handoff-PhoneRemoteDevice-phone";
    /**
     * Filled only for detect types 2, 3, 4 and 7; callers should read it through getRandomKey,
     * which never returns null.
     */
    public byte[] randomKey = null;
    public static RemoteDeviceInfo instance;
    public String moduleId;
    public String deviceAddress;
    public byte businessType;
    /**
     * True only when detectType is 1, the case where snHash carries the key material instead of
     * randomKey.
     */
    public boolean snHashMode = false;
    public String subModelId;

    public String deviceName;
    /**
     * A built instance never keeps -1, because fromIntent rejects every type outside 1 to 5 and 7.
     */
    public int detectType = -1;
    public String typeName;

    public byte[] snHash = null;

    public String label;

    public String clientVersion;

    /**
     * Returns empty on a null intent, an unknown detect type, a missing required extra, a missing
     * module id or address, a failed address decryption, or a BadParcelableException while
     * reading. A complete result has the key fields from the first stage and the identity fields
     * from the second.
     */
    public static Optional<RemoteDeviceInfo> fromIntent(Intent remoteDeviceIntent)
    {
        LogUtils.logInfo(LOG_TAG, "Build from intent");
        if (remoteDeviceIntent == null)
        {
            LogUtils.logInfo(LOG_TAG, "intent is null");
            return Optional.empty();
        }

        Optional<RemoteDeviceInfo> optionalDeviceKeyInfo;
        try
        {
            // An intent without DETECT_TYPE reads as -1, falls into the default case and yields
            // empty.
            int detectType = remoteDeviceIntent.getIntExtra("DETECT_TYPE", -1);
            byte[] snHash = null;
            byte[] padKey = null;
            String clientVersion = null;
            // Each type demands its own extras. For example, type 3 with RANDOM_KEY but no
            // PC_CLIENT_VERSION returns empty, while type 2 needs only RANDOM_KEY.
            switch (detectType)
            {
                case 1:
                    snHash = remoteDeviceIntent.getByteArrayExtra("DEVICE_SN_HASH");
                    if (snHash == null)
                    {
                        Log.e(LOG_TAG, "Can not get pad sn hash");
                        optionalDeviceKeyInfo = Optional.empty();
                        return optionalDeviceKeyInfo;
                    }
                    break;
                case 4:
                case 2:
                    padKey = remoteDeviceIntent.getByteArrayExtra("RANDOM_KEY");
                    if (padKey == null)
                    {
                        Log.e(LOG_TAG, "Can not get pad randomKey");
                        optionalDeviceKeyInfo = Optional.empty();
                        return optionalDeviceKeyInfo;
                    }
                    break;
                case 7:
                case 3:
                    padKey = remoteDeviceIntent.getByteArrayExtra("RANDOM_KEY");
                    clientVersion = remoteDeviceIntent.getStringExtra("PC_CLIENT_VERSION");
                    if (padKey == null || clientVersion == null)
                    {
                        Log.e(LOG_TAG, "Can not get random key or client version");
                        optionalDeviceKeyInfo = Optional.empty();
                        return optionalDeviceKeyInfo;
                    }
                    break;

                // Type 5 needs no key extras, so snHash, randomKey and clientVersion all stay
                // null.
                case 5:
                    LogUtils.logInfo(LOG_TAG, "garnetor detect , no need deal");
                    break;

                default:
                    String msg = "Unknow detectType:" + detectType;
                    Log.e(LOG_TAG, msg);
                    optionalDeviceKeyInfo = Optional.empty();
                    return optionalDeviceKeyInfo;
            }

            // This intermediate object carries only the key-stage fields; the identity fields are
            // copied from a separate object further down.
            RemoteDeviceInfo deviceKeyInfo = new RemoteDeviceInfo();
            deviceKeyInfo.detectType = detectType;
            deviceKeyInfo.snHash = snHash;
            deviceKeyInfo.randomKey = padKey;
            deviceKeyInfo.clientVersion = clientVersion;
            if (detectType == 1)
            {
                deviceKeyInfo.snHashMode = true;
            }
            optionalDeviceKeyInfo = Optional.of(deviceKeyInfo);
        }
        catch (BadParcelableException | ArrayIndexOutOfBoundsException e)
        {
            Log.e(LOG_TAG, "getStringExtra faild: " + e.getLocalizedMessage());
            optionalDeviceKeyInfo = Optional.empty();
        }

        if (!optionalDeviceKeyInfo.isPresent())
        {
            return Optional.empty();
        }
        Optional<RemoteDeviceInfo> optionalDeviceInfo;
        // For type 5 a blank object stands in for the identity stage. The result then has null
        // name, address, module id and sub model id, and businessType 0.
        if (optionalDeviceKeyInfo.get().detectType == 5)
        {
            optionalDeviceInfo = Optional.of(new RemoteDeviceInfo());
        }
        else
        {
            try
            {
                // The address extra is passed through HandoffUtils.decrypt, and a null result from
                // it rejects the intent.
                String macAes = remoteDeviceIntent.getStringExtra("BT_MAC");
                String moduleId = remoteDeviceIntent.getStringExtra("DEVICE_MODULE_ID");
                if (moduleId == null || macAes == null)
                {
                    Log.e(LOG_TAG, "Intent format error, Can not get PC device info");
                    optionalDeviceInfo = Optional.empty();
                }
                else
                {
                    String mac = HandoffUtils.decrypt(macAes);
                    if (mac == null)
                    {
                        Log.e(LOG_TAG, "Can not get device address");
                        optionalDeviceInfo = Optional.empty();
                    }
                    else
                    {
                        RemoteDeviceInfo deviceInfo = new RemoteDeviceInfo();
                        String deviceName = remoteDeviceIntent.getStringExtra("DEVICE_NAME");
                        String typeName = remoteDeviceIntent.getStringExtra("TYPE_NAME");
                        String subModelId = remoteDeviceIntent.getStringExtra("DEVICE_SUB_MODEL_ID");
                        // A missing business type reads as 0 and a missing sub model id becomes
                        // "00". Device name and type name may stay null.
                        byte businessType = remoteDeviceIntent.getByteExtra("PC_BUSINESS_TYPE",
                                                                            (byte) 0);
                        deviceInfo.deviceName = deviceName;
                        deviceInfo.typeName = typeName;
                        deviceInfo.subModelId = subModelId != null ? subModelId : "00";
                        deviceInfo.businessType = businessType;
                        deviceInfo.moduleId = moduleId;
                        deviceInfo.deviceAddress = mac;
                        optionalDeviceInfo = Optional.of(deviceInfo);
                    }
                }
            }
            catch (BadParcelableException e)
            {
                Log.e(LOG_TAG, "getStringExtra faild: " + e.getLocalizedMessage());
                optionalDeviceInfo = Optional.empty();
            }
        }

        if (!optionalDeviceInfo.isPresent())
        {
            return Optional.empty();
        }

        // The two stages are merged into a fresh object, so neither intermediate instance is
        // returned.
        RemoteDeviceInfo remoteDeviceInfo = new RemoteDeviceInfo();
        remoteDeviceInfo.deviceName = optionalDeviceInfo.get().deviceName;
        remoteDeviceInfo.typeName = optionalDeviceInfo.get().typeName;
        remoteDeviceInfo.subModelId = optionalDeviceInfo.get().subModelId;
        remoteDeviceInfo.businessType = optionalDeviceInfo.get().businessType;
        remoteDeviceInfo.moduleId = optionalDeviceInfo.get().moduleId;
        remoteDeviceInfo.deviceAddress = optionalDeviceInfo.get().deviceAddress;

        remoteDeviceInfo.detectType = optionalDeviceKeyInfo.get().detectType;
        remoteDeviceInfo.snHash = optionalDeviceKeyInfo.get().snHash;
        remoteDeviceInfo.randomKey = optionalDeviceKeyInfo.get().randomKey;
        remoteDeviceInfo.clientVersion = optionalDeviceKeyInfo.get().clientVersion;
        remoteDeviceInfo.snHashMode = optionalDeviceKeyInfo.get().snHashMode;
        return Optional.of(remoteDeviceInfo);
    }

    /**
     * Returns a clone, so a caller cannot change the stored key through the returned array. When
     * no key is set it returns an empty array, never null.
     */
    public final byte[] getRandomKey()
    {
        if (randomKey != null)
        {
            return randomKey.clone();
        }
        return new byte[0];
    }
}
