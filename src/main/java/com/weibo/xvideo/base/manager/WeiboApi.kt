/*
 * Declares one Retrofit POST that uploads story media. The metadata goes in query parameters and
 * the data goes in the raw request body.
 */
package com.weibo.xvideo.base.manager

import com.weibo.xvideo.base.module.upload.entity.UploadResultEntity
import io.reactivex.Flowable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.QueryMap

interface WeiboApi {

    @POST("multimedia/upload.json")
    fun uploadStory(@QueryMap map: Map<String, String>, @Body requestBody: RequestBody): Flowable<UploadResultEntity>
}
