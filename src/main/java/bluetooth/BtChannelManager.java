/*
 * Keeps one process-wide manager for Bluetooth control channels: it runs a Bluetooth accepter on a
 * service UUID picked by the running device type, passes each accepted ControlChannel to the
 * registered ChannelManagerCallback, and reacts to system Bluetooth going on or off. init must run
 * first, since it creates the Handler on the given Looper and sets the flag that onSysBluetoothOn
 * checks before starting the accepter. State changes arrive through btStateListener, which posts a
 * BluetoothStateTask to that handler under lock. release removes that callback, stops the accepter
 * and clears the handler, so later state changes are only logged.
 */
package bluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.ble.MessageListener;
import app.bluetooth.BluetoothUtil;
import app.projection.device.OneHopDeviceStatus;
import app.handoff2.TextHelper;
import app.onehop.handoff.ChannelManagerCallback;

import events.BluetoothStateTask;

import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import handoff10.BluetoothAccepter;


import handoff7.SysStateManager;

import stream.ControlChannel;

import tasks.IndexedTask;

import util.CommUtils;
import util.LogUtils;

public final class BtChannelManager implements MessageListener {
    /**
     * Volatile so the double-checked read in getInstance never sees a partly built instance.
     */
    public static volatile BtChannelManager instance = null;
    /**
     * Guards handler, which the state callback, init and release all read or replace from
     * different threads.
     */
    public final Object lock = new Object();
    public Handler handler = null;
    public Context context = null;
    public boolean initialized = false;
    public ChannelManagerCallback listener = null;
    public BluetoothAccepter acceptor = null;
    /**
     * The synchronized wrapper serialises single calls; the on and off handlers remove every entry
     * as they visit it.
     */
    public final Map<String, BluetoothChannel> channels = Collections.synchronizedMap(new HashMap());
    /**
     * Used as the fallback service UUID for device types that getDeviceBtUuid does not handle.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("2e7c252a-57aa-415f-b409-301ec59eb299");

    /**
     * Runs on the caller's thread and only forwards the event, so state handling happens on the
     * init Looper; before init or after release the handler is null and the event is dropped with
     * a warning.
     */
    public SysStateManager.BluetoothStateCallback btStateListener = new SysStateManager.BluetoothStateCallback(){

        @Override
        public final void onBluetoothStateChanged(int state, String extra) {
            TextHelper.logDebugStringInt("onBluetoothStateChange: state ", state, "Handoff-BtChMgr");
            Object lockObject = BtChannelManager.this.lock;
            synchronized (lockObject) {
                Handler handler = BtChannelManager.this.handler;
                if (handler == null) {
                    Log.w("Handoff-BtChMgr", "onBluetoothStateChange:mHandler is null,state " + state);
                    return;
                }
                handler.post(new BluetoothStateTask(BtChannelManager.this, state, extra));
                return;
            }
        }
    };

    public BtChannelManager() {
        LogUtils.checkModuleLoggable("Handoff-BtChMgr");
    }

    /**
     * Maps device types 0 to 3 to fixed UUID strings; any other value, say 7, logs a warning and
     * falls back to SERVICE_UUID, whose toString gives lowercase hex while the fixed strings are
     * uppercase.
     */
    public static String getDeviceBtUuid(int devType) {
        String uuid;
        LogUtils.checkModuleLoggable("Handoff-BtChMgr");
        if (devType != 0) {
            if (devType != 1) {
                if (devType != 2) {
                    if (devType != 3) {
                        TextHelper.logWarnStringInt("getDeviceBtUuid: unhandled devType ", devType, "Handoff-BtChMgr");
                        uuid = SERVICE_UUID.toString();
                    } else {
                        uuid = "5AE53545-CB97-4FF2-9FEE-56883292CA7A";
                    }
                } else {
                    uuid = "A84961C7-82CB-4712-A98E-879CCEA822E2";
                }
            } else {
                uuid = "0000FE37-0000-1000-8000-00805F9B34FB";
            }
        } else {
            uuid = "F959A6A0-A895-499D-8C90-F9237D6EE564";
        }
        return uuid;
    }

    /**
     * The outer check skips the class lock once the instance exists; the inner check stops two
     * racing threads from both creating one.
     */
    public static BtChannelManager getInstance() {
        if (BtChannelManager.instance == null) {
            synchronized (BtChannelManager.class) {
                if (BtChannelManager.instance == null) {
                    BtChannelManager.instance = new BtChannelManager();
                }
            }
        }
        return BtChannelManager.instance;
    }

    /**
     * Synchronized on the instance like init, so the two never interleave; the handler is cleared
     * under lock so a concurrent state callback either posts first or sees null.
     */
    public final synchronized void release() {
        LogUtils.checkModuleLoggable("Handoff-BtChMgr");
        LogUtils.checkModuleLoggable("Handoff-BtChMgr");
        SysStateManager.getInstance().removeBluetoothCallback(this.btStateListener);
        // Uses the context stored by the last init call.
        SysStateManager.getInstance().unregisterBluetoothReceiver(this.context);
        LogUtils.checkModuleLoggable("Handoff-BtChMgr");
        BluetoothAccepter bluetoothAccepter = this.acceptor;
        if (bluetoothAccepter != null) {
            bluetoothAccepter.stop();
            this.acceptor = null;
        }
        // Clearing the flag lets a later init run its full setup again.
        this.initialized = false;
        synchronized (this.lock) {
            this.handler = null;
            return;
        }
    }

    /**
     * Receives channels accepted by the accepter; only a handoff10.BluetoothChannel carries a
     * remote address, so any other type is reported with a null address, and with no listener set
     * the channel is only logged.
     */
    @Override
    public final void onMessage(ControlChannel controlChannel) {
        if (controlChannel == null) {
            Log.e("Handoff-BtChMgr", "onReceiverConnected: null channel");
            return;
        }
        String btAddress = controlChannel instanceof handoff10.BluetoothChannel ? ((handoff10.BluetoothChannel) controlChannel).remoteAddress : null;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("onReceiverConnected: channel ");
        stringBuilder.append(controlChannel);
        stringBuilder.append(" btAddr ");
        stringBuilder.append(CommUtils.maskBtAddress(btAddress));
        Log.w("Handoff-BtChMgr", stringBuilder.toString());
        ChannelManagerCallback channelListener = this.listener;
        if (channelListener != null) {
            channelListener.onNewDeviceConnected(OnehopChannelConstants.OnehopChannelType.CHANNEL_TYPE_BR, btAddress, controlChannel);
        }
    }

    /**
     * The context is stored even when already initialized, so release unregisters with the most
     * recent one; an existing handler is reused rather than replaced.
     */
    public final synchronized void init(Context context, Looper looper) {
        Objects.toString(context);
        LogUtils.checkModuleLoggable("Handoff-BtChMgr");
        this.context = context;
        if (this.initialized) {
            Log.w("Handoff-BtChMgr", "init: already inited, ignore");
            return;
        }
        Object lockObject = this.lock;
        synchronized (lockObject) {
            if (this.handler == null) {
                this.handler = new Handler(looper);
            }
            this.handler.post(new IndexedTask(this, 3));
        }
        // Set only after the task is posted, so a second call returns early without posting again.
        this.initialized = true;
    }

    /**
     * Each stored channel is told to disconnect with code -102, and every entry, including null
     * ones, is removed, so the map is empty afterwards.
     */
    public final void onSysBluetoothOff() {
        LogUtils.logInfo("Handoff-BtChMgr", "onSysBluetoothOff");
        Iterator<Map.Entry<String, BluetoothChannel>> iterator = this.channels.entrySet().iterator();
        while (iterator != null && iterator.hasNext()) {
            Map.Entry<String, BluetoothChannel> entry = iterator.next();
            if (entry == null) {
                Log.w("Handoff-BtChMgr", "onSysBluetoothOff: loop entry: entry is null");
            } else {
                BluetoothChannel bluetoothChannel = entry.getValue();
                if (bluetoothChannel == null) {
                    Log.w("Handoff-BtChMgr", "onSysBluetoothOff: loop entry: channel is null");
                } else {
                    LogUtils.checkModuleLoggable(bluetoothChannel.logTag);
                    bluetoothChannel.notifyDisconnect(-102);
                }
            }
            // Removing through the iterator avoids a ConcurrentModificationException from the
            // map's own iterator.
            iterator.remove();
        }
    }

    /**
     * Restarts the accepter only after init, then empties the map; only channels that were waiting
     * for Bluetooth get a resume task, but all entries are removed either way.
     */
    public final void onSysBluetoothOn() {
        LogUtils.logInfo("Handoff-BtChMgr", "onSysBluetoothOn");
        BluetoothUtil.isBluetoothEnabled();
        if (this.initialized) {
            this.startBluetoothAcceptor();
        } else {
            Log.w("Handoff-BtChMgr", "onSysBluetoothOn: not inited, ignore accepter");
        }
        Iterator<Map.Entry<String, BluetoothChannel>> iterator = this.channels.entrySet().iterator();
        while (iterator != null && iterator.hasNext()) {
            Map.Entry<String, BluetoothChannel> entry = iterator.next();
            if (entry == null) {
                Log.w("Handoff-BtChMgr", "onSysBluetoothOn: loop entry: entry is null");
            } else {
                BluetoothChannel bluetoothChannel = entry.getValue();
                if (bluetoothChannel == null) {
                    Log.w("Handoff-BtChMgr", "onSysBluetoothOn: loop entry: channel is null");
                } else {
                    synchronized (bluetoothChannel) {
                        boolean wasWaitingBtOn;
                        // The flag is read and cleared together under the channel's lock, so any
                        // later check of it sees false.
                        synchronized (bluetoothChannel.lock) {
                            LogUtils.logInfo(bluetoothChannel.logTag, "onSysBluetoothOn: mIsWaitBtOn " + bluetoothChannel.waitingBtOn);
                            wasWaitingBtOn = bluetoothChannel.waitingBtOn;
                            if (wasWaitingBtOn) {
                                bluetoothChannel.waitingBtOn = false;
                            }
                        }
                        // only a channel that was waiting for Bluetooth is resumed
                        if (wasWaitingBtOn) {
                            if (bluetoothChannel.handler == null) {
                                Log.e(bluetoothChannel.logTag, "onSysBluetoothOn: mHandler is null");
                            } else {
                                // Cancelling the pending timeout before posting the resume task
                                // keeps that timeout from firing on a channel that has already
                                // resumed.
                                bluetoothChannel.handler.removeCallbacks(bluetoothChannel.btOnTimeoutTask);
                                bluetoothChannel.handler.post(new IndexedTask(bluetoothChannel, 2));
                            }
                        }
                    }
                }
            }
            iterator.remove();
        }
    }

    public final void setListener(ChannelManagerCallback channelManagerCallback) {
        Objects.toString(channelManagerCallback);
        LogUtils.checkModuleLoggable("Handoff-BtChMgr");
        this.listener = channelManagerCallback;
    }

    /**
     * The accepter is built once with the UUID of that moment; later calls reuse it, so a changed
     * device type does not change its UUID. Stopping before start gives a fresh listen, and
     * setting this as listener lets accepted channels reach onMessage.
     */
    public final void startBluetoothAcceptor() {
        String uuid = BtChannelManager.getDeviceBtUuid(OneHopDeviceStatus.getRunningDeviceType());
        LogUtils.logInfo("Handoff-BtChMgr", "startBluetoothAcceptor");
        if (this.acceptor == null) {
            this.acceptor = new BluetoothAccepter(uuid, "OnehopBtChannel");
        }
        this.acceptor.stop();
        BluetoothAccepter bluetoothAccepter = this.acceptor;
        bluetoothAccepter.listener = this;
        bluetoothAccepter.start();
    }

}
