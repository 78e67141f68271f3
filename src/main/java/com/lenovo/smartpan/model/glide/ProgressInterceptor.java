/*
 * Pairs a static listener map with a Glide loader that fetches each GlideUrl through OkHttp.
 * install swaps in OkHttpLoaderFactory, and its fetcher tags every request with the exact URL
 * string it was given. When a response arrives, intercept takes the key from that tag, looks up a
 * listener and wraps the body in ProgressResponseBody, whose CountingSource reports percentages as
 * Glide reads the stream. A listener must be registered before the response headers come back to
 * be found.
 */
package com.lenovo.smartpan.model.glide;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.util.ContentLengthInputStream;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.http.OkhttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Reports the download progress of images loaded by Glide. Listeners are keyed by the text after
 * "path=" in the image URL (e.g. "%2Fa%2Fb.jpg&action=open&client=android").
 * <p>
 * Glide fetches URLs with HttpURLConnection unless told otherwise, so the first addListener
 * makes Glide fetch every URL through the app's OkHttp client (OkhttpUtil) with this interceptor
 * added; the cache keys stay the same, so images already cached are not fetched again.
 */
public class ProgressInterceptor implements Interceptor {

    /**
     * Written by add/removeListener on any thread and read in intercept on download threads; a
     * second listener under the same key replaces the first.
     */
    private static final Map<String, ProgressListener> LISTENERS = new ConcurrentHashMap<>();
    /**
     * Volatile, so the unlocked check in install sees a write made by another thread.
     */
    private static volatile boolean isInstalled = false;

    public static void addListener(String key, ProgressListener listener) {
        // Installs even when the key or listener is null, so the loader is in place from the first
        // call on.
        install();
        if (key != null && listener != null) {
            LISTENERS.put(key, listener);
        }
    }

    public static void removeListener(String key) {
        if (key != null) {
            // A body already wrapped keeps its own reference to the listener and still reports
            // after this.
            LISTENERS.remove(key);
        }
    }

    /**
     * Registers the OkHttp loader with Glide, once.
     */
    private static void install() {
        // Fast path once installed, without taking the lock.
        if (isInstalled) {
            return;
        }
        synchronized (ProgressInterceptor.class) {
            // Rechecked under the lock; without an application context the flag stays false and
            // the next addListener tries again.
            if (isInstalled || MyApplication.getAppContext() == null) {
                return;
            }
            // newBuilder keeps the settings of the shared client and only adds this interceptor to
            // the copy.
            OkHttpClient client = OkhttpUtil.getInstance().getOkHttpClient().newBuilder()
                    .addInterceptor(new ProgressInterceptor())
                    .build();
            // replace removes Glide's other GlideUrl-to-InputStream loaders, so every network
            // image goes through this client.
            Glide.get(MyApplication.getAppContext()).getRegistry()
                    .replace(GlideUrl.class, InputStream.class, new OkHttpLoaderFactory(client));
            // Set only after the registry change, so a failing call leaves the flag false.
            isInstalled = true;
        }
    }

    /**
     * "...&path=X" gives "X"; null without a path parameter.
     */
    private static String keyOf(String url) {
        int index = url == null ? -1 : url.indexOf("path=");
        return index < 0 ? null : url.substring(index + "path=".length());
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The lookup runs after the response headers arrive, so a listener added while the request
        // was in flight is still found.
        Response response = chain.proceed(request);
        // The URL as Glide was given it; OkHttp may re-encode its own copy.
        String url = request.tag(String.class);
        // Requests without the String tag fall back to OkHttp's form of the URL.
        if (url == null) {
            url = request.url().toString();
        }
        String key = keyOf(url);
        ProgressListener listener = key == null ? null : LISTENERS.get(key);
        ResponseBody body = response.body();
        // With no listener the response is returned as it is, with no counting.
        if (listener == null || body == null) {
            return response;
        }
        return response.newBuilder().body(new ProgressResponseBody(url, body, listener)).build();
    }

    /**
     * Counts the bytes read from the body and reports each new whole percentage.
     */
    private static class ProgressResponseBody extends ResponseBody {
        private final String url;
        private final ResponseBody body;
        private final ProgressListener listener;
        /**
         * Built once on first use, so repeated source() calls share one running byte count.
         */
        private BufferedSource source;

        ProgressResponseBody(String url, ResponseBody body, ProgressListener listener) {
            this.url = url;
            this.body = body;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (source == null) {
                source = Okio.buffer(new CountingSource(body.source()));
            }
            return source;
        }

        private class CountingSource extends ForwardingSource {
            private long totalRead = 0;
            /**
             * -1 so the first percentage, even 0, is reported.
             */
            private int lastPercent = -1;

            CountingSource(Source delegate) {
                super(delegate);
            }

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read = super.read(sink, byteCount);
                long total = contentLength();
                int percent;
                if (read == -1) {
                    // End of stream always reports 100, including when the length is unknown.
                    percent = 100;
                } else {
                    totalRead += read;
                    // With an unknown length (-1) nothing is reported until the end of the stream.
                    if (total <= 0) {
                        return read;
                    }
                    // For example, 30000 of 120000 bytes gives 25; min caps the value when more
                    // bytes arrive than were declared.
                    percent = (int) Math.min(100, totalRead * 100 / total);
                }
                // Many small reads within one percent give a single callback.
                if (percent != lastPercent) {
                    lastPercent = percent;
                    listener.onProgress(url, percent);
                }
                return read;
            }
        }
    }

    /**
     * Glide loader for GlideUrl through an OkHttpClient.
     */
    private static class OkHttpLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {
        private final OkHttpClient client;

        OkHttpLoaderFactory(OkHttpClient client) {
            this.client = client;
        }

        @NonNull
        @Override
        public ModelLoader<GlideUrl, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new ModelLoader<GlideUrl, InputStream>() {
                @Override
                public LoadData<InputStream> buildLoadData(@NonNull GlideUrl model, int width, int height, @NonNull Options options) {
                    // The model is also the cache key, so a model's getCacheKey, such as
                    // EliCacheGlideUrl's, decides the disk-cache entry.
                    return new LoadData<>(model, new OkHttpFetcher(client, model));
                }

                @Override
                public boolean handles(@NonNull GlideUrl model) {
                    // Claims every GlideUrl, so no other loader is tried.
                    return true;
                }
            };
        }

        @Override
        public void teardown() {
        }
    }

    private static class OkHttpFetcher implements DataFetcher<InputStream> {
        private final OkHttpClient client;
        private final GlideUrl glideUrl;
        /**
         * Volatile because cancel can run on another thread while loadData executes.
         */
        private volatile Call call;
        private ResponseBody body;
        private InputStream stream;

        OkHttpFetcher(OkHttpClient client, GlideUrl glideUrl) {
            this.client = client;
            this.glideUrl = glideUrl;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            try {
                String url = glideUrl.toStringUrl();
                // The exact string is kept as a tag so intercept keys on it and not on OkHttp's
                // re-encoded URL.
                Request.Builder builder = new Request.Builder().url(url).tag(String.class, url);
                for (Map.Entry<String, String> header : glideUrl.getHeaders().entrySet()) {
                    builder.addHeader(header.getKey(), header.getValue());
                }
                call = client.newCall(builder.build());
                // Blocks the calling thread until the response headers arrive.
                Response response = call.execute();
                body = response.body();
                // A non-2xx status, e.g. 404, fails the load with an HttpException that carries
                // the code.
                if (response.isSuccessful() && body != null) {
                    // Wrapping with the declared length lets Glide notice a body that ends early;
                    // a length of -1 is passed through unchecked.
                    stream = ContentLengthInputStream.obtain(body.byteStream(), body.contentLength());
                    callback.onDataReady(stream);
                } else {
                    callback.onLoadFailed(new HttpException(response.message(), response.code()));
                }
            } catch (IOException | IllegalArgumentException e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            try {
                // The stream is closed first, then the body; an error on closing the stream does
                // not stop the body from closing.
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
            }
            if (body != null) {
                body.close();
            }
        }

        @Override
        public void cancel() {
            // Read once into a local, so the null check and cancel act on the same call.
            Call c = call;
            if (c != null) {
                c.cancel();
            }
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            // REMOTE marks the data as network data for Glide's disk-cache decisions.
            return DataSource.REMOTE;
        }
    }
}
