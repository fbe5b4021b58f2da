/*
 * Keeps pairing and connection state for the last paired remote device (name, MAC address, model
 * ids, type, authorization, client version, flags) in one private SharedPreferences file, reached
 * through one lazily created shared instance. Each setter opens that file, writes one key and
 * commits it at once; each getter reads one key and falls back to a default such as -1, null, ""
 * or false. clearPairedDeviceInfo chains several of these setters and a few direct writes to reset
 * the paired-device record. Only a few methods check for a null context; the rest use it directly.
 */
package app.handoff15;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;
import util.LogUtils;

public final class HandoffManager {

    /**
     * Public and mutable, so other code can read or replace it directly; getInstance only creates
     * a new one while it is null.
     */
    public static HandoffManager instance;

    /**
     * Synchronized on the class, so concurrent first calls through this method create a single
     * instance; a warning is logged each time one has to be created.
     */
    public static synchronized HandoffManager getInstance() {
        if (null == instance) {
            Log.w("Handoff", "getInstance: instance is null");
            instance = new HandoffManager();
        }
        return instance;
    }

    /**
     * Each step opens its own editor and commits separately, so if a later write fails the earlier
     * keys are already reset. Keys not touched here, such as the remote device name and type, the
     * last connect type and last_gc_iface, keep their values.
     */
    public final void clearPairedDeviceInfo(Context context) {
        LogUtils.logInfo("Handoff", "ConnectProfileManager " + "clearPairedDeviceInfo");
        // Writing null through putString removes the key, so getLastPairedDeviceMacAddress then
        // returns "" and getLastPairedDevicesName returns null.
        setLastPairedDeviceMacAddress(context, null);
        setLastPairedDevicesName(context, null);
        // -1 is the same "no value" marker the type getters in this class use as their default.
        setLastPairedPcType(context, -1);
        setLastPairedDevicesModelId(context, null);
        setLastPairedDevicesSubModelId(context, null);
        SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
            Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        // The connected flag and the PC video record ability have no setters in this class; they
        // are reset only by these direct writes.
        editor.putBoolean("key_is_connected", false);
        editor.commit();

        SharedPreferences preferences_videocap = context.getSharedPreferences("coffee_mate_preference",
            Context.MODE_PRIVATE);
        Editor editor_videocap = preferences_videocap.edit();
        editor_videocap.putBoolean("key_pc_video_record_ability", false);
        editor_videocap.commit();
        setVideoRecordAuthorization(context, false);

        // Authorization is stored as a long; 0 is its reset value.
        setAuthorization(context, 0);

        SharedPreferences preferences_pc_rsa_publickey = context.getSharedPreferences("coffee_mate_preference",
            Context.MODE_PRIVATE);
        Editor editor_pc_rsa_publickey = preferences_pc_rsa_publickey.edit();

        // A null value removes the stored public key entirely rather than saving an empty string.
        editor_pc_rsa_publickey.putString("key_last_paired_pc_rsa_publickey", null);

        editor_pc_rsa_publickey.commit();

        setLastPairedClientVersion(context, null);

    }

    /**
     * commit() writes synchronously and returns a success flag that is ignored here; passing null
     * removes the key.
     */
    public final void setLastPairedDevicesName(Context context, String deviceName) {
        SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
            Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString("key_last_paired_devices_name", deviceName);
        editor.commit();
    }

    /**
     * The key spelling must match the one read in getLastPairedDeviceMacAddress exactly, or the
     * stored address is never found.
     */
    public final void setLastPairedDeviceMacAddress(Context context, String devicePhoneId) {
        SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
            Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString("key_last_paired_device_mac_adress", devicePhoneId);
        editor.commit();
    }

    public final void setLastPairedDevicesModelId(Context context, String deviceModelId) {
        SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
            Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString("key_last_paired_devices_model_id", deviceModelId);
        editor.commit();
    }

    public final void setLastPairedDevicesSubModelId(Context context, String deviceSubModelId) {
        SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
            Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString("key_last_paired_devices_sub_model_id", deviceSubModelId);
        editor.commit();
    }

    /**
     * Written as an int; clearPairedDeviceInfo sets it to -1.
     */
    public final void setLastPairedPcType(Context context, int deviceType) {
        SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
            Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putInt("key_last_paired_pc_type", deviceType);
        editor.commit();
    }

    public final void setVideoRecordAuthorization(Context context, boolean isAuthorized) {
        SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
            Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean("key_video_record_authorization", isAuthorized);
        editor.commit();
    }

    /**
     * Despite the parameter name the value is a long, written with putLong; reading it as an int
     * or boolean would throw on type mismatch.
     */
    public final void setAuthorization(Context context, long isAuthorized) {
        SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
            Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putLong("key_authorization", isAuthorized);
        editor.commit();
    }

    public final void setLastPairedClientVersion(Context context, String version) {
        SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
            Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString("key_last_paired_client_version", version);
        editor.commit();
    }

    /**
     * Read-only here: no setter for this key exists in this class, and an absent key yields false.
     */
    public final boolean isTransferScenariosConflict(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
                Context.MODE_PRIVATE);
        boolean isConflict = preferences.getBoolean("key_transfer_scenarios_conflict", false);
        return isConflict;
    }

    /**
     * The only setter here that checks its context; with null it logs an error and writes nothing.
     */
    public final void setLastConnectDeviceType(Context context, int deviceType) {
        if (null == context) {
            Log.e("Handoff", "context is null");
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
            Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putInt("key_last_connect_device_type", deviceType);
        editor.commit();
    }

    /**
     * Returns -1 when the context is null or the key was never written by
     * setRemotePairedDevicesType; the result of the loggable check is discarded.
     */
    public final int getRemotePairedDevicesType(Context context) {
        int deviceType = -1;
        if (null != context) {
            SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
                Context.MODE_PRIVATE);
            deviceType = preferences.getInt("key_remote_paired_devices_type", -1);
            LogUtils.checkModuleLoggable("Handoff");
        }
        return deviceType;
    }

    /**
     * Reads the key written by setLastConnectDeviceType, with the same -1 fallback for a null
     * context or missing key.
     */
    public final int getLastConnectDeviceType(Context context) {
        int deviceType = -1;
        if (null != context) {
            SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
                Context.MODE_PRIVATE);
            deviceType = preferences.getInt("key_last_connect_device_type", -1);
            LogUtils.checkModuleLoggable("Handoff");
        }
        return deviceType;
    }

    /**
     * The key is upper case, unlike the others, and is shared with setPcToPhoneTransmission; the
     * two must stay spelled alike.
     */
    public final boolean isPcToPhoneTransmission(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
                Context.MODE_PRIVATE);
        boolean isPcToPhone = preferences.getBoolean("KEY_PC_TO_PHONE_TRANSMISSION", false);
        return isPcToPhone;
    }

    public final void setPcToPhoneTransmission(Context context, boolean isPcToPhone) {
        SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
                Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean("KEY_PC_TO_PHONE_TRANSMISSION", isPcToPhone);
        editor.commit();
    }

    /**
     * Stored under its own key, separate from the last-paired name, and not reset by
     * clearPairedDeviceInfo.
     */
    public final void setRemotePairedDevicesName(Context context, String remoteDeviceName) {
        SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
            Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString("key_remote_paired_devices_name", remoteDeviceName);
        editor.commit();
    }

    public final String getRemotePairedDevicesName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
            Context.MODE_PRIVATE);
        return preferences.getString("key_remote_paired_devices_name", null);
    }

    /**
     * Logs the value before saving it, so every type change appears in the log.
     */
    public final void setRemotePairedDevicesType(Context context, int remoteDeviceType) {
        LogUtils.logInfo("Handoff", "set device type .value is:" + remoteDeviceType);
        SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
            Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putInt("key_remote_paired_devices_type", remoteDeviceType);
        editor.commit();
    }


    /**
     * Falls back to "" rather than null, both for a null context and for a missing key, while
     * getLastPairedDevicesName falls back to null.
     */
    public final String getLastPairedDeviceMacAddress(Context context) {
        String devicePhoneId = "";
        if (null != context) {
            SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
                Context.MODE_PRIVATE);
            devicePhoneId = preferences.getString("key_last_paired_device_mac_adress", "");

        }
        return devicePhoneId;
    }

    public final String getLastPairedDevicesName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
            Context.MODE_PRIVATE);
        return preferences.getString("key_last_paired_devices_name", null);
    }

    /**
     * Only the first character is compared: "3.2" gives true because '4' > '3', "4.0" gives false,
     * "12.0" gives true because '1' < '4'. A missing version gives false.
     */
    public final boolean isLastPairedClientVersionLow(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
            Context.MODE_PRIVATE);
        String clientVersion = preferences.getString("key_last_paired_client_version", null);
        return (clientVersion != null && '4' > clientVersion.charAt(0)); // Compare only
            // primary
    }

    /**
     * Defaults to false; clearPairedDeviceInfo writes false through setVideoRecordAuthorization.
     */
    public final boolean isVideoRecordAuthorized(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
            Context.MODE_PRIVATE);
        return preferences.getBoolean("key_video_record_authorization", false);
    }

    /**
     * Uses last_gc_iface without the key_ prefix; getLastGcIface must read the same name, and
     * clearPairedDeviceInfo leaves it in place.
     */
    public final void setLastGcIface(Context context, String lastGcIface) {
        SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
            Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString("last_gc_iface", lastGcIface);
        editor.commit();
    }

    public final String getLastGcIface(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
            Context.MODE_PRIVATE);
        String lastGcIface = preferences.getString("last_gc_iface", null);
        return lastGcIface;
    }

    /**
     * Read-only here with a default of false; nothing in this class writes this key.
     */
    public final boolean isFirstImageShare(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("coffee_mate_preference",
            Context.MODE_PRIVATE);
        return preferences.getBoolean("key_first_image_share", false);
    }

}
