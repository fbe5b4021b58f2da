/*
 * Receives the outcome of createCoAuthPairGroup2, posts it to CoAuthManager's handler, and clears
 * groupCreating.
 */
package app.crash;

import android.util.Log;

import com.huawei.coauth.auth.CoAuth;
import com.huawei.coauth.auth.CoAuthGroup;

import util.LogUtils;

/**
 * 创建COAUTH组的回调函数
 */
public final class CreateCallback implements CoAuth.ICreateCallback {
    public final CoAuthManager manager;

    public CreateCallback(CoAuthManager manager) {
        this.manager = manager;
    }

    /**
     * Posts the error code as the message object before clearing groupCreating.
     */
    public void onFailed(int errorCode) {
        Log.e("Handoff-SourceCoAuthManager", "createCoAuthPairGroup failed, reason: " + errorCode);
        manager.sendMessageToHandler(CoAuthManager.HANDLER_MSG_CREATE_FAILED, errorCode);
        manager.groupCreating = false;
    }

    /**
     * Hands the new group to CoAuthHandler through the create-success message instead of storing
     * it here.
     */
    public void onSuccess(CoAuthGroup pairGroup) {
        LogUtils.logInfo("Handoff-SourceCoAuthManager", "createCoAuthPairGroup, onSuccess");
        manager.sendMessageToHandler(CoAuthManager.HANDLER_MSG_CREATE_SUCCESS, pairGroup);
        manager.groupCreating = false;
    }
}
