package com.weibo.xvideo.content.event

import com.weibo.xvideo.content.model.Status

/**
 * @property status 短视频
 */
data class CommentEvent(val status: Status)
