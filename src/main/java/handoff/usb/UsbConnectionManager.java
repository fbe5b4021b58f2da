/*
 * Runs a USB peer-to-peer link through one shared manager. open() asks the platform connectivity
 * extension for USB p2p and arms a 3 s watchdog. A message 3 sent to the handler replaces any
 * running accepter with a new one, bound to the USB server IP and a port read from resources, and
 * arms a 20 s timeout. Every failure and timeout in this class ends in notifyConnectFail, which
 * passes a negative code to the registered callback or logs it. The context, handler, callback,
 * server and listener are public mutable fields shared by the handler thread and callers.
 */
package handoff.usb;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.huawei.android.net.ConnectivityManagerEx;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff15.UsbUtils;
import handoff.callbacks.CallbackDispatcher;
import handoff10.UsbAccepter;

public final class UsbConnectionManager
{
    /**
     * Written each time message 3 runs, so a lookup that finds no address leaves null here.
     */
    public String usbServerIp = null;

    public boolean initialized;
    /**
     * Kept so the same listener object can be unregistered later; open() replaces it and close()
     * clears it.
     */
    public UsbStateListener usbP2pListener = null;
    /**
     * Only one accepter is kept: message 3 stops and drops the old one before creating the next,
     * and close() stops it.
     */
    public UsbAccepter server;
    public Context context;
    /**
     * When null, open() and close() skip arming or cancelling the timeouts.
     */
    public ConnHandler handler;
    public ConnectCallback callback;
    public final Connection connection = new Connection();

    public UsbConnectionManager() {}

    public static final class ConnHandler extends Handler
    {
        public final UsbConnectionManager manager;

        public ConnHandler(Looper looper)
        {
            super(looper, null);
            // Every handler works on the singleton, whichever code created it.
            this.manager = UsbConnectionManager.InstanceHolder.instance;
        }

        // 2: no p2p state change within 3 s, 3: p2p is up so start the server, 4: no connection within 20 s
        @Override
        public final void handleMessage(Message msg)
        {
            int errCode;
            switch (msg.what)
            {
                case 3:
                {
                    UsbConnectionManager mgr = this.manager;
                    Log.i("handoff-UsbConnMgr", "handler start Usb Server");
                    if (mgr.server != null)
                    {
                        mgr.server.stop();
                        mgr.server = null;
                    }
                    ConnectivityManager connectivityManager = null;
                    Context ctx = mgr.context;
                    if (ctx == null)
                    {
                        Log.w("handoff-UsbConnMgr", "getConnectivityManager: mContext is null");
                    }
                    else
                    {
                        // "connectivity" is the name behind Context.CONNECTIVITY_SERVICE.
                        Object systemService = ctx.getSystemService("connectivity");
                        if (systemService instanceof ConnectivityManager)
                        {
                            connectivityManager = (ConnectivityManager) systemService;
                        }
                        else
                        {
                            Log.i("handoff-UsbConnMgr",
                                    "getConnectivityManager systemService is not instanceof ConnectivityManager");
                        }
                    }
                    // Stays false on both early failures, so those paths report twice: a null IP
                    // gives onConnectFail(-60) and then onConnectFail(-46).
                    boolean started = false;
                    if (connectivityManager == null)
                    {
                        Log.e("handoff-UsbConnMgr", "handlerStartUsbServer manager is null !");
                        mgr.notifyConnectFail(-10);
                    }
                    else
                    {
                        String ip = UsbUtils.getUsbServerIp();
                        mgr.usbServerIp = ip;
                        if (ip == null)
                        {
                            Log.e("handoff-UsbConnMgr", "handlerStartUsbServer usbServerIp is null !");
                            mgr.notifyConnectFail(-60);
                        }
                        else
                        {
                            // Stays 0 when there is no context or the resource string is not a
                            // decimal integer, and the accepter is still built with it.
                            int port = 0;
                            Context portContext = mgr.context;
                            if (portContext != null)
                            {
                                String portString = portContext.getResources().getString(R.string.usb_server_port);
                                try
                                {
                                    port = Integer.parseInt(portString);
                                }
                                catch (NumberFormatException e)
                                {
                                    Log.e("handoff-UsbConnMgr", "getUsbConnectServerPort NumberFormatException");
                                }
                            }
                            mgr.server = new UsbAccepter(ip, port);
                            mgr.server.setObserver(new CallbackDispatcher(mgr, 22));
                            mgr.server.startAccept();
                            started = true;
                        }
                    }
                    if (!started)
                    {
                        this.manager.notifyConnectFail(-46);
                    }
                    else
                    {
                        // The 20 s timeout is armed only after startAccept, so a failed start
                        // never yields -47.
                        this.manager.handler.sendEmptyMessageDelayed(4, 20000L);
                    }
                    break;
                }

                // Codes 2 and 4 only report a failure; they stop neither the server nor the
                // listener.
                case 2:
                    errCode = -44;
                    this.manager.notifyConnectFail(errCode);
                    break;

                case 4:
                    errCode = -47;
                    this.manager.notifyConnectFail(errCode);
                    break;

                // Any code other than 2, 3 or 4 goes to the base Handler.
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
    /**
     * Holder idiom: the instance is built when this nested class is first used, and the JVM runs
     * that initialization once, even across threads.
     */
    public static final class InstanceHolder
    {
        public static final UsbConnectionManager instance = new UsbConnectionManager();
    }

    /**
     * Does nothing before init. Any pending watchdog is removed before a new 3 s one is armed, and
     * an earlier p2p listener is unregistered before a new one is requested, so repeated calls
     * leave only one of each.
     */
    public final void open()
    {
        if (!this.initialized)
        {
            Log.e("handoff-UsbConnMgr", "not initialized");
            return;
        }

        Log.i("handoff-UsbConnMgr", "open usb p2p");
        if (this.handler != null)
        {
            this.handler.removeMessages(2);
            this.handler.sendEmptyMessageDelayed(2, 3000L);
        }
        if (this.usbP2pListener != null)
        {
            ConnectivityManagerEx.getDefault().unregisterUsbP2pCallback(this.usbP2pListener);
        }
        this.usbP2pListener = new UsbStateListener(this, 0);
        ConnectivityManagerEx.getDefault().requestUsbP2p(this.usbP2pListener);
    }

    /**
     * Does nothing before init. It unregisters the p2p listener, cancels the 3 s and 20 s timeouts
     * and stops the server.
     */
    public final void close()
    {
        if (!this.initialized)
        {
            Log.e("handoff-UsbConnMgr", "not initialized");
            return;
        }

        Log.i("handoff-UsbConnMgr", "close usb p2p");
        if (this.usbP2pListener != null)
        {
            ConnectivityManagerEx.getDefault().unregisterUsbP2pCallback(this.usbP2pListener);
            this.usbP2pListener = null;
        }
        if (this.handler != null)
        {
            this.handler.removeMessages(2);
            this.handler.removeMessages(4);
        }
        if (this.server != null)
        {
            this.server.stop();
            this.server = null;
        }
    }

    /**
     * Runs on whichever thread calls it; for the handler's codes that is the handler's looper
     * thread.
     */
    public final void notifyConnectFail(int errCode)
    {
        if (this.callback != null)
        {
            this.callback.onConnectFail(errCode);
        }
        else
        {
            SinkLogHelper.logErrorWithCode("notifyUsbConnectFail: mUsbConnectCallback is null ", errCode, "handoff-UsbConnMgr");
        }
    }

    /**
     * State of the USB business link: 2 once the initiator channel (busi type 1) is connected.
     */
    public static final class Connection
    {
        /**
         * No code here writes this field, so it keeps the default 0 unless set from outside.
         */
        public int state;
    }

    /**
     * Receives -10 (no ConnectivityManager), -60 (no server IP), -46 (server not started), -44 (3
     * s watchdog) and -47 (20 s timeout).
     */
    public static abstract interface ConnectCallback
    {
        void onConnectFail(int errCode);
    }
}
