/*
 * Single shared adapter that connects TrustCircleManager2 to a TrustCircleServer link and to the
 * connection manager. Inbound commands reach signCallback: auth data is passed to the manager
 * after its requestId is aligned with the sender's, and sign requests start requestSignature. The
 * manager's outbound commands come back through transmitCallback and are sent over server, while
 * managerCallback turns outcomes into connection message 63 through HandoffConnMgr. pairingMode is
 * shared with TrustCircleManager2.onFinish and also suppresses notifyResult.
 */
package handoff.trustcircle2;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.handoff.model.ClipTransferInfo;
import app.handoff12.HandoffConnMgr;
import app.handoff15.HandoffManager;
import app.handoff2.TextHelper;
import app.garnetor.GarneTorManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import util.CommUtils;
import util.LogUtils;

public final class TrustCirclePcAdapter {

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object.
     */
    public static volatile TrustCirclePcAdapter instance;
    public boolean pairingMode = false;
    /**
     * context, server and trustCircleManager start null. The callbacks check server and
     * trustCircleManager and log instead of acting, while context is passed on unchecked.
     */
    public Context context = null;
    public TrustCircleServer server = null;
    public TrustCircleManager2 trustCircleManager = null;
    public MessageListener signCallback = new MessageListener() {
        @Override // handoff.trustcircle2.MessageListener
        public void onTransmit(TrustCircleAuthCmd trustCircleAuthCmd) {
            long requestId = trustCircleAuthCmd.requestId;
            byte[] data = trustCircleAuthCmd.getData();
            int i = trustCircleAuthCmd.resultCode;
            LogUtils.checkModuleLoggable("Handoff-TrustCirclePcAdapter");
            LogUtils.checkModuleLoggable("Handoff-TrustCirclePcAdapter");
            // A non-zero code from the peer is reported and the payload is not processed.
            if (i != 0) {
                SinkLogHelper.logErrorWithCode("onReceiveTrustCircleData resultCode is ", i, "Handoff-TrustCirclePcAdapter");
                notifyResult(TrustCirclePcAdapter.this, i);
            } else if (trustCircleManager != null) {
                // Adopting the sender's id lets the manager's checkRequestId accept the callbacks
                // for this exchange. The peer id passed is empty, so onRequest hashes an empty
                // string.
                if (trustCircleManager.requestId != requestId) {
                    long j = trustCircleManager.requestId;
                    LogUtils.checkModuleLoggable("Handoff-TrustCirclePcAdapter");
                    trustCircleManager.requestId = requestId;
                }
                trustCircleManager.processTramitAuthData(requestId, data, "");
            } else {
                Log.e("Handoff-TrustCirclePcAdapter", "mTrustCircleManager is null");
            }
        }

        @Override // handoff.trustcircle2.MessageListener
        public void onSignResult(TrustCircleSignCmd trustCircleSignCmd) {
            if (trustCircleManager == null) {
                Log.e("Handoff-TrustCirclePcAdapter", "onReceiveSignatureRequest mTrustCircleManager or notifyCmd is null");
                return;
            }
            // The id is overwritten before the result code is looked at, so even a failed request
            // replaces the current one.
            trustCircleManager.requestId = trustCircleSignCmd.requestId;
            byte[] data = trustCircleSignCmd.getData();
            int i = trustCircleSignCmd.resultCode;
            LogUtils.checkModuleLoggable("Handoff-TrustCirclePcAdapter");
            long j = trustCircleManager.requestId;
            LogUtils.checkModuleLoggable("Handoff-TrustCirclePcAdapter");
            if (i == 0) {
                TrustCircleManager2 trustCircleManager2 = trustCircleManager;
                trustCircleManager2.requestSignature(trustCircleManager2.requestId, data);
                return;
            }
            SinkLogHelper.logErrorWithCode("onReceiveSignatureRequest resultCode is ", i, "Handoff-TrustCirclePcAdapter");
            notifyResult(TrustCirclePcAdapter.this, i);
        }
    };
    public SendCallback transmitCallback = new SendCallback() {
        @Override // handoff.trustcircle2.SendCallback
        public void onSignResult(TrustCircleSignCmd trustCircleSignCmd) {
            LogUtils.logInfo("Handoff-TrustCirclePcAdapter",
                    TextHelper.startBuilder("start onSignParamsTransmit mTrustCircleServer : ").append(server).toString());
            // The signature payload is read as UTF-8 JSON. If it is not valid JSON or lacks
            // retCode, requestCode stays 0; for example, {"retCode":5} gives 5 while unparsable
            // text gives 0.
            String trustCircleSign = CommUtils.bytesToUtf8String(trustCircleSignCmd.getData());
            int requestCode = 0;
            try {
                requestCode = new JSONObject(trustCircleSign).getInt("retCode");
                LogUtils.logInfo("Handoff-TrustCirclePcAdapter", "onSignParamsTransmit requestCode : " + requestCode);
            } catch (JSONException e) {
                Log.e("Handoff-TrustCirclePcAdapter", "onSignParamsTransmit JSONException");
            }
            // The code is sent to the peer even when non-zero, and only then reported locally.
            trustCircleSignCmd.resultCode = requestCode;
            if (server != null) {
                server.sendMessage(trustCircleSignCmd);
            } else {
                Log.e("Handoff-TrustCirclePcAdapter", "onSignParamsTransmit mTrustCircleServer is null");
            }
            if (requestCode != 0) {
                notifyResult(TrustCirclePcAdapter.this, requestCode);
            }
        }

        @Override // handoff.trustcircle2.SendCallback
        public void onTransmit(TrustCircleAuthCmd trustCircleAuthCmd) {
            LogUtils.logInfo("Handoff-TrustCirclePcAdapter",
                    TextHelper.startBuilder("start onAuthDataTransmit mTrustCircleServer : ").append(server).toString());
            if (server != null) {
                server.sendMessage(trustCircleAuthCmd);
            } else {
                Log.e("Handoff-TrustCirclePcAdapter", "onAuthDataTransmit mTrustCircleServer is null");
            }
        }
    };
    public TrustCircleManager2.ManagerCallback managerCallback = new TrustCircleManager2.ManagerCallback() {
        @Override // handoff.trustcircle2.TrustCircleManager2.ManagerCallback
        public void onAuthDone() {
            LogUtils.logInfo("Handoff-TrustCirclePcAdapter", "start onAuthenticationResult");
            String macAddr = HandoffManager.getInstance().getLastPairedDeviceMacAddress(context);
            String name = HandoffManager.getInstance().getLastPairedDevicesName(context);
            // Success is reported as message 63 with result 0, tagged with the last paired
            // device's name and address.
            HandoffConnMgr.getInstance().sendConnMessage(63, 0, 0, new ClipTransferInfo(name, macAddr, true));
        }

        @Override // handoff.trustcircle2.TrustCircleManager2.ManagerCallback
        public void onError(long requestId, String errorMsg, int errorCode) {
            Log.e("Handoff-TrustCirclePcAdapter", "start onError");
            // The error is echoed to the peer as an auth command carrying the message text and
            // code, then reported locally through notifyResult.
            TrustCircleAuthCmd trustCircleAuthCmd = new TrustCircleAuthCmd();
            trustCircleAuthCmd.requestId = requestId;
            trustCircleAuthCmd.setData(CommUtils.stringToUtf8Bytes(errorMsg));
            trustCircleAuthCmd.resultCode = errorCode;
            transmitCallback.onTransmit(trustCircleAuthCmd);
            notifyResult(TrustCirclePcAdapter.this, errorCode);
        }

        @Override // handoff.trustcircle2.TrustCircleManager2.ManagerCallback
        public void onSameAccount() {
            LogUtils.checkModuleLoggable("Handoff-TrustCirclePcAdapter");
            Log.e("Handoff-TrustCirclePcAdapter", "same account mPairDev is null");
        }
    };

    /**
     * Sets the GarneTorManager error code on every call. Then, unless pairing mode is active, it
     * sends message 63 carrying resultCode and the last paired device's details.
     */
    public static void notifyResult(TrustCirclePcAdapter currentInstance, int resultCode) {
        GarneTorManager.getInstance().errorCode = 7006;
        if (!currentInstance.pairingMode) {
            String macAddr = HandoffManager.getInstance().getLastPairedDeviceMacAddress(currentInstance.context);
            String name = HandoffManager.getInstance().getLastPairedDevicesName(currentInstance.context);
            HandoffConnMgr.getInstance().sendConnMessage(63, resultCode, 0, new ClipTransferInfo(name, macAddr, true));
        }
    }

    public static TrustCirclePcAdapter getInstance() {
        if (instance == null) {
            synchronized (TrustCirclePcAdapter.class) {
                // 确保只有一个线程初始化
                if (instance == null) {
                    instance = new TrustCirclePcAdapter();
                }
            }
        }
        return instance;
    }
}
