/*
 * Packs many small callbacks into one Consumer: type picks the callback, value holds the object
 * captured when it was built, and accept's argument is the item handed in at call time. Each case
 * casts both value and argument to the types it expects, so a consumer built with mismatched
 * objects fails with ClassCastException when it is used. Most cases forward straight to one method
 * on the captured object. The longer cases finish coauth pair-group creation, decide whether web
 * content can be loaded, report events with a computed id, and react to a deleted device profile
 * according to both device types.
 */
package app.crash;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.app.HiViewEx;
import com.huawei.android.media.AudioDeviceInfoEx;
import com.huawei.coauth.auth.CoAuthGroup;
import com.huawei.pcassistant.adapter.connection.BusinessParallelManager;
import com.huawei.pcassistant.adapter.connection.SuspendTaskObject;
import com.huawei.pcassistant.adapter.continuity.ContentSensorData;
import com.huawei.pcassistant.adapter.continuity.Continuity;
import com.huawei.pcassistant.adapter.continuity.WebContinuity;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSecConnectorClient;
import com.huawei.pcassistant.collaboration.profilemanager.SubscribeProfileListener;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.ui.UnsupportedActivity;

import app.callback.ProfileCallback;
import app.projection.device.OneHopDeviceStatus;
import app.handoff17.HandoffSinkAdapter;
import handoff.HandoffConnectAdapter;
import handoff.HandoffComponentInitiator;
import app.handoff.channel.HandoffChannel;
import app.handoff.dfx.ConnectionInfo;
import app.handoff.dfx.ReportManager;
import handoff.protocol.ConnectionConfigMessage;
import com.huawei.pcassistant.handoffsdk.HandoffSdkService;
import app.handoff.service.ServiceBase;
import app.handoff2.TextHelper;
import app.handoff3.AudioDevicePriorityMonitor;
import handoff4.ThreadPoolUtil;
import handoff5.PcDeviceManager;
import com.huawei.profile.profile.DeviceProfile;
import com.huawei.pcassistant.contentshare.intelligentlife.HandoffIntelligentManager;
import app.session.SessionChannelManager;
import app.trigger.LocalDevicePhoneManager;
import channel.Channel;
import channel.ChannelBase;
import util.CommUtils;
import util.LogUtils;
import org.json.JSONObject;

import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

public final class HandlerConsumer implements Consumer {
    /**
     * Picks the callback in accept; any value above 15 falls to the default ReportManager branch.
     */
    public final int type;
    /**
     * Captured object whose runtime class must match what the chosen case casts it to.
     */
    public final Object value;

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        switch (this.type) {
            case 0:
                CoAuthManager coAuthManager = (CoAuthManager) this.value;
                Message message = (Message) obj;
                // This needs an existing coauth session, a CoAuthGroup payload and a context;
                // otherwise nothing is stored and no status is sent.
                if (coAuthManager.coAuthSession == null) {
                    Log.e("Handoff-SourceCoAuthManager", "mCoAuthServer is null");
                    return;
                } else if (!(message.obj instanceof CoAuthGroup) || coAuthManager.context == null) {
                    return;
                } else {
                    coAuthManager.sendStatus(1);
                    LogUtils.logInfo("Handoff-SourceCoAuthManager", "initKeyGuardHandler...");
                    // The keyguard handler thread is created lazily and only once. Later successes
                    // reuse it, and the thread is given the shared crash handler for uncaught
                    // exceptions.
                    if (coAuthManager.keyGuardHandler == null) {
                        HandlerThread handlerThread = new HandlerThread("KeyGuardHandler-Thread");
                        handlerThread.setUncaughtExceptionHandler(CrashHandler.keyGuardHandler);
                        handlerThread.start();
                        coAuthManager.keyGuardHandler = coAuthManager.new KeyGuardHandler(handlerThread.getLooper());
                    }
                    // The new group replaces any group stored earlier.
                    coAuthManager.coAuthGroup = (CoAuthGroup) message.obj;
                    TextHelper.logDebugBuilderInt(TextHelper.startBuilder("CreateCoAuthPairGroupSuccess when retry times: "), coAuthManager.pairRetryCount, "Handoff-SourceCoAuthManager");
                    return;
                }
            case 1:
                BusinessParallelManager businessParallelManager = (BusinessParallelManager) this.value;
                SuspendTaskObject.TaskNode taskNode = (SuspendTaskObject.TaskNode) obj;
                // The node's state is stored as FALSE, replacing any earlier value for the same
                // node.
                businessParallelManager.taskNodeStates.put(taskNode, Boolean.FALSE);
                return;
            case 2:
                ((HandoffConnectAdapter) this.value).onDeviceStateChanged(0, 0, (String) obj);
                return;
            case 3:
                ((ChannelBase.ChannelCallback) obj).onChannelOpened((Channel) this.value);
                return;
            case 4:
                JSONObject jsonObject = (JSONObject) this.value;
                ((ContentSensorData) obj).setDigestText(jsonObject.toString());
                return;
            case 5:
                WebContinuity webContinuity = (WebContinuity) this.value;
                ContentSensorData contentSensorData = (ContentSensorData) obj;
                Context context = webContinuity.context;
                boolean isNetworkConnected;
                if (context == null) {
                    Log.e("Handoff-PAD-CommonUtils", "context is null.");
                    isNetworkConnected = false;
                } else {
                    // With no context or no ConnectivityManager the network counts as
                    // disconnected, so loading is disabled.
                    Object systemService = context.getSystemService("connectivity");
                    if (systemService instanceof ConnectivityManager) {
                        NetworkInfo activeNetworkInfo = ((ConnectivityManager) systemService).getActiveNetworkInfo();
                        isNetworkConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
                    } else {
                        isNetworkConnected = false;
                    }
                }
                // Loading needs both an active connected network and a non-empty URL. The result
                // is stored in hitouchResponded either way, but success is reported only when it
                // is true.
                boolean isEnableLoadUrl = isNetworkConnected && !TextUtils.isEmpty(contentSensorData.getUrl());
                webContinuity.hitouchResponded.set(isEnableLoadUrl);
                LogUtils.logInfo("Handoff-WebContinuity", "isEnableLoadUrl:" + isEnableLoadUrl);
                if (isEnableLoadUrl) {
                    webContinuity.reportResult(contentSensorData.getSource(), 0, Continuity.ResultType.SUCC, 2);
                    return;
                }
                return;
            case 6:
                ((Application) this.value).grantUriPermission("android", (Uri) obj, 3);
                return;
            case 7:
                AudioDevicePriorityMonitor audioDevicePriorityMonitor = (AudioDevicePriorityMonitor) this.value;
                AudioDeviceInfoEx audioDeviceInfoEx = (AudioDeviceInfoEx) obj;
                Objects.requireNonNull(audioDevicePriorityMonitor);
                StringBuilder sb = new StringBuilder("");
                // A null device still logs, only with an empty message.
                if (audioDeviceInfoEx != null) {
                    sb.append("deviceType = ");
                    sb.append(audioDeviceInfoEx.getDeviceType());
                    sb.append(", isDefaultDeviceForMedia = ");
                    sb.append(audioDeviceInfoEx.isDefaultDeviceForMedia());
                    sb.append(", getLatestSelectedTime = ");
                    sb.append(audioDeviceInfoEx.getLatestSelectedTime());
                }
                LogUtils.logInfo("Handoff-AudioDevicePriorityMonitor", sb.toString());
                return;
            case 8:
                SessionChannelManager sessionChannelManager = (SessionChannelManager) this.value;
                ChannelBase channelBase = (ChannelBase) obj;
                int errorCode = sessionChannelManager.errorCode;
                ChannelBase.ChannelCallback channelCallback = channelBase.callback;
                if (channelCallback != null) {
                    // The manager's stored error code is forwarded with an empty message; a
                    // channel without a callback is skipped.
                    channelCallback.onError(errorCode, "");
                }
                return;
            case 9:
                // The value is the monitor task itself; nothing in this build creates this kind.
                Runnable sinkConnectionMonitor = (Runnable) this.value;
                Handler handler = (Handler) obj;
                Objects.requireNonNull(sinkConnectionMonitor);
                // The handler runs the captured task once, 1000 ms later.
                handler.postDelayed(sinkConnectionMonitor, 1000L);
                return;
            case 10:
                ConnectionConfigMessage connectionConfigMessage = (ConnectionConfigMessage) this.value;
                HandoffSecConnectorClient sinkConnection = (HandoffSecConnectorClient) obj;
                Objects.requireNonNull(sinkConnection);
                // The captured config message is written on the sink connection's channel through
                // the thread pool instead of on the calling thread.
                ThreadPoolUtil.InstanceHolder.INSTANCE.postWrite(sinkConnection.channel, connectionConfigMessage);
                return;
            case 11:
                ((Continuity) obj).handleBluetoothDisconnect((HandoffChannel) this.value);
                return;
            case 12:
                Message message2 = (Message) this.value;
                String eventJson = (String) obj;
                // The event id logged here is the raw message.what, before any offset is added.
                LogUtils.logInfo("handoff-BdReporter", TextHelper.startBuilder("report event ").append(message2.what).append(": ").append(eventJson).toString());
                try {
                    // This checks that the class is present first, so on a system without it the
                    // failure is logged and the report is skipped.
                    Class.forName("com.huawei.android.app.HiViewEx");
                    // The event id is message.what plus an offset picked by whether this is a car
                    // device. For example, what=5 on a non-car device gives 991930005.
                    HiViewEx.report(HiViewEx.byJson(message2.what + (OneHopDeviceStatus.isCarDevice() ? 991939000 : 991930000), eventJson).putAppInfo(OneHopApplication.themeContext));
                    return;
                } catch (ClassNotFoundException unused) {
                    Log.e("handoff-BdReporter", "ClassNotFoundException");
                    return;
                }
            case 13:
                SubscribeProfileListener subscribeProfileListener = (SubscribeProfileListener) this.value;
                DeviceProfile deviceProfileInfo = (DeviceProfile) obj;
                Objects.requireNonNull(subscribeProfileListener);
                // A profile without a device type is logged and skipped, which also keeps the
                // string switch below from receiving null.
                if (deviceProfileInfo.d() == null) {
                    Log.e("Handoff-Garnetor-SubscribeProfileListener", "device type is null, no need to handle");
                    return;
                }
                LogUtils.logInfo("Handoff-Garnetor-SubscribeProfileListener", TextHelper.startBuilder("onDeviceProfileDelete, deviceType:").append(deviceProfileInfo.d()).toString());
                String deviceType = deviceProfileInfo.d();
                Objects.requireNonNull(deviceType);
                // Only the types "00C", "00E" and "011" lead to an action; every other type is
                // ignored.
                switch (deviceType) {
                    case "00C":
                        String localDeviceType = CommUtils.getDeviceType();
                        // For "00C" the local device type decides the path. A PAD reconnects to
                        // the device, a PHONE deletes it when it has a non-empty id, and any other
                        // local type only logs.
                        if (!localDeviceType.equals("PAD")) {
                            if (!localDeviceType.equals("PHONE")) {
                                TextHelper.logDebugStrings("invalid device type:", localDeviceType, "Handoff-Garnetor-SubscribeProfileListener");
                                break;
                            }
                            String deviceId = deviceProfileInfo.c();
                            if (TextUtils.isEmpty(deviceId)) {
                                Log.e("Handoff-Garnetor-SubscribeProfileListener", "deviceId is empty");
                                break;
                            }
                            LogUtils.logInfo("Handoff-Garnetor-SubscribeProfileListener", "delete pc device");
                            HandoffIntelligentManager.deleteDevice(deviceId, OneHopApplication.themeContext);
                            break;
                        }
                        HandoffSinkAdapter.getInstance().connectDevice(OneHopApplication.themeContext, deviceProfileInfo.c());
                        break;
                    case "00E":
                        HandoffSinkAdapter.getInstance().connectDevice(OneHopApplication.themeContext, deviceProfileInfo.c());
                        break;
                    case "011":
                        // The initiator is built with mode 3 and a callback that carries the
                        // deleted profile; its effects come from its constructor.
                        new HandoffComponentInitiator(OneHopApplication.themeContext, 3, new ProfileCallback(deviceProfileInfo, 0), false);
                        break;
                    default:
                        break;
                }
                return;
            case 14:
                LocalDevicePhoneManager.CommandRequest commandRequest = (LocalDevicePhoneManager.CommandRequest) this.value;
                PcDeviceManager serviceBase = (PcDeviceManager) obj;
                // The request's service type, command and payload are passed unchanged to the
                // device manager.
                serviceBase.onHandoffResult(commandRequest.serviceType, commandRequest.command, commandRequest.payload);
                return;
            case 15:
                UnsupportedActivity unsupportedActivity = (UnsupportedActivity) this.value;
                AlertDialog alertDialog = (AlertDialog) obj;
                Objects.requireNonNull(unsupportedActivity);
                // The dialog is dismissed before the activity finishes.
                alertDialog.dismiss();
                unsupportedActivity.dismissAndFinish();
                return;
            default:
                ReportManager connectionInfoCache = (ReportManager) this.value;
                Map.Entry entry = (Map.Entry) obj;
                // The entry is copied into dfxMap and replaces any existing info stored under the
                // same key.
                connectionInfoCache.dfxMap.put((String) entry.getKey(), (ConnectionInfo) entry.getValue());
                return;
        }
    }

    /**
     * Value first, then type; the pair fixes this consumer's behavior for its whole life.
     */
    public HandlerConsumer(Object value, int type) {
        this.type = type;
        this.value = value;
    }
}
