/*
 * Read-only value pairing a Status with a praise flag; equality checks both the status and the
 * flag.
 */
package com.weibo.xvideo.content.data.event

import com.weibo.xvideo.content.data.entity.Status

data class PraiseEvent(val status: Status, val praise: Boolean)
