/*
 * Read-only value wrapping one Status; equals, hashCode and toString are generated from it.
 */
package com.weibo.xvideo.content.data.event

import com.weibo.xvideo.content.data.entity.Status

data class CommentEvent(val status: Status)
