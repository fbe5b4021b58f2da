package app.syratec.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.handoff2.TextHelper;
import app.handoff6.HandoffVideoRecordManager;

import com.huawei.hwddmp.sessionservice.ISessionListener;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import java.io.IOException;
import java.util.HashMap;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import util.LogUtils;

/**
 * Accepts record sessions over syratec. Each received burst restarts a 15 s timer, and a timeout
 * or a close tears down the stream stored for that peer.
 */
public final class SessionServer {

    public Timer timer;

    public String packageName = "com.huawei.pcassistant";
    public String sessionName = "com.huawei.pcassistant.record-session";

    public HandoffVideoRecordManager handoffManager;

    public Handler handler;
    public HandlerThread handlerThread;

    /**
     * Each session's pending timeout, under the same key as streams, so that one session's burst
     * or close leaves the other sessions' timeouts alone.
     */
    public HashMap<String, TimerTask> timeoutTasks = new HashMap<>();

    /**
     * Keyed by StreamSession.streamId, which is "peerDeviceId:peerSessionName", the same key
     * findStream builds.
     */
    public HashMap<String, StreamSession> streams = new HashMap<>();

    public ISessionListener sessionListener = new ISessionListener() {

        public final void onBytesReceived(final Session ddmgSession, byte[] data) {
            final String tag = "SessionServer";
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("[Syratec VideoRecord] onBytesReceived bytes length: "), data.length, tag);
            SessionServer instance = SessionServer.this;
            LogUtils.logInfo(tag, "[Syratec VideoRecord] resetTimeTask");
            // A TimerTask can be scheduled only once, so every burst makes a new task. The session's
            // pending one must be cancelled first, or it would still close the session 15 s after
            // the previous burst.
            TimerTask resetTimeoutTask = new ResetTimeoutTask(instance, ddmgSession);
            synchronized (instance.timeoutTasks) {
                TimerTask pendingTask = instance.timeoutTasks.put(TextHelper.concatThreeStrings(ddmgSession.getPeerDeviceId(), ":", ddmgSession.getPeerSessionName()), resetTimeoutTask);
                if (pendingTask != null) {
                    pendingTask.cancel();
                }
            }
            instance.timer.schedule(resetTimeoutTask, TimeUnit.SECONDS.toMillis(15));
            // Work on the received bytes runs on the handler thread when there is one.
            Runnable runnable = () -> instance.findStream(ddmgSession.getPeerDeviceId(), ddmgSession.getPeerSessionName())
                .ifPresent(stream -> {
                    // The bytes go into the stream's pipe, where the recorder reads them.
                    try {
                        stream.server.pipeWriter.write(data);
                    } catch (IOException e) {
                        Log.e(tag, "[Syratec VideoRecord] write received bytes failed");
                    }
                });
            Handler handler = instance.handler;
            if (handler != null) {
                handler.post(runnable);
            } else {
                Log.w(tag, "handler is null");
                runnable.run();
            }
        }

        public final boolean onDataAvailable(Session ddmgSession, int p2) {
            return false;
        }

        public final void onMessageReceived(Session ddmgSession, byte[] bytes) {}

        // Notifies the manager, then cancels only this session's pending timeout. The timer is
        // stopped and dropped once no session has a timeout on it. A cancelled Timer cannot
        // schedule again, so the next onSessionOpened needs the null to create a fresh one.
        public final void onSessionClosed(Session ddmgSession) {
            LogUtils.logInfo("SessionServer", "[Syratec VideoRecord] onSessionClosed has been called");
            HandoffVideoRecordManager instance = SessionServer.this.handoffManager;
            if (instance != null) {
                LogUtils.logInfo("HandoffVideoRecordManagerNew", "notifyDataPhyChannelDisconnection");
                instance.closeStreamSession();
            }
            SessionServer server = SessionServer.this;
            synchronized (server.timeoutTasks) {
                TimerTask pendingTask = server.timeoutTasks.remove(TextHelper.concatThreeStrings(ddmgSession.getPeerDeviceId(), ":", ddmgSession.getPeerSessionName()));
                if (pendingTask != null) {
                    pendingTask.cancel();
                    if (server.timeoutTasks.isEmpty()) {
                        server.timer.cancel();
                        server.timer = null;
                    }
                }
            }
            SessionServer.handleSessionClosed(SessionServer.this, ddmgSession);
        }

        // Arms the first 15 s timeout, which closes the stream if no bytes arrive. This callback
        // always returns 0.
        public final int onSessionOpened(Session ddmgSession) {
            LogUtils.logInfo("SessionServer", "[Syratec VideoRecord] onSessionOpened has been called");
            if (SessionServer.this.timer == null) {
                SessionServer.this.timer = new Timer();
            }
            SessionServer instance = SessionServer.this;
            LogUtils.logInfo("SessionServer", "[Syratec VideoRecord] startTimeTask");
            TimerTask openTimeoutTask = new OpenTimeoutTask(instance, ddmgSession);
            synchronized (instance.timeoutTasks) {
                instance.timeoutTasks.put(TextHelper.concatThreeStrings(ddmgSession.getPeerDeviceId(), ":", ddmgSession.getPeerSessionName()), openTimeoutTask);
            }
            instance.timer.schedule(openTimeoutTask, TimeUnit.SECONDS.toMillis(15));
            return 0;
        }
    };

    /**
     * The thread is named after the session and must be started before getLooper, which has no
     * looper to give until the thread runs. The handler built on it receives the posted byte work.
     */
    public SessionServer() throws IOException {
        HandlerThread thread = new HandlerThread(this.sessionName);
        this.handlerThread = thread;
        thread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
    }

    /**
     * Runs from the listener and from timer tasks. It does nothing when no stream is stored under
     * the peer's key. Otherwise it closes the stream and then removes it.
     */
    public static void handleSessionClosed(SessionServer sessionServer, Session session) {
        LogUtils.logInfo("SessionServer", "[Syratec VideoRecord] handleSessionClosed");
        synchronized (sessionServer.streams) {
            StreamSession streamSession = sessionServer.findStream(session.getPeerDeviceId(), session.getPeerSessionName()).orElse(null);
            if (streamSession != null) {
                streamSession.close2();
                sessionServer.streams.remove(streamSession.streamId);
            }
        }
    }

    /**
     * Succeeds only when createSessionServer returns 0; any other code gives false.
     */
    public final boolean createServer() {
        SinkLogHelper.appendAndLog(TextHelper.startBuilder("[Syratec VideoRecord] packageName:").append(this.packageName)
                .append("sessionName:"), this.sessionName, "SessionServer");
        int createSessionServer = SessionService.createSessionServer(this.packageName, this.sessionName, this.sessionListener);
        TextHelper.logDebugStringInt("[Syratec VideoRecord] create SessionServer ret:", createSessionServer, "SessionServer");
        boolean success = createSessionServer == 0;
        SinkLogHelper.logStringAndFlag("[Syratec VideoRecord] create sessionServer result:", success, "SessionServer");
        return success;
    }

    /**
     * The key must match StreamSession.streamId. For example, device "A" and session "s" give
     * "A:s".
     */
    public final Optional<StreamSession> findStream(String peerDeviceId, String peerSessionName) {
        String streamKey = TextHelper.concatThreeStrings(peerDeviceId, ":", peerSessionName);
        synchronized (this.streams) {
            if (this.streams.containsKey(streamKey)) {
                return Optional.of(this.streams.get(streamKey));
            }
            return Optional.empty();
        }
    }
}
