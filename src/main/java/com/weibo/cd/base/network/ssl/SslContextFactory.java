package com.weibo.cd.base.network.ssl;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * TLS contexts over SslTrustManager.
 */
public class SslContextFactory {

    private static final SslContextFactory INSTANCE = new SslContextFactory();

    public static SslContextFactory getInstance() {
        return INSTANCE;
    }

    public SSLContext makeContext() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new SslTrustManager()}, null);
        return context;
    }
}
