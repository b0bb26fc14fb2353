/*
 * Read-only value pairing a User with its following flag; data class equality compares both
 * fields.
 */
package com.weibo.xvideo.content.data.event

import com.weibo.xvideo.base.module.login.User

data class AttentionEvent(val user: User, val following: Boolean)
