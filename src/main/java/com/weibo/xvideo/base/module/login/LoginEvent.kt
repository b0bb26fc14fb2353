/*
 * Event posted on the event bus that names a login action, such as logout or a user update.
 */
package com.weibo.xvideo.base.module.login

data class LoginEvent(val action: String)
