/*
 * Supplies DataSource pages of the fans of the user with the given id string, parsed by
 * NumberUtil.parseLong, asking for 20 entries from the cursor and composed with RxUtil.io_main().
 */
package com.weibo.xvideo.content.module.user

import com.weibo.cd.base.network.request.HttpResult
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.NumberUtil
import com.weibo.xvideo.content.response.UserListResponse
import com.weibo.xvideo.content.manager.ApiService
import io.reactivex.Flowable

class FansSource(
        private val uid: String
) : DataSource {

    override fun request(cursor: String): Flowable<HttpResult<UserListResponse>> {
        return ApiService.api.getFans(NumberUtil.parseLong(uid), cursor, 20).compose(RxUtil.io_main())
    }
}
