/*
 * Relays pairing results to a remote client. onCreate subscribes an inner PairCallback to the
 * shared ProjectionManager's callback list, and each onPairResult is forwarded as onDeviceChanged
 * on the client's ProjectionDeviceCallback. Binding hands out one process-wide binder and reports
 * the bound state to the app lifecycle manager. onDestroy cancels the manager's pending handler
 * work, resets its connection state, drops its singleton and unsubscribes the callback.
 */
package com.huawei.pcassistant.collaboration.devicecollaboration.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import app.handoff9.PairCallback;
import app.handoff9.ProjectionManager;
import app.collaboration.ipc.ProjectionDeviceCallback;
import app.collaboration.ipc.ProjectionServiceStub;
import app.onehop.AppLifeManager;
import util.LogUtils;

/* compiled from: ProjectionService.java */
public class ProjectionService extends Service {
    private static final String TAG = "handoff-ProjectionCommonService";
    public static volatile ProjectionBinder sBinder;
    /**
     * Sink for pair results; while it is null, each result is logged and dropped, and onDestroy
     * nulls it.
     */
    public ProjectionDeviceCallback callback;
    public ProjectionCallback projectionCallback = new ProjectionCallback();
    public ProjectionManager projectionManager;

    /* compiled from: ProjectionService.java */
    public final class ProjectionBinder extends ProjectionServiceStub {
        public ProjectionService getService() {
            return ProjectionService.this;
        }
    }

    /* compiled from: ProjectionService.java */
    public final class ProjectionCallback implements PairCallback {
        @Override // app.handoff9.PairCallback
        public void onPairResult(String sn, String status) {
            if (ProjectionService.this.callback == null) {
                LogUtils.logInfo(ProjectionService.TAG, "mProjectionDeviceCallback is null");
                return;
            }
            try {
                // A RemoteException from the client is logged and swallowed, so a failed delivery
                // does not propagate out of onPairResult.
                ProjectionService.this.callback.onDeviceChanged(sn, status);
            } catch (RemoteException e) {
                Log.e(TAG, "onProjectionStatusUpdate RemoteException");
            }
        }
    }

    public final ProjectionBinder getBinder() {
        // Double-checked locking on the volatile static creates one binder, shared by all binds
        // until onDestroy clears it.
        if (sBinder == null) {
            synchronized (ProjectionBinder.class) {
                if (sBinder == null) {
                    sBinder = new ProjectionBinder();
                }
            }
        }
        return sBinder;
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flag, int startId) {
        LogUtils.logInfo(TAG, "StartCommand");
        // 2 is Service.START_NOT_STICKY: if the process is killed, the system does not recreate
        // the service unless new start requests are pending.
        return 2;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        LogUtils.logInfo(TAG, "service onCreate.");
        ProjectionManager instance = ProjectionManager.getInstance(getApplicationContext());
        this.projectionManager = instance;
        ProjectionCallback subscriber = this.projectionCallback;
        // The subscriber list is guarded by both the manager's monitor and INSTANCE_LOCK, taken in
        // the same order as in onDestroy. The contains check keeps a repeated onCreate from adding
        // the callback twice.
        synchronized (instance) {
            synchronized (ProjectionManager.INSTANCE_LOCK) {
                ArrayList callbackList = instance.callbackList;
                if (callbackList == null) {
                    Log.e("handoff-ProjectionManager", "subscribeCollaborationCallback: mCallbackList is null");
                } else if (!callbackList.contains(subscriber)) {
                    instance.callbackList.add(subscriber);
                }
            }
        }
    }

    @Override // android.app.Service
    public void onDestroy() {
        LogUtils.logInfo(TAG, "service Destroy.");
        if (this.projectionManager != null) {
            LogUtils.logInfo(TAG, "releaseResource mProjectionManager.");
            LogUtils.logInfo("handoff-ProjectionManager", "releaseInstance");
            // instance must still be set at this point, because it is dereferenced without a null
            // check. Pending handler work is cancelled first.
            ProjectionManager.instance.handler.removeCallbacksAndMessages(null);
            // A connect still pending is dropped with the manager.
            ProjectionManager.instance.setConnectingDevice(null);
            ProjectionManager.instance.connectState = 0;
            ProjectionManager.instance = null;
            ProjectionManager manager = this.projectionManager;
            ProjectionCallback subscriber = this.projectionCallback;
            // Unsubscribes through this.projectionManager, the reference saved in onCreate,
            // because the static instance has just been cleared.
            synchronized (manager) {
                synchronized (ProjectionManager.INSTANCE_LOCK) {
                    ArrayList callbackList = manager.callbackList;
                    if (callbackList == null) {
                        Log.e("handoff-ProjectionManager", "subscribeCollaborationCallback: mCallbackList is null");
                    } else if (callbackList.contains(subscriber)) {
                        manager.callbackList.remove(subscriber);
                    }
                }
            }
            this.projectionManager = null;
        }
        // Clearing the static binder makes the next bind create a fresh one for a new service
        // instance.
        sBinder = null;
        this.callback = null;
        super.onDestroy();
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        LogUtils.logInfo(TAG, "service bind");
        // Marks this service's context as bound; onRebind sets it again and onUnbind clears it.
        AppLifeManager.getInstance().updateContextState(this, true);
        return getBinder();
    }

    @Override // android.app.Service
    public void onRebind(Intent intent) {
        LogUtils.logInfo(TAG, "Rebind");
        AppLifeManager.getInstance().updateContextState(this, true);
        // Only ensures the shared binder exists; the return value is not needed because the system
        // reuses the binder from the first onBind.
        getBinder();
    }

    @Override // android.app.Service
    public boolean onUnbind(Intent intent) {
        LogUtils.logInfo(TAG, "Unbind");
        AppLifeManager.getInstance().updateContextState(this, false);
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }
}
