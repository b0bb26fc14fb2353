/*
 * Read-only value wrapping one Status; two instances are equal when their statuses are equal.
 */
package com.weibo.xvideo.content.data.event

import com.weibo.xvideo.content.data.entity.Status

data class DeleteStatusEvent(val status: Status)
