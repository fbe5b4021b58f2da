/*
 * Base ContentProvider for the pull providers: every query and modify method throws
 * UnsupportedOperationException, so requests reach it through call() in a subclass.
 * isNearbySupported combines the peer's flag with the local ability, and waitForOtherCollaboration
 * polls on the calling thread while another device has an active phone-pad collaboration. The
 * public waitingForBusyDevice flag is the state shared between that wait loop and any thread that
 * clears it to end the wait early.
 */
package com.huawei.pcassistant.adapter.garnetor;

import android.allconnect.DistributedTaskInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.android.allconnect.AllConnectManagerEx;
import com.huawei.pcassistant.adapter.connection.ConflictControlManager;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import app.handoff12.CastFeatures;

import org.json.JSONException;
import org.json.JSONObject;

import util.LogUtils;

public abstract class PullServiceContentProvider extends ContentProvider {
    private static final String TAG = "PullServerContentProvider";

    /**
     * Sixty checks at 100 ms each bound the wait at about six seconds.
     */
    private static final int CHECK_RETRY_COUNT_INIT_VALUE = 60;

    /**
     * Atomic so another thread can set it false and end the wait loop at its next check; it is
     * reset to false whenever a wait finishes.
     */
    public AtomicBoolean waitingForBusyDevice = new AtomicBoolean(false);

    /**
     * Nearby is used only when the peer's "isSupportNearby" flag and the local syratec ability are
     * both true. A missing key or malformed JSON gives false.
     */
    public final boolean isNearbySupported(String arg) {
        boolean isSupport = false;
        try {
            JSONObject obj = new JSONObject(arg);
            boolean remoteSupportNearbyAbility = obj.optBoolean("isSupportNearby");
            boolean localSupportNearbyAbility = CastFeatures.isSyratecAbilityEnabled();
            LogUtils.logInfo(TAG, "remoteSupportNearbyAbility:"
                + remoteSupportNearbyAbility + " localSupportNearbyAbility:" + localSupportNearbyAbility);
            if (remoteSupportNearbyAbility && localSupportNearbyAbility) {
                isSupport = true;
            }
        } catch (JSONException e) {
            Log.e(TAG, "getMethodObject JSONException");
        }
        return isSupport;
    }

    /**
     * Only tasks of type PhonePadCollaboration on a device other than newDeviceUdid and in an
     * active state cause waiting; with none, the flag is set false and the method returns without
     * sleeping.
     */
    public final void waitForOtherCollaboration(String newDeviceUdid) {
        ConflictControlManager conflictControlManager = ConflictControlManager.SingletonHolder.INSTANCE;
        Iterator iterator = AllConnectManagerEx.getInstance().getDistributedTaskInfos().iterator();
        boolean isOtherCollaborationActive = false;
        while (iterator.hasNext()) {
            DistributedTaskInfo info = (DistributedTaskInfo) iterator.next();
            if (TextUtils.equals("PhonePadCollaboration", info.getServiceType())
                && !TextUtils.equals(newDeviceUdid, info.getDeviceId())
                && conflictControlManager.isActiveState(info.getState())) {
                isOtherCollaborationActive = true;
                break;
            }
        }
        waitingForBusyDevice.set(isOtherCollaborationActive);
        // 其他设备有进行中的平板协同时，最多等待60次，每次100毫秒
        for (int i = 0; waitingForBusyDevice.get() && i < CHECK_RETRY_COUNT_INIT_VALUE; i++) {
            // An interrupt ends only the current sleep and is logged; the loop keeps counting
            // toward sixty.
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Log.e(TAG, "delay fail");
            }
        }
        // Cleared on every exit, whether timed out or stopped early, so a later call starts from
        // its own scan.
        waitingForBusyDevice.set(false);
    }

    @Override
    public final boolean onCreate() {
        LogUtils.logInfo(TAG, "onCreate");
        return false;
    }

    /**
     * Each data-access method below throws, so this provider serves requests only through call().
     */
    @Nullable
    @Override
    public final Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // 未实现的方法
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Nullable
    @Override
    public final String getType(@NonNull Uri uri) {
        // 未实现的方法
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Nullable
    @Override
    public final Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // 未实现的方法
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // 未实现的方法
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        // 未实现的方法
        throw new UnsupportedOperationException("Not yet implemented");
    }

}
