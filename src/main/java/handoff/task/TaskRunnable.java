/*
 * A Runnable that pairs a target object with an int selector. run casts the target to the class
 * that selector expects and performs one action, so a mismatched pair fails with
 * ClassCastException only when run executes. Cases 0 to 11 each return after their action. Every
 * other type value falls through to the Bluetooth-on handler at the end, which consumes the
 * pendingStart flag that case 10 can leave set. The actions include deleting a PC device, retrying
 * a Bluetooth channel, querying device profiles and answering a PC pairing request after a privacy
 * choice.
 */
package handoff.task;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.bluetooth.BluetoothUtil;
import app.handoff.dfx.NcDfxReporter;
import app.handoff10.HandoffCallManager;
import app.handoff6.OneHopNfcShareManager;
import app.veldalin.ProfileManager;
import bluetooth.BluetoothChannel;
import bluetooth.BtChannelManager;
import deviceinfo.DeviceAppDetail;
import handoff.selrario.WifiSelraRioManager;
import handoff.protocol.DeviceInfoMessage;
import handoff.trustcircle.TrustCirclePadAdapter;
import handoff7.SysStateManager;
import hichain.HiChainPcAdapter;
import async.AsyncExecutor;
import profilequery.ProfileQueryTask;
import util.HandoffRadioUtil;
import util.LogUtils;

import com.huawei.android.emcom.EmcomManagerEx;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.adapter.model.PcPadInitAssociateMode;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSecConnectorClient;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PcPadConnManager;
import com.huawei.pcassistant.adapter.util.bdreport.BdReportUtil;
import com.huawei.pcassistant.adapter.util.bdreport.PcPadConnectReportEntry;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.contentshare.intelligentlife.IntelligentLifeActivity;
import com.huawei.pcassistant.contentshare.intelligentlife.PcDeviceManager;
import com.huawei.pcassistant.contentshare.pictureshare.ui.RecordVideoActivity;
import com.huawei.pcassistant.service.sink.OnehopAssistantService;
import com.huawei.profile.profile.DeviceProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Runs one of several tasks on the target object, selected by type.
 */
public final class TaskRunnable implements Runnable {
    public final int type;

    /**
     * Its runtime class must match what type selects in run: a String for 11, a JSONObject for 4,
     * and a BluetoothListener for any value outside 0 to 11.
     */
    public final Object target;

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                DeviceAppDetail detail = (DeviceAppDetail) this.target;
                HiChainPcAdapter.getInstance().deleteDevice(detail.getDeviceId());
                return;
            }
            case 1: {
                ((HandoffCallManager) this.target).sendMuteType();
                return;
            }
            case 2: {
                BluetoothChannel channel = (BluetoothChannel) this.target;
                LogUtils.logInfo(channel.logTag, "onSysBluetoothOn: retry connectCh");
                // A non-zero result from connect(false) counts as failure and is passed to
                // handleConnectFail. Zero needs no further action here.
                int result = channel.connect(false);
                if (result != 0) {
                    channel.handleConnectFail(result);
                }
                return;
            }
            case 3: {
                BtChannelManager channelManager = (BtChannelManager) this.target;
                LogUtils.checkModuleLoggable("Handoff-BtChMgr");
                // The Bluetooth callback and receiver are registered whether or not Bluetooth is
                // on. The acceptor starts here only when it already is.
                SysStateManager.getInstance().addBluetoothCallback(channelManager.btStateListener);
                SysStateManager.getInstance().registerBluetoothReceiver(channelManager.context);
                if (!BluetoothUtil.isBluetoothEnabled()) {
                    Log.w("Handoff-BtChMgr", "handleInit BT is off");
                } else {
                    channelManager.startBluetoothAcceptor();
                }
                return;
            }
            case 4: {
                EmcomManagerEx.getInstance().reportCommunicationRadarInfo(((JSONObject) this.target), "");
                return;
            }
            case 5: {
                IntelligentLifeActivity activity = (IntelligentLifeActivity) this.target;
                // Queries profiles of the four listed device types in cloud_local_domain, with a
                // filterCharacteristicIds bundle naming peerConnectStatus. Each 16 is only an
                // initial list capacity.
                ArrayList<String> domains = new ArrayList<>(16);
                domains.add("cloud_local_domain");
                ArrayList<String> deviceTypes = new ArrayList<>(16);
                deviceTypes.add("00B");
                deviceTypes.add("00C");
                deviceTypes.add("A0C");
                deviceTypes.add("A0D");
                Bundle bundle = new Bundle();
                ArrayList<String> characteristicIds = new ArrayList<>(16);
                characteristicIds.add("peerConnectStatus");
                bundle.putStringArrayList("filterCharacteristicIds", characteristicIds);
                // The value returned by execute is cast to a list straight away, and only its
                // first element is used.
                List<?> profiles = (List<?>) AsyncExecutor.getInstance(OneHopApplication.themeContext)
                        .execute(new ProfileQueryTask(deviceTypes, domains, bundle, 0));
                DeviceProfile profile;
                if (profiles != null && profiles.size() != 0) {
                    profiles.size();
                    LogUtils.checkModuleLoggable("HandoffInteglligentManagerNew");
                    profile = (DeviceProfile) profiles.get(0);
                } else {
                    LogUtils.logInfo("HandoffInteglligentManagerNew", "no device need delete");
                    profile = null;
                }
                // Only a profile whose d() value is non-empty updates PcDeviceManager's device
                // type and sends message 2 to the activity's handler. An empty or null list only
                // logs.
                if (profile != null && !TextUtils.isEmpty(profile.d())) {
                    LogUtils.logInfo("handoff-DeviceActivity", "getDpDeviceType(): " + profile.d());
                    PcDeviceManager.getInstance().setDeviceTypeId(profile.d());
                    activity.handler.sendEmptyMessage(2);
                }
                return;
            }
            case 6: {
                OneHopNfcShareManager.FileTransportListener listener =
                        (OneHopNfcShareManager.FileTransportListener) this.target;
                Message message = Message.obtain();
                // The message's obj is the localized transfer-failed string, and toastFromMessage
                // receives it together with the listener's share manager.
                message.obj = listener.shareManager.mContext.getResources().getString(R.string.toast_transfer_failed);
                OneHopNfcShareManager.toastFromMessage(listener.shareManager, message);
                return;
            }
            case 7: {
                RecordVideoActivity activity = (RecordVideoActivity) this.target;
                activity.initPlayerCallback();
                return;
            }
            case 8: {
                ((WifiSelraRioManager) this.target).handleSelraRioFail();
                return;
            }
            case 9: {
                ((ProfileManager) this.target).profileClient.refresh();
                return;
            }
            case 10: {
                OnehopAssistantService service = (OnehopAssistantService) this.target;
                // When Bluetooth is off, the start is deferred by setting pendingStart, which the
                // tail handler later consumes once Bluetooth comes on.
                HandoffRadioUtil.checkRadioState();
                if (BluetoothUtil.isBluetoothEnabled()) {
                    service.startConnectService(service.pendingIntent);
                    service.pendingStart = false;
                } else {
                    service.pendingStart = true;
                }
                return;
            }
            case 11: {
                // Only refused_privacy and agreed_privacy send a pair response, and only in
                // WIRELESS mode with a client present. Any other string does nothing until the
                // final WIRELESS check.
                String choice = (String) this.target;
                HandoffSinkConnManager manager = HandoffSinkConnManager.getInstance();
                LogUtils.logInfo("handoff Sink BtConnMgr", "onPrivacyChoice =" + choice);
                if (!choice.equals("refused_privacy")) {
                    if (choice.equals("agreed_privacy")
                            && manager.associateMode.get() == PcPadInitAssociateMode.WIRELESS.getMode()) {
                        HandoffSecConnectorClient client = manager.secConnectorClient;
                        if (client != null) {
                            DeviceInfoMessage pairNotification = client.pairNotification;
                            if (pairNotification == null) {
                                Log.e("handoff SecConnectorClient", "onAgreedPrivacy mPairNotification null.");
                                // With no stored pair notification, the reply is the failure form
                                // (-1, 0, 0).
                                client.sendPairResponse(-1, 0, 0);
                            } else {
                                byte[] peerKey = pairNotification.extraBytes;
                                int keyMatched;
                                // keyMatched is 1 only when the notification's id-23 bytes are
                                // non-null and equal getHwUserIdBytes(). Otherwise it is 0.
                                if (peerKey != null && Arrays.equals(peerKey, TrustCirclePadAdapter.getHwUserIdBytes())) {
                                    keyMatched = 1;
                                } else {
                                    keyMatched = 0;
                                }
                                // With skipAuth set, the reply goes out at once as (0, 0,
                                // keyMatched). It skips both the auth start and the close step.
                                if (HandoffSinkConnManager.getInstance().skipAuth) {
                                    client.sendPairResponse(0, 0, keyMatched);
                                } else {
                                    // Auth starts only when keyMatched is 1 and extraG is 1. For
                                    // example, keyMatched 1 with extraG 2 gives needAuth 0, so an
                                    // unpaired client closes all connections instead.
                                    int needAuth = client.pairNotification.extraG != 1 ? 0 : 1;
                                    if (keyMatched != 0 && needAuth != 0) {
                                        HandoffSinkConnManager authManager = HandoffSinkConnManager.getInstance();
                                        TrustCirclePadAdapter.getInstance().startAuth(authManager.context,
                                                authManager.cmdChannel);
                                        NcDfxReporter.handleNcDfxSubProcessEvent("pad-pc", "AUTH", "begin");
                                        BdReportUtil.markStart(
                                                PcPadConnectReportEntry.ConsumeTimeEnum.AUTH_CONSUME_TIME);
                                    } else if (!client.paired) {
                                        HandoffSinkConnManager.getInstance().closeAllConnections();
                                    }
                                    // Sent on every non-skip path. The paired flag is read after
                                    // the auth or close step, and the status is always 0.
                                    client.sendPairResponse(0, client.paired ? 1 : 0, keyMatched);
                                }
                            }
                        }
                    }
                } else if (manager.associateMode.get() == PcPadInitAssociateMode.WIRELESS.getMode()) {
                    HandoffSecConnectorClient client = manager.secConnectorClient;
                    if (client != null) {
                        // A refusal in WIRELESS mode answers with the failure form (-1, 0, 0) when
                        // a client exists.
                        client.sendPairResponse(-1, 0, 0);
                    }
                }
                // Runs after any choice, recognised or not, whenever the mode is WIRELESS at this
                // point.
                if (manager.associateMode.get() == PcPadInitAssociateMode.WIRELESS.getMode()) {
                    PcPadConnManager.getInstance().sendSgiValue();
                }
                return;
            }
        }
        // Reached for any type outside 0 to 11, so the target must then be a BluetoothListener.
        OnehopAssistantService.BluetoothListener listener = (OnehopAssistantService.BluetoothListener) this.target;
        OnehopAssistantService service = listener.service;
        LogUtils.logInfo("HANDoff-OnehopSdkService", "handleBluetoothOn");
        // pendingStart is set by case 10 when Bluetooth was off. The start happens here only if
        // the flag is set, and the flag is then cleared so a later Bluetooth-on event does not
        // start the service again.
        if (service.pendingStart) {
            service.startConnectService(service.pendingIntent);
            service.pendingStart = false;
        }
    }

    /**
     * Takes the target first and the type second, the reverse of the field order.
     */
    public TaskRunnable(Object target, int type) {
        super();
        this.type = type;
        this.target = target;
    }

}
