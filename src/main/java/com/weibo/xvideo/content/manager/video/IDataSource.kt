/*
 * Contract for starting a fetch: true continues paging, false refreshes.
 */
package com.weibo.xvideo.content.manager.video

interface IDataSource {
    fun request(isLoadMore: Boolean)
}
