package com.weibo.cd.base.network.request;

import java.util.Map;
import java.util.TreeMap;

/**
 * Request parameters kept sorted by key; build() gives the text that is signed.
 */
public class HttpParam extends TreeMap<String, String> {

    public HttpParam put(String key, boolean value) {
        put(key, String.valueOf(value));
        return this;
    }

    public HttpParam put(String key, int value) {
        put(key, String.valueOf(value));
        return this;
    }

    public HttpParam put(String key, long value) {
        put(key, String.valueOf(value));
        return this;
    }

    public HttpParam put(String key, float value) {
        put(key, String.valueOf(value));
        return this;
    }

    public HttpParam put(String key, double value) {
        put(key, String.valueOf(value));
        return this;
    }

    /**
     * "k1=v1&k2=v2…" in key order, values as given (not URL-encoded).
     */
    public String build() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }
}
