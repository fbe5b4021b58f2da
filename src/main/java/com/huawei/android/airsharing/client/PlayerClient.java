package com.huawei.android.airsharing.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.android.airsharing.api.Event;
import com.huawei.android.airsharing.api.ProjectionDevice;

import listener.ProjectionListener;
import util.LogUtils;

/**
 * Client of the system's cast player service (package com.huawei.android.airsharing). init binds
 * the service; once bound, playerManager is set and serviceInitialized is true, and the events of
 * the service (id and text, event objects, device updates) reach the registered
 * ProjectionListener. Without the service every call reports "not initialized" and nothing is
 * cast.
 */
public final class PlayerClient {
    private static final String TAG = "PlayerClient";

    private static final String SERVICE_PACKAGE = "com.huawei.android.airsharing";

    private static final String SERVICE_ACTION = "com.huawei.android.airsharing.client.IAidlHwPlayerManager";

    /**
     * Event id the service sends when a cast device is connected.
     */
    private static final int EVENT_CONNECTED = 3003;

    public enum EServiceConnectStatus {
        SERVICE_CONNECTING,
        SERVICE_CONNECTED,
        SERVICE_DISCONNECTED
    }

    /**
     * Log output of the client library.
     */
    public static final class Logger {
        public void debug(String tag, String msg) {
            LogUtils.logDebug(tag, msg);
        }

        public void error(String tag, String msg) {
            Log.e(tag, msg);
        }

        public void warn(String msg) {
            Log.w(TAG, msg);
        }
    }

    public static final Logger logger = new Logger();

    private static final PlayerClient INSTANCE = new PlayerClient();

    public final Object listenerLock = new Object();

    public Context context;

    public volatile AidlHwPlayerManager playerManager;

    public volatile boolean serviceInitialized = false;

    public volatile EServiceConnectStatus connectStatus = EServiceConnectStatus.SERVICE_DISCONNECTED;

    /**
     * Id the service knows this client by; -1 while not registered.
     */
    public int clientId = -1;

    public ProjectionListener projectionListener;

    /**
     * Id of the device the service last reported as connected; "" when none.
     */
    public volatile String currentDeviceId = "";

    public final HwPlayerListener.Stub serviceListener = new HwPlayerListener.Stub() {
        @Override
        public void onEvent(int eventId, String data) {
            if (eventId == EVENT_CONNECTED && data != null) {
                currentDeviceId = data;
            }
            ProjectionListener listener;
            synchronized (listenerLock) {
                listener = projectionListener;
            }
            if (listener != null) {
                listener.onEvent(eventId, data);
            }
        }

        @Override
        public void onEventHandle(Event event) {
            ProjectionListener listener;
            synchronized (listenerLock) {
                listener = projectionListener;
            }
            if (listener != null) {
                listener.onEventHandle(event);
            }
        }

        @Override
        public void onProjectionDeviceUpdate(int eventId, ProjectionDevice device) {
            if (eventId == EVENT_CONNECTED && device != null) {
                currentDeviceId = device.d;
            }
            ProjectionListener listener;
            synchronized (listenerLock) {
                listener = projectionListener;
            }
            if (listener != null) {
                listener.onProjectionDeviceUpdate(eventId, device);
            }
        }
    };

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            logger.debug(TAG, "onServiceConnected");
            AidlHwPlayerManager manager = AidlHwPlayerManager.Stub.asInterface(service);
            playerManager = manager;
            connectStatus = EServiceConnectStatus.SERVICE_CONNECTED;
            try {
                if (manager != null) {
                    manager.registerListener(clientId, serviceListener);
                }
                serviceInitialized = manager != null;
            } catch (RemoteException e) {
                logger.error(TAG, "registerListener catch RemoteException");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.debug(TAG, "onServiceDisconnected");
            playerManager = null;
            serviceInitialized = false;
            connectStatus = EServiceConnectStatus.SERVICE_DISCONNECTED;
        }
    };

    private PlayerClient() {
    }

    public static PlayerClient getInstance() {
        return INSTANCE;
    }

    /**
     * Binds the player service; false when it cannot be bound.
     */
    public synchronized boolean init(Context appContext) {
        if (appContext == null) {
            return false;
        }
        if (connectStatus != EServiceConnectStatus.SERVICE_DISCONNECTED) {
            return true;
        }
        context = appContext.getApplicationContext();
        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        connectStatus = EServiceConnectStatus.SERVICE_CONNECTING;
        boolean bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            logger.warn("bind player service failed");
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                logger.warn("player service was not bound");
            }
            connectStatus = EServiceConnectStatus.SERVICE_DISCONNECTED;
        }
        return bound;
    }

    /**
     * Unregisters from the service, unbinds it and forgets the listener.
     */
    public synchronized void deInit() {
        AidlHwPlayerManager manager = playerManager;
        if (manager != null) {
            try {
                manager.unregisterListener(clientId, serviceListener);
            } catch (RemoteException e) {
                logger.error(TAG, "unregisterListener catch RemoteException");
            }
        }
        if (context != null && connectStatus != EServiceConnectStatus.SERVICE_DISCONNECTED) {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                logger.warn("player service was not bound");
            }
        }
        playerManager = null;
        serviceInitialized = false;
        connectStatus = EServiceConnectStatus.SERVICE_DISCONNECTED;
        clientId = -1;
        currentDeviceId = "";
        synchronized (listenerLock) {
            projectionListener = null;
        }
    }

    public void registerListener(ProjectionListener listener) {
        synchronized (listenerLock) {
            projectionListener = listener;
        }
    }

    public String getCurrentDeviceId() {
        return currentDeviceId;
    }

    /**
     * Tells the service which capability this client uses; false when it is not bound or refuses.
     */
    public boolean setUsingCapability(int capability) {
        AidlHwPlayerManager manager = playerManager;
        if (manager == null || !serviceInitialized) {
            logger.warn("setUsingCapability aidlHwPlayerManager is null or without service init");
            return false;
        }
        try {
            return manager.setUsingCapability(capability);
        } catch (RemoteException e) {
            logger.error(TAG, "setUsingCapability catch RemoteException");
            return false;
        }
    }

    /**
     * Passes a key/value setting to the service; false when it is not bound or refuses.
     */
    public boolean setParameter(String key, String value) {
        AidlHwPlayerManager manager = playerManager;
        if (manager == null || !serviceInitialized) {
            logger.warn("setParameter aidlHwPlayerManager is null or without service init");
            return false;
        }
        try {
            return manager.setParameter(key, value);
        } catch (RemoteException e) {
            logger.error(TAG, "setParameter catch RemoteException");
            return false;
        }
    }
}
