/*
 * Declares the Retrofit push-service calls. The tag and register calls take their headers and
 * query parameters as maps built by the caller.
 */
package com.weibo.xvideo.base.manager

import com.weibo.cd.base.network.request.BaseResponse
import com.weibo.xvideo.base.module.push.payload.PushResult
import io.reactivex.Flowable
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface PushApi {

    /**
     * No fixed path is given. An absolute url replaces the base URL, and a relative one is
     * resolved against it.
     */
    @GET
    fun bind(@Url url: String, @QueryMap map: Map<String, String>): Flowable<PushResult>

    @GET("tag/replace")
    fun replace(@HeaderMap map: Map<String, String>, @QueryMap queryMap: Map<String, String>): Flowable<BaseResponse>

    @GET("tag/batch")
    fun batch(@HeaderMap map: Map<String, String>, @QueryMap queryMap: Map<String, String>): Flowable<BaseResponse>

    @GET("register/update")
    fun register(@HeaderMap map: Map<String, String>, @QueryMap queryMap: Map<String, String>): Flowable<BaseResponse>

}
