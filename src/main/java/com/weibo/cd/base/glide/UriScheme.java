/*
 * Prefix constants for file, asset and drawable strings, with case-insensitive prefix tests and
 * prefix removal used by StringUriLoader.
 */
package com.weibo.cd.base.glide;

import android.support.annotation.DrawableRes;

import java.util.Locale;

/**
 * The URI scheme that used be identify asset or sdcard image.
 *
 */
public enum UriScheme {

    FILE("file://"),
    ASSETS("file:///android_asset/"),
    DRAWABLE("drawable://"),
    UNKNOWN("");

    private String scheme;

    UriScheme(String scheme) {
        this.scheme = scheme;
    }

    public boolean matches(String uri) {
        // Only the input is lowercased, so the prefixes must stay lowercase; an ASSETS string also
        // matches FILE, and UNKNOWN's empty prefix matches any string.
        return uri.toLowerCase(Locale.US).startsWith(scheme);
    }

    public String resourceUriFor(@DrawableRes int rawId) {
        return scheme + String.valueOf(rawId);
    }

    public String stripScheme(String uri) {
        if (!matches(uri)) {
            throw new IllegalArgumentException(String.format("URI [%1$s] doesn't have expected scheme [%2$s]", uri, scheme));
        }
        // Cuts by prefix length, so text after the prefix keeps its original case.
        return uri.substring(scheme.length());
    }

    // The same three under the names GlideUri's callers use.
    public String wrap(@DrawableRes int rawId) {
        return resourceUriFor(rawId);
    }

    public boolean belongsTo(String uri) {
        return matches(uri);
    }

    public String crop(String uri) {
        return stripScheme(uri);
    }
}
