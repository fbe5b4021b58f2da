/*
 * Answers handoff search requests by querying a distributed search service for files, photos and
 * videos, then delivering the packed results. Built with a callback, the manager connects the
 * search service at once. Built with only a context, it waits until the command channel reports a
 * state change; that callback builds a transport, registers a server listener and then connects.
 * Each search opens a file session and a gallery session and builds a JSON query per business
 * type. It runs hit-count and result tasks on a thread pool and blocks for both. It then converts
 * IndexData rows into SearchResultItem lists and sends the packet to the result listener, or else
 * to the server listener, before ending both sessions.
 */
package app.handoff.search;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.huawei.nb.searchmanager.client.SearchClientUtils;
import com.huawei.nb.searchmanager.client.SearchServiceProxy;
import com.huawei.nb.searchmanager.client.SearchSession;
import com.huawei.nb.searchmanager.client.connect.ServiceConnectCallback;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.pcassistant.adapter.sinkadapter.connection.CmdChannelReceiver;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff.service.ServiceCallback;
import app.handoff12.HandoffConnMgr;
import app.handoff12.HandoffThread;
import app.handoff2.TextHelper;
import handoff11.HicomApi;
import util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs file, photo and video searches for handoff requests and sends the results back.
 */
public final class HandoffSearchFileManager implements ConnectFailViewHolder {
    /**
     * Used by connectSearchService both to check distributed search support and to build the
     * proxy, so it must be set before any connect.
     */
    public Context context;
    /**
     * Replaced on every connectSearchService call in a supported environment, after the old proxy
     * is disconnected; while it is null, both search handlers return without sending anything.
     */
    public SearchServiceProxy searchServiceProxy;

    /**
     * Sub Business: file
     */
    private static final String BUSINESS_TYPE_FILE = "1";

    /**
     * Sub Business: gallery
     */
    private static final String BUSINESS_TYPE_PHOTO = "2";

    /**
     * Sub Business: video
     */
    private static final String BUSINESS_TYPE_VIDEO = "3";

    /**
     * Set true only from the onConnect callback; set false on disconnect, on a failed connect
     * call, or when distributed search is unsupported.
     */
    public boolean searchConnected = false;

    /**
     * Null when the context-only constructor is used and again after deinit, so callers must check
     * it before posting messages.
     */
    public MessageHandler messageHandler;

    /**
     * First choice for delivering packets; only when it is null do results go to handoffServer
     * instead.
     */
    public ServiceCallback resultListener;

    /**
     * Assigned only when the command channel reports a state change; it serves as the fallback
     * delivery target when resultListener is null.
     */
    public HandoffServerListener handoffServer;

    public final CmdChannelReceiver connectCallback = new CmdChannelReceiver() {
        @Override
        public void onCmdChannelDisconnected(HandoffChannel channel) {
            Log.i("HandoffSearchFileManagerNew", "onCmdChannelDisconnected");
            // Losing the command channel tears the manager down, which also calls onFinish on the
            // result listener if there is one.
            deinit();
        }

        @Override
        public void onBusinessChannelConnected() {
        }

        @Override
        public void onCmdChannelStateChanged(HandoffChannel channel, String state) {
            Log.i("HandoffSearchFileManagerNew", "build business channel success");
            // Wraps the reported channel in a model transport using the shared parcel factory and
            // the bind frame from HicomApi.
            ModelChannel ch = HandoffConnMgr.buildChannelTransport(
                    channel, HandoffParcelFactory.INSTANCE, HicomApi.getBindFrame());
            // fileServerListener is read when this callback runs, not when fields are initialised,
            // so declaring it after this field is harmless; it refers to this manager.
            HandoffServerListener server = new HandoffServerListener(ch, fileServerListener);
            handoffServer = server;
            // Registers the new server as the channel's receiver while holding the server's
            // monitor.
            synchronized (server) {
                LogUtils.checkModuleLoggable("HandoffSearchFileServer");
                server.channel.setReceiver(server);
            }
            // Connects only after the server listener is in place, so results can reach
            // handoffServer even when there is no resultListener; any previous proxy is replaced.
            connectSearchService();
        }
    };

    /**
     * This manager itself, handed to each HandoffServerListener the channel callback creates.
     */
    public final ConnectFailViewHolder fileServerListener
            = this;

    public HandoffSearchFileManager(Context context, ServiceCallback serviceCallback) {
        this.context = context;
        this.resultListener = serviceCallback;
        // The proxy is connected before the handler exists; the handler's looper comes from
        // HandoffThread.ensureLooper.
        connectSearchService();
        messageHandler = new MessageHandler(HandoffThread.ensureLooper());
    }

    /**
     * HandoffSearchFileManager
     *
     * @param context context
     */
    public HandoffSearchFileManager(Context context) {
        // No proxy, handler or result listener is created here, so searches return early until the
        // command channel callback connects the service; results then go to handoffServer.
        this.context = context;
    }

    /**
     * Dispatches posted messages by their what value to consumers fixed at construction.
     */
    public final class MessageHandler extends Handler {
        /**
         * Each handler instance builds its own read-only table: what 1 maps to a
         * HandoffMessageHandler built with 0, and what 2 maps to one built with 1.
         */
        public Map<Integer, Consumer<? super Message>> handlers
                = Collections.unmodifiableMap(new HashMap<Integer, Consumer<? super Message>>() {
            {
                put(1, new HandoffMessageHandler(HandoffSearchFileManager.this, 0));
                put(2, new HandoffMessageHandler(HandoffSearchFileManager.this, 1));
            }
        });

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            SinkLogHelper.appendAndLogInfo(
                    TextHelper.startBuilder("SearchFileManagerNewHandler msg.what:"),
                    message.what, "HandoffSearchFileManagerNew");
            // Any what outside the table, for example 3, gives null and is only logged.
            Consumer<? super Message> handler = handlers.get(message.what);
            if (handler == null) {
                Log.e("HandoffSearchFileManagerNew", "Unknown message what for GalleryHandler");
            } else {
                handler.accept(message);
            }
        }
    }

    /**
     * Builds a fresh proxy and connects it, tracking the outcome in searchConnected; on devices
     * without distributed search it only clears the flag.
     */
    public void connectSearchService() {
        if (SearchClientUtils.isSupportDistributeSearch(context)) {
            if (searchServiceProxy != null) {
                // Disconnects the previous proxy before the reference is overwritten.
                searchServiceProxy.disconnect();
            }
            searchServiceProxy = new SearchServiceProxy(context);
            // A true return does not set searchConnected itself; the flag turns true only when
            // onConnect is later called back.
            boolean isConnected = searchServiceProxy.connect(new ServiceConnectCallback() {
                @Override
                public void onConnect() {
                    searchConnected = true;
                    Log.i("HandoffSearchFileManagerNew", "connect service");
                }

                @Override
                public void onDisconnect() {
                    searchConnected = false;
                    Log.i("HandoffSearchFileManagerNew", "disconnect service");
                }
            });
            // A false return clears the flag at once, since no onConnect callback is relied on in
            // that case.
            if (!isConnected) {
                searchConnected = false;
                Log.i("HandoffSearchFileManagerNew",
                        "connect service failed isConnect : " + isConnected);
            }
        } else {
            searchConnected = false;
            Log.e("HandoffSearchFileManagerNew", "is not support search file");
        }
    }

    /**
     * Raw Callable that returns a Pair of its business type and the hit count. The tag lets the
     * caller tell which business a count belongs to once the futures complete.
     */
    public static final class SearchCountTask implements Callable {
        public SearchSession remoteSearch;

        public String queryJsonStr;

        public String businessType;

        public SearchCountTask(SearchSession search, String queryJsonStr, String businessType) {
            remoteSearch = search;
            this.queryJsonStr = queryJsonStr;
            this.businessType = businessType;
        }

        @Override
        public Object call() throws Exception {
            Log.i("HandoffSearchFileManagerNew",
                    TextHelper.startBuilder("SearchCountTask queryJsonStr: ")
                            .append(queryJsonStr).toString());
            // Uses the same query string as the paired RemoteSearchTask, so the count describes
            // the same query the result list comes from.
            int searchCount = remoteSearch.getSearchHitCount(queryJsonStr);
            return Pair.create(businessType, searchCount);
        }
    }

    /**
     * Raw Callable that fetches one page of IndexData rows for a query and returns it tagged with
     * its business type.
     */
    public static final class RemoteSearchTask implements Callable {
        public int offset;

        public int count;

        public SearchSession remoteSearch;

        public String queryJson;

        public String businessType;

        /**
         * The constructor takes count before offset, while search takes offset before count; a
         * classification call with count 20 and selection 40 reads up to 20 rows starting at 40.
         */
        public RemoteSearchTask(SearchSession search, String queryJson, int count, int offset,
                                String businessType) {
            remoteSearch = search;
            this.queryJson = queryJson;
            this.count = count;
            this.offset = offset;
            this.businessType = businessType;
        }

        @Override
        public Object call() throws Exception {
            Log.i("HandoffSearchFileManagerNew",
                    TextHelper.startBuilder("RemoteSearchTask queryJsonStr: ")
                            .append(queryJson).toString());
            // The returned list may be null; the callers check for that before parsing.
            List<IndexData> indexDataList = remoteSearch.search(queryJson, offset, count);
            return Pair.create(businessType, indexDataList);
        }
    }

    /**
     * Disconnects the search service, drops pending messages and finishes the result listener.
     */
    public void deinit() {
        Log.i("HandoffSearchFileManagerNew", "deint search service");
        // The proxy reference is kept after disconnecting, so a later connectSearchService will
        // disconnect it again before replacing it.
        if (searchServiceProxy != null) {
            searchServiceProxy.disconnect();
        }
        if (messageHandler != null) {
            // A null token removes every pending callback and message posted to this handler.
            messageHandler.removeCallbacksAndMessages(null);
            // Clearing the field makes a repeated deinit skip this step.
            messageHandler = null;
        }
        if (resultListener != null) {
            // onFinish runs on every deinit call, including repeated ones.
            resultListener.onFinish();
        }
    }

    /**
     * Ends both sessions using the same group and package pairs that beginSearch used, so every
     * early return can release what it opened.
     */
    private void endSearchSessions(SearchSession fileSearchSession, SearchSession gallerySession) {
        searchServiceProxy.endSearch("defaultGroup",
                "com.huawei.searchservice", fileSearchSession);
        searchServiceProxy.endSearch("defaultGroup",
                "com.huawei.photos", gallerySession);
    }

    /**
     * handleClassificationSearch
     *
     * @param traceId      traceId
     * @param type         type
     * @param input        input
     * @param businessType businessType
     * @param count        count
     * @param selection    selection
     * @param appName      appName
     */
    public void handleClassificationSearch(int traceId, int type, String input,
                                           String businessType, int count, int selection,
                                           String appName) {
        // Runs a single business search, blocking the calling thread until its count and result
        // tasks finish, and always sends one packet unless the proxy is null or the business type
        // is unknown.
        Log.i("HandoffSearchFileManagerNew", "start handleReceiveClassificationSearchRequest");

        if (searchServiceProxy != null) {
            // Both sessions are opened whatever the business type, so each later exit ends both.
            SearchSession fileSearchSession = searchServiceProxy
                    .beginSearch("defaultGroup", "com.huawei.searchservice");
            SearchSession gallerySession = searchServiceProxy
                    .beginSearch("defaultGroup", "com.huawei.photos");
            String queryBusiness = businessType;
            SearchCountTask businessSearchCount = null;
            RemoteSearchTask getRemoteSearch = null;
            // 0: file, 1: photo, 2: video, -1: unknown
            int gallerySourceType = 0;
            // businessType must not be null, because switching on a null String throws
            // NullPointerException before any session is ended.
            switch (queryBusiness) {
                case BUSINESS_TYPE_PHOTO:
                    Log.i("HandoffSearchFileManagerNew", "BUSINESS_TYPE_PHOTO");
                    if (gallerySession != null) {
                        JSONObject jsonMakePhotoQuery = makePhotoJson(input, appName);
                        // selection becomes the offset and count the page size; the count task
                        // uses the identical query string.
                        getRemoteSearch = new RemoteSearchTask(gallerySession,
                                jsonMakePhotoQuery.toString(), count, selection, BUSINESS_TYPE_PHOTO);
                        businessSearchCount = new SearchCountTask(gallerySession,
                                jsonMakePhotoQuery.toString(), BUSINESS_TYPE_PHOTO);
                    } else {
                        // Version 0 reports a missing session; the tasks stay null, so the check
                        // below also ends the sessions and returns.
                        sendClassificationError(0,
                                traceId, type, businessType);
                        Log.e("HandoffSearchFileManagerNew",
                                "BUSINESS_TYPE_PHOTO mGallerySession is null");
                    }
                    break;
                case BUSINESS_TYPE_VIDEO:
                    Log.i("HandoffSearchFileManagerNew", "BUSINESS_TYPE_VIDEO");
                    if (gallerySession != null) {
                        JSONObject jsonMakeVideoQuery = makeVideoJson(input, appName);
                        getRemoteSearch = new RemoteSearchTask(gallerySession,
                                jsonMakeVideoQuery.toString(), count, selection, BUSINESS_TYPE_VIDEO);
                        businessSearchCount = new SearchCountTask(gallerySession,
                                jsonMakeVideoQuery.toString(), BUSINESS_TYPE_VIDEO);
                    } else {
                        sendClassificationError(0,
                                traceId, type, businessType);
                        Log.e("HandoffSearchFileManagerNew",
                                "BUSINESS_TYPE_VIDEO mGallerySession is null");
                    }
                    break;
                case BUSINESS_TYPE_FILE:
                    Log.i("HandoffSearchFileManagerNew", "BUSINESS_TYPE_FILE");
                    if (fileSearchSession != null) {
                        JSONObject jsonMakeFileQuery = makeFileJson(input, appName);
                        getRemoteSearch = new RemoteSearchTask(fileSearchSession,
                                jsonMakeFileQuery.toString(), count, selection, BUSINESS_TYPE_FILE);
                        businessSearchCount = new SearchCountTask(fileSearchSession,
                                jsonMakeFileQuery.toString(), BUSINESS_TYPE_FILE);
                    } else {
                        sendClassificationError(0, traceId, type,
                                businessType);
                        Log.e("HandoffSearchFileManagerNew",
                                "BUSINESS_TYPE_FILE mFileSearchSession is null");
                    }
                    break;
                // An unknown type sends no error packet; the null-task check below only ends the
                // sessions.
                default:
                    Log.e("HandoffSearchFileManagerNew",
                            "unkown business type queryBusiness: " + queryBusiness);
            }
            // Reached with null tasks after a missing session or an unknown business type.
            if (businessSearchCount == null || getRemoteSearch == null) {
                Log.e("HandoffSearchFileManagerNew", "invalid result");
                endSearchSessions(fileSearchSession, gallerySession);
                return;
            }
            ExecutorService fixedThreadPool;
            try {
                // Only two tasks are submitted to this pool.
                fixedThreadPool = Executors.newFixedThreadPool(16);
            } catch (IllegalArgumentException e) {
                Log.e("HandoffSearchFileManagerNew", "init new fixed thread pool IllegalArgumentException");
                // Version 1 marks a thread-pool failure, as opposed to 0 for a missing session.
                sendClassificationError(1,
                        traceId, type, businessType);
                endSearchSessions(fileSearchSession, gallerySession);
                return;
            }
            // Version 0 marks success; the search count and flags are filled in only if their
            // futures complete normally.
            HandoffSearchResult result = new HandoffSearchResult();
            result.setVersion(0);
            result.setTraceId(traceId);
            result.setType(type);
            result.setBusiness(businessType);
            // Both tasks are submitted before either is awaited, so the count and the search run
            // concurrently; the raw Callables make these assignments unchecked.
            Future<Pair<String, List<IndexData>>> futureSearch = fixedThreadPool.submit(getRemoteSearch);
            Future<Pair<String, Integer>> futureSearchCount = fixedThreadPool.submit(businessSearchCount);

            // 检索命中结果数
            try {
                // Blocks until the count finishes; if it fails, the count is left unset but the
                // packet is still sent.
                Pair<String, Integer> searchCount = futureSearchCount.get();
                int queryHit = searchCount.second;
                result.setSearchCount(queryHit);
            } catch (ExecutionException | InterruptedException e) {
                Log.e("HandoffSearchFileManagerNew", "get count future ExecutionException or InterruptedException");
            }

            // 获取搜索结果列表
            try {
                // Wrapping in a pair with an empty tag means the rows sit at second.second and the
                // business tag at second.first.
                Pair<String, Pair<String, List<IndexData>>> remoteSearchResult =
                        Pair.create("", futureSearch.get());
                List<IndexData> list = remoteSearchResult.second.second;
                // Calling get on an already completed future returns the same value again without
                // rerunning the task.
                Log.i("HandoffSearchFileManagerNew", "searchFuture.get().first : " + futureSearch.get().first);
                if (list == null) {
                    Log.e("HandoffSearchFileManagerNew", "searche result is null");
                } else {
                    //搜索结果json解析
                    switch (futureSearch.get().first) {
                        case BUSINESS_TYPE_PHOTO:
                            gallerySourceType = 1;
                            break;
                        case BUSINESS_TYPE_VIDEO:
                            gallerySourceType = 2;
                            break;
                        case BUSINESS_TYPE_FILE:
                            gallerySourceType = 0;
                            break;
                        default:
                            gallerySourceType = -1;
                            break;
                    }
                    // For example, a result tagged "2" gives gallerySourceType 1 and uses the
                    // gallery parser; five rows set flags to 5 and produce five items.
                    if (gallerySourceType == 0) {
                        int fileSize = list.size();
                        result.setFlags(fileSize);
                        // An empty list still sets flags to 0 but leaves the searched result
                        // unset.
                        if (fileSize != 0) {
                            result.setSearchedResult(parseFileResults(fileSize, list));
                        } else {
                            Log.i("HandoffSearchFileManagerNew", "fileSize : " + fileSize);
                        }
                    } else if (gallerySourceType == 1
                            || gallerySourceType == 2) {
                        int gallerySize = list.size();
                        result.setFlags(gallerySize);
                        if (gallerySize != 0) {
                            result.setSearchedResult(parseGalleryResults(gallerySize, list));
                        } else {
                            Log.i("HandoffSearchFileManagerNew", "gallerySize is : " + gallerySize);
                        }
                    } else {
                        Log.e("HandoffSearchFileManagerNew", "getSearchedResult error");
                    }
                }
            } catch (ExecutionException e) {
                Log.e("HandoffSearchFileManagerNew", "get search future ExecutionException");
            } catch (InterruptedException e) {
                Log.e("HandoffSearchFileManagerNew", "get search future InterruptedException");
            }

            SinkLogHelper.appendAndLogInfo(
                    TextHelper.startBuilder("SearchedResult RequestId : ").append(result.getType())
                            .append(", QueryHitCount:").append(result.getSearchCount())
                            .append(", search count : "), result.getFlags(),
                    "HandoffSearchFileManagerNew");
            // A packet goes to at most one target, with resultListener taking priority over
            // handoffServer.
            if (resultListener != null) {
                resultListener.onPacket(result);
            } else if (handoffServer != null) {
                handoffServer.sendRequest(result);
            } else {
                Log.e("HandoffSearchFileManagerNew", "mCallback is null");
            }
            // Both futures have finished by this point, so shutting down does not cut off any
            // work.
            fixedThreadPool.shutdown();
            // Ends the sessions opened above; the same call pairs appear in endSearchSessions.
            searchServiceProxy.endSearch("defaultGroup",
                    "com.huawei.searchservice", fileSearchSession);
            searchServiceProxy.endSearch("defaultGroup",
                    "com.huawei.photos", gallerySession);
        } else {
            // With no proxy, no sessions are opened and no packet is sent, so the requester gets
            // no response.
            Log.e("HandoffSearchFileManagerNew", "mSearchServiceProxy is null");
        }
    }

    /**
     * Maps gallery rows to items as follows: display name to title, file path to url, size to
     * snippet, media type to icon and modified date to appName. gallerySize must not exceed
     * list.size(), and the callers pass exactly list.size().
     */
    public List<SearchResultItem> parseGalleryResults(int gallerySize,
                                                      List<IndexData> list) {
        List<SearchResultItem> searchedResult = new ArrayList<>(gallerySize);
        for (int i = 0; i < gallerySize; i++) {
            IndexData fileIndexData = list.get(i);
            SearchResultItem tempItem = new SearchResultItem();
            tempItem.title = fileIndexData.getAsString("d_display_name");
            tempItem.url = fileIndexData.getAsString("d_file_path");
            tempItem.snippet = fileIndexData.getAsString("d_size");
            tempItem.icon = fileIndexData.getAsString("d_media_type");
            tempItem.appName = fileIndexData.getAsString("d_date_modified");
            searchedResult.add(tempItem);
        }
        return searchedResult;
    }

    /**
     * Maps file rows to items: suggest_text_1 to title, _id to url, suggest_text_2 to snippet,
     * type to icon and lastModifiedTime to appName; fileSize must not exceed list.size().
     */
    public List<SearchResultItem> parseFileResults(int fileSize,
                                                   List<IndexData> list) {
        List<SearchResultItem> searchedResult = new ArrayList<>(fileSize);
        for (int i = 0; i < fileSize; i++) {
            IndexData fileIndexData = list.get(i);
            SearchResultItem tempItem = new SearchResultItem();
            tempItem.title = fileIndexData.getAsString("suggest_text_1");
            tempItem.url = fileIndexData.getAsString("_id");
            tempItem.snippet = fileIndexData.getAsString("suggest_text_2");
            tempItem.icon = fileIndexData.getAsString("type");
            tempItem.appName = fileIndexData.getAsString("lastModifiedTime");
            searchedResult.add(tempItem);
        }
        return searchedResult;
    }

    /**
     * Sends a header-only result whose version carries the error kind: callers pass 0 for a
     * missing session and 1 for a pool failure.
     */
    public void sendClassificationError(int arg, final int traceId,
                                        int type, String business) {
        HandoffSearchResult result = new HandoffSearchResult();
        result.setVersion(arg);
        result.setTraceId(traceId);
        result.setType(type);
        result.setBusiness(business);
        if (resultListener != null) {
            resultListener.onPacket(result);
        } else if (handoffServer != null) {
            handoffServer.sendRequest(result);
        } else {
            Log.e("HandoffSearchFileManagerNew",
                    "response classification search connect search false and mHandoffSearchFileServer is null");
        }
    }

    /**
     * Runs every business listed in a comma-separated string concurrently and merges the results
     * into one response. The calling thread blocks until every submitted task completes or fails.
     */
    public void handleFirstScreenSearch(final int traceId,
                                        final int maxCount, final String input, final int startIndex,
                                        String businessTypeStr, String appName) {
        Log.i("HandoffSearchFileManagerNew", "start HandleFirstScreenSearch");
        if (searchServiceProxy == null) {
            Log.e("HandoffSearchFileManagerNew", "mSearchServiceProxy is null");
            return;
        }
        final SearchSession fileSearchSession = searchServiceProxy.beginSearch(
                "defaultGroup", "com.huawei.searchservice");
        final SearchSession gallerySession = searchServiceProxy.beginSearch(
                "defaultGroup", "com.huawei.photos");

        // This check comes after beginSearch, so the sessions are already open and must be ended
        // before returning.
        if (businessTypeStr == null) {
            Log.e("HandoffSearchFileManagerNew",
                    "handle first screen search business type is null");
            endSearchSessions(fileSearchSession, gallerySession);
            return;
        }
        ExecutorService fixedThreadPool;
        try {
            fixedThreadPool = Executors.newFixedThreadPool(16);
        } catch (IllegalArgumentException e) {
            Log.e("HandoffSearchFileManagerNew", "init new fixed thread pool IllegalArgumentException");
            sendFirstScreenError(1, maxCount, traceId);
            endSearchSessions(fileSearchSession, gallerySession);
            return;
        }
        // For example, "1,3" splits into file and video. " 3", with a leading space, does not
        // match any case and is only logged.
        final String[] businessTypeList = businessTypeStr.split(",");
        final SearchCountTask[] businessSearchCount =
                new SearchCountTask[businessTypeList.length];
        final RemoteSearchTask[] getRemoteSearch =
                new RemoteSearchTask[businessTypeList.length];
        // Counts the tasks actually built. The arrays are filled compactly from index 0, so a
        // skipped business, such as a video request with a null gallery session, leaves an unused
        // null slot at the end.
        int executeNum = 0;
        JSONObject jsonObject;
        JSONObject filterQuery;
        for (int i = 0; i < businessTypeList.length; i++) {
            switch (businessTypeList[i]) {
                case BUSINESS_TYPE_FILE:
                    Log.i("HandoffSearchFileManagerNew",
                            "BUSINESS_TYPE_FILE index : " + executeNum);
                    if (fileSearchSession == null) {
                        Log.e("HandoffSearchFileManagerNew", "fileSearchSession is null");
                    } else {
                        jsonObject = makeFileJson(input, appName);
                        // startIndex is passed as the task's count and 0 as its offset, so each
                        // business reads up to startIndex rows from its first hit.
                        getRemoteSearch[executeNum] = new RemoteSearchTask(
                                fileSearchSession,
                                jsonObject.toString(), startIndex,
                                0, BUSINESS_TYPE_FILE);

                        businessSearchCount[executeNum] = new SearchCountTask(fileSearchSession,
                                jsonObject.toString(), BUSINESS_TYPE_FILE);
                        executeNum++;
                    }
                    break;
                case BUSINESS_TYPE_PHOTO:
                    Log.i("HandoffSearchFileManagerNew",
                            "BUSINESS_TYPE_PHOTO index : " + executeNum);
                    if (gallerySession == null) {
                        Log.e("HandoffSearchFileManagerNew", "gallerySession is null");
                    } else {
                        filterQuery = makePhotoJson(input, appName);
                        getRemoteSearch[executeNum] = new RemoteSearchTask(gallerySession,
                                filterQuery.toString(), startIndex,
                                0, BUSINESS_TYPE_PHOTO);
                        businessSearchCount[executeNum] = new SearchCountTask(gallerySession,
                                filterQuery.toString(), BUSINESS_TYPE_PHOTO);
                        executeNum++;
                    }
                    break;
                case BUSINESS_TYPE_VIDEO:
                    Log.i("HandoffSearchFileManagerNew",
                            "BUSINESS_TYPE_VIDEO index : " + executeNum);
                    if (gallerySession == null) {
                        Log.e("HandoffSearchFileManagerNew", "gallerySession is null");
                    } else {
                        filterQuery = makeVideoJson(input, appName);
                        getRemoteSearch[executeNum] = new RemoteSearchTask(gallerySession,
                                filterQuery.toString(), startIndex,
                                0, BUSINESS_TYPE_VIDEO);
                        businessSearchCount[executeNum] = new SearchCountTask(gallerySession,
                                filterQuery.toString(), BUSINESS_TYPE_VIDEO);
                        executeNum++;
                    }
                    break;
                default:
                    Log.e("HandoffSearchFileManagerNew",
                            "unkown business type business[i] : " + businessTypeList[i]);
            }
        }
        List<Future<Pair<String, List<IndexData>>>> resultSearchList =
                new ArrayList<>(executeNum);
        List<Future<Pair<String, Integer>>> searchCountList =
                new ArrayList<>(executeNum);
        // The result and count futures share index i, which the collection loop relies on to pair
        // them.
        for (int i = 0; i < executeNum; i++) {
            Future<Pair<String, List<IndexData>>> resultSearch =
                    fixedThreadPool.submit(getRemoteSearch[i]);
            resultSearchList.add(resultSearch);
            Future<Pair<String, Integer>> resultSearchCount =
                    fixedThreadPool.submit(businessSearchCount[i]);
            searchCountList.add(resultSearchCount);
        }
        // Uses version 0 on this path; sendFirstScreenError is the only caller here that sets
        // another version.
        HandoffSearchResponse handoffSearchResponse = new HandoffSearchResponse();
        handoffSearchResponse.setVersion(0);
        handoffSearchResponse.setTraceId(traceId);
        handoffSearchResponse.setMaxCount(maxCount);
        List<Pair<String, List<IndexData>>> pairs = new ArrayList<>(executeNum);
        List<Pair<String, Integer>> firstScreenSearchCount
                = new ArrayList<>(executeNum);
        // Collects each business in submission order, then copies its count, row total and parsed
        // items into that business's fields of the response.
        for (int i = 0; i < executeNum; i++) {
            try {
                Pair<String, List<IndexData>> resultPair = resultSearchList.get(i).get();
                Pair<String, Integer> countPair = searchCountList.get(i).get();
                // Both values are added only after both gets succeed, so pairs and
                // firstScreenSearchCount always have the same length and matching entries.
                pairs.add(resultPair);
                firstScreenSearchCount.add(countPair);
            } catch (ExecutionException e) {
                Log.e("HandoffSearchFileManagerNew", "get future ExecutionException");
                // A failed task skips its business entirely, leaving that business's response
                // fields unset.
                continue;
            } catch (InterruptedException e) {
                Log.e("HandoffSearchFileManagerNew", "get future InterruptedException");
                continue;
            }
            // last is the pair just added, since entries are only ever appended within this loop.
            int last = pairs.size() - 1;
            String activeBusinessType = pairs.get(last).first;
            int searchCount = firstScreenSearchCount.get(last).second;
            List<IndexData> data = pairs.get(last).second;
            // File data sets startIndex, flags and results; photo data sets pageSize, totalCount
            // and suggestions; video data sets elapsedTime, status and extras. With a repeated
            // type such as "1,1", the later entry overwrites the earlier one.
            switch (activeBusinessType) {
                case BUSINESS_TYPE_FILE:
                    handoffSearchResponse.setStartIndex(searchCount);
                    // With null rows, only the hit count is recorded for this business.
                    if (data != null) {
                        int fileSize = data.size();
                        handoffSearchResponse.setFlags(fileSize);
                        List<SearchResultItem> searchedResult = parseFileResults(fileSize, data);
                        handoffSearchResponse.setResults(searchedResult);
                    }
                    break;
                case BUSINESS_TYPE_PHOTO:
                    handoffSearchResponse.setPageSize(searchCount);
                    if (data != null) {
                        int gallerySize = data.size();
                        handoffSearchResponse.setTotalCount(gallerySize);
                        List<SearchResultItem> searchedResult
                                = parseGalleryResults(gallerySize, data);
                        handoffSearchResponse.setSuggestions(searchedResult);
                    }
                    break;
                case BUSINESS_TYPE_VIDEO:
                    handoffSearchResponse.setElapsedTime(searchCount);
                    if (data != null) {
                        int vidioSize = data.size();
                        handoffSearchResponse.setStatus(vidioSize);
                        List<SearchResultItem> searchedResult
                                = parseGalleryResults(vidioSize, data);
                        handoffSearchResponse.setExtras(searchedResult);
                    }
                    break;
                default:
                    Log.e("HandoffSearchFileManagerNew",
                            "unknow business : " + activeBusinessType);
            }
        }
        SinkLogHelper.appendAndLogInfo(
                TextHelper.buildStringIntString("handleFirstScreenSearch traceId : ", maxCount,
                        ", FileHitCount : ").append(handoffSearchResponse.getStartIndex())
                        .append(", FileSearchedCount").append(handoffSearchResponse.getFlags())
                        .append(", photo hit count : ").append(handoffSearchResponse.getPageSize())
                        .append(", photo search count : ").append(handoffSearchResponse.getTotalCount())
                        .append(", video hit count : ").append(handoffSearchResponse.getElapsedTime())
                        .append("video search count : "), handoffSearchResponse.getStatus(),
                "HandoffSearchFileManagerNew");
        // As in the classification path, resultListener takes priority over handoffServer.
        if (resultListener != null) {
            resultListener.onPacket(handoffSearchResponse);
        } else if (handoffServer != null) {
            handoffServer.sendRequest(handoffSearchResponse);
        } else {
            Log.e("HandoffSearchFileManagerNew", "mHandoffSearchFileServer is null");
        }
        // Shut down after every future has been awaited, followed by ending both sessions.
        fixedThreadPool.shutdown();
        searchServiceProxy.endSearch("defaultGroup",
                "com.huawei.searchservice", fileSearchSession);
        searchServiceProxy.endSearch("defaultGroup",
                "com.huawei.photos", gallerySession);
    }

    /**
     * Sends a response carrying only version, maxCount and traceId; the one caller in this class
     * passes version 1 after a pool failure.
     */
    public void sendFirstScreenError(int version, int maxCount, int traceId) {
        HandoffSearchResponse handoffSearchResponse = new HandoffSearchResponse();
        handoffSearchResponse.setVersion(version);
        handoffSearchResponse.setMaxCount(maxCount);
        handoffSearchResponse.setTraceId(traceId);
        if (resultListener != null) {
            resultListener.onPacket(handoffSearchResponse);
        } else if (handoffServer != null) {
            handoffServer.sendRequest(handoffSearchResponse);
        } else {
            Log.e("HandoffSearchFileManagerNew",
                    "response first screen search connect search false and"
                            + " mHandoffSearchFileServer is null");
        }
    }

    /**
     * Lists the 21 photo index fields that the query text is matched against; makeVideoJson uses
     * it too. The list grows past its initial capacity of 4.
     */
    public List<String> getPhotoDisplayFields() {
        List<String> displayFields = new ArrayList<>(4);
        displayFields.add("d_display_name");
        displayFields.add("d_local_admin_area");
        displayFields.add("d_local_country_name");
        displayFields.add("d_local_locality");
        displayFields.add("d_local_sub_locality");
        displayFields.add("d_local_thoroughfare");
        displayFields.add("d_local_feature_name");
        displayFields.add("d_people_name");
        displayFields.add("d_tag_id");
        displayFields.add("d_tag_name");
        displayFields.add("d_tag_type");
        displayFields.add("d_holiday");
        displayFields.add("d_year");
        displayFields.add("d_month");
        displayFields.add("d_ocr_text");
        displayFields.add("d_album_name");
        displayFields.add("d_shooting_mode");
        displayFields.add("d_title");
        displayFields.add("d_date");
        displayFields.add("d_comment");
        displayFields.add("d_app_name");
        return displayFields;
    }

    /**
     * Builds {key: [values]}, nests it as [[{key: [values]}]] under filterCondition and returns
     * the inner object. For example, key d_media_type with ["1"] returns {"d_media_type":["1"]}.
     */
    public JSONObject addFilterList(JSONObject json, String key, Collection<String> values)
            throws JSONException {
        JSONArray array = new JSONArray(values);
        JSONObject param = new JSONObject();
        param.put(key, array);
        JSONArray filters = new JSONArray();
        filters.put(param);
        JSONArray filterList = new JSONArray();
        filterList.put(filters);
        // Every call replaces the whole filterCondition of json, so only the last call's filter
        // remains there.
        json.put("filterCondition", filterList);
        return param;
    }

    public void addResultFields(JSONObject json, List<String> resultFields)
            throws JSONException {
        // Stores the field names the service should return; the parsers read exactly these keys.
        json.put("resultFieldList", resultFields);
    }

    /**
     * The first entry of the list is always the path filter, followed by the media type, display
     * status and relation status filters in that order.
     */
    public void addFilterCondition(JSONObject json, List<String> pathList,
                                   JSONObject mediaTypeFilter, JSONObject displayStatusFilter, JSONObject relationStatusFilter) throws JSONException {
        //将图库路径添加为filterCondition
        JSONObject filterCondition = new JSONObject();
        JSONArray pathArray = new JSONArray(pathList);
        filterCondition.put("d_file_path", pathArray);
        JSONArray filterList = new JSONArray();
        filterList.put(filterCondition);
        filterList.put(mediaTypeFilter);
        filterList.put(displayStatusFilter);
        filterList.put(relationStatusFilter);
        // Overwrites any filterCondition left by earlier addFilterList calls with the four-entry
        // list.
        json.put("filterCondition", filterList);
    }

    /**
     * Produces "query": {input: [fields]}, meaning the input text is matched against each listed
     * field.
     */
    public void addQuery(JSONObject json, String query, List<String> fields)
            throws JSONException {
        JSONObject queryObject = new JSONObject();
        // A null query still writes "query" as an empty object, so the key is always present.
        if (query != null) {
            JSONArray jsonArray = new JSONArray(fields);
            queryObject.put(query, jsonArray);
        } else {
            Log.e("HandoffSearchFileManagerNew", "input or fields is null");
        }
        json.put("query", queryObject);
    }

    /**
     * Builds a file query matched on content and title fields, optionally filtered by one _id
     * value, returning the fields parseFileResults reads, ordered by relevance descending.
     */
    public JSONObject makeFileJson(String input, String appName) {
        JSONObject json = new JSONObject();

        try {
            List<String> list = new ArrayList<>(4);
            list.add("content");
            list.add("suggest_text_1");
            list.add("suggest_text_1_full");
            addQuery(json, input, list);

            // A title match weighs 100 against 1 for a content match, so title hits dominate the
            // relevance ranking.
            Map<String, Float> weight = new HashMap<>(4);
            weight.put("suggest_text_1", 100f);
            weight.put("suggest_text_1_full", 100f);
            weight.put("content", 1f);
            json.put("weight", weight);

            // The appName argument becomes the single allowed _id value; when it is null, no
            // filterCondition is written.
            if (appName != null) {
                List<String> pathList = new ArrayList<>(4);
                pathList.add(appName);

                JSONObject idFilter = new JSONObject();
                JSONArray pathArray = new JSONArray(pathList);
                idFilter.put("_id", pathArray);
                JSONArray filterList = new JSONArray();
                filterList.put(idFilter);
                json.put("filterCondition", filterList);
            } else {
                Log.i("HandoffSearchFileManagerNew", "search file path is null");
            }

            // These keys are exactly the ones parseFileResults reads.
            List<String> resultFields = new ArrayList<>(4);
            resultFields.add("suggest_text_1");
            resultFields.add("_id");
            resultFields.add("lastModifiedTime");
            resultFields.add("suggest_text_2");
            resultFields.add("type");
            addResultFields(json, resultFields);

            JSONObject orderBy = new JSONObject();
            orderBy.put("relevance", "DESC");
            json.put("orderBy", orderBy);
        } catch (JSONException e) {
            // On a JSONException, the partly filled object built so far is still returned and used
            // as the query.
            Log.e("HandoffSearchFileManagerNew", "make file json JSONException");
        }
        return json;
    }

    /**
     * Builds a photo query that matches the display fields and keeps only media type 1, display
     * status 0 and relation status 1 or 3, optionally restricted to one file path.
     */
    public JSONObject makePhotoJson(String input, String appName) {
        JSONObject json = new JSONObject();
        try {
            addQuery(json, input, getPhotoDisplayFields());
            // Each addFilterList call overwrites filterCondition, but the final list is written
            // below; only the returned objects are kept.
            JSONObject mediaTypeFilter = addFilterList(json, "d_media_type",
                    Arrays.asList("1"));
            JSONObject displayStatusFilter = addFilterList(json, "d_display_status",
                    Arrays.asList("0"));
            JSONObject relationStatusFilter
                    = addFilterList(json, "d_relation_status",
                    Arrays.asList("1", "3"));

            // The appName argument is used as the one allowed d_file_path value, and the path
            // filter is placed first.
            if (appName != null) {
                List<String> pathList = new ArrayList<>(4);
                pathList.add(appName);
                addFilterCondition(json, pathList, mediaTypeFilter, displayStatusFilter,
                        relationStatusFilter);
            } else {
                Log.i("HandoffSearchFileManagerNew", "search pthoto path is null");
                // Without a path, filterCondition holds just the three status filters, in the same
                // order.
                JSONArray filterList = new JSONArray();
                filterList.put(mediaTypeFilter);
                filterList.put(displayStatusFilter);
                filterList.put(relationStatusFilter);
                json.put("filterCondition", filterList);
            }
            // These keys are exactly the ones parseGalleryResults reads.
            List<String> list = new ArrayList<>(4);
            list.add("d_display_name");
            list.add("d_file_path");
            list.add("d_date_modified");
            list.add("d_size");
            list.add("d_media_type");
            addResultFields(json, list);

            JSONObject orderBy = new JSONObject();
            // Newest capture date first.
            orderBy.put("d_show_date_taken",
                    "DESC");
            json.put("orderBy", orderBy);
        } catch (JSONException e) {
            Log.e("HandoffSearchFileManagerNew", "make photo json JSONException");
        }
        return json;
    }

    /**
     * Identical to makePhotoJson except that media type 3 is required, so both share the display
     * fields, status filters, result fields and ordering.
     */
    public JSONObject makeVideoJson(String input, String appName) {
        JSONObject json = new JSONObject();
        try {

            addQuery(json, input, getPhotoDisplayFields());
            // Media type 3 here is the only filter value that differs from the photo query.
            JSONObject mediaTypeFilter = addFilterList(json, "d_media_type",
                    Arrays.asList("3"));
            JSONObject displayStatusFilter = addFilterList(json, "d_display_status",
                    Arrays.asList("0"));
            JSONObject relationStatusFilter
                    = addFilterList(json, "d_relation_status",
                    Arrays.asList("1", "3"));

            // The path filter is again taken from appName and placed ahead of the three status
            // filters.
            if (appName != null) {
                List<String> pathList = new ArrayList<>(4);
                pathList.add(appName);
                addFilterCondition(json, pathList, mediaTypeFilter, displayStatusFilter,
                        relationStatusFilter);
            } else {
                Log.i("HandoffSearchFileManagerNew", "search video path is null");
                JSONArray filterList = new JSONArray();
                filterList.put(mediaTypeFilter);
                filterList.put(displayStatusFilter);
                filterList.put(relationStatusFilter);
                json.put("filterCondition", filterList);
            }

            List<String> list = new ArrayList<>(4);
            list.add("d_display_name");
            list.add("d_file_path");
            list.add("d_date_modified");
            list.add("d_size");
            list.add("d_media_type");
            addResultFields(json, list);

            // Same capture-date ordering as photos.
            JSONObject orderBy = new JSONObject();
            orderBy.put("d_show_date_taken",
                    "DESC");
            json.put("orderBy", orderBy);
        } catch (JSONException e) {
            // As in the other builders, the partial object is returned after a JSONException.
            Log.e("HandoffSearchFileManagerNew", "make vodeo json JSONException");
        }
        return json;
    }
}
