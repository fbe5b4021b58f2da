/*
 * Continues a sink connection once a conflict preemption ends. On success or timeout it clears the
 * provider's preempting flag, records the session id for the radar table and resets the sink
 * connection state. It then parses the connect parameters into an Intent for
 * CloseRangeListenerService, starts that service, and hands the same Intent and the peer and
 * session names to PhonePadSinkConnManager before a HandoffComponentInitiator is created. The
 * device state is updated and preemption-finished is notified afterwards.
 */
package handoff.sink;

import handoff.HandoffComponentInitiator;
import handoff.garnetor.GarnetorDeviceStateManager;

import android.content.Intent;
import android.util.Log;

import com.huawei.pcassistant.adapter.HandoffPullSinkServiceContentProvider;
import com.huawei.pcassistant.adapter.connection.ConflictControlManager;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PhonePadSinkConnManager;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.CloseRangeListenerService;

import handoff4.ConnectionJsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class PreemptionCallback implements ConflictControlManager.PreemptionCallback {
    public final HandoffPullSinkServiceContentProvider provider;
    public final int sessionId;
    public final String connectParams;
    public final int openDirection;

    @Override
    public final void onPreemptionResult(ConflictControlManager.PreemptionResult preemptionResult) {
        HandoffPullSinkServiceContentProvider provider = this.provider;
        // Any other result returns without touching anything, so mIsPreempting keeps its current
        // value.
        if (preemptionResult == ConflictControlManager.PreemptionResult.PREEMPTION_SUCCESS
                || preemptionResult == ConflictControlManager.PreemptionResult.PREEMPTION_TIMEOUT) {
            provider.mIsPreempting.set(false);
            RadarTableManager.InstanceHolder.INSTANCE.mSessionId = this.sessionId;
            HandoffSinkConnManager.getInstance().resetConnectionState();
            // The labeled block lets a malformed connectParams skip the service start and manager
            // setup while still falling through to the state update and notification below.
            startConnect: {
                String peerDeviceId;
                String sessionName;
                Intent intent;
                try {
                    JSONObject jSONObject = new JSONObject(this.connectParams);
                    // optString and optInt return defaults for missing keys instead of throwing,
                    // so only text that is not a JSON object reaches the catch.
                    peerDeviceId = jSONObject.optString("peerDeviceId");
                    sessionName = jSONObject.optString("sessionName");
                    intent = new Intent(provider.getContext(), CloseRangeListenerService.class);
                    intent.setAction("com.huawei.pcassistant.ACTION_SINK_CONNECT_DEVICE");
                    intent.putExtra("nearbyAbility", true);
                    intent.putExtra("peerDeviceId", peerDeviceId);
                    intent.putExtra("sessionName", sessionName);
                    intent.putExtra("channelOpenType", jSONObject.optInt("channelOpenType"));
                    intent.putExtra("openSessionDirection", this.openDirection);
                    // udid is read by a separate helper that takes the raw connectParams string,
                    // not the parsed object.
                    intent.putExtra("udid", ConnectionJsonUtils.getStringFromJson(this.connectParams, "udid"));
                } catch (JSONException e) {
                    Log.e("HandoffPullSinkServiceContentProvider", "parse JSONException");
                    break startConnect;
                }
                // With no context the service is not started, yet the Intent is still stored on
                // the connection manager below.
                if (provider.getContext() != null) {
                    provider.getContext().startService(intent);
                } else {
                    Log.e("HandoffPullSinkServiceContentProvider", "context is null");
                }
                PhonePadSinkConnManager connManager = PhonePadSinkConnManager.SingletonHolder.instance;
                connManager.setConnectIntent(intent);
                connManager.setSessionInfo(peerDeviceId, sessionName);
                new HandoffComponentInitiator(OneHopApplication.themeContext, 7, null, false);
            }
            GarnetorDeviceStateManager.getInstance().updateDeviceState();
            PhonePadSinkConnManager.SingletonHolder.instance.notifyPreemptionFinished();
        }
    }

    public PreemptionCallback(HandoffPullSinkServiceContentProvider provider, int sessionId, String connectParams,
            int openDirection) {
        this.provider = provider;
        this.sessionId = sessionId;
        this.connectParams = connectParams;
        this.openDirection = openDirection;
    }
}
