/*
 * Holds a share error's code and message, both private.
 */
package com.weibo.xvideo.base.module.share

class ShareError(private var code: Int, private var message: String)
