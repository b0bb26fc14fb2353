package com.weibo.xvideo.content.module.user

import com.weibo.cd.base.network.request.HttpResult
import com.weibo.xvideo.content.response.UserListResponse
import io.reactivex.Flowable

/**
 * One page of a user list (fans, followings, idols) from [cursor].
 */
interface DataSource {
    /**
     * Each call fetches one page, starting at cursor.
     */
    fun request(cursor: String): Flowable<HttpResult<UserListResponse>>
}
