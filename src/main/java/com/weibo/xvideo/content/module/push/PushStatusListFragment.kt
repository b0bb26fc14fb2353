/*
 * Shows a pushed video list whose source is seeded with one Status carrying only the lid from the
 * fragment arguments. One VideoCallback handles results: success replaces the list on refresh or
 * appends on load more, and failure only resets the loading state and error view. initData
 * refreshes when the adapter is empty and otherwise loads more.
 */
package com.weibo.xvideo.content.module.push

import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.response.StatusListBase
import com.weibo.xvideo.content.manager.video.RecommendVideoSource
import com.weibo.xvideo.content.manager.video.VideoCallback
import com.weibo.xvideo.content.manager.video.VideoSourceManager
import com.weibo.xvideo.content.module.video.VideoListFragment

class PushStatusListFragment: VideoListFragment() {

    private var mLid: Long? = 0L

    override fun initDataSource() {
        callback = VideoCallback<StatusListBase>({ data, isLoadMore ->
            // 关闭刷新标识
            mIsLoadingData = false
            mRefreshLayout.setRefreshing(false)
            data?.let {
                // On a refresh the pager returns to the first item only when setList reports true,
                // while the delayed load is posted after every refresh result.
                if (!isLoadMore) {
                    // 设置该列表的默认位置的适配器
                    if (mVideoListAdapter?.setList(it.statuses) == true) {
                        mVideoPager.setCurrentItem(0)
                    }
                    delayLoadHandler.postDelayed(delayLoadRunnable, delayTime)
                } else {
                        // 添加到适配器
                    mVideoListAdapter?.addList(it.statuses)
                }
                updateDanceBtn()
            }
                // 设置异常类型
            mErrorView.setErrorType(if (mVideoListAdapter?.count == 0) 3 else 0)
        }, { e, isLoadMore ->
            mIsLoadingData = false
            // Type 1 after a failure and type 3 after a success apply only when the adapter holds
            // no items, otherwise 0 is set.
            mRefreshLayout.setRefreshing(false)
            // 设置异常类型
            mErrorView.setErrorType(if (mVideoListAdapter?.count == 0) 1 else 0)
            // 若不是加载更多
            if (!isLoadMore) ErrorCode.setMessage(e.error)})
        mDataSource = VideoSourceManager
                .obtainSourceCached(this, null, 4, false, callback!!)
        // A null arguments bundle yields null here and the !! below throws, while a missing key
        // gives 0.
        mLid = arguments?.getLong("key_lid", 0L)
        val listBase = StatusListBase()
        val status = Status()
        status.lid = mLid!!
        listBase.statuses = arrayListOf<Status>()
        listBase.statuses?.add(status)
        (mDataSource as RecommendVideoSource).videoList.add(listBase)
    }

    override fun initData() {
        if (mVideoListAdapter?.count == 0) {
            onRefresh()
        } else {
            onLoadMore()
        }
    }
}
