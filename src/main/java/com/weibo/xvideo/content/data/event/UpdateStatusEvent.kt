/*
 * Read-only value wrapping one Status; copy can replace the status while keeping the same type.
 */
package com.weibo.xvideo.content.data.event

import com.weibo.xvideo.content.data.entity.Status

data class UpdateStatusEvent(val status: Status)
