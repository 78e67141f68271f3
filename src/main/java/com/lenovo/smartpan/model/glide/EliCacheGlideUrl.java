package com.lenovo.smartpan.model.glide;

import com.bumptech.glide.load.model.GlideUrl;

/**
 * A Glide URL for device pictures whose cache key leaves out the "session" query parameter. The
 * session (access token) changes at every login or token refresh, so without this the same
 * thumbnail would be fetched and cached again each time. When the file size is known it is added
 * to the key, so a file replaced under the same path is fetched afresh.
 */
public class EliCacheGlideUrl extends GlideUrl {
    private final String cacheKey;

    public EliCacheGlideUrl(String url) {
        super(url);
        this.cacheKey = stripSession(url);
    }

    public EliCacheGlideUrl(String url, int fileSize) {
        super(url);
        this.cacheKey = stripSession(url) + "#" + fileSize;
    }

    @Override
    public String getCacheKey() {
        return cacheKey;
    }

    /**
     * Removes every "session=..." parameter from the query, e.g.
     * "http://h/oneapi/v1/file/thumbnail?session=abc&path=%2Fa.jpg" gives
     * "http://h/oneapi/v1/file/thumbnail?path=%2Fa.jpg".
     */
    static String stripSession(String url) {
        if (url == null) {
            return "";
        }
        int q = url.indexOf('?');
        if (q < 0) {
            return url;
        }
        String base = url.substring(0, q);
        String query = url.substring(q + 1);
        String fragment = "";
        int hash = query.indexOf('#');
        if (hash >= 0) {
            fragment = query.substring(hash);
            query = query.substring(0, hash);
        }
        StringBuilder kept = new StringBuilder();
        for (String param : query.split("&")) {
            if (param.isEmpty() || param.equals("session") || param.startsWith("session=")) {
                continue;
            }
            if (kept.length() > 0) {
                kept.append('&');
            }
            kept.append(param);
        }
        return kept.length() == 0 ? base + fragment : base + "?" + kept + fragment;
    }
}
