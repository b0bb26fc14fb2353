/*
 * Carries a request failure as an ErrorCode, built either from a caught throwable or from a server
 * code and message.
 */
package com.weibo.xvideo.base.manager.net

class ApiException : RuntimeException {
    var error: ErrorCode

    constructor(t: Throwable, error: ErrorCode) : super(t) {
        this.error = error
    }

    constructor(code: Int, message: String) : super(message) {
        this.error = ErrorCode.fromCode(code, message)
    }
}
