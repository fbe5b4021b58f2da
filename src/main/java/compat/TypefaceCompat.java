package compat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.z_2;

import collection.ArrayMap;
import collection.LruCache;
import compat.FontResourcesParser;
import compat.ResourcesHelper;
import fontprovider.AsyncFontCallable;
import fontprovider.BlockingFontCallable;
import fontprovider.FailureRunnable;
import fontprovider.FontRequest;
import fontprovider.FontRequestWorker;
import fontprovider.HandlerCallback;
import fontprovider.PendingReplyConsumer;
import fontprovider.ReplyRunnable;
import fontprovider.ResultConsumer;
import fontprovider.SuccessRunnable;
import function.Consumer;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Creates typefaces from font resources and caches them.
 */
public final class TypefaceCompat {

    /**
     * Chosen once when the class loads, from the device SDK level.
     */
    public static TypefaceCompatImpl impl;
    public static final LruCache<String, Typeface> typefaceCache;

    static {
        if (Build.VERSION.SDK_INT >= 29) {
            impl = new OneHopUtil();
        } else {
            impl = new LegacyTypefaceImpl();
        }

        // Holds at most 16 typefaces; the least recently used entry is evicted first.
        typefaceCache = new LruCache<>(16);
    }

    /**
     * Create a Typeface from xml file information
     *
     * @param context the application context
     * @param info FontFamily xml file information
     * @param resources resources of the Resources where the font file exists
     * @param resourceId resource id of the given file
     * @param value the path part of the cache key
     * @param style the style part of the cache key
     * @param zeroIfFailure the typeface style used to load the font
     * @param fontCallback font information callback
     * @return the typeface created based on the given information
     */
    public static Typeface createFromFontInfo(Context context, FontResourcesParser.FamilyEntry info,
                                              Resources resources, int resourceId, String value, int style,
                                              int zeroIfFailure, ResourcesHelper.FontCallback fontCallback) {
        Typeface typeface = null;
        if (info instanceof FontResourcesParser.ProviderEntry) {
            FontResourcesParser.ProviderEntry providerInfo = (FontResourcesParser.ProviderEntry) info;
            String systemFontFamilyName = providerInfo.systemFontFamilyName;
            if (systemFontFamilyName != null && !systemFontFamilyName.isEmpty()) {
                // An unknown family name yields the default typeface, so a result equal to DEFAULT
                // counts as not found.
                typeface = Typeface.create(systemFontFamilyName, 0);
                Typeface requestedTypeface = Typeface.create(Typeface.DEFAULT, 0);
                if (typeface != null && !typeface.equals(requestedTypeface)) {
                    // Requested font exists in system.
                } else {
                    typeface = null;
                }
            }
            if (typeface != null) {
                // A system font returns here, before the final put, so it never enters
                // typefaceCache.
                fontCallback.onSuccess(typeface);
                return typeface;
            }
            boolean isBlocking = providerInfo.fetchStrategy == 0;
            int timeout = providerInfo.timeout;
            Handler handler = ResourcesHelper.FontCallback.getHandler();
            TypefaceResultHolder reply =
                    new TypefaceResultHolder(fontCallback);
            FontRequest request = providerInfo.request;
            HandlerCallback callbackWithHandler = new HandlerCallback(reply, handler);
            if (isBlocking) {
                // The cache id combines the request and zeroIfFailure. A blocking request waits
                // for its result; any other request returns at once.
                String cacheId = FontRequestWorker.createCacheId(request, zeroIfFailure);
                Typeface cached = FontRequestWorker.typefaceCache.get(cacheId);
                if (cached != null) {
                    // Even a cache hit is reported through the handler, not directly.
                    handler.post(new SuccessRunnable(reply, cached));
                    typeface = cached;
                } else if (timeout == -1) {
                    FontRequestWorker.TypefaceResult result =
                            FontRequestWorker.getFontSync(cacheId, context, request, zeroIfFailure);
                    callbackWithHandler.onTypefaceResult(result);
                    typeface = result.typeface;
                } else {
                    BlockingFontCallable fetcher =
                            new BlockingFontCallable(cacheId, context, request, zeroIfFailure);
                    try {
                        Future future = FontRequestWorker.executor.submit(fetcher);
                        // Waits at most timeout ms on the executor. A timeout is turned into
                        // InterruptedException so it shares the failure path below.
                        long timeoutMillis = timeout;
                        Object loaded;
                        try {
                            loaded = future.get(timeoutMillis, TimeUnit.MILLISECONDS);
                        } catch (ExecutionException e) {
                            // A failure inside the fetch escapes to the caller unchecked, and no
                            // callback is posted.
                            throw new RuntimeException(e);
                        } catch (InterruptedException e) {
                            throw e;
                        } catch (TimeoutException e) {
                            throw new InterruptedException("timeout");
                        }
                        FontRequestWorker.TypefaceResult result = (FontRequestWorker.TypefaceResult) loaded;
                        callbackWithHandler.onTypefaceResult(result);
                        typeface = result.typeface;
                    } catch (InterruptedException e) {
                        // Report the failure on the callback's handler.
                        z_2 failedCallback = callbackWithHandler.callback;
                        // The failure code -3 is posted on the callback's handler.
                        callbackWithHandler.handler.post(new FailureRunnable(failedCallback, -3));
                    }
                }
            } else {
                String cacheId = FontRequestWorker.createCacheId(request, zeroIfFailure);
                Typeface cached = FontRequestWorker.typefaceCache.get(cacheId);
                if (cached != null) {
                    handler.post(new SuccessRunnable(reply, cached));
                    typeface = cached;
                } else {
                    ResultConsumer consumer = new ResultConsumer(callbackWithHandler);
                    // Under the lock, only the first caller for a cache id starts a fetch. Later
                    // callers join its reply list.
                    synchronized (FontRequestWorker.lock) {
                        ArrayMap<String, ArrayList<Consumer<FontRequestWorker.TypefaceResult>>> pending =
                                FontRequestWorker.pendingReplies;
                        ArrayList<Consumer<FontRequestWorker.TypefaceResult>> replies =
                                pending.getOrDefault(cacheId, null);
                        if (replies != null) {
                            // The font is already being loaded; this callback waits for that result.
                            replies.add(consumer);
                            // A joined caller gets null now and the typeface later through its
                            // consumer; nothing is cached here.
                            return null;
                        }
                        replies = new ArrayList<>();
                        replies.add(consumer);
                        pending.put(cacheId, replies);
                    }
                    AsyncFontCallable fetcher = new AsyncFontCallable(cacheId, context, request, zeroIfFailure);
                    ThreadPoolExecutor executor = FontRequestWorker.executor;
                    PendingReplyConsumer onReply = new PendingReplyConsumer(cacheId);
                    // Replies go to the calling thread's looper when it has one, and to the main
                    // looper otherwise.
                    Handler replyHandler = Looper.myLooper() == null ? new Handler(Looper.getMainLooper())
                            : new Handler();
                    // The async fetch leaves typeface null, so this call returns null.
                    executor.execute(new ReplyRunnable<>(replyHandler, fetcher, onReply));
                }
            }
        } else {
            // Any entry that is not a provider must be a font-files entry; the cast throws
            // otherwise. Callbacks here run directly on the calling thread.
            typeface = TypefaceCompat.impl.createFromFontFiles(context,
                    (FontResourcesParser.FontFilesEntry) info, resources, zeroIfFailure);
            if (typeface != null) {
                fontCallback.onSuccess(typeface);
            } else {
                fontCallback.onFailure();
            }
        }
        if (typeface != null) {
            // Argument order maps to package-value-style-resourceId-zeroIfFailure. For example:
            // "pkg-f.xml-1-5-0".
            typefaceCache.put(createCacheKey(resources, resourceId, value, style, zeroIfFailure), typeface);
        }
        return typeface;
    }

    /**
     * Create a Typeface from resources for the given resource id. This method also stores the new
     * created Typeface to cache for the future usages.
     *
     * @param context the application context
     * @param resources resources of the Resources where the font file exists
     * @param id resource id of the given file
     * @param path file path of the file, normally obtained by TypedValue#string
     * @param resourceId the number used as the third part of the cache key
     * @param style typeface style to be applied to the created typeface
     * @return newly loaded Typeface based on the given information
     */
    public static Typeface createFromResources(Context context, Resources resources,
                                               int id, String path, int resourceId, int style) {
        Typeface typeface = TypefaceCompat.impl.createFromResourceFile(context, resources, id, path, style);
        if (typeface != null) {
            // Key order here is package-path-resourceId-id-style.
            String key = createCacheKey(resources, id, path, resourceId, style);
            typefaceCache.put(key, typeface);
        }
        return typeface;
    }

    public static String createCacheKey(Resources resources, int id, String path, int resourceId, int style) {
        StringBuilder builder = new StringBuilder();
        // getResourcePackageName throws NotFoundException for an id that does not exist. Parts are
        // joined with '-'.
        builder.append(resources.getResourcePackageName(id)).append('-').append(path).append('-')
                .append(resourceId).append('-').append(id).append('-').append(style);
        return builder.toString();
    }

    /**
     * Carries the caller's FontCallback into the reply path.
     */
    public static final class TypefaceResultHolder extends z_2 {
        public ResourcesHelper.FontCallback callback;

        public TypefaceResultHolder(ResourcesHelper.FontCallback callback) {
            this.callback = callback;
        }
    }
}
