/*
 * Turns a client interface into working HTTP calls. The nested builder fixes a base URL and a
 * converter, and a(Class) wraps the interface in a dynamic proxy. Each interface method call
 * returns a fresh HttpCall without reading its arguments, so every request goes to the same base
 * URL. Running a call hands the request to a shared thread pool, and the result or failure is
 * posted back to the d_2 callback through a main-looper Handler.
 */
package d;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP client: a(Class) makes an implementation of an interface whose methods return
 * b_2&lt;T&gt;. Each call GETs the base URL and converts the JSON body to T.
 */
public final class m {
    private static final int TIMEOUT_MS = 15000;

    /**
     * Shared by all clients. A cached pool reuses idle threads and adds one for each concurrent
     * request, so requests do not wait for one another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final String baseUrl;

    private final d.a.a.a_2 converter;

    /**
     * Every result and failure is posted here, so d_2 runs on the main thread whatever thread
     * started the call.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    m(String baseUrl, d.a.a.a_2 converter) {
        this.baseUrl = baseUrl;
        this.converter = converter;
    }

    /**
     * Builder: a(url) sets the base URL, a(converter) the body converter, a() builds.
     */
    public static final class a_2 {
        private String baseUrl;

        private d.a.a.a_2 converter;

        public a_2 a(String url) {
            this.baseUrl = url;
            return this;
        }

        public a_2 a(d.a.a.a_2 factory) {
            this.converter = factory;
            return this;
        }

        public m a() {
            if (baseUrl == null) {
                throw new IllegalStateException("Base URL required.");
            }
            // Without a converter, a Gson-based one is made.
            return new m(baseUrl, converter != null ? converter : d.a.a.a_2.a());
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T a(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service},
            (proxy, method, args) -> {
                // equals, hashCode and toString on the proxy go to this client object, not to a
                // request.
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                Type returnType = method.getGenericReturnType();
                // The body type is the first type argument of the return type: a method returning
                // b_2<User> yields User, and a raw b_2 yields Object.
                Type bodyType = returnType instanceof ParameterizedType
                    ? ((ParameterizedType) returnType).getActualTypeArguments()[0] : Object.class;
                return new HttpCall<>(bodyType);
            });
    }

    private final class HttpCall<T> implements b_2<T> {
        private final Type bodyType;

        HttpCall(Type bodyType) {
            this.bodyType = bodyType;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void a(d_2<T> callback) {
            EXECUTOR.execute(() -> {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(baseUrl).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.setRequestMethod("GET");
                    int code = connection.getResponseCode();
                    // Any status outside 200–299, for example 404, becomes the failure "HTTP 404",
                    // and the body is never read.
                    if (code < 200 || code >= 300) {
                        IOException error = new IOException("HTTP " + code);
                        // Inside this lambda, this is the HttpCall, and it is handed back as the
                        // call.
                        mainHandler.post(() -> callback.a(this, error));
                        return;
                    }
                    String json;
                    try (InputStream in = connection.getInputStream()) {
                        json = readAll(in);
                    }
                    // Unchecked cast: the converter builds whatever bodyType names, and the cast
                    // assumes it matches T.
                    T body = (T) converter.a(json, bodyType);
                    l<T> response = new l<>(code, body);
                    mainHandler.post(() -> callback.a(this, response));
                } catch (IOException | RuntimeException e) {
                    mainHandler.post(() -> callback.a(this, e));
                } finally {
                    // This also runs after the early non-2xx return, so the connection is released
                    // on every path.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            });
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // Reads to the end of the stream in 4096-byte chunks. The whole body is then decoded as
        // UTF-8, whatever charset the server declares.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
