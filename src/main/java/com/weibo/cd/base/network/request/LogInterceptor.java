package com.weibo.cd.base.network.request;

import com.weibo.cd.base.util.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request's method and URL, and the response's code and time (debug builds add it).
 */
public class LogInterceptor implements Interceptor {

    private static final String TAG = "Request";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        Logger.d(TAG, request.method() + " " + request.url());
        Response response = chain.proceed(request);
        Logger.d(TAG, response.code() + " " + request.url() + " (" + (System.nanoTime() - start) / 1000000 + " ms)");
        return response;
    }
}
