package com.weibo.xvideo.content.event

import com.weibo.xvideo.base.module.login.User

/**
 * @property user 用户
 */
data class ClickUserEvent(val user: User)
