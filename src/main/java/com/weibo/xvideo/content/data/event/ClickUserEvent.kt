/*
 * Read-only value wrapping one User; data class equality and hashCode come from that user.
 */
package com.weibo.xvideo.content.data.event

import com.weibo.xvideo.base.module.login.User

data class ClickUserEvent(val user: User)
