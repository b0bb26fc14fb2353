/*
 * Holds the two checks the subscribers share. checkResult judges a server response by its code,
 * and toResultException turns a thrown error into a ResultException with an ErrorCode. Both are
 * extensions on DisposableSubscriber but never use the receiver.
 */
package com.weibo.xvideo.base.manager.net

import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.network.request.BaseResponse
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.NetworkUtils
import com.weibo.cd.base.util.ToastUtils
import com.weibo.xvideo.base.R
import java.io.IOException

fun <T> io.reactivex.subscribers.DisposableSubscriber<T>.checkResult(result: BaseResponse) :Boolean {
    val checked = when{
        result.code == ErrorCode.SUCCESS.code || result.code == ErrorCode.SUCCESS_WITH_MSG.code -> {
            if(result.code == ErrorCode.SUCCESS_WITH_MSG.code){
                ToastUtils.showToast(result.msg)
            }
            true
        }
        else -> {
            // Code 7 is toasted here with the server's msg. handleError has no branch for
            // FAILED_WITH_MSG, so the default failure path shows nothing further.
            if(result.code == ErrorCode.FAILED_WITH_MSG.code){
                ToastUtils.showToast(result.msg, R.drawable.toast_network_error)
            }
            false
        }
    }

    return checked
}

fun <T> io.reactivex.subscribers.DisposableSubscriber<T>.toResultException(t: Throwable) :ResultException{
    Logger.logWarn("Request", t)
    return when{
        t is retrofit2.HttpException -> ResultException(t, ErrorCode.SERVER_EXCEPTION)
        t is IOException -> {
            // An I/O failure while a network is available counts as a server problem; only when
            // there is no network does it become ERROR_NETWORK.
            if(NetworkUtils.isNetworkAvailable(BaseApplication.instance)){
                ResultException(t, ErrorCode.SERVER_EXCEPTION)
            }else{
                ResultException(t, ErrorCode.ERROR_NETWORK)
            }
        }
        t is ResultException -> t
        else -> ResultException(t, ErrorCode.UNKNOWN)
    }
}
