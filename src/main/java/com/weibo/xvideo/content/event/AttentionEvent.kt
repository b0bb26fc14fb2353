/*
 * Event that pairs a User with a following flag.
 */
package com.weibo.xvideo.content.event

import com.weibo.xvideo.base.module.login.User

data class AttentionEvent(val user: User, val following: Boolean)
