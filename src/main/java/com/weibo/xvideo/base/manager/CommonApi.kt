/*
 * Declares the Retrofit GET calls for the app's shared server work: login, logout, action reports,
 * story upload setup and publishing, profile polling and ads. Each call returns an RxJava Flowable
 * that emits the parsed response.
 */
package com.weibo.xvideo.base.manager

import com.weibo.cd.base.network.request.BaseResponse
import com.weibo.cd.base.network.request.DataResponse
import com.weibo.cd.base.network.request.MapDataResponse
import com.weibo.xvideo.base.data.entity.Advertise
import com.weibo.xvideo.base.data.response.PollingResponse
import com.weibo.xvideo.base.module.login.LoginInfo
import com.weibo.xvideo.base.module.upload.entity.UploadInitEntity
import io.reactivex.Flowable
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * 公共
 */
interface CommonApi {

    @GET("user/login")
    fun login(@Query("access_token") accessToken: String,
              @Query("cuid") cuid: String): Flowable<DataResponse<LoginInfo>>

    @GET("user/logout")
    fun logout(): Flowable<BaseResponse>

    @GET("report/action")
    fun reportAction(@QueryMap map: Map<String, String>): Flowable<BaseResponse>

    @GET("story/fileinit")
    fun initStory(@QueryMap map: Map<String, String>): Flowable<DataResponse<UploadInitEntity>>

    @GET("story/publish")
    fun publishStory(@QueryMap map: Map<String, String>): Flowable<BaseResponse>

    /**
     * Both maps are added to the same story/publish query string, so a key found in both maps is
     * sent twice.
     */
    @GET("story/publish")
    fun publishStory(@QueryMap map: Map<String, String>, @QueryMap challenge: Map<String, String>): Flowable<BaseResponse>

    @GET("user/profile")
    fun getUserProfile(@Query("type") type: Int?): Flowable<DataResponse<PollingResponse>>

    @GET("ads/list")
    fun getAds(): Flowable<MapDataResponse<List<Advertise>>>
}
