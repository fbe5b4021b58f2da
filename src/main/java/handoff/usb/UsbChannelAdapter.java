/*
 * Acts as the process-wide adapter between the USB connection manager and the handoff layer's
 * callbacks. init wires the singleton UsbConnectionManager to this adapter's connectionCallback
 * and a handler on the given looper. Connect failures from the manager flow back through
 * connectionCallback to the initiator callback. Control-channel close events arrive through the
 * two listeners, which report reason -19 or -16 to the matching ConnectCallback. The physical link
 * state is tracked in phyChannelState and reported through phyConnectionCallback. closeUsbP2p lets
 * only the registered current caller, or a null caller, tear the link down.
 */
package handoff.usb;

import app.onehop.handoff.ChannelManagerCallback;
import app.onehop.handoff.ConnectCallback;
import app.onehop.handoff.HandoffChannelAdapter;
import app.onehop.handoff.StateCallback;
import handoff5.PcLogic;
import stream.ControlChannel;
import handoff10.UsbChannel;
import util.CommUtils;
import util.LogUtils;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopChannelType;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopConnectState;

import java.util.Objects;

public final class UsbChannelAdapter
{
    private static final String LOG_TAG = "Handoff-UsbChAdpter";
    /**
     * Volatile so that the double-checked lock in getInstance never hands out a partly built
     * adapter.
     */
    public static volatile UsbChannelAdapter instance;
    public ChannelManagerCallback channelManagerCallback = null;

    public ConnectCallback initiatorCallback = null;
    public ConnectCallback nonInitiatorCallback = null;

    public ControlChannel initiatorChannel = null;
    public ControlChannel nonInitiatorChannel = null;
    public StateCallback phyConnectionCallback = null;
    public HandoffChannelAdapter currentCaller = null;
    /**
     * Starts disconnected and is reset to disconnected by closeUsbP2p; closeUsbP2p uses it to
     * avoid reporting a second disconnect.
     */
    public OnehopConnectState phyChannelState = OnehopConnectState.CONNECT_STATE_DISCONNECTED;

    /**
     * Passed as the peer address in every connect result sent by notifyConnectResult.
     */
    public String peerAddress = null;
    public UsbConnectionManager usbConnectionManager = null;

    public UsbChannelAdapter()
    {
        LogUtils.checkModuleLoggable(LOG_TAG);
    }

    /**
     * Double-checked locking: the lock is only taken while no instance exists, and the second null
     * check stops two threads from each creating one.
     */
    public static UsbChannelAdapter getInstance()
    {
        if (instance == null)
        {
            synchronized (UsbChannelAdapter.class)
            {
                if (instance == null)
                {
                    instance = new UsbChannelAdapter();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before the manager's open or close do anything, since both return early until
     * initialized is set here. The handler is created on the supplied looper, so the timeout and
     * server-start messages run on that thread.
     */
    public final synchronized void init(Context context, Looper looper)
    {
        LogUtils.logInfo(LOG_TAG, "init: ctx "+context+" UsbConnMgr "+this.usbConnectionManager);
        this.usbConnectionManager = UsbConnectionManager.InstanceHolder.instance;
        UsbConnectionManager.ConnectCallback callback = this.connectionCallback;
        this.usbConnectionManager.context = context;
        this.usbConnectionManager.callback = callback;
        this.usbConnectionManager.handler = new UsbConnectionManager.ConnHandler(looper);
        this.usbConnectionManager.initialized = true;
    }

    /**
     * Replaces any earlier callback, logging both the old and new one when there was one.
     */
    public final void setChannelManagerCallback(ChannelManagerCallback callback)
    {
        if (this.channelManagerCallback != null)
        {
            LogUtils.logInfo(LOG_TAG, "setChannelManagerCallback: prev "+this.channelManagerCallback+" new "+callback);
        }
        else
        {
            Objects.toString(callback);
            LogUtils.checkModuleLoggable(LOG_TAG);
        }
        this.channelManagerCallback = callback;
    }

    public final void setInitiatorChannelCallback(ConnectCallback cb)
    {
        if (this.initiatorCallback != null)
        {
            LogUtils.logInfo(LOG_TAG, "setInitiatorChannelCallback: prev "+this.initiatorCallback+" new "+cb);
        }
        else
        {
            Objects.toString(cb);
            LogUtils.checkModuleLoggable(LOG_TAG);
        }
        this.initiatorCallback = cb;
    }

    public final void setNonInitiatorChannelCallback(ConnectCallback cb)
    {
        if (this.nonInitiatorCallback != null)
        {
            LogUtils.logInfo(LOG_TAG, "setNonInitiatorChannelCallback: prev "+this.nonInitiatorCallback+" new "+cb);
        }
        else
        {
            Objects.toString(cb);
            LogUtils.checkModuleLoggable(LOG_TAG);
        }
        this.nonInitiatorCallback = cb;
    }

    /**
     * Stores the address as given; notifyConnectResult later reports it to the connect callbacks.
     */
    public final void setPeerAddress(String address)
    {
        CommUtils.maskBtAddress(address);
        LogUtils.checkModuleLoggable(LOG_TAG);
        this.peerAddress = address;
    }

    public final synchronized void setCurrentCaller(HandoffChannelAdapter caller)
    {
        Objects.toString(caller);
        LogUtils.checkModuleLoggable(LOG_TAG);
        this.currentCaller = caller;
    }

    /**
     * A non-null caller that is not currentCaller is ignored. Otherwise a disconnect with reason 0
     * is reported once, only if the link was not already disconnected, and the manager's listener,
     * timeout and server are torn down.
     */
    public final synchronized void closeUsbP2p(HandoffChannelAdapter caller)
    {
        LogUtils.logInfo(LOG_TAG, "closeUsbP2p: PhyChSt "+this.phyChannelState+" caller "+caller+" curCaller "+this.currentCaller);
        if (caller == null || caller == this.currentCaller)
        {
            if (this.phyChannelState != OnehopConnectState.CONNECT_STATE_DISCONNECTED)
            {
                Bundle args = new Bundle();
                args.putInt("disConnReason", 0);
                notifyPhyChannelStateChange(OnehopConnectState.CONNECT_STATE_DISCONNECTED, args);
            }
            if (this.usbConnectionManager != null)
            {
                this.usbConnectionManager.close();
            }
            else
            {
                Log.w(LOG_TAG, "closeUsbP2p: mUsbConnectionManager is null");
            }
            this.phyChannelState = OnehopConnectState.CONNECT_STATE_DISCONNECTED;
        }
    }

    /**
     * Only closes the channel; the reference stays in initiatorChannel.
     */
    public final void closeInitiatorChannel()
    {
        LogUtils.logInfo(LOG_TAG, "closeInitiatorChannel: PhyChSt "+this.phyChannelState+" "+this.initiatorChannel);
        if (this.initiatorChannel != null)
        {
            this.initiatorChannel.close();
        }
    }

    /**
     * With no physical-state callback registered the change is only logged, not queued.
     */
    public final void notifyPhyChannelStateChange(OnehopConnectState state, Bundle extra)
    {
        if (this.phyConnectionCallback == null)
        {
            Log.w(LOG_TAG, "notifyPhyChannelStateChange: mPhyChConnectionCb is null " + state);
        }
        else
        {
            this.phyConnectionCallback.onStateChanged(OnehopChannelType.CHANNEL_TYPE_USB, state, extra);
        }
    }

    /**
     * Maps result 0 to connected and any other value to disconnected, and passes the raw result
     * along. For example, a result of -47 arrives as disconnected with code -47.
     */
    public static void notifyConnectResult(UsbChannelAdapter uca, ConnectCallback cb, int result, UsbChannel ch)
    {
        OnehopConnectState st;
        if (result == 0)
        {
            st = OnehopConnectState.CONNECT_STATE_CONNECTED;
        }
        else
        {
            st = OnehopConnectState.CONNECT_STATE_DISCONNECTED;
        }
        if (cb != null)
        {
            cb.onChannelConnectState(OnehopChannelType.CHANNEL_TYPE_USB, uca.peerAddress, ch, st, result);
        }
        else
        {
            Log.w(LOG_TAG, "notifyDataChannelConnectResult: dataChCb is null");
        }
    }

    /**
     * Reports the reason as a channel error of type USB; uca is not used here.
     */
    public static void notifyDisconnected(UsbChannelAdapter uca, ConnectCallback cb, int reason)
    {
        if (cb != null)
        {
            cb.onChannelError(OnehopChannelType.CHANNEL_TYPE_USB, reason);
        }
        else
        {
            Log.w(LOG_TAG, "notifyDataChannelDisconnected: dataChCb is null");
        }
    }

    // A failed USB connection is reported to the initiator side.
    public UsbConnectionManager.ConnectCallback connectionCallback = new UsbConnectionManager.ConnectCallback()
    {
        @Override
        public void onConnectFail(int errCode)
        {
            notifyConnectResult(UsbChannelAdapter.this, initiatorCallback, errCode, null);
        }
    };

    /**
     * A null channel reports -19 and returns without closing anything. A non-null channel reports
     * -16, then closes and clears initiatorChannel.
     */
    public ControlChannel.Listener initiatorListener = new ControlChannel.Listener()
    {
        @Override
        public final void onEvent(ControlChannel channel)
        {
            if (channel == null)
            {
                Log.w(LOG_TAG, "onDisconnected: null dataChannel");
                notifyDisconnected(UsbChannelAdapter.this, initiatorCallback, -19);
                return;
            }
            LogUtils.logInfo(LOG_TAG, "onDisconnected: dataChannel " + channel);
            notifyDisconnected(UsbChannelAdapter.this, initiatorCallback, -16);
            if (initiatorChannel != null)
            {
                initiatorChannel.close();
                initiatorChannel = null;
            }
        }
    };
    /**
     * Unlike the initiator listener, this one also marks PcLogic as disconnected and reports the
     * physical link as disconnected before notifying nonInitiatorCallback. Both the physical state
     * and the callback receive the same reason, -19 or -16.
     */
    public ControlChannel.Listener nonInitiatorListener = new ControlChannel.Listener()
    {
        @Override
        public final void onEvent(ControlChannel channel)
        {
            PcLogic.setDisconnected(true);
            int reason;
            if (channel == null)
            {
                Log.w(LOG_TAG, "onDisconnected: null dataChannel");
                reason = -19;
            }
            else
            {
                LogUtils.logInfo(LOG_TAG, "onDisconnected: dataChannel " + channel);
                reason = -16;
            }
            Bundle args = new Bundle();
            args.putInt("disConnReason", reason);
            notifyPhyChannelStateChange(OnehopConnectState.CONNECT_STATE_DISCONNECTED, args);
            notifyDisconnected(UsbChannelAdapter.this, nonInitiatorCallback, reason);
            if (nonInitiatorChannel != null)
            {
                nonInitiatorChannel.close();
                nonInitiatorChannel = null;
            }
        }
    };
}
