/*
 * Runs the security steps of device pairing for a SecurityManagerAdapter, one step per action code
 * fixed when the handler is built; every branch reaches the adapter through holder.outer.adapter
 * and keeps its results in that adapter's fields. Actions 16, 17 and 11 to 15 call an initialized
 * HiChainManager directly; otherwise they queue a task code in pendingMessages and call
 * connectHiChain, and action 10 later drains that queue and runs the matching calls. Actions 1 to
 * 4 and 5 create the session objects for the older pairing, STS and trust-circle flows. Action 9
 * hands received TlvItem parcels to handleReceivedParcelable, which picks a flow by tag, derives
 * or decrypts session keys, signs or verifies with stored keys, and reports through the session's
 * callback. lastErrorType is set to a per-flow number from 1 to 7, and the default parcel branch
 * reads it to decide whether an unknown parcel is HiChain data.
 */
package handoff.security;

import android.os.Message;
import android.util.Log;

import protocol.AuthInfoPacket;
import protocol.Badge;
import protocol.FourFieldMessage;
import protocol.KeyValue;
import protocol.LoginInfo;
import protocol.ModeMessage;
import protocol.NamePair2;
import protocol.NamePair;
import protocol.Tally;
import protocol.Ack;
import protocol.PairInfo;
import protocol.ProgressInfo;
import protocol.TwoStringMessage;
import protocol.StringPair;
import protocol.ThreeStringMessage;
import protocol.SingleIntMessage;

import app.handoff2.TextHelper;

import com.huawei.android.emcom.HwErrorCodeParseUtil;
import com.huawei.pcassistant.common.util.radar.FormId;
import com.huawei.pcassistant.common.util.radar.RadarTableManager;
import com.huawei.pcassistant.common.util.radar.SecurityCommonTable;
import com.huawei.pcassistant.contentshare.pictureshare.util.SecurityTbpeke;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import com.huawei.security.deviceauth.HichainAuthManager;
import com.huawei.security.deviceauth.UserInfo;

import app.tlv.TlvItem;
import handoff.trustcircle2.TrustCircleAuthCmd;
import handoff.trustcircle2.TrustCircleManager2;
import handoff.trustcircle2.TrustCircleSignCmd;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import org.json.JSONException;
import org.json.JSONObject;

import util.CryptoException;
import util.HandoffKeyStore;
import util.HandoffSecurity;
import util.LogUtils;

/**
 * The action code is fixed for the life of the instance, so onMessage runs the same branch for
 * every message it gets; msg.what is never read, and only msg.obj, msg.arg1 and the message's data
 * bundle carry input.
 */
public final class SecurityMessageHandler implements SecurityManagerAdapter.HandlerAction {
    /**
     * Selects the onMessage branch: values 0 to 17 each have their own case, and any other value
     * falls through to the adapter's processHichainReceive.
     */
    public final int action;
    /**
     * Read as holder.outer.adapter at the start of every branch, so each message works on whatever
     * adapter the holder points to at that moment.
     */
    public final SecurityManagerAdapter.HandlerHolder holder;

    /**
     * Only stores its two arguments; no work is done until a message arrives.
     */
    public SecurityMessageHandler(SecurityManagerAdapter.HandlerHolder holder, int action) {
        this.action = action;
        this.holder = holder;
    }

    /**
     * Dispatches on the stored action, not on the message; branches that need a typed msg.obj
     * check it with instanceof first and return without any state change or report when the type
     * does not match.
     */
    @Override
    public final void onMessage(Message msg) {
        switch (this.action) {
            // Action 0 forwards an error code from msg.arg1 to handErrorResult; when the adapter
            // is no longer receiving, the passed code is replaced, so arg1 of -20 with receiving
            // false reaches handErrorResult as -108.
            case 0: {
                SecurityManagerAdapter adapter = this.holder.outer.adapter;
                int errorCode = msg.arg1;
                if (!adapter.receiving) {
                    errorCode = -108;
                }
                adapter.handErrorResult(errorCode);
                return;
            }
            // Action 1 starts the older password-based pairing: msg.obj must be the password
            // String, and any other object makes the call a no-op.
            case 1: {
                SecurityManagerAdapter adapter = this.holder.outer.adapter;
                if (msg.obj instanceof String) {
                    String password = (String) msg.obj;
                    // The value 4 here matches the tag 897 and 899 branch of
                    // handleReceivedParcelable, which sets the same number when the replies for
                    // this flow arrive.
                    adapter.lastErrorType = 4;
                    SecurityManagerAdapter.OldPairCallback pairCallback = adapter.new OldPairCallback();
                    HiChainConfig oldPairManager = new HiChainConfig(adapter.appContext, password, pairCallback);
                    // Kept on the adapter because the reply parcels 897 and 899 are handled later
                    // and look this HiChainConfig up through hichainSessionKeyHolder.
                    adapter.hichainSessionKeyHolder = oldPairManager;
                    LogUtils.logInfo("Handoff-OldPairManager", "start OldPairManager Pair.");
                    LogUtils.logInfo("Handoff-OldPairManager", "sendOldTbpekeGenerateSessionKeyNotification");
                    NamePair2 protocol = new NamePair2();
                    // The generation input is read back from the config's serviceName; it must be
                    // non-null and of even length, so a 15-character value stops generation before
                    // any TBPEKE call and leads to onPairResult.
                    String pcRandomPassword = oldPairManager.serviceName;
                    boolean generated = false;
                    // Any break out of this labelled block leaves generated false, which turns the
                    // final listener call into onPairResult instead of onDataTransmit.
                    generate: {
                        if (pcRandomPassword == null || pcRandomPassword.length() % 2 != 0) {
                            Log.e("Handoff-OldPairManager", "TbpekeGenerateSessionKeyNotification get PC random Password error");
                            break generate;
                        }
                        try {
                            // The first TBPEKE step gets the curve name, the serviceName bytes and
                            // a role label, all UTF-8; the returned bytes go into protocol.first
                            // as hex, and a null result ends the attempt.
                            byte[] system = SecurityTbpeke.tbpekeOneGenerateSystemWithCurveName("P-256".getBytes("UTF-8"),
                                    oldPairManager.serviceName.getBytes("UTF-8"), "UserPhone".getBytes("UTF-8"));
                            if (system == null) {
                                Log.e("Handoff-OldPairManager", "TbpekeGenerateSessionKeyNotification TbpekeOneGenerateSystem error");
                                break generate;
                            }
                            protocol.first = HandoffSecurity.toHex(system, system.length);
                        } catch (IOException e) {
                            Log.e("Handoff-OldPairManager", "TbpekeGenerateSessionKeyNotification exception error");
                        }
                        // The second output becomes protocol.second, and only a non-null output
                        // sets generated, so onDataTransmit is called only when this step
                        // succeeds.
                        byte[] output = SecurityTbpeke.tbpekeOneOutput();
                        if (output == null) {
                            Log.e("Handoff-OldPairManager", "TbpekeGenerateSessionKeyNotification TbpekeOneOutput error");
                        } else {
                            protocol.second = HandoffSecurity.toHex(output, output.length);
                            generated = true;
                        }
                    }
                    // serviceName is cleared on both the success and the failure path, so the
                    // value used for generation does not stay on the config after this message.
                    oldPairManager.serviceName = null;
                    // Without a listener nothing is reported and the message (protocol) is
                    // dropped; both listener calls cast to OldPairCallback, matching the callback
                    // passed to the constructor above.
                    if (oldPairManager.listener != null) {
                        if (generated) {
                            LogUtils.logInfo("Handoff-OldPairManager", "into data process");
                            ((SecurityManagerAdapter.OldPairCallback) oldPairManager.listener).onDataTransmit(protocol);
                        } else {
                            Log.e("Handoff-OldPairManager", "sendOldTbpekeGenerateSessionKeyNotification fail");
                            ((SecurityManagerAdapter.OldPairCallback) oldPairManager.listener).onPairResult();
                        }
                    }
                }
                return;
            }
            // Action 2 starts the "pair plus" variant from a HandshakeHeader, whose version,
            // peerId and token go into a new ConnectionParams.
            case 2: {
                SecurityManagerAdapter adapter = this.holder.outer.adapter;
                if (msg.obj instanceof SecurityManagerAdapter.HandshakeHeader) {
                    SecurityManagerAdapter.HandshakeHeader header = (SecurityManagerAdapter.HandshakeHeader) msg.obj;
                    // The value 5 matches the tag 386 and 642 branch, which handles the replies
                    // for this flow and sets the same number.
                    adapter.lastErrorType = 5;
                    SecurityManagerAdapter.OldPairPlusCallback pairCallback = adapter.new OldPairPlusCallback();
                    ConnectionParams manager = new ConnectionParams(adapter.appContext, header.version, header.peerId,
                            header.token, pairCallback);
                    // Stored as oldPairSession so that tags 386 and 642 later find the same
                    // ConnectionParams and its callback.
                    adapter.oldPairSession = manager;
                    LogUtils.checkModuleLoggable("Handoff-OldPairPlusManager");
                    LogUtils.checkModuleLoggable("Handoff-OldPairPlusManager");
                    KeyValue notification = new KeyValue();
                    // For pair types 3 to 6 the TBPEKE password is first rebuilt from two
                    // 16-character hex inputs; other types use manager.peerId unchanged.
                    int pairType = manager.type;
                    boolean generated = false;
                    generate: {
                        if (pairType == 3 || pairType == 4 || pairType == 5 || pairType == 6) {
                            // mix the PC random with the hashed serial number into a new password
                            boolean randomReady = false;
                            // serviceName must be exactly 16 hex characters; only the first 8
                            // decoded bytes are used below, and any other length aborts the whole
                            // attempt through randomReady staying false.
                            String pcRandom = manager.serviceName;
                            if (pcRandom == null || pcRandom.length() != 16) {
                                Log.w("Handoff-OldPairPlusManager", "generateNewRandom pcRandomStr error");
                            } else {
                                byte[] pcRandomBytes = HandoffSecurity.hexToBytes(pcRandom, 16);
                                String snHash = manager.peerId;
                                // peerId is checked the same way as serviceName: exactly 16 hex
                                // characters, otherwise the mixed password is not built and the
                                // attempt ends.
                                if (snHash == null || snHash.length() != 16) {
                                    Log.w("Handoff-OldPairPlusManager", "generateNewRandom nfcPcSnHashStr error");
                                } else {
                                    byte[] snHashBytes = HandoffSecurity.hexToBytes(snHash, 16);
                                    // The 16-byte input is the first 8 bytes of the peerId value
                                    // followed by the first 8 bytes of the serviceName value, so
                                    // bytes 0 to 7 come from peerId and bytes 8 to 15 from
                                    // serviceName.
                                    byte[] mixed = new byte[16];
                                    System.arraycopy(snHashBytes, 0, mixed, 0, 8);
                                    System.arraycopy(pcRandomBytes, 0, mixed, 8, 8);
                                    // A null digest leaves randomReady false and ends the attempt
                                    // at the check below without a separate log line.
                                    byte[] digest = HandoffSecurity.sha256(mixed);
                                    if (digest != null) {
                                        // Only the second half of the 32-byte SHA-256 digest is
                                        // kept: digest bytes 16 to 31 become a 32-character hex
                                        // string that replaces peerId as the password.
                                        byte[] half = new byte[16];
                                        System.arraycopy(digest, 16, half, 0, 16);
                                        String finalRandom = HandoffSecurity.toHex(half, 16);
                                        if (finalRandom.length() == 32) {
                                            manager.peerId = finalRandom;
                                            randomReady = true;
                                        } else {
                                            Log.w("Handoff-OldPairPlusManager", "generateNewRandom finalRandomStr fail: ");
                                        }
                                    }
                                }
                            }
                            // For types 3 to 6 a failed mix ends generation here, before any
                            // TBPEKE call, and the callback receives onPairResult(-1).
                            if (!randomReady) {
                                Log.w("Handoff-OldPairPlusManager", "TbpekeGenerateSessionKeyNotification generateNewRandom error");
                                break generate;
                            }
                        }
                        // peerId now holds either the mixed value from above or the value from the
                        // header; odd length or null stops generation.
                        String password = manager.peerId;
                        if (password == null || password.length() % 2 != 0) {
                            Log.w("Handoff-OldPairPlusManager", "TbpekeGenerateSessionKeyNotification get PC Random Password error");
                            break generate;
                        }
                        // Same TBPEKE call as in action 1, but encoding with StandardCharsets, so
                        // no IOException has to be caught here.
                        byte[] system = SecurityTbpeke.tbpekeOneGenerateSystemWithCurveName("P-256".getBytes(StandardCharsets.UTF_8),
                                manager.peerId.getBytes(StandardCharsets.UTF_8), "UserPhone".getBytes(StandardCharsets.UTF_8));
                        if (system == null) {
                            Log.w("Handoff-OldPairPlusManager", "TbpekeGenerateSessionKeyNotification TbpekeOneGenerateSystem error");
                            break generate;
                        }
                        // key carries the hex of the first TBPEKE output and value the hex of the
                        // second; both must be set before generated becomes true.
                        notification.key = HandoffSecurity.toHex(system, system.length);
                        byte[] output = SecurityTbpeke.tbpekeOneOutput();
                        if (output == null) {
                            Log.w("Handoff-OldPairPlusManager", "TbpekeGenerateSessionKeyNotification TbpekeOneOutput error");
                            break generate;
                        }
                        notification.value = HandoffSecurity.toHex(output, output.length);
                        generated = true;
                    }
                    // The callback is cast to OldPairPlusCallback, the type created above; success
                    // sends the KeyValue through onDataTransmit, failure reports onPairResult(-1).
                    ConnectionParams.ParamsListener callback = manager.callback;
                    if (callback != null) {
                        if (generated) {
                            ((SecurityManagerAdapter.OldPairPlusCallback) callback).onDataTransmit(notification);
                        } else {
                            ((SecurityManagerAdapter.OldPairPlusCallback) callback).onPairResult(-1);
                        }
                    }
                }
                return;
            }
            // Action 3 only creates the session object for the older STS flow; the key exchange
            // itself happens when tags 772 and 773 arrive and read oldPairPlusSession.
            case 3: {
                SecurityManagerAdapter adapter = this.holder.outer.adapter;
                SecurityManagerAdapter.OldStsCallback stsCallback = adapter.new OldStsCallback();
                adapter.oldPairPlusSession = new SecretParams(adapter.appContext, stsCallback);
                return;
            }
            // Action 4 creates the session for the STS plus flow, stored as oldStsSession, which
            // tags 770 and 1026 read later.
            case 4: {
                SecurityManagerAdapter adapter = this.holder.outer.adapter;
                SecurityManagerAdapter.OldStsPlusCallback stsPlusCallback = adapter.new OldStsPlusCallback();
                adapter.oldStsSession = new GroupParams(adapter.appContext, stsPlusCallback);
                return;
            }
            // Action 5 starts trust-circle authentication; unlike tags 5379 and 5635, which reuse
            // an existing authSession, this always replaces it with a fresh TrustCircleManager2.
            case 5: {
                SecurityManagerAdapter adapter = this.holder.outer.adapter;
                if (msg.obj instanceof SecurityManagerAdapter.PairInfo) {
                    // A new id from SequenceGenerator becomes both the adapter's type and the
                    // session and request id passed to authDevice below.
                    adapter.type = SequenceGenerator.getInstance().nextId();
                    adapter.lastErrorType = 3;
                    TrustCircleManager2 newSession = new TrustCircleManager2();
                    adapter.authSession = newSession;
                    // pakeDone is set before init, and both callbacks are inner objects of the
                    // adapter, so results from the trust circle come back into adapter state.
                    newSession.pakeDone = true;
                    SecurityManagerAdapter.SignParamsCallback signCallback = adapter.new SignParamsCallback();
                    SecurityManagerAdapter.AuthCallback authCallback = adapter.new AuthCallback();
                    newSession.init(adapter.appContext, signCallback, authCallback);
                    SecurityManagerAdapter.PairInfo pairInfo = (SecurityManagerAdapter.PairInfo) msg.obj;
                    // Read back from adapter.authSession, which at this point is the newSession
                    // assigned above.
                    TrustCircleManager2 trustCircleManager = adapter.authSession;
                    int sessionId = adapter.type;
                    String servicePkgName = pairInfo.tag;
                    String deviceId = pairInfo.userId;
                    LogUtils.logInfo("Handoff-TrustCircleManager", "authDevice sessionId : " + sessionId);
                    // The payload carries servicePkgName from pairInfo.tag, deviceId from
                    // pairInfo.userId and authForm 1; if a put fails, whatever was added before it
                    // is still sent.
                    JSONObject payload = new JSONObject();
                    try {
                        payload.put("servicePkgName", servicePkgName);
                        payload.put("deviceId", deviceId);
                        payload.put("authForm", 1);
                    } catch (JSONException e) {
                        Log.w("Handoff-TrustCircleManager", "build json object failed");
                    }
                    // When the manager has no authManager, no request is made and no error is
                    // reported from this branch.
                    HichainAuthManager authManager = trustCircleManager.authManager;
                    if (authManager != null) {
                        // The manager's requestId is set to the same session id before authDevice,
                        // so the stored id and the id sent with the request are equal.
                        long requestId = trustCircleManager.requestId = sessionId;
                        authManager.authDevice(trustCircleManager.new AuthCallback(), requestId, payload.toString());
                    }
                }
                return;
            }
            // Action 6 only records pair info for a pake run: it stores pairInfo, sets
            // lastErrorType 1, marks the first round and takes a new id, without calling HiChain.
            case 6: {
                SecurityManagerAdapter adapter = this.holder.outer.adapter;
                if (msg.obj instanceof SecurityManagerAdapter.PairInfo) {
                    adapter.pairInfo = (SecurityManagerAdapter.PairInfo) msg.obj;
                    adapter.lastErrorType = 1;
                    // lastErrorType 1 is one of the two values that let the default parcel branch
                    // accept AuthDataMessage parcels as HiChain data.
                    adapter.firstRound = true;
                    adapter.type = SequenceGenerator.getInstance().nextId();
                }
                return;
            }
            // Action 7 replaces pairInfo alone, keeping type, firstRound and lastErrorType from
            // the earlier request.
            case 7: {
                SecurityManagerAdapter adapter = this.holder.outer.adapter;
                if (msg.obj instanceof SecurityManagerAdapter.PairInfo) {
                    adapter.pairInfo = (SecurityManagerAdapter.PairInfo) msg.obj;
                }
                return;
            }
            // Action 8 mirrors action 6 for the sts run, with lastErrorType 2, which the default
            // parcel branch also accepts.
            case 8: {
                SecurityManagerAdapter adapter = this.holder.outer.adapter;
                if (msg.obj instanceof SecurityManagerAdapter.PairInfo) {
                    adapter.pairInfo = (SecurityManagerAdapter.PairInfo) msg.obj;
                    adapter.lastErrorType = 2;
                    adapter.firstRound = true;
                    adapter.type = SequenceGenerator.getInstance().nextId();
                }
                return;
            }
            // Action 9 covers every received parcel; the TLV tag, not the action, decides the
            // flow.
            case 9:
                handleReceivedParcelable(msg);
                return;
            // Action 10 drains pendingMessages in FIFO order and runs each queued task against the
            // now-connected hichainSession; task codes come from actions 16 (1), 17 (2), 11 (9),
            // 12 (10), 13 (11), 14 (12) and 15 (13).
            case 10: {
                SecurityManagerAdapter adapter = this.holder.outer.adapter;
                LogUtils.logInfo("Handoff-SecurityManagerAdapter", "processHiChainManagerConnect");
                // run the tasks queued while HiChain was not connected
                while (!adapter.pendingMessages.isEmpty()) {
                    // poll returns null on an empty queue; a null entry is skipped so the loop
                    // keeps draining the rest.
                    Integer cmdOp = (Integer) adapter.pendingMessages.poll();
                    LogUtils.logInfo("Handoff-SecurityManagerAdapter", "cmdop is: " + cmdOp);
                    if (cmdOp == null) {
                        continue;
                    }
                    switch (cmdOp) {
                        case 1: {
                            // Pake and sts tasks run only when isPairInfoValid accepts the stored
                            // pairInfo; otherwise the task is consumed and dropped without any
                            // report.
                            if (adapter.isPairInfoValid(adapter.pairInfo)) {
                                HiChainManager hiChainManager = adapter.hichainSession;
                                if (hiChainManager != null) {
                                    int sessionType = adapter.type;
                                    SecurityManagerAdapter.PairInfo pairInfo = adapter.pairInfo;
                                    // registerUser must come before startPakeClientRequest: it
                                    // receives the session id, pin length, extra info and the
                                    // device and user ids as UTF-8 bytes, and the start call then
                                    // uses the same pin length.
                                    hiChainManager.registerUser(sessionType, pairInfo.pinLength, pairInfo.extraInfo,
                                            pairInfo.deviceId.getBytes(StandardCharsets.UTF_8),
                                            adapter.pairInfo.userId.getBytes(StandardCharsets.UTF_8));
                                    adapter.hichainSession.startPakeClientRequest(adapter.pairInfo.pinLength);
                                }
                            }
                            break;
                        }
                        case 2: {
                            // Same registration as task 1, then the sts client request instead of
                            // the pake one.
                            if (adapter.isPairInfoValid(adapter.pairInfo)) {
                                HiChainManager hiChainManager = adapter.hichainSession;
                                if (hiChainManager != null) {
                                    int sessionType = adapter.type;
                                    SecurityManagerAdapter.PairInfo pairInfo = adapter.pairInfo;
                                    hiChainManager.registerUser(sessionType, pairInfo.pinLength, pairInfo.extraInfo,
                                            pairInfo.deviceId.getBytes(StandardCharsets.UTF_8),
                                            adapter.pairInfo.userId.getBytes(StandardCharsets.UTF_8));
                                    adapter.hichainSession.startStsClientRequest(adapter.pairInfo.pinLength);
                                }
                            }
                            break;
                        }
                        // Task 8 feeds stored HiChain data: the parcel saved in oldStsPlusSession
                        // by the default parcel branch is registered for, processed, then cleared
                        // so a later drain cannot process the same data twice.
                        case 8: {
                            if (adapter.isPairInfoValid(adapter.pairInfo)) {
                                HiChainManager hiChainManager = adapter.hichainSession;
                                // If no AuthDataMessage is stored, the task is dropped and
                                // oldStsPlusSession keeps its current value.
                                if (hiChainManager != null && adapter.oldStsPlusSession instanceof AuthDataMessage) {
                                    int sessionType = adapter.type;
                                    SecurityManagerAdapter.PairInfo pairInfo = adapter.pairInfo;
                                    hiChainManager.registerUser(sessionType, pairInfo.pinLength, pairInfo.extraInfo,
                                            pairInfo.deviceId.getBytes(StandardCharsets.UTF_8),
                                            adapter.pairInfo.userId.getBytes(StandardCharsets.UTF_8));
                                    byte[] data = ((AuthDataMessage) adapter.oldStsPlusSession).getData();
                                    adapter.hichainSession.processReceivedData(data);
                                    adapter.oldStsPlusSession = null;
                                }
                            }
                            break;
                        }
                        // Task 9 uses deviceId, radarRequestId and remoteUserInfo that action 11
                        // stored on the adapter before queuing.
                        case 9: {
                            HiChainManager hiChainManager = adapter.hichainSession;
                            if (hiChainManager != null) {
                                hiChainManager.registerGroupInternal(adapter.deviceId, adapter.radarRequestId, adapter.remoteUserInfo);
                            }
                            break;
                        }
                        // Task 10 runs addTrustedDevice, which relies on remoteDeviceId and
                        // currentAccountPair set by action 12.
                        case 10:
                            if (adapter.hichainSession != null) {
                                adapter.addTrustedDevice();
                            }
                            break;
                        // Task 11 takes pairToken and sessionSecret stored by action 13 before it
                        // queued the task.
                        case 11: {
                            HiChainManager hiChainManager = adapter.hichainSession;
                            if (hiChainManager != null) {
                                hiChainManager.deleteTrustedDevice(adapter.pairToken, adapter.sessionSecret);
                            }
                            break;
                        }
                        // Task 12 uses localUserInfo stored by action 14.
                        case 12: {
                            HiChainManager hiChainManager = adapter.hichainSession;
                            if (hiChainManager != null) {
                                hiChainManager.removeLocalAuthInfo(adapter.localUserInfo);
                            }
                            break;
                        }
                        // Task 13, queued by action 15, is consumed here with no further call.
                        case 13:
                            break;
                        // Unknown codes are logged and dropped; the loop continues with the next
                        // entry.
                        default:
                            Log.e("Handoff-SecurityManagerAdapter", "unknow task");
                            break;
                    }
                }
                return;
            }
            // Action 11 registers a group: all inputs are copied onto the adapter first, because
            // the queued path reads them from the adapter after the connection is made.
            case 11: {
                SecurityManagerAdapter adapter = this.holder.outer.adapter;
                if (msg.obj instanceof SecurityManagerAdapter.ReceiveData) {
                    SecurityManagerAdapter.ReceiveData groupInfo = (SecurityManagerAdapter.ReceiveData) msg.obj;
                    adapter.deviceId = groupInfo.deviceId;
                    // radarRequestId comes from the ReceiveData type field and is passed to
                    // registerGroupInternal on both paths.
                    adapter.radarRequestId = groupInfo.type;
                    // The remote UserInfo takes its auth id from data and its service type from
                    // token, with user type 0.
                    UserInfo info = new UserInfo();
                    info.setAuthId(groupInfo.data);
                    info.setServiceType(groupInfo.token);
                    info.setUserType(0);
                    adapter.remoteUserInfo = info;
                    HiChainManager hiChainManager = adapter.hichainSession;
                    // The direct call is used only when the manager exists and reports
                    // initialized; otherwise a manager is created if missing and the request waits
                    // in the queue.
                    if (hiChainManager != null && hiChainManager.initialized) {
                        hiChainManager.registerGroupInternal(adapter.deviceId, adapter.radarRequestId, info);
                    } else {
                        if (hiChainManager == null) {
                            adapter.hichainSession = new HiChainManager();
                        }
                        // The task is queued before connectHiChain so it is already in
                        // pendingMessages when action 10 drains the queue; if offer fails, no
                        // connection is started and the request is lost with only a log line.
                        if (adapter.pendingMessages.offer(9)) {
                            adapter.hichainSession.connectHiChain(adapter.appContext, adapter.hiChainCallbackAdapter);
                        } else {
                            Log.e("Handoff-SecurityManagerAdapter", "processRegisterGroup offer error");
                        }
                    }
                }
                return;
            }
            // Action 12 adds a trusted device from AccountPairData, storing accountId and
            // pairStore on the adapter for addTrustedDevice, then calls it now or queues task 10.
            case 12: {
                SecurityManagerAdapter adapter = this.holder.outer.adapter;
                if (msg.obj instanceof SecurityManagerAdapter.AccountPairData) {
                    SecurityManagerAdapter.AccountPairData deviceInfo = (SecurityManagerAdapter.AccountPairData) msg.obj;
                    adapter.remoteDeviceId = deviceInfo.accountId;
                    adapter.currentAccountPair = deviceInfo.pairStore;
                    HiChainManager hiChainManager = adapter.hichainSession;
                    if (hiChainManager != null && hiChainManager.initialized) {
                        adapter.addTrustedDevice();
                    } else {
                        if (hiChainManager == null) {
                            adapter.hichainSession = new HiChainManager();
                        }
                        if (adapter.pendingMessages.offer(10)) {
                            adapter.hichainSession.connectHiChain(adapter.appContext, adapter.hiChainCallbackAdapter);
                        } else {
                            Log.e("Handoff-SecurityManagerAdapter", "processAddTrustedDevice offer error");
                        }
                    }
                }
                return;
            }
            // Action 13 deletes a trusted device; pairToken and sessionSecret are stored on the
            // adapter so queued task 11 can use them later.
            case 13: {
                SecurityManagerAdapter adapter = this.holder.outer.adapter;
                if (msg.obj instanceof SecurityManagerAdapter.StringPair) {
                    SecurityManagerAdapter.StringPair deleteInfo = (SecurityManagerAdapter.StringPair) msg.obj;
                    String pairToken = adapter.pairToken = deleteInfo.first;
                    String sessionSecret = adapter.sessionSecret = deleteInfo.second;
                    HiChainManager hiChainManager = adapter.hichainSession;
                    if (hiChainManager != null && hiChainManager.initialized) {
                        hiChainManager.deleteTrustedDevice(pairToken, sessionSecret);
                    } else {
                        if (hiChainManager == null) {
                            adapter.hichainSession = new HiChainManager();
                        }
                        if (adapter.pendingMessages.offer(11)) {
                            adapter.hichainSession.connectHiChain(adapter.appContext, adapter.hiChainCallbackAdapter);
                        } else {
                            Log.e("Handoff-SecurityManagerAdapter", "processDeleteTrustedDevice offer error");
                        }
                    }
                }
                return;
            }
            // Action 14 removes local auth info for the given UserInfo, logging whether the
            // manager exists and its initialized flag before choosing the direct or queued path.
            case 14: {
                SecurityManagerAdapter adapter = this.holder.outer.adapter;
                if (msg.obj instanceof UserInfo) {
                    adapter.localUserInfo = (UserInfo) msg.obj;
                    LogUtils.logInfo("Handoff-SecurityManagerAdapter",
                            adapter.hichainSession == null ? "mHiChainManager is null"
                            : TextHelper.startBuilder("getConnectFlag: ").append(adapter.hichainSession.initialized).toString());
                    HiChainManager hiChainManager = adapter.hichainSession;
                    if (hiChainManager != null && hiChainManager.initialized) {
                        hiChainManager.removeLocalAuthInfo(adapter.localUserInfo);
                    } else {
                        if (hiChainManager == null) {
                            adapter.hichainSession = new HiChainManager();
                        }
                        if (adapter.pendingMessages.offer(12)) {
                            adapter.hichainSession.connectHiChain(adapter.appContext, adapter.hiChainCallbackAdapter);
                        } else {
                            Log.e("Handoff-SecurityManagerAdapter", "processDeleteLocalAuthInfo offer error");
                        }
                    }
                }
                return;
            }
            // Action 15 does not check initialized: it always creates a manager if needed, queues
            // task 13 and calls connectHiChain.
            case 15: {
                SecurityManagerAdapter adapter = this.holder.outer.adapter;
                if (adapter.hichainSession == null) {
                    adapter.hichainSession = new HiChainManager();
                }
                if (adapter.pendingMessages.offer(13)) {
                    adapter.hichainSession.connectHiChain(adapter.appContext, adapter.hiChainCallbackAdapter);
                } else {
                    Log.e("Handoff-SecurityManagerAdapter", "processIsTrustDevice offer error");
                }
                return;
            }
            // Action 16 starts a pake run: pairInfo is stored, lastErrorType becomes 1 and a fresh
            // id from SequenceGenerator becomes the session id.
            case 16: {
                SecurityManagerAdapter adapter = this.holder.outer.adapter;
                if (msg.obj instanceof SecurityManagerAdapter.PairInfo) {
                    adapter.pairInfo = (SecurityManagerAdapter.PairInfo) msg.obj;
                    adapter.lastErrorType = 1;
                    int sessionType = adapter.type = SequenceGenerator.getInstance().nextId();
                    HiChainManager hiChainManager = adapter.hichainSession;
                    // With an initialized manager the user is registered and the pake client
                    // request starts at once; the session types are not set on this path.
                    if (hiChainManager != null && hiChainManager.initialized) {
                        SecurityManagerAdapter.PairInfo pairInfo = adapter.pairInfo;
                        hiChainManager.registerUser(sessionType, pairInfo.pinLength, pairInfo.extraInfo,
                                pairInfo.deviceId.getBytes(StandardCharsets.UTF_8),
                                adapter.pairInfo.userId.getBytes(StandardCharsets.UTF_8));
                        adapter.hichainSession.startPakeClientRequest(adapter.pairInfo.pinLength);
                    } else {
                        if (hiChainManager == null) {
                            adapter.hichainSession = new HiChainManager();
                        }
                        // Before connecting, the manager gets serviceType from pairInfo.tag,
                        // selfType 0 and peerType from pairInfo.type, then task 1 is queued so
                        // action 10 can start the pake after the connection.
                        HiChainManager newManager = adapter.hichainSession;
                        SecurityManagerAdapter.PairInfo pairInfo = adapter.pairInfo;
                        newManager.serviceType = pairInfo.tag;
                        newManager.selfType = 0;
                        newManager.peerType = pairInfo.type;
                        if (adapter.pendingMessages.offer(1)) {
                            adapter.hichainSession.connectHiChain(adapter.appContext, adapter.hiChainCallbackAdapter);
                        } else {
                            Log.e("Handoff-SecurityManagerAdapter", "processPake offer error");
                        }
                    }
                }
                return;
            }
            // Action 17 starts an sts run the same way as action 16, with lastErrorType 2 and task
            // code 2.
            case 17: {
                SecurityManagerAdapter adapter = this.holder.outer.adapter;
                if (msg.obj instanceof SecurityManagerAdapter.PairInfo) {
                    adapter.lastErrorType = 2;
                    adapter.pairInfo = (SecurityManagerAdapter.PairInfo) msg.obj;
                    int sessionType = adapter.type = SequenceGenerator.getInstance().nextId();
                    HiChainManager hiChainManager = adapter.hichainSession;
                    // Here serviceType, selfType and peerType are set on the direct path too,
                    // before registerUser and the sts client request.
                    if (hiChainManager != null && hiChainManager.initialized) {
                        SecurityManagerAdapter.PairInfo pairInfo = adapter.pairInfo;
                        hiChainManager.serviceType = pairInfo.tag;
                        hiChainManager.selfType = 0;
                        hiChainManager.peerType = pairInfo.type;
                        hiChainManager.registerUser(sessionType, pairInfo.pinLength, pairInfo.extraInfo,
                                pairInfo.deviceId.getBytes(StandardCharsets.UTF_8),
                                adapter.pairInfo.userId.getBytes(StandardCharsets.UTF_8));
                        adapter.hichainSession.startStsClientRequest(adapter.pairInfo.pinLength);
                    } else {
                        if (hiChainManager == null) {
                            adapter.hichainSession = new HiChainManager();
                        }
                        HiChainManager newManager = adapter.hichainSession;
                        SecurityManagerAdapter.PairInfo pairInfo = adapter.pairInfo;
                        newManager.serviceType = pairInfo.tag;
                        newManager.selfType = 0;
                        newManager.peerType = pairInfo.type;
                        if (adapter.pendingMessages.offer(2)) {
                            adapter.hichainSession.connectHiChain(adapter.appContext, adapter.hiChainCallbackAdapter);
                        } else {
                            Log.e("Handoff-SecurityManagerAdapter", "processSts offer error");
                        }
                    }
                }
                return;
            }
            // Any action code without its own case passes control to the adapter's
            // processHichainReceive.
            default:
                this.holder.outer.adapter.processHichainReceive();
                return;
        }
    }

    /**
     * Routes one received parcel: it ignores anything that is not a TlvItem, reads the tag, makes
     * sure a radar table exists, and then runs the flow whose tags match; unknown tags reach
     * HiChain only during a pake or sts run.
     */
    private void handleReceivedParcelable(Message msg) {
        SecurityManagerAdapter adapter = this.holder.outer.adapter;
        Object obj = msg.obj;
        if (!(obj instanceof TlvItem)) {
            return;
        }
        TlvItem parcelable = (TlvItem) obj;
        // remoteDeviceId comes from the message's data bundle and is used only by tag 5635.
        String remoteDeviceId = msg.getData().getString("remoteDeviceId");
        int parcelableId = parcelable.getTag();
        TextHelper.logDebugStringInt("receive parcelableId : ", parcelableId, "Handoff-SecurityManagerAdapter");
        RadarTableManager radarTable = RadarTableManager.InstanceHolder.INSTANCE;
        // radarSessionId of -1 means no table yet; one is created on the first parcel and reused
        // afterwards, and groupName is refreshed from adapter.deviceId on every parcel.
        if (adapter.radarSessionId == -1) {
            adapter.radarSessionId = radarTable.createTable(FormId.SECURITY_COMMON_TABLE_ID);
        }
        radarTable.setField(adapter.radarSessionId, "groupName", adapter.deviceId);
        switch (parcelableId) {
            // Tags 386 and 642 are the two replies of the pair plus flow started by action 2; both
            // use oldPairSession and set lastErrorType 5.
            case 386:
            case 642: {
                adapter.lastErrorType = 5;
                ConnectionParams manager = adapter.oldPairSession;
                int id = parcelable.getTag();
                if (id == 386) {
                    if (parcelable instanceof Badge) {
                        Badge response = (Badge) parcelable;
                        LogUtils.checkModuleLoggable("Handoff-OldPairPlusManager");
                        StringPair sessionKeyMessage = new StringPair();
                        boolean success = false;
                        generate: {
                            String text = response.text;
                            // The reply must have level 0 and non-empty text, or the attempt ends
                            // and the callback receives onPairResult(-1).
                            if (response.level != 0 || text == null || "".contentEquals(text) || response.text.length() == 0) {
                                Log.w("Handoff-OldPairPlusManager",
                                        TextHelper.startBuilder("TbpekeGenerateSessionKeyNotification responseCode error:")
                                                .append(response.level).toString());
                                break generate;
                            }
                            String hex = response.text;
                            // The hex text is decoded and passed with its byte count, half the
                            // character count, so 130 hex characters give 65 bytes for the third
                            // TBPEKE step.
                            byte[] threeOutput = SecurityTbpeke.tbpekeThreeOutput(HandoffSecurity.hexToBytes(hex, hex.length()),
                                    response.text.length() / 2);
                            if (threeOutput == null) {
                                Log.w("Handoff-OldPairPlusManager", "TbpekeAuthenticationSessionKeyNotification TbpekeThreeOutput error");
                                break generate;
                            }
                            // key carries the third TBPEKE output as hex; value is filled further
                            // down only after the session key is encrypted.
                            sessionKeyMessage.key = HandoffSecurity.toHex(threeOutput, threeOutput.length);
                            byte[] tbpekeSessionKey = SecurityTbpeke.tbpekeSessionKey();
                            // The session key must be exactly 32 bytes; any other length or null
                            // fails the attempt.
                            if (tbpekeSessionKey == null || tbpekeSessionKey.length != 32) {
                                Log.w("Handoff-OldPairPlusManager",
                                        "TbpekeAuthenticationSessionKeyNotification TBPEKE_GENERATE_SESSIONKEY_ERROR error");
                                break generate;
                            }
                            // The session key is kept in manager.token because tag 642 needs it to
                            // decrypt the peer's reply.
                            manager.token = tbpekeSessionKey;
                            ConnectionParams.ParamsListener keyCallback = manager.callback;
                            // The callback receives the session key before the keystore steps, so
                            // it has the key even if a later step fails and onPairResult(-1)
                            // follows.
                            if (keyCallback != null) {
                                ((SecurityManagerAdapter.OldPairPlusCallback) keyCallback).onSessionKeyReturned(tbpekeSessionKey);
                            }
                            try {
                                // The AES key and the RSA key pair are created if absent before
                                // the session key is encrypted; a failure in either ends the
                                // attempt.
                                HandoffKeyStore.ensureAesKey(manager.context);
                            } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
                                Log.w("Handoff-OldPairPlusManager",
                                        "TbpekeAuthenticationSessionKeyNotification createRSAKeyStoreOneTime Exception error");
                                break generate;
                            }
                            if (!HandoffKeyStore.ensureRsaKeyPair()) {
                                Log.w("Handoff-OldPairPlusManager",
                                        "TbpekeAuthenticationSessionKeyNotification GeneratePhoneRSAKeyPairAndSave error");
                                break generate;
                            }
                            // The encrypted session key becomes value; a null result fails the
                            // attempt before anything is sent.
                            String encryptedKey = HandoffKeyStore.encryptSessionKey(tbpekeSessionKey);
                            if (encryptedKey == null) {
                                Log.w("Handoff-OldPairPlusManager", "GetPhoneRSAPublicKeyAndEncryptWithtbpekeSessionKey error");
                                break generate;
                            }
                            sessionKeyMessage.value = encryptedKey;
                            success = true;
                        }
                        // Success sends key and value through onDataTransmit; any earlier break
                        // leads to onPairResult(-1).
                        ConnectionParams.ParamsListener callback = manager.callback;
                        if (callback != null) {
                            if (success) {
                                ((SecurityManagerAdapter.OldPairPlusCallback) callback).onDataTransmit(sessionKeyMessage);
                            } else {
                                Log.e("Handoff-OldPairPlusManager", "AUTHENTICATION FAIL");
                                ((SecurityManagerAdapter.OldPairPlusCallback) manager.callback).onPairResult(-1);
                            }
                        }
                    } else {
                        Log.e("Handoff-OldPairPlusManager", "message is not instanceof TbpekeGenerateSessionKeyNotificationResponse");
                    }
                } else if (id == 642) {
                    // Tag 642 needs code 0 and a message of at least 32 characters: the first 32
                    // hex characters are a 16-byte IV and the rest is ciphertext, so 96 characters
                    // give a 16-byte IV and 32 bytes to decrypt.
                    if (parcelable instanceof ProgressInfo) {
                        ProgressInfo response = (ProgressInfo) parcelable;
                        LogUtils.checkModuleLoggable("Handoff-OldPairPlusManager");
                        boolean saved = false;
                        verify: {
                            String message = response.message;
                            if (response.code != 0 || message == null) {
                                Log.w("Handoff-OldPairPlusManager",
                                        TextHelper.startBuilder("TbpekeGenerateSessionKeyNotification RESPONSE responseCode error,responseCode:")
                                                .append(response.code).toString());
                                break verify;
                            }
                            if ("".contentEquals(message) || response.message.length() < 32) {
                                Log.w("Handoff-OldPairPlusManager", "TbpekeGenerateSessionKeyNotification RESPONSE DATA_LENGTH_ERROR error");
                                break verify;
                            }
                            byte[] pcKey;
                            try {
                                String iv = response.message.substring(0, 32);
                                String cipher = response.message.substring(32);
                                // Decryption uses the session key kept in manager.token by the tag
                                // 386 step, so tag 386 must be handled first for this to succeed.
                                pcKey = HandoffSecurity.aesCbcDecrypt(HandoffSecurity.hexToBytes(cipher, cipher.length()),
                                        manager.token, HandoffSecurity.hexToBytes(iv, iv.length()));
                                // token is cleared only when decryption returns without throwing.
                                manager.token = null;
                            } catch (CryptoException e) {
                                Log.w("Handoff-OldPairPlusManager", "TbpekeGenerateSessionKeyNotification AES_CBC_Decrypt Exception error");
                                break verify;
                            }
                            if (pcKey == null) {
                                Log.w("Handoff-OldPairPlusManager", "TbpekeGenerateSessionKeyNotification RESPONSE_AES_DECRYPT_ERROR error");
                                break verify;
                            }
                            // The decrypted peer key is saved through HandoffKeyStore with the
                            // session's context, and only then is the result marked saved.
                            HandoffKeyStore.savePcKey(manager.context, pcKey);
                            saved = true;
                        }
                        // peerId and serviceName are cleared on both outcomes before the result is
                        // reported.
                        manager.peerId = null;
                        manager.serviceName = null;
                        if (manager.callback != null) {
                            // Pair result 0 means the peer key was saved; -1 covers every earlier
                            // failure.
                            if (saved) {
                                LogUtils.checkModuleLoggable("Handoff-OldPairPlusManager");
                                ((SecurityManagerAdapter.OldPairPlusCallback) manager.callback).onPairResult(0);
                            } else {
                                Log.e("Handoff-OldPairPlusManager", "HandoffSecTbpekeAuthenticationSessionKeyNotification FAILED");
                                ((SecurityManagerAdapter.OldPairPlusCallback) manager.callback).onPairResult(-1);
                            }
                        }
                    } else {
                        Log.e("Handoff-OldPairPlusManager",
                                "message is not instanceof TbpekeAuthenticationSessionKeyNotificationResponse");
                    }
                } else {
                    // Reached when the tag differs from both 386 and 642.
                    Log.e("Handoff-OldPairPlusManager", TextHelper.concatStringInt("receive invalid parceable id. id=", id));
                }
                return;
            }
            // Tags 770 and 1026 are the STS plus key exchange; both mark radar stage 3, report
            // start stage 2, set lastErrorType 7 and work on oldStsSession.
            case 770:
            case 1026: {
                radarTable.setBizStage(adapter.radarSessionId, 3);
                radarTable.reportStartStage(adapter.radarSessionId, 2);
                adapter.lastErrorType = 7;
                GroupParams manager = adapter.oldStsSession;
                int id = parcelable.getTag();
                if (id == 770) {
                    if (parcelable instanceof ThreeStringMessage) {
                        ThreeStringMessage request = (ThreeStringMessage) parcelable;
                        // Without a listener the request is ignored and no reply is built.
                        if (manager.listener != null) {
                            // The peer's public key is kept in peerId; the second and third fields
                            // go with it into computeSharedResult.
                            String peerPublicKey = manager.peerId = request.first;
                            String second = request.second;
                            String third = request.third;
                            FourFieldMessage response = new FourFieldMessage();
                            System.currentTimeMillis();
                            boolean keyReady = false;
                            derive: {
                                byte[] sharedKey;
                                try {
                                    // A null result or a CryptoException leaves keyReady false,
                                    // and the reply code becomes -32.
                                    HandoffSecurity.SharedResult result = HandoffSecurity.computeSharedResult(second, third, peerPublicKey);
                                    if (result == null) {
                                        break derive;
                                    }
                                    // The local public key from the exchange is kept in localId;
                                    // it is both sent to the peer and part of the signed data.
                                    manager.localId = result.publicKey;
                                    sharedKey = result.getSharedKey();
                                } catch (CryptoException e) {
                                    Log.e("Handoff-OldStsPlusManager", "RESPONSE_DH_GENERATE_KEY_ERROR Exception error!");
                                    break derive;
                                }
                                // An empty shared key is treated as a failed exchange.
                                if (sharedKey.length == 0) {
                                    Log.e("Handoff-OldStsPlusManager", "RESPONSE_DH_GENERATE_KEY_ERROR error!");
                                    break derive;
                                }
                                System.currentTimeMillis();
                                LogUtils.checkModuleLoggable("Handoff-OldStsPlusManager");
                                // The session key is the SHA-256 of the shared secret, 32 bytes,
                                // kept in challenge for encrypting here and for decrypting in tag
                                // 1026.
                                byte[] sessionKey = HandoffSecurity.sha256(sharedKey);
                                if (sessionKey == null) {
                                    Log.e("Handoff-OldStsPlusManager", "RESPONSE_SHA256_ERROR error!");
                                    break derive;
                                }
                                manager.challenge = sessionKey;
                                SecurityManagerAdapter.OldStsPlusCallback keyCallback = (SecurityManagerAdapter.OldStsPlusCallback) manager.listener;
                                // The callback receives the session key before the local public
                                // key is checked and before signing, so it may see a key even when
                                // the reply later fails.
                                keyCallback.onSessionKeyReturned(sessionKey);
                                String localPublicKey = manager.localId;
                                response.port = localPublicKey;
                                if (localPublicKey == null || "".contentEquals(localPublicKey)) {
                                    Log.e("Handoff-OldStsPlusManager", "RESPONSE_DH_GENERATE_KEY_ERROR error PhoneDHPublicKey null!");
                                    break derive;
                                }
                                keyReady = true;
                            }
                            // Reply codes: -32 if the key step failed, -42 if the signature is
                            // empty, -30 if encryption throws or returns null, 0 on success.
                            int code = -30;
                            if (!keyReady) {
                                code = -32;
                            } else {
                                // The signed data is the local public key followed by the peer's,
                                // both hex, decoded together; tag 1026 checks the peer's signature
                                // over the opposite order.
                                String signData = manager.localId + manager.peerId;
                                byte[] sign = HandoffKeyStore.signWithPhoneKey(HandoffSecurity.hexToBytes(signData, signData.length()));
                                if (sign.length == 0) {
                                    code = -42;
                                    Log.e("Handoff-OldStsPlusManager", "onRecvBluetoothSTSGenerateSessionKeyNotification RSASign error");
                                } else {
                                    // A fresh random 16-byte IV encrypts the signature under the
                                    // session key; host carries the ciphertext hex and token the
                                    // IV hex.
                                    byte[] iv = HandoffSecurity.generateRandomBytes(16);
                                    try {
                                        byte[] encrypted = HandoffSecurity.aesCbcEncrypt(sign, manager.challenge, iv);
                                        if (encrypted == null) {
                                            Log.e("Handoff-OldStsPlusManager",
                                                    "onRecvBluetoothSTSGenerateSessionKeyNotification AES_CBC_Encrypt error!");
                                        } else {
                                            response.host = HandoffSecurity.toHex(encrypted, encrypted.length);
                                            response.token = HandoffSecurity.toHex(iv, iv.length);
                                            code = 0;
                                        }
                                    } catch (CryptoException e) {
                                        Log.e("Handoff-OldStsPlusManager",
                                                "onRecvBluetoothSTSGenerateSessionKeyNotification AES_CBC_Encrypt Exception error!");
                                    }
                                }
                            }
                            // kind carries the code, but the reply is sent only when the code is
                            // 0; any other code ends with onPairResult(-1).
                            response.kind = code;
                            if (code == 0) {
                                ((SecurityManagerAdapter.OldStsPlusCallback) manager.listener).onDataTransmit(response);
                            } else {
                                ((SecurityManagerAdapter.OldStsPlusCallback) manager.listener).onPairResult(-1);
                            }
                        }
                    }
                } else if (id == 1026) {
                    if (parcelable instanceof TwoStringMessage) {
                        TwoStringMessage notification = (TwoStringMessage) parcelable;
                        if (manager.listener != null) {
                            int code;
                            verify: {
                                // key must be exactly 32 hex characters, the 16-byte IV; any other
                                // length gives code -41 without trying to decrypt.
                                if (notification.key.length() != 32) {
                                    Log.e("Handoff-OldStsPlusManager",
                                            "onRecvBluetoothSTSVerifySessionKeyNotification RESPONSE_DATA_LENGTH_ERROR error!");
                                    code = -41;
                                    break verify;
                                }
                                byte[] sign;
                                try {
                                    String value = notification.value;
                                    byte[] cipher = HandoffSecurity.hexToBytes(value, value.length());
                                    byte[] sessionKey = manager.challenge;
                                    String iv = notification.key;
                                    // The value field is decrypted with the session key kept in
                                    // challenge by tag 770, giving the peer's signature.
                                    sign = HandoffSecurity.aesCbcDecrypt(cipher, sessionKey, HandoffSecurity.hexToBytes(iv, iv.length()));
                                } catch (CryptoException e) {
                                    Log.e("Handoff-OldStsPlusManager",
                                            "onRecvBluetoothSTSVerifySessionKeyNotification AES_CBC_Decrypt Exception error");
                                    code = -31;
                                    break verify;
                                }
                                if (sign == null) {
                                    Log.e("Handoff-OldStsPlusManager",
                                            "onRecvBluetoothSTSVerifySessionKeyNotification sign==null error!");
                                    code = -31;
                                    break verify;
                                }
                                // The peer's signature is checked over peerId followed by localId,
                                // the reverse of the order the phone signed in tag 770; a failed
                                // check gives -33.
                                String signData = manager.peerId + manager.localId;
                                if (!HandoffKeyStore.verifyPcSignature(manager.context,
                                        HandoffSecurity.hexToBytes(signData, signData.length()), sign, true)) {
                                    Log.e("Handoff-OldStsPlusManager", "onRecvBluetoothSTSVerifySessionKeyNotification Verify error!");
                                    code = -33;
                                    break verify;
                                }
                                code = 0;
                            }
                            // peerId, localId and challenge are cleared whatever the code, so a
                            // second 1026 without a new 770 fails its decryption.
                            manager.peerId = null;
                            manager.localId = null;
                            manager.challenge = null;
                            SingleIntMessage result = new SingleIntMessage();
                            result.result = code;
                            // On success the code is sent to the peer and then the pair result 0
                            // is reported; failures skip sending and report -1.
                            if (code == 0) {
                                ((SecurityManagerAdapter.OldStsPlusCallback) manager.listener).onDataTransmit(result);
                                LogUtils.checkModuleLoggable("Handoff-OldStsPlusManager");
                                ((SecurityManagerAdapter.OldStsPlusCallback) manager.listener).onPairResult(0);
                            } else {
                                ((SecurityManagerAdapter.OldStsPlusCallback) manager.listener).onPairResult(-1);
                                LogUtils.checkModuleLoggable("Handoff-OldStsPlusManager");
                            }
                        }
                    } else {
                        Log.e("Handoff-OldStsPlusManager", "message is not instance of STSVerifySessionKeyNotification");
                    }
                }
                return;
            }
            // Tags 897 and 899 are the replies of the older pairing started by action 1; they work
            // on hichainSessionKeyHolder and set lastErrorType 4.
            case 897:
            case 899: {
                adapter.lastErrorType = 4;
                HiChainConfig manager = adapter.hichainSessionKeyHolder;
                int id = parcelable.getTag();
                if (id == 897) {
                    if (parcelable instanceof Ack) {
                        Ack response = (Ack) parcelable;
                        NamePair notification = new NamePair();
                        LogUtils.logInfo("Handoff-OldPairManager", "Ready old bluetooth TbpekeGenerateSessionKeyNotification");
                        boolean success = false;
                        generate: {
                            String data = response.message;
                            // Like tag 386, the reply needs code 0 and non-empty hex data; the
                            // data is decoded and passed with half its character count as the byte
                            // length.
                            if (response.code != 0 || data == null || "".contentEquals(data) || response.message.length() == 0) {
                                Log.e("Handoff-OldPairManager",
                                        TextHelper.startBuilder("TbpekeGenerateSessionKeyNotification response error ")
                                                .append(response.code).toString());
                                break generate;
                            }
                            String hex = response.message;
                            byte[] threeOutput = SecurityTbpeke.tbpekeThreeOutput(HandoffSecurity.hexToBytes(hex, hex.length()),
                                    response.message.length() / 2);
                            if (threeOutput == null) {
                                Log.e("Handoff-OldPairManager", "TbpekeAuthenticationSessionKeyNotification TbpekeThreeOutput error");
                                break generate;
                            }
                            notification.key = HandoffSecurity.toHex(threeOutput, threeOutput.length);
                            byte[] tbpekeSessionKey = SecurityTbpeke.tbpekeSessionKey();
                            // The session key must be exactly 32 bytes; it is stored in payload
                            // because tag 899 decrypts the peer's key with it.
                            if (tbpekeSessionKey == null || tbpekeSessionKey.length != 32) {
                                Log.e("Handoff-OldPairManager",
                                        "TbpekeAuthenticationSessionKeyNotification TBPEKE_GENERATE_SESSIONKEY_ERROR error");
                                break generate;
                            }
                            manager.payload = tbpekeSessionKey;
                            HiChainConfig.ResultListener keyCallback = manager.listener;
                            // The callback sees the session key before the keystore steps, as in
                            // tag 386.
                            if (keyCallback != null) {
                                ((SecurityManagerAdapter.OldPairCallback) keyCallback).onSessionKeyReturned(tbpekeSessionKey);
                            }
                            try {
                                HandoffKeyStore.ensureAesKey(manager.context);
                            } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
                                Log.e("Handoff-OldPairManager",
                                        "TbpekeAuthenticationSessionKeyNotification createRSAKeyStoreOneTime Exception error");
                                break generate;
                            }
                            if (!HandoffKeyStore.ensureRsaKeyPair()) {
                                Log.e("Handoff-OldPairManager",
                                        "TbpekeAuthenticationSessionKeyNotification GeneratePhoneRSAKeyPairAndSave error");
                                break generate;
                            }
                            // The session key encrypted by HandoffKeyStore becomes the
                            // notification value; key already holds the third TBPEKE output.
                            String encryptedKey = HandoffKeyStore.encryptSessionKey(tbpekeSessionKey);
                            if (encryptedKey == null) {
                                Log.e("Handoff-OldPairManager", "GetPhoneRSAPublicKeyAndEncryptWithtbpekeSessionKey error");
                                break generate;
                            }
                            notification.value = encryptedKey;
                            success = true;
                        }
                        // Success sends the notification; any break in the block leads to
                        // onPairResult, which takes no result code in this flow.
                        HiChainConfig.ResultListener callback = manager.listener;
                        if (callback != null) {
                            if (success) {
                                ((SecurityManagerAdapter.OldPairCallback) callback).onDataTransmit(notification);
                            } else {
                                Log.e("Handoff-OldPairManager", "AUTHENTICATION FAIL");
                                ((SecurityManagerAdapter.OldPairCallback) manager.listener).onPairResult();
                            }
                        }
                    }
                } else if (id == 899) {
                    if (parcelable instanceof Tally) {
                        Tally response = (Tally) parcelable;
                        LogUtils.logInfo("Handoff-OldPairManager", "receive old Tbpeke Authentication SessionKey Notification Response.");
                        boolean saved = false;
                        verify: {
                            // A non-zero count is the failure signal of this reply; label must
                            // then hold at least the 32-character IV.
                            if (response.count != 0) {
                                Log.e("Handoff-OldPairManager",
                                        TextHelper.startBuilder("TbpekeGenerateSessionKeyNotification RESPONSE responseCode error,responseCode:")
                                                .append(response.count).toString());
                                break verify;
                            }
                            if (response.label.contentEquals("") || response.label.length() < 32) {
                                Log.e("Handoff-OldPairManager", "TbpekeGenerateSessionKeyNotification RESPONSE DATA_LENGTH_ERROR error");
                                break verify;
                            }
                            byte[] pcKey;
                            try {
                                // Same split as tag 642: 32 hex characters of IV, then ciphertext,
                                // decrypted with the session key in payload; an index error is
                                // caught along with CryptoException.
                                String iv = response.label.substring(0, 32);
                                String cipher = response.label.substring(32);
                                pcKey = HandoffSecurity.aesCbcDecrypt(HandoffSecurity.hexToBytes(cipher, cipher.length()),
                                        manager.payload, HandoffSecurity.hexToBytes(iv, iv.length()));
                            } catch (CryptoException | IndexOutOfBoundsException e) {
                                Log.e("Handoff-OldPairManager", "TbpekeGenerateSessionKeyNotification AES_CBC_Decrypt Exception error");
                                break verify;
                            }
                            if (pcKey == null) {
                                Log.e("Handoff-OldPairManager", "TbpekeGenerateSessionKeyNotification RESPONSE_AES_DECRYPT_ERROR error");
                                break verify;
                            }
                            HandoffKeyStore.savePcKey(manager.context, pcKey);
                            saved = true;
                        }
                        // payload is cleared on both outcomes, so the session key does not stay on
                        // the config after this reply.
                        manager.payload = null;
                        HiChainConfig.ResultListener callback = manager.listener;
                        if (callback != null) {
                            // Both outcomes call the same argument-less onPairResult, so the
                            // callback cannot tell them apart from this call; only the log line
                            // differs.
                            if (saved) {
                                ((SecurityManagerAdapter.OldPairCallback) callback).onPairResult();
                                LogUtils.logInfo("Handoff-OldPairManager", "HandoffSecTbpekeAuthenticationSessionKeyNotification OK");
                            } else {
                                Log.e("Handoff-OldPairManager", "HandoffSecTbpekeAuthenticationSessionKeyNotification FAILED");
                                ((SecurityManagerAdapter.OldPairCallback) manager.listener).onPairResult();
                            }
                        }
                    }
                } else {
                    Log.e("Handoff-OldPairManager", TextHelper.concatStringInt("receive invalid parceable id. id=", id));
                }
                return;
            }
            // Tag 5379 asks the trust circle for a signature; authSession is created and
            // initialized only if missing, so an ongoing session from action 5 is reused.
            case 5379: {
                LogUtils.checkModuleLoggable("Handoff-SecurityManagerAdapter");
                if (parcelable instanceof TrustCircleSignCmd) {
                    adapter.lastErrorType = 3;
                    if (adapter.authSession == null) {
                        TrustCircleManager2 newSession = new TrustCircleManager2();
                        adapter.authSession = newSession;
                        newSession.pakeDone = true;
                        SecurityManagerAdapter.SignParamsCallback signCallback = adapter.new SignParamsCallback();
                        SecurityManagerAdapter.AuthCallback authCallback = adapter.new AuthCallback();
                        newSession.init(adapter.appContext, signCallback, authCallback);
                    }
                    TrustCircleSignCmd signCmd = (TrustCircleSignCmd) parcelable;
                    byte[] data = signCmd.getData();
                    long requestId = signCmd.requestId;
                    int resultCode = signCmd.resultCode;
                    // A non-zero return from requestSignature reports -144 through
                    // handErrorResult; the request id and codes are logged either way.
                    int retCode = adapter.authSession.requestSignature(requestId, data);
                    if (retCode != 0) {
                        adapter.handErrorResult(-144);
                    }
                    LogUtils.logInfo("Handoff-SecurityManagerAdapter", "TrustCircleSignCmd requestId:" + requestId
                            + " TrustCircleSignCmd resultCode:" + resultCode + " requestSignature retCode:" + retCode);
                }
                return;
            }
            // Tag 5635 carries trust-circle auth data; it marks radar stage 1 and start stage 3,
            // and creates authSession only if none exists.
            case 5635: {
                radarTable.setBizStage(adapter.radarSessionId, 1);
                radarTable.reportStartStage(adapter.radarSessionId, 3);
                LogUtils.checkModuleLoggable("Handoff-SecurityManagerAdapter");
                if (parcelable instanceof TrustCircleAuthCmd) {
                    adapter.lastErrorType = 3;
                    if (adapter.authSession == null) {
                        TrustCircleManager2 newSession = new TrustCircleManager2();
                        adapter.authSession = newSession;
                        newSession.pakeDone = true;
                        SecurityManagerAdapter.SignParamsCallback signCallback = adapter.new SignParamsCallback();
                        SecurityManagerAdapter.AuthCallback authCallback = adapter.new AuthCallback();
                        newSession.init(adapter.appContext, signCallback, authCallback);
                    }
                    TrustCircleAuthCmd authCmd = (TrustCircleAuthCmd) parcelable;
                    byte[] data = authCmd.getData();
                    long requestId = authCmd.requestId;
                    int resultCode = authCmd.resultCode;
                    // The auth data is processed with the remoteDeviceId from the message bundle;
                    // false reports -145 and closes the radar record.
                    boolean retCode = adapter.authSession.processTramitAuthData(requestId, data, remoteDeviceId);
                    if (!retCode) {
                        adapter.handErrorResult(-145);
                        int radarId = adapter.radarSessionId;
                        RadarTableManager commonTable = SecurityCommonTable.radarReporter;
                        // The radar error code is 145 plus the subsystem's offset, so an offset of
                        // 1000 would record 1145; the end stage is reported and the table removed.
                        int errorCodeOffset = HwErrorCodeParseUtil.getErrorCodeOffset(
                                HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(), 21);
                        int errorCode = Math.abs(-145) + errorCodeOffset;
                        commonTable.setErrorCode(radarId, errorCode);
                        commonTable.reportEndStage(radarId, 3, 2);
                        commonTable.removeTable(radarId);
                    }
                    LogUtils.logInfo("Handoff-SecurityManagerAdapter", "TrustCircleAuthCmd requestId:" + requestId
                            + " resultCode:" + resultCode + " processTramitAuthData retCode:" + retCode);
                }
                return;
            }
            // Tags 772 and 773 are the older STS exchange; they set radar stages like 770, set
            // lastErrorType 6 and use the SecretParams that action 3 stored in oldPairPlusSession.
            case 772:
            case 773: {
                radarTable.setBizStage(adapter.radarSessionId, 3);
                radarTable.reportStartStage(adapter.radarSessionId, 2);
                adapter.lastErrorType = 6;
                SecretParams manager = adapter.oldPairPlusSession;
                int id = parcelable.getTag();
                TextHelper.logDebugStringInt("parcelableId : ", id, "Handoff-OldStsManager");
                if (id == 772) {
                    if (parcelable instanceof AuthInfoPacket) {
                        LogUtils.checkModuleLoggable("Handoff-OldStsManager");
                        AuthInfoPacket packet = (AuthInfoPacket) parcelable;
                        // Without a listener the packet is ignored after a log check.
                        if (manager.listener == null) {
                            LogUtils.checkModuleLoggable("Handoff-OldStsManager");
                        } else {
                            // The account field holds the peer's public key, kept in peerId; token
                            // and signature go with it into computeSharedResult.
                            String peerPublicKey = manager.peerId = packet.account;
                            String token = packet.token;
                            String signature = packet.signature;
                            LoginInfo setPasswordInfo = new LoginInfo();
                            int code = -1;
                            derive: {
                                byte[] sharedKey;
                                try {
                                    HandoffSecurity.SharedResult result = HandoffSecurity.computeSharedResult(token, signature, peerPublicKey);
                                    // A null result or an empty shared key leaves code at -1.
                                    if (result == null || result.getSharedKey().length == 0) {
                                        break derive;
                                    }
                                    // The local public key goes into serviceName and becomes the
                                    // reply's host field.
                                    manager.serviceName = result.publicKey;
                                    sharedKey = result.getSharedKey();
                                } catch (CryptoException e) {
                                    LogUtils.checkModuleLoggable("Handoff-OldStsManager");
                                    break derive;
                                }
                                // The session key is the SHA-256 of the shared secret and stays in
                                // secret for tag 773.
                                if ((manager.secret = HandoffSecurity.sha256(sharedKey)) == null) {
                                    LogUtils.checkModuleLoggable("Handoff-OldStsManager");
                                    break derive;
                                }
                                String localPublicKey = manager.serviceName;
                                setPasswordInfo.host = localPublicKey;
                                if (localPublicKey == null || "".contentEquals(localPublicKey)) {
                                    break derive;
                                }
                                // Signed data is the local public key then the peer's, as in tag
                                // 770; an empty signature ends the attempt.
                                String signData = manager.serviceName + manager.peerId;
                                byte[] sign = HandoffKeyStore.signWithPhoneKey(HandoffSecurity.hexToBytes(signData, signData.length()));
                                if (sign.length == 0) {
                                    LogUtils.checkModuleLoggable("Handoff-OldStsManager");
                                    break derive;
                                }
                                // A new 16-byte IV encrypts the signature; password carries the
                                // ciphertext hex and user the IV hex.
                                byte[] iv = HandoffSecurity.generateRandomBytes(16);
                                try {
                                    byte[] encrypted = HandoffSecurity.aesCbcEncrypt(sign, manager.secret, iv);
                                    if (encrypted == null) {
                                        LogUtils.checkModuleLoggable("Handoff-OldStsManager");
                                        break derive;
                                    }
                                    setPasswordInfo.password = HandoffSecurity.toHex(encrypted, encrypted.length);
                                    setPasswordInfo.user = HandoffSecurity.toHex(iv, iv.length);
                                } catch (CryptoException e) {
                                    LogUtils.checkModuleLoggable("Handoff-OldStsManager");
                                    break derive;
                                }
                                // Here the callback gets the session key only after the reply is
                                // fully built, unlike tag 770, where it comes before signing.
                                SecurityManagerAdapter.OldStsCallback keyCallback = (SecurityManagerAdapter.OldStsCallback) manager.listener;
                                keyCallback.onSessionKeyReturned(manager.secret);
                                code = 0;
                            }
                            // Code is 0 only when every step finished; otherwise the reply is not
                            // sent and onPairResult is called.
                            setPasswordInfo.code = code;
                            if (code == 0) {
                                LogUtils.checkModuleLoggable("Handoff-OldStsManager");
                                ((SecurityManagerAdapter.OldStsCallback) manager.listener).onDataTransmit(setPasswordInfo);
                            } else {
                                ((SecurityManagerAdapter.OldStsCallback) manager.listener).onPairResult();
                                LogUtils.checkModuleLoggable("Handoff-OldStsManager");
                            }
                        }
                    }
                } else if (id == 773) {
                    if (parcelable instanceof PairInfo) {
                        PairInfo notification = (PairInfo) parcelable;
                        LogUtils.checkModuleLoggable("Handoff-OldStsManager");
                        if (manager.listener != null) {
                            int code;
                            verify: {
                                // first must be a 32-character hex IV; any other length gives -41.
                                if (notification.first.length() != 32) {
                                    Log.e("Handoff-OldStsManager",
                                            "onRecvoldBluetoothSTSVerifySessionKeyNotification RESPONSE_DATA_LENGTH_ERROR error!");
                                    code = -41;
                                    break verify;
                                }
                                byte[] sign;
                                try {
                                    String second = notification.second;
                                    byte[] cipher = HandoffSecurity.hexToBytes(second, second.length());
                                    byte[] sessionKey = manager.secret;
                                    String iv = notification.first;
                                    // The second field is decrypted with the session key from tag
                                    // 772 to recover the peer's signature.
                                    sign = HandoffSecurity.aesCbcDecrypt(cipher, sessionKey, HandoffSecurity.hexToBytes(iv, iv.length()));
                                } catch (CryptoException e) {
                                    Log.e("Handoff-OldStsManager",
                                            "onRecvoldBluetoothSTSVerifySessionKeyNotification AES_CBC_Decrypt Exception error");
                                    code = -31;
                                    break verify;
                                }
                                if (sign == null) {
                                    LogUtils.checkModuleLoggable("Handoff-OldStsManager");
                                    code = -31;
                                    break verify;
                                }
                                // The peer's signature is checked over peerId followed by
                                // serviceName, the reverse of the order signed in tag 772.
                                String signData = manager.peerId + manager.serviceName;
                                if (!HandoffKeyStore.verifyPcSignature(manager.context,
                                        HandoffSecurity.hexToBytes(signData, signData.length()), sign, true)) {
                                    LogUtils.checkModuleLoggable("Handoff-OldStsManager");
                                    code = -33;
                                    break verify;
                                }
                                code = 0;
                            }
                            // Unlike tag 1026, the code is sent to the peer on both outcomes, so
                            // the peer learns of a failure too.
                            ModeMessage modeMessage = new ModeMessage();
                            modeMessage.mode = code;
                            ((SecurityManagerAdapter.OldStsCallback) manager.listener).onDataTransmit(modeMessage);
                            // Session state is cleared after the code is sent, so the secret is
                            // not kept past verification.
                            manager.secret = null;
                            manager.peerId = null;
                            manager.serviceName = null;
                            LogUtils.checkModuleLoggable("Handoff-OldStsManager");
                            if (code == 0) {
                                ((SecurityManagerAdapter.OldStsCallback) manager.listener).onPairResult();
                            } else {
                                ((SecurityManagerAdapter.OldStsCallback) manager.listener).onPairResult();
                            }
                        }
                    }
                } else {
                    // Reached when the tag is neither 772 nor 773.
                    SinkLogHelper.logErrorWithCode("receive invalid parceable id. id=", id, "Handoff-OldStsManager");
                }
                return;
            }
            default: {
                // unknown parcels are HiChain data while a pake or sts session is running
                int state = adapter.lastErrorType;
                // Only during a pake or sts run (lastErrorType 1 or 2, set by actions 6, 8, 16 and
                // 17) is an AuthDataMessage stored in oldStsPlusSession and passed on through
                // processHichainReceive; other parcels are dropped.
                if ((state == 1 || state == 2) && parcelable instanceof AuthDataMessage) {
                    adapter.oldStsPlusSession = parcelable;
                    adapter.processHichainReceive();
                }
                return;
            }
        }
    }
}
