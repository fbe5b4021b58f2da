/*
 * Records connection timing and outcomes for diagnostics reports. onConnectionCreate starts a new
 * pair-connection entry in HandoffBdReport. onAuthResult, onBrChannelConnectResult and
 * onP2pChannelConnectResult then stamp end times on the current entry and report failures. The
 * result methods read HandoffBdReport.getConnectionEntry, so onConnectionCreate is expected to run
 * first.
 */
package app.onehop.handoff;

import android.util.Log;

import app.device.HandoffUtils;
import app.handoff.dfx.ConnectionDfxEntry;
import app.handoff.dfx.HandoffBdReport;
import app.handoff5.PhoneConnStateMachine;

import com.huawei.pcassistant.common.util.radar.RadarTableManager;

public final class ConnDfxUtil {
    private static final String TAG = "handoff-OnehopConnDfxUtil";
    public static volatile ConnDfxUtil mConnDfxUtil;
    /**
     * Set from isServer in onConnectionCreate; it stays unchanged when no entry could be created.
     */
    public boolean connectIncoming = false;

    public static ConnDfxUtil getInstance() {
        if (mConnDfxUtil == null) {
            synchronized (ConnDfxUtil.class) {
                if (mConnDfxUtil == null) {
                    mConnDfxUtil = new ConnDfxUtil();
                }
            }
        }
        return mConnDfxUtil;
    }

    /**
     * Only connectMode 1 records the last beacon type as apChannel; any other mode stores -1. If
     * no entry can be created, the method returns before anything is recorded.
     */
    public final void onConnectionCreate(int connectMode, boolean isServer) {
        Log.i(TAG, "onConnectionCreate:");
        ConnectionDfxEntry createEntry = HandoffBdReport.createPairConnectionEntry();
        if (createEntry == null) {
            Log.e(TAG, "onConnectionCreate: create conndfxentry error");
            return;
        }
        //设置该连接所使用的Beacon通道
        if (connectMode == 1) {
            createEntry.apChannel = HandoffUtils.lastBeaconType;
        } else {
            createEntry.apChannel = -1;
        }
        createEntry.setConnectMode(connectMode);
        //默认 是用户主动操作连接
        createEntry.userOperation = 1;
        //用户选择结果
        createEntry.setUserSelection(1, false);
        // Start time for the auth, BR and P2P end times that the later callbacks stamp.
        createEntry.connectStartTime = System.currentTimeMillis();
        this.connectIncoming = isServer;
    }

    /**
     * Stamps authEndTime on every result; only a failure is reported, with errCode passed through.
     */
    public final void onAuthResult(boolean isSuccess, int errCode) {
        Log.i(TAG, "onAuthResult: isSuccess " + isSuccess + " reason " + errCode);
        ConnectionDfxEntry entry = HandoffBdReport.getConnectionEntry();
        entry.authEndTime = System.currentTimeMillis();
        if (!isSuccess) {
            HandoffBdReport.reportConnectionAuthPairFail(errCode, false);
        }
    }

    public final void onBrChannelConnectResult(boolean isSuccess, int errCode) {
        Log.i(TAG, "onBrChannelConnectResult isSuccess " + isSuccess + " reason " + errCode);
        ConnectionDfxEntry entry = HandoffBdReport.getConnectionEntry();
        entry.p2pEndTime = System.currentTimeMillis();
        boolean isRetry = false;
        // The failure is flagged as a retry only for errCode -1084 or 0; a failure with -1, for
        // example, reports isRetry false.
        if (!isSuccess && (errCode == -1084 || errCode == 0)) {
            isRetry = true;
        }
        // On failure, fills the radar table keyed by the state machine's pendingStatus. It stores
        // the absolute mobile error code and bizState 1, reports the end stage, removes the table,
        // and then sends the BT pair-fail report.
        if (!isSuccess) {
            int bizId = PhoneConnStateMachine.getInstance().pendingStatus;
            RadarTableManager radar = RadarTableManager.InstanceHolder.INSTANCE;
            radar.setField(bizId, "errorCode", Math.abs(ConnectionDfxEntry.getMobileErrorCode(errCode, 0)));
            radar.setField(bizId, "bizState", 1);
            radar.reportEndStage(bizId, 28, 2);
            radar.removeTable(bizId);
            HandoffBdReport.reportShareScreenBtPairFail(errCode, isRetry);
        }
    }

    public final void onP2pChannelConnectResult(boolean isSuccess, int errCode) {
        Log.i(TAG, "onP2pChannelConnectResult: isSuccess " + isSuccess + " reason " + errCode);
        ConnectionDfxEntry entry = HandoffBdReport.getConnectionEntry();
        entry.dataEndTime = System.currentTimeMillis();
        // A success fills in the P2P link details; a failure reports errCode.
        if (isSuccess) {
            HandoffBdReport.fillP2pLinkedInfo();
        } else {
            HandoffBdReport.reportConnectionP2pFail(errCode);
        }
    }
}
