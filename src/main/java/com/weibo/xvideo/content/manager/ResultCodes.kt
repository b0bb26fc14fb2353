/*
 * Three consecutive codes, 10000 to 10002, plus a settable current code.
 */
package com.weibo.xvideo.content.manager

object ResultCodes {

    val firstCode = 10000
    val secondCode = firstCode + 1
    val thirdCode = secondCode + 1

    var currentCode = firstCode
}
