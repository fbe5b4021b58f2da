/*
 * Carries cast frames over a session-service session rather than a socket. openServer registers a
 * named session server with the listener built in the constructor. That listener adopts an opened
 * session and reports its addresses to the receiver held in value. Incoming bytes are posted to a
 * shared handler thread, where dispatchBytes unpacks each frame and passes its type and content to
 * dispatchMessage, while sendFrame writes built frames to the adopted session. isConnected needs a
 * live session plus the active flag, and close removes the server and drops the receiver, listener
 * and session.
 */
package handoff.cast;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.huawei.hwddmp.sessionservice.ISessionListener;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.animation.BaseKeyframeList;
import app.handoff2.TextHelper;

import java.nio.ByteBuffer;

public final class SessionCastChannel extends BaseKeyframeList {
    /**
     * Session name registered by openServer and removed by close, always together with the same
     * package name, so the removal matches the registration.
     */
    private static final String CHANNEL_NAME = "com.huawei.pcassistant.pc-cast-session";

    private static final String TAG = "Handoff-CastSessionChannel";

    /**
     * Session adopted in onSessionOpened; onSessionClosed leaves it set, and only close clears it.
     */
    public Session session;

    public ISessionListener listener;

    /**
     * Set on every received byte batch and cleared when the adopted session closes, so a freshly
     * opened session counts as not connected until its first bytes arrive.
     */
    public boolean active = false;

    /**
     * Handler on the shared CastSessionThread; every channel instance posts to the same looper, so
     * dispatches from all instances run one at a time in posting order.
     */
    public Handler handler;

    public SessionCastChannel() {
        listener = new ISessionListener() {
            @Override
            public void onMessageReceived(Session session, byte[] message) {
                // Messages are not part of this channel's protocol; frames arrive only as raw
                // bytes through onBytesReceived, so this callback just logs.
                Log.w(TAG,
                    TextHelper.startBuilder("Unexpected message received on session: ")
                        .append(session.getMySessionName()).toString());
            }

            @Override
            public boolean onDataAvailable(Session session, int dataLen) {
                return false;
            }

            @Override
            public int onSessionOpened(Session session) {
                // Returns 1 on this and the next refusal path, and 0 only when the session is
                // adopted.
                if (session == null) {
                    Log.e(TAG, "PC cast session onSessionOpened: session not found.");
                    return 1;
                }
                // Because isConnected also needs active, a second open replaces the current
                // session while no bytes have arrived on it yet; it is refused only once data has
                // flowed.
                if (isConnected()) {
                    Log.w(TAG, TextHelper.startBuilder("session: ").append(session.getMySessionName())
                        .append(" have already opened.").toString());
                    return 1;
                }
                Log.i(TAG, "PC cast session onSessionOpened: success");
                SessionCastChannel.this.session = session;
                // value comes from the base class and, when set, is treated as a CastReceiver;
                // close sets it to null, so callbacks after close notify nobody.
                if (value != null) {
                    ((CastReceiver) value)
                        .notifyCastChannelOpened(session.getMyIp(), session.getPeerIp());
                }
                return 0;
            }

            @Override
            public void onSessionClosed(Session session) {
                Log.i(TAG, "PC cast session onSessionClosed");
                // Closes of any session other than the adopted one are ignored, so a refused
                // duplicate closing does not stop the active cast.
                if (session != SessionCastChannel.this.session) {
                    return;
                }
                active = false;
                if (value != null) {
                    Log.i(TAG, "notify receiver to stop share screen");
                    ((CastReceiver) value)
                        .notifyCastChannelClosed();
                }
            }

            @Override
            public void onBytesReceived(Session session, byte[] bytes) {
                if (session == null) {
                    Log.e(TAG, "PC cast session onBytesReceived: session not found.");
                    return;
                }
                session.getMySessionName();
                active = true;
                // The callback thread only marks the channel active and posts; parsing and
                // dispatch happen later on the handler thread, in arrival order.
                handler.post(() -> dispatchBytes(bytes));
            }
        };
        HandlerThread thread;
        // The class-level lock makes creation and start of the shared thread happen once across
        // all instances; later constructors reuse the started thread.
        synchronized (CastSessionThread.class) {
            if (CastSessionThread.instance == null) {
                CastSessionThread.instance = new CastSessionThread();
                CastSessionThread.instance.start();
            }
            thread = CastSessionThread.instance;
        }
        // getLooper waits until the started thread has prepared its looper, so the handler is
        // bound to a running loop.
        Looper looper = thread.getLooper();
        handler = new Handler(looper);
    }

    /**
     * Shared thread that handles the bytes received on the cast session
     */
    public static final class CastSessionThread extends HandlerThread {
        public static CastSessionThread instance;

        public CastSessionThread() {
            super("CastSessionThread");
        }
    }

    /**
     * Same frame as the socket channel reads: int package length, one byte, one int, short
     * command code, then package length - 7 content bytes.
     */
    private void dispatchBytes(byte[] bytes) {
        // Eleven bytes is the smallest whole frame: the 4-byte length plus the 7 header bytes of a
        // byte, an int and a short.
        if (bytes == null || bytes.length < 11) {
            Log.e(TAG, "dispatchBytes: frame too short");
            return;
        }
        ByteBuffer frame = ByteBuffer.wrap(bytes);
        int packageLength = frame.getInt();
        frame.get();
        frame.getInt();
        short type = frame.getShort();
        // packageLength counts the 7 header bytes after itself plus the content; for a 15-byte
        // array with packageLength 11, the content is 4 bytes, exactly what remains after the
        // first 11.
        int contentLength = packageLength - 7;
        // Rejects a length below the header size and one claiming more content than the array
        // still holds; any bytes past the content are ignored.
        if (packageLength < 7 || contentLength > frame.remaining()) {
            Log.e(TAG, "dispatchBytes: data length is not correct: " + contentLength);
            return;
        }
        byte[] content = new byte[contentLength];
        frame.get(content);
        dispatchMessage(type, content);
    }

    public void openServer() {
        Log.i(TAG, "Create PC cast session server...");
        // Registers listener under CHANNEL_NAME; on a nonzero code only a log is written, and no
        // sessions will be delivered.
        int ret = SessionService.createSessionServer("com.huawei.pcassistant", CHANNEL_NAME, listener);
        if (ret != 0) {
            SinkLogHelper.logErrorWithCode("Create PC cast session server failed, returnCode=", ret, TAG);
        } else {
            Log.i(TAG, "Create PC cast session server success.");
        }
    }

    @Override
    public boolean isConnected() {
        return (session != null && session.isAlive() && active);
    }

    @Override
    public void sendFrame(short type, byte[] msgData) {
        // Sends whenever a session was adopted, even if isConnected would be false; a nonzero send
        // result is logged and not passed back to the caller.
        TextHelper.logInfoStringInt("sendMessage: type=", type, TAG);
        if (session != null) {
            byte[] sendData = buildFrame(type, msgData);
            int ret = session.sendBytes(sendData);
            if (ret != 0) {
                SinkLogHelper.logErrorWithCode("sendMessage: send data failed, result=", ret, TAG);
            }
            Log.i(TAG, "sendMessage: ok");
        } else {
            Log.e(TAG, "sendMessage: session not found.");
        }
    }

    @Override
    public void close() {
        Log.i(TAG, "Remove session server...");
        // The fields below are cleared whatever the removal code is.
        int ret = SessionService.removeSessionServer("com.huawei.pcassistant", CHANNEL_NAME);
        if (ret != 0) {
            SinkLogHelper.logErrorWithCode("Remove PC cast session server failed, returnCode=", ret, TAG);
        } else {
            Log.i(TAG, "Remove PC cast session server success.");
        }
        // With session null, isConnected is false and later sendFrame calls log instead of
        // sending.
        value = null;
        listener = null;
        session = null;
    }

    /**
     * Keyframe operation of the shared base class; a cast channel holds no keyframes.
     */
    @Override
    public com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation createAnimation() {
        throw new UnsupportedOperationException("cast channel has no animation");
    }
}
