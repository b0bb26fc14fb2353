/*
 * Declares the Retrofit endpoints the camera module calls, each returning an RxJava Flowable of a
 * wrapped response: prop and filter lists come back inside a MapDataResponse, while the music
 * search, challenge, tag and by-tag queries come back inside a DataResponse.
 */
package com.weibo.xvideo.camera.manager

import com.weibo.cd.base.network.request.DataResponse
import com.weibo.cd.base.network.request.MapDataResponse
import com.weibo.xvideo.base.data.entity.MaterialPack
import com.weibo.xvideo.camera.data.response.ChallengeListResponse
import com.weibo.xvideo.camera.data.response.FilterResponse
import com.weibo.xvideo.camera.response.MusicResponse
import com.weibo.xvideo.camera.response.MusicTagListResponse
import io.reactivex.Flowable
import retrofit2.http.GET
import retrofit2.http.Query
import java.util.ArrayList

internal interface Api {
    @GET("prop/list")
    fun getProps(): Flowable<MapDataResponse<ArrayList<MaterialPack>>>

    @GET("filter/list")
    fun getFilters(): Flowable<MapDataResponse<ArrayList<FilterResponse>>>

    /**
     * Paged by a cursor string plus a page size in count, all sent as query parameters next to the
     * search word.
     */
    @GET("music/search")
    fun searchMusic(@Query("word") word: String, @Query("cursor") cursor: String, @Query("count") count: Int): Flowable<DataResponse<MusicResponse>>

    /**
     * The challenges to join, newest first, paged by cursor and count like searchMusic.
     */
    @GET("challenge/list")
    fun getChallenges(@Query("cursor") cursor: String, @Query("count") count: Int): Flowable<DataResponse<ChallengeListResponse>>

    @GET("music/taglist")
    fun getMusicTag(@Query("count") count: Int): Flowable<DataResponse<MusicTagListResponse>>

    /**
     * Uses the same cursor and count paging as searchMusic, narrowed to the tag id sent as tagid.
     */
    @GET("music/listbytid")
    fun getMusicByTag(@Query("tagid") tagId: String, @Query("cursor") cursor: String, @Query("count") count: Int): Flowable<DataResponse<MusicResponse>>
}
