/*
 * Supplies DataSource pages from getIdol, passing only the cursor with no user id or page size,
 * composed with RxUtil.io_main().
 */
package com.weibo.xvideo.content.module.user

import com.weibo.cd.base.network.request.HttpResult
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.xvideo.content.response.UserListResponse
import com.weibo.xvideo.content.manager.ApiService
import io.reactivex.Flowable

class IdolSource : DataSource {

    override fun request(cursor: String): Flowable<HttpResult<UserListResponse>> {
        return ApiService.api.getIdol(cursor).compose(RxUtil.io_main())
    }
}
