/*
 * Receives decoded TLV items from a ModelChannel and sends items back over it. onDataReceived
 * dispatches on getTag. Tag 258 with a HandoffFirstScreenSearchRequest and tag 514 with a
 * HandoffClassificationSearchRequest are checked against the callback's searchServiceProxy and
 * searchConnected, then searched or answered with an error, as in HandoffMessageHandler. Anything
 * else is only logged. sendRequest writes an item to the channel under the listener's lock, and
 * the callback must be a HandoffSearchFileManager, since both request branches cast it.
 */
package app.handoff.search;

import android.util.Log;

import com.huawei.nb.searchmanager.client.SearchServiceProxy;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff.channel.ModelChannel;
import app.handoff2.TextHelper;
import app.tlv.TlvItem;
import util.LogUtils;

import java.util.Objects;

public final class HandoffServerListener implements ModelChannel.Receiver {
    /**
     * May be null, in which case sendRequest returns -1 instead of sending.
     */
    public ModelChannel channel;
    /**
     * Declared as ConnectFailViewHolder but cast to HandoffSearchFileManager in both request
     * branches, so any other implementation throws ClassCastException on the first search request.
     */
    public ConnectFailViewHolder callback;

    public HandoffServerListener(ModelChannel requestChannel, ConnectFailViewHolder callback) {
        this.channel = requestChannel;
        this.callback = callback;
    }

    /**
     * Returns whatever channel.send returns, or -1 when no channel is set; the null check and the
     * send run under this object's lock, so both see the same channel value.
     */
    public final int sendRequest(TlvItem tlvItem) {
        tlvItem.toString();
        LogUtils.checkModuleLoggable("HandoffSearchFileServer");
        synchronized (this) {
            if (this.channel != null) {
                LogUtils.logInfo("HandoffSearchFileServer", "send cmd search file write start");
                return this.channel.send(tlvItem);
            }
            Log.e("HandoffSearchFileServer", "mModelChannel is null");
            return -1;
        }
    }

    @Override
    public final void onDataReceived(TlvItem tlvItem) {
        // Dispatch checks the tag first and then the class, so an item reporting 258 or 514 that
        // has another class is logged and dropped.
        int id = tlvItem.getTag();
        TextHelper.logDebugStringInt("receive parceable id. id = ", id, "HandoffSearchFileServer");
        if (id != 258) {
            if (id != 514) {
                // Tags 386 and 642 are registered in HandoffParcelFactory but also land here and
                // are only logged.
                SinkLogHelper.logErrorWithCode("unkown message : ", id, "HandoffSearchFileServer");
            } else if (tlvItem instanceof HandoffClassificationSearchRequest) {
                HandoffClassificationSearchRequest request = (HandoffClassificationSearchRequest) tlvItem;
                ConnectFailViewHolder cancelRunnable = this.callback;
                // Throws NullPointerException when no callback was given, and ClassCastException
                // when the callback is not a HandoffSearchFileManager.
                Objects.requireNonNull((HandoffSearchFileManager)cancelRunnable);

                int version = request.version;
                int requestId = request.requestId;
                String queryBusiness = request.queryBusiness;
                int searchCount = request.searchCount;
                int qbt = request.startIndex;
                String prefixQuery = request.sessionId;
                StringBuilder sb = new StringBuilder();
                sb.append("requestId : ");
                sb.append(requestId);
                sb.append("queryBusiness : ");
                sb.append(queryBusiness);
                sb.append(", search count : ");
                sb.append(searchCount);
                sb.append(", startIndex : ");
                sb.append(qbt);
                sb.append(", isConnectedSearchService : ");
                HandoffSearchFileManager mgr = (HandoffSearchFileManager)cancelRunnable;
                Log.i("HandoffSearchFileManagerNew", sb.append(mgr.searchConnected).toString());
                SearchServiceProxy serviceProxy = mgr.searchServiceProxy;
                // A null proxy is treated as enabled; only a present proxy whose isEnable(0) is
                // false yields error -1, while a disconnected service yields error 1.
                if (serviceProxy == null || serviceProxy.isEnable(0)) {
                    if (!mgr.searchConnected) {
                        mgr.sendClassificationError(
                                1, version, requestId, queryBusiness);
                        return;
                    }
                    ((HandoffSearchFileManager)cancelRunnable).handleClassificationSearch(version, requestId, request.requestKey, queryBusiness, searchCount, qbt, prefixQuery);
                    return;
                }
                Log.i("HandoffSearchFileManagerNew", "search service proxy is not open");
                mgr.sendClassificationError(-1, version, requestId, queryBusiness);
            } else {
                LogUtils.logInfo("HandoffSearchFileServer", "message is not instance of HandoffClassificationSearchRequest");
            }
        } else if (tlvItem instanceof HandoffFirstScreenSearchRequest) {
            HandoffFirstScreenSearchRequest searchRequest = (HandoffFirstScreenSearchRequest) tlvItem;
            ConnectFailViewHolder cancelRunnable = this.callback;
            Objects.requireNonNull((HandoffSearchFileManager)cancelRunnable);
            int version = searchRequest.version;
            int traceId = searchRequest.traceId;
            int searchCount = searchRequest.searchCount;
            String businessType = searchRequest.businessType;
            String extra = searchRequest.extra;
            Log.i("HandoffSearchFileManagerNew", "version : " + version + "traceId : " + traceId + ", businessType : " + businessType + ", search count : " + searchCount + ", isConnectedSearchService : " + ((HandoffSearchFileManager)cancelRunnable).searchConnected);
            SearchServiceProxy serviceProxy = ((HandoffSearchFileManager)cancelRunnable).searchServiceProxy;
            if (serviceProxy == null || serviceProxy.isEnable(0)) {
                // A disconnected service gets error code 1, sent with traceId before version; the
                // disabled-proxy case below uses -1.
                if (!((HandoffSearchFileManager)cancelRunnable).searchConnected) {
                    // send the error
                    ((HandoffSearchFileManager)cancelRunnable).sendFirstScreenError(1, traceId, version);
                    return;
                }
                ((HandoffSearchFileManager)cancelRunnable).handleFirstScreenSearch(version, traceId, searchRequest.businessKey, searchCount, businessType, extra);
                return;
            }
            Log.i("HandoffSearchFileManagerNew", "search service proxy is not open");
            ((HandoffSearchFileManager)cancelRunnable).sendFirstScreenError(-1, traceId, version);
        } else {
            LogUtils.logInfo("HandoffSearchFileServer", "message is not instance of HandoffFirstScreenSearchRequest");
        }
    }
}
