/*
 * Lazily builds one OkHttpClient under double-checked locking and returns that same client to
 * every caller of getInstance.
 */
package com.lenovo.smartpan.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Holds the one OkHttpClient of the app, so every request shares its connection pool and
 * dispatcher.
 */
public class OkhttpUtil {

    /**
     * Seconds, applied to each connect, read and write operation rather than to the whole call, so
     * a long transfer that keeps moving data does not time out.
     */
    private static final long CONNECT_TIMEOUT = 15;
    private static final long READ_TIMEOUT = 30;
    private static final long WRITE_TIMEOUT = 60;

    /**
     * volatile so that the unlocked first check in getInstance never sees a half-built object.
     */
    private static volatile OkhttpUtil instance;

    private final OkHttpClient okHttpClient;

    private OkhttpUtil() {
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    public static OkhttpUtil getInstance() {
        if (instance == null) {
            synchronized (OkhttpUtil.class) {
                if (instance == null) {
                    instance = new OkhttpUtil();
                }
            }
        }
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
