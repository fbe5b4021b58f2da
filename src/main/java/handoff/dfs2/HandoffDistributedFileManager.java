/*
 * Brings a peer device online or offline for distributed file sharing, using either an hmdfs
 * server or a group-based DistributedFileManager, chosen by the peer's capability bytes and a
 * local check. Before a device goes online, a session key is either generated or derived from a
 * random seed. Opening a file checks the Uri, resolves a real path where it can, and exposes the
 * file to the peer as a symbolic link in the group directory; http and https Urls are passed on
 * unchanged. Peer-facing work is queued as Messages or Runnables on a DistributedFileHandler,
 * which is rebuilt if its looper rejects a post. Each request's Intent is stored in intentMap
 * under a key, so that sendPmsIntent can later write a result back to it.
 */
package handoff.dfs2;

import android.allconnect.DistributedTaskInfo;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileUriExposedException;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.system.ErrnoException;
import android.system.Os;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.huawei.android.allconnect.AllConnectManagerEx;
import com.huawei.distributed.file.DFSPCAssistantHelper;
import com.huawei.distributed.file.ServiceType;
import com.huawei.distributed.file.TriggerType;
import com.huawei.hwddmp.sessionservice.ISessionListener;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.collaboration.util.bdreport.DistributeFileEventConstant;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff.EmcomConnectManager;
import app.handoff.service.ServiceCallback;
import app.handoff3.DispatchRunnable;
import app.handoff15.FileUtils;
import app.handoff.dfx.BdReporter;
import app.brarilia.BrariLia;
import handoff.dfs.DistributedFileException;
import handoff.dfs.DistributedFileManager;
import handoff.dfx.DfxReportUtil;
import handoff.dfx.DfxReporter;
import handoff.protocol.ChipCapabilities;
import app.handoff2.TextHelper;
import model.DistributedFileSystemEntry;
import model.FileTransferEntry;

import util.CommUtils;
import util.FileTypes;
import util.HandoffSecurity;
import util.HexUtils;
import util.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State lives in public mutable fields of the instance returned by getInstance, and the methods
 * read and write these fields directly rather than passing values between calls.
 */
public final class HandoffDistributedFileManager {
    private static final String TAG = "handoff-dfs-HandoffDistributedFileManagerNew";

    private static final String PCASSISTANT_SERVICES = "com.huawei.pcassistant";
    private static final String SESSIONSERVICE_UID = "com.huawei.pcassistant.distributed-file-manager-session";

    // The length of the distributed file manager session key
    private static final int SESSION_KEY_LEN = 16;

    /**
     * Volatile, so the double-checked locking in getInstance cannot hand out a reference before
     * construction is visible to other threads.
     */
    public static volatile HandoffDistributedFileManager instance;

    // Check whether the DistributedFileManager SessionServer is registered successfully or not
    public boolean sessionServerRegistered;

    public volatile int pendingState;

    public Context context;

    public DistributedFileManager distributedFileManager;

    public Intent requestIntent;

    /**
     * Local id passed to every hmdfs and group call, and attached as Message.obj by
     * sendMsgScmdToRemote.
     */
    public String deviceId;

    public DistributedFileSystemEntry callEntry;

    public FileTransferEntry reportEntry;

    public DFSPCAssistantHelper hmdfsServer;

    /**
     * Maps a request key to the Intent being served; keys are a Url string, a resolved file path,
     * an authority-based key, or a link key of the form remote/fileName, and sendPmsIntent
     * consumes them.
     */
    public HashMap intentMap;

    /**
     * Used for the EmcomConnectManager lookups in deviceOnLine and as the peer argument to
     * startHmdfsService.
     */
    public String peerDeviceId;
    public String remoteDeviceName;

    /**
     * Both addresses are set when the session opens and cleared when it closes; myIp also stands
     * in for a missing peer IP in deviceOnLine and deInitDfsBusiness.
     */
    public String myIp;
    public String peerIp;

    /**
     * Directories that a plain file path must fall under (per CommUtils.checkFilePath) before
     * createSymbolicLink accepts it without a Uri readability check.
     */
    public ArrayList allowedDirs;

    public String remotePeerData;

    /**
     * Prefix of both online ids: CommUtils.getDeviceOnlineId(localDeviceId, ip) locally and
     * localDeviceId + ":" + guid remotely.
     */
    public String localDeviceId;

    public CallbackHolder transferTask;

    /**
     * Byte 28 decides hmdfs support, and BrariLia.isFlag22Set decides whether a session key is
     * generated; null means neither.
     */
    public byte[] remoteCapabilities;

    public boolean isInitialized;

    /**
     * A value of 1, together with hmdfs support, makes initHmdfsSystem send the command and mark
     * the service mounted.
     */
    public int hmdfsState;
    public boolean hmdfsMounted;
    /**
     * Forces the mount path in initHmdfsSystem once; it is reset at the end of every
     * initHmdfsSystem call.
     */
    public boolean pendingRemount;

    /**
     * The seed is a clone of the random bytes; sessionKey either shares the seed array or holds an
     * HKDF output, and deInitDfsBusiness clears both.
     */
    public byte[] sessionKeySeed = null;
    public byte[] sessionKey = null;

    /**
     * Keyed by channel id; deInitDfsBusiness only tears down a channel present here and calls its
     * callback's onFinish on removal.
     */
    public ConcurrentHashMap<Integer, ServiceCallback> channelSessions = new ConcurrentHashMap<>();

    /**
     * Starts at 16 and is reset by generateSessionKey to 32 with hmdfs or 16 without;
     * initHmdfsSystem regenerates the key whenever it is still 16.
     */
    public int keyLength = SESSION_KEY_LEN;

    public CallbackHolder.Callback transferCallback = new CmdCallback();

    /**
     * Callback held by the transfer holder: the open-file commands go out through the manager's
     * channel sessions.
     */
    public final class CmdCallback implements CallbackHolder.Callback {
        public final HandoffDistributedFileManager manager = HandoffDistributedFileManager.this;
    }

    /**
     * Identity reported for this device (peer IP with a session server, else the device id).
     */
    public String localIdentity;

    /**
     * The session carries no payload here: received bytes and messages are only logged, and
     * onDataAvailable always reports false.
     */
    public final ISessionListener sessionListener = new ISessionListener() {
        public final void onBytesReceived(Session session, byte[] bytes) {
            Log.w(TAG, "Unexpected bytes received on distributed file session");
        }

        public final boolean onDataAvailable(Session session, int length) {
            Log.w(TAG, "onDataAvailable false");
            return false;
        }

        public final void onMessageReceived(Session session, byte[] bytes) {
            Log.w(TAG, "Unexpected message received on distributed file session");
        }

        public final void onSessionClosed(Session session) {
            LogUtils.logInfo(TAG, "onSessionClosed");
            // The session's addresses no longer apply once it is closed.
            HandoffDistributedFileManager.this.myIp = null;
            HandoffDistributedFileManager.this.peerIp = null;
        }

        // Returns 1 for a null session and 0 after storing both addresses; no other value is
        // returned.
        public final int onSessionOpened(Session session) {
            if (session == null) {
                Log.e(TAG, "Distributed file session open failed.");
                return 1;
            }
            LogUtils.logInfo(TAG, "Distributed file session open success.");
            HandoffDistributedFileManager.this.myIp = session.getMyIp();
            HandoffDistributedFileManager.this.peerIp = session.getPeerIp();
            return 0;
        }
    };

    // The looper runner for this class
    public DistributedFileHandler handler = new DistributedFileHandler(DistributedFileThread.obtainLooper(), this);

    /**
     * Double-checked locking: the unsynchronized read skips the lock once the instance exists, and
     * the second check inside the lock stops two racing threads from both creating one.
     */
    public static HandoffDistributedFileManager getInstance() {
        if (null == instance) {
            synchronized (HandoffDistributedFileManager.class) {
                if (null == instance) {
                    instance = new HandoffDistributedFileManager();
                }
            }
        }
        return instance;
    }

    /**
     * Each byte is masked with 0xFF so negative bytes give two hex digits, and a single digit is
     * zero-padded; for example, 0x0A then 0xFF gives "0aff", so n bytes yield 2n characters.
     */
    public final String bytesToHex(byte[] bytes) {
        LogUtils.checkModuleLoggable(TAG);
        StringBuilder builder = new StringBuilder(bytes.length);

        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                builder.append("0");
            }
            builder.append(hex);
        }

        return builder.toString();
    }

    /**
     * Initialisation runs later on the handler thread inside DispatchRunnable, so this returns
     * before any setup is done.
     */
    public final void enableSupport(Context context, ServiceCallback callback, int channelId) {
        LogUtils.logInfo(TAG, "init distributed file manager, channelId=" + channelId);
        postToHandler(new DispatchRunnable(this, context, callback, channelId));
    }

    /**
     * Tears down one channel: it clears the key, takes the peer offline, stops the hmdfs service,
     * removes the session server, and finishes the channel callback.
     */
    public final void deInitDfsBusiness(int channelId) {
        TextHelper.logDebugStringInt("deInitDfsBusiness: channelId=", channelId, TAG);
        // A channel id that is not registered means a newer connection owns the manager, so
        // nothing is torn down.
        if (!channelSessions.containsKey(channelId)) {
            Log.w(TAG, "Distributed file manager has been initialized in a new connection");
            return;
        }

        // The key is cleared before the server null check, so a missing server still discards the
        // key but leaves the channel entry and its callback in place.
        sessionKey = null;
        sessionKeySeed = null;
        if (hmdfsServer == null) {
            Log.e(TAG, "deInitDfsBusiness -> mHmdfsServer is null.");
            return;
        }

        // myIp is passed as the peer IP and remoteDeviceName as the guid, using ServiceType
        // ordinal 3 and TriggerType ordinal 0.
        deviceOffLine(myIp, remoteDeviceName, 3, 0);

        hmdfsServer.stopHmdfsService(ServiceType.values()[3], deviceId);
        hmdfsMounted = false;

        if (sessionServerRegistered) {
            TextHelper.logDebugStringInt("remove distributed file session server, result=",
                    SessionService.removeSessionServer(PCASSISTANT_SERVICES, SESSIONSERVICE_UID), TAG);
        }

        // The channel is removed before onFinish runs, so a second deInit for the same id returns
        // at the first guard.
        ServiceCallback callback = channelSessions.remove(Integer.valueOf(channelId));
        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * Prepares hmdfs for the current peer, generating a key first when the chip feature and the
     * peer's flag 22 both allow it.
     */
    public final void initHmdfsSystem() {
        LogUtils.logInfo(TAG, "initHmdfsSystem.");
        hmdfsMounted = false;

        // A new key is made when none exists or when the current key is the 16-byte size, so a
        // 32-byte hmdfs key is kept across calls.
        if (ChipCapabilities.isFeature22Enabled(context) && BrariLia.isFlag22Set(remoteCapabilities)
                && (sessionKey == null || keyLength == 16)) {
            generateSessionKey();
        }

        if (hmdfsServer == null) {
            Log.e(TAG, "mHmdfsServer is null");
            return;
        }

        // With hmdfs support and either hmdfsState 1 or a pending remount, the command for service
        // type 1 is queued before the service starts, and the mount is recorded.
        if (isRemoteSystemSupportHmdfs() && (hmdfsState == 1 || pendingRemount)) {
            sendMsgScmdToRemote(1);
            hmdfsServer.startHmdfsService(ServiceType.values()[1], deviceId, peerDeviceId);
            hmdfsMounted = true;
        } else {
            // Otherwise the service still starts, but no command is sent and hmdfsMounted stays
            // false.
            hmdfsServer.startHmdfsService(ServiceType.values()[1], deviceId, peerDeviceId);
        }
        // Cleared on every path past the server check, so a remount request applies to only one
        // initialisation.
        pendingRemount = false;
    }

    /**
     * Returns true only when the chosen backend brought the device online; method is used as a
     * ServiceType ordinal, so it must be a valid index into ServiceType.values().
     */
    public final boolean deviceOnLine(String peerIp, String remoteGuid, int method) {
        LogUtils.logInfo(TAG, "deviceOnLine -> serviceType:" + method);

        int state = 0;
        String remoteDeviceId = EmcomConnectManager.getInstance().getDeviceIdByPeer(peerDeviceId);
        Iterator iterator = AllConnectManagerEx.getInstance().getDistributedTaskInfos().iterator();

        // Takes the state of the first task for the peer's device id whose service type is
        // "PhonePcCollaboration"; if none matches, the state stays 0.
        while (iterator.hasNext()) {
            DistributedTaskInfo tmp = (DistributedTaskInfo) iterator.next();
            if (tmp.getDeviceId().equalsIgnoreCase(remoteDeviceId)
                    && tmp.getServiceType().equalsIgnoreCase("PhonePcCollaboration")) {
                LogUtils.logInfo(TAG, "Get the current reported state...");
                state = tmp.getState();
                break;
            }
        }

        SinkLogHelper.appendAndLogEncoded(remoteDeviceId,
                TextHelper.buildStringIntString("distributedFileManagerState = ", state, ", remoteDeviceId: "), TAG);
        // A reported state of 0 makes the connection manager record a new state for the peer
        // before the backend is contacted.
        if (state == 0) {
            EmcomConnectManager.getInstance().setState(peerDeviceId, 6, 0);
        }

        // A null peer IP falls back to this session's own address from onSessionOpened.
        if (peerIp == null) {
            LogUtils.logInfo(TAG, "deviceOnLine ip is null.");
            peerIp = myIp;
        }

        if (context == null) {
            return false;
        }

        // path identifies the local side and peerId the remote side; peerId is "" when
        // localDeviceId or remoteGuid is empty.
        String path = CommUtils.getDeviceOnlineId(localDeviceId, peerIp);
        String peerId = getRemoteDeviceOnLineId(remoteGuid);
        try {
            if (isRemoteSystemSupportHmdfs()) {
                if (hmdfsServer == null) {
                    return false;
                }

                // Both the local and the remote online calls run even if the first fails;
                // sessionKey may be null here if no key was generated.
                boolean localSuccess = hmdfsServer.localDeviceOnline(deviceId, path, sessionKey,
                        context.getPackageName(), ServiceType.values()[method]);
                boolean remoteSuccess = hmdfsServer.remoteDeviceOnline(deviceId, peerId, sessionKey,
                        ServiceType.values()[method]);
                boolean isOnLine = false;
                if (localSuccess && remoteSuccess) {
                    isOnLine = true;
                }

                LogUtils.logInfo(TAG, "hmdfs deviceOnLine isOnline: " + isOnLine
                        + " serviceType: " + method
                        + " Local:" + localSuccess
                        + " Remote:" + remoteSuccess);

                // Only method 0 queues the command in the hmdfs branch, while the group branch
                // below queues it for every method.
                if (method == 0) {
                    sendMsgScmdToRemote(method);
                }

                return isOnLine;
            }

            if (distributedFileManager == null) {
                Log.e(TAG, "mDistributedFileManager is null");
                return false;
            }

            // With the chip feature and the peer's flag 22, a fresh key is generated and passed to
            // createGroup; otherwise the group is created without a key.
            if (ChipCapabilities.isFeature22Enabled(context) && BrariLia.isFlag22Set(remoteCapabilities)) {
                generateSessionKey();
                distributedFileManager.createGroup(deviceId, path, sessionKey);
            } else {
                distributedFileManager.createGroup(deviceId, path, null);
                LogUtils.checkModuleLoggable(TAG);
            }
            sendMsgScmdToRemote(method);
            return true;
        } catch (DistributedFileException e) {
            Log.e(TAG, "deviceOnLine DistributedFileException !");
        }

        return false;
    }

    /**
     * Requires both context and hmdfsServer even for the group path; method and trigger must be
     * valid ordinals, because both values() lookups run before the offline calls.
     */
    public final boolean deviceOffLine(String peerIp, String remoteGuid, int method, int trigger) {
        TextHelper.logDebugStringInt("deviceOffLine -> serviceType: ", method, TAG);
        if (context != null && hmdfsServer != null) {
            String path = CommUtils.getDeviceOnlineId(localDeviceId, peerIp);
            if (isRemoteSystemSupportHmdfs()) {
                String peerId = getRemoteDeviceOnLineId(remoteGuid);
                ServiceType remoteType = ServiceType.values()[method];
                TriggerType remoteTrigger = TriggerType.values()[trigger];
                // The remote side is taken offline before the local side, and both calls are made
                // whatever the first returns.
                boolean remoteSuccess = hmdfsServer.remoteDeviceOffline("OneHop_MDFS_PC", peerId, remoteType);
                ServiceType localType = ServiceType.values()[method];
                TriggerType localTrigger = TriggerType.values()[trigger];
                boolean localSuccess = hmdfsServer.localDeviceOffline("OneHop_MDFS_PC", path, localType);
                boolean isOffLine = false;
                if (remoteSuccess && localSuccess) {
                    isOffLine = true;
                }

                LogUtils.logInfo(TAG, "hmdfs deviceOffLine isOffLine: " + isOffLine + " serviceType: " + method + " isOffLineRemote: " + remoteSuccess + " isOffLineLocal: " + localSuccess);
                return isOffLine;
            } else {
                if (distributedFileManager == null) {
                    Log.e(TAG, "deviceOffLine mDistributedFileManager is null");
                    return false;
                }

                try {
                    // Leaving the group by the local online id is the only offline step in the
                    // group backend.
                    distributedFileManager.leaveGroup(path);
                    LogUtils.logInfo(TAG, "mdfs deviceOffLine isOffLine: true");
                    return true;
                } catch (DistributedFileException e) {
                    Log.e(TAG, "deviceOffLine DistributedFileException !");
                    return false;
                }
            }
        } else {
            Log.e(TAG, "deviceOffLine mContext or mHmdfsServer is null");
            return false;
        }
    }

    /**
     * The seed length is keyLength with a registered session server and 6 bytes without; keyLength
     * is 32 with hmdfs and 16 otherwise.
     */
    public final void generateSessionKey() {
        LogUtils.logInfo(TAG, "generateSessionKey");
        SecureRandom sr = new SecureRandom();
        if (isRemoteSystemSupportHmdfs()) {
            keyLength = 32;
        } else {
            keyLength = 16;
        }
        byte[] ss = new byte[sessionServerRegistered ? keyLength : 6];
        sr.nextBytes(ss);
        sessionKeySeed = ss.clone();
        if (sessionServerRegistered) {
            // With a session server, the random seed is used directly as the key, so both fields
            // refer to the same array.
            sessionKey = sessionKeySeed;
        } else {
            // Without a registered session server the key is derived from the random seed
            try {
                byte[] info = "distributed_file_manager".getBytes(StandardCharsets.UTF_8);
                // Without a session server, the key is keyLength bytes from
                // CollaborationUtils.deriveHkdfKey, using the shared HandoffSecurity key, the
                // 6-byte seed and the fixed "distributed_file_manager" label.
                sessionKey = CollaborationUtils.deriveHkdfKey(HexUtils.hexToBytes(HandoffSecurity.sessionKey), sessionKeySeed, info, keyLength);
            } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                Log.e(TAG, "get session key exception");
                // On a derivation failure both fields are cleared, so callers later pass a null
                // key.
                sessionKey = null;
                sessionKeySeed = null;
            }
        }

    }

    /**
     * Joins the local id and the given address with a colon, and returns "" if either is empty.
     */
    public final String getRemoteDeviceOnLineId(String ip) {
        if (!TextUtils.isEmpty(localDeviceId) && !TextUtils.isEmpty(ip)) {
            return localDeviceId + ":" + ip;
        } else {
            Log.e(TAG, "getRemoteDeviceOnLineId error deviceId or ip is empty.");
            return "";
        }
    }


    /**
     * Queues message 11 with the local device id as obj and the service type as arg1; the handler
     * thread does the sending.
     */
    public final void sendMsgScmdToRemote(int serviceType) {
        LogUtils.logInfo(TAG, "sendMsgScmdToRemote: serviceType = " + serviceType);
        Message message = Message.obtain();
        message.what = 11;
        message.obj = deviceId;
        message.arg1 = serviceType;
        sendMessageToHandler(message);
    }

    public final boolean isRemoteSystemSupportHmdfs() {
        // Byte 28 of the remote capability flags marks hmdfs support
        StringBuilder builder = TextHelper.startBuilder("isRemoteSystemSupportHmdfs:");
        byte[] capabilities = remoteCapabilities;
        TextHelper.logDebugBuilderBoolean(builder,
                capabilities != null && capabilities.length - 1 >= 28 && capabilities[28] == 1, TAG);
        byte[] current = remoteCapabilities;
        // Needs at least 29 capability bytes with byte 28 equal to 1, and also the local
        // distributed-file switch; the logged value above leaves out the local switch.
        return (current != null && current.length - 1 >= 28 && current[28] == 1) && ChipCapabilities.isDistributedFileEnabled();
    }

    /**
     * Starts the original request locally when the distributed open fails; the passed Intent
     * itself is changed, not a copy.
     */
    public final void handleDistributedFileException(Intent originIntent) {
        LogUtils.logInfo(TAG, "handleDistributedFileException");
        if (context == null) {
            Log.e(TAG, "mContext is null.");
        } else if (originIntent != null) {
            Intent intent = originIntent;
            intent.setFlags(268435456);
            // Clearing the component, package and selector lets the Intent resolve again by its
            // action and data to any matching activity.
            intent.setComponent(null);
            intent.setPackage(null);
            intent.setSelector(null);
            // The activity is started only when something resolves, so an unresolvable Intent is
            // dropped silently apart from the earlier log line.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException | FileUriExposedException exp) {
                    Log.e(TAG, "activity not found or file uri exposed excption!");
                } catch (Exception exp) {
                    Log.e(TAG, "startActivity exception!");
                }
            }

        }
    }

    /**
     * http and https Urls go to the peer as fileType 2, content Uris become symbolic links sent as
     * fileType 1, and other schemes get result -37 on the request Intent.
     */
    public final void openFile(Uri uri, String mimeType) {
        String key = "";
        if (mimeType == null) {
            LogUtils.checkModuleLoggable(TAG);
            mimeType = "";
        }

        String scheme = uri.getScheme();
        // uri must be non-null, since its scheme is read here without a check.
        if (!"https".equals(scheme) && !"http".equals(scheme)) {
            if ("content".equals(scheme)) {
                String contentScheme = uri.getScheme();
                boolean handled = false;
                // A content Uri counts as valid only with a non-empty path and authority;
                // otherwise only "uri is invalid" is logged and no result is reported.
                if (TextUtils.isEmpty(contentScheme)) {
                    Log.e(TAG, "scheme is null!");
                } else if (!contentScheme.equals("content")) {
                    Log.e(TAG, SinkLogHelper.concatStrings("scheme is not support!", contentScheme));
                } else if (TextUtils.isEmpty(uri.getPath())) {
                    Log.e(TAG, "uriPath is null!");
                } else if (!TextUtils.isEmpty(uri.getAuthority())) {
                    handled = true;
                } else {
                    Log.e(TAG, "auth is null!");
                }

                if (!handled) {
                    Log.e(TAG, "uri is invalid!");
                } else {
                    String path = uri.getPath();
                    String filePath = getFilePathFromUri(uri);
                    // A resolved path that is itself a valid Url is resolved a second time as a
                    // Uri.
                    if (URLUtil.isValidUrl(filePath)) {
                        filePath = getFilePathFromUri(Uri.parse(filePath));
                    }

                    boolean isUriPath = false;
                    boolean lsResult;
                    // With no real path, the link is named by authority + parent path + file name,
                    // and the request is stored under that key.
                    if (filePath == null) {
                        LogUtils.logInfo(TAG, "filePath is null");
                        filePath = uri.toString();
                        String fileName = FileUtils.getFileNameByPath(path);
                        String parentPath = FileUtils.getParentPath(path);
                        key = uri.getAuthority() + parentPath + fileName;
                        if (intentMap != null) {
                            intentMap.put(key, requestIntent);
                        }

                        isUriPath = true;
                        lsResult = createSymbolicLink(uri, filePath, key, true, mimeType);
                    } else {
                        if (intentMap != null) {
                            intentMap.put(filePath, requestIntent);
                        }

                        lsResult = createSymbolicLink(uri, filePath, path, false, mimeType);
                    }

                    // A failed link reports -36 to both reporters, writes -36 to the stored Intent
                    // under the same key used above, and retries the request locally.
                    if (!lsResult) {
                        Log.e(TAG, "create symlink failed.");
                        reportResult(-36);
                        DfxReportUtil.reportFileException("createSymbolicLink", DistributeFileEventConstant.ServiceErrorType.DEFAULT.getValue(), DistributeFileEventConstant.BusinessErrorType.CREATE_SYMLINK_FAILED.getValue(), 0);
                        if (isUriPath) {
                            sendPmsIntent(-36, key);
                        } else {
                            sendPmsIntent(-36, filePath);
                        }
                        handleDistributedFileException(requestIntent);
                    }

                    LogUtils.logInfo(TAG, "openFileType");
                    // The extension and size are recorded even after a failed link; the size comes
                    // from a File built from filePath, which may be the Uri string.
                    if (filePath != null) {
                        if (this.callEntry != null) {
                            this.callEntry.mFileType = FileTypes.getExtension(filePath);
                        }

                        if (this.reportEntry != null) {
                            this.reportEntry.mExtensionType = FileTypes.getExtension(filePath);
                            this.reportEntry.mFileSize = (new File(filePath)).length();
                        }
                    } else {
                        Log.e(TAG, "fileName is null!");
                    }
                }
            } else {
                Log.e(TAG, SinkLogHelper.concatStrings("unknow scheme : ", scheme));
                CollaborationUtils.setOpenFileResult(this.requestIntent, -37);
            }
        } else {
            // Url requests send the whole Uri string as both the map key and the file path.
            if (this.callEntry != null) {
                this.callEntry.mUrlType = scheme;
            }

            if (this.intentMap != null) {
                this.intentMap.put(uri.toString(), this.requestIntent);
            }

            this.sendFileMessage(uri.toString(), 2, mimeType);
        }

        // The scheme is recorded for every branch, including rejected ones.
        if (this.reportEntry != null) {
            this.reportEntry.mSchemeType = scheme;
        }

    }

    /**
     * A code of 0 means success and any other code means failure; each of the two entries is
     * reported only when it exists.
     */
    public final void reportResult(int code) {
        DistributedFileSystemEntry entry = callEntry;
        if (entry != null) {
            entry.mOpenFileFailedType = code;
            BdReporter reporter = BdReporter.getInstance();
            DistributedFileSystemEntry currentEntry = callEntry;
            Objects.requireNonNull(reporter);
            if (currentEntry == null) {
                Log.e("Handoff-BDReporter", "CallEntry entry null");
            } else {
                // The report handler is created on first use if it has not been set up yet.
                if (BdReporter.reportHandler == null) {
                    Log.e("Handoff-BDReporter", "CallEntry sReportHandler is null");
                    BdReporter.initReportHandler();
                }
                BdReporter.reportHandler.obtainMessage(11, currentEntry).sendToTarget();
            }
        }

        FileTransferEntry transferEntry = reportEntry;
        if (transferEntry != null) {
            if (code == 0) {
                transferEntry.mFileTransSuccess = 1;
            } else {
                transferEntry.mFileTransFail = 1;
            }
            DfxReporter.getInstance().reportCallEvent(reportEntry);
        }
    }

    /**
     * Message 2 carries the path or Url, the file type (1 for a link key and 2 for a Url in this
     * class) and the MIME type.
     */
    public final void sendFileMessage(String filePath, int fileType, String mimeType) {
        Message msg = Message.obtain();
        msg.what = 2;
        Bundle bundle = new Bundle();
        bundle.putString("filePath", filePath);
        bundle.putInt("fileType", fileType);
        bundle.putString("fileMimeType", mimeType);
        msg.setData(bundle);
        sendMessageToHandler(msg);
    }

    public final void sendMessageToHandler(Message msg) {
        Handler currentHandler = this.handler;
        if (currentHandler == null) {
            Log.e(TAG, TextHelper.startBuilder("sendMessageToHandler: mHandler is null, message.what=").append(msg.what).toString());
        } else {
            // If the looper rejects the message, a new handler is built on a freshly obtained
            // looper and the same message is sent again once.
            if (!currentHandler.sendMessage(msg)) {
                LogUtils.logInfo(TAG, TextHelper.startBuilder("sendMessageToHandler: send message failed, thread status: ")
                        .append(this.handler.getLooper().getThread().isAlive()).append(", queue status: ")
                        .append(this.handler.getLooper().getQueue().isIdle()).append(", message.what=").append(msg.what)
                        .toString());
                this.handler = new DistributedFileHandler(DistributedFileThread.obtainLooper(), getInstance());
                this.handler.sendMessage(msg);
            }

        }
    }

    public final void postToHandler(Runnable runnable) {
        Handler currentHandler = this.handler;
        if (currentHandler == null) {
            Log.e(TAG, "postToHandler: mHandler is null");
        } else {
            // Same recovery as sendMessageToHandler: a rejected Runnable is posted once more on a
            // rebuilt handler.
            if (!currentHandler.post(runnable)) {
                LogUtils.logInfo(TAG, TextHelper.startBuilder("postToHandler: post failed, thread status: ")
                        .append(this.handler.getLooper().getThread().isAlive()).append(", queue status: ")
                        .append(this.handler.getLooper().getQueue().isIdle()).toString());
                this.handler = new DistributedFileHandler(DistributedFileThread.obtainLooper(), getInstance());
                this.handler.post(runnable);
            }

        }
    }

    /**
     * Writes the result into the Intent stored under key and removes the entry, so a key can carry
     * only one result.
     */
    public final void sendPmsIntent(int result, String key) {
        LogUtils.logInfo(TAG, "handshake | sendPmsIntent");
        if (this.intentMap != null) {
            Intent intent = (Intent) this.intentMap.getOrDefault(key, null);
            if (intent != null) {
                LogUtils.checkModuleLoggable(TAG);
                CollaborationUtils.setOpenFileResult(intent, result);
                this.intentMap.remove(key);
            } else {
                Log.e(TAG, "intent is null !");
            }
        }
    }

    /**
     * Returns true after the link exists and its key was sent to the handler; any false return has
     * sent nothing to the handler.
     */
    public final boolean createSymbolicLink(Uri uri, String path, String name, boolean isUriPath,
                                            String mimeType) {
        SinkLogHelper.logStringAndFlag("createSymbolicLink: isUriPath=", isUriPath, TAG);

        String groupDir = null;
        // The group directory comes from hmdfs when supported, otherwise from the group backend;
        // both need distributedFileManager to be non-null.
        if (distributedFileManager != null) {
            try {
                if (isRemoteSystemSupportHmdfs() && hmdfsServer != null) {
                    groupDir = hmdfsServer.getOfficeCollaborationDistributedDir(deviceId);
                } else {
                    groupDir = distributedFileManager.getGroupInfo(deviceId);
                }
            } catch (DistributedFileException e) {
                Log.e(TAG, "getGroupDistributedDir DistributedFileException !");
                groupDir = null;
            }
        }

        if (groupDir == null) {
            Log.e(TAG, "createSymbolicLink group null");
            return false;
        }

        String fileName;
        String remote;
        try {
            // For Uri-only requests the synthetic key is canonicalised as a File; otherwise the
            // resolved file path is used.
            File file = isUriPath ? new File(name) : new File(path);
            // A real path must lie in allowedDirs or the Uri must be readable by this process;
            // Uri-only requests skip this check.
            if (!isUriPath && !CommUtils.checkFilePath(file.getCanonicalPath(),
                    allowedDirs) && !isUriReadable(uri)) {
                Log.e(TAG, "createSymbolicLink: illegal file");
                return false;
            }

            String canonicalPath = file.getCanonicalPath();
            fileName = getDisplayName(uri);
            remote = FileUtils.getParentPath(canonicalPath);
            // Only when the full path is over 150 characters and its parent over 66 is the parent
            // replaced by its 64-character SHA-256 hex.
            if (canonicalPath.length() > 150 && remote.length() > 66) {
                remote = hashFilePath(remote);
            }

            if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(remote)) {
                Log.e(TAG, "current file path is null !");
                return false;
            }

            // Rejecting separators and the names "." and ".." keeps the link directly inside
            // groupDir/remote.
            if (fileName.contains(File.separator) || ".".equals(fileName) || "..".equals(fileName)) {
                Log.e(TAG, "current file name is invalid !");
                return false;
            }
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "createSymbolicLink getMdfsFileDir error");
            return false;
        }

        // The hmdfs server is told about the Uri before any directory or link is created.
        if (hmdfsServer != null) {
            hmdfsServer.openUriFile(context, uri);
        }

        String uriString = uri.toString();
        LogUtils.logInfo(TAG, "checkMdfsParentDir");
        String separator = File.separator;
        String linkPath = SinkLogHelper.appendTwoStrings(new StringBuilder().append(groupDir), separator, remote);
        File linkDir = new File(linkPath);

        try {
            // The link directory is created with any missing parents; a failure or
            // SecurityException aborts before linking.
            if (!linkDir.exists() && !linkDir.mkdirs()) {
                Log.e(TAG, "sendMdfsFile mkdirs error!");
                return false;
            }
        } catch (SecurityException e) {
            Log.e(TAG, "sendMdfsFile exception!");
            return false;
        }

        linkPath = linkPath + separator + fileName;
        LogUtils.checkModuleLoggable(TAG);
        File f = new File(linkPath);
        int result;
        // An existing entry is kept as it is: a regular file only has its modified time touched,
        // and an existing link is left untouched, and both count as success.
        if (f.exists()) {
            if (!Files.isSymbolicLink(Paths.get(linkPath))) {
                SinkLogHelper.logStringAndFlag("isSetLastModified : ", f.setLastModified(System.currentTimeMillis()), TAG);
            }
            result = 1;
        } else {
            try {
                // The link target is the Uri string itself, not a file path.
                Os.symlink(uriString, linkPath);
                result = 1;
            } catch (ErrnoException e) {
                Log.e(TAG, "link - Os.symlink error!");
                result = 0;
            }
        }

        if (result != 0) {
            // The relative key remote/fileName is what both intentMap and the peer message use to
            // refer to this file.
            String linkKey = SinkLogHelper.appendTwoStrings(TextHelper.startBuilder(remote), File.separator, fileName);
            if (this.intentMap != null) {
                this.intentMap.put(linkKey, this.requestIntent);
            }

            this.sendFileMessage(linkKey, 1, mimeType);
            return true;
        }
        return false;
    }

    /**
     * Tries three sources in order: the provider's _data column, the known provider layouts, then
     * a "filePath" query parameter; it returns null for a null context or Uri or a non-content
     * scheme.
     */
    public final String getFilePathFromUri(Uri uri) {
        String path = null;
        if (context == null) {
            Log.e(TAG, "context is null!");
            return path;
        } else if (uri == null) {
            Log.e(TAG, "uri is null!");
            return path;
        } else {
            String uriScheme = uri.getScheme();
            if (!"content".equals(uriScheme)) {
                Log.e(TAG, "scheme is not content!");
                return path;
            } else if (context != null) {
                Cursor cursor = null;

                try {
                    // A missing or empty cursor, or a provider error, leaves path null so the next
                    // source is tried; the cursor is always closed.
                    cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndexOrThrow("_data");
                        if (columnIndex > -1) {
                            path = cursor.getString(columnIndex);
                        }
                    }
                } catch (SecurityException | IllegalArgumentException | UnsupportedOperationException e) {
                    Log.e(TAG, "getContentResolver SecurityException !");
                    path = null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }

                }
            } else {
                Log.e(TAG, "context is null!");
            }

            if (path == null) {
                path = getPathForSpecialUri(uri);
            }

            if (path == null) {
                try {
                    LogUtils.logInfo(TAG, "thrid-party app file path");
                    // Returns null when the parameter is absent; an UnsupportedOperationException
                    // is reported and also leaves null.
                    path = uri.getQueryParameter("filePath");
                    if (TextUtils.isEmpty(path)) {
                        LogUtils.checkModuleLoggable(TAG);
                    }
                } catch (UnsupportedOperationException e) {
                    Log.e(TAG, "thrid-party uri.getQueryParameter UnsupportedOperationException");
                    DfxReportUtil.reportFileException("uri.getQueryParameter", DistributeFileEventConstant.ServiceErrorType.DEFAULT.getValue(), DistributeFileEventConstant.BusinessErrorType.THIRD_URI_PARSE_FAILED.getValue(), 0);
                }
            }

            return path;
        }
    }

    /**
     * Returns the 64-character lowercase hex SHA-256 of the UTF-8 path, or "" if hashing fails.
     */
    public final String hashFilePath(String filePath) {
        LogUtils.logInfo(TAG, "getHashcodeOfFilePath.");

        String fileHash;
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            byte[] bytes = filePath.getBytes("UTF-8");
            digester.update(bytes);
            fileHash = bytesToHex(digester.digest());
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Log.e(TAG, "getHashcodeOfFilePath exception!");
            fileHash = "";
        }

        return fileHash;
    }

    /**
     * Returns "" when there is no provider client, the query fails, the _display_name column is
     * missing or the cursor is empty; the cursor closes before the client.
     */
    public final String getDisplayName(Uri mdfsUri) {
        Cursor cursor = null;
        // context must be non-null here; an unstable client is used, so a provider crash shows up
        // as a RemoteException caught below.
        ContentProviderClient client = context.getContentResolver().acquireUnstableContentProviderClient(mdfsUri);
        if (client == null) {
            Log.e(TAG, "get cursor error");
            return "";
        }

        try {
            try {
                cursor = client.query(mdfsUri, null, null, null, null);
            } catch (RemoteException e) {
                Log.e(TAG, "get cursor error");
                cursor = null;
            }

            if (cursor == null) {
                return "";
            } else {
                try {
                    int columnDisplayName = cursor.getColumnIndex("_display_name");
                    if (columnDisplayName < 0 || !cursor.moveToFirst()) {
                        return "";
                    }
                    return cursor.getString(columnDisplayName);
                } finally {
                    cursor.close();
                }
            }
        } finally {
            client.close();
        }
    }

    /**
     * True only when this process holds the permission and the Uri really opens for reading; the
     * descriptor is closed on every path.
     */
    public final boolean isUriReadable(Uri uri) {
        LogUtils.logInfo(TAG, "isUriReadable");
        boolean readable = false;
        ParcelFileDescriptor fileDescriptor = null;

        try {
            // The check uses this process's pid and uid with mode flag 1; any nonzero result is
            // treated as a read denial.
            int checkResult = context.checkUriPermission(uri, android.os.Process.myPid(), android.os.Process.myUid(), 1);
            if (checkResult != 0) {
                Log.e(TAG, "isUriReadable: read permission denial");
                return false;
            } else {
                fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                if (fileDescriptor != null) {
                    readable = true;
                }

                return readable;
            }
        } catch (SecurityException | FileNotFoundException e) {
            Log.e(TAG, "isUriReadable exception");
        } finally {
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                    Log.e(TAG, "isUriReadable: close descriptor exception");
                }
            }

        }

        return false;
    }

    /**
     * Maps three known file-provider authorities to file-system paths by stripping a fixed prefix;
     * any other authority or layout gives null.
     */
    private String getPathForSpecialUri(Uri uri) {
        String path = null;
        LogUtils.checkModuleLoggable(TAG);
        LogUtils.logInfo(TAG, "getPathForSpecialUri");
        String authority = uri.getAuthority();
        String uriPath = uri.getPath();
        if (uriPath == null) {
            Log.e(TAG, "uriPath is null");
            return path;
        } else {
            int providerType = -1;
            // A null authority throws NullPointerException here instead of returning null.
            Objects.requireNonNull(authority);
            switch (authority) {
                case "com.huawei.filemanager.share.fileprovider":
                    providerType = 0;
                    break;
                case "com.tencent.mobileqq.fileprovider":
                    providerType = 1;
                    break;
                case "com.tencent.mm.external.fileprovider":
                    providerType = 2;
                    break;
                default:
                    break;
            }

            switch (providerType) {
                case 0:
                    // The 5-character "/root" prefix is stripped, so "/root/a/b" becomes "/a/b".
                    if (uriPath.length() > 5 && "/root".equals(uriPath.substring(0, 5))) {
                        LogUtils.checkModuleLoggable(TAG);
                        path = uriPath.substring(5);
                    }
                    break;
                case 1:
                    if (uriPath.startsWith("/external_files/")) {
                        // Stripping 15 characters of the 16-character prefix keeps its trailing
                        // slash: "/external_files/a/b" becomes "/a/b".
                        path = uriPath.substring(15);
                    } else {
                        Log.e(TAG, "qq uri path don't support!");
                    }
                    break;
                case 2:
                    if (uriPath.startsWith("/root_path/")) {
                        // Stripping 10 of the 11 characters of "/root_path/" keeps the slash, so
                        // "/root_path/a" becomes "/a".
                        path = uriPath.substring(10);
                    } else if (uriPath.startsWith("/external/")) {
                        // "/external/x" keeps "/x" and prefixes it with the external storage
                        // directory.
                        path = Environment.getExternalStorageDirectory() + uriPath.substring(9);
                    } else {
                        Log.e(TAG, "wechat uri path don't support!");
                    }
                    break;
                default:
                    break;
            }

            return path;
        }
    }

}
