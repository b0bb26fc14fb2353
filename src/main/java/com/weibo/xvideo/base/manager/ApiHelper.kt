/*
 * Builds the API URLs and HTTP clients, and signs outgoing API requests. Hosts come from
 * AppConfig's release flag or, otherwise, the "key_host" preference. Each client from
 * createHttpClient carries ParamInterceptor, which merges common device and session parameters
 * with the query, signs them and rewrites the URL. Their timestamp comes from TimeSync, which
 * ServerTimeDeserializer corrects when a response reports an invalid timestamp.
 */
package com.weibo.xvideo.base.manager

import android.os.SystemClock
import android.text.TextUtils
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.network.request.BaseResponse
import com.weibo.cd.base.network.request.DataResponse
import com.weibo.cd.base.network.request.HttpParam
import com.weibo.cd.base.network.request.LogInterceptor
import com.weibo.cd.base.network.request.MapDataResponse
import com.weibo.cd.base.network.ssl.SslContextFactory
import com.weibo.cd.base.network.ssl.SslHostnameVerifier
import com.weibo.cd.base.network.ssl.SslTrustManager
import com.weibo.cd.base.util.AppUtil
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.cd.base.util.StringUtil
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.xvideo.base.data.config.AppConfig
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.base.util.ChannelUtil
import com.weibo.xvideo.base.util.SignatureUtil
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.io.IOException
import java.lang.reflect.Type
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import javax.net.ssl.X509TrustManager

object ApiHelper {
    val baseUrl: String
        get() = if (AppConfig.config.hostRelease) {
            "https://api.clipapp.example/"
        } else {
            // Read on every access, so a changed preference affects URLs built afterwards, while
            // Retrofit instances already built keep their base URL.
            PreferenceUtil.getString("key_host", "http://test.api.clipapp.example/")
        }

    val apiUrl: String
        get() = baseUrl + "v1/"

    val isProductionEnv: Boolean
        get() {
            // Also true in test builds whose "key_host" preference is set to the release API host,
            // which makes pushUrl use the production push host.
            return AppConfig.config.hostRelease
                    || "https://api.clipapp.example/" == PreferenceUtil.getString("key_host", "http://test.api.clipapp.example/")
        }

    val downloadUrl: String
        get() = baseUrl + "web/download?source=1"

    val topicUrl: String
        get() = "https://m.socialnet.example/c/clipapp/topic?tid="

    val statusUrl: String
        get() = "https://m.socialnet.example/c/clipapp/status?lid="

    val pushUrl: String
        get() = if (isProductionEnv) {
            "https://push.socialnet.example/api/"
        } else {
            // Outside production the push host is the API host of the "key_host" preference.
            baseUrl + "api/"
        }

    private object ParamInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()
            val host = request.url().host()
            // The host is passed bare, so only the exact host matches in isXvideoHost decide which
            // requests get signed.
            if (isXvideoHost(host)) {
                request = buildSignedRequest(request)
            }
            return chain.proceed(request)
        }
    }

    /**
     * Matches both ways: a bare host equal to one of the API hosts, such as "api.clipapp.example",
     * or a full URL that contains one of the base URLs.
     */
    fun isXvideoHost(url: String): Boolean {
        return !TextUtils.isEmpty(url)
                && ("test.api.clipapp.example" == url || "api.clipapp.example" == url || "dev.api.clipapp.example" == url
                || url.contains("https://api.clipapp.example/") || url.contains("http://test.api.clipapp.example/") || url.contains("http://dev.api.clipapp.example/"))
    }

    /**
     * Values are URL-encoded; a url that already has a query gets an '&' before the first pair.
     */
    fun appendParams(url: String, params: Map<String, String>): String {
        var result = url
        // A url without '?' gets one, and one ending in '?' or '&' gets no separator, so "a" with
        // empty params gives "a?".
        if (!url.contains("?")) {
            result += "?"
        } else if (!url.endsWith("?") && !url.endsWith("&")) {
            result += "&"
        }
        val sb = StringBuilder(result)
        var i = 0
        val size = params.size
        for ((key, value) in params) {
            sb.append(key)
            sb.append('=')
            // Keys are appended raw and only values are encoded, so "a?x=1" with b mapped to "c d"
            // gives "a?x=1&b=c+d".
            sb.append(URLEncoder.encode(value, "UTF-8"))
            if (++i < size) {
                sb.append('&')
            }
        }
        return sb.toString()
    }

    private fun buildSignedRequest(request: Request): Request {
        var dataList = HttpParam()
        // Common parameters go in first, then the request's own query values.
        addCommonParams(dataList)

        val url = request.url()
        for (i in 0 until url.querySize()) {
            val value = url.queryParameterValue(i)
            // Empty query values stay out of the signed set, and since only keys in the set are
            // rewritten below, they remain in the URL unsigned.
            if (!TextUtils.isEmpty(value)) {
                dataList.put(url.queryParameterName(i), value)
            }
        }
        // Signing follows every put so it covers both common and query parameters; "sign" is then
        // added to the set itself.
        addSignature(dataList)

        val urlBuilder = request.url().newBuilder()
        for ((key, value) in dataList) {
            if (!TextUtils.isEmpty(key)) {
                // Dropping both the decoded and encoded forms leaves each signed key once, with
                // the signed value.
                urlBuilder.removeAllQueryParameters(key)
                urlBuilder.removeAllEncodedQueryParameters(key)
                urlBuilder.addQueryParameter(key, value)
            }
        }
        return request.newBuilder()
                .url(urlBuilder.build())
                .addHeader("Connection", "close")
                .build()
    }

    fun addCommonParams(params: HttpParam) {
        params.put("platform", "ANDROID")
        params.put("version", AppConfig.config.versionName)
        params.put("device_id", AppUtil.getUniqueId())
        // The 30-character nonce and server-aligned timestamp make each signed set differ even for
        // identical queries.
        params.put("noncestr", StringUtil.getRandomString(30))
        params.put("timestamp", TimeSync.getServerTime().toString())
        params.put("channel", ChannelUtil.channelCode)
        if (LoginManager.isLoggedIn) {
            params.put("session_id", LoginManager.sessionId)
            params.put("cuid", LoginManager.uid)
        } else {
            params.put("session_id", "-")
            params.put("cuid", "0")
        }
    }

    fun addSignature(params: HttpParam) {
        val sign = SignatureUtil.signature(BaseApplication.gContext, params.build())
        params.put("sign", sign)
    }

    // Keeps the offset between server time and the device's elapsed realtime
    object TimeSync {
        /**
         * Starts as wall clock minus elapsed realtime, so getServerTime returns device time until
         * setServerTime runs; elapsed realtime then keeps later device clock changes out.
         */
        private var serverOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime()

        fun getServerTime() = SystemClock.elapsedRealtime() + serverOffset

        fun setServerTime(serverTimestamp: Long) {
            // Example: a server timestamp of 1,000,000 at elapsed realtime 400 stores offset
            // 999,600, so 50 ms later getServerTime returns 1,000,050.
            serverOffset = serverTimestamp - SystemClock.elapsedRealtime()
        }
    }

    fun createRetrofitBuilder(): Retrofit.Builder {
        // Gson maps snake_case JSON to camelCase fields and writes nulls, and the three response
        // base types pass through ServerTimeDeserializer.
        return Retrofit.Builder()
                .client(createHttpClient())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .registerTypeAdapter(DataResponse::class.java, ServerTimeDeserializer<Any>())
                        .registerTypeAdapter(MapDataResponse::class.java, ServerTimeDeserializer<Any>())
                        .registerTypeAdapter(BaseResponse::class.java, ServerTimeDeserializer<Any>())
                        .serializeNulls()
                        .create()))
                .addConverterFactory(ScalarsConverterFactory.create())
    }

    fun createHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder().apply {
            connectTimeout(20, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
            writeTimeout(60, TimeUnit.SECONDS)
            retryOnConnectionFailure(true)
            // Application interceptors run in the order added, so the debug-only LogInterceptor
            // sees the already signed request.
            addInterceptor(ParamInterceptor)
            if (AppConfig.config.debug) {
                addInterceptor(LogInterceptor())
            }
        }
        // If the custom SSL setup throws, the error is only logged and the client is still built
        // without whichever SSL settings failed.
        try {
            builder.apply {
                hostnameVerifier(SslHostnameVerifier.create())
                sslSocketFactory(SslContextFactory.getInstance().makeContext().socketFactory, SslTrustManager() as X509TrustManager)
            }
        } catch (e: Exception) {
            Logger.logError("Request", e.message)
        }

        return builder.build()
    }

    // Syncs the local clock when the server rejects a request for an invalid timestamp
    class ServerTimeDeserializer<T> : JsonDeserializer<T> {
        /**
         * For the invalid-timestamp code it reads data.server_timestamp and, if positive, resets
         * TimeSync for later requests. Missing fields or non-object JSON are swallowed, and the
         * JSON is still parsed into the requested type, so the caller gets the error response.
         */
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext?): T? {
            try {
                val response = json.asJsonObject
                if (response != null) {
                    if (ErrorCode.INVALID_TIMESTAMP.code == response.get("code")?.asInt) {
                        val timestamp = response.get("data").asJsonObject.get("server_timestamp").asLong
                        if (timestamp > 0) {
                            TimeSync.setServerTime(timestamp)
                        }
                    }
                }
            } catch (ignored: Throwable) {
            }

            return JsonUtil.fromJson(json, typeOfT)
        }
    }
}
