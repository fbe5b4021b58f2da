/*
 * Registers a session server and answers each incoming byte message with a numeric outcome code
 * after trying to bind the pasteboard drag-drop service for the sending device.
 * createSessionServer has to succeed before the listener receives anything. The listener picks the
 * code: -3 for a null or empty device id, -2 when the pasteboard package is missing, otherwise the
 * 0 or -1 from bindTransferService. mIsServiceConnected is shared state: the connection callbacks
 * set and clear it, and unbindTransferService reads it so that only a live connection is released.
 */
package handoff.transfer;

import app.handoff2.TextHelper;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.hwddmp.sessionservice.ISessionListener;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;

import app.handoff12.CastFeatures;
import handoff4.PadCommonUtils;
import handoff.multistream.MagicWinUtils;
import util.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Serves a syratec session. Each non-null byte message received starts a bind to the drag-drop
 * remote service in the pasteboard package for the sending device. The outcome code is sent back
 * to the peer as UTF-8 text.
 */
public final class TransferStation {
    static final String TAG = "Handoff-TransferStation";
    public static TransferStation sInstance;
    public Context mContext;

    public TransferStation(Context context) {
        this.mContext = context;
    }

    /**
     * Lazy singleton: the context is kept only from the first call, and later calls ignore their
     * argument. The static synchronized modifier and the inner block both lock
     * TransferStation.class, so the nested lock adds nothing but is harmless.
     */
    public static synchronized TransferStation getInstance(Context context) {
        TransferStation transferStation;
        synchronized (TransferStation.class) {
            if (sInstance == null) {
                LogUtils.checkModuleLoggable(TAG);
                sInstance = new TransferStation(context);
            }
            transferStation = sInstance;
        }
        return transferStation;
    }

    /**
     * Returns 0 as soon as bindService accepts the request; the connection itself arrives later
     * through onServiceConnected. Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the
     * service if needed. The returned code travels to the peer unchanged.
     */
    public int bindTransferService(MagicWinUtils magicWinUtils) {
        Intent intent = new Intent();
        intent.setComponent(ComponentName.createRelative("com.huawei.distributedpasteboard",
                "com.huawei.dragdrop.service.DragDropRemoteService"));
        intent.putExtra("PC_DRAG_DROP", "PC_SHELF");
        intent.putExtra("DEVICE_ID", magicWinUtils.peerDeviceId);
        if (this.mContext.bindService(intent, this.mServiceConnection, 1)) {
            LogUtils.logInfo(TAG, "Start service success");
            return 0;
        }
        LogUtils.checkModuleLoggable(TAG);
        // This only unbinds when an earlier connection is still flagged; a request that was never
        // accepted has nothing to release.
        unbindTransferService();
        return -1;
    }

    public ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LogUtils.logInfo(TransferStation.TAG, "onServiceConnected");
            TransferStation.this.mIsServiceConnected = true;
            try {
                // Registers a BinderDeathWatcher on the remote binder with flags 0; if
                // registration throws, the error is logged and the method still continues to the
                // unbind below.
                iBinder.linkToDeath(new BinderDeathWatcher(TransferStation.this, iBinder), 0);
            } catch (RemoteException unused) {
                Log.e(TransferStation.TAG, "onServiceConnected error");
            }
            // The binding is released straight after connecting, so the flag set above is cleared
            // again within this same callback.
            TransferStation.this.unbindTransferService();
        }

        public void onServiceDisconnected(ComponentName componentName) {
            LogUtils.logInfo(TransferStation.TAG, "onServiceDisconnected");
            TransferStation.this.mIsServiceConnected = false;
        }
    };

    /**
     * Guards unbindService, which throws IllegalArgumentException when given a connection that is
     * not bound.
     */
    public boolean mIsServiceConnected = false;

    public void unbindTransferService() {
        LogUtils.logInfo(TAG, TextHelper.startBuilder("handleUnbindService : mIsServiceConnected = ").append(this.mIsServiceConnected).append(" context = ").append(this.mContext).toString());
        // A null context is skipped, but the flag then stays true.
        if (this.mIsServiceConnected && this.mContext != null) {
            this.mContext.unbindService(this.mServiceConnection);
            this.mIsServiceConnected = false;
        }
    }

    /**
     * True only after SessionService returned 0; createSessionServer reads it to avoid registering
     * twice.
     */
    public boolean mIsSessionServerCreat = false;
    public ISessionListener mSessionListener = new ISessionListener() {

        public int onSessionOpened(Session session) {
            TextHelper.logDebugStrings("onSessionOpened sessionname:", session.getPeerSessionName(), TransferStation.TAG);
            return 0;
        }

        public void onSessionClosed(Session session) {
            session.getPeerSessionName();
            LogUtils.checkModuleLoggable(TransferStation.TAG);
            // Closing the session releases any binding still flagged as connected.
            unbindTransferService();
        }

        // Only the presence of a payload matters; its bytes are never read. A null payload gets no
        // reply.
        public void onBytesReceived(Session session, byte[] data) {
            if (data == null) {
                Log.e(TransferStation.TAG, "onBytesReceived bytes is null");
                return;
            }
            String peerSessionName = session.getPeerSessionName();
            String peerDeviceId = session.getPeerDeviceId();
            // Only part of the network id is logged, through PadCommonUtils.getPartNetworkId.
            LogUtils.logInfo(TransferStation.TAG, TextHelper.buildThreeStrings("onBytesReceived sessionName:", peerSessionName, "peerDeviceId:").append(PadCommonUtils.getPartNetworkId(peerDeviceId)).toString());
            MagicWinUtils magicWinUtils = new MagicWinUtils();
            magicWinUtils.peerDeviceId = peerDeviceId;
            TransferStation transferStation = TransferStation.this;
            LogUtils.logInfo(TransferStation.TAG, "by bind service to start transferStation");
            boolean isInstalled = PadCommonUtils.checkAppInstalled(transferStation.mContext, "com.huawei.distributedpasteboard");
            String deviceId = magicWinUtils.peerDeviceId;
            int result;
            // An empty id is treated the same as null and gives -3; the install check above runs
            // in either case, but its result is used only here.
            if (deviceId != null && !"".equals(deviceId)) {
                if (!isInstalled) {
                    result = -2;
                    Log.e(TransferStation.TAG, "transfer station apk not install");
                } else {
                    Object systemService = transferStation.mContext.getSystemService("activity");
                    boolean isServiceRunning = false;
                    if (systemService instanceof ActivityManager) {
                        // Asks for every running service and matches on class name alone, so a
                        // same-named class in another package would also count as running.
                        ArrayList<ActivityManager.RunningServiceInfo> runningServices = (ArrayList) ((ActivityManager) systemService).getRunningServices(Integer.MAX_VALUE);
                        for (int i = 0; i < runningServices.size(); i++) {
                            if (runningServices.get(i).service.getClassName().toString().equals("com.huawei.dragdrop.service.DragDropRemoteService")) {
                                isServiceRunning = true;
                                break;
                            }
                        }
                    } else {
                        Log.e(TransferStation.TAG, "service is not instance of ActivityManager");
                    }
                    // An already running transfer service is unbound before binding again
                    if (isServiceRunning) {
                        LogUtils.checkModuleLoggable(TransferStation.TAG);
                        transferStation.unbindTransferService();
                    }
                    result = transferStation.bindTransferService(magicWinUtils);
                }
            } else {
                result = -3;
                Log.e(TransferStation.TAG, "transfer station deviceId is null");
            }
            // The code is sent as its decimal text, so -2 goes out as the two bytes of "-2". The
            // sendBytes return value is only logged and does not change the outcome.
            TextHelper.logDebugStringInt("sendBytesvalue : ", session.sendBytes(String.valueOf(result).getBytes(StandardCharsets.UTF_8)), TransferStation.TAG);
        }

        public boolean onDataAvailable(Session session, int i) {
            LogUtils.checkModuleLoggable(TransferStation.TAG);
            session.getPeerSessionName();
            LogUtils.checkModuleLoggable(TransferStation.TAG);
            // Returning false reports that the available data was not handled here.
            return false;
        }

        public void onMessageReceived(Session session, byte[] bArr) {
            TextHelper.logDebugStrings("onMessageReceived sessionname:", session.getPeerSessionName(), TransferStation.TAG);
        }
    };

    /**
     * Does nothing once a server exists or when PC-phone syratec is disabled. A failed creation
     * leaves the flag false, so a later call tries again.
     */
    public void createSessionServer() {
        if (this.mIsSessionServerCreat || !CastFeatures.isPcPhoneSyratecEnabled()) {
            LogUtils.logInfo(TAG, "has createSessionServer or not SupportSyraTec");
            return;
        }
        LogUtils.logInfo(TAG, "into createTransferStationSessionServer");
        // A return of 0 from SessionService counts as success; any other value leaves the flag
        // false.
        this.mIsSessionServerCreat = SessionService.createSessionServer("com.huawei.pcassistant", "com.huawei.pcassistant.transfersation", this.mSessionListener) == 0;
        TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("createSessionServer ret = "), this.mIsSessionServerCreat, TAG);
    }
}
