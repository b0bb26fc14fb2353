/*
 * Carries an ErrorCode together with either the server's message or a wrapped cause, depending on
 * which constructor was used.
 */
package com.weibo.xvideo.base.manager.net

class ResultException: RuntimeException{
    val error: ErrorCode
    constructor(code: Int, message: String):super(message) {
        error = ErrorCode.fromCode(code, message)
    }

    constructor(t: Throwable, error: ErrorCode): super(t) {
        this.error = error
    }
}
