/*
 * Receives start commands and bind requests for close-range device connections and routes each one
 * to a pairing, sink, projection, share or reporting component. onStartCommand switches on the
 * intent action. Non-PC connect requests are posted to messageHandler, which builds a PairDevice
 * from the extras and starts pairing through setPairTarget and processPairPc, or through
 * processPairPadGarnetor. Pairing needs the HandoffConnMgr from the bound MainService, and NFC and
 * QR forwarding need the iConnect binder. When one is missing, the work is parked in a pending
 * field or in waitingForBind with lastPairedDevice, a bind is started, and the matching
 * ServiceConnection callback replays the work. onCreate registers receivers, threads and
 * singletons on non-TV devices, and onDestroy unbinds and releases them.
 */
package com.huawei.pcassistant.service;

import handoff.GarnetorDeviceStateMachine;

import app.handoff.EmcomConnectManager;

import features.FeatureServiceManager;

import app.handoff2.TextHelper;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.huawei.android.app.HiTrace;
import com.huawei.android.app.HiTraceId;
import com.huawei.android.emcom.HwErrorCodeParseUtil;
import com.huawei.android.net.wifi.WifiManagerEx;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.adapter.connection.BusinessParallelManager;
import com.huawei.pcassistant.adapter.connection.ConflictControlManager;
import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;
import com.huawei.pcassistant.adapter.connection.SuspendTaskObject;
import com.huawei.pcassistant.adapter.continuity.BusinessType;
import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.dft.FailInfo;
import com.huawei.pcassistant.adapter.dft.RadarTableManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.SinkConnectionHandler;
import com.huawei.pcassistant.collaboration.garnetor.GarneTorEvent;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.collaboration.util.bdreport.CollaborationBussinessType;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.continuity.ui.OneHopConnectActivity;
import com.huawei.pcassistant.continuity.ui.showview.DialogViewManager;
import com.huawei.pcassistant.continuity.veldalin.VeldaLin;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.projection.NfcData;

import sharescreen.HandoffShareScreenManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import app.handoff11.AppLogger;
import notify.ConnectNotifier;

import app.handoff12.CastFeatures;
import app.handoff12.HandoffConnMgr;
import app.handoff12.HandoffThread;
import app.handoff12.OneHopNfcData;

import app.trigger.TriggerManager;

import app.handoff15.CfbEncryptor;
import app.handoff15.DialogUtils;
import app.handoff15.IConnectUtils;
import iconnect.PcDeviceInfoManager;

import org.json.JSONException;
import org.json.JSONObject;

import handoff5.ParcelDispatchTask;
import handoff5.HandoffSessionHolder;

import app.device.HandoffUtils;

import util.CommUtils;
import util.HandoffRadioUtil;
import util.HandoffSecurity;
import util.HexUtils;
import util.LogUtils;
import util.MessageData;

import app.handoff.model.PairDevice;

import nfc.BaseStore;

import handoff4.PadCommonUtils;

import app.garnetor.GarneTorExceptionHandler;
import app.garnetor.GarneTorManager;

import app.onehop.AppLifeManager;
import app.onehop.DeviceDataUtils;

import app.onehop2.ContinuityManager;
import app.onehop2.OneHopViewManager;

import app.handoff.dfx.BdReporter;
import app.handoff.dfx.ConnectionDfxEntry;
import app.handoff.dfx.ConnectionInfo;
import app.handoff.dfx.HandoffBdReport;
import app.handoff.dfx.NcDfxReporter;

import handoff.dfx.DfxManager;
import handoff.dfx.DfxReporter;

import handoff7.ScreenStatusManager;
import handoff7.SysStateManager;
import handoff7.UsbTetherMonitor;

import app.handoff.session2.HandoffDeviceSession;
import app.handoff.session2.PhoneHandoffSession;

import handoff.security.HiChainManager;

import belnevex.BelneVexChannel;
import belnevex.BelneVexManager;

import handoff11.OnehopChannelAdapter;

import handoff10.BluetoothAccepter;
import handoff10.HandoffWifiAccepter;
import pairing.RetryPolicy;

import app.ble.BleUuids;

import app.projection.device.OneHopDeviceStatus;

import handoff.betaclub.BetaClubManager;

import handoff.pin.PinConnManager;

import watch.HandoffNfcShareHwWatch;

import handoff.sdk.HandoffAppRegistry;

import bluetooth.selrario.SpeakerLaunchAppInfo;

import app.selrario.data.BluetoothSelraRioData;
import app.selrario.data.WifiSelraRioData;

import app.session.SessionServerManager;
import com.huawei.hwddmp.sessionservice.SessionService;

import handoff.transfer.TransferStation;

import app.veldalin.HandoffManager;
import app.veldalin.VeldaLinManager2;
import app.veldalin.OneHopServiceBinder;

import handoff.single.SingleConnectManager;

public class CloseRangeListenerService extends Service {
    public static final int DEFAULT_CODE = 0;

    /** 1 while the service runs (between onCreate and onDestroy), else 0. */
    public static volatile int serviceState = 0;
    private static final String TAG = "Handoff-CloseRangeListenerService";

    /**
     * A MSGTYPE_CONNECT message carries the connect Intent in obj. MSGTYPE_SERVICE_CALLBACK is
     * sent empty by mainServiceConnection once the manager is bound, and resumes a pairing that
     * was parked with waitingForBind. messageHandler only logs any other code.
     */
    private static final int MSGTYPE_CONNECT = 1;
    private static final int MSGTYPE_SERVICE_CALLBACK = 3;

    /**
     * Window measured from lastConnectTime after which isRetryExpired reports expiry, whatever
     * retries remain: 30 * 1000 = 30000 ms.
     */
    private static final int CONNECT_TIMEOUT_MILLISECONDS = 30 * 1000;

    /**
     * PC connect intent held while mainService is unbound.
     * mainServiceConnection.onServiceConnected hands it to TriggerManager and clears it, so each
     * held intent is delivered at most once.
     */
    public Intent pendingIntent;
    /**
     * Assigned only in onCreate on non-TV devices and stays null on TV, which is why onDestroy
     * tests it before removing the session server.
     */
    public TransferStation transferStationConnector;

    /**
     * Held around most reads and writes of lastPairedDevice and waitingForBind. These are written
     * by the binder callbacks, by the handler and by the pairing methods, and clearPairState
     * resets both under it.
     */
    public final Object stateLock = new Object();
    /**
     * Set when a pairing could not run because mainService was null. The MSGTYPE_SERVICE_CALLBACK
     * branch of messageHandler tests and clears it under stateLock, so the parked pairing is
     * resumed once.
     */
    public boolean waitingForBind = false;

    /**
     * Reassigned on every NDEF_DISCOVERED intent of the target MIME type, and null when parsing
     * fails. The device-type branches read it right after it is set.
     */
    public OneHopNfcData nfcOneHopData = null;

    /**
     * HandoffConnMgr taken from MainService's binder. It is null until onServiceConnected and
     * again after onServiceDisconnected. Pairing, NFC and cancel paths test it to choose between
     * acting at once and binding first.
     */
    public HandoffConnMgr mainService = null;
    /**
     * NFC record waiting for registerNfcService. It is built either from parsed OneHopNfcData
     * (device type 2) or from a raw NDEF tag payload, and a failed tag parse overwrites it with
     * null.
     */
    public BaseStore nfcData = null;

    /**
     * Target of the current or most recent pairing. rePairPc retries it, the service callback
     * message resumes it, and onWaitUserConfirmStatus reads its pairType.
     */
    public PairDevice lastPairedDevice = null;

    /**
     * True while an iConnect bind is in flight, so bindIConnectService does not issue a second
     * bind. It is cleared when the connection arrives or when the bind call fails.
     */
    public boolean iConnectBinding = false;
    /**
     * Non-null while iConnect is connected. Forwarders call iConnect directly when it is set;
     * otherwise they park their data in a pending field and bind.
     */
    public IBinder iConnectBinder = null;

    // True once a bind has been requested, so onDestroy unbinds even while pending or disconnected.
    private boolean mainServiceBindRequested = false;
    private boolean iConnectBindRequested = false;

    /**
     * When iConnect connects, at most one of these three is replayed, tested in the order NFC
     * data, QR request, device info. All three are then set back to null.
     */
    public BaseStore pendingNfcData = null;
    public MessageData pendingDeviceInfo = null;
    public PendingConnectRequest pendingConnectRequest = null;

    /**
     * Created in onCreate on non-TV devices and released in onDestroy. onCreate, onDestroy and the
     * first group of sink actions in onStartCommand access it inside
     * synchronized(SinkConnectionHandler.class).
     */
    public SinkConnectionHandler sinkConnectionManager = null;

    public boolean connectRequested = false;
    /**
     * Wall-clock milliseconds of the latest non-PC connect request. It is the start of the
     * 30-second window that isRetryExpired checks.
     */
    public long lastConnectTime = 0L;

    // -1 until the retry budget is loaded for the current connection
    public int remainRetryTimes = -1;

    public ServiceConnection mainServiceConnection = new ServiceConnection() {
        // Accepts only a HandoffConnManager.HandoffBinder. Any other binder, or a binder whose
        // getConnMgr gives null, clears the pair state instead of starting work, so a later
        // MSGTYPE_SERVICE_CALLBACK finds waitingForBind false and does nothing.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof HandoffConnManager.HandoffBinder) {
                HandoffConnManager.HandoffBinder connAction = (HandoffConnManager.HandoffBinder) service;
                CloseRangeListenerService.this.mainService = connAction.getConnMgr();
                LogUtils.logInfo(TAG, TextHelper.startBuilder("ServiceConnection ")
                        .append(CloseRangeListenerService.this.mainService).toString());
                CloseRangeListenerService listenerService = CloseRangeListenerService.this;
                HandoffConnMgr connMgr = listenerService.mainService;
                if (connMgr != null) {
                    // Installs mainServiceCallback as the manager's UI receiver, then flushes the
                    // parked work in order. First registerNfcService handles any NFC data stored
                    // in nfcData, then the resume message is queued for a waitingForBind pairing,
                    // then a parked PC connect intent goes to TriggerManager.
                    connMgr.mSrvReceiverUi = listenerService.mainServiceCallback;
                    listenerService.registerNfcService();
                    CloseRangeListenerService.this.messageHandler.sendEmptyMessage(MSGTYPE_SERVICE_CALLBACK);
                    if (CloseRangeListenerService.this.pendingIntent != null) {
                        TriggerManager.getInstance().onStartIntent(CloseRangeListenerService.this.pendingIntent);
                        CloseRangeListenerService.this.pendingIntent = null;
                    }
                } else {
                    clearPairState(listenerService);
                }
                return;
            }
            String message = TextHelper.startBuilder("ServiceConnection error,reason:IBinder interface is error")
                    .append(CloseRangeListenerService.this.mainService).toString();
            Log.e(TAG, message);
            clearPairState(CloseRangeListenerService.this);
        }

        // Detaches the UI receiver, drops the manager and clears the pair state. After this the
        // next pairing attempt sees mainService null and binds again.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            LogUtils.logInfo(TAG, "onServiceDisconnected " + name);
            CloseRangeListenerService listenerService = CloseRangeListenerService.this;
            listenerService.mainService.mSrvReceiverUi = null;
            listenerService.mainService = null;
            clearPairState(listenerService);
        }
    };

    /**
     * Static so the anonymous callbacks can pass the outer instance explicitly. It forgets the
     * pair target and cancels any pending resume in one critical section, so the handler cannot
     * see one field reset without the other.
     */
    public static void clearPairState(CloseRangeListenerService service) {
        synchronized (service.stateLock) {
            service.lastPairedDevice = null;
            service.waitingForBind = false;
        }
    }

    /**
     * The two message kinds share one handler. MSGTYPE_CONNECT turns a connect Intent into a
     * PairDevice and starts pairing according to DETECT_TYPE. MSGTYPE_SERVICE_CALLBACK resumes a
     * pairing that was parked until the main service bound.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            int what = message.what;
            if (what != MSGTYPE_CONNECT) {
                if (what != MSGTYPE_SERVICE_CALLBACK) {
                    String log = TextHelper.startBuilder("handleMessage unknown ").append(message.what).toString();
                    Log.w(TAG, log);
                } else {
                    // Test-and-clear under the lock makes the resume run at most once, even if
                    // several callback messages are queued before it runs.
                    synchronized (CloseRangeListenerService.this.stateLock) {
                        CloseRangeListenerService listenerService = CloseRangeListenerService.this;
                        if (!listenerService.waitingForBind) {
                            return;
                        }
                        listenerService.waitingForBind = false;
                    }
                    LogUtils.checkModuleLoggable(TAG);
                    CloseRangeListenerService listenerService = CloseRangeListenerService.this;
                    PairDevice lastDevice = listenerService.lastPairedDevice;
                    // A nearby-capable target, where supportNearby is set only by
                    // processPairPadGarnetor, is given to the pair connection manager with the
                    // same steps as that method's bound branch. Any other target re-runs
                    // processPairPc through rePairPc.
                    if (lastDevice != null && lastDevice.supportNearby) {
                        // main service is ready now, continue the pending nearby pairing
                        HandoffPairConnManager.InstanceHolder.INSTANCE.pairDevice = lastDevice;
                        HandoffSessionHolder.Instance.instance.bindMainServiceTime = SystemClock.elapsedRealtime();
                        BusinessParallelManager.InstanceHolder.INSTANCE.notifyTaskNodeState(
                                SuspendTaskObject.TaskNode.MAIN_SERVICE_INIT_FINISH, true);
                        LogUtils.logInfo(TAG, "phone pad garnetor syratec connect");
                    } else {
                        listenerService.rePairPc();
                    }
                }
            } else {
                Object obj = message.obj;
                if (obj instanceof Intent) {
                    CloseRangeListenerService listenerService = CloseRangeListenerService.this;
                    Intent intent = (Intent) obj;
                    byte[] randomKey = null;
                    PairDevice parsedDev;
                    if (intent == null) {
                        Log.e(TAG, "parseRemoteDeviceValue is error,Reason:intent is null");
                        parsedDev = null;
                    } else {
                        // DEVICE_ID carries the encrypted BR MAC. Without it no PairDevice is
                        // built, and the whole message is skipped, reporting included.
                        String encryptedMac = intent.getStringExtra("DEVICE_ID");
                        if (encryptedMac != null) {
                            parsedDev = new PairDevice();
                            parsedDev.brMac = HandoffUtils.decrypt(encryptedMac);
                            String moduleId = parsedDev.modelId = intent.getStringExtra("DEVICE_MODULE_ID");
                            String subModelId = parsedDev.subModelId =
                                    intent.getStringExtra("DEVICE_SUB_MODEL_ID");
                            parsedDev.deviceName = intent.getStringExtra("DEVICE_NAME");
                            // fromAccount is true only when DETECT_TYPE is 7, the same value the
                            // switch below groups with type 3.
                            parsedDev.fromAccount = intent.getIntExtra("DETECT_TYPE", -1) == 7;
                            // deviceType becomes 2 for secondary models. PC models get 1 and also
                            // record their model in PcDeviceInfoManager, computed from model and
                            // sub-model. Any other model keeps PairDevice's default type.
                            if (DeviceDataUtils.isSecondaryDevice(parsedDev.modelId)) {
                                parsedDev.deviceType = 2;
                            } else if (DeviceDataUtils.isPc(parsedDev.modelId)) {
                                PcDeviceInfoManager.getInstance(listenerService).deviceModel =
                                        String.valueOf(DeviceDataUtils.getDeviceType(moduleId, subModelId));
                                parsedDev.deviceType = 1;
                            } else {
                                LogUtils.logInfo(TAG, "current dev is not PC and PAD");
                            }
                        } else {
                            Log.w(TAG, "MESSAGE_CONNECT null encryptMac");
                            parsedDev = null;
                        }
                    }
                    if (parsedDev != null) {
                        // For detect type 5, DEVICE_TYPE overrides deviceType before it is passed
                        // to EmcomConnectManager. The case 5 branch below assigns it again after
                        // pairing starts.
                        int detectType = intent.getIntExtra("DETECT_TYPE", -1);
                        if (detectType == 5) {
                            parsedDev.deviceType = intent.getIntExtra("DEVICE_TYPE", -1);
                        }
                        EmcomConnectManager.getInstance().setDetectInfo(parsedDev.deviceType, detectType);
                        BusinessType type = BusinessType.DEFAULT;
                        // A missing IS_BUSINESS_CONTINUE falls back to the DEFAULT type, so
                        // businessContinue becomes false. Any other value sets the business type
                        // and makes businessContinue true.
                        int isContinue = intent.getIntExtra("IS_BUSINESS_CONTINUE", type.getType());
                        ContinuityManager.getInstance().setBusinessType(isContinue);
                        ContinuityManager.getInstance().businessContinue = isContinue != type.getType();
                        // Per-request reset: the user API flag, the connect fail count and the
                        // state machine's connect state start from zero for each connect message,
                        // before any branch can set them again.
                        IConnectUtils.useUserApi = false;
                        AppLogger.connectFailCount = 0;
                        GarnetorDeviceStateMachine.getInstance(listenerService).connectState = 0;
                        TextHelper.logDebugBuilderInt(TextHelper.buildStringIntString("handleMessage MESSAGE_CONNECT detectType ",
                                detectType, "deviceType "), parsedDev.deviceType, TAG);
                        // Each case fills deviceId and pairType from the extras its detect type
                        // carries before pairing. Cases 1, 2, 3, 4 and 7 also set GarneTorManager
                        // state to 2. Other values, including a missing DETECT_TYPE (-1), pair
                        // nothing, but the reporting after the switch still runs.
                        switch (detectType) {
                            case 1:
                                GarneTorManager.getInstance().state = 2;
                                // The SN hash extra is rendered by HandoffSecurity.toHex with
                                // length 8. pairType 3 and the single-device flag are stored with
                                // it.
                                parsedDev.deviceId = HandoffSecurity.toHex(intent.getByteArrayExtra("DEVICE_SN_HASH"), 8);
                                parsedDev.pairType = 3;
                                parsedDev.singleDevice = intent.getBooleanExtra("IS_SINGLE_DEVICE", false);
                                listenerService.setPairTarget(parsedDev);
                                break;
                            case 2: {
                                GarneTorManager.getInstance().state = 2;
                                try {
                                    randomKey = intent.getByteArrayExtra("RANDOM_KEY");
                                } catch (ArrayIndexOutOfBoundsException e) {
                                    String log = TextHelper.startBuilder("parseValueToProcess DETECT_TYPE_BLUETOOTH e:")
                                            .append(e.getMessage()).toString();
                                    Log.e(TAG, log);
                                }
                                // Only a 6-byte RANDOM_KEY is accepted. A null key, or one of any
                                // other length, logs an error and leaves the device unpaired,
                                // while the reports below still run.
                                if (randomKey != null && randomKey.length == 6) {
                                    // device id is the 6-byte key left-padded to 8 bytes
                                    byte[] deviceId = new byte[8];
                                    deviceId[0] = 0;
                                    deviceId[1] = 0;
                                    System.arraycopy(randomKey, 0, deviceId, 2, 6);
                                    parsedDev.deviceId = HandoffSecurity.toHex(deviceId, 8);
                                    parsedDev.pairType = 4;
                                    // Secondary models replace the MAC decrypted from DEVICE_ID
                                    // with the decrypted BT_MAC extra before pairing.
                                    if (DeviceDataUtils.isSecondaryDevice(parsedDev.modelId)) {
                                        parsedDev.brMac = HandoffUtils.decrypt(intent.getStringExtra("BT_MAC"));
                                    }
                                    listenerService.setPairTarget(parsedDev);
                                    break;
                                }
                                Log.e(TAG, "randomKey is null");
                                break;
                            }
                            case 3:
                            case 7: {
                                GarneTorManager.getInstance().state = 2;
                                byte[] key = intent.getByteArrayExtra("RANDOM_KEY");
                                String version = intent.getStringExtra("PC_CLIENT_VERSION");
                                // Types 3 and 7 render RANDOM_KEY with length 16, use pairType 1
                                // and keep PC_CLIENT_VERSION on the device for the pairing.
                                parsedDev.deviceId = HandoffSecurity.toHex(key, 16);
                                parsedDev.pairType = 1;
                                parsedDev.clientVersion = version;
                                listenerService.setPairTarget(parsedDev);
                                break;
                            }
                            case 4:
                                GarneTorManager.getInstance().state = 2;
                                // pairType 5 is the value processPairPc routes to message 66
                                // instead of the Bluetooth address check. The connect retry
                                // counter restarts here.
                                parsedDev.pairType = 5;
                                AppLogger.connectRetryCount = 0;
                                listenerService.setPairTarget(parsedDev);
                                break;
                            case 5: {
                                int deviceType = intent.getIntExtra("DEVICE_TYPE", -1);
                                LogUtils.logInfo(TAG, "DETECT_TYPE_GARNETOR deviceType : " + deviceType);
                                // Device type 2 or 8 goes through processPairPadGarnetor with
                                // pairType 6. Type 1 pairs directly with pairType 6 and the user
                                // API flag set. Any other type only logs. The final assignment
                                // keeps DEVICE_TYPE on the device whichever branch ran.
                                if (PadCommonUtils.isTypeTwoOrEight(deviceType)) {
                                    listenerService.processPairPadGarnetor(parsedDev, intent, 6);
                                } else if (deviceType == 1) {
                                    IConnectUtils.useUserApi = true;
                                    parsedDev.pairType = 6;
                                    listenerService.setPairTarget(parsedDev);
                                    AppLogger.subTag(intent, null);
                                } else {
                                    Log.e(TAG, "unknow device type do nothing");
                                }
                                parsedDev.deviceType = deviceType;
                                break;
                            }
                            case 8:
                                // Detect type 8 always takes the pad path with pairType 7,
                                // whatever DEVICE_TYPE says.
                                listenerService.processPairPadGarnetor(parsedDev, intent, 7);
                                break;
                            default:
                                break;
                        }
                        // Stage 3 is advanced unless a detect type 5 or 8 request uses nearby
                        // connect. supportNearbyConnect is assigned only in processPairPadGarnetor.
                        if (detectType != 5 && detectType != 8 || !parsedDev.supportNearby) {
                            RadarTableManager.InstanceHolder.INSTANCE.advanceStage(3);
                        }
                        // record connect offer dfx event, scene and trigger type
                        NcDfxReporter.handleNcDfxBeginEvent(NcDfxReporter.getScenario(),
                                NcDfxReporter.parseTriggerType(detectType));
                        HandoffBdReport.setRemotePackage(CommUtils.getLocalBtMac(listenerService.getApplicationContext()));
                        // Secondary devices (type 2) report their MAC through DftReporter. For the
                        // rest, an active connection entry is queued as message 69 on BdReporter's
                        // handler; if that handler is null it is only reinitialised, and the entry
                        // is not resent.
                        if (parsedDev.deviceType == 2) {
                            String deviceMac = parsedDev.brMac;
                            DftReporter dftReporter = DftReporter.InstanceHolder.INSTANCE;
                            dftReporter.remoteUuid = deviceMac;
                            dftReporter.reportUuidBeforeConnect();
                        } else {
                            LogUtils.logInfo("Handoff-BDReportUtil", "reportStartConnection.");
                            synchronized (HandoffBdReport.connectionLock) {
                                if (HandoffBdReport.connectionEntry != null && HandoffBdReport.connectionActive) {
                                    BdReporter.getInstance();
                                    ConnectionDfxEntry entry = HandoffBdReport.connectionEntry;
                                    if (entry == null) {
                                        Log.e("Handoff-BDReporter", "reportConnectionPhoneMacEvent...entry null");
                                    } else {
                                        Handler reportHandler = BdReporter.reportHandler;
                                        if (reportHandler != null) {
                                            reportHandler.obtainMessage(69, entry).sendToTarget();
                                        } else {
                                            Log.e("Handoff-BDReporter",
                                                    "reportConnectionPhoneMacEvent...sReportHandler is null");
                                            BdReporter.initReportHandler();
                                        }
                                    }
                                }
                            }
                        }
                        // record connect status dfx event
                        DfxReporter.getInstance().enabled = true;
                        DfxReporter.getInstance().reportPhoneConnectionStatistics(0);
                    }
                } else {
                    Log.e(TAG, "msg.obj is not Intent class");
                }
            }
        }
    };

    /**
     * Returns null for a null intent and otherwise always returns OneHopServiceBinder.getInstance
     * for the application context. The calling_module and called_module extras only decide which
     * session and channel objects are started first. On TV, two callers start the device session
     * and BelneVexManager. Elsewhere, only the near-field manager calling for BelneVex_Media
     * starts the phone session and attaches a channel adapter.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        if (intent == null) {
            return null;
        }
        String callingModule = intent.getStringExtra("calling_module");
        String calledModule = intent.getStringExtra("called_module");
        LogUtils.logInfo(TAG, "CALLING_MODULE:" + callingModule);
        if ("TV".equals(CommUtils.getDeviceType())) {
            if ("com.huawei.mediacenter".equals(callingModule)) {
                LogUtils.logInfo(TAG, "Service is called by media center.");
                HandoffDeviceSession.InstanceHolder.instance.connect(this);
                BelneVexManager.Holder.instance.init(this);
            }
            if ("com.huawei.systemserver.emcom.nearfieldonehop.NearFieldManager".equals(callingModule)
                    && calledModule != null && calledModule.contains("BelneVex_Media")) {
                LogUtils.logInfo(TAG, "Service is called by hicom.");
                HandoffDeviceSession.InstanceHolder.instance.connect(this);
                BelneVexManager.Holder.instance.init(this);
            }
        } else if ("com.huawei.systemserver.emcom.nearfieldonehop.NearFieldManager".equals(callingModule)
                && calledModule != null && calledModule.contains("BelneVex_Media")) {
            LogUtils.logInfo(TAG, "Service is called by hicom.");
            PhoneHandoffSession.InstanceHolder.instance.connect(this);
            BelneVexChannel channel = BelneVexChannel.InstanceHolder.instance;
            channel.deviceModuleFactory = (OnehopChannelAdapter) OnehopChannelAdapter.getChannelAdapter(channel.onehopDeviceListener).orElse(null);
        }
        // These two external callers only force GarneTorManager to be created before the binder is
        // returned.
        if ("com.huawei.controlcenter".equals(callingModule) || "com.huawei.fullscene.frame".equals(callingModule)) {
            LogUtils.logInfo(TAG, "Service is called by external apk.");
            GarneTorManager.getInstance();
        }
        // Marks the app context as bound. onUnbind sets it to false, and onRebind sets it back to
        // true.
        AppLifeManager.getInstance().updateContextState(this, true);
        return OneHopServiceBinder.getInstance(getApplicationContext());
    }

    /**
     * serviceState is set first so it reads 1 for the whole setup. All receiver, thread and
     * singleton setup is skipped on TV devices, so on TV transferStationConnector and
     * sinkConnectionManager stay null.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        serviceState = 1;
        if (!"TV".equals(CommUtils.getDeviceType())) {
            SysStateManager.getInstance().registerBluetoothReceiver(getApplicationContext());
            SysStateManager.getInstance().registerWifiReceiver(getApplicationContext());
            ScreenStatusManager.getInstance().register(getApplicationContext());
            DialogViewManager.getInstance();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.TETHER_STATE_CHANGED");
            // The receiver is kept in a static field so onDestroy can unregister the same object.
            // The registered flag guards onDestroy against unregistering it twice.
            registerReceiver(UsbTetherMonitor.stateReceiver = new UsbTetherMonitor.UsbTetherReceiver(), filter);
            UsbTetherMonitor.registered = true;
            LogUtils.logInfo("Handoff-UsbStateReceiver", "registerUsbReceiver success");
            GarneTorManager garneTorManager = GarneTorManager.getInstance();
            // The account thread is created once and kept in GarneTorManager, so a recreated service
            // reuses it.
            if (garneTorManager.handler == null) {
                HandlerThread thread = new HandlerThread("account-thread");
                thread.setUncaughtExceptionHandler(new GarneTorExceptionHandler());
                thread.start();
                garneTorManager.handler = garneTorManager.new GarneTorHandler(thread.getLooper(), this);
            }
            synchronized (SinkConnectionHandler.class) {
                if (sinkConnectionManager == null) {
                    sinkConnectionManager = new SinkConnectionHandler(getBaseContext());
                }
            }
            // The feature service is initialised only where it is supported, matching the same
            // check in onDestroy before release.
            if (OneHopDeviceStatus.isFeatureServiceSupported()) {
                FeatureServiceManager.getInstance().init(this);
            }
            TriggerManager.getInstance().init();
            LogUtils.logInfo(TAG, "into startTransferStationConnectSoft");
            (transferStationConnector = TransferStation.getInstance(getApplicationContext())).createSessionServer();
        }
        LogUtils.logInfo(TAG, "Service create");
    }

    /**
     * Teardown mirrors onCreate and the bind paths. Most steps test a flag, a null field or the
     * device type first, so they are skipped when the matching setup never ran.
     */
    @Override
    public final void onDestroy() {
        LogUtils.logInfo(TAG, "onDestroy executed");
        serviceState = 0;
        LogUtils.logInfo(TAG, "unbindMainService " + mainService);
        try {
            // Unbinds when the manager is present or a bind was requested, because a bind still in
            // flight has no manager yet. An IllegalArgumentException from a connection that was
            // never bound is logged and teardown continues.
            if (mainService != null || mainServiceBindRequested) {
                unbindService(mainServiceConnection);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, TextHelper.startBuilder("unbindMainService: unbindService exception: ").append(e.getMessage())
                    .append(" ").append(mainServiceConnection).toString());
        }
        // The iConnect connection is unbound whenever a binder exists or a bind was requested.
        // bindIConnectService clears the request flag itself when its bind call fails.
        if (iConnectBinder != null || iConnectBindRequested) {
            synchronized (this) {
                IConnectUtils.unbindIConnectService(this, iConnectServiceConnection);
            }
        }
        synchronized (SinkConnectionHandler.class) {
            SinkConnectionHandler handler = sinkConnectionManager;
            if (handler != null) {
                handler.unbindMainService();
                sinkConnectionManager = null;
            }
        }
        if (OneHopDeviceStatus.isFeatureServiceSupported()) {
            FeatureServiceManager.getInstance().release();
        }
        TriggerManager.getInstance().deInit();
        LogUtils.logInfo("Handoff - OneHopServiceBinder", "destroy");
        // Clears the binder singleton's listener and callbacks. Its state machine is torn down by
        // unbinding its message service, dropping the device, removing pending messages 4 and 5
        // and clearing the device map. Then the static instance and its context are set to null.
        if (OneHopServiceBinder.instance != null) {
            OneHopServiceBinder.instance.listener = null;
            synchronized (OneHopServiceBinder.LOCK) {
                if (OneHopServiceBinder.instance.callbackMap != null) {
                    OneHopServiceBinder.instance.callbackMap.clear();
                }
            }
            GarnetorDeviceStateMachine stateMachine = OneHopServiceBinder.stateMachine;
            if (stateMachine != null) {
                LogUtils.logInfo("Handoff PadGarnetorDeviceStateMachine", "onDestory");
                Context context = stateMachine.context;
                if (context != null && GarnetorDeviceStateMachine.msgService != null) {
                    context.unbindService(stateMachine.serviceConnection);
                }
                stateMachine.device = null;
                stateMachine.smHandler.removeMessages(4);
                stateMachine.smHandler.removeMessages(5);
                stateMachine.deviceMap.clear();
            }
            OneHopServiceBinder.instance.context = null;
            OneHopServiceBinder.instance = null;
        }
        if (HandoffManager.instance != null) {
            HandoffManager.instance = null;
        }
        VeldaLin.releaseResource();
        SysStateManager.getInstance().unregisterBluetoothReceiver(getApplicationContext());
        SysStateManager.getInstance().unregisterWifiReceiver(getApplicationContext());
        ScreenStatusManager screenStatusManager = ScreenStatusManager.getInstance();
        Context applicationContext = getApplicationContext();
        // The screen receiver is unregistered only when it exists and is marked registered. Both
        // fields are then reset, so the next register starts clean even if unregister threw.
        synchronized (screenStatusManager) {
            if (applicationContext == null) {
                Log.e("Handoff - ScreenStatusReceiver", "context is null");
            } else {
                BroadcastReceiver receiver = screenStatusManager.screenReceiver;
                if (receiver == null) {
                    Log.e("Handoff - ScreenStatusReceiver", "receiver is null");
                } else if (!screenStatusManager.registered) {
                    Log.w("Handoff - ScreenStatusReceiver", "ScreenStatusReceiver don't register");
                } else {
                    try {
                        applicationContext.unregisterReceiver(receiver);
                    } catch (IllegalArgumentException e) {
                        LogUtils.logInfo("Handoff - ScreenStatusReceiver",
                                "unRegisterScreenStatusReceiver IllegalArgumentException");
                    }
                    screenStatusManager.screenReceiver = null;
                    screenStatusManager.registered = false;
                }
            }
        }
        // Unregistered only when onCreate marked it registered, which never happens on TV.
        if (UsbTetherMonitor.registered) {
            try {
                unregisterReceiver(UsbTetherMonitor.stateReceiver);
            } catch (IllegalArgumentException e) {
                AppLogger.info("Handoff-UsbStateReceiver", "unRegisterUsbReceiver IllegalArgumentException");
            }
            UsbTetherMonitor.registered = false;
        }
        // TV disconnects the device session from HiChain and releases BelneVexManager. Other
        // devices disconnect the phone session, detach the channel adapter set in onBind or the QR
        // path, and clear its modules.
        if ("TV".equals(CommUtils.getDeviceType())) {
            HandoffDeviceSession session = HandoffDeviceSession.InstanceHolder.instance;
            LogUtils.logInfo(HandoffDeviceSession.TAG, "DisConnect HiChain.");
            HiChainManager hiChainManager = session.hiChainConn;
            if (hiChainManager != null) {
                hiChainManager.disconnectHiChain(session.listener);
                session.isConnected = false;
            }
            BelneVexManager.Holder.instance.release();
        } else {
            PhoneHandoffSession session = PhoneHandoffSession.InstanceHolder.instance;
            LogUtils.logInfo(PhoneHandoffSession.TAG, "DisConnect HiChain.");
            HiChainManager hiChainManager = session.hiChainConn;
            if (hiChainManager != null) {
                hiChainManager.disconnectHiChain(session.listener);
            }
            BelneVexChannel channel = BelneVexChannel.InstanceHolder.instance;
            OnehopChannelAdapter channelAdapter = channel.deviceModuleFactory;
            if (channelAdapter != null) {
                channelAdapter.unregisterModule();
                channel.deviceModuleFactory = null;
            }
            channel.deviceModules.clear();
        }
        LogUtils.logInfo(TAG, "into deInitTransferStationServer");
        // Present only on non-TV devices. It unbinds the transfer service and removes the session
        // server that onCreate created.
        TransferStation station = transferStationConnector;
        if (station != null) {
            LogUtils.logInfo("Handoff-TransferStation", "into deinit");
            station.unbindTransferService();
            station.mIsSessionServerCreat = false;
            SessionService.removeSessionServer("com.huawei.pcassistant", "com.huawei.pcassistant.transfersation");
        }
        super.onDestroy();
    }

    @Override
    public final void onRebind(Intent intent) {
        LogUtils.logInfo(TAG, "onRebind");
        AppLifeManager.getInstance().updateContextState(this, true);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind
     * again. onRebind then marks the context as bound once more.
     */
    @Override
    public final boolean onUnbind(Intent intent) {
        LogUtils.logInfo(TAG, "onUnbind");
        AppLifeManager.getInstance().updateContextState(this, false);
        return true;
    }

    public Object emptyToken = new Object() {
    };

    /**
     * QR-scan arguments kept while iConnect is unbound.
     * iConnectServiceConnection.onServiceConnected replays them as one notifyQrCodeScan call.
     */
    public static final class PendingConnectRequest {
        public String modelId;
        public String modelSubId;
        public String btAddress;
        public byte[] randomKey;
        public String version;
    }

    /**
     * What HandoffConnMgr reports while pairing: start, result and failure.
     */
    public interface ServiceUiCallback extends MainService.ServiceUiListener {
        void onPairStart(String devAddress);

        void onPairResult(int result, String devAddress, int deviceType);

        void onPairFailed(String devAddress, int result);
    }

    /**
     * The peer's answer to a pairing request.
     */
    public interface PairResultReceiver extends MainService.PairResultListener {
        void onPairResult(String devAddress, int result);
    }

    /**
     * This service's pairing listener. A pairing result is handled on the main thread by a
     * ParcelDispatchTask; answers and failures go to onRemotePairResponse. The pairing screen's
     * callbacks hear the same events.
     */
    public abstract class ServiceUiListener implements ServiceUiCallback, PairResultReceiver {
        public final CloseRangeListenerService outer = CloseRangeListenerService.this;

        @Override
        public void onPairStart(String devAddress) {
            LogUtils.logInfo(TAG, "onPairStart " + CommUtils.maskBtAddress(devAddress));
        }

        /**
         * HandoffConnManager's listeners are notified at once. The ParcelDispatchTask runs later,
         * when messageHandler reaches it.
         */
        @Override
        public void onPairResult(int result, String devAddress, int deviceType) {
            messageHandler.post(new ParcelDispatchTask(this, result, devAddress, deviceType, 1));
            HandoffConnManager.getInstance().notifyPairResult(devAddress, result);
        }

        /**
         * A failure and a peer answer take the same route: this listener's onRemotePairResponse
         * first, then HandoffConnManager's listeners.
         */
        @Override
        public void onPairFailed(String devAddress, int result) {
            onRemotePairResponse(devAddress, result);
            HandoffConnManager.getInstance().notifyRemotePairResponse(devAddress, result);
        }

        @Override
        public void onPairResult(String devAddress, int result) {
            onRemotePairResponse(devAddress, result);
            HandoffConnManager.getInstance().notifyRemotePairResponse(devAddress, result);
        }
    }

    /**
     * Concrete listener installed on HandoffConnMgr in mainServiceConnection. It maps remote pair
     * result codes to connect-state notices and reports. It also decides whether the user-confirm
     * notice is sent, from the last target's pair type.
     */
    public MainService.ServiceUiListener mainServiceCallback =
            new ServiceUiListener() {
                @Override
                public final void onRemotePairResponse(String devAddress, int result) {
                    LogUtils.logInfo(TAG, TextHelper.buildStringIntString("onRemotePairResponse result:", result, " dev:")
                            .append(CommUtils.maskBtAddress(devAddress)).toString());
                    // Result codes take these branches. -104 reports a pad sink reject. -15 is
                    // reported as a phone-PC timeout and a pair failure. -4 is handled as a user
                    // cancel. -3 and any other non-zero code end in the generic failure below. 0
                    // and 1 return without reporting.
                    if (result != -104) {
                        if (result != -15) {
                            if (result != -4) {
                                if (result != -3) {
                                    if (result == 0 || result == 1) {
                                        return;
                                    }
                                } else if (PadCommonUtils.isTypeTwoOrEight(app.handoff15.HandoffManager.getInstance()
                                        .getRemotePairedDevicesType(CloseRangeListenerService.this))) {
                                    // For -3 with a pad remote (type 2 or 8), the connect state
                                    // becomes 1 and a pad timeout is reported. While a PIN session
                                    // is active, only the connection type is reported; otherwise
                                    // it falls through to the generic failure.
                                    GarnetorDeviceStateMachine.getInstance(CloseRangeListenerService.this).connectState = 1;
                                    NcDfxReporter.handleNcDfxTimeOutEvent("phone-pad");
                                    if (PinConnManager.InstanceHolder.INSTANCE.isPinActive()) {
                                        HandoffBdReport.reportConnectionType(result);
                                        return;
                                    }
                                }
                                // A USB pairing (pairType 5) prepares the USB environment instead
                                // of calling notifyConnectFailed. Both routes then report the
                                // result as the connection type.
                                CloseRangeListenerService listenerService = CloseRangeListenerService.this;
                                if (listenerService.mainService.mPairType == 5) {
                                    AppLogger.notifyPrepareUsbEnv(devAddress);
                                } else {
                                    AppLogger.notifyConnectFailed(listenerService, devAddress);
                                }
                                HandoffBdReport.reportConnectionType(result);
                            } else {
                                // No cancel notice is sent when the same account and the user API
                                // are in use. Otherwise the PC state 2 notice goes out only when
                                // confirmDeviceChange is 0. The cancel is always reported as -4,
                                // and phone-PC remotes also log a sink reject.
                                if (GarneTorManager.getInstance().isSameAccount() && IConnectUtils.useUserApi) {
                                    LogUtils.logInfo("handoff-ConnectStateManager", "do not need to notifyUserCancelConnect");
                                } else {
                                    LogUtils.logInfo("handoff-ConnectStateManager", "notifyUserCancelConnect");
                                    if (AppLogger.confirmDeviceChange == 0) {
                                        AppLogger.notifyPcConnectState(2, devAddress);
                                    }
                                }
                                HandoffBdReport.reportConnectionType(-4);
                                if (app.handoff15.HandoffManager.getInstance()
                                        .getRemotePairedDevicesType(CloseRangeListenerService.this) == 1) {
                                    NcDfxReporter.handleNcDfxSinkRejectEvent("phone-pc");
                                }
                            }
                        } else {
                            if (app.handoff15.HandoffManager.getInstance()
                                    .getRemotePairedDevicesType(CloseRangeListenerService.this) == 1) {
                                NcDfxReporter.handleNcDfxTimeOutEvent("phone-pc");
                            }
                            if (CloseRangeListenerService.this.mainService.mPairType == 5) {
                                AppLogger.notifyPrepareUsbEnv(devAddress);
                            } else {
                                // A non-USB -15 sets the state machine to 13 when the business
                                // continues and to 6 otherwise, then notifies the failure.
                                int connectState = ContinuityManager.getInstance().businessContinue ? 13 : 6;
                                GarnetorDeviceStateMachine.getInstance(CloseRangeListenerService.this).connectState =
                                        connectState;
                                AppLogger.notifyConnectFailed(CloseRangeListenerService.this, devAddress);
                            }
                            HandoffBdReport.reportConnectionType(result);
                            // The end-to-end failure code combines the assistant subsystem id,
                            // offset 12 and the raw result through
                            // PadCommonUtils.getErrorCodeWithOffset.
                            int errorCode = PadCommonUtils.getErrorCodeWithOffset(
                                    HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(), 12, result);
                            HandoffBdReport.reportConnectionE2eFail(FailInfo.FailType.FAIL_TYPE_PAIR_FAIL, errorCode, 0);
                        }
                    } else if (PadCommonUtils.isTypeTwoOrEight(app.handoff15.HandoffManager.getInstance()
                            .getRemotePairedDevicesType(CloseRangeListenerService.this))) {
                        NcDfxReporter.handleNcDfxSinkRejectEvent("phone-pad");
                    }
                }

                // Pair types 1 and 5 skip the confirm notice, which is logged as the old version.
                // For other types, pad state 1 is sent only when confirmDeviceChange is 1, and
                // never when the same account and the user API are in use.
                @Override
                public final void onWaitUserConfirmStatus(String devAddress) {
                    CommUtils.maskBtAddress(devAddress);
                    LogUtils.checkModuleLoggable(TAG);
                    boolean needNotifyConfirmStatus;
                    synchronized (CloseRangeListenerService.this.stateLock) {
                        int lastPairedPairType = CloseRangeListenerService.this.lastPairedDevice.pairType;
                        needNotifyConfirmStatus = lastPairedPairType != 1 && lastPairedPairType != 5;
                    }
                    if (needNotifyConfirmStatus) {
                        if (GarneTorManager.getInstance().isSameAccount() && IConnectUtils.useUserApi) {
                            LogUtils.logInfo("handoff-ConnectStateManager", "do not need to notifyWaitUserConfirmStatus");
                        } else {
                            LogUtils.logInfo("handoff-ConnectStateManager", "notifyWaitUserConfirmStatus");
                            if (AppLogger.confirmDeviceChange == 1) {
                                AppLogger.notifyPadConnectState(1, devAddress);
                            }
                        }
                    } else {
                        LogUtils.logInfo(TAG, "mUiServiceReceiver : onWaitUserConfirmStatus is old version ! ");
                    }
                }
            };

    /**
     * Stores the binder and ends the in-flight flag before replaying. forwardDeviceInfo, called
     * during the replay, then sees iConnect as bound and calls it directly instead of parking the
     * data again.
     */
    public ServiceConnection iConnectServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.logInfo(TAG, "IConnect service conneced!");
            CloseRangeListenerService listenerService = CloseRangeListenerService.this;
            listenerService.iConnectBinder = service;
            listenerService.iConnectBinding = false;
            BaseStore pendingNfc = listenerService.pendingNfcData;
            if (pendingNfc != null) {
                listenerService.notifyNfcDiscovered(pendingNfc);
            } else if (listenerService.pendingConnectRequest != null) {
                Context applicationContext = listenerService.getApplicationContext();
                PendingConnectRequest request = CloseRangeListenerService.this.pendingConnectRequest;
                IConnectUtils.notifyQrCodeScan(applicationContext, request.modelId, request.modelSubId,
                        request.btAddress, request.randomKey, request.version);
            } else {
                MessageData deviceInfo = listenerService.pendingDeviceInfo;
                if (deviceInfo != null) {
                    listenerService.forwardDeviceInfo(deviceInfo);
                } else {
                    Log.e(TAG, "error reason : data is null.check it");
                }
            }
            // The pending fields are cleared only after the replay, since the replay reads them,
            // and clearing drops any other request parked at the same time.
            CloseRangeListenerService current = CloseRangeListenerService.this;
            current.pendingNfcData = null;
            current.pendingConnectRequest = null;
            current.pendingDeviceInfo = null;
        }

        // Only the binder is cleared. The in-flight flag is already false, so the next forward
        // parks its data and starts a new bind.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            LogUtils.logInfo(TAG, "IConnect service disconneced!");
            CloseRangeListenerService.this.iConnectBinder = null;
        }
    };

    /**
     * Returns early only when mainService is already set. The bind uses the base context and
     * mainServiceConnection, whose onServiceConnected sets mainService and flushes parked work.
     */
    public final void bindMainService() {
        if (mainService != null) {
            LogUtils.logInfo(TAG, "mService is already connected!(main service has binded) ");
            return;
        }

        LogUtils.logInfo(TAG, "start bind main service.");

        Intent intent = new Intent(getBaseContext(), MainService.class);
        mainServiceBindRequested = true;
        IConnectUtils.bindIConnectService(getBaseContext(), intent, mainServiceConnection);
    }

    /**
     * Binds the iConnect ConnectService by explicit package and class. If the bind call fails, the
     * connection is unbound and both flags are cleared, so a later call retries from scratch.
     */
    public final void bindIConnectService() {
        if (iConnectBinding) {
            LogUtils.logInfo(TAG, "Wait iConnect service connect");
            return;
        }

        LogUtils.logInfo(TAG, "Make sure iconnect service run");

        iConnectBinding = true;
        iConnectBindRequested = true;
        ServiceConnection connection = this.iConnectServiceConnection;
        LogUtils.logInfo("IConnectUtils", "bindIConnectService");
        Intent intent = new Intent("com.huawei.iconnect.START_SERVICE");
        intent.setClassName("com.huawei.iconnect", "com.huawei.iconnect.ConnectService");
        if (!IConnectUtils.bindIConnectService(this, intent, connection)) {
            Log.e(TAG, "Call bind service for iconnect failed!");
            IConnectUtils.unbindIConnectService(this, this.iConnectServiceConnection);
            iConnectBinding = false;
            iConnectBindRequested = false;
        }
    }

    /**
     * Handles NFC data once iConnect is bound. A secondary, non-single device on a
     * continuity-capable phone takes the temporary-business path and returns. Otherwise PC models
     * go to iConnect with the last flag false and secondary models with it true. For any model
     * that gets past the first branch, the masked hash and MAC are written to the connection
     * report.
     */
    public final void notifyNfcDiscovered(BaseStore nfcData) {
        LogUtils.logInfo(TAG, TextHelper.startBuilder("IConnectUtils.notifyNFCDiscovered: mac ")
                .append(CommUtils.maskBtAddress(nfcData.getBtMacAddress())).toString());

        ContinuityManager continuityManager = ContinuityManager.getInstance();
        boolean isHandoffContinuitySupport = continuityManager.isHandoffContinuitySupport();
        String partSn = null;
        // The continuity path runs only when all three tests hold; a single secondary device falls
        // through to the plain iConnect path below.
        if (isHandoffContinuitySupport && DeviceDataUtils.isSecondaryDevice((String) nfcData.modelId)
                && !SingleConnectManager.SingleConnectManagerHolder.INSTANCE.isRemoteSingleDevice((String) nfcData.subModelId)) {
            // An existing persistent connection blocks this temporary connection entirely; nothing
            // is sent or reported.
            if (!ConflictControlManager.SingletonHolder.INSTANCE.isAllowConnection(
                    ConflictControlManager.ConnectionBusinessType.TEMPORARY_BUSINESS_TYPE, null)) {
                Log.w(TAG, "persistent connection exist, ignore temporary connection");
                return;
            }
            NcDfxReporter.scenarioType = 2;
            continuityManager.setBusinessType(BusinessType.VIDEO.getType());
            // The connect activity opens only when continuity is not already connected, the
            // business continues and the tag has a non-empty MAC. The NFC data is set as the view
            // manager's callback first, so it is in place before the activity starts.
            if (continuityManager.connected) {
                Log.w("HandoffContinuityManager", "handoff continuity is started.");
            } else if (!continuityManager.businessContinue) {
                LogUtils.logInfo("HandoffContinuityManager", "startConnect not business continue");
            } else {
                OneHopViewManager viewManager = OneHopViewManager.getInstance();
                viewManager.callback = nfcData;
                String btMacAddress = nfcData.getBtMacAddress();
                if (btMacAddress != null && !btMacAddress.isEmpty()) {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClass(viewManager.context, OneHopConnectActivity.class);
                    intent.setAction("com.huawei.pcassistant.ACTION_CONNECT");
                    try {
                        viewManager.context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("OnehopViewManager", "startActivityApi ActivityNotFoundException");
                    }
                } else {
                    Log.e("OnehopViewManager", "btMacAddress is null");
                }
            }
            return;
        }

        if (DeviceDataUtils.isPc((String) nfcData.modelId)) {
            NcDfxReporter.scenarioType = 1;
            IConnectUtils.notifyNfcDiscovered(this, (String) nfcData.modelId, (String) nfcData.subModelId,
                    nfcData.getBtMacAddress(), nfcData.getHash(), false);
        }

        if (DeviceDataUtils.isSecondaryDevice((String) nfcData.modelId)) {
            IConnectUtils.notifyNfcDiscovered(this, (String) nfcData.modelId, (String) nfcData.subModelId,
                    nfcData.getBtMacAddress(), nfcData.getHash(), true);
            LogUtils.logInfo(TAG, "pad notifyIConnectNFCDiscovered.");
        }

        ConnectionDfxEntry dfxEntry = HandoffBdReport.getConnectionEntry();
        byte[] hash = nfcData.getHash();
        // With a 32-byte hash the hex string has 64 characters. Characters 4 to 59 are kept
        // between two **** marks, giving 56 visible characters. A shorter string leaves snString
        // null.
        String tmpStr = HexUtils.bytesToHex(hash, hash.length).replace(" ", "");
        // keep only the middle part of the serial string, masking both ends
        if (tmpStr != null && tmpStr.length() >= 64) {
            partSn = TextHelper.startBuilder("****").append(tmpStr.substring(4, tmpStr.length() - 4)).append("****")
                    .toString();
        } else {
            Log.w("Handoff-CommUtils", "getPartSnString: snString is null");
        }
        dfxEntry.snString = partSn;
        HandoffBdReport.getConnectionEntry().remoteMac = CommUtils.maskMacString(nfcData.getBtMacAddress());
    }

    /**
     * With iConnect bound, the tag is reported as an NFC discovery with sub-model FF, the MAC from
     * extra 3 and the random from extra 20. Otherwise the data is parked and replayed by
     * iConnectServiceConnection.
     */
    public final void forwardDeviceInfo(MessageData deviceInfo) {
        if (iConnectBinder != null) {
            boolean isHandoffSupported = CommUtils.startsWithRorS(
                    new String(deviceInfo.getTrimmedData(), StandardCharsets.UTF_8));
            // The model id and the last flag depend on whether the trimmed data, read as UTF-8,
            // passes CommUtils.startsWithRorS: 000051 with true if so, else 000005 with false.
            String modelId = isHandoffSupported ? "000051" : "000005";
            byte[] deviceRandom = deviceInfo.getExtraBytes(20);
            IConnectUtils.notifyNfcDiscovered(getApplicationContext(), modelId, "FF",
                    HexUtils.macToString(deviceInfo.getExtraBytes(3)), deviceRandom, isHandoffSupported);
            return;
        }
        pendingDeviceInfo = deviceInfo;
        bindIConnectService();
    }

    /**
     * Decrypts DEVICE_ID and passes the result, or null when the extra is missing, to the
     * manager's cancelConnect. Without a bound manager nothing is cancelled and only a warning is
     * logged.
     */
    public final void cancelConnect(Intent intent) {
        String encryptedMac = intent.getStringExtra("DEVICE_ID");
        String deviceMac;
        if (encryptedMac != null) {
            deviceMac = HandoffUtils.decrypt(encryptedMac);
        } else {
            Log.w(TAG, "onCancelConnect encryptMac == null");
            deviceMac = null;
        }

        HandoffConnMgr connMgr = mainService;
        if (connMgr != null) {
            connMgr.cancelConnect(deviceMac);
        } else {
            Log.w(TAG, "onCancelConnect mService == null");
        }
    }

    /**
     * Parses the trigger intent into MessageData, then dispatches on the trimmed data's hex code
     * or first character. Any branch that cannot use the data clears handled, which ends in an
     * unsupported notice. Invalid input returns before that, so it sends no notice.
     */
    public final void handleHiTagEvent(Intent hiTagIntent) {
        boolean handled = true;
        Optional<MessageData> extraInfo;
        if (hiTagIntent == null) {
            Log.w("OneHop-HiTagData", "null intent");
            extraInfo = Optional.empty();
        } else {
            byte[] deviceInfoBytes = AppLogger.getByteArrayExtra(hiTagIntent, "DeviceInfo");
            // Valid input needs DeviceInfo longer than one byte, a non-empty Source and an
            // ExtraInfo bundle. Failing any check gives an empty Optional.
            if (deviceInfoBytes != null && deviceInfoBytes.length > 1) {
                String source = CollaborationUtils.readStringExtra(hiTagIntent, "Source");
                if (TextUtils.isEmpty(source)) {
                    Log.w("OneHop-HiTagData", "invalid mSource");
                    extraInfo = Optional.empty();
                } else {
                    Bundle bundleExtra = hiTagIntent.getBundleExtra("ExtraInfo");
                    if (bundleExtra == null) {
                        Log.w("OneHop-HiTagData", "invalid extra information bundle");
                        extraInfo = Optional.empty();
                    } else {
                        MessageData data = new MessageData(deviceInfoBytes, source, bundleExtra);
                        // Only the info bytes in hex, the source tag and the extra keys are
                        // logged, never the extra values.
                        StringBuilder builder = new StringBuilder(80);
                        builder.append("device info:");
                        byte[] info = data.data;
                        builder.append(HexUtils.bytesToHexCompact(info, info.length));
                        builder.append(" source:");
                        builder.append(data.tag);
                        builder.append(" typeList:");
                        for (String key : data.extras.keySet()) {
                            builder.append(" ");
                            builder.append(key);
                        }
                        LogUtils.logInfo("OneHop-HiTagData",
                                TextHelper.startBuilder("print HiTag data, ").append(builder.toString()).toString());
                        extraInfo = Optional.of(data);
                    }
                }
            } else {
                Log.w("OneHop-HiTagData", "invalid mDeviceInfo");
                extraInfo = Optional.empty();
            }
        }
        if (!extraInfo.isPresent()) {
            return;
        }

        MessageData deviceInfo = extraInfo.get();
        byte[] trimmedHandoffTag = deviceInfo.getTrimmedData();
        String baseType = HexUtils.bytesToHexCompact(trimmedHandoffTag, trimmedHandoffTag.length);
        boolean isHandoffTag;
        if (!TextUtils.isEmpty(baseType)) {
            // Six fixed hex codes mark a sink tag, which goes to AppLogger.notifySink; its return
            // value becomes handled.
            switch (baseType) {
                case "00001C":
                case "00002E":
                case "00011E":
                case "00011F":
                case "000120":
                case "000121":
                    isHandoffTag = true;
                    break;
                default:
                    isHandoffTag = false;
                    break;
            }
        } else {
            isHandoffTag = false;
        }

        if (isHandoffTag) {
            handled = AppLogger.notifySink(deviceInfo);
        } else {
            // Other tags are classified by the first character of the trimmed data read as UTF-8.
            // V or W goes to HandoffManager, T to the screen-share path, R or S to iConnect, X to
            // the sink, and 0-9 or A-J is dispatched by business id. Empty data and any other
            // character are unsupported.
            String prodId = new String(trimmedHandoffTag, StandardCharsets.UTF_8);
            LogUtils.logInfo(TAG, "prodId:" + prodId);
            if (!TextUtils.isEmpty(prodId)) {
                if (prodId.startsWith("V") || prodId.startsWith("W")) {
                    HandoffManager.getInstance(getApplicationContext()).handleNfcData(deviceInfo);
                } else if (!TextUtils.isEmpty(prodId) && prodId.startsWith("T")) {
                    HandoffShareScreenManager shareScreenManager = HandoffShareScreenManager.Holder.INSTANCE;
                    Context appContext = getApplicationContext();
                    byte[] prodIdArray = deviceInfo.getTrimmedData();
                    // Only the exact text T100 switches the Wi-Fi mode, by reflection on
                    // WifiManagerEx.setWifiMode with value 3005. Any reflection failure is logged
                    // and the share-screen handling continues.
                    if ("T100".equals(new String(prodIdArray, StandardCharsets.UTF_8))) {
                        LogUtils.logInfo("handoff-PcMonitorDeviceManager", "HuaShan device in");
                        if (appContext == null) {
                            Log.e("handoff-PcMonitorDeviceManager", "setWifiMode context is null!");
                        } else {
                            try {
                                LogUtils.logInfo("handoff-PcMonitorDeviceManager",
                                        "setWifiMode: " + WifiManagerEx.class
                                        .getDeclaredMethod("setWifiMode", Context.class, int.class)
                                        .invoke(WifiManagerEx.class, appContext.getApplicationContext(), 3005));
                            } catch (NoSuchMethodException | SecurityException | IllegalAccessException
                                    | InvocationTargetException | IllegalArgumentException e) {
                                Log.e("handoff-PcMonitorDeviceManager", "Exception occurred when setWifiMode.");
                            }
                        }
                    }
                    byte[] shareScreenFlag = deviceInfo.getExtraBytes(17);
                    boolean shareScreenFlagEnable;
                    if (shareScreenFlag.length == 0) {
                        Log.e("handoff-PcMonitorDeviceManager", "Can not read flags.");
                        shareScreenFlagEnable = false;
                    } else {
                        LogUtils.logInfo("handoff-PcMonitorDeviceManager",
                                TextHelper.startBuilder("flags: ").append(Arrays.toString(shareScreenFlag)).toString());
                        // Share screen is enabled when bit 4 of the first flag byte is set. For
                        // example 0x10 or 0x30 enable it and 0x0F does not; a missing extra
                        // disables it.
                        shareScreenFlagEnable = (shareScreenFlag[0] >> 4 & 1) == 1;
                    }
                    shareScreenManager.shareScreenEnabled = shareScreenFlagEnable;
                    byte[] accessoryTypeBytes = deviceInfo.getExtraBytes(21);
                    String accessoryType;
                    if (accessoryTypeBytes.length > 0) {
                        accessoryType = new String(accessoryTypeBytes, StandardCharsets.UTF_8);
                    } else {
                        accessoryType = "";
                    }
                    LogUtils.logInfo("handoff-PcMonitorDeviceManager", "deviceTypeId = " + accessoryType);
                    boolean needForward = false;
                    // Accessory type A02 goes to HandoffManager. Any other type, including an
                    // empty one, is forwarded to iConnect, and handled stays true either way.
                    if ("A02".equals(accessoryType)) {
                        HandoffManager.getInstance(appContext).handleNfcData(deviceInfo);
                    } else {
                        needForward = true;
                    }
                    if (needForward) {
                        forwardDeviceInfo(deviceInfo);
                    }
                } else if (CommUtils.startsWithRorS(prodId)) {
                    forwardDeviceInfo(deviceInfo);
                } else if (prodId.startsWith("X")) {
                    handled = AppLogger.notifySink(deviceInfo);
                } else {
                    char firstChar = prodId.charAt(0);
                    if (firstChar >= '0' && firstChar <= '9' || firstChar >= 'A' && firstChar <= 'J') {
                        Context appContext = getApplicationContext();
                        byte[] serviceIdBytes = deviceInfo.getExtraBytes(18);
                        ArrayList<Long> businessIds = new ArrayList<>();
                        if (serviceIdBytes.length == 0) {
                            Log.w("OneHop-OneHopDeviceAdapter", "invalid service id");
                        } else {
                            // each entry is a length byte followed by that many id bytes
                            ByteBuffer buffer = ByteBuffer.wrap(serviceIdBytes);
                            // A declared length past the end of the bytes throws
                            // BufferUnderflowException, which empties the list like an invalid
                            // length does.
                            try {
                                while (buffer.hasRemaining()) {
                                    int businessLength = buffer.get() & 0xff;
                                    // A length of 0 or more than 8 (more than a long holds)
                                    // discards every id parsed so far. For example, bytes 01 xx
                                    // give one one-byte id, 02 xx yy give one two-byte id, and 09
                                    // ... give none.
                                    if (businessLength > 8 || businessLength == 0) {
                                        LogUtils.logInfo("OneHop-OneHopDeviceAdapter", "invalid business length");
                                        businessIds.clear();
                                        break;
                                    }
                                    byte[] businessBytes = new byte[businessLength];
                                    buffer.get(businessBytes);
                                    businessIds.add(Long.valueOf(HandoffUtils.bytesToLong(businessBytes)));
                                }
                            } catch (IllegalArgumentException e) {
                                Log.e("OneHop-OneHopDeviceAdapter", "illegalArgumentException");
                                businessIds.clear();
                            } catch (BufferUnderflowException e) {
                                Log.e("OneHop-OneHopDeviceAdapter", "bufferUnderflowException");
                                businessIds.clear();
                            }
                        }
                        // Only the first id counts. Id 3 goes to HandoffManager, and any other id,
                        // or an empty list, is unsupported.
                        if (!businessIds.isEmpty()) {
                            long businessId = businessIds.get(0);
                            LogUtils.logInfo("OneHop-OneHopDeviceAdapter", "businessId is " + businessId);
                            if (businessId == 3L) {
                                HandoffManager.getInstance(appContext).handleNfcData(deviceInfo);
                            } else {
                                handled = false;
                            }
                        } else {
                            handled = false;
                        }
                    } else {
                        handled = false;
                    }
                }
            } else {
                handled = false;
            }
        }
        if (!handled) {
            CommUtils.notifyUnsupported("com.huawei.pcassistant.ACTION_UNSUPPORTED");
        }
    }

    /**
     * Always returns START_NOT_STICKY, so after the process is killed the system does not restart
     * the service just to deliver a null intent. A null intent or action returns early, and
     * unknown actions fall to the default branch and are ignored.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        AppLifeManager.getInstance().addDefaultFlag();
        if (intent == null) {
            Log.w(TAG, "onStartCommand null intent");
            return START_NOT_STICKY;
        }

        String type = intent.getAction();
        if (type == null) {
            Log.w(TAG, "onStartCommand null action");
            return START_NOT_STICKY;
        }

        StringBuilder builder = TextHelper.buildThreeStrings("action ", type, " HANDOFF_BUILD_TIME: ")
                .append(AppLogger.formatTime(1734573153613L)).append(" isNewArch ");
        boolean selraRioHandled = true;
        Log.w(TAG, builder.append(true).toString());
        switch (type) {
            case "com.huawei.associateassistant.ACTION_CANCEL_CONNECT":
            case "com.huawei.pcassistant.ACTION_SINK_CONNECT_DEVICE":
            case "com.huawei.pcassistant.PAD_ACTIVE_CONNECT_PC":
            case "com.huawei.pcassistant.ACTION_SINK_CLEAR_CONNECT":
                // The four sink actions go only to the sink handler, which is null on TV, so on TV
                // they are ignored.
                synchronized (SinkConnectionHandler.class) {
                    SinkConnectionHandler handler = sinkConnectionManager;
                    if (handler != null) {
                        handler.dispatchAction(intent);
                    }
                    break;
                }
            case "com.huawei.iconnect.action.DEVICE_UPDATE": {
                // While the connected device is in a continuing business, device updates are
                // ignored. Otherwise AppLogger.subTag receives the intent with the sink handler,
                // which can be null.
                HandoffConnMgr conn = HandoffConnMgr.getInstance();
                if (conn.isDeviceConnected(conn.mConnectedBtAddress) && ContinuityManager.getInstance().businessContinue) {
                    LogUtils.logInfo(TAG, "continuity businessType is connecting, ignore");
                    break;
                }
                AppLogger.subTag(intent, sinkConnectionManager);
                break;
            }
            case "com.huawei.iconnect.ACTION_CANCEL_CONNECT": {
                // Sink business intents go to the sink handler. Other cancels are reported and the
                // connection entry is recorded; PC cancels then go to TriggerManager, and all
                // others to cancelConnect.
                SinkConnectionHandler handler = sinkConnectionManager;
                if (handler != null && handler.isBusinessIntent(intent)) {
                    sinkConnectionManager.dispatchAction(intent);
                    break;
                }
                NcDfxReporter.handleNcDfxPhoneCancelEvent(NcDfxReporter.getScenario());
                ConnectionInfo.addConnection(HandoffBdReport.getConnectionEntry());
                if (DeviceDataUtils.isPc(intent.getStringExtra("DEVICE_MODULE_ID"))) {
                    TriggerManager.getInstance().onStartIntent(intent);
                    break;
                }
                cancelConnect(intent);
                break;
            }
            case "android.intent.action.VIEW": {
                Uri uri = intent.getData();
                if (uri == null) {
                    Log.w(TAG, "onQrCodeDiscovered uri is null");
                    break;
                }
                String modelType = getSecureUriParam(uri, "modeltype");
                boolean isBelneVex;
                // Model type 00000B or 00000A marks a TV QR code. devid, devname, modeltype and
                // pin must all be non-empty, otherwise the request stops with an error log.
                if (!TextUtils.isEmpty(modelType) && ("00000B".equals(modelType) || "00000A".equals(modelType))) {
                    isBelneVex = true;
                } else {
                    Log.w(TAG, "Not home vision request : model id is wrong.");
                    isBelneVex = false;
                }
                if (isBelneVex) {
                    String deviceId = getSecureUriParam(uri, "devid");
                    if (TextUtils.isEmpty(deviceId)) {
                        Log.e(TAG, "Tv deviceId is null.");
                        break;
                    }
                    String deviceName = getSecureUriParam(uri, "devname");
                    if (TextUtils.isEmpty(deviceName)) {
                        Log.e(TAG, "Tv deviceName is null.");
                        break;
                    }
                    String modelId = getSecureUriParam(uri, "modeltype");
                    if (TextUtils.isEmpty(modelId)) {
                        Log.e(TAG, "Tv modelId is null.");
                        break;
                    }
                    String pinCode = getSecureUriParam(uri, "pin");
                    if (TextUtils.isEmpty(pinCode)) {
                        Log.e(TAG, "Tv pinCode is null.");
                        break;
                    }
                    BelneVexChannel channel = BelneVexChannel.InstanceHolder.instance;
                    channel.deviceModuleFactory =
                            (OnehopChannelAdapter) OnehopChannelAdapter.getChannelAdapter(channel.onehopDeviceListener).orElse(null);
                    BelneVexChannel.InstanceHolder.instance.currentDeviceId = deviceId;
                    PhoneHandoffSession.InstanceHolder.instance.connect(this);
                    // brMac and tvDeviceId both take the devid value, and the PIN is carried in
                    // deviceId for the detect dialog, shown with type 5.
                    PairDevice device = new PairDevice();
                    device.tvDeviceId = deviceId;
                    device.brMac = deviceId;
                    device.deviceName = deviceName;
                    device.modelId = modelId;
                    // The dialog lays itself out by the TV's model type.
                    device.mLayoutType = modelId;
                    device.deviceId = pinCode;
                    DialogViewManager.getInstance().showDeviceDialog(device, 5);
                    LogUtils.logInfo(TAG, "Notify to show detect popup.");
                    break;
                }
                // QR codes that are not for a TV are handled only on phones; other device types
                // leave without the confirm report.
                if (!"PHONE".equals(CommUtils.getDeviceType())) {
                    break;
                }
                String version = getSecureUriParam(uri, "version");
                // A missing version or random parameter stops the request, but the confirm report
                // at the end still runs.
                if ("".equals(version)) {
                    Log.e(TAG, "MainActivityEx parse intent fail.");
                } else {
                    String randomIvKey = getSecureUriParam(uri, "random");
                    if (randomIvKey.equals("")) {
                        Log.e(TAG, "randomKey is null!");
                    } else {
                        String ivKey;
                        // The IV is the first 24 characters of random, but only when random is
                        // longer than 25 characters; otherwise the IV is empty and the request
                        // goes on.
                        if (randomIvKey.length() > 25) {
                            ivKey = randomIvKey.substring(0, 24);
                        } else {
                            String log = TextHelper.startBuilder("onQrcodeRequest,get randomIvKy failed,length:")
                                    .append(randomIvKey.length()).toString();
                            Log.e(TAG, log);
                            ivKey = "";
                        }
                        String urlString = uri.toString();
                        // The MAC parameter picks the call. s2 passes the IV with flag false, s3
                        // the IV with flag true, and otherwise s passes no IV. Each input and
                        // result is uppercased with the English locale, and a missing parameter
                        // gives an empty address that stops the request.
                        String btAddress;
                        if (urlString == null) {
                            Log.w(TAG, "null uri string");
                            btAddress = "";
                        } else if (urlString.contains("s2=")) {
                            LogUtils.checkModuleLoggable(TAG);
                            String encryptedMac = getSecureUriParam(uri, "s2");
                            if (!encryptedMac.equals("")) {
                                Locale locale = Locale.ENGLISH;
                                btAddress = CfbEncryptor.encryptHex(encryptedMac.toUpperCase(locale), ivKey, false)
                                        .toUpperCase(locale);
                            } else {
                                Log.e(TAG, "new version : btAddress is null!");
                                btAddress = "";
                            }
                        } else if (urlString.contains("s3=")) {
                            LogUtils.logInfo(TAG, "new version s3: new analysis of Bluetooth");
                            String encryptedMac = getSecureUriParam(uri, "s3");
                            if (!encryptedMac.equals("")) {
                                Locale locale = Locale.ENGLISH;
                                btAddress = CfbEncryptor.encryptHex(encryptedMac.toUpperCase(locale), ivKey, true)
                                        .toUpperCase(locale);
                            } else {
                                Log.e(TAG, "new version s3: btAddres is null!");
                                btAddress = "";
                            }
                        } else {
                            LogUtils.checkModuleLoggable(TAG);
                            String encryptedMac = getSecureUriParam(uri, "s");
                            if (!encryptedMac.equals("")) {
                                Locale locale = Locale.ENGLISH;
                                btAddress = CfbEncryptor.encryptHex(encryptedMac.toUpperCase(locale), null, false)
                                        .toUpperCase(locale);
                            } else {
                                Log.e(TAG, "old version : btAddres is null!");
                                btAddress = "";
                            }
                        }
                        if (!TextUtils.isEmpty(btAddress)) {
                            uri.getScheme();
                            CommUtils.maskBtAddress(btAddress);
                            LogUtils.checkModuleLoggable(TAG);
                            String oldTarget = app.handoff15.HandoffManager.getInstance().getLastPairedDeviceMacAddress(this);
                            // A QR code for a different device than the last paired one first
                            // announces and cancels the old target. A null old target still
                            // reaches cancelConnect when the manager is bound.
                            if (!btAddress.equalsIgnoreCase(oldTarget)) {
                                if (oldTarget != null) {
                                    // The old target is announced as disconnected through GarneTor
                                    // state while the user API is active. Otherwise it goes out as
                                    // pad or PC state 5 depending on confirmDeviceChange (1 or 0),
                                    // and any other value sends nothing.
                                    if (GarneTorManager.getInstance().isSameAccount() && IConnectUtils.useUserApi) {
                                        LogUtils.logInfo("handoff-ConnectStateManager", "do not need to notifyDisconnected");
                                        GarneTorManager.getInstance().reportAccountBtConnectEvent(this,
                                                GarneTorEvent.DISCONNECT_EVENT.getEventType(), oldTarget);
                                    } else {
                                        LogUtils.logInfo("handoff-ConnectStateManager", "notifyDisconnected");
                                        int confirmState = AppLogger.confirmDeviceChange;
                                        if (confirmState == 1) {
                                            AppLogger.notifyPadConnectState(5, oldTarget);
                                        } else if (confirmState == 0) {
                                            AppLogger.notifyPcConnectState(5, oldTarget);
                                        }
                                    }
                                }
                                HandoffConnMgr connMgr = mainService;
                                if (connMgr != null) {
                                    connMgr.cancelConnect(oldTarget);
                                }
                            }
                            // The key bytes come from the whole random value, not just its IV
                            // part.
                            byte[] randomKey = HexUtils.hexToBytes(randomIvKey);
                            String modelId = getSecureUriParam(uri, "modeltype");
                            // A missing model type defaults to 000005. A decimal value is
                            // zero-padded to six digits, for example 51 becomes 000051, and a
                            // non-numeric value is kept as given.
                            if (modelId.equals("")) {
                                modelId = "000005";
                            } else {
                                try {
                                    int parsedModelId = Integer.parseInt(modelId);
                                    modelId = String.format(Locale.ENGLISH, "%06d", Integer.valueOf(parsedModelId));
                                } catch (NumberFormatException e) {
                                    e.getLocalizedMessage();
                                    LogUtils.checkModuleLoggable(TAG);
                                }
                            }
                            String modelSubId = getSecureUriParam(uri, "modelsubtype");
                            // The sub-type is parsed as hex and rendered as two uppercase digits,
                            // for example a becomes 0A. A missing sub-type gives 00, and a non-hex
                            // value is kept as given.
                            if (modelSubId.equals("")) {
                                modelSubId = "00";
                            } else {
                                try {
                                    int parsedSubId = Integer.parseInt(modelSubId, 16);
                                    Locale locale = Locale.ENGLISH;
                                    modelSubId = String.format(locale, "%02x", Integer.valueOf(parsedSubId))
                                            .toUpperCase(locale);
                                } catch (NumberFormatException e) {
                                    e.getLocalizedMessage();
                                    LogUtils.checkModuleLoggable(TAG);
                                }
                            }
                            // Sent to iConnect now when bound. Otherwise it is parked as a
                            // PendingConnectRequest and replayed after bindIConnectService
                            // connects.
                            if (iConnectBinder != null) {
                                IConnectUtils.notifyQrCodeScan(getApplicationContext(), modelId, modelSubId,
                                        btAddress, randomKey, version);
                            } else {
                                PendingConnectRequest request = new PendingConnectRequest();
                                pendingConnectRequest = request;
                                request.modelId = modelId;
                                request.modelSubId = modelSubId;
                                request.btAddress = btAddress;
                                request.randomKey = randomKey;
                                request.version = version;
                                bindIConnectService();
                            }
                            NcDfxReporter.setScenario(modelId);
                        }
                    }
                }
                // Reached by every non-TV VIEW intent that passes the phone check, including ones
                // whose parsing failed.
                NcDfxReporter.handleNcDfxSinkConfirmEvent(NcDfxReporter.getScenario());
                break;
            }
            case "com.huawei.pcassistant.action.onehop.trigger.event":
                handleHiTagEvent(intent);
                break;
            // PC models go to TriggerManager, binding the main service and holding the intent when
            // needed. Other models start a fresh retry window and post MSGTYPE_CONNECT, then fill
            // the connection report entry. Sink business intents bypass both.
            case "com.huawei.iconnect.ACTION_CONNECT_DEVICE": {
                CommUtils.enableChrTcpdump();
                SinkConnectionHandler handler = sinkConnectionManager;
                if (handler != null && handler.isBusinessIntent(intent)) {
                    sinkConnectionManager.dispatchAction(intent);
                    break;
                }
                CommUtils.lastCallTimeMillis = System.currentTimeMillis();
                connectRequested = true;
                String remoteDevId = intent.getStringExtra("DEVICE_MODULE_ID");
                NcDfxReporter.setScenario(remoteDevId);
                if (DeviceDataUtils.isPc(remoteDevId)) {
                    if (mainService == null) {
                        LogUtils.logInfo(TAG, "mService is null! ");
                        bindMainService();
                        // The intent is stored after the bind call. The connection callback that
                        // replays it is delivered later on the main looper, so it still finds the
                        // intent.
                        this.pendingIntent = intent;
                    } else {
                        TriggerManager.getInstance().onStartIntent(intent);
                    }
                } else {
                    // -1 makes the next updateRetryTime load a fresh retry budget for this
                    // connection.
                    remainRetryTimes = -1;
                    lastConnectTime = System.currentTimeMillis();
                    Message msg = this.messageHandler.obtainMessage();
                    msg.obj = intent;
                    msg.what = MSGTYPE_CONNECT;
                    this.messageHandler.sendMessage(msg);
                    int detectType = intent.getIntExtra("DETECT_TYPE", -1);
                    ConnectionDfxEntry dfxEntry;
                    if (detectType != 5 && detectType != 8) {
                        dfxEntry = HandoffBdReport.getConnectionEntry();
                    } else {
                        dfxEntry = HandoffBdReport.getConnectionEntry();
                    }
                    // Secondary devices record DEVICE_TYPE, defaulting to 2, together with the
                    // continuity flag in the report entry.
                    if (DeviceDataUtils.isSecondaryDevice(remoteDevId)) {
                        dfxEntry.setDeviceInfo(dfxEntry.deviceType = intent.getIntExtra("DEVICE_TYPE", 2),
                                ContinuityManager.getInstance().businessContinue);
                        LogUtils.checkModuleLoggable(TAG);
                    } else if (DeviceDataUtils.isPc(remoteDevId)) {
                        dfxEntry.deviceType = 1;
                        dfxEntry.setDeviceInfo(1, false);
                        LogUtils.checkModuleLoggable(TAG);
                    } else {
                        Log.e(TAG, "current devtype is not PC or PAD");
                    }
                    if (detectType == 1) {
                        dfxEntry.apChannel = HandoffUtils.nfcTagType;
                    } else {
                        dfxEntry.apChannel = -1;
                    }
                    // The trace id is cleared and a pair trace begun. Its id is kept in the entry
                    // as pairTraceId, and the trace ends at the bottom of this block.
                    HiTrace.clearId();
                    HiTraceId pairHiTraceId = HiTrace.begin(CollaborationBussinessType.BT_PAIR.getName(), 0);
                    dfxEntry.connectTag = TextHelper.concatThreeStrings(remoteDevId, " : ",
                            intent.getStringExtra("DEVICE_SUB_MODEL_ID"));
                    dfxEntry.connectType = 1;
                    dfxEntry.setConnectMode(detectType);
                    dfxEntry.pairBeginTime = System.currentTimeMillis();
                    dfxEntry.pairTraceId = pairHiTraceId;
                    // Detect types 5 and 8 skip the DEVICE_ID log and the source record, since
                    // those requests carry DEVICE_ID unencrypted for processPairPadGarnetor.
                    if (detectType != 5 && detectType != 8) {
                        CommUtils.logRemoteDeviceId(HandoffUtils.decrypt(intent.getStringExtra("DEVICE_ID")),
                                HandoffBdReport.getConnectionEntry().deviceId);
                        ConnectionInfo.fromSource(dfxEntry);
                    }
                    HiTrace.end(pairHiTraceId);
                }
                String scenario = NcDfxReporter.getScenario();
                // Every connect request that is not a sink business intent, PC or not, reports a
                // phone-confirm event (type 3) stamped with elapsed realtime.
                try {
                    JSONObject object = new JSONObject();
                    object.put("confirmDevice", "phone");
                    object.put("time", SystemClock.elapsedRealtime());
                    NcDfxReporter.deliverToReportHandler(scenario, 3, object.toString());
                    break;
                } catch (JSONException e) {
                    Log.e("Handoff-NcDfxReporter", "handleNcDfxPhoneConfirmEvent, JSONException occurred");
                    break;
                }
            }
            case "com.huawei.iconnect.ACTION_ICONNECT_START_MAIN_SERVICE":
                bindMainService();
                break;
            // A phone not in desktop mode passes the intent straight to BetaClubManager. Otherwise
            // a FEEDBACK_DEVICE_INFO intent for the feedback receiver is built with this package
            // name and answered by connection state.
            case "com.huawei.betaclub.action.BETACLUB": {
                BetaClubManager betaClubManager = BetaClubManager.getInstance();
                boolean isRemotePad = PadCommonUtils.isDesktopMode();
                boolean isLocalPhone = "PHONE".equals(CommUtils.getDeviceType());
                LogUtils.logInfo("handoff-BetaClubManager",
                        "handleBetaClubIntent : isRemotePad : " + isRemotePad + " isLocalPhone : " + isLocalPhone);
                if (!isRemotePad && isLocalPhone) {
                    betaClubManager.handleIntent(intent);
                    break;
                }
                Intent addressIntent = new Intent();
                addressIntent.setAction("com.huawei.betaclub.action.FEEDBACK_DEVICE_INFO");
                addressIntent.setComponent(new ComponentName("com.huawei.betaclub",
                        "com.huawei.beta.feedback.receiver.DeviceInfoReceiver"));
                addressIntent.putExtra("packageName", getPackageName());
                HandoffConnMgr conn = HandoffConnMgr.getInstance();
                // When the manager's connected address is connected, a pad connection (type 2 or
                // 8) sends the state with true, and the intent is handled in either case. A sink
                // link sends true and handles it. Otherwise only false is sent and the intent is
                // not handled.
                if (conn.isDeviceConnected(conn.mConnectedBtAddress)) {
                    if (PadCommonUtils.isTypeTwoOrEight(HandoffConnMgr.getInstance().mConnectType)) {
                        LogUtils.logInfo("handoff-BetaClubManager", "pad is connected,send state to BetaClub");
                        betaClubManager.sendDeviceStateBroadcast(betaClubManager.context, intent, addressIntent, true);
                    }
                    betaClubManager.handleIntent(intent);
                    break;
                }
                HandoffSinkConnManager sinkConnManager = HandoffSinkConnManager.getInstance();
                if (sinkConnManager.remoteDeviceId != null || sinkConnManager.cmdConnected
                        || sinkConnManager.businessChannelOpen) {
                    LogUtils.logInfo("handoff-BetaClubManager", "phone is connected");
                    betaClubManager.sendDeviceStateBroadcast(betaClubManager.context, intent, addressIntent, true);
                    betaClubManager.handleIntent(intent);
                    break;
                }
                betaClubManager.sendDeviceStateBroadcast(betaClubManager.context, intent, addressIntent, false);
                break;
            }
            case "com.huawei.iconnect.ACTION_IGNORE_DETECT": {
                // Sink business intents go to the sink handler. Otherwise the ignore is reported
                // as connectType 0, with the detect type as the mode, through
                // BdReporter.reportPair.
                SinkConnectionHandler handler = sinkConnectionManager;
                if (handler != null && handler.isBusinessIntent(intent)) {
                    sinkConnectionManager.dispatchAction(intent);
                    break;
                }
                NcDfxReporter.handleNcDfxPhoneCancelEvent(NcDfxReporter.getScenario());
                int detectType = intent.getIntExtra("DETECT_TYPE", -1);
                ConnectionDfxEntry dfxEntry = HandoffBdReport.getConnectionEntry();
                dfxEntry.connectType = 0;
                dfxEntry.setConnectMode(detectType);
                BdReporter.getInstance().reportPair(dfxEntry);
                break;
            }
            // Payloads of the target MIME type are parsed as OneHopNfcData and dispatched by
            // converted device type: 2 for wireless cast, 3 for TV projection, 4 for the watch
            // share path, 5 for the speaker path, and anything else is unsupported. Other tags are
            // parsed from their raw NDEF record.
            case "android.nfc.action.NDEF_DISCOVERED":
                handleNdef: {
                    if (OneHopNfcData.isTargetMimetype(intent)) {
                        if ((nfcOneHopData = OneHopNfcData.parseNfcData(intent)) == null) {
                            Log.e(TAG, "invalid onehopNfcData");
                            CommUtils.notifyUnsupported("com.huawei.pcassistant.ACTION_UNSUPPORTED");
                        } else {
                            LogUtils.logInfo(TAG, TextHelper.startBuilder("mOnehopNfcData.getDeviceType():")
                                    .append(nfcOneHopData.getDeviceType()).toString());
                            NcDfxReporter.setScenario(nfcOneHopData.getDeviceType());
                            int deviceType = DeviceDataUtils.convertToDeviceType(nfcOneHopData.getDeviceType());
                            // Device type 2 needs wireless cast enabled, otherwise it is
                            // unsupported and the labelled block is left early.
                            if (deviceType == 2) {
                                ContinuityManager.getInstance();
                                if (!CastFeatures.isWirelessWindowsCastEnabled()) {
                                    ConnectNotifier.getInstance();
                                    if (!CastFeatures.isWirelessWindowsCastEnabled()) {
                                        CommUtils.notifyUnsupported("com.huawei.pcassistant.ACTION_UNSUPPORTED");
                                        break handleNdef;
                                    }
                                }
                                // Stored in nfcData for registerNfcService, which runs now if the
                                // manager is bound, or from onServiceConnected after the bind.
                                OneHopNfcData pcNfcData = nfcOneHopData;
                                nfcData = new BaseStore(pcNfcData);
                                if (mainService != null) {
                                    registerNfcService();
                                } else {
                                    bindMainService();
                                }
                            } else if (deviceType != 3) {
                                if (deviceType == 4) {
                                    HandoffNfcShareHwWatch.getInstance();
                                    OneHopNfcData watchNfcData = nfcOneHopData;
                                    HandoffNfcShareHwWatch shareHwWatch = HandoffNfcShareHwWatch.getInstance();
                                    String packageName = PadCommonUtils.getCurrentPackageName();
                                    LogUtils.logInfo("HandoffNfcShareHwWatch", "curPackageName is:" + packageName);
                                    // Watch data is delivered only when the foreground package
                                    // registered type 3 with the app registry. The event carries
                                    // handoff_device_type 2, and a JSON failure still sends the
                                    // event without it.
                                    if (!HandoffAppRegistry.getInstance().getAppInfo(packageName, 3).isPresent()) {
                                        Log.e("HandoffNfcShareHwWatch", "isCurPackageName is not registerHandoff media");
                                    } else if (watchNfcData == null) {
                                        Log.e("HandoffNfcShareHwWatch", "onehopNfcData == null");
                                    } else {
                                        shareHwWatch.nfcData = watchNfcData;
                                        JSONObject object = new JSONObject();
                                        try {
                                            object.put("handoff_device_type", 2);
                                        } catch (JSONException e) {
                                            Log.e("HandoffNfcShareHwWatch",
                                                    "Failed to put HANDOFF_DEVICE_TYPE for json exception");
                                        }
                                        AppLogger.notifyDataEvent(packageName, 3, object.toString());
                                        LogUtils.checkModuleLoggable("HandoffNfcShareHwWatch");
                                    }
                                } else if (deviceType != 5) {
                                    Log.e(TAG, "handleNfcTouch, unknown device type");
                                    CommUtils.notifyUnsupported("com.huawei.pcassistant.ACTION_UNSUPPORTED");
                                } else {
                                    OneHopNfcData speakerNfcData = nfcOneHopData;
                                    LogUtils.logInfo("handoff-SelraRio-SelraRioDispatcher",
                                            "Enter handle Ai speaker. dataSource: NFC.");
                                    ContextThemeWrapper appContext = OneHopApplication.themeContext;
                                    // Speaker casting needs the ro.config.hw_onehop_cast property
                                    // (default true) and available NFC; otherwise the NFC touch is
                                    // unsupported.
                                    boolean isHwOneHopCastEnable =
                                            SystemPropertiesEx.getBoolean("ro.config.hw_onehop_cast", true);
                                    boolean isNfcEnable = HandoffUtils.isNfcAvailable(appContext);
                                    LogUtils.logInfo(CastFeatures.tag, "isHwOneHopCastEnable : " + isHwOneHopCastEnable
                                            + " isNfcEnable : " + isNfcEnable);
                                    if (!(isHwOneHopCastEnable && isNfcEnable)) {
                                        Log.e("handoff-SelraRio-SelraRioDispatcher",
                                                "Unsupport handoff audio cast, return.");
                                        selraRioHandled = false;
                                    } else if (VeldaLinManager2.isAppInstalled(OneHopApplication.themeContext, "com.huawei.hilink.framework")
                                            && !speakerNfcData.getDeviceType().equals("00001C")) {
                                        ContextThemeWrapper launchContext = OneHopApplication.themeContext;
                                        LogUtils.logInfo("SpeakerDeviceLaunchAppM", "enter handleNfcData.");
                                        if (launchContext != null) {
                                            byte[] deviceId = speakerNfcData.getDeviceId();
                                            String deviceIdHex;
                                            if (deviceId != null) {
                                                deviceIdHex = HexUtils.bytesToHexCompact(deviceId, 4);
                                            } else {
                                                deviceIdHex = null;
                                            }
                                            String headSetName = intent.getStringExtra("headsetname");
                                            String btMacAddress = speakerNfcData.getBtMacAddress();
                                            if (!TextUtils.isEmpty(headSetName) && !TextUtils.isEmpty(btMacAddress)
                                                    && !TextUtils.isEmpty(deviceIdHex)) {
                                                SpeakerLaunchAppInfo launchAppInfo = new SpeakerLaunchAppInfo();
                                                AppLogger.speakerLaunchInfo = launchAppInfo;
                                                launchAppInfo.macAddress = btMacAddress;
                                                launchAppInfo.deviceType = String.valueOf(5);
                                                SpeakerLaunchAppInfo currentInfo = AppLogger.speakerLaunchInfo;
                                                currentInfo.serialNumber = headSetName;
                                                currentInfo.deviceId = deviceIdHex;
                                                AppLogger.launchSpeakerApp(launchContext);
                                            } else {
                                                Log.e("SpeakerDeviceLaunchAppM",
                                                        "headSetName or btMacAddress or deviceId is invalid.");
                                                selraRioHandled = false;
                                            }
                                        } else {
                                            Log.e("SpeakerDeviceLaunchAppM",
                                                    "context or intent or onehopNfcData is null. ");
                                            selraRioHandled = false;
                                        }
                                    } else {
                                        // Wi-Fi cast is chosen when the flag bytes mark it and it
                                        // is supported; otherwise Bluetooth cast is used. Empty
                                        // flags force Bluetooth, and a failed data build is
                                        // unsupported.
                                        byte[] businessFlags = speakerNfcData.getFlags();
                                        boolean isWifiCast;
                                        if (businessFlags.length == 0) {
                                            Log.e("handoff-SelraRio-SelraRioDispatcher",
                                                    "Can not read businessFlags.");
                                            isWifiCast = false;
                                        } else {
                                            isWifiCast = AppLogger.isWifiCastFlag(businessFlags)
                                                    && AppLogger.isWifiCastSupported();
                                        }
                                        if (isWifiCast) {
                                            Optional<WifiSelraRioData> optional =
                                                    WifiSelraRioData.createSelraRioData(speakerNfcData, intent);
                                            if (optional.isPresent()) {
                                                AppLogger.startWifiSelraRio(optional.get());
                                            } else {
                                                Log.e("handoff-SelraRio-SelraRioDispatcher",
                                                        "Create WifiSelraRioData error.");
                                                selraRioHandled = false;
                                            }
                                        } else {
                                            Optional<BluetoothSelraRioData> optional =
                                                    BluetoothSelraRioData.createSelraRioData(speakerNfcData, intent);
                                            if (optional.isPresent()) {
                                                AppLogger.startBluetoothSelraRio(optional.get());
                                            } else {
                                                Log.e("handoff-SelraRio-SelraRioDispatcher",
                                                        "Create BluetoothSelraRioData error.");
                                                selraRioHandled = false;
                                            }
                                        }
                                    }
                                    if (!selraRioHandled) {
                                        CommUtils.notifyUnsupported("com.huawei.pcassistant.ACTION_UNSUPPORTED");
                                    }
                                }
                            } else if (CastFeatures.isOneHopCastSupported(this)) {
                                // Type 3 starts projection only when one-hop cast is supported.
                                HandoffManager handoffManager = HandoffManager.getInstance(getApplicationContext());
                                OneHopNfcData tvNfcData = nfcOneHopData;
                                if (tvNfcData == null) {
                                    Log.e(HandoffManager.tag, "Input param oneHopNfcData is null.");
                                } else {
                                    // The tag's uid is its serial, the key the TV is paired under.
                                    handoffManager.startProjection(new NfcData(1, "", tvNfcData.getUid(), "",
                                            tvNfcData.getDeviceType()));
                                }
                            } else {
                                CommUtils.notifyUnsupported("com.huawei.pcassistant.ACTION_UNSUPPORTED");
                            }
                        }
                    } else {
                        // Raw tag path: the cached NDEF message is read first, then the tag
                        // connection is closed. A close failure is only logged, because the cached
                        // copy is already in hand.
                        Tag tag = (Tag) CollaborationUtils.readParcelableExtra(intent, "android.nfc.extra.TAG");
                        BaseStore tagNfcData;
                        if (tag != null) {
                            Ndef ndef = Ndef.get(tag);
                            if (ndef == null) {
                                Log.e("CyviNorData", "NFC Tag is not ndef format");
                                tagNfcData = null;
                            } else {
                                NdefMessage cachedMsg = ndef.getCachedNdefMessage();
                                try {
                                    ndef.close();
                                } catch (IOException | SecurityException e) {
                                    String log = TextHelper.startBuilder("ndef close failed or device NFC is disconnected e:")
                                            .append(e.getMessage()).toString();
                                    Log.e("CyviNorData", log);
                                }
                                if (cachedMsg == null) {
                                    Log.e("CyviNorData", "Get ndef cached message failed");
                                    tagNfcData = null;
                                } else {
                                    NdefRecord[] records = cachedMsg.getRecords();
                                    if (records != null) {
                                        String mimeType = null;
                                        byte[] nfcBuff = null;
                                        // The first record whose MIME type is the handoff NDEF
                                        // message type supplies the payload. Tags without such a
                                        // record, or with a payload under 2 bytes, are
                                        // unsupported.
                                        for (NdefRecord record : records) {
                                            mimeType = record.toMimeType();
                                            if (mimeType != null
                                                    && "application/vnd.huawei.handoff.ndefmsg".equals(mimeType)) {
                                                nfcBuff = record.getPayload();
                                                break;
                                            }
                                        }
                                        if (nfcBuff != null && nfcBuff.length >= 2) {
                                            HandoffUtils.parseNfcTagType(mimeType, nfcBuff[0]);
                                            // The version is the first two bytes, big-endian, and
                                            // is only logged; for example 0x01 0x02 gives 258.
                                            int nfcVersion = ((nfcBuff[0] & 0xff) << 8) + (nfcBuff[1] & 0xff);
                                            // The payload must have at least 44 bytes so that
                                            // index 43, the P2P byte, exists.
                                            if (nfcBuff.length < 44) {
                                                String log = TextHelper.startBuilder("NFC data format error: length=")
                                                        .append(nfcBuff.length).append(" Ver=").append(nfcVersion)
                                                        .toString();
                                                Log.e("CyviNorData", log);
                                                tagNfcData = null;
                                            } else {
                                                // payload layout: 2-7 BT MAC, 8-39 hash, 40-42 device data, 43 P2P data
                                                byte[] btMac = new byte[6];
                                                byte[] hash = new byte[32];
                                                byte[] deviceData = new byte[3];
                                                System.arraycopy(nfcBuff, 2, btMac, 0, 6);
                                                System.arraycopy(nfcBuff, 8, hash, 0, 32);
                                                System.arraycopy(nfcBuff, 40, deviceData, 0, 3);
                                                byte p2pData = nfcBuff[43];
                                                tagNfcData = new BaseStore(4, null);
                                                tagNfcData.hash = hash;
                                                tagNfcData.btMac = btMac;
                                                tagNfcData.modelId = HexUtils.bytesToHexCompact(deviceData, 3);
                                                tagNfcData.subModelId = HexUtils.byteToHex(p2pData);
                                            }
                                        } else {
                                            Log.e("CyviNorData", "Can not find handoff data");
                                            tagNfcData = null;
                                        }
                                    } else {
                                        Log.e("CyviNorData", "None ndef record");
                                        tagNfcData = null;
                                    }
                                }
                            }
                        } else {
                            tagNfcData = null;
                        }
                        // nfcData is overwritten even with null, so a failed tag parse also
                        // discards earlier NFC data.
                        nfcData = tagNfcData;
                        if (tagNfcData == null) {
                            Log.e(TAG, "onNFCDiscovered mNfcData == null");
                            CommUtils.notifyUnsupported("com.huawei.pcassistant.ACTION_UNSUPPORTED");
                        } else {
                            LogUtils.logInfo(TAG, "onNFCDiscovered: tag.");
                            if (mainService != null) {
                                registerNfcService();
                            } else {
                                bindMainService();
                            }
                        }
                    }
                }
                // Reached for every NDEF intent, including unsupported ones that left the labelled
                // block early.
                NcDfxReporter.handleNcDfxSinkConfirmEvent(NcDfxReporter.getScenario());
                break;
            default:
                break;
        }

        return START_NOT_STICKY;
    }

    /**
     * Expired when 30000 ms have passed since lastConnectTime or no retries remain. For example,
     * 12 s in with 2 retries left is not expired, while 0 retries left is expired at any time.
     * Before the first updateRetryTime, remainRetryTimes is -1, so it reports expired.
     */
    public final boolean isRetryExpired() {
        boolean exceedTimeout = false;

        long elapsedTime = System.currentTimeMillis() - lastConnectTime;
        if (elapsedTime >= CONNECT_TIMEOUT_MILLISECONDS || remainRetryTimes <= 0) {
            exceedTimeout = true;
        }

        return exceedTimeout;
    }

    /**
     * On the first call for a connection, the budget is read from RetryPolicy.RETRY_TIMES under
     * key -1000 - resultCode, defaulting to 4, and then one retry is spent. For example,
     * resultCode -1005 looks up key 5; with no entry the count goes from 4 to 3.
     */
    public final void updateRetryTime(int resultCode) {
        if (remainRetryTimes == -1) {
            remainRetryTimes = RetryPolicy.RETRY_TIMES.getOrDefault(-1000 - resultCode, 4).intValue();
        }
        remainRetryTimes--;
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("updateRetryTime: mRemainRetryTimes "), remainRetryTimes, TAG);
    }

    /**
     * Sets confirmDeviceChange to 1 and fills pad fields from the intent: RANDOM_KEY as a string
     * id, and DEVICE_ID as the MAC without decryption, replacing the decrypted MAC set earlier. A
     * nearby-capable device goes to the pair connection manager; any other pairs through
     * setPairTarget with Wi-Fi switched on.
     */
    public final void processPairPadGarnetor(PairDevice parsedDev, Intent intent, int pairType) {
        LogUtils.logInfo(TAG, "processPairPadGarnetor.");
        AppLogger.confirmDeviceChange = 1;
        parsedDev.deviceId = intent.getStringExtra("RANDOM_KEY");
        parsedDev.brMac = intent.getStringExtra("DEVICE_ID");
        parsedDev.pairType = pairType;
        parsedDev.singleDevice = intent.getBooleanExtra("IS_SINGLE_DEVICE", false);
        if (OneHopDeviceStatus.isTabletDevice() && ContinuityManager.getInstance().businessContinue) {
            HandoffPairConnManager pairConnManager = HandoffPairConnManager.InstanceHolder.INSTANCE;
            LogUtils.logInfo("HandoffPairConnManager", "listenBluetoothSocket");
            // A previous accepter is stopped before the shared secure accepter is installed. The
            // new one starts listening only when Bluetooth is enabled, and otherwise stays idle
            // with its listener set.
            BluetoothAccepter oldAccepter = pairConnManager.bluetoothDeviceConnector;
            if (oldAccepter != null) {
                oldAccepter.stop();
                pairConnManager.bluetoothDeviceConnector = null;
            }
            BleUuids.getInstance();
            BluetoothAccepter accepter = BleUuids.bluetoothSecure;
            pairConnManager.bluetoothDeviceConnector = accepter;
            if (accepter == null) {
                Log.e("HandoffPairConnManager", "mCmdAccepter is null");
            } else {
                accepter.listener = pairConnManager.brChannelListener;
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                if (defaultAdapter != null) {
                    if (defaultAdapter.isEnabled()) {
                        pairConnManager.bluetoothDeviceConnector.start();
                    } else {
                        LogUtils.logInfo("HandoffPairConnManager", "listenBluetoothSocket: Bluetooth is disabled !");
                    }
                } else {
                    Log.e("HandoffPairConnManager", "listenBluetoothSocket: defaultAdapter is null !");
                }
            }
        }

        parsedDev.networkId = intent.getStringExtra("devNetId");
        // Nearby connect without a manager parks the device and sets waitingForBind. The service
        // callback message then resumes it through the nearby branch of messageHandler after the
        // bind.
        if (parsedDev.supportNearby = intent.getBooleanExtra("IS_SUPPORT_NEARBY_CONNECT", false)) {
            if (mainService == null) {
                Log.w(TAG, "createGarnetorSessionConnect error: null mService, rebind service");
                lastPairedDevice = parsedDev;
                synchronized (stateLock) {
                    waitingForBind = true;
                }
                bindMainService();
            } else {
                HandoffPairConnManager.InstanceHolder.INSTANCE.pairDevice = parsedDev;
                HandoffSessionHolder.Instance.instance.bindMainServiceTime = SystemClock.elapsedRealtime();
                BusinessParallelManager.InstanceHolder.INSTANCE.notifyTaskNodeState(
                        SuspendTaskObject.TaskNode.MAIN_SERVICE_INIT_FINISH, true);
            }
        } else {
            setPairTarget(parsedDev);
            if (!HandoffRadioUtil.isWifiEnabled(this)) {
                HandoffRadioUtil.enableWifi(this);
            }
        }

        // Saved P2P networks are removed only while the Wi-Fi repeater is on.
        if (PadCommonUtils.isWifiRepeaterOn(this)) {
            HandoffWifiAccepter.removeAllP2PNetworks(this, null);
        }
    }

    /**
     * Records the target under stateLock before pairing, so rePairPc and the resume path can retry
     * the same device.
     */
    public final void setPairTarget(PairDevice parsedDev) {
        synchronized (stateLock) {
            lastPairedDevice = parsedDev;
        }
        processPairPc(parsedDev);
    }

    /**
     * With a bound manager, pairing is queued on a fresh ConnHandler: message 66 for pairType 5,
     * message 54 for a valid Bluetooth address. An invalid address calls notifyConnectFailed.
     * Without a manager it sets waitingForBind and binds, and the callback message later calls
     * rePairPc.
     */
    public final void processPairPc(PairDevice parsedDev) {
        LogUtils.logInfo(TAG, TextHelper.startBuilder("processPairPc pairType ").append(parsedDev.pairType).append(" btAddr ")
                .append(CommUtils.maskBtAddress(parsedDev.brMac)).toString());
        HandoffConnMgr connMgr = mainService;
        boolean success = true;
        if (connMgr != null) {
            connMgr.mPairType = parsedDev.pairType;
            connMgr.mUsbPairAddr = parsedDev.brMac;
            // The old handler's queued work is removed before it is replaced, so steps left from
            // an earlier pairing cannot run on it. mLastConnectState is reset to 5 for the new
            // attempt.
            connMgr.mConnHandler.removeCallbacksAndMessages(null);
            connMgr.mLastConnectState = 5;
            connMgr.mConnHandler = connMgr.new ConnHandler(HandoffThread.ensureLooper());
            LogUtils.logInfo("HandoffConnMgr", TextHelper.startBuilder("btConnectPc: pairType ").append(parsedDev.pairType)
                    .append(" addr ").append(CommUtils.maskBtAddress(parsedDev.brMac)).toString());
            if (parsedDev.pairType == 5) {
                connMgr.mPairDev = parsedDev;
                connMgr.mConnHandler.removeMessages(66);
                Handler handler = connMgr.mConnHandler;
                handler.sendMessage(handler.obtainMessage(66, 0, 0, parsedDev));
                LogUtils.logInfo("HandoffConnMgr", "btConnectPc: pairType is usb");
            } else if (!BluetoothAdapter.checkBluetoothAddress(parsedDev.brMac)) {
                Log.w("HandoffConnMgr", "btConnectPc: invalid btAddr value");
                success = false;
            } else {
                connMgr.mConnHandler.removeMessages(54);
                Handler handler = connMgr.mConnHandler;
                handler.sendMessage(handler.obtainMessage(54, 0, 0, parsedDev));
            }
            if (!success) {
                Log.w(TAG, "processPairPc: btConnectPc fail");
                AppLogger.notifyConnectFailed(this, parsedDev.brMac);
            }
        } else {
            Log.w(TAG, "processPairPc error: null mService, rebind service then pair");
            synchronized (stateLock) {
                waitingForBind = true;
            }
            bindMainService();
        }
    }

    /**
     * Retries lastPairedDevice. Nothing happens when it is null or has no BR MAC. The device is
     * read under stateLock, but processPairPc runs outside the lock.
     */
    public final void rePairPc() {
        PairDevice pairedDevice;

        synchronized (stateLock) {
            pairedDevice = lastPairedDevice;
            if (pairedDevice == null) {
                Log.w(TAG, "rePairPC :  mLastPairedDev is null ");
                return;
            }
            if (pairedDevice.brMac == null) {
                Log.w(TAG, "Invaild address! Can not re pair to pc");
                return;
            }
        }

        processPairPc(pairedDevice);
    }

    /**
     * Never returns null. An empty key, a missing parameter, or the UnsupportedOperationException
     * that non-hierarchical URIs throw all give an empty string, which callers test with
     * equals("") or isEmpty.
     */
    public final String getSecureUriParam(Uri uri, String key) {
        if (!TextUtils.isEmpty(key)) {
            try {
                String result = uri.getQueryParameter(key);
                if (result == null) {
                    Log.e(TAG, "securityGetUriParam result is null");
                    return "";
                }
                return result;
            } catch (UnsupportedOperationException e) {
                Log.e(TAG, "Get uri param exception.");
                return "";
            }
        }
        Log.e(TAG, "Key is null.");
        return "";
    }

    /**
     * Needs both the manager and nfcData. A secondary model that is already paired and connected
     * is handled here, and so is an invalid MAC. Every other case is passed to iConnect, directly
     * or after binding.
     */
    public final void registerNfcService() {
        if (mainService == null) {
            Log.e(TAG, "registService mService == null");
            return;
        }

        BaseStore currentNfcData = nfcData;
        if (currentNfcData == null) {
            Log.w(TAG, "registService mNfcData == null");
            return;
        }

        if (DeviceDataUtils.isSecondaryDevice((String) currentNfcData.modelId)) {
            HandoffConnMgr connMgr = mainService;
            String btAddress = nfcData.getBtMacAddress();
            boolean isSecondary = DeviceDataUtils.isSecondaryDevice((String) nfcData.modelId);
            DeviceDataUtils.isPc((String) nfcData.modelId);
            boolean isDealWithedNfc = true;
            if (!BluetoothAdapter.checkBluetoothAddress(btAddress)) {
                String log = SinkLogHelper.concatStrings("processNfcNotify: invalid nfc btAddr value: ", btAddress);
                Log.e("HandoffConnMgr", log);
            } else {
                String pairedAddress = app.handoff15.HandoffManager.getInstance().getLastPairedDeviceMacAddress(connMgr.mContext);
                LogUtils.logInfo("HandoffConnMgr", TextHelper.startBuilder("isDevicePaired pairedBtAddress: ")
                        .append(CommUtils.maskBtAddress(pairedAddress)).append(" new device ")
                        .append(CommUtils.maskBtAddress(btAddress)).toString());
                // Already paired with this address and connected: the report mode is set to 1, a
                // mirror trace is started and its chain id is sent, and for a known name a
                // connected toast is shown.
                if (pairedAddress != null && pairedAddress.equalsIgnoreCase(btAddress)
                        && connMgr.isDeviceConnected(btAddress)) {
                    // already paired and connected: start mirroring directly
                    HandoffBdReport.getConnectionEntry().setConnectMode(1);
                    LogUtils.checkModuleLoggable("HandoffConnMgr");
                    HiTrace.clearId();
                    CollaborationBussinessType traceType = CollaborationBussinessType.MIRROR_START;
                    HiTraceId traceId = HiTrace.begin(traceType.getName(), 0);
                    if (traceId != null) {
                        DfxManager.getInstance().sendHiTraceCmdNotification(Long.toHexString(traceId.getChainId()), traceType);
                    }
                    String deviceName = app.handoff15.HandoffManager.getInstance().getLastPairedDevicesName(connMgr.mContext);
                    if (isSecondary && deviceName != null) {
                        Context context = connMgr.mContext;
                        Toast.makeText(context, context.getString(R.string.title_text_connected, deviceName),
                                Toast.LENGTH_SHORT).show();
                    }
                    // With Wi-Fi off, non-USB pairings show the Wi-Fi dialog. Otherwise message 49
                    // is re-armed to fire after 10000 ms and the P2P scan period is extended.
                    if (!HandoffRadioUtil.isWifiEnabled(connMgr.mContext) && connMgr.mPairType != 5) {
                        LogUtils.logInfo("HandoffConnMgr", "processNfcNotify...Wifi disabled, show wifi hint dialog");
                        DialogUtils.getInstance().startDialog(connMgr.mContext, "showWifiDialog");
                    } else if (connMgr.mConnHandler != null) {
                        LogUtils.checkModuleLoggable("HandoffConnMgr");
                        connMgr.mConnHandler.removeMessages(49);
                        connMgr.mConnHandler.sendEmptyMessageDelayed(49, 10000L);
                        WifiManagerEx.extendWifiScanPeriodForP2p(connMgr.mContext, true, 50);
                    }
                    HiTrace.end(traceId);
                } else {
                    isDealWithedNfc = false;
                }
            }
            SinkLogHelper.logStringAndFlag("processNfcNotify() result ", isDealWithedNfc, TAG);

            if (isDealWithedNfc) {
                return;
            }
        }

        if (iConnectBinder != null) {
            notifyNfcDiscovered(nfcData);
            return;
        }
        pendingNfcData = nfcData;
        bindIConnectService();
    }

    /**
     * Prefers the manager's lastErrorCode, shifted down by 1000, over resultCode. For example,
     * lastErrorCode 5 reports -995, while 0 reports resultCode. Type 2 reports a BT end-to-end
     * failure and sends DftReporter the shifted code, or 0. Other types report a share-screen BT
     * pair failure.
     */
    public final void reportConnectFailure(int type, int resultCode) {
        int lastErrorCode = HandoffConnMgr.getInstance().lastErrorCode;
        if (type == 2) {
            if (lastErrorCode != 0) {
                lastErrorCode -= 1000;
                HandoffBdReport.reportConnectionE2eFail(FailInfo.FailType.FAIL_TYPE_BT, lastErrorCode, 0);
            } else {
                HandoffBdReport.reportConnectionE2eFail(FailInfo.FailType.FAIL_TYPE_BT, resultCode, 0);
            }

            DftReporter.InstanceHolder.INSTANCE.reportConnectFailInfo(FailInfo.FailType.FAIL_TYPE_BT.getId(), lastErrorCode);
        } else if (lastErrorCode != 0) {
            lastErrorCode -= 1000;
            HandoffBdReport.reportShareScreenBtPairFail(lastErrorCode, false);
        } else {
            HandoffBdReport.reportShareScreenBtPairFail(resultCode, false);
        }
    }
}
