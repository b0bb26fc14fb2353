package com.weibo.cd.base.network.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * The platform's host name check.
 */
public final class SslHostnameVerifier {

    private SslHostnameVerifier() {
    }

    public static HostnameVerifier create() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
