/*
 * Declares the app's content endpoints as a Retrofit interface. Each method maps to one GET path
 * relative to the base URL that ApiManager sets, and Retrofit turns its arguments into query
 * parameters. Every call returns an RxJava Flowable, so no request goes out until something
 * subscribes. Actions without a payload answer with BaseResponse, while data calls wrap their
 * model in DataResponse. The update check alone uses MapDataResponse and takes a full URL that
 * replaces the base. List endpoints page with a cursor string and a count.
 */
package com.weibo.xvideo.content.manager

import com.weibo.cd.base.network.request.BaseResponse
import com.weibo.cd.base.network.request.DataResponse
import com.weibo.cd.base.network.request.MapDataResponse
import com.weibo.xvideo.content.model.AppUpdateInfo
import com.weibo.xvideo.content.response.BlacklistResponse
import com.weibo.xvideo.content.response.ChallengeResponse
import com.weibo.xvideo.content.response.CommentListResponse
import com.weibo.xvideo.content.response.CommentResponse
import com.weibo.xvideo.content.response.DiscoveryListResponse
import com.weibo.xvideo.content.response.LikeMessageResponse
import com.weibo.xvideo.content.response.NoticeResponse
import com.weibo.xvideo.content.response.PolymerizeResponse
import com.weibo.xvideo.content.response.StatusListBase
import com.weibo.xvideo.content.response.StatusResponse
import com.weibo.xvideo.content.response.TopicListResponse
import com.weibo.xvideo.content.response.TopicResponse
import com.weibo.xvideo.content.response.UserListResponse
import com.weibo.xvideo.content.response.UserNoticeResponse
import com.weibo.xvideo.content.response.UserRecommendsResponse
import com.weibo.xvideo.content.response.UserResponse
import io.reactivex.Flowable
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * Keeps generic parameter types such as Map<String, String?> free of Java wildcards, which
 * Retrofit rejects when it reads the method signatures.
 */
@JvmSuppressWildcards
interface Api {
//    accuse
    @GET("status/accuse")
    fun accuseStory(@Query("lid") lid: Long, @Query("sid") sid: String): Flowable<BaseResponse>

//    comment
    @GET("comment/list")
    fun getCommentList(@Query("lid") lid: Long, @Query("cursor") cursor: String,
                       @Query("count") count: Int): Flowable<DataResponse<CommentListResponse>>

    /**
     * Every map entry becomes a query parameter. Retrofit throws while building the request if any
     * value is null, so callers must leave such keys out rather than store null.
     */
    @GET("comment/create")
    fun addComment(@QueryMap map: Map<String, String?>): Flowable<DataResponse<CommentResponse>>

    /**
     * Deletion is a GET too, like every create and destroy call here. Both the story id and the
     * comment id are sent, so the server can tie the comment to its story.
     */
    @GET("comment/destroy")
    fun delComment(@Query("lid") lid: Long, @Query("cid") cid: Long): Flowable<BaseResponse>

//    discovery
    @GET("topic/discovery")
    fun discovery(@Query("cursor") cursor: String, @Query("count") count: Int = 6): Flowable<DataResponse<DiscoveryListResponse>>

//    challenge
    @GET("challenge/statuses")
    fun challengeVideos(@Query("cursor") cursor: String, @Query("cha_id") id: String,
                        @Query("count") count: Int = 20): Flowable<DataResponse<ChallengeResponse>>

//    friendship
    @GET("friendship/create")
    fun addFollow(@Query("ouid") ouid: Long): Flowable<BaseResponse>

    /**
     * Sends the same ouid as addFollow. The answer carries only the base status, with no user
     * data.
     */
    @GET("friendship/destroy")
    fun cancelFollow(@Query("ouid") ouid: Long): Flowable<BaseResponse>

    /**
     * Pages through the users who follow ouid. The caller keeps the cursor between pages and
     * passes it back with the page size.
     */
    @GET("friendship/followers")
    fun getFans(@Query("ouid") ouid: Long, @Query("cursor") cursor: String, @Query("count") count: Int): Flowable<DataResponse<UserListResponse>>

    /**
     * Same paging as getFans, but lists the users that ouid follows.
     */
    @GET("friendship/followings")
    fun getFollowings(@Query("ouid") ouid: Long, @Query("cursor") cursor: String, @Query("count") count: Int): Flowable<DataResponse<UserListResponse>>

//    like
    @GET("like/create")
    fun addToLike(@Query("sid") sid: String, @Query("lid") lid: Long, @Query("tuid") tuid: String): Flowable<BaseResponse>

    /**
     * Takes the same sid, lid and tuid triple as addToLike.
     */
    @GET("like/destroy")
    fun cancelLike(@Query("sid") sid: String, @Query("lid") lid: Long, @Query("tuid") tuid: String): Flowable<BaseResponse>

    /**
     * Lists liked statuses for the session user. No user id is sent.
     */
    @GET("like/list")
    fun getLikeList(@Query("cursor") cursor: String, @Query("count") count: Int): Flowable<DataResponse<StatusListBase>>

//    status
    @GET("status/demo")
    fun getStatusDemo(@QueryMap map: Map<String, String?>): Flowable<DataResponse<StatusListBase>>

    /**
     * Only the lid identifies the story, while accuse and share also send sid.
     */
    @GET("status/destroy")
    fun deleteStory(@Query("lid") lid: Long): Flowable<BaseResponse>

    /**
     * Fetches a single story by lid, wrapped as a StatusResponse.
     */
    @GET("status/show")
    fun showStory(@Query("lid") lid: Long): Flowable<DataResponse<StatusResponse>>

    @GET("status/share")
    fun shareStory(@Query("lid") lid: Long, @Query("sid") sid: String, @Query("text") text: String): Flowable<DataResponse<StatusResponse>>

    //status timeline
    @GET("status/timeline/user")
    fun getUser(@QueryMap map: Map<String, String?>): Flowable<DataResponse<UserResponse>>

    /**
     * reset travels as an integer query value next to the cursor and count.
     */
    @GET("status/timeline/recommend")
    fun getRecommendTimeline(@Query("reset") reset: Int, @Query("cursor") cursor: String, @Query("count") count: Int): Flowable<DataResponse<StatusListBase>>

    /**
     * The following timeline is keyed by ouid rather than a reset flag.
     */
    @GET("status/timeline/following")
    fun getFocusTimeline(@Query("ouid") ouid: Long, @Query("cursor") cursor: String, @Query("count") count: Int): Flowable<DataResponse<StatusListBase>>

    @GET("status/timeline/star")
    fun getStarTimeline(@Query("reset") reset: Int, @Query("cursor") cursor: String, @Query("count") count: Int): Flowable<DataResponse<StatusListBase>>

//    topic
    @GET("topic/list")
    fun getTopicList(@Query("cursor") cursor: String, @Query("count") count: Int): Flowable<DataResponse<TopicListResponse>>

    /**
     * Returns the topic's statuses as a plain StatusListBase.
     */
    @GET("topic/statuses")
    fun topicVideos(@Query("tid") tid: String, @Query("cursor") cursor: String, @Query("count") count: Int): Flowable<DataResponse<StatusListBase>>

    /**
     * Takes the same tid, cursor and count as topicVideos, but the reply is a TopicResponse.
     */
    @GET("topic/detail")
    fun topicDetail(@Query("tid") tid: String, @Query("cursor") cursor: String, @Query("count") count: Int): Flowable<DataResponse<TopicResponse>>

    /**
     * The Kotlin names content and id are sent under the text and tid keys.
     */
    @GET("topic/share")
    fun shareTopic(@Query("text") content: String, @Query("tid") id: String): Flowable<BaseResponse>

//    user
    @GET("user/profile")
    fun getUserProfile(): Flowable<DataResponse<UserNoticeResponse>>

    /**
     * Kotlin callers that omit count get 20, filled in at the call site, so the request always
     * carries a count. Java callers must pass it.
     */
    @GET("user/idols")
    fun getIdol(@Query("cursor") cursor: String, @Query("count") count: Int = 20): Flowable<DataResponse<UserListResponse>>

    /**
     * Has no default count, unlike getIdol and searchUser.
     */
    @GET("user/recommend")
    fun getRecommendUsers(@Query("cursor") cursor: String, @Query("count") count: Int): Flowable<DataResponse<UserRecommendsResponse>>

    /**
     * q is sent under the keyword key. count defaults to 20 for Kotlin callers.
     */
    @GET("user/search")
    fun searchUser(@Query("keyword") q: String, @Query("cursor") cursor: String,
                   @Query("count") count: Int = 20): Flowable<DataResponse<UserListResponse>>

    //setting
    @GET("setting/feedback")
    fun feedBack(@Query("content") content: String, @Query("model") model: String): Flowable<BaseResponse>

    /**
     * Each Boolean is sent through toString as true or false, under re_praise and re_comment.
     */
    @GET("setting/push")
    fun setPushSet(@Query("re_praise") like: Boolean, @Query("re_comment") comment: Boolean): Flowable<BaseResponse>

//    blacklist
    @GET("blacklist/create")
    fun createBlack(@Query("ouid") ouid: Long): Flowable<BaseResponse>

    /**
     * Reverses createBlack for the same ouid.
     */
    @GET("blacklist/destroy")
    fun destroyBlack(@Query("ouid") ouid: Long): Flowable<BaseResponse>

    /**
     * Pages through blocked users with cursor and count.
     */
    @GET("blacklist/list")
    fun getBlackList(@Query("cursor") cursor: String, @Query("count") count: Int): Flowable<DataResponse<BlacklistResponse>>

//    music
    @GET("music/statuses")
    fun getPolymerize(@Query("cursor") cursor: String, @Query("music_id") musicId: String,
                      @Query("count") count: Int = 20): Flowable<DataResponse<PolymerizeResponse>>

//    notice
    @GET("notice/list")
    fun getMessages(@Query("cursor") cursor: String, @Query("count") count: Int): Flowable<DataResponse<NoticeResponse>>

    /**
     * Same paging as getMessages, limited to like notices.
     */
    @GET("notice/likes")
    fun getMessageLikes(@Query("cursor") cursor: String, @Query("count") count: Int): Flowable<DataResponse<LikeMessageResponse>>

//    update
    @GET
    fun checkAppUpdate(@Url url: String): Flowable<MapDataResponse<AppUpdateInfo>>
}
