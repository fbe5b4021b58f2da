/*
 * Routes a Message holding a search request to HandoffSearchFileManager, with the branch fixed by
 * the int type given at construction. Type 0 expects a HandoffFirstScreenSearchRequest, and any
 * other type expects a HandoffClassificationSearchRequest. Each branch logs the request's fields,
 * then checks the manager's proxy and connection flag. It then either passes the fields to the
 * manager's search method or sends an error code. A null message, or one whose obj is of the wrong
 * class, is dropped with no log and no error.
 */
package app.handoff.search;

import android.os.Message;
import android.util.Log;

import com.huawei.nb.searchmanager.client.SearchServiceProxy;

import java.util.Objects;
import java.util.function.Consumer;

public final class HandoffMessageHandler implements Consumer<Object> {
    /**
     * Selects the branch in accept: 0 means first-screen search, and every other value, negative
     * ones included, means classification search.
     */
    public final int type;
    public final HandoffSearchFileManager manager;

    public HandoffMessageHandler(HandoffSearchFileManager manager, int type) {
        this.type = type;
        this.manager = manager;
    }

    @Override
    public final void accept(Object o) {
        switch (this.type) {
            case 0:
                HandoffSearchFileManager manager = this.manager;
                // A null argument passes this cast and is then ignored by the null check below; a
                // non-null object that is not a Message throws ClassCastException here.
                Message msg = (Message) o;
                // This runs before the message is checked, so a handler built with a null manager
                // throws NullPointerException even for a null message.
                Objects.requireNonNull(manager);
                if (msg != null) {
                    Object object = msg.obj;
                    if (object instanceof HandoffFirstScreenSearchRequest) {
                        HandoffFirstScreenSearchRequest searchRequest = (HandoffFirstScreenSearchRequest) object;
                        int version = searchRequest.version;
                        int traceId = searchRequest.traceId;
                        int searchCount = searchRequest.searchCount;
                        String businessType = searchRequest.businessType;
                        String extra = searchRequest.extra;
                        Log.i("HandoffSearchFileManagerNew", "version : " + version + "traceId : " + traceId + ", businessType : " + businessType + ", search count : " + searchCount + ", isConnectedSearchService : " + manager.searchConnected);
                        SearchServiceProxy serviceProxy = manager.searchServiceProxy;
                        // The search goes ahead when there is no proxy at all, or when the proxy
                        // reports isEnable(0) as true. Only a present proxy that returns false
                        // reaches the -1 error below.
                        if (serviceProxy == null || serviceProxy.isEnable(0)) {
                            // When the proxy is usable but the service is not connected, code 1 is
                            // sent with the traceId and version, and no search runs.
                            if (!manager.searchConnected) {
                                // send the error
                                manager.sendFirstScreenError(1, traceId, version);
                                return;
                            }
                            manager.handleFirstScreenSearch(version, traceId, searchRequest.businessKey, searchCount, businessType, extra);
                            return;
                        }
                        Log.i("HandoffSearchFileManagerNew", "search service proxy is not open");
                        // Code -1 marks a disabled proxy, unlike code 1 for a missing connection.
                        manager.sendFirstScreenError(-1, traceId, version);
                        return;
                    }
                    return;
                }
                return;
            default:
                HandoffSearchFileManager manager2 = this.manager;
                Message msg2 = (Message) o;
                Objects.requireNonNull(manager2);
                if (msg2 != null) {
                    Object object2 = msg2.obj;
                    if (object2 instanceof HandoffClassificationSearchRequest) {
                        HandoffClassificationSearchRequest searchRequest = (HandoffClassificationSearchRequest) object2;
                        int version = searchRequest.version;
                        int requestId = searchRequest.requestId;
                        String queryBusiness = searchRequest.queryBusiness;
                        int searchCount = searchRequest.searchCount;
                        // The request's startIndex and sessionId are held as qbt and prefixQuery
                        // and passed in that order as the last two arguments of
                        // handleClassificationSearch.
                        int qbt = searchRequest.startIndex;
                        String prefixQuery = searchRequest.sessionId;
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
                        Log.i("HandoffSearchFileManagerNew", sb.append(manager2.searchConnected).toString());

                        SearchServiceProxy serviceProxy2 = manager2.searchServiceProxy;
                        if (serviceProxy2 == null || serviceProxy2.isEnable(0)) {
                            if (!manager2.searchConnected) {
                                // Classification errors carry version, requestId and
                                // queryBusiness, while first-screen errors carry traceId and
                                // version.
                                manager2.sendClassificationError(
                                        1, version, requestId, queryBusiness);
                                return;
                            }
                            manager2.handleClassificationSearch(version, requestId, searchRequest.requestKey, queryBusiness, searchCount, qbt, prefixQuery);
                            return;
                        }
                        Log.i("HandoffSearchFileManagerNew", "search service proxy is not open");
                        // The same code -1 as the first-screen branch, sent when the proxy exists
                        // but is not enabled.
                        manager2.sendClassificationError(-1, version, requestId, queryBusiness);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
