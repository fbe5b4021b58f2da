/*
 * Turns trust-circle results into a message on the sink connection handler. Successful
 * authentication posts MSG_TRUST_CIRCLE_RESULT with obj true, an error posts the same what with
 * false, and same-account is ignored.
 */
package handoff.trustcircle;

import android.os.Handler;

import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;

import handoff.trustcircle2.TrustCircleManager2;

import util.LogUtils;

public final class TrustCircleResultListener implements TrustCircleManager2.ManagerCallback {

    private static final String TAG = "Handoff-TrustCirclePadAdapter";

    private static final int MSG_TRUST_CIRCLE_RESULT = 15;

    @Override
    public void onSameAccount() {
    }

    @Override
    public void onAuthDone() {
        // When no handler is available, the result is dropped without a log.
        Handler connHandler = HandoffSinkConnManager.getConnHandler();
        if (connHandler != null) {
            LogUtils.logInfo(TAG, "send MSG_TRUST_CIRCLE_RESULT");
            connHandler.sendMessage(connHandler.obtainMessage(MSG_TRUST_CIRCLE_RESULT, true));
        }
    }

    @Override
    public void onError(long requestId, String errorMsg, int errorCode) {
        // requestId, errorMsg and errorCode are not forwarded; the receiver only gets false.
        Handler connHandler = HandoffSinkConnManager.getConnHandler();
        if (connHandler != null) {
            LogUtils.logInfo(TAG, "send MSG_TRUST_CIRCLE_RESULT");
            connHandler.sendMessage(connHandler.obtainMessage(MSG_TRUST_CIRCLE_RESULT, false));
        }
    }
}
