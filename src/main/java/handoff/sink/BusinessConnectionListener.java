/*
 * Listens for business link state on behalf of the pull sink provider: a connect is only logged,
 * while a disconnect logs the provider's binding state, clears the sink connection callback and
 * unbinds the provider's service when it is bound and has a context.
 */
package handoff.sink;

import com.huawei.pcassistant.adapter.HandoffPullSinkServiceContentProvider;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;

import handoff.garnetor.BusinessStateListener;

import util.LogUtils;

public final class BusinessConnectionListener implements BusinessStateListener {
    public final HandoffPullSinkServiceContentProvider provider;

    public BusinessConnectionListener(HandoffPullSinkServiceContentProvider provider) {
        this.provider = provider;
    }

    @Override
    public final void onBusinessConnected() {
        LogUtils.logInfo("HandoffPullSinkServiceContentProvider", "onBusinessConnected");
    }

    @Override
    public final void onBusinessDisconnected() {
        LogUtils.logInfo("HandoffPullSinkServiceContentProvider", "onBusinessDisconnected");
        HandoffPullSinkServiceContentProvider provider = this.provider;
        LogUtils.logInfo("HandoffPullSinkServiceContentProvider",
                "handleUnbindService : mIsServiceConnected = " + provider.mIsServiceConnected + " context = "
                        + provider.getContext());
        // The callback is cleared before the unbind check, so it is dropped even when no unbind
        // happens.
        HandoffSinkConnManager.getInstance().setConnectionCallback(null);
        if (provider.mIsServiceConnected && provider.getContext() != null) {
            provider.getContext().unbindService(provider.mServiceConnection);
        }
    }
}
