package com.weibo.xvideo.base.manager.net

/**
 * The request failure under the name some callers use.
 */
typealias HttpError = ResultException
