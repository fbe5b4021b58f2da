/*
 * Wraps a soft-bus Session as a Channel. Outgoing bytes go straight to the session, and peer and
 * local addresses are read from it. Incoming bytes arrive elsewhere: the server manager's byte
 * callback writes them to whatever DataSink addSink stored in stateListener. close shuts the
 * session through SessionService and nulls the field, so every getter then returns -1, an empty
 * string or an empty Optional; it then notifies the listener stored by addListener.
 */
package app.handoff.session;

import app.handoff2.TextHelper;

import android.text.TextUtils;
import android.util.Log;

import channel.Channel;

import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;

import handoff.auth2.DeviceListenerManager;

import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;

import stream.ByteChannel;
import stream.ControlChannel;


public final class SessionChannel implements Channel {
    public Session session;
    public ArrayBlockingQueue writeQueue;
    public final Object lock = new Object();
    public volatile boolean connected = false;
    public int channelState;
    public ByteChannel.DataSink stateListener;
    public ControlChannel.Listener closeCallback;
    public String macAddress;

    public SessionChannel(Session session) {
        this.channelState = -1;
        // An empty string means the MAC address is not resolved yet; getMacAddress treats it as
        // uncached.
        this.macAddress = "";
        this.session = session;
        this.writeQueue = new ArrayBlockingQueue(50);
    }

    @Override
    public final int read(byte[] buffer) {
        if (buffer == null) {
            Log.e("Handoff-SessionChannel", "SessionChannel write buffer null");
        }
        // The field is read once into a local, so the check and the call use the same object even
        // if close nulls the field meanwhile.
        Session session = this.session;
        if (session != null) {
            // The buffer is handed to the session for sending, and the return is 0, not a byte
            // count.
            session.sendBytes(buffer);
            return 0;
        }
        return -1;
    }

    @Override
    public final int getP2pBand() {
        Session session = this.session;
        if (session != null) {
            return session.getP2pBand();
        }
        Log.e("Handoff-SessionChannel", "session is null");
        return -1;
    }

    public final String getMacAddress() {
        Optional queryNodeInfoByBrMac;
        // Only a non-empty value counts as cached.
        if (!TextUtils.isEmpty(this.macAddress)) {
            return this.macAddress;
        }
        Session session = this.session;
        if (session != null) {
            String peerDeviceId = session.getPeerDeviceId();
            queryNodeInfoByBrMac = DeviceListenerManager.InstanceHolder.mInstance.queryNodeInfoByBrMac(peerDeviceId);
            // An unknown peer yields an empty string, which is not a cache hit, so the next call
            // queries again.
            this.macAddress = (String) queryNodeInfoByBrMac.orElse("");
            return this.macAddress;
        }
        Log.e("Handoff-SessionChannel", "getMacAddress, mWriteReadSession null");
        return "";
    }

    @Override
    public final void close() {
        // The flag is cleared first, so it is cleared even when the session is already gone.
        this.connected = false;
        Session session = this.session;
        if (session == null) {
            Log.w("Handoff-SessionChannel", "mWriteReadSession is already null");
            return;
        }
        // The close result is only logged. Nulling the field afterwards makes a second close take
        // the early return, so the listener hears of each session at most once.
        TextHelper.logDebugStringInt("closeWriteReadSession result:", SessionService.closeSession(session), "Handoff-SessionChannel");
        this.session = null;
        ControlChannel.Listener listener = this.closeCallback;
        if (listener == null) {
            Log.w("Handoff-SessionChannel", "SessionChannel close, notifyCb null");
        } else {
            // The channel passes itself so the listener can tell which one closed; the server
            // manager registers its restartTask here.
            listener.onEvent(this);
        }
    }

    @Override
    public final Optional<String> getPeerIp() {
        Session session = this.session;
        if (session != null) {
            return Optional.ofNullable(session.getPeerIp());
        }
        Log.e("Handoff-SessionChannel", "session is null");
        return Optional.empty();
    }

    @Override
    public final Optional<String> getLocalIp() {
        Session session = this.session;
        if (session != null) {
            return Optional.ofNullable(session.getMyIp());
        }
        Log.e("Handoff-SessionChannel", "session is null");
        return Optional.empty();
    }

    @Override
    public final Optional<String> getPeerDeviceId() {
        Session session = this.session;
        return session != null ? Optional.ofNullable(session.getPeerDeviceId()) : Optional.empty();
    }

    @Override 
    public final boolean connect(ByteChannel byteChannel) {
        // Always returns false and ignores the argument.
        return false;
    }

    @Override 
    public final void open() {
        // Clears any close listener, so addListener must come after open for close to notify
        // anyone.
        this.closeCallback = null;
    }

    @Override 
    public final void setPaused(boolean paused) {
    }

    @Override 
    public final boolean addSink(ByteChannel.DataSink dataSink) {
        // Only one sink is held, and a new one replaces the old; the result is false either way.
        this.stateListener = dataSink;
        return false;
    }

    @Override 
    public final void removeSink(ByteChannel.DataSink dataSink) {
        // The argument is ignored: whatever sink is set is cleared.
        this.stateListener = null;
    }

    @Override
    public final boolean addListener(ControlChannel.Listener listener) {
        // Only one listener is held and it replaces the previous one; the result is always false.
        this.closeCallback = listener;
        return false;
    }
}
