package com.weibo.xvideo.content.event

import com.weibo.xvideo.content.model.Status

/**
 * 点赞事件，包含点赞状态以及主体
 *
 * @param status 短视频
 * @param praise 是否点赞
 */
data class PraiseEvent(val status: Status, val praise: Boolean)
