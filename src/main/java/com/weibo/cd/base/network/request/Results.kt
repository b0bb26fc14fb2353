package com.weibo.cd.base.network.request

/**
 * The response envelope ({"code","msg"}) under the name its callers use.
 */
typealias Result = BaseResponse

/**
 * The envelope with a "data" value under the name its callers use.
 */
typealias HttpResult<T> = DataResponse<T>
