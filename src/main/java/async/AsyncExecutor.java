package async;

import android.content.Context;

import app.connection.ConnectionListener;
import util.LogUtils;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Runs profile requests against the one device profile client of the app. execute applies a
 * request on the caller's thread and returns its result; submit queues a request that runs on
 * the worker thread once the profile service is connected.
 */
public final class AsyncExecutor {
    private static final String TAG = "Handoff-AsyncExecutor";

    private static volatile AsyncExecutor instance;

    public final ClientAgent clientAgent;

    public final RequestHandler handler = new RequestHandler();

    public final ExecutorService worker = Executors.newSingleThreadExecutor();

    private AsyncExecutor(Context context) {
        clientAgent = new ClientAgent(context);
        clientAgent.connect(new ConnectionListener() {
            @Override
            public void onConnect() {
                LogUtils.logInfo(TAG, "profile service connected");
                worker.execute(new DispatchRunnable(AsyncExecutor.this));
            }

            @Override
            public void onDisconnect() {
                LogUtils.logInfo(TAG, "profile service disconnected");
            }
        });
    }

    public static AsyncExecutor getInstance(Context context) {
        if (instance == null) {
            synchronized (AsyncExecutor.class) {
                if (instance == null) {
                    instance = new AsyncExecutor(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Applies the request to the profile client and returns what it returns.
     */
    public Object execute(Function function) {
        return function.apply(clientAgent);
    }

    /**
     * Queues the request; it runs once the profile service is connected.
     */
    public void submit(Consumer consumer) {
        handler.enqueue(new ConsumerRunnable(this, consumer));
        worker.execute(new DispatchRunnable(this));
    }

    /**
     * The queued requests, run in order while the profile client is connected.
     */
    public final class RequestHandler {
        private final Queue<Runnable> pending = new ArrayDeque<>();

        synchronized void enqueue(Runnable request) {
            pending.add(request);
        }

        public void dispatch() {
            while (clientAgent.isConnected()) {
                Runnable request;
                synchronized (this) {
                    request = pending.poll();
                }
                if (request == null) {
                    return;
                }
                request.run();
            }
            LogUtils.logInfo(TAG, "profile service not connected, requests wait");
        }
    }
}
