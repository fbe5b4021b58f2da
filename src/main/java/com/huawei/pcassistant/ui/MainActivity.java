/*
 * Runs the phone side of pairing with a PC over Bluetooth: it shows the terms dialogs, then asks
 * for camera and then storage permission, then binds MainService. The pairing target comes from a
 * view intent whose scheme is the package name, or from a scanned QR URL. It is kept in
 * m_SchemeIntent, parsed into a PairDevice and handed to HandoffConnManager.connectPc. Results
 * come back through m_PairCallback as uiHandler messages, whose cases drive updatePairState and
 * updateOperateButton. m_makePairWaitService lets pairing wait for the service binding, and
 * mLastPairedDev, guarded by lock, is kept so that a failed connect can be retried.
 */
package com.huawei.pcassistant.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.service.HandoffConnManager;
import com.huawei.pcassistant.service.MainService;
import app.handoff.model.PairDevice;
import com.huawei.pcassistant.ui.model.AppUpdateInfoModel;
import com.huawei.pcassistant.util.ApkChannelUtil;
import app.handoff11.AppLogger;
import com.huawei.pcassistant.util.ConnectionSettings;
import app.handoff15.CfbEncryptor;
import app.onehop.DeviceDataUtils;
import com.huawei.pcassistant.util.NetworkUtil;

import java.util.Locale;

public class MainActivity extends BaseActivity {

    /**
     * Screen states drawn by updatePairState; each constant chooses the status text and picture,
     * and PAIR_CONNECTTING also starts the frame animation.
     */
    private enum PairState {
        PAIR_INIT, PAIR_START, PAIR_SUCCESS, PAIR_FAILED, PAIR_CONNECTTING, PAIR_CANCLED,PAIR_BT_CONNECTED,PAIR_BT_DSICONNECTED,
        PAIR_VERSION_PC_UPDATE, PAIR_VERSION_ANDROID_UPDATE,
    }

    /**
     * Modes of the single operate button; updateOperateButton stores the value as the view tag,
     * and the click listener in onCreate reads it back to decide between starting and cancelling a
     * pairing.
     */
    private enum OperationState {
        USER_OPERATION_INIT,
        USER_OPERATION_CANCEL,
        USER_OPERATION_STARTPAIR,
        USER_OPERATION_ONGOINGPAIR,
        USER_OPERATION_PAIRAGAIN,
    }

    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Frames cycled by startConnectAnimation; the view tag of m_connectingPic holds the index of
     * the next frame to show.
     */
    private static final int[] s_connectFrames = new int[]{R.drawable.ic_connection00, R.drawable.ic_connection01,
            R.drawable.ic_connection03, R.drawable.ic_connection05};

    private ImageView m_connectingPic = null;
    private TextView m_operateButton = null;
    private TextView m_connectStateText = null;
    private TextView m_deviceNameSummary = null;
    private LinearLayout m_waitingforPairLayout = null;
    private LinearLayout m_pairfailedLayout = null;
    private TextView m_waitingforPair_desc1 = null;
    private TextView m_waitingforPair_desc2 = null;
    /**
     * Remote device name inserted into the status strings; it is refreshed from ConnectionSettings
     * whenever a stored name is present, and otherwise keeps its last value.
     */
    private String m_strDevname = "";
    private BluetoothAdapter m_bluetoothAdapter = null;
    /**
     * Set only while the service is bound; it is null before onServiceConnected and after
     * onServiceDisconnected, so pairing paths check it before use.
     */
    private HandoffConnManager m_hoConnManager = null;
    private volatile boolean m_connectAnimating = false;
    /**
     * Carries the pairing URI; parsePairDevice reads its data, and startPairDevice does nothing
     * while it is null.
     */
    private Intent m_SchemeIntent = null; // save the pc info.
    /**
     * Set when a pairing request arrived before the service was bound; onServiceConnected sees it,
     * starts the pairing and clears it.
     */
    private volatile boolean m_makePairWaitService = false; // wait the service
                                                           // bind
    private volatile int m_curLaunchMode = -1; // launch mode
    /**
     * Last target handed to connectPc, kept so rePairPc can retry after a connect failure; it is
     * read and written only under lock and cleared on success or when the service goes away.
     */
    private PairDevice mLastPairedDev = null;
    private final Object lock = new Object();

    /**
     * Drops the retry target under the same lock that setPairTarget and rePairPc use.
     */
    private void clearLastPairedDevice() {
        synchronized (lock) {
            mLastPairedDev = null;
        }
    }

    /**
     * Service callbacks do no view work themselves: each turns its event into a uiHandler message,
     * so every screen change runs on the main thread, where the activity and that handler are
     * created.
     */
    private MainService.PairCallback m_PairCallback = new MainService.PairCallback() {

        // Packs the MAC address and result code into the message Bundle; the UI_MESSAGE_COMPLETE
        // case reads them back under the same keys.
        @Override
        public void onPairResult(String macAddr, int pairResult) {
            AppLogger.debug(TAG, "onPairResult: pairResult " + pairResult + " macAddr " + NetworkUtil.maskAddress(macAddr));
            Message msg = uiHandler.obtainMessage();
            Bundle data = new Bundle();
            data.putString("macAddr", macAddr);
            data.putInt("pairResult", pairResult);
            msg.setData(data);
            msg.what = UI_MESSAGE_COMPLETE;
            uiHandler.sendMessage(msg);
        }

        // Maps remote response codes to UI messages, using the meanings given in each branch's log
        // text; code 0 only logs, and unknown codes are logged and dropped.
        @Override
        public void onRemotePairResponse(String macAddr, int result) {
            AppLogger.debug(TAG, "onRemotePairResponse:result :" + result + " dev " + NetworkUtil.maskAddress(macAddr));
            Message msg;
            switch (result) {
                case -123:
                    AppLogger.debug(TAG, "onRemotePairResponse: RESPONSE_PAIR_OK");
                    msg = uiHandler.obtainMessage();
                    msg.what = UI_MESSAGE_PAIR_OK;
                    uiHandler.sendMessage(msg);
                    break;
                case 0:
                    AppLogger.debug(TAG, "onRemotePairResponse: RESPONSE_OK");
                    break;
                case -4:
                    // 收到PC拒绝链接
                    AppLogger.debug(TAG, "onRemotePairResponse: RESPONSE_FAIL_REJECT");
                    msg = uiHandler.obtainMessage();
                    msg.what = UI_MESSAGE_PAIR_REJECT;
                    uiHandler.sendMessage(msg);
                    break;
                case -122:
                    // 出错
                    msg = uiHandler.obtainMessage();
                    msg.what = UI_MESSAGE_PAIR_BT_FAILED;
                    uiHandler.sendMessage(msg);
                    AppLogger.debug(TAG, "onRemotePairResponse: RESPONSE_FAIL_ERROR");
                    break;
                case -15:
                    AppLogger.debug(TAG, "onRemotePairResponse: RESPONSE_FAIL_TIMEOUT");
                    msg = uiHandler.obtainMessage();
                    msg.what = UI_MESSAGE_PAIR_BT_TIMEOUT;
                    uiHandler.sendMessage(msg);
                    break;
                case -120:
                    AppLogger.debug(TAG, "onRemotePairResponse: RESPONSE_FAIL_VERSION_MISMATCH_LOCAL_SMALLER");
                    // obj set to true takes the same path as onVersionUnMatched with pcGreater
                    // true: the Android-update state and the forced update dialog.
                    Message dmsg = new Message();
                    dmsg.what = UI_MESSAGE_VERSION_UNMATCHED;
                    dmsg.obj = true;
                    uiHandler.sendMessage(dmsg);
                    break;
                // For an already paired PC, the screen goes straight to connected if the manager
                // reports the link is up; otherwise it shows the paired state.
                case 1:
                    AppLogger.debug(TAG, "onRemotePairResponse: RESPONSE_ALREADY_PAIRED");
                    if (HandoffConnManager.getInstance().isDeviceConnected(macAddr)) {
                        msg = uiHandler.obtainMessage();
                        msg.what = UI_MESSAGE_BT_CONNECTED;
                        uiHandler.sendMessage(msg);
                    } else {
                        msg = uiHandler.obtainMessage();
                        msg.what = UI_MESSAGE_PAIR_OK;
                        uiHandler.sendMessage(msg);
                    }
                    break;
                default:
                    AppLogger.debug(TAG, "onRemotePairResponse: other result " + result);
                    break;
            }
        }

        @Override
        public void onWaitUserConfirmStatus(String dev, int status) {
            AppLogger.debug(TAG, "onWaitUserConfirmStatus: " + NetworkUtil.maskAddress(dev));
        }

        // The cancel screen is posted 500 ms late, the same delay cancelPair uses; a version
        // mismatch arriving in that window removes it before it is shown.
        @Override
        public void onCancelPairDevice(String dev) {
            AppLogger.debug(TAG, "onCancelPairDevice: " + NetworkUtil.maskAddress(dev));
            uiHandler.sendEmptyMessageDelayed(UI_MESSAGE_CANCEL, 500);
        }

        // A lost link is shown after the same 500 ms delay, while a made link is shown at once.
        @Override
        public void onBtConnected(String dev, boolean bResult) {
            AppLogger.debug(TAG, "onBtConnected: " + NetworkUtil.maskAddress(dev)+",result:"+bResult);
            if(bResult) {
                uiHandler.sendEmptyMessage(UI_MESSAGE_BT_CONNECTED);
            } else {
                uiHandler.sendEmptyMessageDelayed(UI_MESSAGE_BT_DISCONNECTED, 500);
            }
        }

        // When asked, the pairing is cancelled first. The message obj then carries pcGreater,
        // which the handler treats as "this app must update" (true) or "the PC must update"
        // (false).
        @Override
        public void onVersionUnMatched(boolean pcGreater, boolean bNeedCancelPair) {
            AppLogger.debug(TAG, "onVersionUnMatched,pcgreater:" + pcGreater+",cancelPiar:"+bNeedCancelPair);
            if(bNeedCancelPair && m_hoConnManager != null) {
                m_hoConnManager.cancelPair();
            }
            Message msg = new Message();
            msg.what = UI_MESSAGE_VERSION_UNMATCHED;
            msg.obj = pcGreater;
            uiHandler.sendMessage(msg);
        }
    };

    /**
     * Hooks the activity to HandoffConnManager once binding completes. It registers the pair
     * callback, resumes a pairing that waited for the service, and restores the paired or
     * connected screen from stored state.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder iservice) {
            // The binder is cast directly, so this connection only works with the in-process
            // binder that MainService returns.
            HandoffConnManager.HandoffBinder binder = (HandoffConnManager.HandoffBinder) iservice;
            m_hoConnManager = binder.getManager();
            AppLogger.debug(TAG, "ServiceConnection " + m_hoConnManager);
            if (m_hoConnManager != null) {
                AppLogger.debug(TAG, "onServiceConnected");
                m_hoConnManager.registerCallback(MainActivity.class, m_PairCallback);
            } else {
                AppLogger.error(TAG, "ServiceConnected, but HandoffConnManager is null?");
                clearLastPairedDevice();
            }
            AppLogger.debug(TAG, "onServiceConnected");
            // This completes the deferred path: when startPairDevice ran with no manager, it set
            // m_makePairWaitService, and here it runs again with the manager present.
            if (m_makePairWaitService && m_SchemeIntent != null) {
                AppLogger.debug(TAG, "startPairDevice from onServiceConnected");
                startPairDevice(m_bluetoothAdapter.isEnabled());
                m_makePairWaitService = false;
            }

            // A stored device name means a PC was paired earlier; the paired screen is queued
            // here.
            String strDevName = ConnectionSettings.getInstance().getDeviceName(getApplicationContext());
            if (strDevName != null && !strDevName.isEmpty()) {
                m_strDevname = strDevName;
                uiHandler.sendEmptyMessage(UI_MESSAGE_PAIR_OK);
            }
            // If the manager reports one of the listed connect-state codes, a connected message is
            // queued after the paired one, so the connected screen is the one left showing.
            int cs = m_hoConnManager.getConnectState();
            if (cs == 10 || cs == 20 || cs == 21 || cs == 25) {
                uiHandler.sendEmptyMessage(UI_MESSAGE_BT_CONNECTED);
            }
        }

        // Unregisters the callback and drops the retry target, because later pair results could no
        // longer be delivered or retried.
        public void onServiceDisconnected(ComponentName name) {
            m_hoConnManager.unregisterCallback(m_PairCallback);
            m_hoConnManager = null;
            clearLastPairedDevice();
        }
    };

    /**
     * Single place where service events change the views; every case sets a PairState and, where
     * the user can act, a matching button mode.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UI_MESSAGE_PAIR_REJECT:
                    updatePairState(PairState.PAIR_FAILED);
                    updateOperateButton(OperationState.USER_OPERATION_PAIRAGAIN);
                    break;
                case UI_MESSAGE_PAIR_OK:
                    updatePairState(PairState.PAIR_SUCCESS);
                    updateOperateButton(OperationState.USER_OPERATION_CANCEL);
                    break;
                case UI_MESSAGE_CANCEL:
                    updatePairState(PairState.PAIR_CANCLED);
                    updateOperateButton(OperationState.USER_OPERATION_INIT);
                    break;
                case UI_MESSAGE_PAIR_BT_FAILED:
                    updatePairState(PairState.PAIR_FAILED);
                    updateOperateButton(OperationState.USER_OPERATION_INIT);
                    break;
                case UI_MESSAGE_COMPLETE:
                    Bundle data = msg.getData();
                    int result = data.getInt("pairResult");
                    String dev = data.getString("macAddr");
                    AppLogger.debug(TAG,
                            "handleMessage MESSAGE_COMPLETE " + result + " dev " + NetworkUtil.maskAddress(dev));
                    // Result 0 ends the retry cycle by clearing the stored target. The two
                    // connect-failure codes below call rePairPc, which retries the same PairDevice
                    // until a different result arrives or the target is cleared.
                    if (result == 0) {
                        AppLogger.debug(TAG, "MESSAGE_COMPLETE:  ModelConstant.RESPONSE_OK ");
                        clearLastPairedDevice();
                    } else if (result == -100) {
                        AppLogger.debug(TAG, "MESSAGE_COMPLETE:  ModelConstant.RESPONSE_FAIL_BT_PAGE_TIMEOUT ");
                        rePairPc();
                    } else if(result == -101){
                        AppLogger.debug(TAG,"MESSAGE_COMPLETE:  ModelConstant.RESPONSE_FAIL_BT_CONNECT_FAIL");
                        rePairPc();
                    } else if(result == -15){
                        AppLogger.debug(TAG,"MESSAGE_COMPLETE:  ModelConstant.RESPONSE_FAIL_TIMEOUT");
                    } else if (result == -102) {
                        AppLogger.debug(TAG, "MESSAGE_COMPLETE:  ModelConstant.RESPONSE_FAIL_BT_OFF");
                    } else {
                        AppLogger.debug(TAG,"unknow pair result:" + result);
                    }
                    break;
                case UI_MESSAGE_PAIR_BT_TIMEOUT:
                    updatePairState(PairState.PAIR_FAILED);
                    updateOperateButton(OperationState.USER_OPERATION_PAIRAGAIN);
                    AppLogger.error(TAG, "handle REQUEST_PAIR_BT_TIMEOUT msg.");
                    break;
                case UI_MESSAGE_VERSION_UNMATCHED:
                    // Removes a queued delayed cancel, so a cancel that was just requested cannot
                    // replace the version notice once its 500 ms delay ends.
                    uiHandler.removeMessages(UI_MESSAGE_CANCEL);
                    // obj is always a Boolean here, from either onVersionUnMatched or the -120
                    // branch; a failure in the update dialog is only logged, and the state text is
                    // kept.
                    if ((Boolean)msg.obj) {
                        updatePairState(PairState.PAIR_VERSION_ANDROID_UPDATE);
                        try{
                            showForceUpdateDialog();
                        } catch (Exception e) {
                            AppLogger.error(TAG, "showForceUpdateDialog error");
                        }
                    } else {
                        updatePairState(PairState.PAIR_VERSION_PC_UPDATE);
                    }
                    break;
                // Queued by startAndBindService once binding has been requested, so the package
                // update check runs on the handler after the current call returns.
                case UI_MESSAGE_START_ANDROID_UPDATE:
                    AppUpdateInfoModel.checkPackage(MainActivity.this, updateCallback, false);
                    break;
                case UI_MESSAGE_BT_CONNECTED:
                    updatePairState(PairState.PAIR_BT_CONNECTED);
                    updateOperateButton(OperationState.USER_OPERATION_CANCEL);
                    break;
                case UI_MESSAGE_BT_DISCONNECTED:
                    updatePairState(PairState.PAIR_BT_DSICONNECTED);
                    break;
                default:
                    AppLogger.error(TAG, "handle invalid message id. id=" + msg.what);
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Message ids are compile-time constants, which lets them serve as case labels in the handler
     * above even though they are declared after it.
     */
    private final static int UI_MESSAGE_PAIR_OK = 2;
    private final static int UI_MESSAGE_PAIR_REJECT = 3;
    private final static int UI_MESSAGE_PAIR_BT_FAILED = 4;
    private final static int UI_MESSAGE_CANCEL = 5;
    private final static int UI_MESSAGE_BT_CONNECTED = 6;
    private final static int UI_MESSAGE_BT_DISCONNECTED = 7;
    private final static int UI_MESSAGE_PAIR_BT_TIMEOUT = 8;
    private final static int UI_MESSAGE_VERSION_UNMATCHED = 9;
    private final static int UI_MESSAGE_START_ANDROID_UPDATE = 10;
    private static final int UI_MESSAGE_COMPLETE = 11;

    /**
     * Set once bindService has been called, so that onDestroy unbinds only a connection it
     * actually made.
     */
    private boolean m_bServiceBound = false;

    /**
     * Startup order: terms dialog or permission chain, then layout and view lookups, then the
     * choice between the launch-intent pairing path and the stored paired state.
     */
    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String channel = ApkChannelUtil.getChannel().toLowerCase();
        // if accept, go on request permission; if deny, exit.
        if (ConnectionSettings.needShowTerms(this)) {
            // The channel picks the domestic or the overseas terms flow; both end in
            // requestStartupPermissions when the user accepts, and both finish the activity when
            // the user declines.
            if (channel.equals("cn")) {
                showTermsDialog();
            } else {
                showOverseasTermsDialog();
            }
        } else {
            requestStartupPermissions();
        }
        AppLogger.debug(TAG, "MainActivity onCreate");
        setContentView(R.layout.activity_main);
        setToolbarFromRes(R.string.app_name, false, true);

        m_connectingPic = findViewById(R.id.head_connectting_pic);
        m_connectStateText = findViewById(R.id.tv_connect_state);
        m_waitingforPairLayout = findViewById(R.id.ll_waitingforpair_desc);
        m_pairfailedLayout = findViewById(R.id.ll_pair_fail_desc);
        m_operateButton = findViewById(R.id.btn_operate_view);
        m_deviceNameSummary = findViewById(R.id.state_device_name_sumary);
        m_waitingforPair_desc1 = findViewById(R.id.tv_waitingforpair_desc1);
        m_waitingforPair_desc2 = findViewById(R.id.tv_waitingforpair_desc2);

        m_deviceNameSummary.setText(m_bluetoothAdapter.getName());
        // The button's tag is the OperationState last set by updateOperateButton, so a click acts
        // on the mode currently shown; the INIT and ONGOINGPAIR modes fall to the default log.
        m_operateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperationState operationState = (OperationState) v.getTag();
                switch (operationState) {
                    case USER_OPERATION_STARTPAIR:
                    case USER_OPERATION_PAIRAGAIN:
                        startPairDevice(m_bluetoothAdapter.isEnabled());
                        break;
                    case USER_OPERATION_CANCEL:
                        cancelPair();
                        break;

                    default:
                        AppLogger.error(TAG, "click. invalid operation btn state. state=" + operationState);
                        break;
                }
            }
        });

        Intent intent = getIntent();
        // A launch intent whose scheme equals the package name carries pairing data in its URI;
        // any other launch shows the idle or the paired screen.
        if (intent != null && intent.getScheme() != null && intent.getScheme().equals(getPackageName())) {
            AppLogger.debug(TAG, "MainActivity oncreate get intent:" + intent.getData().toString());
            m_SchemeIntent = intent;

            try {
                // An INTENT_HASHCODE extra matching MainActivityEx's value starts pairing at once;
                // otherwise the user must press the start button. Reading the extra is wrapped in
                // try, and a failure is only logged.
                int hashCode = m_SchemeIntent.getIntExtra("INTENT_HASHCODE", -1);
                if (hashCode == MainActivityEx.getIntentHashCode()) {
                    AppLogger.debug(TAG, "MainActivity oncreate from iconnect");
                    m_curLaunchMode = 1;
                    switchMakePairUi(true);
                } else {
                    AppLogger.debug(TAG, "MainActivity oncreate from webbrowser");
                    m_curLaunchMode = 1;
                    switchMakePairUi(false);
                }
            } catch (Exception e) {
                AppLogger.debug(TAG, "MainActivity oncreate from iconnect error");
            }
        } else {
            // No pairing data: the screen is rebuilt from the stored device name, showing paired
            // with a cancel button when a name exists and the idle state without a button when it
            // does not.
            switchMainUi(false);
            String strDevName = ConnectionSettings.getInstance().getDeviceName(getApplicationContext());
            if (strDevName != null && !strDevName.isEmpty()) {
                m_strDevname = strDevName;
                updatePairState(PairState.PAIR_SUCCESS);
                updateOperateButton(OperationState.USER_OPERATION_CANCEL);
            } else {
                updatePairState(PairState.PAIR_INIT);
                updateOperateButton(OperationState.USER_OPERATION_INIT);
                m_strDevname = "";
            }
        }
    }

    /**
     * Unregisters the callback before unbinding and clears all pending handler messages, so that
     * delayed cancel or animation posts cannot touch views after destruction.
     */
    @Override
    protected void onDestroy() {
        AppLogger.debug(TAG, "onDestroy excute");
        if (m_hoConnManager != null) {
            m_hoConnManager.unregisterCallback(m_PairCallback);
        }
        uiHandler.removeCallbacksAndMessages(null);
        unregisterBluetoothReceiver();
        unbindServiceIfBound();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { // 接收用户所授权.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0) {
            return;
        }
        if (123 == requestCode) { // storage permission:123
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startAndBindService();
                ApkChannelUtil.init();
            } else {
                showStoragePermissionDialog();
            }
        } else if (124 == requestCode) { // camera permission:124
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();
            } else {
                showCameraPermissionDialog();
            }
        }
    }
    /**
     * Keeps the activity, and with it the service binding and callback, alive by moving the task
     * to the background rather than finishing.
     */
    @Override
    public void onBackPressed() {
        AppLogger.debug(TAG, "onBackPressed excute");
        moveTaskToBack(true);
    }

    @Override
    protected void onActivityResult(int RequestCode, int ResultCode, Intent data) { // override
                                                                                    // 处理forresult.
        if (data == null) {
            AppLogger.debug(TAG, "onActivityResult data is null");
            return;
        }
        if (ResultCode == Activity.RESULT_OK) {
            if (RequestCode == IntentIntegrator.REQUEST_CODE) {
                // 从扫描二维码的组件获得扫描结果
                IntentResult scanResult = IntentIntegrator.parseActivityResult(RequestCode, ResultCode, data);
                if (scanResult != null) {
                    String strScanResult = scanResult.getContents();
                    // A scan whose URL starts with the expected pairing host becomes the pairing
                    // URI and opens the start-pair screen; any other web URL is offered through
                    // showScanResultDialog, and any other text only shows a toast.
                    if (strScanResult.startsWith("https://consumer.vendor.example")
                            || strScanResult.startsWith("http://consumer.vendor.example")) {
                        if (m_SchemeIntent == null) {
                            m_SchemeIntent = new Intent();
                        }
                        m_SchemeIntent.setData(Uri.parse(strScanResult));
                        AppLogger.debug(TAG, "MainActivity onActivityResult get intent:" + strScanResult);
                        m_curLaunchMode = 1;
                        switchMakePairUi(false);
                    } else if (strScanResult.startsWith("http://") || strScanResult.startsWith("https://")) {
                        showScanResultDialog(strScanResult);
                    } else {
                        Toast.makeText(this, R.string.tv_state_pairagain, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Bluetooth is now on, so pairing restarts with brEnabled true, and the state
                // receiver, which is no longer needed, is removed.
                switch (RequestCode) {
                    case 1:
                        startPairDevice(true);
                        unregisterBluetoothReceiver();
                        break;
                    default:
                        AppLogger.debug(TAG, "invalid request code. requestCode=" + RequestCode);
                        break;
                }
            }
        } else {
            // A refused or failed enable request leaves the user on the failed screen with the
            // pair-again button.
            switch (RequestCode) {
                case 1:
                    updatePairState(PairState.PAIR_FAILED);
                    updateOperateButton(OperationState.USER_OPERATION_PAIRAGAIN);
                    AppLogger.error(TAG, "enable bluetooth failed.");
                    break;
            }
        }
    }

    /**
     * Re-runs the permission chain when terms were already accepted. The extra "exit" finishes the
     * activity. A view intent with the package scheme replaces the pairing URI and shows the
     * start-pair screen without starting pairing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!ConnectionSettings.needShowTerms(this)) {
            requestStartupPermissions();
        }
        if (intent == null) {
            return;
        }
        try {
            boolean exit = intent.getBooleanExtra("exit", false);
            if (exit) {
                finish();
                return;
            }
        } catch (Exception e) {
            AppLogger.debug(TAG, "MainActivity onNewIntent Param error");
        }
        String action = intent.getAction();
        if (action != null && Intent.ACTION_VIEW.equals(action)) {
            if (intent.getScheme() != null && intent.getScheme().equals(getPackageName())) {
                m_SchemeIntent = intent;
                m_curLaunchMode = 1;
                if (m_SchemeIntent.getData() != null) {
                    AppLogger.debug(TAG, "MainActivity onNewIntent get intent:"
                            + m_SchemeIntent.getData().toString());
                }
                switchMakePairUi(false);
            }
        }
        AppLogger.debug(TAG, "MainActivity onNewIntent.");
    }

    /**
     * The paired flag only chooses between two pairs of description strings and shows their
     * layout; the method always returns true.
     */
    private boolean switchMainUi(boolean paired) {
        AppLogger.debug(TAG, "MainActivity switchMainUI. startPair is " + paired);
        if (!paired) {
            m_waitingforPair_desc1.setText(R.string.wait_for_connect_desc_01);
            m_waitingforPair_desc2.setText(R.string.wait_for_connect_desc_02);
        } else {
            m_waitingforPair_desc1.setText(R.string.wait_for_connect_desc_03);
            m_waitingforPair_desc2.setText(R.string.wait_for_connect_desc_04);
        }
        m_waitingforPairLayout.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Immediate start also sets m_makePairWaitService, so that if the service is not yet bound,
     * onServiceConnected repeats the attempt.
     */
    private boolean switchMakePairUi(boolean immediateStart) {
        AppLogger.debug(TAG, "MainActivity switchMakePairUI");
        if(immediateStart) {
            m_makePairWaitService = true;
            startPairDevice(m_bluetoothAdapter.isEnabled());
        } else {
            switchMainUi(true);
            updatePairState(PairState.PAIR_START);
            updateOperateButton(OperationState.USER_OPERATION_STARTPAIR);
        }
        return true;
    }

    /**
     * Text, visibility and enabled flag follow from the mode; for example, ONGOINGPAIR keeps the
     * make-pair text but disables the button, and INIT uses INVISIBLE, which keeps the button's
     * layout space.
     */
    private void updateOperateButton(OperationState operationState) {
        int strId = R.string.btn_operate_makepair;
        boolean visible = true, enabled = true;
        switch (operationState) {
            case USER_OPERATION_STARTPAIR:
                break;
            case USER_OPERATION_INIT:
                visible = false;
                break;
            case USER_OPERATION_CANCEL:
                strId = R.string.btn_operate_paircancle;
                break;
            case USER_OPERATION_ONGOINGPAIR:
                enabled = false;
                break;
            case USER_OPERATION_PAIRAGAIN:
                strId = R.string.btn_operate_pairagain;
                break;
            default:
                AppLogger.error(TAG, "invalid operation btn state. state=" + operationState);
                return;
        }
        if (visible) {
            m_operateButton.setText(strId);
            m_operateButton.setVisibility(View.VISIBLE);
        } else {
            m_operateButton.setVisibility(View.INVISIBLE);
        }
        // The tag is written in both the visible and the hidden case, so the click listener always
        // reads the latest mode.
        m_operateButton.setTag(operationState);
        m_operateButton.setEnabled(enabled);
    }

    /**
     * Each call first runs resetPairUi, which stops any running animation, resets the frame tag to
     * 0 and hides the failure layout, so only the chosen state's changes remain.
     */
    private synchronized void updatePairState(PairState state) {
        resetPairUi();
        String strDevName;

        switch (state) {
            case PAIR_INIT:
                m_connectStateText.setText(R.string.tv_state_waitforpair);
                break;
            case PAIR_START:
                m_connectingPic.setImageResource(R.drawable.ic_connection05);
                m_connectStateText.setText(R.string.tv_state_startpair);
                break;
            // The name from ConnectionSettings wins when present; if neither it nor the cached
            // name is set, the status text is left as it was.
            case PAIR_SUCCESS:
                m_connectingPic.setTag(-1);
                m_connectingPic.setImageResource(R.drawable.icon_device_connection);
                strDevName = ConnectionSettings.getInstance().getDeviceName(getApplicationContext());
                if (strDevName != null && !strDevName.isEmpty()) {
                    m_strDevname = strDevName;
                }
                if(!m_strDevname.isEmpty()) {
                    m_connectStateText.setText(getString(R.string.tv_state_pairok, m_strDevname));
                }
                break;
            case PAIR_FAILED:
                m_connectingPic.setTag(-1);
                m_connectingPic.setImageResource(R.drawable.icon_components_fail);
                m_connectStateText.setText(R.string.tv_state_pairagain);
                m_pairfailedLayout.setVisibility(View.VISIBLE);
                break;
            // Only the connecting state animates; startConnectAnimation relies on resetPairUi
            // having just set the tag to 0, so the sequence starts at the first frame.
            case PAIR_CONNECTTING:
                m_connectStateText.setText(R.string.tv_state_ongoingpair);
                startConnectAnimation();
                break;
            case PAIR_CANCLED:
                m_connectingPic.setImageResource(R.drawable.icon_components_fail);
                m_connectStateText.setText(getString(R.string.tv_state_dispair, m_strDevname));
                break;
            case PAIR_BT_CONNECTED:
                m_connectingPic.setImageResource(R.drawable.icon_device_connection);
                strDevName = ConnectionSettings.getInstance().getDeviceName(getApplicationContext());
                if (strDevName != null && !strDevName.isEmpty()) {
                    m_strDevname = strDevName;
                }
                m_connectStateText.setText(getString(R.string.tv_state_connected, m_strDevname));
                break;
            case PAIR_BT_DSICONNECTED:
                m_connectingPic.setImageResource(R.drawable.icon_components_fail);
                m_connectStateText.setText(getString(R.string.tv_state_disconnected, m_strDevname));
                break;
            case PAIR_VERSION_PC_UPDATE:
                m_connectingPic.setTag(-1);
                m_connectingPic.setImageResource(R.drawable.icon_components_fail);
                m_connectStateText.setText(R.string.tv_notify_pc_update);
                break;
            case PAIR_VERSION_ANDROID_UPDATE:
                m_connectingPic.setTag(-1);
                m_connectingPic.setImageResource(R.drawable.icon_components_fail);
                m_connectStateText.setText(R.string.tv_notify_android_update);
                break;
            default:
                AppLogger.error(TAG, "invalid connect state. state=" + state);
                return;
        }
        AppLogger.debug(TAG, "connect state. state=" + state);
    }

    /**
     * Entry point of the permission chain that ends in startAndBindService.
     */
    private void requestStartupPermissions() {
        // if permission granted, then start and bind service
        requestCameraPermission();
    }

    /**
     * If the camera is already granted, the chain moves straight on to storage; otherwise request
     * 124 is made and onRequestPermissionsResult continues it.
     */
    private void requestCameraPermission() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            }
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 124);
        } else {
           requestStoragePermission();
        }
    }

    /**
     * Once storage is granted, the service is bound and ApkChannelUtil.init runs, the same steps
     * as in the granted 123 branch of onRequestPermissionsResult.
     */
    private  void requestStoragePermission() {
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            }
            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
        } else { // have stroage permission
           startAndBindService();
           ApkChannelUtil.init();
        }
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed, and onServiceConnected later
     * delivers the manager.
     */
    private void startAndBindService() {
        Intent serviceIntent = new Intent(getBaseContext(), MainService.class);
        // The launching intent's URI, if any, is passed on to the service in the bind intent.
        Uri uri = getIntent().getData();
        if (uri != null) {
            serviceIntent.setData(uri);
        }
        // binding creates MainService
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        m_bServiceBound = true;
        uiHandler.sendEmptyMessage(UI_MESSAGE_START_ANDROID_UPDATE);
        AppLogger.debug(TAG,"startAndBindService");
    }

    private void unbindServiceIfBound() {
        if (m_bServiceBound) {
            unbindService(serviceConnection);
        }
    }

    /**
     * Tracks the receiver registration so that register and unregister each run at most once per
     * cycle, and so that unregistering after a Bluetooth broadcast or an activity result does not
     * repeat.
     */
    private volatile boolean m_bReceiverRegistered = false;

    private void registerBluetoothReceiver() {
        if(!m_bReceiverRegistered) { //register once
            m_bReceiverRegistered = true;
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(stateReceiver, filter);
        }
    }

    /**
     * The flag is cleared before unregistering; an IllegalArgumentException from
     * unregisterReceiver is logged and ignored.
     */
    private void unregisterBluetoothReceiver() {
        if(m_bReceiverRegistered) {
            m_bReceiverRegistered = false;
            try {
               unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                AppLogger.debug(TAG,"exception:"+e);
            }
        }
    }

    /**
     * Waits for the adapter turned on by startPairDevice: STATE_ON resumes pairing, STATE_OFF
     * shows failure, and each ends the listening; the turning-on and turning-off states are
     * ignored.
     */
    final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if(state == BluetoothAdapter.STATE_ON){
                    startPairDevice(true);
                    unregisterBluetoothReceiver();
                } else if(state == BluetoothAdapter.STATE_OFF) {
                    updatePairState(PairState.PAIR_FAILED);
                    updateOperateButton(OperationState.USER_OPERATION_PAIRAGAIN);
                    unregisterBluetoothReceiver();
                } // else  transient state: STATE_TURNING_ON, STATE_TURNING_OFF
            }
        }
    };

    /**
     * Builds a PairDevice from the query of m_SchemeIntent's URI and returns null whenever a
     * required field is missing or the model numbers do not parse, so callers never get a partly
     * filled device.
     */
    private PairDevice parsePairDevice() {
        PairDevice pairDev = new PairDevice();
        String analy = "new version: new analysis of Bluetooth";
        Uri uri = m_SchemeIntent.getData();
        if (uri == null) {
            AppLogger.warn(TAG, "uri is null");
            return null;
        }
        // "random" becomes the deviceId and must be at least 24 characters long; its first 24
        // characters are the key used with the s2 parameter.
        String deviceId = uri.getQueryParameter("random");
        if (TextUtils.isEmpty(deviceId) || deviceId.length() < 24) {
            return null;
        }
        pairDev.deviceId = deviceId;
        String key = deviceId.substring(0, 24);
        String QU = uri.toString();
        // The whole URI string is checked for "s2="; if found, s2 is read with the key, otherwise
        // the older "s" parameter is read with a null key, and in both cases the upper-cased value
        // goes through CfbEncryptor.encryptHex to become brMac.
        if (QU.contains("s2=")) {
            AppLogger.info(TAG, analy);
            String encryptedBtAddr = uri.getQueryParameter("s2");
            if (TextUtils.isEmpty(encryptedBtAddr))
                return null;
            encryptedBtAddr = encryptedBtAddr.toUpperCase();
            pairDev.brMac = CfbEncryptor.encryptHex(encryptedBtAddr, key, false).toUpperCase();
        } else {
            analy = "old version: old analysis of Bluetooth";
            AppLogger.info(TAG, analy);
            String encryptedBtAddr = uri.getQueryParameter("s");
            if(TextUtils.isEmpty(encryptedBtAddr))
                return null;
            encryptedBtAddr = encryptedBtAddr.toUpperCase();
            pairDev.brMac = CfbEncryptor.encryptHex(encryptedBtAddr, null, false).toUpperCase();
        }
        // The pair type is fixed at 1, and a non-empty version parameter is required.
        pairDev.pairType = 1;
        String version = uri.getQueryParameter("version");
        if (TextUtils.isEmpty(version))
            return null;
        pairDev.version = version;
        // model info sent by the PC
        String modelType = uri.getQueryParameter("modeltype");
        String modelSubtype = uri.getQueryParameter("modelsubtype");
        try {
            // Model ids are zero-padded decimal numbers: modeltype "5" gives "000005" and subtype
            // "3" gives "03"; a missing modeltype defaults to "000005", a missing subtype to "00",
            // and non-numeric text ends in null.
            if (modelType == null || "".equals(modelType)) {
                pairDev.modelId = "000005";
            } else {
                pairDev.modelId = String.format("%06d", Integer.parseInt(modelType));
            }
            // A PC's model makes it device type 1, as on the trigger path.
            if (DeviceDataUtils.isPc(pairDev.modelId)) {
                // deviceType is set only when DeviceDataUtils recognises the padded model id;
                // otherwise PairDevice keeps its default.
                pairDev.deviceType = 1;
            }
            if (modelSubtype == null || "".equals(modelSubtype)) {
                pairDev.subModelId = "00";
            } else {
                pairDev.subModelId = String.format("%02d", Integer.parseInt(modelSubtype));
            }
        } catch (NumberFormatException e) {
            AppLogger.warn(TAG, "invalid model info");
            return null;
        }
        return pairDev;
    }

    /**
     * Stores the target for retries under lock and then starts the connect outside the lock; it
     * returns false only for a null device, and true once a target is stored, whatever connectPc
     * returns.
     */
    private boolean setPairTarget(PairDevice pairDev) {
        synchronized (lock) {
            if (pairDev == null) {
                AppLogger.warn(TAG, "processPairPc : remoteDevice is null ");
                return false;
            } else {
                mLastPairedDev = pairDev;
            }
        }
        processPairPc(pairDev);
        return true;
    }

    /**
     * Retries with the stored target only when it exists and has a Bluetooth address; the
     * reference is copied under lock so that the connect call runs without holding it.
     */
    private void  rePairPc() {
        PairDevice pairDev;
        synchronized (lock) {
            if(mLastPairedDev == null) {
                AppLogger.warn(TAG, "rePairPC :  mLastPairedDev is null ");
                return ;
            } else if(mLastPairedDev.brMac == null){
                AppLogger.warn(TAG,"Invaild address! Can not re pair to pc");
                return ;
            }
            pairDev = mLastPairedDev;
        }
        processPairPc(pairDev);
    }

    /**
     * Calls m_hoConnManager without a null check, so it expects the manager to be bound;
     * startPairDevice checks this before reaching setPairTarget.
     */
    private boolean processPairPc(PairDevice pairDev){
        AppLogger.debug(TAG, "processPairPc pairType " + pairDev.pairType + " btAddr " + NetworkUtil.maskAddress(pairDev.brMac));
        // 连接PC设备
        boolean bConnect = m_hoConnManager.connectPc(pairDev);
        if (!bConnect) {
            AppLogger.warn(TAG, "processPairPc: btConnectPc fail");
        }
        return bConnect;
    }

    /**
     * Three outcomes. Without a pairing URI nothing happens. With brEnabled true, pairing runs now
     * or is deferred until the service binds. With brEnabled false, pairing waits for Bluetooth,
     * through request code 1 or through stateReceiver.
     */
    private void startPairDevice(boolean brEnabled) {
        AppLogger.debug(TAG, "startPairDevice start");
        if (m_SchemeIntent == null) {
            AppLogger.debug(TAG, "mSchemeIntent is null");
            return;
        }
        // The connecting screen is shown before parsing, so a parse failure below falls back to
        // the idle screen and the initial wait descriptions.
        if (brEnabled) {
            m_waitingforPairLayout.setVisibility(View.GONE);
            updatePairState(PairState.PAIR_CONNECTTING);
            updateOperateButton(OperationState.USER_OPERATION_ONGOINGPAIR);
            if (m_hoConnManager != null) {
                boolean bResult = setPairTarget(parsePairDevice());
                if (!bResult) {
                    AppLogger.debug(TAG, "startPairDevice failed");
                    updatePairState(PairState.PAIR_INIT);
                    updateOperateButton(OperationState.USER_OPERATION_INIT);
                    switchMainUi(false);
                }
            } else {
                // No manager yet: the idle screen is shown, binding starts if terms are already
                // accepted, and m_makePairWaitService makes onServiceConnected call this method
                // again.
                updatePairState(PairState.PAIR_INIT);
                updateOperateButton(OperationState.USER_OPERATION_INIT);
                switchMainUi(false);
                // pull up service, and dely pair operation
                if (!ConnectionSettings.needShowTerms(this)) {
                    startAndBindService();
                }
                m_makePairWaitService = true;
            }
        } else {
            // When the adapter reports enabled, the system enable request is used and its result
            // comes back as request code 1; otherwise the state receiver is registered before
            // enable() so the STATE_ON broadcast is received.
            if (m_bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            } else {
                registerBluetoothReceiver();
                m_bluetoothAdapter.enable();
            }
        }
    }

    /**
     * The cancel screen is always posted after 500 ms, even with no manager bound, so the button
     * returns to its initial mode either way.
     */
    private void cancelPair() {
        if (m_hoConnManager != null) {
            m_hoConnManager.cancelPair();
        }
        uiHandler.sendEmptyMessageDelayed(UI_MESSAGE_CANCEL, 500);
    }

    /**
     * Self-reposting runnable that advances one frame every 500 ms until m_connectAnimating is
     * cleared by resetPairUi.
     */
    private void startConnectAnimation() {
        m_connectAnimating = true;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (m_connectAnimating) {
                    // Out-of-range indices restart the cycle: after frames 0 to 3 the tag becomes
                    // 4, so the next run resets it to 0; tags of -1 from the fixed states also map
                    // to 0.
                    int index = (Integer) m_connectingPic.getTag();
                    if (index < 0 || index > s_connectFrames.length - 1) {
                        index = 0;
                    }
                    m_connectingPic.setImageResource(s_connectFrames[index]);
                    m_connectingPic.setTag(++index);
                    uiHandler.postDelayed(this, 500);
                }
            }
        });
    }

    /**
     * Called first by every updatePairState; clearing the flag makes an already queued animation
     * runnable stop on its next run.
     */
    private void resetPairUi() {
        m_connectAnimating = false;
        m_connectingPic.setTag(0);
        m_pairfailedLayout.setVisibility(View.GONE);
    }

    /**
     * First of the two overseas terms dialogs: Next opens the agreement dialog, while Cancel
     * finishes the activity.
     */
    public void showOverseasTermsDialog() {
        String dialogTheme = "androidhwext:style/Theme.Emui.Dialog.Alert";
        // The theme is looked up by name at run time; if the style is absent, getIdentifier
        // returns 0 and the builder falls back to the default alert dialog theme.
        int id = getResources().getIdentifier(dialogTheme, null, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, id);
        builder.setTitle(R.string.dialog_tile_serviceterms_overseas);

        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater
                .inflate(R.layout.serviceterms_oversears_dialog_view1, null);
        builder.setView(layout);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        builder.setPositiveButton(R.string.next_step, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showOverseasAgreementDialog();
            }
        });

        // The dialog is created before the message view is filled, which works because the builder
        // holds the same inflated layout object that is changed below.
        final Dialog dialog = builder.create();

        // set privcy on a hyperlink
        String sLink = getString(R.string.service_provision_overseas_prompt_link);
        String sAllInfo = getString(R.string.service_provision_overseas_messsage3, sLink);
        SpannableString spannableString = new SpannableString(sAllInfo);
        // The link text is found inside the formatted message; if it is absent, as a translation
        // might make it, no link is added. iEnd is the link's length, so the span covers iStart to
        // iStart plus that length.
        int iStart = spannableString.toString().indexOf(sLink);
        if (iStart >= 0) {
            int iEnd = sLink.length();
            LinkSpan linkSpan = new LinkSpan(this, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProtocalActivity.openPrivacyNotice((Context) MainActivity.this);
                }
            });
            spannableString.setSpan(linkSpan, iStart, iStart + iEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#28c0c6")), iStart,
                    iStart + iEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView tvMessage3 = layout.findViewById(R.id.dialog_message_text3);
        tvMessage3.setText(spannableString);
        // LinkMovement is set as the movement method so that the text view can route taps to the
        // link span.
        LinkMovement lMovement = new LinkMovement();
        tvMessage3.setMovementMethod(lMovement);
        Toolbar toolbar = layout.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);
        TextView titleSource = layout.findViewById(R.id.dialog_message_source);
        titleSource.setEnabled(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        window.setAttributes(wl);
        // Tapping outside dismisses the dialog without running either button, leaving the terms
        // flag set, so the dialog comes back on the next onCreate and permissions are not
        // requested.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Second overseas step: Disagree finishes the activity, and Confirm records acceptance, starts
     * the permission chain and shows the QR tip, the same steps as the domestic Agree button.
     */
    public void showOverseasAgreementDialog() {
        String dialogTheme = "androidhwext:style/Theme.Emui.Dialog.Alert";
        int theme = getResources().getIdentifier(dialogTheme, null, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
        builder.setTitle(R.string.service_provision_overseas_right_title);
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater
                .inflate(R.layout.serviceterms_overseas_dialog_view2, null);
        builder.setView(layout);
        builder.setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setPositiveButton(R.string.comfirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Acceptance is saved before permissions are requested, so onNewIntent and
                // startPairDevice, which check needShowTerms, can go ahead from now on.
                ConnectionSettings.setNeedShowTerms(false, getApplication());
                requestStartupPermissions();
                showQrCodeTips();
            }
        });
        final Dialog dialog = builder.create();
        TextView titleSource = layout.findViewById(R.id.dialog_message_source);
        titleSource.setEnabled(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        window.setAttributes(wl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Domestic terms dialog in one step, combining the overseas pair's link handling and
     * acceptance steps.
     */
    public void showTermsDialog() {
        String st = "androidhwext:style/Theme.Emui.Dialog.Alert";
        int id = getResources().getIdentifier(st, null, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, id);
        builder.setTitle(R.string.dialog_tile_serviceterms);

        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.serviceterms_dialog_view,
                null);
        builder.setView(layout);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setPositiveButton(R.string.comfirm, new DialogInterface.OnClickListener() {
            @Override
            /*
             * click on the "Agree" button
             */
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ConnectionSettings.setNeedShowTerms(false, getApplication());
                requestStartupPermissions();
                showQrCodeTips();
            }
        });

        final Dialog dialog = builder.create();

        // ("隐私声明")
        String sLink = getString(R.string.user_agreement_about_privicy);
        // Same link placement as in the overseas dialog, here for the privacy text within the
        // third message string.
        String sAllInfo = getString(R.string.service_provision_messsage3, sLink);
        SpannableString spannableString = new SpannableString(sAllInfo);
        int iStart = spannableString.toString().indexOf(sLink);
        if (iStart >= 0) {
            int iEnd = sLink.length();
            LinkSpan linkSpan = new LinkSpan(this, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProtocalActivity.openPrivacyNotice((Context) MainActivity.this);
                }
            });
            spannableString.setSpan(linkSpan, iStart, iStart + iEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#28c0c6")), iStart,
                    iStart + iEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView tvMessage3 = layout.findViewById(R.id.dialog_message_text3);
        tvMessage3.setText(spannableString);
        LinkMovement lMovement = new LinkMovement();
        tvMessage3.setMovementMethod(lMovement);
        Toolbar toolbar = layout.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        window.setAttributes(wl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }

    /**
     * Points the user to the scan entry after terms are accepted. In right-to-left locales it
     * anchors on the settings view, otherwise on the QR scan view, each time dropping by three
     * quarters of the anchor's height.
     */
    private void showQrCodeTips() {
        final PopupWindow qrCodeTips = new PopupWindow(this);
        qrCodeTips.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        qrCodeTips.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        qrCodeTips.setContentView(getLayoutInflater().inflate(R.layout.qrcode_tips,
                null));
        qrCodeTips.setOutsideTouchable(true);
        // A background drawable is set together with outside touch, so the popup can be dismissed
        // by tapping outside it.
        qrCodeTips.setBackgroundDrawable(new ColorDrawable(11202048));
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            View setDescView = findViewById(R.id.activity_setting);
            qrCodeTips.showAsDropDown(setDescView,
                    0,
                    setDescView.getHeight() * 3 / 4);
        } else {
            View qRScanView = findViewById(R.id.activity_qrcodescan);
            qrCodeTips.showAsDropDown(qRScanView,
                    0,
                    qRScanView.getHeight() * 3 / 4);
        }
    }
}
