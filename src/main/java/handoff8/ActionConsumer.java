/*
 * Runs one of seven fixed actions on the object passed to accept. The action is chosen by the
 * integer given at construction, together with a target and a payload that are cast on every call,
 * so their types must match the chosen case. Cases 0, 1, 3 and 4 treat the input as a
 * SessionConnectBase and start a session with the payload as its ChannelConfig and a listener that
 * wraps the target. Of these, cases 1, 3 and 4 report failure when startSession returns false.
 * Case 2 posts a handler message, case 5 forwards an intent to a service, and any other value
 * opens an app-detail page and closes a dialog.
 */
package handoff8;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import app.handoff.dfx.HandoffBdReport;
import app.handoff.service.ServiceBase;
import handoff4.ChannelConfig;
import com.huawei.pcassistant.adapter.connection.PairSessionCallback;
import app.handoff18.SessionChannelListener;
import app.handoff18.PhonePadSinkNearbyConnect;
import handoff.source.PhonePadSourceConnect2;

import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PhonePadSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.SinkSessionListener;
import com.huawei.pcassistant.continuity.ui.OneHopConnectActivity;
import com.huawei.pcassistant.service.sink.OnehopAssistantService;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Consumer whose action is selected by {@code caseId}.
 */
public final class ActionConsumer implements Consumer<Object> {
    /**
     * Receiver of the action. Its expected type depends on caseId, and a mismatch throws
     * ClassCastException inside accept.
     */
    public final Object target;

    /**
     * Second operand: a ChannelConfig, a message object, an Intent or a package name, depending on
     * caseId.
     */
    public final Object payload;

    /**
     * Selects the branch in accept. Any value outside 0 through 5 falls to the default branch.
     */
    public final int caseId;

    public ActionConsumer(Object target, Object payload, int caseId) {
        this.caseId = caseId;
        this.target = target;
        this.payload = payload;
    }

    /**
     * The input's type also depends on the case: a SessionConnectBase for cases 0, 1, 3 and 4, a
     * handler for 2, a ServiceBase for 5 and an AlertDialog otherwise.
     */
    @Override
    public final void accept(Object input) {
        switch (this.caseId) {
            case 0:
                HandoffPairConnManager pairConnManager = (HandoffPairConnManager) this.target;
                ChannelConfig channelConfig = (ChannelConfig) this.payload;
                SessionConnectBase handlerHolder = (SessionConnectBase) input;
                // Throws NullPointerException up front instead of wrapping a null manager in the
                // callback.
                Objects.requireNonNull(pairConnManager);
                // The boolean returned by startSession is not checked in this case, unlike cases
                // 1, 3 and 4.
                handlerHolder.startSession(channelConfig, new PairSessionCallback(pairConnManager));
                return;
            case 1:
                PhonePadSourceConnect2 sourceConnect = (PhonePadSourceConnect2) this.target;
                ChannelConfig channelConfig2 = (ChannelConfig) this.payload;
                SessionConnectBase handlerHolder2 = (SessionConnectBase) input;
                Objects.requireNonNull(sourceConnect);
                // On a false return it sends the open-channel command with 27, reports an
                // end-to-end session-server failure with -136, and then sends state -1, in that
                // order.
                if (!handlerHolder2.startSession(channelConfig2, new handoff.source.ChannelListener(sourceConnect))) {
                    sourceConnect.sendOpenChannelCmd(27);
                    HandoffBdReport.reportConnectionE2eFail(FailInfo.FailType.FAIL_TYPE_CREATE_SESSION_SERVER_FAIL, -136, 0);
                    sourceConnect.sendStateMessage(-1);
                }
                return;
            case 2:
                OnehopSdkServiceMessage message = (OnehopSdkServiceMessage) this.target;
                Object messageObj = this.payload;
                Handler handler = (OnehopAssistantService.ServiceHandler) input;
                // A null message only logs. Otherwise the message code becomes the Message's what
                // and messageObj its obj.
                if (message == null) {
                    Log.e("handoff-PcPadConnManager", "OnehopSdkServiceMessage is null");
                    return;
                } else {
                    handler.sendMessage(handler.obtainMessage(message.getMsgCode(), messageObj));
                    return;
                }
            case 3:
                PhonePadSinkConnManager sinkConnManager = (PhonePadSinkConnManager) this.target;
                ChannelConfig channelConfig3 = (ChannelConfig) this.payload;
                SessionConnectBase handlerHolder3 = (SessionConnectBase) input;
                Objects.requireNonNull(sinkConnManager);
                // When the session does not start, the manager sends the open-session failure id
                // with code 27.
                if (!handlerHolder3.startSession(channelConfig3, new SinkSessionListener(sinkConnManager))) {
                    sinkConnManager.sendFailInfo(FailInfo.FailType.FAIL_TYPE_OPEN_SESSION.getId(), 27);
                }
                return;
            case 4:
                PhonePadSinkNearbyConnect nearbyConnect = (PhonePadSinkNearbyConnect) this.target;
                ChannelConfig channelConfig4 = (ChannelConfig) this.payload;
                SessionConnectBase handlerHolder4 = (SessionConnectBase) input;
                Objects.requireNonNull(nearbyConnect);
                // On failure, both the nearby connector and the shared sink manager singleton are
                // notified with code 27.
                if (!handlerHolder4.startSession(channelConfig4, new SessionChannelListener(nearbyConnect))) {
                    nearbyConnect.sendOpenCmdChannelResult(27);
                    PhonePadSinkConnManager.SingletonHolder.instance.sendFailInfo(FailInfo.FailType.FAIL_TYPE_OPEN_SESSION.getId(), 27);
                }
                return;
            case 5:
                String action = (String) this.target;
                Intent intent = (Intent) this.payload;
                ServiceBase serviceBase = (ServiceBase) input;
                // Hands the stored action string and intent to the service supplied as input.
                serviceBase.handleIntent(action, intent);
                return;
            default:
                OneHopConnectActivity activity = (OneHopConnectActivity) this.target;
                String packageName = (String) this.payload;
                AlertDialog alertDialog = (AlertDialog) input;
                Objects.requireNonNull(activity);
                // Builds an intent for the app-detail action, with packageName as an extra, aimed
                // at one fixed package. FLAG_ACTIVITY_NEW_TASK lets it start in a new task.
                Intent intent2 = new Intent();
                intent2.setAction("com.huawei.appmarket.intent.action.AppDetail");
                intent2.putExtra("APP_PACKAGENAME", packageName);
                intent2.setPackage("com.huawei.appmarket");
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A missing target activity is only logged, so the dialog and the activity below
                // are dismissed either way.
                try {
                    activity.startActivity(intent2);
                } catch (ActivityNotFoundException e) {
                    Log.e("ConnectActivity", "callAppDetail activity not found");
                }
                alertDialog.dismiss();
                activity.dismissAndFinish();
                return;
        }
    }
}
